/*
 * Writes a PNG of bright squares on a flat background once, opens it in an ImFrame and drives the
 * Blobs menu through the Dialogs helpers. For Inspect and Erase it clicks the glass pane, then
 * reads the labels of the measurement window, the BlobFrame text or image pixels. Further tests
 * run BlobMask and Blob_ directly on hand-built masks. Windows other than the GRIP instance are
 * disposed after each test, so each Dialogs.window look-up finds that test's window.
 */
package net.belrovan.grip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;
import net.belrovan.LineSegment;
import net.belrovan.image.Image;
import net.belrovan.image.Image8;

/**
 * Blobs menu jobs on an image of three square spots of 200 on a background of 20 (3x3 at
 * 20,20; 5x5 at 58,23; 7x7 at 37,52): detect and measure, inspect, erase; Blob_ geometry;
 * and the mended brightness and eraseToBackground.
 */
class BlobTest
{
	@TempDir
	static File dir;

	static File png;

	/**
	 * Holds the frame that the current test opens.
	 */
	ImFrame frame;

	/** Writes the spots image. */
	static File spots( File file ) throws Exception
	{
		// 0x141414 puts 20 in each channel and 0xC8C8C8 puts 200, giving the 200-on-20 spots in
		// all three bands.
		BufferedImage bi = new BufferedImage( 100, 80, BufferedImage.TYPE_INT_RGB );
		for( int y = 0; y < 80; y++ )
			for( int x = 0; x < 100; x++ )
				bi.setRGB( x, y, 0x141414 );
		// Each triple is x, y and side, so the areas are 9, 25 and 49, the minimum and maximum
		// asserted for detection.
		int[][] squares = { { 20, 20, 3 }, { 58, 23, 5 }, { 37, 52, 7 } };
		for( int[] s : squares )
			for( int y = s[1]; y < s[1] + s[2]; y++ )
				for( int x = s[0]; x < s[0] + s[2]; x++ )
					bi.setRGB( x, y, 0xC8C8C8 );
		ImageIO.write( bi, "png", file );
		return file;
	}

	/** Opens the spots image and runs Blobs > Detect and measure. */
	static ImFrame detected( File png ) throws Exception
	{
		// Dialogs.edt builds the frame on the event thread and hands it back.
		ImFrame f = Dialogs.edt( ( ) -> new ImFrame( png.getPath( ), new DefaultMeasurementHandler( ) ) );
		Dialogs.menu( f, "Detect and measure" );
		return f;
	}

	/** Clicks the frame's glass pane at a point. */
	static void click( ImFrame f, int x, int y ) throws Exception
	{
		Dialogs.edt( ( ) -> {
			GlassPane gp = f.getGP( );
			// A single left click with no modifier mask, sent straight to the glass pane where
			// Inspect and Erase listen.
			gp.dispatchEvent( new MouseEvent( gp, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis( ),
				0, x, y, 1, false, MouseEvent.BUTTON1 ) );
			return null;
		} );
	}

	/**
	 * Collects label texts depth first in component order, so a value label follows its name
	 * label; detectAndMeasure relies on that.
	 */
	static void texts( Container c, List<String> out )
	{
		for( Component child : c.getComponents( ) )
		{
			if( child instanceof JLabel )
				out.add( ( (JLabel) child ).getText( ) );
			// A JLabel is itself a Container, so it is also recursed into.
			if( child instanceof Container )
				texts( (Container) child, out );
		}
	}

	@BeforeAll
	static void start( ) throws Exception
	{
		Dialogs.autoClose( );
		png = spots( new File( dir, "spots.png" ) );
	}

	@AfterEach
	void close( ) throws Exception
	{
		// The GRIP instance is kept open; every other window from the test is disposed.
		Dialogs.edt( ( ) -> {
			for( java.awt.Window w : java.awt.Window.getWindows( ) )
				if( w != GRIP.getInstance( ) )
					w.dispose( );
			return null;
		} );
	}

	@Test
	void detectAndMeasureShowsOutlinesAndHistograms( ) throws Exception
	{
		frame = detected( png );
		assertEquals( DrawingMode.MASK, frame.getGP( ).getDrawingMode( ) );
		JFrame m = Dialogs.window( JFrame.class, f -> f.getTitle( ).equals( "Measurements of spots.png" ) );
		List<String> t = new ArrayList<>( );
		texts( m.getContentPane( ), t );
		// Each value is read from the label just after its name, so the layout order must keep
		// name then value.
		assertEquals( "3", t.get( t.indexOf( "number of blobs" ) + 1 ) );
		assertEquals( "9", t.get( t.indexOf( "area min" ) + 1 ) );
		assertEquals( "49", t.get( t.indexOf( "area max" ) + 1 ) );
		assertNotNull( Dialogs.find( m.getContentPane( ), HistogramBlobArea.class, null ) );
	}

	@Test
	void inspectShowsAccurateBrightness( ) throws Exception
	{
		frame = detected( png );
		Dialogs.menu( frame, "Inspect" );
		// The point (60, 25) lies inside the 5 × 5 square that spans x 58–62 and y 23–27.
		click( frame, 60, 25 );
		BlobFrame bf = Dialogs.window( BlobFrame.class, f -> true );
		assertEquals( "@(60, 25), pixels x6", bf.getTitle( ) );
		String text = Dialogs.edt( ( ) -> Dialogs.find( bf.getContentPane( ), JTextArea.class, null ).getText( ) );
		// 25 pixels of 200 on 20: 25 x 180 after the background is taken off.
		assertTrue( text.contains( "band 0: 4500, background 20" ), text );
	}

	@Test
	void eraseToBackgroundClearsTheBlobClicked( ) throws Exception
	{
		frame = detected( png );
		Dialogs.menu( frame, "Erase to background" );
		// The point (21, 21) is inside the 3 × 3 square, and the 5 × 5 square staying at 200 shows
		// that only the clicked blob is erased.
		click( frame, 21, 21 );
		Image im = frame.getImage( );
		assertArrayEquals( new int[] { 20, 20, 20 }, im.getPixel( 21, 21 ) );
		assertArrayEquals( new int[] { 200, 200, 200 }, im.getPixel( 60, 25 ) );
	}

	@Test
	void eraseToBackgroundUsesTheMeasuredDisc( ) throws Exception
	{
		frame = detected( png );
		// Detects blobs afresh from the auto-threshold mask so the blob and its measurement can be
		// driven directly.
		Blob_ blob = (Blob_) new BlobMask( frame.getImage( ).autoThreshold( ).getData( ) ).detectBlobs( ).get( 0 );
		BlobMeas meas = blob.measure( frame.getImage( ) );
		// The ring factor is changed before the accurate remeasure, and the erase then uses the
		// disc from that remeasure, whose area must equal the count of measured pixels.
		blob.setMeasuringRingSizeFactor( 2f );
		blob.remeasureAccurately( meas, frame );
		blob.eraseToBackground( meas, frame );
		assertEquals( meas.nPixelsMeasured, ( (Blob_) blob.getBrightnessDisc( ) ).area( ) );
	}

	/** Saving the measurements before detection, or after none is found, only warns. */
	@Test
	void saveMeasurementsWithoutBlobsOnlyWarns( ) throws Exception
	{
		// A uniform 8 × 6 image has no blobs. The test passes if saving before detection and after
		// an empty detection raises nothing.
		File flat = Dialogs.png( new File( dir, "flat.png" ), 8, 6, 0x141414, 0x141414 );
		frame = Dialogs.edt( ( ) -> new ImFrame( flat.getPath( ), new DefaultMeasurementHandler( ) ) );
		Dialogs.menu( frame, "Save measurements as CSV..." );
		Dialogs.menu( frame, "Detect and measure" );
		Dialogs.menu( frame, "Save measurements as XML..." );
	}

	/**
	 * An 8 x 9 blob near the corner of a 60 x 40 image: its annulus runs off the image. A 7 x 9
	 * blob at the right edge: its brightness disc runs off it too.
	 */
	@Test
	void blobNearTheEdgeUsesTheBackgroundInsideTheImage( ) throws Exception
	{
		BufferedImage bi = new BufferedImage( 60, 40, BufferedImage.TYPE_INT_RGB );
		// Blob one spans x 10–17 and y 10–18, so 8 × 9 = 72 pixels and 72 × 180 = 12960. Blob two
		// spans x 53–59 and y 25–33, so 7 × 9 = 63 pixels and 63 × 180 = 11340.
		for( int y = 0; y < 40; y++ )
			for( int x = 0; x < 60; x++ )
				bi.setRGB( x, y, ( x >= 10 && x < 18 && y >= 10 && y < 19 ) || ( x >= 53 && y >= 25 && y < 34 )
					? 0xC8C8C8 : 0x141414 );
		File f = new File( dir, "corner.png" );
		ImageIO.write( bi, "png", f );
		frame = detected( f );
		Dialogs.menu( frame, "Inspect" );
		click( frame, 13, 14 );
		BlobFrame bf = Dialogs.window( BlobFrame.class, w -> true );
		String text = Dialogs.edt( ( ) -> Dialogs.find( bf.getContentPane( ), JTextArea.class, null ).getText( ) );
		// The trailing space rules out a background such as 200 that merely begins with 20.
		assertTrue( text.contains( "band 0: 12960, background 20 " ), text );
		Dialogs.menu( frame, "Inspect" );
		click( frame, 56, 29 );
		// The first BlobFrame is still open, so the second is picked by its title.
		BlobFrame edge = Dialogs.window( BlobFrame.class, w -> w.getTitle( ).startsWith( "@(56, 29)" ) );
		text = Dialogs.edt( ( ) -> Dialogs.find( edge.getContentPane( ), JTextArea.class, null ).getText( ) );
		assertTrue( text.contains( "band 0: 11340, background 20 " ), text );
		Dialogs.menu( frame, "Erase to background" );
		click( frame, 13, 14 );
		assertArrayEquals( new int[] { 20, 20, 20 }, frame.getImage( ).getPixel( 13, 14 ) );
	}

	@Test
	void geometryOfTracedShapes( )
	{
		// A 5 x 3 rectangle at (1, 1), a diagonal pair and a single pixel.
		byte[][] mask = new byte[9][7];
		for( int x = 1; x <= 5; x++ )
			for( int y = 1; y <= 3; y++ )
				mask[x][y] = 3;
		// Points (7,1) and (8,2) touch only at a corner yet form one blob, while column 6 keeps
		// them apart from the rectangle; (2,6) stands alone, giving 3 blobs.
		mask[7][1] = mask[8][2] = mask[2][6] = 3;
		List<Blob> blobs = new BlobMask( mask ).detectBlobs( );
		assertEquals( 3, blobs.size( ) );
		Blob_ rect = (Blob_) blobs.get( 0 ), pair = (Blob_) blobs.get( 1 ), dot = (Blob_) blobs.get( 2 );
		// The area is 5 × 3 = 15. A perimeter of 12 is 2 × 4 + 2 × 2 along pixel centres, and the
		// longest line from (1,1) to (5,3) is √(4² + 2²) = √20.
		assertEquals( 15, rect.area( ) );
		assertEquals( 12.0, rect.perimeter( ), 1e-9 );
		LineSegment l = rect.longestLine( );
		assertEquals( Math.sqrt( 20 ), l.p1.distance( l.p2 ), 1e-9 );
		Bounds b = rect.getBounds( );
		assertArrayEquals( new int[] { 1, 5, 1, 3 }, new int[] { b.xMin, b.xMax, b.yMin, b.yMax } );
		String xml = rect.toXML( "" ).toString( );
		assertTrue( xml.startsWith( "<Blob>\n\t<Boundary>\n\t\t<Pt>1,1</Pt>\n\t\t<Pt>2,1</Pt>" ), xml );
		assertEquals( 13, xml.split( "<Pt>" ).length - 1 );
		assertEquals( 2, pair.area( ) );
		// One diagonal step out and back gives 2√2.
		assertEquals( 2 * Math.sqrt( 2 ), pair.perimeter( ), 1e-9 );
		assertEquals( List.of( new Point( 2, 6 ) ), dot.getBoundary( ) );
		// Detection must leave the caller's mask values as they were.
		assertEquals( 3, mask[1][1] );
	}

	@Test
	void brightnessHasOneSumPerBand( )
	{
		Image8 mono = new Image8( 6, 6, 1 );
		byte[][] mask = new byte[6][6];
		for( int x = 2; x <= 3; x++ )
			for( int y = 2; y <= 3; y++ )
			{
				mono.setPixel( x, y, new int[] { 50 } );
				mask[x][y] = 3;
			}
		Blob_ blob = (Blob_) new BlobMask( mask ).detectBlobs( ).get( 0 );
		// Four pixels of 50 sum to 200. A single-band image must give an array of one sum, not one
		// per RGB channel.
		assertArrayEquals( new int[] { 200 }, blob.brightness( mono ) );
	}
}
