package net.belrovan.image;

import static net.belrovan.image.TestImages.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;
import net.belrovan.Statistics;

/** HistogramAll: statistics, equalisation and export. */
class HistogramAllTest
{
	@BeforeAll
	static void closeDialogues()
	{
		Dialogs.autoClose();
	}

	/** Four levels, one pixel each, spread over the range: cumulative share times the span. */
	@Test
	void equaliseSpreadsLevelsByCumulativeShare()
	{
		// Each level holds a quarter: 255 x 1/4 = 63.75 truncates to 63, then 127.5 to 127, 191.25
		// to 191, and 255.
		Image8 image = image8(4, 1, 1, (x, y, b) -> 10 + x);
		HistogramAll h = new HistogramAll(image, new RangeDouble(0, 255));
		h.equalise(image);
		assertArrayEquals(new int[] { 63, 127, 191, 255 }, new int[] { image.getPixel(0, 0)[0],
			image.getPixel(1, 0)[0], image.getPixel(2, 0)[0], image.getPixel(3, 0)[0] });
	}

	/** Levels beyond a narrower range are taken as its ends; the shares are of the values in range. */
	@Test
	void equaliseOverANarrowerRange()
	{
		// Three values lie in 0..100: 100 x 1/3 gives 33, then 66, then 100, and 200 is taken as
		// the top end, 100.
		Image8 image = image8(4, 1, 1, (x, y, b) -> new int[] { 10, 20, 30, 200 }[x]);
		new HistogramAll(image, new RangeDouble(0, 100)).equalise(image);
		assertArrayEquals(new int[] { 33, 66, 100, 100 }, new int[] { image.getPixel(0, 0)[0],
			image.getPixel(1, 0)[0], image.getPixel(2, 0)[0], image.getPixel(3, 0)[0] });
	}

	@Test
	void deepImageHistogramCountsLevelsNotBands()
	{
		Image32 image = image32(10, 1, 3, (x, y, b) -> 100 * x);
		HistogramAll h = new HistogramAll(image);
		// Levels run 0 to 900 in every band; freq[0] has one entry per level of that span.
		assertEquals(900, h.nLevels);
		assertEquals(900, h.freq[0].length);
		// Min and max are reported as the levels 5000 and 8929, not as bin positions.
		Statistics s = new HistogramAll(image32(2, 1, 1, (x, y, b) -> 5000 + 3929 * x)).getStatistics()[0];
		assertEquals(5000.0, s.min, 1e-9); // levels, not bin indices
		assertEquals(8929.0, s.max, 1e-9);
	}

	/** Levels 0, 1/3, 2/3 and 1: a span of one still gets bins of its own. */
	@Test
	void floatImageSpanningOneLevel()
	{
		Image64 image = new Image64(4, 1, 1);
		for (int x = 0; x < 4; x++)
			image.setPixelDouble(x, 0, 0, x / 3.0);
		// The range is rescanned after the direct writes, so the histogram sees 0..1.
		image.getRangeByRescanningDouble();
		Statistics s = new HistogramAll(image).getStatistics()[0];
		assertEquals(1 / 3.0, s.mode, 0.01);
		assertEquals(0.0, s.min, 1e-9);
		assertEquals(1.0, s.max, 1e-9);
		// Only 0 and 1/3 lie in 0..0.5.
		assertEquals(2, new HistogramAll(image, new RangeDouble(0, 0.5)).getStatistics()[0].n);
	}

	@Test
	void statisticsOfEachBand()
	{
		Image8 image = image8(4, 1, 1, (x, y, b) -> new int[] { 10, 10, 20, 40 }[x]);
		Statistics s = new HistogramAll(image).getStatistics()[0];
		assertEquals(20.0, s.mean, 1e-9);
		assertEquals(10.0, s.mode, 1e-9);
		// The deviations -10, -10, 0, 20 give 600 / 4 = 150. About the mode 10 they give 1000 / 4
		// = 250.
		assertEquals(Math.sqrt(150), s.stdDev, 1e-9);
		assertEquals(4, s.n);
		assertEquals(Math.sqrt(250), s.stdDevMode, 1e-9); // about the mode 10
		// The values from 15 to 255 are 20 and 40, with mean 30.
		Statistics part = new HistogramAll(image, new RangeDouble(0, 255)).getStatistics(15, 255)[0];
		assertEquals(30.0, part.mean, 1e-9);
		assertEquals(2, part.n);
	}

	/** Only the values inside the histogram's range are counted. */
	@Test
	void statisticsOverANarrowerRange()
	{
		Image8 image = image8(4, 1, 1, (x, y, b) -> new int[] { 10, 10, 40, 200 }[x]);
		Statistics s = new HistogramAll(image, new RangeDouble(0, 100)).getStatistics()[0];
		// 200 is left out: the values 10, 10, 40 have mean 20 and squared deviations 600 / 3 =
		// 200.
		assertEquals(3, s.n);
		assertEquals(20.0, s.mean, 1e-9);
		assertEquals(Math.sqrt(200), s.stdDev, 1e-9);
	}

	@TempDir
	Path dir;

	/** The file chooser is answered with Save, in a working folder that is the test's own. */
	@Test
	void savesCsvAndXml() throws Exception
	{
		HistogramAll h = new HistogramAll(image8(3, 1, 1, (x, y, b) -> 7 * x), new RangeDouble(0, 255));
		String userDir = System.getProperty("user.dir");
		// The chooser works in the test's folder, and the old value is restored in finally so
		// other tests see the real one.
		System.setProperty("user.dir", dir.toString());
		try
		{
			Dialogs.answer("Save");
			h.saveCSV();
			h.saveXML();
		}
		finally
		{
			System.setProperty("user.dir", userDir);
			Dialogs.clear();
		}
		List<String> csv = Files.readAllLines(dir.resolve("x.csv"));
		assertEquals("level,frequency", csv.get(0));
		// Row 0 is the header and level 0 is row 1, so level 7 is row 8; the rows are the header
		// plus 256 levels.
		assertEquals("7,1,", csv.get(8));
		assertEquals(257, csv.size());
		String xml = Files.readString(dir.resolve("x.xml"));
		// The third pixel is 7 x 2 = 14.
		assertTrue(xml.contains("<Entry><I>14</I><Freq>1</Freq></Entry>"));
		assertTrue(xml.trim().endsWith("</Histogram>"));
	}
}
