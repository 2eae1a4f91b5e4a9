package net.belrovan;

import java.util.List;

/**
 * A unit of measurement, such as a length or an angle unit, that can be shown by its symbol.
 */
public interface Units
{
	/**
	 * Gets the short symbol of this unit, as shown after a value.
	 *
	 * @return the symbol, for example "px" or "°".
	 */
	public String getSymbol( );

	/**
	 * Gets the unit of this kind that has the given name.
	 *
	 * @param name one of the names given by {@link #getNames()}.
	 * @return the unit of that name, or null if no unit has it.
	 */
	public Units createUnitsFromName( String name );

	/**
	 * Gets the names of all the units of this kind.
	 *
	 * @return the names, in order.
	 */
	public List<String> getNames( );
}
