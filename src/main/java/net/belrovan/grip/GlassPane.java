package net.belrovan.grip;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;

import net.belrovan.image.Image;

/**
 * A transparent overlay on an {@link ImPane}, in image coordinates. Depending on its
 * {@link DrawingMode} it records the rectangle or closed curve that the user drags as a
 * {@link PointList}, or paints the set cells of a {@link BlobMask} over the image.
 */
@SuppressWarnings( "serial" )
public class GlassPane extends JComponent
{
	/** Colour of the selection outline. */
	private static final Color SELECTION_COLOUR = Color.yellow;

	/** Colour of the painted mask cells (partly transparent red). */
	private static final int MASK_ARGB = 0xC0FF3030;

	/** What the mouse draws and what is painted. */
	private DrawingMode mode;

	/** The selection: two corners (top-left, bottom-right) or the corners of a closed curve. */
	private PointList points;

	/** The mask's set cells as a picture, made when the mask is set. */
	private BufferedImage maskPicture = null;

	/** The corner where the rectangle being dragged started. */
	private Point anchor = null;

	/**
	 * Creates a transparent overlay.
	 *
	 * @param mode the drawing mode
	 * @param points the list to record the selection in, or null for a new one
	 * @param handler handler for measurements made on this pane
	 */
	public GlassPane( DrawingMode mode, PointList points, DefaultMeasurementHandler handler )
	{
		this.mode = mode;
		// A list passed in is filled in place, so its owner sees the selection as it is drawn.
		this.points = ( null == points ) ? new PointList( ) : points;
		setOpaque( false );
		MouseAdapter mouse = new MouseAdapter( )
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				press( clip( e.getPoint( ) ) );
			}

			@Override
			public void mouseDragged( MouseEvent e )
			{
				drag( clip( e.getPoint( ) ) );
			}

			@Override
			public void mouseReleased( MouseEvent e )
			{
				// The release counts as a last drag, so the final mouse position is recorded.
				drag( clip( e.getPoint( ) ) );
			}
		};
		addMouseListener( mouse );
		addMouseMotionListener( mouse );
	}

	/**
	 * @return the drawing mode
	 */
	public DrawingMode getDrawingMode( )
	{
		return mode;
	}

	/**
	 * Sets the drawing mode and clears the selection.
	 *
	 * @param mode the new drawing mode
	 */
	public void setDrawingMode( DrawingMode mode )
	{
		this.mode = mode;
		points.clear( );
		repaint( );
	}

	/**
	 * @return the selection drawn: in RECTANGLE mode the top-left and bottom-right corners
	 * (inclusive), in CLOSED_CURVE mode the corners of the curve
	 */
	public PointList getPoints( )
	{
		return points;
	}

	/**
	 * Sets the mask painted in MASK mode: every cell that is not zero is painted.
	 *
	 * @param mask the mask, indexed [x][y], or null for none
	 */
	public void setMask( BlobMask mask )
	{
		maskPicture = null;
		byte[][] cells = ( null == mask ) ? null : mask.getMask( );
		// A null or empty mask removes the picture. The cells are copied into the picture here, so
		// later changes to them show only after setMask is called again.
		if( null != cells && 0 < cells.length && 0 < cells[0].length )
		{
			// The picture is sized by the first column, so every column is taken to be as long.
			maskPicture = new BufferedImage( cells.length, cells[0].length,
				BufferedImage.TYPE_INT_ARGB );
			for( int x = 0; x < cells.length; x++ )
				for( int y = 0; y < cells[x].length; y++ )
					if( 0 != cells[x][y] )
						maskPicture.setRGB( x, y, MASK_ARGB );
		}
		repaint( );
	}

	/**
	 * Starts a selection at a point.
	 */
	private void press( Point p )
	{
		if( DrawingMode.RECTANGLE == mode )
		{
			// Two separate points, so that moving one corner cannot move the other; the rectangle
			// has zero size until the first drag.
			anchor = p;
			points.clear( );
			points.add( new Point( p ) );
			points.add( new Point( p ) );
		}
		else if( DrawingMode.CLOSED_CURVE == mode )
		{
			points.clear( );
			points.add( p );
		}
		else
			return;
		repaint( );
	}

	/**
	 * Extends the selection to a point.
	 */
	private void drag( Point p )
	{
		if( DrawingMode.RECTANGLE == mode && null != anchor )
		{
			points.clear( );
			// Reordered so the first point is always the top-left corner, even when dragging up or
			// to the left.
			points.add( new Point( Math.min( anchor.x, p.x ), Math.min( anchor.y, p.y ) ) );
			points.add( new Point( Math.max( anchor.x, p.x ), Math.max( anchor.y, p.y ) ) );
		}
		else if( DrawingMode.CLOSED_CURVE == mode && !points.isEmpty( ) )
		{
			// A repeated position is skipped, so holding still does not grow the curve.
			if( !p.equals( points.get( points.size( ) - 1 ) ) )
				points.add( p );
		}
		else
			return;
		repaint( );
	}

	/**
	 * Keeps a point inside the image under this pane.
	 */
	private Point clip( Point p )
	{
		int w = getWidth( );
		int h = getHeight( );
		// Clipped to the image when the parent is an ImPane, otherwise to this pane: for an image
		// 640 wide, x is kept in 0..639.
		if( getParent( ) instanceof ImPane )
		{
			Image image = ( (ImPane) getParent( ) ).getImage( );
			w = image.getWidth( );
			h = image.getHeight( );
		}
		return new Point( Math.max( 0, Math.min( w - 1, p.x ) ),
			Math.max( 0, Math.min( h - 1, p.y ) ) );
	}

	/**
	 * Paints the mask or the selection.
	 */
	@Override
	protected void paintComponent( Graphics g )
	{
		Graphics2D g2 = (Graphics2D) g;
		if( DrawingMode.MASK == mode && null != maskPicture )
			g2.drawImage( maskPicture, 0, 0, null );
		g2.setColor( SELECTION_COLOUR );
		g2.setStroke( new BasicStroke( 1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f,
			new float[] { 4f, 4f }, 0f ) );
		if( DrawingMode.RECTANGLE == mode && 2 == points.size( ) )
		{
			Point p0 = points.get( 0 );
			Point p1 = points.get( 1 );
			// The corners are inclusive and drawRect spans width plus one pixel, so corners at x
			// 10 and 12 give a width of 2 and an outline covering x 10..12.
			g2.drawRect( p0.x, p0.y, p1.x - p0.x, p1.y - p0.y );
		}
		else if( DrawingMode.CLOSED_CURVE == mode && 1 < points.size( ) )
		{
			int n = points.size( );
			int[] xs = new int[n];
			int[] ys = new int[n];
			for( int i = 0; i < n; i++ )
			{
				xs[i] = points.get( i ).x;
				ys[i] = points.get( i ).y;
			}
			// drawPolygon also draws the closing side from the last point back to the first.
			g2.drawPolygon( xs, ys, n );
		}
	}
}
