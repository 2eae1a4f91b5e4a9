package net.belrovan;

import java.io.Serializable;

/**
 * An angle with its standard error, held in radians and readable in any of its units. Instances
 * are immutable and serializable, as SkyVector is.
 */
public class Angle implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps saved angles readable while the fields stay the same.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Units of angle.
	 */
	public enum Units implements net.belrovan.Units
	{
		/** Degrees, 360 to the turn. */
		DEGREES( "degree", "°", Math.PI / 180.0 ),
		/** Minutes of arc, 60 to the degree. */
		ARCMINUTES( "arcminute", "'", Math.PI / 10800.0 ),
		/** Radians, 2 pi to the turn. */
		RADIANS( "radian", "rad", 1.0 );

		/** Name shown to the user. */
		private final String name;

		/** Symbol shown after a value. */
		private final String symbol;

		/** Number of radians in one of this unit. */
		private final double radians;

		private Units( String name, String symbol, double radians )
		{
			this.name = name;
			this.symbol = symbol;
			this.radians = radians;
		}

		@Override
		public String getSymbol( )
		{
			return symbol;
		}

		/**
		 * Gets the name of this unit, as shown in a calibration.
		 *
		 * @return the name, for example "degree".
		 */
		@Override
		public String toString( )
		{
			return name;
		}
	}

	/** The angle in radians. */
	private final double radians;

	/** The standard error of the angle in radians; 0 when not known. */
	private final double stdErrRadians;

	/**
	 * Creates an angle with no standard error.
	 *
	 * @param value the angle in the given units.
	 * @param units the units of value.
	 */
	public Angle( double value, Units units )
	{
		this( value, 0.0, units );
	}

	/**
	 * Creates an angle with its standard error.
	 *
	 * @param value the angle in the given units.
	 * @param stdErr the standard error of value, in the same units.
	 * @param units the units of value and stdErr.
	 */
	public Angle( double value, double stdErr, Units units )
	{
		// For example, 30 arcminutes times pi / 10800 is pi / 360, about 0.00873 radians (half a
		// degree).
		radians = value * units.radians;
		stdErrRadians = stdErr * units.radians;
	}

	/**
	 * @return the angle in radians.
	 */
	public double getRadians( )
	{
		return radians;
	}

	/**
	 * @return the standard error in radians.
	 */
	public double getStdErrRadians( )
	{
		return stdErrRadians;
	}

	/**
	 * @return the angle in degrees.
	 */
	public double getDegrees( )
	{
		return Math.toDegrees( radians );
	}

	/**
	 * @return the standard error in degrees.
	 */
	public double getStdErrDegrees( )
	{
		return Math.toDegrees( stdErrRadians );
	}

	/**
	 * Gets the same direction as an angle from 0 up to (not including) 360 degrees.
	 *
	 * @return a new angle with the same standard error; -10 degrees gives 350.
	 */
	public Angle in360( )
	{
		// The value makes a round trip through degrees, so the result may differ from an exact
		// reduction in the last bits.
		return new Angle( Maths.in360( getDegrees( ) ), getStdErrDegrees( ), Units.DEGREES );
	}

	/**
	 * @return the sine of this angle.
	 */
	public double sin( )
	{
		return Math.sin( radians );
	}

	/**
	 * @return the cosine of this angle.
	 */
	public double cos( )
	{
		return Math.cos( radians );
	}

	/**
	 * Angles are equal when their values and standard errors in radians are equal.
	 */
	@Override
	public boolean equals( Object o )
	{
		// Comparing classes rather than using instanceof means a subclass never equals an Angle,
		// which keeps equals symmetric.
		if( null == o || ! o.getClass( ).equals( getClass( ) ) )
			return false;
		Angle a = (Angle) o;
		// Double.compare counts NaN as equal to NaN and 0.0 as unlike -0.0, matching
		// Double.hashCode, so equal angles hash alike.
		return Double.compare( radians, a.radians ) == 0
			&& Double.compare( stdErrRadians, a.stdErrRadians ) == 0;
	}

	@Override
	public int hashCode( )
	{
		return Double.hashCode( radians ) * 31 + Double.hashCode( stdErrRadians );
	}

	/**
	 * @return the angle in degrees, for example "12.5°", with "± error" when an error is known.
	 */
	@Override
	public String toString( )
	{
		return toString( Units.DEGREES );
	}

	/**
	 * Gets the angle as text in the given units.
	 *
	 * @param units the units to show the angle in.
	 * @return for example "30'" or "30' ± 2'" when a standard error is known.
	 */
	public String toString( Units units )
	{
		StringBuilder sb = new StringBuilder( );
		// Dividing by the unit's size converts back; 0.00873 radians in ARCMINUTES shows as 30.
		sb.append( Util.format( radians / units.radians ) );
		sb.append( units.symbol );
		// A known error of exactly 0 is shown just as an unknown one is, with no "±" part.
		if( 0.0 != stdErrRadians )
		{
			sb.append( " ± " );
			sb.append( Util.format( stdErrRadians / units.radians ) );
			sb.append( units.symbol );
		}
		return sb.toString( );
	}
}
