/*
 * Checks the Fourier transforms of Image64 and the arithmetic of ComplexImage64 on small images
 * from TestImages.image64. That helper's lambda gives each pixel's level from x, y and band. Most
 * transforms are checked by returning to the spatial domain with fftInverse and reading the real
 * part, so one test covers both directions.
 */
package net.belrovan.image;

import static net.belrovan.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.belrovan.Dialogs;

/** Fourier transforms of Image64 and the ComplexImage64 operations. */
class FftTest
{
	@BeforeAll
	static void closeDialogues()
	{
		// Closes dialogues automatically so an error message cannot block a test.
		Dialogs.autoClose();
	}

	/** A 3x3 kernel wraps around the corner (0,0): offset -1 goes to column or row 7. */
	@Test
	void transformedKernelCoversAllFourCorners() throws Exception
	{
		// The all-zero image only supplies the 8 x 8 size that the kernel is transformed to.
		Image64 image = image64(8, 8, 1, (x, y, b) -> 0);
		// The weights sum to 16, and each expected value below is a weight divided by 16.
		ComplexImage64 k = image.createTransformedKernel(new Kernel(new double[][] { { 1, 2, 1, 2, 4, 2, 1, 2, 1 } }));
		Image64 spatial = (Image64) k.fftInverse().getReal();
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
			{
				// Taking the minimum folds offsets across the edge: x = 7 gives distance 1, the
				// same as offset -1.
				int dx = Math.min(x, 8 - x), dy = Math.min(y, 8 - y); // distances from the centre
				// For example, at x = 7, y = 0: dx = 1 and dy = 0, so (1 x 2) / 16 = 0.125, the
				// kernel's edge weight.
				double expected = dx > 1 || dy > 1 ? 0 : (2 - dx) * (2 - dy) / 16.0;
				assertEquals(expected, spatial.getPixelDouble(x, y)[0], 1e-9, x + "," + y);
			}
	}

	@Test
	void inverseTransformGivesTheImageBack() throws Exception
	{
		Image64 image = image64(4, 4, 1, (x, y, b) -> 10 * x + y);
		ComplexImage64 transform = image.fft();
		// The sum of 10x + y over x and y from 0 to 3 is 10 x 6 x 4 + 6 x 4 = 264.
		assertEquals(264.0, transform.getReal().getPixelDouble(0, 0)[0], 1e-9); // the sum
		Image64 back = (Image64) transform.fftInverse().getReal();
		for (int y = 0; y < 4; y++)
			for (int x = 0; x < 4; x++)
				assertEquals(10 * x + y, back.getPixelDouble(x, y)[0], 1e-9, x + "," + y);
		assertThrows(IncompatibleImageException.class, () -> image64(6, 4, 1, (x, y, b) -> 0).fft());
	}

	/** Convolution through the transforms keeps the total and spreads a point. */
	@Test
	void convolutionWithATransformedGaussian()
	{
		// A single spike of 64 at 3,4.
		Image64 image = image64(8, 8, 1, (x, y, b) -> x == 3 && y == 4 ? 64 : 0);
		ComplexImage64 gaussian = image.createTransformedGaussian(2.0);
		// A zero-frequency term of 1 means the Gaussian sums to 1, which keeps the image total at
		// 64.
		assertEquals(1.0, gaussian.getReal().getPixelDouble(0, 0)[0], 1e-9); // unit sum
		Image64 blurred = (Image64) new ComplexImage64(image).convolve(gaussian, false).getReal();
		double sum = 0;
		for (int y = 0; y < 8; y++)
			for (int x = 0; x < 8; x++)
				sum += blurred.getPixelDouble(x, y)[0];
		assertEquals(64.0, sum, 1e-6);
		double peak = blurred.getPixelDouble(3, 4)[0];
		assertTrue(peak < 64 && peak > blurred.getPixelDouble(3, 6)[0] && peak > blurred.getPixelDouble(5, 4)[0]);
		// Columns 1 and 5 both lie two away from the spike's column 3.
		assertEquals(blurred.getPixelDouble(1, 4)[0], blurred.getPixelDouble(5, 4)[0], 1e-9); // symmetric
	}

	@Test
	void complexArithmetic() throws Exception
	{
		// a is 3 + 4i and i is the unit 0 + 1i, each one pixel.
		ComplexImage64 a = new ComplexImage64(image64(1, 1, 1, (x, y, b) -> 3), image64(1, 1, 1, (x, y, b) -> 4));
		ComplexImage64 i = new ComplexImage64(image64(1, 1, 1, (x, y, b) -> 0), image64(1, 1, 1, (x, y, b) -> 1));
		assertEquals(5.0, a.modulus().getPixelDouble(0, 0)[0], 1e-9);
		assertEquals(Math.log10(5), a.logModulus().getPixelDouble(0, 0)[0], 1e-9);
		a.multiply(i); // (3 + 4i) i = -4 + 3i
		assertEquals(-4.0, a.getReal().getPixelDouble(0, 0)[0], 1e-9);
		assertEquals(3.0, a.getImaginary().getPixelDouble(0, 0)[0], 1e-9);
		// Dividing by i gives back 3 + 4i.
		a.divide(i);
		assertEquals(3.0, a.getReal().getPixelDouble(0, 0)[0], 1e-9);
		// 3 + 4i + i = 3 + 5i.
		a.add(i);
		assertEquals(5.0, a.getImaginary().getPixelDouble(0, 0)[0], 1e-9);
		a.subtract(i);
		// After subtracting i the value is 3 + 4i again; doubling it gives 6 + 8i.
		a.multiply(2.0);
		assertEquals(8.0, a.getImaginary().getPixelDouble(0, 0)[0], 1e-9);
		// Built from the real part alone, with levels 0 and 10.
		ComplexImage64 c = new ComplexImage64(image64(2, 1, 1, (x, y, b) -> 10 * x));
		c.invert();
		assertEquals(10.0, c.getReal().getPixelDouble(0, 0)[0], 1e-9); // mirrored about the top, 10
		assertEquals(0.0, c.getReal().getPixelDouble(1, 0)[0], 1e-9);
	}
}
