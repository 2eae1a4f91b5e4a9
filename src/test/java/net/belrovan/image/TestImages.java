package net.belrovan.image;

import java.awt.image.BufferedImage;

/**
 * Test helper: small images whose levels follow a rule.
 */
final class TestImages
{
	/** A level rule: the level at (x, y) in band b. */
	interface Levels
	{
		int at(int x, int y, int b);
	}

	private TestImages()
	{
	}

	/** Fills an image by the rule and, for 32 and 64 bits, rescans its range. */
	static <T extends Image> T fill(T image, Levels levels)
	{
		for (int b = 0; b < image.getNBands(); b++)
			for (int y = 0; y < image.getHeight(); y++)
				for (int x = 0; x < image.getWidth(); x++)
					image.setPixel(x, y, b, levels.at(x, y, b));
		// The 32- and 64-bit tests read the stored range, so it is brought up to match the filled
		// levels.
		if (image instanceof Image32)
			image.getRangeByRescanning();
		if (image instanceof Image64)
			image.getRangeByRescanningDouble();
		return image;
	}

	static Image8 image8(int w, int h, int bands, Levels levels)
	{
		return fill(new Image8(w, h, bands), levels);
	}

	static Image16 image16(int w, int h, int bands, Levels levels)
	{
		return fill(new Image16(w, h, bands), levels);
	}

	static Image32 image32(int w, int h, int bands, Levels levels)
	{
		return fill(new Image32(w, h, bands), levels);
	}

	static Image64 image64(int w, int h, int bands, Levels levels)
	{
		return fill(new Image64(w, h, bands), levels);
	}

	/** A one-band 8-bit BufferedImage filled by the rule. */
	static BufferedImage grey(int w, int h, Levels levels)
	{
		BufferedImage bim = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bim.getRaster().setSample(x, y, 0, levels.at(x, y, 0));
		return bim;
	}

	/** A kernel of (2 hw + 1)^2 equal weights in one row for all bands. */
	static Kernel box(int hw)
	{
		// hw = 1 gives 3 * 3 = 9 weights.
		double[] row = new double[(2 * hw + 1) * (2 * hw + 1)];
		java.util.Arrays.fill(row, 1.0);
		return new Kernel(new double[][] { row });
	}
}
