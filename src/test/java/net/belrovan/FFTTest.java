package net.belrovan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FFTTest
{
	private static final double EPS = 1e-9;

	@Test
	void forwardOfCosineAndSineAtOffset( )
	{
		// Samples 2..9 hold cos + i sin of one cycle, i.e. exp(+i 2 pi j / 8): all of it lands in
		// bin 1 with weight 8 when the kernel is exp(-i ...). The ends must stay untouched.
		double[] re = new double[12];
		double[] im = new double[12];
		re[0] = 7;
		im[11] = 5;
		for( int j = 0; j < 8; j++ )
		{
			re[2 + j] = Math.cos( 2 * Math.PI * j / 8 );
			im[2 + j] = Math.sin( 2 * Math.PI * j / 8 );
		}
		new FFT( 8 ).forward( re, im, 2 );
		for( int k = 0; k < 8; k++ )
		{
			assertEquals( k == 1 ? 8.0 : 0.0, re[2 + k], EPS, "re " + k );
			assertEquals( 0.0, im[2 + k], EPS, "im " + k );
		}
		assertEquals( 7.0, re[0] );
		assertEquals( 5.0, im[11] );
	}

	@Test
	void swappedForwardDividedByNInvertsIt( )
	{
		// Image64.fftInverse relies on forward(im, re) / n being the inverse transform.
		double[] re0 = { 1, 2, 0, -3, 4, 0.5, 0, 9 };
		double[] im0 = { 0, 1, 0, 0, -2, 0, 3, 0 };
		double[] re = re0.clone( );
		double[] im = im0.clone( );
		FFT fft = new FFT( 8 );
		fft.forward( re, im, 0 );
		fft.forward( im, re, 0 );
		for( int i = 0; i < 8; i++ )
		{
			re[i] /= 8;
			im[i] /= 8;
		}
		assertArrayEquals( re0, re, EPS );
		assertArrayEquals( im0, im, EPS );
	}
}
