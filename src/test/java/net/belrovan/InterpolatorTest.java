package net.belrovan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

import org.junit.jupiter.api.Test;

class InterpolatorTest
{
	@Test
	void bilinearWithEdgesRepeatedAndZeroOutside( )
	{
		WritableRaster r = new BufferedImage( 2, 2, BufferedImage.TYPE_BYTE_GRAY ).getRaster( );
		r.setSample( 0, 0, 0, 0 );
		r.setSample( 1, 0, 0, 100 );
		r.setSample( 0, 1, 0, 200 );
		r.setSample( 1, 1, 0, 40 );
		Interpolator in = new Interpolator( r );
		assertArrayEquals( new int[] { 85 }, in.getPixel( r, 0.5, 0.5 ) );
		assertArrayEquals( new int[] { 25 }, in.getPixel( r, 0.25, 0.0 ) );
		assertArrayEquals( new int[] { 70 }, in.getPixel( r, 1.5, 0.5 ) );
		assertArrayEquals( new int[] { 100 }, in.getPixel( r, 2.0, 0.0 ) );
		assertArrayEquals( new int[] { 0 }, in.getPixel( r, -1.5, 0.0 ) );
		assertArrayEquals( new int[] { 0 }, in.getPixel( r, 0.0, 2.5 ) );
	}
}
