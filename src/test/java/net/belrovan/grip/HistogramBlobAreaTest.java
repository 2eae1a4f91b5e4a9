/*
 * Checks the blob-area histogram: its statistics on hand-made measurements, the CSV and XML files
 * written from the Blobs menu, and its Printable output. The Blobs menu tests use one image window
 * for the whole class. It is opened once before all tests on BlobTest's spot image with its blobs
 * already detected. Every window except the GRIP main window is disposed after the last test.
 */
package net.belrovan.grip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;
import net.belrovan.PointFloat;
import net.belrovan.Statistics;

/**
 * Blob histograms: their statistics, CSV and XML saved from the Blobs menu, and printing.
 */
class HistogramBlobAreaTest
{
	@TempDir
	static File dir;

	static ImFrame frame;

	@BeforeAll
	static void start( ) throws Exception
	{
		// Closes dialogues automatically so a message cannot block a test.
		Dialogs.autoClose( );
		frame = BlobTest.detected( BlobTest.spots( new File( dir, "spots.png" ) ) );
	}

	@AfterAll
	static void close( ) throws Exception
	{
		Dialogs.edt( ( ) -> {
			for( java.awt.Window w : java.awt.Window.getWindows( ) )
				if( w != GRIP.getInstance( ) )
					w.dispose( );
			return null;
		} );
	}

	/**
	 * Takes arguments in area, brightness pairs, so an odd count fails at i + 1. Areas are cut to
	 * int and each blob gets its own centre at (i, i).
	 */
	static HistogramBlobArea histogram( double... areaBrightness )
	{
		BlobMeasList list = new BlobMeasList( );
		for( int i = 0; i < areaBrightness.length; i += 2 )
		{
			BlobMeas m = new BlobMeas( );
			m.area = (int) areaBrightness[i];
			m.brightness = areaBrightness[i + 1];
			m.centre = new PointFloat( i, i );
			list.add( m );
		}
		return new HistogramBlobArea( null, list );
	}

	@Test
	void standardDeviationsOfAreaAndBrightness( )
	{
		// Index 0 holds area statistics and index 1 holds brightness. For 10, 20, 30 the deviation
		// is sqrt((100 + 0 + 100) / 3) = 8.165.
		Statistics[] s = histogram( 10, 100, 20, 200, 30, 300 ).getStatistics( );
		// Population deviations of 10, 20, 30 and 100, 200, 300, as the 256 bins resolve them.
		assertEquals( 8.165, s[0].stdDev, 0.05 );
		// Brightness is ten times area, so its deviation is ten times as large and the tolerance
		// grows with it.
		assertEquals( 81.65, s[1].stdDev, 0.5 );
		assertEquals( 20, s[0].mean, 0.1 );
	}

	@Test
	void savesOneCsvRowAndOneXmlBlobPerBlob( ) throws Exception
	{
		File csv = new File( dir, "blobs.csv" ), xml = new File( dir, "blobs.xml" );
		Dialogs.queue( new File[] { csv } );
		Dialogs.menu( frame, "Save measurements as CSV..." );
		List<String> rows = Files.readAllLines( csv.toPath( ) );
		assertEquals( "centroid X, centroid Y, area (px), brightness", rows.get( 0 ) );
		// One header line plus one row for each of the three blobs.
		assertEquals( 4, rows.size( ) );
		// The 3x3 spot of 200 in three bands: 9 x 200 x sqrt(3).
		assertTrue( rows.get( 1 ).startsWith( "21.0,21.0,9,3117.69" ), rows.get( 1 ) );

		Dialogs.queue( new File[] { xml } );
		Dialogs.menu( frame, "Save measurements as XML..." );
		String text = Files.readString( xml.toPath( ) );
		// The XML records the path the image window was opened from.
		assertTrue( text.contains( "<Image>" + frame.getFilePath( ) + "</Image>" ), text );
		// Splitting on the tag gives one more piece than there are tags.
		assertEquals( 3, text.split( "<Blob>" ).length - 1 );
		// An area of 25 at 200 in three bands gives 25 x 200 x sqrt(3) = 8660.25.
		assertTrue( text.contains( "\t<Blob>\n\t\t<Centroid><X>60.0</X><Y>25.0</Y></Centroid>\n"
			+ "\t\t<Area>25</Area>\n\t\t<Brightness>8660.25" ), text );
	}

	@Test
	void printsOnePage( ) throws Exception
	{
		HistogramBlobArea h = histogram( 10, 100, 20, 200, 30, 300 );
		BufferedImage page = new BufferedImage( 700, 400, BufferedImage.TYPE_INT_RGB );
		Graphics2D g = page.createGraphics( );
		PageFormat pf = new PageFormat( );
		// The histogram fits on page 0; asking for page 1 must report that no such page exists.
		assertEquals( Printable.PAGE_EXISTS, h.print( g, pf, 0 ) );
		assertEquals( Printable.NO_SUCH_PAGE, h.print( g, pf, 1 ) );
		// The area of 10 fills bin 0 up to its top, drawn in magenta, shifted by the margins.
		int x = (int) pf.getImageableX( ) + 8, y = (int) pf.getImageableY( ) + 278 - 100;
		// The mask drops the alpha byte that getRGB returns, leaving the colour alone.
		assertEquals( 0xFF00FF, page.getRGB( x, y ) & 0xFFFFFF );
	}
}
