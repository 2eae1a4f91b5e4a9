package net.belrovan.grip;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.belrovan.FileIO;
import net.belrovan.Util;
import net.belrovan.image.Image;
import net.belrovan.image.ImageLoader;

/**
 * A window showing one image, with menus to save it, adjust its brightness curve, show its
 * histogram and select a part of it. Closing the window disposes it.
 */
@SuppressWarnings( "serial" )
public class ImFrame extends JFrame
{
	/** Cursor shown while the frame is busy. */
	public static final Cursor IMFRAME_WAIT_CURSOR = Cursor.getPredefinedCursor( Cursor.WAIT_CURSOR );

	/** Cursor shown when the frame is not busy. */
	public static final Cursor IMFRAME_DEFAULT_CURSOR = Cursor.getDefaultCursor( );

	/** Number of frames opened, for placing the next. */
	private static int opened = 0;

	/** Path of the image file, or null for a new image. */
	private String filePath;

	/** Handler for measurements made in this frame. */
	private final DefaultMeasurementHandler handler;

	/** The pane showing the image. */
	private ImPane imPane;

	/** The overlay on the image. */
	private GlassPane gp;

	/**
	 * Loads an image file and shows it in a new window. If no image can be loaded, the window
	 * closes itself at once (a listener added to it still hears windowClosed).
	 *
	 * @param filePath path of the image file
	 * @param handler handler for measurements made in this frame
	 */
	public ImFrame( String filePath, DefaultMeasurementHandler handler )
	{
		// The title is the file's name without its folders; a missing file still gets a title
		// here, before loading fails.
		super( new File( filePath ).getName( ) );
		this.filePath = filePath;
		this.handler = handler;
		// A null result means nothing could be loaded, and the window is then closed below.
		Image image = ImageLoader.load( filePath );
		if( null == image )
		{
			Util.logWarning( "No image loaded from {0}", filePath );
			// pack() makes the window displayable, so the later dispose() sends windowClosed even
			// though the window was never shown.
			pack( );
			// The dispose is put off until the caller has had the chance to add its window
			// listener to the returned frame.
			SwingUtilities.invokeLater( this::dispose );
			// On this path imPane and gp stay null and the window is never shown.
			return;
		}
		display( image, image.getWidth( ), image.getHeight( ) );
	}

	/**
	 * Shows a new black image of a given size in a new window, for windows whose image is
	 * drawn by the program.
	 *
	 * @param title title of the window
	 * @param width width of the image
	 * @param height height of the image
	 */
	public ImFrame( String title, int width, int height )
	{
		super( title );
		this.filePath = null;
		this.handler = new DefaultMeasurementHandler( );
		display( null, width, height );
	}

	/**
	 * Lays out the image pane, glass pane and menus, and shows the window.
	 */
	private void display( Image image, int width, int height )
	{
		// The glass pane is made first because the ImPane adds it as a child over the picture;
		// WHOLE matches the Select menu's first item.
		gp = new GlassPane( DrawingMode.WHOLE, null, handler );
		imPane = new ImPane( image, width, height, gp );
		getContentPane( ).add( new JScrollPane( imPane ) );
		// createMenus() is overridable and runs inside the constructor, so an override runs before
		// its subclass's own fields are set.
		setJMenuBar( createMenus( ) );
		setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		if( null != GRIP.getIcon( ) )
			setIconImage( GRIP.getIcon( ).getImage( ) );
		// pack() sizes the window to the whole image plus the menu bar and borders, before it is
		// cut to the screen.
		pack( );
		// The window is kept within the screen; the image scrolls inside it.
		Dimension screen = Toolkit.getDefaultToolkit( ).getScreenSize( );
		// On a 1920 x 1080 screen, for example, the window is at most 1728 x 972.
		setSize( Math.min( getWidth( ), screen.width * 9 / 10 ),
			Math.min( getHeight( ), screen.height * 9 / 10 ) );
		// Windows open below the main window, each a little lower and further right.
		int step = 24 * ( opened++ % 10 );
		setLocation( step, 130 + step );
		setVisible( true );
	}

	/**
	 * Builds the menu bar: one line a menu.
	 *
	 * @return the menu bar
	 */
	protected JMenuBar createMenus( )
	{
		JMenuBar bar = new JMenuBar( );
		bar.add( createFileMenu( ) );
		bar.add( createImageMenu( ) );
		bar.add( createSelectMenu( ) );
		bar.add( new BlobsMenu( this ) );
		return bar;
	}

	/**
	 * Adds an item to a menu.
	 *
	 * @param menu the menu
	 * @param text text of the item
	 * @param action what the item does
	 *
	 * @return the new item
	 */
	protected static JMenuItem addItem( JMenu menu, String text, ActionListener action )
	{
		JMenuItem item = new JMenuItem( text );
		item.addActionListener( action );
		menu.add( item );
		return item;
	}

	/**
	 * @return the File menu: Save as, Close
	 */
	private JMenu createFileMenu( )
	{
		JMenu menu = new JMenu( "File" );
		addItem( menu, "Save as...", e -> saveAs( ) );
		addItem( menu, "Close", e -> dispose( ) );
		return menu;
	}

	/**
	 * @return the Image menu: Curves, Histogram
	 */
	private JMenu createImageMenu( )
	{
		JMenu menu = new JMenu( "Image" );
		addItem( menu, "Curves...", e -> ImCurveDialogue.askCurve( this ) );
		addItem( menu, "Histogram", e -> showHistogram( ) );
		return menu;
	}

	/**
	 * @return the Select menu, which sets the glass pane's drawing mode
	 */
	private JMenu createSelectMenu( )
	{
		JMenu menu = new JMenu( "Select" );
		ButtonGroup group = new ButtonGroup( );
		String[] texts = { "Whole image", "Rectangle", "Closed curve" };
		DrawingMode[] modes = { DrawingMode.WHOLE, DrawingMode.RECTANGLE, DrawingMode.CLOSED_CURVE };
		for( int i = 0; i < texts.length; i++ )
		{
			// Each listener needs its own copy of the mode, since a lambda cannot capture the loop
			// counter.
			DrawingMode mode = modes[i];
			// Only the first item, Whole image, starts selected, matching the mode the glass pane
			// was made with.
			JRadioButtonMenuItem item = new JRadioButtonMenuItem( texts[i], 0 == i );
			item.addActionListener( e -> gp.setDrawingMode( mode ) );
			group.add( item );
			menu.add( item );
		}
		return menu;
	}

	/**
	 * Asks for a file name and saves the image in the format its extension names.
	 */
	private void saveAs( )
	{
		// A new image, with no file yet, offers its window title as the file name.
		String name = ( null == filePath ) ? getTitle( ) : new File( filePath ).getName( );
		String path = FileIO.selectOutputFile( "Save image as", this, null, name );
		if( null == path )
			return;
		setCursor( IMFRAME_WAIT_CURSOR );
		getImage( ).save( path );
		setCursor( IMFRAME_DEFAULT_CURSOR );
		// The path and title change only once save() has returned.
		filePath = path;
		setTitle( new File( path ).getName( ) );
		addHistory( "Saved as " + path );
	}

	/**
	 * Shows the histogram of the selection drawn on the glass pane, or of the whole image.
	 */
	private void showHistogram( )
	{
		DrawingMode mode = gp.getDrawingMode( );
		PointList points = gp.getPoints( );
		Histogram histogram;
		String title = "Histogram of " + getTitle( );
		if( DrawingMode.RECTANGLE == mode || DrawingMode.CLOSED_CURVE == mode )
		{
			// A rectangle is passed on as drawn; a closed curve needs at least three corners to
			// enclose anything.
			if( DrawingMode.CLOSED_CURVE == mode && 3 > points.size( ) )
			{
				Util.warning( "Error", "Histogram: closed curve not set" );
				return;
			}
			histogram = new Histogram( getImage( ), points, mode );
			// CLOSED_CURVE, for example, gives " (closed curve)".
			title += " (" + mode.toString( ).toLowerCase( ).replace( '_', ' ' ) + ")";
		}
		else
			histogram = new Histogram( getImage( ), null, DrawingMode.WHOLE );
		histogram.showInJFrame( title );
	}

	/**
	 * @return the image shown
	 */
	public Image getImage( )
	{
		return imPane.getImage( );
	}

	/**
	 * @return the pane showing the image
	 */
	public ImPane getImPane( )
	{
		return imPane;
	}

	/**
	 * @return the overlay on the image
	 */
	public GlassPane getGP( )
	{
		return gp;
	}

	/**
	 * @return path of the image file, or null for a new image not saved yet
	 */
	public String getFilePath( )
	{
		return filePath;
	}

	/**
	 * Records something done to the image in the log.
	 *
	 * @param action what was done
	 */
	public void addHistory( String action )
	{
		Util.logInfo( "{0}: {1}", getTitle( ), action );
	}

	/**
	 * Shows the image again after its pixels changed.
	 */
	public void redisplay( )
	{
		imPane.redisplay( );
	}
}
