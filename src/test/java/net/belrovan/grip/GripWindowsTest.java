/*
 * Runs the application end to end through its windows. The first test starts GRIP.main with a
 * generated two-colour PNG and finds the image window it opens. It then saves that image through
 * Save as, once as PNG and once as FITS, and reads each file back. The second test opens another
 * image from the main window's Open image menu. Both tests queue file-chooser answers with Dialogs
 * before the menu click, and touch Swing objects only on the event thread through Dialogs.edt.
 */
package net.belrovan.grip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;
import net.belrovan.image.Image;
import net.belrovan.image.ImageLoader;

/**
 * The start: GRIP.main opens the main window and an image window; File > Open image opens
 * another; File > Save as writes the image as PNG and as FITS.
 */
@ExtendWith( Dialogs.class )
class GripWindowsTest
{
	/**
	 * Static, so both tests write their files into one temporary folder.
	 */
	@TempDir
	static File dir;

	@Test
	void mainOpensImageThatSavesAsPngAndFits( ) throws Exception
	{
		File png = Dialogs.png( new File( dir, "start.png" ), 40, 30, 0xC86432, 0x14283C );
		GRIP.main( new String[] { png.getPath( ) } );
		// Dialogs.edt runs the lambda on the event thread and hands back its value.
		assertTrue( Dialogs.edt( ( ) -> GRIP.getInstance( ).isShowing( ) ) );
		ImFrame frame = Dialogs.window( ImFrame.class, f -> "start.png".equals( f.getTitle( ) ) );
		assertEquals( 40, frame.getImage( ).getWidth( ) );
		// The first colour reads back as 200, 100, 50; the second colour, checked after saving,
		// reads 20, 40, 60.
		assertArrayEquals( new int[] { 200, 100, 50 }, frame.getImage( ).getPixel( 3, 3 ) );

		for( String name : new String[] { "copy.png", "copy.fits" } )
		{
			File out = new File( dir, name );
			// The answer must be queued before the menu click so the Save dialogue opens with it
			// waiting.
			Dialogs.queue( new File[] { out } );
			Dialogs.menu( frame, "Save as..." );
			// The window's title follows the file it was last saved to.
			assertEquals( name, frame.getTitle( ) );
			Image back = ImageLoader.load( out );
			assertEquals( 30, back.getHeight( ) );
			// Both formats are read back as doubles, and the 0.5 tolerance lets one check cover
			// them.
			assertArrayEquals( new double[] { 200, 100, 50 }, back.getPixelDouble( 3, 3 ), 0.5, name );
			assertArrayEquals( new double[] { 20, 40, 60 }, back.getPixelDouble( 30, 20 ), 0.5, name );
		}
		// Disposed on the event thread, as Swing requires.
		Dialogs.edt( ( ) -> {
			frame.dispose( );
			return null;
		} );
	}

	@Test
	void fileOpenImageOpensAWindow( ) throws Exception
	{
		File other = Dialogs.png( new File( dir, "other.png" ), 8, 6, 0x102030, 0x102030 );
		GRIP grip = Dialogs.edt( GRIP::getInstance );
		Dialogs.queue( new File[] { other } );
		Dialogs.menu( grip, "Open image..." );
		ImFrame frame = Dialogs.window( ImFrame.class, f -> "other.png".equals( f.getTitle( ) ) );
		// The window keeps the full path it was opened from, not just the name shown in its title.
		assertEquals( other.getPath( ), frame.getFilePath( ) );
		assertArrayEquals( new int[] { 16, 32, 48 }, frame.getImage( ).getPixel( 7, 5 ) );
		Dialogs.edt( ( ) -> {
			frame.dispose( );
			return null;
		} );
	}
}
