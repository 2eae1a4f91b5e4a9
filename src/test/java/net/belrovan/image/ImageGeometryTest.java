/*
 * Checks the geometric and channel operations of the image classes on small images whose levels
 * encode their own position, so each assertion shows where a pixel moved. Crops, automatic crop,
 * fit, scale, quarter-turn and free rotations, flips, whole-pixel and interpolated translation,
 * quadrant swap and rim drawing are run first. Then come the gnomonic projection and its inverse
 * at every depth, splitting and recombining bands, monochrome conversion, the intensity split with
 * reapplied colour, and the down-scaled screen preview. Dialogs.clear and Dialogs.seen record
 * whether an operation on a double image warns.
 */
package net.belrovan.image;

import static net.belrovan.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.belrovan.Dialogs;

/** Geometry, projections, channel operations and the screen preview. */
class ImageGeometryTest
{
	/**
	 * Set once before the tests, so dialogues close by themselves and no test waits on one.
	 */
	@BeforeAll
	static void closeDialogues()
	{
		Dialogs.autoClose();
	}

	/** Level 10 x + y + 1, so each pixel tells where it came from. */
	private static final Levels WHERE = (x, y, b) -> 10 * x + y + 1;

	/**
	 * Level of band 0, the only band of most images here.
	 */
	private static int at(Image image, int x, int y)
	{
		return image.getPixel(x, y)[0];
	}

	@Test
	void cropAutoCropFitAndScale()
	{
		Image8 image = image8(6, 4, 1, WHERE);
		// The first point gives the new size, the second the top-left corner: 12 = 10 * 1 + 1 + 1
		// is the old (1, 1).
		image.crop(new Point(4, 3), new Point(1, 1));
		assertEquals(4, image.getWidth());
		assertEquals(3, image.getHeight());
		assertEquals(12, at(image, 0, 0));
		// Non-zero only for x 2..3 and y 1..3, so the automatic crop leaves a 2 by 3 image.
		Image32 framed = image32(6, 5, 1, (x, y, b) -> x >= 2 && x <= 3 && y >= 1 && y <= 3 ? 5 : 0);
		framed.autoCrop();
		assertEquals(2, framed.getWidth());
		assertEquals(3, framed.getHeight());
		Image8 big = image8(8, 4, 1, WHERE);
		// Fitting 8 by 4 into 4 by 4 keeps the 2:1 shape and halves it to 4 by 2; the new (1, 1)
		// carries the old (2, 2).
		big.fit(4, 4);
		assertEquals(4, big.getWidth());
		assertEquals(2, big.getHeight());
		assertEquals(at(image8(8, 4, 1, WHERE), 2, 2), at(big, 1, 1));
		Image64 scaled = image64(8, 8, 1, (x, y, b) -> 50);
		// A flat 50 halves to 4 by 4 and stays 50.
		scaled.scale(0.5, true);
		assertEquals(4, scaled.getWidth());
		assertEquals(50.0, scaled.getPixelDouble(2, 2)[0], 1e-9);
	}

	@Test
	void rotationsAndFlips()
	{
		// 3 by 2, levels 1, 11, 21 along row 0 and 2, 12, 22 along row 1.
		Image32 image = image32(3, 2, 1, WHERE);
		Image r90 = image.rotate90();
		assertEquals(2, r90.getWidth());
		assertEquals(at(image, 2, 0), at(r90, 0, 0)); // anticlockwise: the top right comes to the top left
		Image r180 = image.rotate180();
		// Half a turn sends the old (0, 0) to the far corner (2, 1).
		assertEquals(at(image, 0, 0), at(r180, 2, 1));
		Image r270 = image.rotate270();
		// The quarter turn the other way brings the bottom-left (0, 1) to the top-left.
		assertEquals(at(image, 0, 1), at(r270, 0, 0));
		Image64 deep = image64(3, 2, 1, WHERE);
		Dialogs.clear();
		// Every rotation of the double image keeps the top level 22 and opens no dialogue.
		for (Image r : new Image[] { deep.rotate90(), deep.rotate180(), deep.rotate270() })
			assertEquals(22.0, r.getRangeDouble().high);
		assertEquals(List.of(), Dialogs.seen());
		Image8 flipped = image8(3, 2, 1, WHERE);
		// Mirrors left and right, then up and down, so (0, 0) ends with the old (2, 1).
		flipped.flipHorizontal();
		assertEquals(at(image, 2, 0), at(flipped, 0, 0));
		flipped.flipVertical();
		assertEquals(at(image, 2, 1), at(flipped, 0, 0));
		Image8 square = image8(9, 9, 1, (x, y, b) -> x == 6 && y == 4 ? 200 : 0);
		square.rotate(90.0); // about the centre (4, 4)
		// The bright pixel starts 2 right of the centre; a quarter turn anticlockwise puts it 2
		// above, at (4, 2), checked within 10 levels.
		assertEquals(200, at(square, 4, 2), 10);
		assertEquals(0, at(square, 6, 4));
	}

	@Test
	void translateSwapQuadrantsAndRim()
	{
		Image8 image = image8(4, 4, 1, WHERE);
		// Whole-pixel shift of 1 right and 2 down: (1, 2) holds the old (0, 0), and the uncovered
		// (0, 0) becomes 0.
		image.translate(1, 2);
		assertEquals(1, at(image, 1, 2));
		assertEquals(0, at(image, 0, 0));
		Image64 d = image64(4, 4, 1, WHERE);
		// A double shift of one pixel right: (2, 1) holds the old (1, 1), 10 + 1 + 1 = 12.
		d.translate(1.0, 0.0);
		assertEquals(12.0, d.getPixelDouble(2, 1)[0], 1e-9);
		Image32 q = image32(4, 4, 1, WHERE);
		// The four 2 by 2 quadrants swap diagonally: the old (2, 2) = 23 comes to (0, 0), the old
		// (0, 0) = 1 to (2, 2), the old (2, 0) = 21 to (0, 2).
		q.swapQuadrants();
		assertEquals(23, at(q, 0, 0));
		assertEquals(1, at(q, 2, 2));
		assertEquals(21, at(q, 0, 2));
		Image8 rim = image8(5, 5, 3, (x, y, b) -> 0);
		// A rim 2 pixels wide: (1, 1) lies in it and turns red, while the centre (2, 2) stays
		// black.
		rim.drawRim(2, Color.RED);
		assertArrayEquals(new int[] { 255, 0, 0 }, rim.getPixel(1, 1));
		assertArrayEquals(new int[] { 0, 0, 0 }, rim.getPixel(2, 2));
		Levels corner = (x, y, b) -> 255 * (x * y / 16); // only (4, 4) is 255: range 0..255
		// At 32 and 64 bits the rim must still read 255, 0, 0, the top of the range set by the
		// single corner pixel.
		for (Image deep : new Image[] { image32(5, 5, 3, corner), image64(5, 5, 3, corner) })
		{
			deep.drawRim(2, Color.RED);
			assertArrayEquals(new int[] { 255, 0, 0 }, deep.getPixel(1, 1));
		}
		Image8 moved = image8(6, 5, 1, WHERE);
		moved.translate(3.0, 2.0); // interpolated: the uncovered border stays 0
		// Shifted 3 right and 2 down: columns below 3 and rows below 2 are uncovered; (3, 2) gets
		// the old (0, 0) = 1 and (5, 4) the old (2, 2) = 23.
		assertEquals(0, at(moved, 2, 3));
		assertEquals(0, at(moved, 3, 1));
		assertEquals(1, at(moved, 3, 2));
		assertEquals(23, at(moved, 5, 4));
	}

	@Test
	void gnomonicProjectionAndItsInverse()
	{
		// A flat image, so the centre of any projection should read 100.
		Image32 image = image32(40, 40, 1, (x, y, b) -> 100);
		Image projected = image.gnomonicProjection(20, 20.0, 20.0);
		assertTrue(projected.getWidth() > 0 && projected.getHeight() > 0);
		int cx = projected.getWidth() / 2, cy = projected.getHeight() / 2;
		assertEquals(100, at(projected, cx + 1, cy + 1));
		Image back = image8(40, 40, 1, (x, y, b) -> 100).inverseGnomonicProjection(20, 20.0, 20.0);
		assertEquals(100, at(back, back.getWidth() / 2 + 1, back.getHeight() / 2 + 1));
		Levels flat = (x, y, b) -> 100;
		// Each of the four depths goes through both projections; the message names the depth that
		// fails.
		for (Image im : new Image[] { image8(40, 40, 1, flat), image16(40, 40, 1, flat), image, image64(40, 40, 1, flat) })
			for (Image p : new Image[] { im.gnomonicProjection(20, 20.0, 20.0), im.inverseGnomonicProjection(20, 20.0, 20.0) })
				assertEquals(100, at(p, p.getWidth() / 2, p.getHeight() / 2), im.getBitsPerChannel() + " bits, centre");
	}

	@Test
	void channelsSplitAndCombine()
	{
		// Two pixels, bands at 100, 150 and 200.
		Image8 colour = image8(2, 1, 3, (x, y, b) -> 100 + 50 * b);
		Image[] channels = colour.splitChannels();
		assertEquals(3, channels.length);
		assertEquals(200, at(channels[2], 1, 0));
		// The first argument becomes band 0, so passing the channels in reverse order reverses the
		// bands.
		Image recombined = ImageBase.recombine(channels[2], channels[1], channels[0]);
		assertArrayEquals(new int[] { 200, 150, 100 }, recombined.getPixel(0, 0));
		Image8 mono = image8(2, 1, 3, (x, y, b) -> 100 + 50 * b);
		// Weights 1, 1 and 2 make a single band; 650 / 4 = 162.5 is held as 162.
		mono.convertToMonochrome(1, 1, 2);
		assertEquals(1, mono.getNBands());
		assertEquals(162, at(mono, 0, 0)); // (100 + 150 + 400) / 4
		Image32 rgb = image32(1, 1, 3, (x, y, b) -> 100 * (b + 1));
		rgb.getRangeByRescanning();
		// Part 0 holds the sum of the bands, 100 + 200 + 300 = 600; part 1 holds the colour.
		Image[] parts = rgb.splitIntensity();
		assertEquals(600, at(parts[0], 0, 0));
		assertArrayEquals(new int[] { 50, 100, 150 }, parts[1].getPixel(0, 0)); // shares of 300
		Image32 target = image32(1, 1, 3, (x, y, b) -> 0);
		// A one-band intensity of 300 with the colour part from above gives back 100, 200, 300.
		target.reapplyColour(image32(1, 1, 1, (x, y, b) -> 300), parts[1]);
		assertArrayEquals(new int[] { 100, 200, 300 }, target.getPixel(0, 0));
	}

	/** Two channels make a colour image whose third band is empty, at 8 and 16 bits. */
	@Test
	void twoChannelsRecombine()
	{
		Levels levels = (x, y, b) -> 100 + 50 * b;
		for (Image colour : new Image[] { image8(2, 1, 3, levels), image16(2, 1, 3, levels) })
		{
			Image[] channels = colour.splitChannels();
			// Only two channels given: band 0 from the third channel, band 1 from the first, band
			// 2 left at 0.
			Image recombined = ImageBase.recombine(channels[2], channels[0]);
			assertArrayEquals(new int[] { 200, 100, 0 }, recombined.getPixel(1, 0), colour.getBitsPerChannel() + " bits");
			// Asked for two bands, the created image still returns three values, all 0, even for a
			// pixel outside its 2 by 2 area.
			Image zeroed = ImageBase.createImage(2, 2, 2, colour.getBitsPerChannel(), true, false);
			assertArrayEquals(new int[] { 0, 0, 0 }, zeroed.getPixel(1, 1), colour.getBitsPerChannel() + " bits zeroed");
			assertEquals(3, zeroed.getPixel(5, 5).length, "outside");
		}
	}

	/** Four bands and the three default weights: a warning, and the image keeps its bands. */
	@Test
	void monochromeWithTooFewWeightsOnlyWarns()
	{
		Image32 four = image32(2, 1, 4, (x, y, b) -> 100);
		Dialogs.clear();
		four.convertToMonochrome();
		assertEquals(4, four.getNBands());
		assertTrue(Dialogs.seen().toString().contains("Number of factors"));
	}

	@Test
	void scaleDownForDisplayMakesAScreenImage()
	{
		// Columns alternate between 0 and 65535.
		Image16 image = image16(8, 6, 1, (x, y, b) -> 65535 * (x % 2));
		// Halving 8 by 6 gives 4 by 3; the shown pixel (1, 1) is 0, not a mean of a dark and a
		// bright column.
		BufferedImage shown = image.scaleDownForDisplay(2);
		assertEquals(4, shown.getWidth());
		assertEquals(3, shown.getHeight());
		assertEquals(0, shown.getRaster().getSample(1, 1, 0));
		// A full 65535 image shows as 255.
		BufferedImage bright = image16(8, 6, 1, (x, y, b) -> 65535).scaleDownForDisplay(2);
		assertEquals(255, bright.getRaster().getSample(1, 1, 0));
	}
}
