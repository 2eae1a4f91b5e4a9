package net.belrovan;

import net.belrovan.image.RangeDouble;

/**
 * Statistics of the values counted in a histogram: count, mean, mode, extremes and standard
 * deviations, all in levels. When no values are counted, n is 0 and the others are NaN.
 */
public class Statistics
{
	/** Mean value. */
	public double mean;

	/** Most frequent value (the lowest, on ties). */
	public double mode;

	/** Lowest value present. */
	public double min;

	/** Highest value present. */
	public double max;

	/** Number of values. */
	public int n;

	/** Standard deviation about the mean. */
	public double stdDev;

	/** Root mean square deviation about the mode. */
	public double stdDevMode;

	/**
	 * Creates statistics with every field 0, for the caller to fill.
	 */
	public Statistics( )
	{
	}

	/**
	 * Computes statistics from a histogram whose bin i counts the values equal to level i.
	 *
	 * @param freq the histogram.
	 * @param start the first bin to include.
	 * @param end the last bin to include.
	 */
	public Statistics( int[] freq, int start, int end )
	{
		this( freq, start, end, null );
	}

	/**
	 * Computes statistics from a histogram whose bins divide a range of levels evenly: bin 0
	 * holds range.low and the last bin range.high, so bin i stands for level
	 * range.low + i * (range.high - range.low) / (freq.length - 1). Bins outside the histogram
	 * are left out.
	 *
	 * @param freq the histogram.
	 * @param startBin the first bin to include.
	 * @param endBin the last bin to include.
	 * @param range the levels of the first and last bins; null when bin i is level i.
	 */
	public Statistics( int[] freq, int startBin, int endBin, RangeDouble range )
	{
		double low = 0.0;
		double step = 1.0;
		// With one bin there is no step to derive, so range is ignored and bin 0 is level 0.
		if( null != range && freq.length > 1 )
		{
			low = range.low;
			step = ( range.high - range.low ) / ( freq.length - 1 );
		}
		// Bins asked for beyond either end of the histogram are clamped away.
		int first = Math.max( 0, startBin );
		int last = Math.min( freq.length - 1, endBin );

		// The count is a long so that summing many bins cannot overflow int.
		long count = 0;
		double sum = 0.0;
		int modeBin = -1;
		int minBin = -1;
		int maxBin = -1;
		for( int i = first; i <= last; i++ )
		{
			if( 0 == freq[i] )
				continue;
			if( minBin < 0 )
				minBin = i;
			maxBin = i;
			// The comparison is strict, so on a tie the lower bin stays the mode.
			if( modeBin < 0 || freq[i] > freq[modeBin] )
				modeBin = i;
			count += freq[i];
			// The cast to double comes before the multiplication so it cannot overflow int; with
			// range 0 to 1 over 11 bins, bin 3 is level 0.3.
			sum += (double) freq[i] * ( low + i * step );
		}
		n = (int) count;
		if( 0 == count )
		{
			// Nothing counted yet: Blob_ builds these from a histogram that is still filling.
			mean = mode = min = max = stdDev = stdDevMode = Double.NaN;
			return;
		}
		mean = sum / count;
		mode = low + modeBin * step;
		min = low + minBin * step;
		max = low + maxBin * step;
		double sumSqMean = 0.0;
		double sumSqMode = 0.0;
		// The second pass needs the mean from the first; bins outside minBin..maxBin are empty and
		// add nothing.
		for( int i = minBin; i <= maxBin; i++ )
		{
			double v = low + i * step;
			sumSqMean += freq[i] * ( v - mean ) * ( v - mean );
			sumSqMode += freq[i] * ( v - mode ) * ( v - mode );
		}
		// These are population figures, dividing by count, not count - 1.
		stdDev = Math.sqrt( sumSqMean / count );
		stdDevMode = Math.sqrt( sumSqMode / count );
	}
}
