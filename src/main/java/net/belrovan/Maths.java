package net.belrovan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mathematical helpers working in degrees.
 */
public class Maths
{
	/**
	 * The extent of a set of values.
	 */
	public static class Statistics
	{
		/** The lowest value. */
		public double min;

		/** The highest value. */
		public double max;
	}

	/**
	 * @param degrees an angle in degrees.
	 * @return its sine.
	 */
	public static double sinDegs( double degrees )
	{
		return Math.sin( Math.toRadians( degrees ) );
	}

	/**
	 * @param degrees an angle in degrees.
	 * @return its cosine.
	 */
	public static double cosDegs( double degrees )
	{
		return Math.cos( Math.toRadians( degrees ) );
	}

	/**
	 * @param degrees an angle in degrees.
	 * @return its tangent.
	 */
	public static double tanDegs( double degrees )
	{
		return Math.tan( Math.toRadians( degrees ) );
	}

	/**
	 * Brings an angle into the range 0 up to (not including) 360 degrees.
	 *
	 * @param degrees any angle in degrees.
	 * @return the same direction in 0..360; -90 gives 270 and 370 gives 10.
	 */
	public static double in360( double degrees )
	{
		// Java's % keeps the sign of the dividend: -90 % 360 is -90, hence the correction.
		double d = degrees % 360.0;
		if( d < 0.0 )
			d += 360.0;
		// A tiny negative remainder rounds up to 360.0 itself.
		return d >= 360.0 ? 0.0 : d;
	}

	/**
	 * Finds the smallest arc of the circle that holds all the given angles. min is the angle at
	 * which the arc starts, in 0..360, and max the angle at which it ends, going anticlockwise,
	 * so max may exceed 360: angles 350, 355 and 5 give min 350 and max 365. The arc's middle is
	 * therefore in360((min + max) / 2) and its width max - min.
	 *
	 * @param angles the angles in degrees, at least one.
	 * @return the start and end of the arc.
	 */
	public static Statistics angleStatistics( List<Double> angles )
	{
		// The angles are sorted in a copy, so the caller's list is left in its order.
		List<Double> a = new ArrayList<Double>( angles.size( ) );
		for( Double d : angles )
			a.add( in360( d ) );
		Collections.sort( a );
		int n = a.size( );

		// The arc is the circle less its widest empty gap. The gap from the last angle round to
		// the first is tried first, so angles that do not straddle 0 keep min <= max < 360.
		int start = 0;
		// For a single angle this gap is 360 and min equals max; an empty list throws here.
		double widestGap = a.get( 0 ) + 360.0 - a.get( n - 1 );
		for( int i = 1; i < n; i++ )
		{
			double gap = a.get( i ) - a.get( i - 1 );
			// The comparison is strict, so on a tie the wrap-around gap, tried first, is kept.
			if( gap > widestGap )
			{
				widestGap = gap;
				start = i;
			}
		}
		Statistics s = new Statistics( );
		s.min = a.get( start );
		s.max = a.get( ( start + n - 1 ) % n );
		// Sorted 5, 350, 355: the wrap gap is 10, the gap from 5 to 350 is 345, so start is 1, min
		// 350 and max 5 + 360.
		if( s.max < s.min )
			s.max += 360.0;
		return s;
	}
}
