package net.belrovan;

/**
 * The Gaussian (normal) curve exp(-(x - mean)^2 / (2 sigma^2)), with a peak of 1 at the mean.
 */
public class Gaussian
{
	/** Position of the peak. */
	private final double mean;

	/** Standard deviation: the half width at about 0.61 of the peak. */
	private final double sigma;

	/**
	 * @param mean position of the peak.
	 * @param sigma standard deviation.
	 */
	public Gaussian( double mean, double sigma )
	{
		this.mean = mean;
		this.sigma = sigma;
	}

	/**
	 * @param x position.
	 * @return the curve's height at x, 1 at the mean.
	 */
	public double calc( double x )
	{
		double d = ( x - mean ) / sigma;
		// One sigma from the mean, d is 1 and the height is exp(-0.5), about 0.607.
		return Math.exp( -0.5 * d * d );
	}

	/**
	 * Gets a Gaussian profile for a convolution kernel: 2 * radius + 1 values, centred on index
	 * radius, with sigma = radius / 2, so the ends are at about 0.14 of the peak. Radius 0 or
	 * less gives the single value peak.
	 *
	 * @param radius half width in pixels, not counting the centre.
	 * @param peak the value at the centre.
	 * @return the profile.
	 */
	public static double[] getProfileAsArray( int radius, double peak )
	{
		if( radius <= 0 )
			return new double[] { peak };
		double[] profile = new double[2 * radius + 1];
		// With radius 4, sigma is 2, so the ends are 2 sigma out and exp(-2) is about 0.135.
		Gaussian g = new Gaussian( 0.0, radius / 2.0 );
		for( int i = 0; i < profile.length; i++ )
			profile[i] = peak * g.calc( i - radius );
		return profile;
	}
}
