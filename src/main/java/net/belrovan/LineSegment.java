package net.belrovan;

import java.awt.Point;

/**
 * A straight line between two points.
 */
public class LineSegment
{
	/** The ends of the segment. */
	public final Point p1, p2;

	/**
	 * Makes the segment from p1 to p2.
	 *
	 * @param p1 one end
	 * @param p2 the other end
	 */
	public LineSegment( Point p1, Point p2 )
	{
		// The points are kept as given, not copied, so moving one of them later moves the segment.
		this.p1 = p1;
		this.p2 = p2;
	}
}
