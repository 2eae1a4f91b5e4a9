package net.belrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

class MathsTest
{
	/** StarChart centres a field on in360((min + max) / 2), of width in360(max - min). */
	private static void assertField( double centre, double width, Double... angles )
	{
		Maths.Statistics s = Maths.angleStatistics( List.of( angles ) );
		// in360 folds the centre and the width back into 0..360, however the arc's two ends are
		// held.
		assertEquals( centre, Maths.in360( 0.5 * ( s.min + s.max ) ), 1e-9, "centre" );
		assertEquals( width, Maths.in360( s.max - s.min ), 1e-9, "width" );
	}

	@Test
	void angleStatisticsFindsTheSmallestArc( )
	{
		assertField( 20.0, 20.0, 30.0, 10.0, 20.0 );
		// Straddling 0/360: the field runs from 359 through 0 to 3.
		assertField( 1.0, 4.0, 1.0, 359.0, 3.0 );
		// Declinations either side of 0.
		assertField( 0.0, 20.0, -10.0, 10.0, 5.0 );
		// A single angle gives a field of zero width, centred on that angle.
		assertField( 123.0, 0.0, 123.0 );
	}
}
