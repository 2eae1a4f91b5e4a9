package net.belrovan.grip;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;
import net.belrovan.Statistics;

/**
 * Image > Histogram of the whole image and of a selection drawn on the glass pane. The image
 * is 40 x 30: red level 200 on the left half, 20 on the right.
 */
class HistogramTest
{
	@TempDir
	static File dir;

	static ImFrame frame;

	@BeforeAll
	static void open( ) throws Exception
	{
		// Dialogues close themselves, so menu actions never block.
		Dialogs.autoClose( );
		File png = Dialogs.png( new File( dir, "halves.png" ), 40, 30, 0xC86432, 0x14283C );
		// The frame is built on the event thread directly, without going through GRIP.main.
		frame = Dialogs.edt( ( ) -> new ImFrame( png.getPath( ), new DefaultMeasurementHandler( ) ) );
	}

	@AfterAll
	static void close( ) throws Exception
	{
		Dialogs.edt( ( ) -> {
			frame.dispose( );
			return null;
		} );
	}

	/** Shows the histogram and returns the red band's statistics from its window. */
	private static Statistics red( String title ) throws Exception
	{
		// The selection mode chosen before this call decides which pixels are counted and what the
		// title says.
		Dialogs.menu( frame, "Histogram" );
		JFrame gui = Dialogs.window( JFrame.class, f -> title.equals( f.getTitle( ) ) );
		Histogram h = Dialogs.find( gui.getContentPane( ), Histogram.class, null );
		// The window is closed first; the statistics are then read from the Histogram object it
		// held.
		Dialogs.edt( ( ) -> {
			gui.dispose( );
			return null;
		} );
		return h.getStatistics( )[0];
	}

	@Test
	void wholeImage( ) throws Exception
	{
		Dialogs.menu( frame, "Whole image" );
		Statistics s = red( "Histogram of halves.png" );
		// 40 x 30 = 1200 pixels; half are 200 and half 20, so the mean is 110 and the population
		// deviation is 90.
		assertEquals( 1200, s.n );
		assertEquals( 110, s.mean, 1e-9 );
		assertEquals( 90, s.stdDev, 1e-6 );
	}

	/** n, mean and stdDev count only the selected pixels (the mend of Histogram.java:62). */
	@Test
	void selectionsCountOnlyTheirPixels( ) throws Exception
	{
		Dialogs.menu( frame, "Rectangle" );
		Dialogs.drag( frame.getGP( ), 14, 9, 10, 6, 5, 5 );
		Statistics s = red( "Histogram of halves.png (rectangle)" );
		// 50 pixels, all from the 200 half, so the spread is 0.
		assertEquals( 50, s.n );
		assertEquals( 200, s.mean, 1e-9 );
		assertEquals( 0, s.stdDev, 1e-6 );

		Dialogs.menu( frame, "Closed curve" );
		// This covers 20 x 10 = 200 pixels astride the boundary between the halves, with the same
		// share of each level as the whole image.
		Dialogs.drag( frame.getGP( ), 10, 2, 30, 2, 30, 12, 10, 12 );
		s = red( "Histogram of halves.png (closed curve)" );
		assertEquals( 200, s.n );
		assertEquals( 110, s.mean, 1e-9 );
		assertEquals( 90, s.stdDev, 1e-6 );
		// Half 20, half 200, mode 20: the spread about the mode is sqrt(180^2 / 2).
		assertEquals( 20, s.mode, 1e-9 );
		assertEquals( 180 / Math.sqrt( 2 ), s.stdDevMode, 1e-6 );
	}

	/** A closed curve with no points only warns, as a rectangle does. */
	@Test
	void closedCurveNotSetWarns( ) throws Exception
	{
		Dialogs.clear( );
		// A null list and an empty one must each give a warning.
		new Histogram( frame.getImage( ), null, DrawingMode.CLOSED_CURVE );
		new Histogram( frame.getImage( ), new PointList( ), DrawingMode.CLOSED_CURVE );
		assertEquals( 2, Dialogs.seen( ).stream( ).filter( t -> t.contains( "closed curve not set" ) ).count( ),
			Dialogs.seen( ).toString( ) );
	}
}
