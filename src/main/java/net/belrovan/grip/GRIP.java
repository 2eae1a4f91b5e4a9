package net.belrovan.grip;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.belrovan.FileIO;
import net.belrovan.Util;
import net.belrovan.astro.SkyPointDialogue;
import net.belrovan.astro.StarChart;
import net.belrovan.image.ImageLoader;
import net.belrovan.sequence.SlideShow;

/**
 * The main window of GRIP, made once. Its menus open images in windows of their own
 * ({@link ImFrame}) and start slide shows; it also receives the keys of a slide show.
 */
@SuppressWarnings( "serial" )
public class GRIP extends JFrame
{
	/** Cursor shown while the program is busy. */
	public static final Cursor GRIP_WAIT_CURSOR = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );

	/** Cursor shown when the program is not busy. */
	public static final Cursor GRIP_DEFAULT_CURSOR = Cursor.getDefaultCursor( );

	/** The one main window. */
	private static GRIP instance = null;

	/** The program's icon. */
	private static ImageIcon icon = null;

	/**
	 * Creates the main window with its menus; it is shown by {@link #main(String[])}.
	 */
	private GRIP( )
	{
		super( "GRIP" );
		// getIcon always gives an icon, drawing it the first time.
		setIconImage( getIcon( ).getImage( ) );
		setJMenuBar( createMenus( ) );
		JLabel label = new JLabel( "Open an image or start a slide show from the File menu.",
			SwingConstants.CENTER );
		getContentPane( ).add( label, BorderLayout.CENTER );
		setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		setSize( 480, 120 );
		setLocation( 0, 0 );
		// Registered once, as this constructor runs only through getInstance, which makes a single
		// window.
		KeyboardFocusManager.getCurrentKeyboardFocusManager( ).addKeyEventDispatcher( this::forwardKey );
	}

	/**
	 * Gives the key listeners of the main window the keys typed in a window it owns that is no
	 * dialogue, such as the full-screen window of a slide show.
	 *
	 * @param e a key event
	 *
	 * @return false, so that the event is also dispatched as usual
	 */
	private boolean forwardKey( KeyEvent e )
	{
		Component c = e.getComponent( );
		// The component may be the window itself rather than something inside it.
		Window w = ( c instanceof Window ) ? (Window) c : SwingUtilities.getWindowAncestor( c );
		// Only windows owned directly by the main window and not dialogues are forwarded, so
		// typing in a dialogue never reaches the main window's key listeners. Keys in the main
		// window itself reach its listeners the usual way.
		if( null != w && this == w.getOwner( ) && !( w instanceof Dialog ) )
			for( KeyListener listener : getKeyListeners( ) )
				if( KeyEvent.KEY_PRESSED == e.getID( ) )
					listener.keyPressed( e );
				else if( KeyEvent.KEY_RELEASED == e.getID( ) )
					listener.keyReleased( e );
				else
					listener.keyTyped( e );
		// False lets the focus manager dispatch the event normally as well, so the focused
		// component still gets it.
		return false;
	}

	/**
	 * Gets the main window, making it (not shown) the first time.
	 *
	 * @return the main window
	 */
	public static synchronized GRIP getInstance( )
	{
		// Synchronized so that two threads cannot make two main windows.
		if( null == instance )
			instance = new GRIP( );
		return instance;
	}

	/**
	 * Gets the program's icon, a placeholder drawn here.
	 *
	 * @return the icon
	 */
	public static synchronized ImageIcon getIcon( )
	{
		if( null == icon )
		{
			// Drawn once and cached: a 32 by 32 dark square with a light "G".
			BufferedImage bim = new BufferedImage( 32, 32, BufferedImage.TYPE_INT_ARGB );
			Graphics2D g = bim.createGraphics( );
			g.setColor( Color.darkGray );
			g.fillRect( 0, 0, 32, 32 );
			g.setColor( Color.lightGray );
			g.setFont( new Font( Font.SANS_SERIF, Font.BOLD, 24 ) );
			g.drawString( "G", 8, 25 );
			g.dispose( );
			icon = new ImageIcon( bim );
		}
		return icon;
	}

	/**
	 * Builds the menu bar: one line a menu.
	 *
	 * @return the menu bar
	 */
	private JMenuBar createMenus( )
	{
		JMenuBar bar = new JMenuBar( );
		bar.add( createFileMenu( ) );
		bar.add( createAstroMenu( ) );
		return bar;
	}

	/**
	 * @return the File menu: Open image, Slide show, Exit
	 */
	private JMenu createFileMenu( )
	{
		JMenu menu = new JMenu( "File" );
		ImFrame.addItem( menu, "Open image...", e -> openImage( ) );
		ImFrame.addItem( menu, "Slide show...", e -> startSlideShow( ) );
		menu.addSeparator( );
		ImFrame.addItem( menu, "Exit", e -> System.exit( 0 ) );
		return menu;
	}

	/**
	 * @return the Astro menu: Star chart, Open chart, Import AAVSO table, Merge charts, Sky position
	 */
	private JMenu createAstroMenu( )
	{
		JMenu menu = new JMenu( "Astro" );
		ImFrame.addItem( menu, "Star chart...", e -> StarChart.createChart( this ) );
		ImFrame.addItem( menu, "Open chart...", e -> StarChartFrame.openChart( this ) );
		ImFrame.addItem( menu, "Import AAVSO table...", e -> StarChartFrame.importAAVSO( this ) );
		ImFrame.addItem( menu, "Merge charts...",
			e -> StarChart.mergeCharts( StarChartFrame.getOpenFrames( ) ) );
		ImFrame.addItem( menu, "Sky position...", e -> new SkyPointDialogue( this ) );
		return menu;
	}

	/**
	 * Asks for an image file and opens it in a window of its own.
	 */
	private void openImage( )
	{
		String path = FileIO.selectInputFile( "Open image", this, null, null );
		if( null != path )
			new ImFrame( path, new DefaultMeasurementHandler( ) );
	}

	/**
	 * Asks for the image files of a slide show, or for one text file that lists them, and for
	 * the interval between slides, then starts the show.
	 */
	private void startSlideShow( )
	{
		File[] files = FileIO.selectInputFiles( "Slide show: images, or a text file listing them",
			this, null );
		if( null == files || 0 == files.length )
			return;
		// A NaN answer ends without a show.
		double seconds = Util.askDouble( "Seconds between slides [1 .. 60]?", 5.0, 1.0, 60.0 );
		if( Double.isNaN( seconds ) )
			return;
		// Seconds to milliseconds, rounded: 2.5 gives 2500.
		int ms = (int) Math.round( seconds * 1000.0 );
		String path = files[0].getPath( );
		// A single file that is no image is read as a list of slides.
		if( 1 == files.length && null == ImageLoader.getFormat( path )
			&& !path.toLowerCase( ).matches( ".*\\.(fits|fit|fts|accum)" ) )
			new SlideShow( path, ms );
		else
			new SlideShow( files, ms );
	}

	/**
	 * Starts GRIP: shows the main window and opens each image given.
	 *
	 * @param args paths of images to open
	 *
	 * @throws InterruptedException if interrupted while the windows are made
	 * @throws InvocationTargetException if making the windows failed
	 */
	public static void main( String[] args ) throws InterruptedException, InvocationTargetException
	{
		// The windows are made on the event dispatch thread; main returns only once they exist,
		// and a failure in making them comes back as InvocationTargetException.
		SwingUtilities.invokeAndWait( ( ) -> {
			getInstance( ).setVisible( true );
			for( String path : args )
				new ImFrame( path, new DefaultMeasurementHandler( ) );
		} );
	}
}
