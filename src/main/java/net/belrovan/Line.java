package net.belrovan;

/**
 * A straight line x = m * y + c, as found by the Hough transform of a mask (ByteMask.houghLines
 * names its coordinates x and y).
 */
public class Line
{
	/** Change in x per unit of y. */
	public double m;

	/** Value of x where y is 0. */
	public double c;

	/**
	 * @param m change in x per unit of y.
	 * @param c value of x where y is 0.
	 */
	public Line( double m, double c )
	{
		// With x written as a function of y, a vertical line is finite: m is 0.
		this.m = m;
		this.c = c;
	}
}
