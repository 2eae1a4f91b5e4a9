/*
 * Checks the in-place pixel operations of Image8, Image16, Image32 and Image64 on tiny images
 * built from TestImages level lambdas. These include adding, subtracting and multiplying by other
 * images, BufferedImages, shifted images and narrower images, and the ranges those results record.
 * Also covered are stacking and difference masks, flat-field and background correction, tone
 * curves, stretching and saturation. The rest are exposure values with the response-curve plot,
 * and column averaging. Each assertion follows one worked value through an operation.
 */
package net.belrovan.image;

import static net.belrovan.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.belrovan.Dialogs;

/** Pixel arithmetic, stacking, corrections and tone jobs of the image classes. */
class ImageArithmeticTest
{
	@BeforeAll
	static void closeDialogues()
	{
		// Closes dialogues automatically so a message cannot block a test.
		Dialogs.autoClose();
	}

	@Test
	void addTranslatedAddsTheOtherImageShifted() throws Exception
	{
		BufferedImage other = grey(8, 8, (x, y, b) -> x == 2 && y == 2 ? 50 : 0);
		Image8 image = image8(8, 8, 1, (x, y, b) -> 10);
		// Shifting by 1,1 moves the 50 from 2,2 to 3,3, giving 10 + 50 = 60. The pixel at 2,2 only
		// receives the other image's 0.
		image.addTranslated(other, 1, 1);
		assertEquals(60, image.getPixel(3, 3)[0]);
		assertEquals(10, image.getPixel(2, 2)[0]);
		image = image8(8, 8, 1, (x, y, b) -> 10);
		// The double overload shifts by 2,1, so the 50 lands at 4,3.
		image.addTranslated(other, 2.0, 1.0);
		assertEquals(60, image.getPixel(4, 3)[0]);
	}

	/** A one-band source, shifted by a fraction, adds to the first band of a three-band image. */
	@Test
	void oneBandAddedTranslatedIntoThreeBands() throws Exception
	{
		Levels fifty = (x, y, b) -> 50;
		Image32 i = image32(4, 4, 3, (x, y, b) -> 10);
		// Both sources add 50 to band 0 at 2,2, giving 10 + 50 + 50 = 110. Bands 1 and 2 keep 10.
		i.addTranslated(image32(4, 4, 1, fifty), 1.0, 1.0);
		i.addTranslated(grey(4, 4, fifty), 1.0, 1.0);
		assertArrayEquals(new int[] { 110, 10, 10 }, i.getPixel(2, 2));
		Image64 d = image64(4, 4, 3, (x, y, b) -> 10);
		d.addTranslated(image64(4, 4, 1, fifty), 1.0, 1.0);
		d.addTranslated(grey(4, 4, fifty), 1.0, 1.0);
		assertArrayEquals(new double[] { 110, 10, 10 }, d.getPixelDouble(2, 2));
	}

	/** Each pairing operation on a narrower second image, checked at (0,1) against the rule. */
	@Test
	void narrowerImagesArePairedByPosition() throws Exception
	{
		Levels wide = (x, y, b) -> 100;
		// At (0,1) the narrow image's level is 3, and each expected value comes from 3 and the
		// wide level 100.
		Levels narrow = (x, y, b) -> 1 + x + 2 * y; // 1 2 / 3 4
		Image32 i32 = image32(2, 2, 1, narrow);
		Image64 i64 = image64(2, 2, 1, narrow);
		BufferedImage bim = grey(2, 2, narrow);

		Image32 a = image32(4, 2, 1, wide);
		a.add(i32);
		assertEquals(103, a.getPixel(0, 1)[0], "Image32.add(Image)");
		a = image32(4, 2, 1, wide);
		a.add(bim);
		assertEquals(103, a.getPixel(0, 1)[0], "Image32.add(BufferedImage)");
		a = image32(4, 2, 1, wide);
		a.addProportion(i32, 1.0, 10.0);
		// 100 x 1 + 3 x 10 = 130.
		assertEquals(130, a.getPixel(0, 1)[0], "Image32.addProportion");
		a = image32(4, 2, 1, wide);
		a.add(i32, 1.0, 10.0);
		assertEquals(130, a.getPixel(0, 1)[0], "Image32.add(Image32, f1, f2)");
		a = image32(4, 2, 1, wide);
		a.subtractToZero(i32);
		assertEquals(97, a.getPixel(0, 1)[0], "Image32.subtractToZero");
		a = image32(4, 2, 1, wide);
		a.subtract(i32);
		// Compared with (1,0), which lost 2 instead of 3, so any offset that subtract applies
		// cancels out.
		assertEquals(a.getPixel(1, 0)[0] - 1, a.getPixel(0, 1)[0], "Image32.subtract");
		a = image32(4, 2, 1, wide);
		a.set(bim);
		// set copies the level 3 into the matching position, replacing the 100.
		assertEquals(3, a.getPixel(0, 1)[0], "Image32.set");

		Image64 d = image64(4, 2, 1, wide);
		d.add(i64);
		assertEquals(103, d.getPixelDouble(0, 1)[0], "Image64.add(Image)");
		d = image64(4, 2, 1, wide);
		d.add(bim);
		assertEquals(103, d.getPixelDouble(0, 1)[0], "Image64.add(BufferedImage)");
		d = image64(4, 2, 1, wide);
		d.addProportion(i64, 1.0, 10.0);
		assertEquals(130, d.getPixelDouble(0, 1)[0], "Image64.addProportion");
		d = image64(4, 2, 1, wide);
		d.subtract(i64);
		assertEquals(97, d.getPixelDouble(0, 1)[0], "Image64.subtract");
		d = image64(4, 2, 1, wide);
		d.subtractToZero(i64);
		assertEquals(97, d.getPixelDouble(0, 1)[0], "Image64.subtractToZero");
		d = image64(4, 2, 1, wide);
		d.set(bim);
		assertEquals(3, d.getPixelDouble(0, 1)[0], "Image64.set");
	}

	@Test
	void multiplyWithWeightsKeepsFullScaleAtFullScale()
	{
		Image32 a = image32(2, 1, 1, (x, y, b) -> 1000 * x);
		Image32 b = image32(2, 1, 1, (x, y, b2) -> 1000 * x);
		// With weights 0.5 and 0.5, a full-scale 1000 times 1000 stays 1000, and 0 stays 0.
		a.multiply(b, 0.5, 0.5);
		assertEquals(1000, a.getPixel(1, 0)[0]);
		assertEquals(0, a.getPixel(0, 0)[0]);
	}

	/** Per band, the lowest level goes to 0 and the highest stays; levels rise through the image. */
	@Test
	void autoStretchPerBandMapsEachBandsLowestToZero()
	{
		Image32 a = image32(4, 1, 1, (x, y, b) -> 10 + 10 * x);
		a.autoStretch(false);
		// Levels 10, 20, 30 and 40 map through (v - 10) x 40 / 30, truncated: 20 gives 13.3, so
		// 13, and 30 gives 26.7, so 26.
		assertArrayEquals(new int[] { 0, 13, 26, 40 }, new int[] { a.getPixel(0, 0)[0],
			a.getPixel(1, 0)[0], a.getPixel(2, 0)[0], a.getPixel(3, 0)[0] });
		Image64 d = image64(4, 1, 1, (x, y, b) -> 10 + 10 * x);
		d.autoStretch(false);
		assertEquals(0.0, d.getPixelDouble(0, 0)[0]);
		assertEquals(40.0, d.getPixelDouble(3, 0)[0]);
	}

	private static int at(Image image, int x, int y)
	{
		// Reads band 0 only.
		return image.getPixel(x, y)[0];
	}

	@Test
	void addAndSubtractPixelByPixel() throws Exception
	{
		Image8 a = image8(3, 1, 1, (x, y, b) -> 100);
		a.add(image8(3, 1, 1, (x, y, b) -> 10 * x));
		// 100 + 10 x 2 = 120.
		assertEquals(120, at(a, 2, 0));
		Image16 deep = image16(2, 1, 1, (x, y, b) -> 1000);
		deep.add(grey(2, 1, (x, y, b) -> 2)); // 8-bit levels shifted up to 16 bits
		// 2 shifted up 8 bits is 512, and 1000 + 512 = 1512.
		assertEquals(1512, at(deep, 0, 0));
		Image8 s = image8(3, 1, 1, (x, y, b) -> 100);
		s.subtract(image8(3, 1, 1, (x, y, b) -> 50 * x)); // halved, about mid-grey
		// Differences 100, 50 and 0 are halved and added to 127: 177, 152 and 127.
		assertArrayEquals(new int[] { 177, 152, 127 }, new int[] { at(s, 0, 0), at(s, 1, 0), at(s, 2, 0) });
		Image64 d = image64(2, 1, 1, (x, y, b) -> 10);
		d.subtractToZero(image64(2, 1, 1, (x, y, b) -> 15 * x));
		// 10 - 15 is held at 0.
		assertEquals(0.0, d.getPixelDouble(1, 0)[0]);
		d.add(2.5);
		// Pixel 0,0 lost nothing, so it is 10 + 2.5.
		assertEquals(12.5, d.getPixelDouble(0, 0)[0]);
	}

	/** The range after a subtraction is that of the differences, so the top one converts to full scale and 0 to 0. */
	@Test
	void subtractionRecordsTheRangeOfTheDifferences() throws Exception
	{
		// The raw differences are 40, 50, 60 and 70.
		Levels from = (x, y, b) -> 50 + 20 * x, less = (x, y, b) -> 10 + 10 * x;
		Image32 i = image32(4, 1, 1, from);
		i.subtract(image32(4, 1, 1, less)); // offset by 40 - 50: 30, 40, 50, 60
		assertEquals(60, i.getRange().high);
		// The highest level, 60, converts to the 16-bit top of 65535.
		assertEquals(65535, i.convertToImage16().getPixel(3, 0)[0]);
		Image64 d = image64(4, 1, 1, from);
		d.subtract(image64(4, 1, 1, less));
		// Image64 records the raw differences, so its top is 110 - 40 = 70.
		assertEquals(70.0, d.getRangeDouble().high);
		Levels dark = (x, y, b) -> 15 - 15 * x; // above the first level: 0, 40 to zero
		Image32 z = image32(2, 1, 1, (x, y, b) -> 10 + 30 * x);
		z.subtractToZero(image32(2, 1, 1, dark));
		// With 0 as the low end, level 0 converts to 0.
		assertEquals(0, z.getRange().low);
		assertEquals(0, z.convertToImage16().getPixel(0, 0)[0]);
		Image64 zd = image64(2, 1, 1, (x, y, b) -> 10 + 30 * x);
		zd.subtractToZero(image64(2, 1, 1, dark));
		assertEquals(0.0, zd.getRangeDouble().low);
	}

	@Test
	void multiplyDivideProportionAndInvert() throws Exception
	{
		Image8 a = image8(2, 1, 1, (x, y, b) -> 100 + 100 * x);
		a.multiply(1.5);
		// 100 x 1.5 = 150, while 200 x 1.5 = 300 is held at 255.
		assertEquals(150, at(a, 0, 0));
		assertEquals(255, at(a, 1, 0)); // above the top level
		a.divide(3);
		// 150 / 3 = 50.
		assertEquals(50, at(a, 0, 0));
		a.invert();
		// 255 - 50 = 205.
		assertEquals(205, at(a, 0, 0));
		a.addProportion(image8(2, 1, 1, (x, y, b) -> 51), 0.5, 0.5);
		// 205 x 0.5 + 51 x 0.5 = 128.
		assertEquals(128, at(a, 0, 0));
		Image32 i = image32(2, 1, 1, (x, y, b) -> 400);
		i.multiply(image32(2, 1, 1, (x, y, b) -> 500 + 500 * x)); // by the other's top level
		// 400 x 500 / 1000 = 200 and 400 x 1000 / 1000 = 400.
		assertEquals(200, at(i, 0, 0));
		assertEquals(400, at(i, 1, 0));
	}

	@Test
	void brighterAndDifferingPixels()
	{
		Image8 stack = image8(3, 1, 1, (x, y, b) -> 50);
		stack.replaceBrighterPixels(image8(3, 1, 1, (x, y, b) -> 40 * x));
		// The other image holds 0, 40 and 80; only 80 beats the 50 already there.
		assertArrayEquals(new int[] { 50, 50, 80 }, new int[] { at(stack, 0, 0), at(stack, 1, 0), at(stack, 2, 0) });
		Image32 frame = image32(3, 1, 1, (x, y, b) -> 100 + 10 * x);
		frame.keepOnlyDifferingPixels(image32(3, 1, 1, (x, y, b) -> 100), 15);
		// The differences from 100 are 0, 10 and 20; only 20 exceeds 15, and the other pixels
		// become 0.
		assertArrayEquals(new int[] { 0, 0, 120 }, new int[] { at(frame, 0, 0), at(frame, 1, 0), at(frame, 2, 0) });
	}

	@Test
	void flatFieldAndBackgroundCorrections()
	{
		Image8 image = image8(4, 1, 1, (x, y, b) -> 50);
		image.divideByFlatField(image8(4, 1, 1, (x, y, b) -> x == 0 ? 100 : 200));
		// The results match 50 x 200 / 100 and 50 x 200 / 200, with 200 the flat's brightest
		// level.
		assertEquals(100, at(image, 0, 0));
		assertEquals(50, at(image, 1, 0));
		Image8 sky = image8(8, 8, 1, (x, y, b) -> x == 3 && y == 4 ? 200 : 50);
		// The background of 50 is removed: the sky becomes 0 and the star becomes 200 - 50 = 150.
		sky.correctBackground(1.0, 2);
		assertEquals(0, at(sky, 0, 0));
		assertEquals(150, at(sky, 3, 4));
		// Band modes 60, 40 and 50 are brought to the darkest, 40.
		Image8 colour = image8(8, 8, 3, (x, y, b) -> (x + y) % 5 == 0 ? 150 : new int[] { 60, 40, 50 }[b]);
		colour.neutraliseBackground();
		for (int band : colour.getPixel(1, 0))
			assertEquals(40, band, 1);
	}

	@Test
	void toneCurveStretchAndSaturation()
	{
		Image8 image = image8(3, 1, 1, (x, y, b) -> 50 + 50 * x);
		// Along the negative, 50 maps to 205 and 150 maps to 105.
		image.applyCurve(Arrays.asList(new Point(0, 255), new Point(255, 0))); // a negative
		assertEquals(205, at(image, 0, 0));
		assertEquals(105, at(image, 2, 0));
		image = image8(3, 1, 1, (x, y, b) -> 50 + 40 * x + 5 * x * x);
		image.autoStretch(true); // 50..150 onto 0..255
		assertEquals(0, at(image, 0, 0));
		// The middle level 95 becomes (95 - 50) x 255 / 100 = 114.75, truncated to 114.
		assertEquals(114, at(image, 1, 0));
		Image8 colour = image8(1, 1, 3, (x, y, b) -> 100 + 50 * b);
		colour.saturate(-100);
		// Full desaturation sets each band of 100, 150 and 200 to their mean, 150.
		assertArrayEquals(new int[] { 150, 150, 150 }, colour.getPixel(0, 0));
		colour = image8(1, 1, 3, (x, y, b) -> 100 + 50 * b);
		colour.saturate(25); // the highest band keeps its level, the lowest drops
		assertEquals(200, colour.getPixel(0, 0)[2]);
		assertEquals(66, colour.getPixel(0, 0)[0]);
	}

	@Test
	void exposureValueAndResponseCurve()
	{
		Image16 dark = image16(4, 4, 1, (x, y, b) -> 1000 * x);
		Image16 bright = image16(4, 4, 1, (x, y, b) -> 2000 * x);
		String[][] exif = { { "0.01", "2" }, { "0.02", "2" } };
		Image16[] pair = { dark, bright };
		for (int i = 0; i < 2; i++)
		{
			pair[i].getMetadata().addValue("ExposureTime", exif[i][0]);
			pair[i].getMetadata().addValue("FNumber", exif[i][1]);
			pair[i].getMetadata().addValue("ISOSpeedRatings", "100");
			// setEv succeeds only once all three values are present.
			assertTrue(pair[i].setEv());
		}
		assertEquals(0.5, bright.getEv(), 1e-12); // 100 x 0.02 / 2^2
		// The dark frame's Ev is 100 x 0.01 / 2^2 = 0.25, below the bright frame's 0.5.
		assertTrue(dark.compareTo(bright) < 0);
		Dialogs.clear();
		Image plot = dark.plotResponseCurve(List.of(dark, bright));
		// The reported exposure ratios are 1 and 0.5 / 0.25 = 2.
		assertTrue(Dialogs.seen().toString().contains("1.0 2.0"));
		assertEquals(600, plot.getWidth());
		assertEquals(8, plot.getBitsPerChannel());
		Image8 dark8 = image8(4, 4, 1, (x, y, b) -> 40 * x), bright8 = image8(4, 4, 1, (x, y, b) -> 80 * x);
		dark8.setMetadata(dark.getMetadata());
		bright8.setMetadata(bright.getMetadata());
		plot = dark8.plotResponseCurve(List.of(dark8, bright8)); // 8-bit levels are not shifted
		// At x = 1 the dark level is 40 and the bright level 80. The pixel is read at 40 across
		// and 80 up from the point 88, 512.
		assertTrue(plot.getPixel(88 + 40, 512 - 80)[0] > 0);
	}

	/** At f/4 a frame gets a quarter of the light it gets at f/2, as its Ev says. */
	@Test
	void responseCurveRatioFallsWithTheFNumber()
	{
		// Same exposure time, but f/4 against f/2 and levels a quarter as high.
		Image16[] pair = { image16(4, 4, 1, (x, y, b) -> 1000 * x), image16(4, 4, 1, (x, y, b) -> 250 * x) };
		for (int i = 0; i < 2; i++)
		{
			pair[i].getMetadata().addValue("ExposureTime", "0.01");
			pair[i].getMetadata().addValue("FNumber", i == 0 ? "2" : "4");
			pair[i].getMetadata().addValue("ISOSpeedRatings", "100");
		}
		Dialogs.clear();
		pair[0].plotResponseCurve(List.of(pair[0], pair[1]));
		// The ratio is (2 / 4)^2 = 0.25 of the first frame's light.
		assertTrue(Dialogs.seen().toString().contains("1.0 0.25"), Dialogs.seen().toString());
	}

	@Test
	void averageVerticallyAveragesEachColumn()
	{
		Image8 image = image8(2, 4, 1, (x, y, b) -> 10 * y + x);
		image.averageVertically();
		// Column 0 holds 0, 10, 20 and 30, averaging 15; column 1 holds one more in each row,
		// averaging 16.
		assertEquals(15, at(image, 0, 0));
		assertEquals(16, at(image, 1, 3));
		Image64 d = image64(1, 4, 1, (x, y, b) -> 10 * y);
		d.averageVertically(1, 2);
		// Rows 1 and 2 hold 10 and 20, averaging 15, while row 0 keeps its 0.
		assertEquals(15.0, d.getPixelDouble(0, 1)[0]);
		assertEquals(0.0, d.getPixelDouble(0, 0)[0]);
	}
}
