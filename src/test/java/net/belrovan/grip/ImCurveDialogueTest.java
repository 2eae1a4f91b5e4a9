/*
 * Drives the curves dialogue opened from an image window's Curves... item. It picks a canned
 * curve, drags a point on the curve editor, then saves and loads a .curve file. OK then applies
 * the curve, while Cancel leaves the image unchanged. Each test opens its own frame on a fresh 20
 * x 10 PNG and drives the dialogue's combo box and buttons on the event thread. Each one checks
 * pixel 1,1 and disposes the frame.
 */
package net.belrovan.grip;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;

/**
 * Image > Curves...: a canned curve, a dragged point, a .curve file saved and loaded, then
 * OK applies the curve to the image and Cancel leaves it.
 */
@ExtendWith( Dialogs.class )
class ImCurveDialogueTest
{
	/**
	 * Shared by both tests, which each rewrite curve.png in it.
	 */
	@TempDir
	static File dir;

	/** Opens the image, starts the dialogue from the menu and returns it, modeless. */
	private static ImCurveDialogue open( ImFrame[] frame ) throws Exception
	{
		File png = Dialogs.png( new File( dir, "curve.png" ), 20, 10, 0xC86432, 0x14283C );
		// The frame goes back through the array, because the method already returns the dialogue.
		frame[0] = Dialogs.edt( ( ) -> new ImFrame( png.getPath( ), new DefaultMeasurementHandler( ) ) );
		// Called before the click, so it applies to the dialogue that this click opens.
		Dialogs.holdNextCurves( );
		// Posted with invokeLater so the test thread does not wait for the click and can go on to
		// look for the dialogue.
		SwingUtilities.invokeLater( ( ) -> Dialogs.find( frame[0].getJMenuBar( ),
			javax.swing.JMenuItem.class, "Curves..." ).doClick( ) );
		// Waits for the first non-modal curves dialogue to appear.
		return Dialogs.window( ImCurveDialogue.class, d -> !d.isModal( ) );
	}

	private static void click( ImCurveDialogue d, String button ) throws Exception
	{
		Dialogs.edt( ( ) -> {
			Dialogs.find( d.getContentPane( ), JButton.class, button ).doClick( );
			return null;
		} );
	}

	@SuppressWarnings( "unchecked" )
	private static void canned( ImCurveDialogue d, int index ) throws Exception
	{
		Dialogs.edt( ( ) -> {
			// A null label finds the first combo box in the content pane.
			Dialogs.find( d.getContentPane( ), JComboBox.class, null ).setSelectedIndex( index );
			return null;
		} );
	}

	@Test
	void editSaveLoadAndApply( ) throws Exception
	{
		ImFrame[] frame = new ImFrame[1];
		ImCurveDialogue d = open( frame );
		canned( d, 2 ); // Invert: (0,255) (255,0)
		// Drag the point at 0,255 (22,22 on the editor) down to 0,200.
		ImCurve curve = Dialogs.find( d.getContentPane( ), ImCurve.class, null );
		// The drag moves 55 pixels down, from 22 to 77, and the point's level falls by the same
		// 55, from 255 to 200.
		Dialogs.drag( curve, 22, 22, 22, 77, 22, 77 );
		assertEquals( List.of( new java.awt.Point( 0, 200 ), new java.awt.Point( 255, 0 ) ), d.getPoints( ) );

		File file = new File( dir, "mine.curve" );
		Dialogs.queue( new File[] { file } );
		click( d, "Save" );
		// A header line, then one x,y line for each point in order.
		assertEquals( List.of( "GRIP v18.3.3 curve", "0,200", "255,0" ), Files.readAllLines( file.toPath( ) ) );
		// Switching to Linear first means only the Load can bring back the 0,200 point checked
		// next.
		canned( d, 0 ); // Linear
		Dialogs.queue( new File[] { file } );
		click( d, "Load" );
		assertEquals( 200, d.getPoints( ).get( 0 ).y );

		click( d, "OK" );
		// y = 200 - 200 x / 255, truncated: 200 -> 43, 100 -> 121, 50 -> 160
		int[] p = Dialogs.edt( ( ) -> frame[0].getImage( ).getPixel( 1, 1 ) );
		// For 200: 200 - 200 x 200 / 255 = 43.1, which truncates to 43.
		assertArrayEquals( new int[] { 43, 121, 160 }, p );
		Dialogs.edt( ( ) -> {
			frame[0].dispose( );
			return null;
		} );
	}

	@Test
	void cancelLeavesTheImage( ) throws Exception
	{
		ImFrame[] frame = new ImFrame[1];
		ImCurveDialogue d = open( frame );
		canned( d, 3 ); // V-shape
		click( d, "Cancel" );
		int[] p = Dialogs.edt( ( ) -> frame[0].getImage( ).getPixel( 1, 1 ) );
		// Cancel leaves the original levels 200, 100, 50 at pixel 1,1.
		assertArrayEquals( new int[] { 200, 100, 50 }, p );
		Dialogs.edt( ( ) -> {
			frame[0].dispose( );
			return null;
		} );
	}
}
