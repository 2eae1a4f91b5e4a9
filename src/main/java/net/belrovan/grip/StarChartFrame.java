package net.belrovan.grip;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.belrovan.FileIO;
import net.belrovan.FileIOChartFilter;
import net.belrovan.astro.StarChart;

/**
 * A window showing a star chart. A click on the chart (the glass pane's STAR_CHART mode) shows
 * the data of the nearest star and selects it; File > Save chart... saves the chart as a .chart
 * file.
 */
@SuppressWarnings( "serial" )
public class StarChartFrame extends ImFrame
{
	/** The chart shown. */
	private final StarChart chart;

	/**
	 * Shows a new blank chart image in a window; the chart then draws its stars on it.
	 *
	 * @param title title of the window
	 * @param width width of the chart in pixels
	 * @param height height of the chart in pixels
	 * @param chart the chart shown
	 */
	public StarChartFrame( String title, int width, int height, StarChart chart )
	{
		// The superclass constructor builds the menus and shows the window before chart is set;
		// saveChart() reads it only when the item is chosen.
		super( title, width, height );
		this.chart = chart;
		final GlassPane gp = getGP( );
		// The Select menu can still change the mode, and clicks then stop showing star data.
		gp.setDrawingMode( DrawingMode.STAR_CHART );
		gp.addMouseListener( new MouseAdapter( )
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				if( DrawingMode.STAR_CHART == gp.getDrawingMode( ) )
					StarChartFrame.this.chart.showNearestStarData( e.getX( ), e.getY( ) );
			}
		} );
	}

	/**
	 * Builds the image window's menus, with Save chart... first on the File menu.
	 *
	 * @return the menu bar
	 */
	@Override
	protected JMenuBar createMenus( )
	{
		JMenuBar bar = super.createMenus( );
		// Menu 0 is File because ImFrame.createMenus() adds it first.
		JMenu file = bar.getMenu( 0 );
		JMenuItem item = new JMenuItem( "Save chart..." );
		item.addActionListener( e -> saveChart( ) );
		// Index 0 puts the item above Save as....
		file.insert( item, 0 );
		return bar;
	}

	/**
	 * Asks for a file name and saves the chart there as XML.
	 */
	private void saveChart( )
	{
		String path = FileIO.selectOutputFile( "Save chart", this,
			new FileFilter[] { new FileIOChartFilter( 1 ) }, "star.chart" );
		// A null path means the chooser was cancelled, and nothing is saved.
		if( null != path )
			chart.saveAsXML( path, getTitle( ) );
	}

	/**
	 * Asks for a .chart file and shows the chart it holds.
	 *
	 * @param parent the component to centre the file chooser on, or null
	 */
	public static void openChart( Component parent )
	{
		String path = FileIO.selectInputFile( "Open chart", parent,
			new FileFilter[] { new FileIOChartFilter( 1 ) }, null );
		if( null != path )
			StarChart.loadFromXML( path );
	}

	/**
	 * Asks for an AAVSO photometry table saved as HTML and shows its stars as a chart.
	 *
	 * @param parent the component to centre the file chooser on, or null
	 */
	public static void importAAVSO( Component parent )
	{
		String path = FileIO.selectInputFile( "Import AAVSO table", parent,
			new FileFilter[] { new FileNameExtensionFilter( "HTML pages (*.html, *.htm)", "html", "htm" ) },
			null );
		if( null != path )
			StarChart.loadFromHTML( path );
	}

	/**
	 * @return the chart windows that are open now
	 */
	public static List<StarChartFrame> getOpenFrames( )
	{
		List<StarChartFrame> frames = new ArrayList<StarChartFrame>( );
		for( Window window : Window.getWindows( ) )
			if( window instanceof StarChartFrame && window.isDisplayable( ) )
				frames.add( (StarChartFrame) window );
		return frames;
	}
}
