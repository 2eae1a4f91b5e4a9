package net.belrovan;

import java.awt.image.Raster;

/**
 * Reads a raster's pixels at fractional positions by bilinear interpolation between the four
 * nearest pixels.
 */
public class Interpolator
{
	/** Number of bands of the raster. */
	private final int nBands;

	/**
	 * @param raster the raster to be read; it gives the number of bands.
	 */
	public Interpolator( Raster raster )
	{
		nBands = raster.getNumBands( );
	}

	/**
	 * Gets the levels at a fractional position, pixel centres being at whole coordinates. Up to
	 * half a pixel beyond the edge, the missing neighbours repeat the edge pixels; a position
	 * further outside the raster gives all zeros.
	 *
	 * @param raster the raster to read, with the bands given to the constructor.
	 * @param x column position.
	 * @param y row position.
	 * @return a new array of the rounded levels, one per band.
	 */
	public int[] getPixel( Raster raster, double x, double y )
	{
		int[] result = new int[nBands];
		int minX = raster.getMinX( );
		int minY = raster.getMinY( );
		int maxX = minX + raster.getWidth( ) - 1;
		int maxY = minY + raster.getHeight( ) - 1;
		// The test is written negated so that a NaN coordinate fails every comparison and gives
		// zeros.
		if( ! ( x >= minX - 0.5 && x <= maxX + 0.5 && y >= minY - 0.5 && y <= maxY + 0.5 ) )
			return result;

		// floor rather than a cast, so -0.3 goes to -1, not 0, and its neighbours are found
		// correctly.
		int x0 = (int) Math.floor( x );
		int y0 = (int) Math.floor( y );
		double fx = x - x0;
		double fy = y - y0;
		// Clamping makes the missing neighbours repeat the edge pixels within the half-pixel
		// margin.
		int xa = Math.max( minX, Math.min( maxX, x0 ) );
		int xb = Math.max( minX, Math.min( maxX, x0 + 1 ) );
		int ya = Math.max( minY, Math.min( maxY, y0 ) );
		int yb = Math.max( minY, Math.min( maxY, y0 + 1 ) );
		for( int b = 0; b < nBands; b++ )
		{
			// Samples are read as doubles so the blend is not truncated before the final rounding.
			double top = ( 1.0 - fx ) * raster.getSampleDouble( xa, ya, b )
				+ fx * raster.getSampleDouble( xb, ya, b );
			double bottom = ( 1.0 - fx ) * raster.getSampleDouble( xa, yb, b )
				+ fx * raster.getSampleDouble( xb, yb, b );
			// For example, x = 2.25 between levels 100 at 2 and 200 at 3 gives 125.
			result[b] = (int) Math.round( ( 1.0 - fy ) * top + fy * bottom );
		}
		return result;
	}
}
