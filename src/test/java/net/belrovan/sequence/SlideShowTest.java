package net.belrovan.sequence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;
import net.belrovan.grip.ImFrame;

/**
 * Slide shows from image files and from list files with commands, driven by its keys.
 */
class SlideShowTest
{
	@TempDir
	static File dir;

	static File red, blue;

	@BeforeAll
	static void start( ) throws Exception
	{
		Dialogs.autoClose( );
		// OK, as a user would press it: closing the show thread's dialogues otherwise races
		// with their own disposal.
		Dialogs.answer( "OK" );
		red = Dialogs.png( new File( dir, "red.png" ), 32, 24, 0xFF0000, 0xFF0000 );
		blue = Dialogs.png( new File( dir, "blue.png" ), 32, 24, 0x0000FF, 0x0000FF );
	}

	@AfterAll
	static void stop( )
	{
		Dialogs.clear( );
	}

	/** The colour at the middle of the show, as painted now. */
	private static int colour( SlideShow show ) throws Exception
	{
		return Dialogs.edt( ( ) -> {
			Dimension s = Toolkit.getDefaultToolkit( ).getScreenSize( );
			BufferedImage bi = new BufferedImage( s.width, s.height, BufferedImage.TYPE_INT_RGB );
			show.paintComponent( bi.createGraphics( ) );
			return bi.getRGB( s.width / 2, s.height / 2 ) & 0xFFFFFF;
		} );
	}

	/** Waits up to 5 s for the show to paint a colour. */
	private static boolean shows( SlideShow show, int rgb ) throws Exception
	{
		for( int i = 0; i < 100 && colour( show ) != rgb; i++ )
			Thread.sleep( 50 );
		return colour( show ) == rgb;
	}

	/** Presses a key in the show's window, whose keys GRIP hands to the show. */
	private static void key( SlideShow show, int code ) throws Exception
	{
		Dialogs.edt( ( ) -> {
			Window w = SwingUtilities.getWindowAncestor( show );
			w.dispatchEvent( new KeyEvent( w, KeyEvent.KEY_PRESSED, System.currentTimeMillis( ), 0,
				code, KeyEvent.CHAR_UNDEFINED ) );
			return null;
		} );
	}

	/** Esc, confirmed, ends the show and disposes its window. */
	private static void end( SlideShow show ) throws Exception
	{
		Dialogs.answer( "Yes" );
		key( show, KeyEvent.VK_ESCAPE );
		for( int i = 0; i < 100 && SwingUtilities.getWindowAncestor( show ).isDisplayable( ); i++ )
			Thread.sleep( 50 );
		assertFalse( SwingUtilities.getWindowAncestor( show ).isDisplayable( ) );
		Dialogs.answer( "OK" );
	}

	private static File list( String name, String... lines ) throws Exception
	{
		File f = new File( dir, name );
		Files.write( f.toPath( ), List.of( lines ) );
		return f;
	}

	@Test
	void showsTwoImageFilesInTurn( ) throws Exception
	{
		SlideShow show = Dialogs.edt( ( ) -> new SlideShow( new File[] { red, blue }, 200 ) );
		assertTrue( shows( show, 0xFF0000 ) );
		assertTrue( shows( show, 0x0000FF ) );
		assertTrue( shows( show, 0xFF0000 ) );
		end( show );
	}

	/** An ended show stops hearing the main window's keys: Esc in the next show asks once. */
	@Test
	void endedShowStopsListening( ) throws Exception
	{
		SlideShow first = Dialogs.edt( ( ) -> new SlideShow( new File[] { red }, 100 ) );
		assertTrue( shows( first, 0xFF0000 ) );
		end( first );
		SlideShow show = Dialogs.edt( ( ) -> new SlideShow( new File[] { blue }, 100 ) );
		assertTrue( shows( show, 0x0000FF ) );
		Dialogs.clear( );
		end( show );
		assertEquals( 1, Dialogs.seen( ).stream( ).filter( s -> s.contains( "End slide show?" ) ).count( ),
			Dialogs.seen( ).toString( ) );
	}

	/** A list with PAUSE and OPEN, stepped with the arrow keys; the show waits for the frame. */
	@Test
	void listWithPauseAndOpenSteppedByKeys( ) throws Exception
	{
		File l = list( "cmd.txt", "PAUSE", red.getPath( ), blue.getPath( ), "OPEN " + red.getPath( ) );
		SlideShow show = Dialogs.edt( ( ) -> new SlideShow( l.getPath( ), 100 ) );
		Thread.sleep( 500 );
		key( show, KeyEvent.VK_RIGHT );
		assertTrue( shows( show, 0xFF0000 ) );
		Thread.sleep( 300 );
		assertEquals( 0xFF0000, colour( show ) );
		key( show, KeyEvent.VK_RIGHT );
		assertTrue( shows( show, 0x0000FF ) );
		key( show, KeyEvent.VK_RIGHT );
		ImFrame frame = Dialogs.window( ImFrame.class, f -> "red.png".equals( f.getTitle( ) ) );
		Dialogs.edt( ( ) -> {
			frame.dispose( );
			return null;
		} );
		end( show );
	}

	/** Space pauses and resumes: the flags must reach the show thread (volatile). */
	@Test
	void spaceResumesAPausedShow( ) throws Exception
	{
		SlideShow show = Dialogs.edt( ( ) -> new SlideShow( new File[] { red, blue }, 100 ) );
		assertTrue( shows( show, 0xFF0000 ) );
		key( show, KeyEvent.VK_SPACE );
		Thread.sleep( 1500 );
		int still = colour( show );
		Thread.sleep( 500 );
		assertEquals( still, colour( show ) );
		key( show, KeyEvent.VK_SPACE );
		assertTrue( shows( show, 0xFF0000 + 0x0000FF - still ) );
		end( show );
	}

	/**
	 * A slide chosen with J while the show waits comes next, not the one after it. It is a GIF,
	 * shown in its palette's colour.
	 */
	@Test
	void jumpShowsTheChosenSlide( ) throws Exception
	{
		File green = new File( dir, "green.gif" );
		ImageIO.write( ImageIO.read( Dialogs.png( green, 32, 24, 0x00FF00, 0x00FF00 ) ), "gif", green );
		SlideShow show = Dialogs.edt( ( ) -> new SlideShow( new File[] { red, blue, green }, 3000 ) );
		assertTrue( shows( show, 0xFF0000 ) );
		Dialogs.queue( green.getAbsolutePath( ) );
		key( show, KeyEvent.VK_J );
		assertTrue( shows( show, 0x00FF00 ) );
		end( show );
	}

	/**
	 * A missing file gives the loader's warning; a failed entry (a bare PATH) is passed over,
	 * not repeated. Slides between them keep the show thread's dialogues apart.
	 */
	@Test
	void missingFileAndBadEntryAreReportedOnce( ) throws Exception
	{
		File l = list( "bad.txt", red.getPath( ), new File( dir, "missing.png" ).getPath( ),
			red.getPath( ), "PATH", blue.getPath( ) );
		Dialogs.clear( );
		Dialogs.answer( "OK" );
		SlideShow show = Dialogs.edt( ( ) -> new SlideShow( l.getPath( ), 1000 ) );
		assertTrue( shows( show, 0x0000FF ) );
		List<String> seen = Dialogs.seen( );
		end( show );
		assertTrue( seen.stream( ).anyMatch( s -> s.contains( "missing.png" ) && s.contains( "does not exist" ) ),
			seen.toString( ) );
		assertEquals( 1, seen.stream( ).filter( s -> s.contains( "Could not load/display" ) ).count( ), seen.toString( ) );
	}
}
