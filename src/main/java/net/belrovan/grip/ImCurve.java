package net.belrovan.grip;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;

/**
 * An editor for a brightness curve on a 0..255 grid: output level (y) against input level (x),
 * a polyline through points in ascending x. It starts as the straight line from 0,0 to 255,255.
 * Dragging a point moves it between its neighbours (the end points keep their x); pressing
 * away from the points adds one there. After each change the owning dialogue is updated.
 */
@SuppressWarnings( "serial" )
public class ImCurve extends JComponent
{
	/** Space around the grid, in pixels. */
	private static final int MARGIN = 22;

	/** Distance in pixels within which a press picks a point. */
	private static final int PICK = 5;

	/** The dialogue told of each change. */
	private final ImCurveDialogue owner;

	/** The points of the curve, in ascending x. */
	private final List<Point> points = new ArrayList<>( );

	/** Index of the point being dragged, or -1. */
	private int dragged = -1;

	/**
	 * Creates a curve editor showing the straight line.
	 *
	 * @param owner the dialogue told of each change
	 */
	public ImCurve( ImCurveDialogue owner )
	{
		this.owner = owner;
		points.add( new Point( 0, 0 ) );
		points.add( new Point( 255, 255 ) );
		// 256 levels plus a margin on each side: 300 by 300 pixels with the margin of 22.
		Dimension d = new Dimension( 256 + 2 * MARGIN, 256 + 2 * MARGIN );
		setPreferredSize( d );
		setSize( d );
		MouseAdapter mouse = new MouseAdapter( )
		{
			@Override
			public void mousePressed( MouseEvent e )
			{
				// Screen y is flipped: a press at y = MARGIN is level 255 and one at y = MARGIN +
				// 255 is level 0.
				press( e.getX( ) - MARGIN, MARGIN + 255 - e.getY( ) );
			}

			@Override
			public void mouseDragged( MouseEvent e )
			{
				drag( e.getX( ) - MARGIN, MARGIN + 255 - e.getY( ) );
			}

			@Override
			public void mouseReleased( MouseEvent e )
			{
				// Releasing ends the drag; the next press picks or adds a point afresh.
				dragged = -1;
			}
		};
		addMouseListener( mouse );
		addMouseMotionListener( mouse );
	}

	/**
	 * @return a copy of the points of the curve
	 */
	public List<Point> getPoints( )
	{
		// Copies, so neither the caller nor the dialogue can move the points behind this editor's
		// back.
		List<Point> copy = new ArrayList<>( );
		for( Point p : points )
			copy.add( new Point( p ) );
		return copy;
	}

	/**
	 * @return a copy of the points of the curve
	 */
	public Point[] getPointsAsArray( )
	{
		return getPoints( ).toArray( new Point[0] );
	}

	/**
	 * Replaces the curve and updates the dialogue.
	 *
	 * @param newPoints the new points, in ascending x
	 */
	public void replacePoints( Point[] newPoints )
	{
		replacePoints( Arrays.asList( newPoints ) );
	}

	/**
	 * Replaces the curve and updates the dialogue.
	 *
	 * @param newPoints the new points, in ascending x
	 */
	public void replacePoints( List<Point> newPoints )
	{
		// The points are copied in the order given; the ascending order is not checked here.
		points.clear( );
		for( Point p : newPoints )
			points.add( new Point( p ) );
		changed( );
	}

	/**
	 * Picks the point near a grid position to drag, or adds a point there.
	 */
	private void press( int x, int y )
	{
		// The first point within PICK on both axes is taken, so the pick area is a square, not a
		// circle.
		dragged = -1;
		for( int i = 0; i < points.size( ); i++ )
			if( Math.abs( points.get( i ).x - x ) <= PICK && Math.abs( points.get( i ).y - y ) <= PICK )
			{
				dragged = i;
				return;
			}
		// A new point goes between the points either side of it.
		for( int i = 1; i < points.size( ); i++ )
			if( points.get( i - 1 ).x < x && x < points.get( i ).x )
			{
				// Only a press strictly between two points adds one, so x stays distinct and
				// within 0..255; a press on an existing x or outside the grid adds nothing.
				points.add( i, new Point( x, clip( y, 0, 255 ) ) );
				dragged = i;
				changed( );
				return;
			}
	}

	/**
	 * Moves the point being dragged to a grid position, between its neighbours.
	 */
	private void drag( int x, int y )
	{
		if( 0 > dragged )
			return;
		Point p = points.get( dragged );
		// End points keep their x; an inner point stays at least 1 away from each neighbour, so x
		// stays strictly ascending. With neighbours at 40 and 42, x stays 41.
		if( 0 < dragged && dragged < points.size( ) - 1 )
			p.x = clip( x, points.get( dragged - 1 ).x + 1, points.get( dragged + 1 ).x - 1 );
		// Every point's y, ends included, stays within 0..255.
		p.y = clip( y, 0, 255 );
		changed( );
	}

	/**
	 * Keeps a value within limits.
	 */
	private static int clip( int v, int low, int high )
	{
		return Math.max( low, Math.min( high, v ) );
	}

	/**
	 * Repaints and gives the dialogue the new curve.
	 */
	private void changed( )
	{
		repaint( );
		owner.update( getPoints( ) );
	}

	/**
	 * Paints the grid, the curve and its points.
	 */
	@Override
	protected void paintComponent( Graphics g )
	{
		Graphics2D g2 = (Graphics2D) g;
		g2.setColor( Color.white );
		g2.fillRect( 0, 0, getWidth( ), getHeight( ) );
		g2.setColor( Color.lightGray );
		for( int i = 0; i <= 256; i += 32 )
		{
			// The last line, at 256, is drawn at 255 so that it lies on the grid's edge.
			int v = Math.min( i, 255 );
			g2.drawLine( MARGIN + v, MARGIN, MARGIN + v, MARGIN + 255 );
			g2.drawLine( MARGIN, MARGIN + v, MARGIN + 255, MARGIN + v );
		}
		g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2.setColor( Color.black );
		Point prev = null;
		for( Point p : points )
		{
			int px = MARGIN + p.x;
			int py = MARGIN + 255 - p.y;
			if( null != prev )
				g2.drawLine( MARGIN + prev.x, MARGIN + 255 - prev.y, px, py );
			// A 7 by 7 square centred on the point.
			g2.fillRect( px - 3, py - 3, 7, 7 );
			prev = p;
		}
	}
}
