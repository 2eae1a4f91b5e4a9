package net.belrovan;

/**
 * Thrown when a value lies outside the range allowed for it.
 */
public class OutOfRangeException extends Exception
{
	/**
	 * A checked exception, so callers must catch or declare it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * @param message says which value is out of which range.
	 */
	public OutOfRangeException( String message )
	{
		super( message );
	}
}
