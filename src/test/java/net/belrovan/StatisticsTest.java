package net.belrovan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.belrovan.image.RangeDouble;

class StatisticsTest
{
	@Test
	void fromHistogramOfLevels( )
	{
		// Levels 1, 1, 3 and 5; level 7 lies outside bins 0..6.
		int[] freq = { 0, 2, 0, 1, 0, 1, 0, 4 };
		Statistics s = new Statistics( freq, 0, 6 );
		assertEquals( 4, s.n );
		assertEquals( 2.5, s.mean, 1e-12 );
		assertEquals( 1.0, s.mode );
		assertEquals( 1.0, s.min );
		assertEquals( 5.0, s.max );
		assertEquals( Math.sqrt( ( 2.25 * 2 + 0.25 + 6.25 ) / 4 ), s.stdDev, 1e-12 );
		assertEquals( Math.sqrt( ( 4.0 + 16.0 ) / 4 ), s.stdDevMode, 1e-12 );
	}

	@Test
	void binsSpreadOverRangeAndEndClipped( )
	{
		// 5 bins over 100..200 are levels 100, 125, ... 200; end 1000 is cut to the last bin.
		int[] freq = { 1, 0, 0, 0, 3 };
		Statistics s = new Statistics( freq, 0, 1000, new RangeDouble( 100.0, 200.0 ) );
		assertEquals( 4, s.n );
		assertEquals( 175.0, s.mean, 1e-12 );
		assertEquals( 200.0, s.mode );
		assertEquals( 100.0, s.min );
		assertEquals( 200.0, s.max );
	}

	@Test
	void emptyBinsGiveNoCountAndNaN( )
	{
		// Blob_ builds statistics after each row of a background histogram still being filled,
		// so bins with nothing in them yet must not throw.
		Statistics s = new Statistics( new int[] { 0, 0, 5 }, 0, 1 );
		assertEquals( 0, s.n );
		assertTrue( Double.isNaN( s.mean ) && Double.isNaN( s.stdDev ) );
	}
}
