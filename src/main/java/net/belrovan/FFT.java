package net.belrovan;

/**
 * In-place radix-2 fast Fourier transform of n complex samples, n a power of 2. The forward
 * transform is X[k] = sum over j of x[j] exp(-2 pi i j k / n), not scaled; an inverse is got by
 * swapping the real and imaginary arrays before and after it and dividing by n.
 */
public class FFT
{
	/** Number of samples. */
	private final int n;

	/** cos(2 pi k / n) for k below n / 2. */
	private final double[] cos;

	/** sin(2 pi k / n) for k below n / 2. */
	private final double[] sin;

	/**
	 * @param n the number of samples in each transform.
	 * @throws IllegalArgumentException if n is not a power of 2.
	 */
	public FFT( int n )
	{
		// The n < 1 test is needed because 0 equals its own highestOneBit and would otherwise
		// pass.
		if( n < 1 || n != Integer.highestOneBit( n ) )
			throw new IllegalArgumentException( "FFT size " + n + " is not a power of 2" );
		this.n = n;
		// Half tables are enough: k * step never reaches n / 2, since k is below len / 2 and step
		// is n / len.
		cos = new double[n / 2];
		sin = new double[n / 2];
		for( int k = 0; k < n / 2; k++ )
		{
			cos[k] = Math.cos( 2.0 * Math.PI * k / n );
			sin[k] = Math.sin( 2.0 * Math.PI * k / n );
		}
	}

	/**
	 * Transforms n samples in place.
	 *
	 * @param re real parts; samples offset to offset + n - 1 are replaced by the transform.
	 * @param im imaginary parts, likewise.
	 * @param offset index of the first sample in both arrays.
	 */
	public void forward( double[] re, double[] im, int offset )
	{
		// Bit-reversal permutation.
		for( int i = 1, j = 0; i < n; i++ )
		{
			// j steps through the bit-reversed counterparts of i: clear the leading ones from the
			// top bit down, then set the first zero.
			int bit = n >> 1;
			for( ; 0 != ( j & bit ); bit >>= 1 )
				j ^= bit;
			j |= bit;
			// Swapping only when i < j moves each pair once; a second swap would undo the first.
			if( i < j )
			{
				double t = re[offset + i];
				re[offset + i] = re[offset + j];
				re[offset + j] = t;
				t = im[offset + i];
				im[offset + i] = im[offset + j];
				im[offset + j] = t;
			}
		}
		// Butterflies, with twiddle factor exp(-2 pi i k / len).
		for( int len = 2; len <= n; len <<= 1 )
		{
			int half = len >> 1;
			int step = n / len;
			for( int i = 0; i < n; i += len )
			{
				for( int k = 0; k < half; k++ )
				{
					int a = offset + i + k;
					int b = a + half;
					double wr = cos[k * step];
					// The negated sine gives exp(-2 pi i k / len), the forward sign; with n = 1 no
					// loop runs and the sample is left unchanged.
					double wi = -sin[k * step];
					double tr = re[b] * wr - im[b] * wi;
					double ti = re[b] * wi + im[b] * wr;
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
	}
}
