package net.belrovan;

/**
 * A position in float coordinates.
 */
public class PointFloat
{
	/** The coordinates. */
	public float x, y;

	/**
	 * Makes the point (x, y).
	 *
	 * @param x the x coordinate
	 * @param y the y coordinate
	 */
	public PointFloat( float x, float y )
	{
		// Float keeps about 7 significant digits, so beyond 16777216 even whole coordinates are
		// not all exact.
		this.x = x;
		this.y = y;
	}
}
