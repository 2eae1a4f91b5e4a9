package net.belrovan.grip;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import net.belrovan.Dialogs;

/**
 * Test helper: drives the program's windows on the event thread. A file chooser that opens
 * gets the file set by {@link #chooseNext(File, String)} (Dialogs then presses its button), and
 * after {@link #holdNextCurves()} the curves dialogue is made modeless as it opens, so that a
 * test can work it before Dialogs would close it.
 */
public final class GuiKit
{
	private static volatile File nextFile = null;

	private static volatile boolean holdCurves = false;

	private static final AWTEventListener HOOK = ev -> {
		HierarchyEvent e = (HierarchyEvent) ev;
		Component c = e.getComponent( );
		if( 0 == ( e.getChangeFlags( ) & HierarchyEvent.SHOWING_CHANGED ) || !c.isShowing( ) )
			return;
		if( c instanceof JFileChooser && null != nextFile )
		{
			( (JFileChooser) c ).setSelectedFile( nextFile );
			nextFile = null;
		}
		if( c instanceof ImCurveDialogue && holdCurves )
		{
			( (ImCurveDialogue) c ).setModal( false );
			holdCurves = false;
		}
	};

	private GuiKit( )
	{
	}

	/** Starts Dialogs and the hook, once. */
	public static synchronized void start( )
	{
		Dialogs.autoClose( );
		Toolkit tk = Toolkit.getDefaultToolkit( );
		tk.removeAWTEventListener( HOOK );
		tk.addAWTEventListener( HOOK, AWTEvent.HIERARCHY_EVENT_MASK );
	}

	/** The next file chooser gets this file, and Dialogs presses the given button. */
	public static void chooseNext( File file, String button )
	{
		nextFile = file;
		Dialogs.answer( button );
	}

	/** The next curves dialogue is made modeless as it opens. */
	public static void holdNextCurves( )
	{
		holdCurves = true;
	}

	/** Runs on the event thread and returns the result. */
	public static <T> T edt( Callable<T> job ) throws Exception
	{
		AtomicReference<T> r = new AtomicReference<>( );
		AtomicReference<Exception> x = new AtomicReference<>( );
		SwingUtilities.invokeAndWait( ( ) -> {
			try
			{
				r.set( job.call( ) );
			}
			catch( Exception e )
			{
				x.set( e );
			}
		} );
		if( null != x.get( ) )
			throw x.get( );
		return r.get( );
	}

	/** Waits up to 10 s for a showing window that passes the test. */
	@SuppressWarnings( "unchecked" )
	public static <W extends Window> W window( Class<W> type, Predicate<W> test ) throws Exception
	{
		for( int i = 0; i < 200; i++ )
		{
			W w = edt( ( ) -> {
				for( Window win : Window.getWindows( ) )
					if( type.isInstance( win ) && win.isShowing( ) && test.test( (W) win ) )
						return (W) win;
				return null;
			} );
			if( null != w )
				return w;
			Thread.sleep( 50 );
		}
		throw new AssertionError( "no such window: " + type.getSimpleName( ) );
	}

	/** Finds a component of a type, and with a text if given, inside a container. */
	public static <T extends Component> T find( Container root, Class<T> type, String text )
	{
		for( Component c : root.getComponents( ) )
		{
			if( type.isInstance( c ) && ( null == text
				|| ( c instanceof AbstractButton && text.equals( ( (AbstractButton) c ).getText( ) ) ) ) )
				return type.cast( c );
			if( c instanceof JMenu )
				c = ( (JMenu) c ).getPopupMenu( );
			if( c instanceof Container )
			{
				T t = find( (Container) c, type, text );
				if( null != t )
					return t;
			}
		}
		return null;
	}

	/** Clicks a menu item of a frame on the event thread, waiting for what it does. */
	public static void menu( javax.swing.JFrame frame, String item ) throws Exception
	{
		edt( ( ) -> {
			find( frame.getJMenuBar( ), JMenuItem.class, item ).doClick( );
			return null;
		} );
	}

	/** Sends a mouse press, drags through the points and a release to a component. */
	public static void drag( Component c, int... xy ) throws Exception
	{
		edt( ( ) -> {
			int n = xy.length / 2;
			for( int i = 0; i < n; i++ )
			{
				int id = ( 0 == i ) ? MouseEvent.MOUSE_PRESSED
					: ( n - 1 == i ) ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
				c.dispatchEvent( new MouseEvent( c, id, System.currentTimeMillis( ),
					MouseEvent.BUTTON1_DOWN_MASK, xy[2 * i], xy[2 * i + 1], 1, false,
					MouseEvent.BUTTON1 ) );
			}
			return null;
		} );
	}

	/** Writes a PNG, w x h, whose left half has one colour and right half another. */
	public static File png( File file, int w, int h, int left, int right ) throws Exception
	{
		BufferedImage bi = new BufferedImage( w, h, BufferedImage.TYPE_INT_RGB );
		for( int y = 0; y < h; y++ )
			for( int x = 0; x < w; x++ )
				bi.setRGB( x, y, ( x < w / 2 ) ? left : right );
		ImageIO.write( bi, "png", file );
		return file;
	}
}
