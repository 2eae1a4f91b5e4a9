package net.belrovan.grip;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Polygon;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

import net.belrovan.Statistics;
import net.belrovan.Util;
import net.belrovan.image.HistogramAll;
import net.belrovan.image.Image;
import net.belrovan.image.RangeDouble;

/**
 * Class to create and display colour histograms.
 */
public class Histogram extends HistogramAll
{
	/**
	 * Constructor which builds the histogram data for the whole image.
	 *
	 * @param image Image to be analysed.
	 */
	public Histogram( Image image )
	{
		super( image );
	}

	/**
	 * Constructor which builds the histogram data for a point set in an image.
	 *
	 * @param image Image to be analysed.
	 * @param pset PointList containing points defining region of interest.
	 * @param mode Mode indicating how points are to be interpreted: whole, rectangle(2 points)
	 * or closed_curve (n points).
	 */
	public Histogram( Image image, PointList pset, DrawingMode mode )
	{
		if( mode == DrawingMode.WHOLE )
			buildData( image, image.getRangeByRescanningDouble( ) );
		else
			buildData( image, pset, mode );

		// The component is given a fixed 340 by 300 pixel size for the chart.
		Dimension d = new Dimension( 340, 300 );
		this.setSize( d );
		this.setPreferredSize( d );
	}


	/**
	 * Compute histogram data for a pointset.
	 */
	private void buildData( Image image, PointList pset, DrawingMode mode )
	{
		int x = 0, y = 0;
		int w = image.getWidth( );
		int h = image.getHeight( );
		nBands = image.getNBands( );
		double nPixels = 0;	// pixels in the region, counted as they are visited
		double[] sum, sumsq;		// data for mean, std dev etc
		double[] min, max;			// data for min, max
		double[] d;

		sum = new double[nBands];
		sumsq = new double[nBands];
		min = new double[nBands];
		max = new double[nBands];

		// calculate distribution and mappings to the fbins in ranges
		RangeDouble levelRange = image.getRangeByRescanningDouble( );
		double dynamicRange = levelRange.high - levelRange.low;
		if( 8 == image.getBitsPerChannel( ) )
		{
			freq = new int[nBands][256];
			// Bin index is (value - low) * 255 / dynamicRange, so low maps to bin 0 and high to bin 255.
			// For a range of 0..1023, a value of 512 lands in bin 127.
			binToFreq = 255 / dynamicRange;
		}
		else
		{
			freq = new int[nBands][65536];
			binToFreq = 65535 / dynamicRange;
		}

		// There are always 256 display bins whatever the bit depth; binToFbin maps high to bin
		// 255.
		fbin = new int[nBands][256];
		double binToFbin = 255 / dynamicRange;

		makeXLabels( image, levelRange );

		// initialise sums
		for( int i = 0; i < nBands; i++ )
		{
			sum[i] = 0;
			sumsq[i] = 0;
		}

		// The first pixel seen seeds min and max, which lets the comparisons below use else-if. If
		// no pixel is visited, min and max stay 0.
		boolean init = true;
		switch( mode )
		{
			case RECTANGLE:
				if( null == pset || 2 > pset.size( ) )
				{
					Util.warning( "Error",
						"Histogram: rectangle not set" );
					break;
				}
				Point p0 = pset.get( 0 );
				Point p1 = pset.get( 1 );

				// Corners are taken as top-left then bottom-right, both inclusive. If p0 lies
				// below or to the right of p1, the loops run zero times.
				for( y = p0.y; y <= p1.y; y++ )
				{
					for( x = p0.x; x <= p1.x; x++ )
					{
						d = image.getPixelDouble( x, y );
						for( int i = 0; i < nBands; i++ )
						{
							if( init )
								max[i] = min[i] = d[i];
							else if( d[i] < min[i] )
								min[i] = d[i];
							else if( d[i] > max[i] )
								max[i] = d[i];

							sum[i] += d[i];
							sumsq[i] += ( d[i] * d[i] );

							double f = d[i] - levelRange.low;
							freq[i][(int)( f * binToFreq )]++;
							fbin[i][(int)( f * binToFbin )]++;
						}
						init = false;
						nPixels++;
					}
				}
				break;

			case CLOSED_CURVE:
				if( null == pset || 3 > pset.size( ) )
				{
					Util.warning( "Error",
						"Histogram: closed curve not set" );
					break;
				}
				// build array of corner coordinates
				int ncoords = pset.size( );
				int minX, maxX;
				int minY, maxY;
				int[] a = new int[ncoords];
				int[] b = new int[ncoords];
				a[0] = pset.get( 0 ).x;
				b[0] = pset.get( 0 ).y;
				minX = a[0]; maxX = a[0];
				minY = b[0]; maxY = b[0];
				for( int i = 1; i < ncoords; i++ )
				{
					a[i] = pset.get( i ).x;
					b[i] = pset.get( i ).y;
					if( a[i] < minX )
						minX = a[i];
					else if( a[i] > maxX )
						maxX = a[i];
					if( b[i] < minY )
						minY = b[i];
					else if( b[i] > maxY )
						maxY = b[i];
				}
				Polygon poly = new Polygon( a, b, ncoords );

				// The bounding box is scanned inclusively, and a pixel is kept only when
				// Polygon.contains accepts it. Pixels on the curve's right or bottom edge
				// therefore follow the java.awt.Shape insideness rule.
				for( x = minX; x <= maxX; x++ )
				{
					for( y = minY; y <= maxY; y++ )
					{
						if( poly.contains( x, y ) )
						{
							d = image.getPixelDouble( x, y );
							for( int i = 0; i < nBands; i++ )
							{
								if( init )
									max[i] = min[i] = d[i];
								else if( d[i] < min[i] )
									min[i] = d[i];
								else if( d[i] > max[i] )
									max[i] = d[i];
								sum[i] += d[i];
								sumsq[i] += ( d[i] * d[i] );

								double f = d[i] - levelRange.low;
								freq[i][(int)( f * binToFreq )]++;
								fbin[i][(int)( f * binToFbin )]++;
							}
							init = false;
							nPixels++;
						}
					}
				}
				break;

			default:
				Util.warning( "Error",
					"Not possible to construct Histogram for pointset mode " + mode.toString( ) );
				break;
		}

		// compute statistics
		statistics = new Statistics[nBands];
		channelRanges = image.getChannelRangesDouble( );
		for( int i = 0; i < nBands; i++ )
		{
			statistics[i] = new Statistics( );

			int modeBin = 0;
			int modeCount = 0;
			int m = freq[i].length - 1;
			// The first and last bins are skipped, so values at the very ends of the range never
			// become the mode. If no inner bin has a count, the mode stays at bin 0.
			for( int j = 1; j < m; j++ )
				if( freq[i][j] > modeCount )
				{
					modeCount = freq[i][j];
					modeBin = j;
				}

			// This turns a bin back into a value: bin 100 with binToFreq 1 and low 0 gives a mode
			// of 100.
			double modeLevel = modeBin / binToFreq + levelRange.low;
			statistics[i].mode = modeLevel;
			statistics[i].min = min[i];
			statistics[i].max = max[i];
			statistics[i].n = (int) nPixels;

			double mean = sum[i] / nPixels;
			statistics[i].mean = mean;
			double mean2 = sumsq[i] / nPixels;
			statistics[i].stdDev = Math.sqrt( mean2 - mean * mean );
			// Spread is measured about the mode rather than the mean: the mean of (v - mode)^2,
			// which is mean2 - 2 * mode * mean + mode^2.
			statistics[i].stdDevMode = Math.sqrt( mean2 - 2 * modeLevel * mean + modeLevel * modeLevel );
		}
	}



	/**
	 * Display the histogram in a new JFrame.
	 *
	 * @param title Title for the new window.
	 *
	 * @return Reference to new JFrame.
	 */
	public JFrame showInJFrame( String title )
	{
		// create the frame
		JFrame gui = new JFrame( title );
		gui.getContentPane( ).add( this );
		// Closing the window disposes only this frame and does not end the application.
		gui.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		// Frame size includes borders and title bar, so these margins leave about the component's
		// own size for the chart.
		gui.setSize( getWidth( ) + 6, getHeight( ) + 40 );
		gui.setLocation( 0, 0 );

		// set the icon
		ImageIcon icon = GRIP.getIcon( );
		// The window keeps the platform default icon when GRIP supplies none.
		if( null != icon )
		{
			gui.setIconImage( icon.getImage( ) );
		}

		// activate the GUI
		gui.setVisible( true );

		return gui;
	}

} // end Class Histogram
