/*
 * Checks the filtering methods of the image classes on tiny images from TestImages, whose levels
 * let each expected value be worked out by hand. Several methods are each run and then probed at a
 * few pixels: convolution with the equal-weight box kernel and with separate row and column
 * kernels, sharpening deconvolution, the Gaussian blur, and the mean, median, rank, variance and
 * nearest-extreme filters. A last test thresholds an image into a ByteMask, reads back its Hough
 * line, and dilates and erodes a single set point. Dialogs.clear and Dialogs.seen bracket calls
 * that must not warn.
 */
package net.belrovan.image;

import static net.belrovan.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.belrovan.Dialogs;
import net.belrovan.Line;

/** Convolution, deconvolution, local filters and thresholding to masks. */
class ImageFilterTest
{
	/**
	 * Runs once before any test, so a dialogue opened by an image method closes by itself and
	 * cannot hold up the run.
	 */
	@BeforeAll
	static void closeDialogues()
	{
		Dialogs.autoClose();
	}

	@Test
	void sharedKernelConvolvesAndDeconvolvesEveryBand()
	{
		// Each band is flat, so averaging nine equal levels with the box kernel returns the same
		// level; the one kernel serves all three bands.
		Image32 a = image32(6, 6, 3, (x, y, b) -> 10 * (b + 1));
		a.convolve(box(1), null);
		assertArrayEquals(new int[] { 10, 20, 30 }, a.getPixel(1, 1));
		Image32 d = image32(6, 6, 3, (x, y, b) -> 10 * (b + 1));
		// A flat image has nothing to sharpen, so its levels must come through two cycles at
		// factor 0.5 unchanged.
		d.deconvolve(box(1), 2, 0.5, null);
		assertArrayEquals(new int[] { 10, 20, 30 }, d.getPixel(2, 2));
	}

	/** A blurred edge, two cycles: the second cycle blurs the first estimate, not the image. */
	@Test
	void deepDeconvolutionIteratesOnTheEstimate()
	{
		Image32 i = image32(12, 12, 1, (x, y, b) -> x < 6 ? 20 : 80);
		Image64 d = image64(12, 12, 1, (x, y, b) -> x < 6 ? 20 : 80);
		// The integer and the double image take the same steps, so the rounded result can be set
		// against the exact one.
		for (Image image : new Image[] { i, d })
		{
			image.convolve(box(1), null); // 40 | 60 at the edge
			// Traced as estimate + (blurred - blur(estimate)): the first cycle keeps 40 at x = 5
			// and gives 40/3 at x = 4 and 60 at x = 6; the second blurs these to 340/9 at x = 5
			// and gives 40 + 40 - 340/9 = 380/9, about 42.2.
			image.deconvolve(box(1), 2, 1.0, null);
		}
		assertEquals(42, i.getPixel(5, 5)[0]); // as in 8 bits
		assertEquals(380 / 9.0, d.getPixelDouble(5, 5)[0], 1e-9);
	}

	/** Levels fall to the lower right: the window of the centre 60 spans 40..80; ties go up. */
	@Test
	void nearestExtremeFilterPicksTheCloserWindowExtreme()
	{
		// Centre (2, 2) is 60; its 3 by 3 window reaches 80 at (1, 1) and 40 at (3, 3), both 20
		// away, so the tie picks 80.
		Levels falling = (x, y, b) -> 100 - 10 * (x + y);
		Image32 a = image32(5, 5, 1, falling);
		a.nearestExtremeFilter(1, null);
		assertEquals(80, a.getPixel(2, 2)[0]);
		Image64 d = image64(5, 5, 1, falling);
		d.nearestExtremeFilter(1, null);
		assertEquals(80.0, d.getPixelDouble(2, 2)[0]);
	}

	/** A 5x5 image of 20 with a 110 in the middle. */
	private static Image8 spike()
	{
		return image8(5, 5, 1, (x, y, b) -> x == 2 && y == 2 ? 110 : 20);
	}

	/**
	 * Level of band 0 at the middle pixel of a 5 by 5 image.
	 */
	private static int centre(Image image)
	{
		return image.getPixel(2, 2)[0];
	}

	@Test
	void convolutionBlurAndDeconvolution()
	{
		Image8 image = spike();
		// The nine-weight box averages the 110 with eight 20s: (110 + 160) / 9 = 30; (1, 1) also
		// has the spike in its window, so it reads 30 too.
		image.convolve(box(1), null);
		assertEquals(30, centre(image));
		assertEquals(30, image.getPixel(1, 1)[0]);
		assertEquals(0, image.getPixel(0, 0)[0]); // the border stays 0
		image = spike();
		// A three-wide row kernel and a one-element column kernel: (20 + 110 + 20) / 3 = 50 at the
		// centre, while (2, 1) sees only 20s along its row.
		image.convolve(new double[] { 1, 1, 1 }, new double[] { 1 }, null); // rows only
		assertEquals(50, centre(image));
		assertEquals(20, image.getPixel(2, 1)[0]);
		image = spike();
		// Only bounds are checked: the spike spreads, so the centre drops below 110 and its
		// neighbour rises above 20.
		image.blurGaussian(2, 2, null);
		assertTrue(centre(image) < 110 && centre(image) > 20);
		assertTrue(image.getPixel(2, 1)[0] > 20);
		Image64 deep = image64(5, 5, 1, (x, y, b) -> x == 2 && y == 2 ? 110 : 20);
		// The double image must blur without any dialogue, and its range must be rescanned so the
		// top falls below the old 110.
		Dialogs.clear();
		deep.blurGaussian(2, 2, null);
		assertEquals(List.of(), Dialogs.seen());
		assertTrue(deep.getRangeDouble().high < 110); // rescanned
		// Step at x = 4: after a box blur x = 4 would read (20 + 80 + 80) / 3 = 60 and x = 3 would
		// read 40, which one cycle turns into 100 and 0.
		Image8 edge = image8(9, 9, 1, (x, y, b) -> x < 4 ? 20 : 80);
		edge.deconvolve(box(1), 1, 1.0, null); // the edge steepens: 80 + (80 - 60), 20 - 20
		assertEquals(100, edge.getPixel(4, 4)[0]);
		assertEquals(0, edge.getPixel(3, 4)[0]);
	}

	@Test
	void localFilters()
	{
		Image8 image = spike();
		// Same window as the box convolution: the centre mean is 30 and the outer ring is left at
		// 0.
		image.meanFilter(1, null);
		assertEquals(30, centre(image));
		assertEquals(0, image.getPixel(0, 0)[0]);
		image = spike();
		// Eight 20s and one 110 in the window give a median of 20, so the spike vanishes.
		image.medianFilter(1, null);
		assertEquals(20, centre(image));
		image = spike();
		image.rankFilter(1, null); // a unique brightest centre has rank 8
		assertEquals(226, centre(image));
		image = spike();
		image.varianceFilter(1, null);
		assertTrue(centre(image) > 0);
		// The spike sits at the centre, so pixels mirrored across the diagonal must get equal
		// variance.
		assertEquals(0, image.getPixel(1, 3)[0] - image.getPixel(3, 1)[0]);
		Image32 flat = image32(5, 5, 1, (x, y, b) -> 7);
		// Equal levels have no spread, so the variance is 0.
		flat.varianceFilter(1, null);
		assertEquals(0, flat.getPixel(2, 2)[0]);
	}

	@Test
	void thresholdsMakeMasksThatDilateErodeAndFindLines()
	{
		Image8 image = image8(10, 10, 1, (x, y, b) -> y == 5 ? 200 : 10);
		Threshold threshold = new Threshold(1);
		// Band 0 passes levels 100 to 255, so only row y = 5, at 200, is set.
		threshold.th[0].low = 100;
		threshold.th[0].high = 255;
		ByteMask mask = image.threshold(threshold);
		assertEquals(ByteMask.MASK_SET, mask.getData()[3][5]); // [x][y]
		assertEquals(ByteMask.MASK_CLEAR, mask.getData()[3][4]);
		List<Line> lines = mask.houghLines(); // x = m y + c, in the mask's [row][col] terms
		assertEquals(1, lines.size());
		// The set row y = 5 is one line of slope 0 and offset 5 in the mask's terms.
		assertEquals(0.0, lines.get(0).m, 1e-9);
		assertEquals(5.0, lines.get(0).c, 1e-9);
		// The bright column x = 5 of a double image must be split from the 10s by the chosen
		// threshold, leaving column 6 clear.
		ByteMask auto = image64(10, 10, 1, (x, y, b) -> x == 5 ? 200 : 10).autoThreshold();
		assertEquals(ByteMask.MASK_SET, auto.getData()[5][0]);
		assertEquals(ByteMask.MASK_CLEAR, auto.getData()[6][0]);
		ByteMask dot = new ByteMask(7, 7);
		dot.getData()[3][3] = ByteMask.MASK_SET;
		// Dilation spreads the single point to its diagonal neighbour (2, 4); erosion then shrinks
		// it back to the lone centre point.
		dot.dilate();
		assertEquals(ByteMask.MASK_SET, dot.getData()[2][4]);
		dot.erode();
		assertEquals(ByteMask.MASK_CLEAR, dot.getData()[2][4]);
		assertEquals(ByteMask.MASK_SET, dot.getData()[3][3]);
	}
}
