package net.belrovan.grip;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;

import javax.swing.JMenu;

import net.belrovan.Util;
import net.belrovan.image.ByteMask;
import net.belrovan.image.Image;

/**
 * The Blobs menu of an {@link ImFrame}: detects and measures the blobs of its image, shows
 * their outlines on the frame's glass pane and their area and brightness histograms, and lets
 * the next click on a blob inspect it or erase it to the background.
 */
@SuppressWarnings( "serial" )
public class BlobsMenu extends JMenu
{
	/** What the next click on a blob does. */
	private enum ClickAction
	{
		/** Nothing. */
		NONE,
		/** Show the blob magnified. */
		INSPECT,
		/** Erase the blob to its background. */
		ERASE
	}

	/** How many pixels a click may miss a blob by. */
	private static final int CLICK_MARGIN = 2;

	/** The frame whose image is measured. */
	private final ImFrame frame;

	/** The blobs measured last, or null. */
	private BlobMeasList measList = null;

	/** Their histograms, or null. */
	private HistogramBlobArea histogram = null;

	/** The blobs' outlines painted on the glass pane. */
	private BlobMask outlines = null;

	/** What the next click on a blob does. */
	private ClickAction clickAction = ClickAction.NONE;

	/**
	 * Creates the menu for a frame, whose glass pane must exist.
	 *
	 * @param frame the frame
	 */
	public BlobsMenu( ImFrame frame )
	{
		super( "Blobs" );
		this.frame = frame;
		ImFrame.addItem( this, "Detect and measure", e -> detectAndMeasure( ) );
		ImFrame.addItem( this, "Inspect", e -> awaitClick( ClickAction.INSPECT ) );
		ImFrame.addItem( this, "Erase to background", e -> awaitClick( ClickAction.ERASE ) );
		addSeparator( );
		// histogram( ) warns and gives null before any detection, or after one that found no
		// blobs, so nothing is saved then.
		ImFrame.addItem( this, "Save measurements as CSV...", e -> { if( null != histogram( ) ) histogram.saveCSV( ); } );
		ImFrame.addItem( this, "Save measurements as XML...", e -> { if( null != histogram( ) ) histogram.saveXML( ); } );
		ImFrame.addItem( this, "Print histograms...", e -> print( ) );
		// Clicks arrive in the glass pane's coordinates, which clicked treats as image
		// coordinates.
		frame.getGP( ).addMouseListener( new MouseAdapter( )
		{
			@Override
			public void mouseClicked( MouseEvent e )
			{
				clicked( e.getPoint( ) );
			}
		} );
	}

	/**
	 * Thresholds the image with its own automatic threshold, detects the blobs in the mask,
	 * measures each on the image, shows their outlines and shows their histograms.
	 */
	private void detectAndMeasure( )
	{
		Image image = frame.getImage( );
		frame.setCursor( ImFrame.IMFRAME_WAIT_CURSOR );
		ByteMask mask = image.autoThreshold( );
		// With no mask nothing is measured: the previous blobs, outlines and histograms stay, and
		// only the cursor is restored.
		if( null == mask )
		{
			frame.setCursor( ImFrame.IMFRAME_DEFAULT_CURSOR );
			return;
		}
		// Image.threshold makes the mask [x][y], as BlobMask wants it.
		List<Blob> blobs = new BlobMask( mask.getData( ) ).detectBlobs( );
		measList = new BlobMeasList( );
		// Sized like the image and indexed [x][y], so the glass pane paints each outline cell over
		// its own pixel.
		outlines = new BlobMask( new byte[image.getWidth( )][image.getHeight( )] );
		for( Blob blob : blobs )
		{
			// The list keeps the detection order, and blobAt returns the first blob in that order
			// that holds the click.
			measList.add( ( (Blob_) blob ).measure( image ) );
			( (Blob_) blob ).drawBoundary( outlines.getMask( ), BlobMask.MASK_SET );
		}
		frame.getGP( ).setDrawingMode( DrawingMode.MASK );
		frame.getGP( ).setMask( outlines );
		frame.addHistory( "Detected " + measList.size( ) + " blobs" );
		frame.setCursor( ImFrame.IMFRAME_DEFAULT_CURSOR );
		// A null histogram makes save and print warn; awaitClick refuses on an empty list as well.
		if( measList.isEmpty( ) )
		{
			histogram = null;
			Util.warning( "Blobs", "No blobs found" );
			return;
		}
		histogram = new HistogramBlobArea( frame, measList );
		histogram.display( );
	}

	/**
	 * @return the histograms of the blobs measured last, or null after a warning
	 */
	private HistogramBlobArea histogram( )
	{
		if( null == histogram )
			Util.warning( "Blobs", "Detect and measure the blobs first" );
		return histogram;
	}

	/**
	 * Prints the histograms after the print dialogue.
	 */
	private void print( )
	{
		if( null == histogram( ) )
			return;
		PrinterJob job = PrinterJob.getPrinterJob( );
		job.setPrintable( histogram );
		try
		{
			if( job.printDialog( ) )
				job.print( );
		}
		catch( PrinterException e )
		{
			Util.warning( "Print", e );
		}
	}

	/**
	 * Makes the next click on a blob do something.
	 *
	 * @param action what it does
	 */
	private void awaitClick( ClickAction action )
	{
		if( null == measList || measList.isEmpty( ) )
		{
			Util.warning( "Blobs", "Detect and measure the blobs first" );
			return;
		}
		clickAction = action;
		frame.getGP( ).setCursor( Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR ) );
	}

	/**
	 * Does the awaited action to the blob clicked, if any.
	 *
	 * @param p the point clicked, in image coordinates
	 */
	private void clicked( Point p )
	{
		if( ClickAction.NONE == clickAction )
			return;
		BlobMeas meas = blobAt( p );
		if( null == meas )
		{
			Util.logInfo( "No blob at ({0}, {1})", p.x, p.y );
			return;
		}
		// The action is cleared only once a blob is hit; a click beside every blob keeps the
		// crosshair waiting.
		ClickAction action = clickAction;
		clickAction = ClickAction.NONE;
		frame.getGP( ).setCursor( null );
		Blob_ blob = (Blob_) meas.blob;
		if( ClickAction.INSPECT == action )
			blob.display( frame, meas );
		else
		{
			blob.eraseToBackground( meas, frame );
			// Redrawing the boundary with 0 removes this blob's outline; setMask is called again
			// because the pane paints a picture made from the cells when the mask was set.
			blob.drawBoundary( outlines.getMask( ), (byte) 0 );
			frame.getGP( ).setMask( outlines );
			frame.addHistory( "Erased blob at " + Util.format( meas.centre.x ) + ", "
				+ Util.format( meas.centre.y ) );
			frame.redisplay( );
		}
	}

	/**
	 * Finds the blob measured last that holds a point or, failing that, the one with the
	 * nearest centre among those within {@link #CLICK_MARGIN} pixels of it.
	 *
	 * @param p the point, in image coordinates
	 * @return its measurement, or null if there is none
	 */
	private BlobMeas blobAt( Point p )
	{
		BlobMeas nearest = null;
		// Starts above any real distance, so the first blob within the margin always becomes the
		// nearest.
		double nearestDistSq = Double.MAX_VALUE;
		for( BlobMeas meas : measList )
		{
			// Blobs whose extent, widened by the margin, misses the point are skipped without
			// scanning their rows.
			if( p.x < meas.minX - CLICK_MARGIN || p.x > meas.maxX + CLICK_MARGIN
				|| p.y < meas.minY - CLICK_MARGIN || p.y > meas.maxY + CLICK_MARGIN )
				continue;
			// A blob holding the point wins at once over any nearer centre.
			for( Blob_.BlobRow row : ( (Blob_) meas.blob ).getRows( ) )
				if( row.y0 == p.y && row.x0 <= p.x && p.x <= row.x1 )
					return meas;
			double dx = meas.centre.x - p.x, dy = meas.centre.y - p.y;
			if( dx * dx + dy * dy < nearestDistSq )
			{
				nearestDistSq = dx * dx + dy * dy;
				nearest = meas;
			}
		}
		return nearest;
	}
}
