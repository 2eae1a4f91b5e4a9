package net.belrovan;

/**
 * Lengths, as measured on an image.
 */
public class Length
{
	/**
	 * Units of length.
	 */
	public enum Units implements net.belrovan.Units
	{
		/** One pixel of an image. */
		PIXEL( "pixel", "px" );

		/** Name shown to the user. */
		private final String name;

		/** Symbol shown after a value. */
		private final String symbol;

		/**
		 * The name is what createUnitsFromName matches, so createUnitsFromName("pixel") finds
		 * PIXEL.
		 */
		private Units( String name, String symbol )
		{
			this.name = name;
			this.symbol = symbol;
		}

		@Override
		public String getSymbol( )
		{
			return symbol;
		}

		/**
		 * Gets the name of this unit, as shown in a calibration.
		 *
		 * @return the name, for example "pixel".
		 */
		@Override
		public String toString( )
		{
			return name;
		}
	}
}
