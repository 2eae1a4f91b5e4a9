/*
 * Writes small AAVSO photometry tables as HTML into a temporary folder and loads each as a chart.
 * The tests check the stars, their V and B magnitudes, the equinox, the frame title, and the
 * centre and radius in the XML. They also check that stars of equal magnitude are all drawn. A
 * final test saves two charts and merges them through queued file answers, then checks that a
 * shared star appears once with every magnitude. The Dialogs extension supplies the chart frame
 * and the queued dialogue answers.
 */
package net.belrovan.astro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;

/**
 * AAVSO photometry tables and merged charts.
 */
@ExtendWith(Dialogs.class)
class ChartFilesTest
{
	@TempDir
	Path dir;

	/** Writes an AAVSO table: each row AUID, RA degrees, Dec degrees, V ("" for none), B. */
	File aavso(String name, String[]... rows) throws Exception
	{
		// Columns are AUID, RA, Dec, Label, V, B-V, B. The RA and Dec cells hold zero sexagesimal
		// text with the degrees in brackets, so the centres asserted below can only come from the
		// bracketed degrees.
		StringBuilder html = new StringBuilder("<html><body><h1>AAVSO Photometry Table</h1>\n<table border=\"1\">\n"
			+ "<tr><td>AUID</td><td>RA</td><td>Dec</td><td>Label</td><td>V</td><td>B-V</td><td>B</td></tr>\n");
		// V is written with an uncertainty in brackets. An empty B cell gives the star no B
		// magnitude, which the first test checks.
		for (String[] r : rows)
			html.append("<tr><td>").append(r[0]).append("</td><td>00:00:00 [").append(r[1]).append("d]</td><td>+00:00:00 [").append(r[2]).append("d]</td><td>1</td><td>")
				.append(r[3]).append(" (0.02)</td><td>0.5</td><td>").append(r[4]).append("</td></tr>\n");
		File file = dir.resolve(name).toFile();
		Files.writeString(file.toPath(), html.append("</table></body></html>\n").toString());
		return file;
	}

	/**
	 * Looks a star up by its AUID, which the loader keeps as the other identifier; it returns null
	 * when no star matches.
	 */
	static Star other(List<Star> stars, String id)
	{
		for (Star s : stars)
			if (id.equals(s.getOtherId()))
				return s;
		return null;
	}

	@Test
	void aavsoTableGivesAChartOfItsStars() throws Exception
	{
		File file = aavso("t.html", new String[] { "000-BBA-001", "83.8", "-5.4", "9.5", "10.1" },
			new String[] { "000-BBA-002", "84.0", "-5.2", "11.25", "" },
			new String[] { "000-BBA-003", "83.9", "-5.0", "12.0", "12.3" });
		StarChart chart = StarChart.loadFromHTML(file.getPath());
		assertEquals(3, chart.getStars().size());
		Star s = other(chart.getStars(), "000-BBA-002");
		assertEquals(11.25f, s.getMagnitude().getValue());
		assertNull(s.getMagnitude("B"));
		assertEquals(10.1f, other(chart.getStars(), "000-BBA-001").getMagnitude("B").getValue());
		assertEquals(new Epoch('J', 2000.0f), chart.getEquinox());
		assertEquals("AAVSO chart", Dialogs.chartFrame().getTitle());
		// Centred on RA 83.9, Dec -5.2, and 0.4 degrees wide.
		String xml = chart.toXML("x").toString();
		assertTrue(xml.contains("<Centre><RA>05h35m36.00s</RA><Dec>-05d12m00.00s</Dec>"), xml);
		// The radius is half the 0.4° width, and the pattern also accepts 0.19999… from
		// floating-point rounding.
		assertTrue(xml.matches("(?s).*<Radius>0\\.(2|19999)\\d*</Radius>.*"), xml);
	}

	@Test
	void starsOfOneMagnitudeAreAllDrawn() throws Exception
	{
		// Both stars have V 10.0, so the magnitude range is zero, yet each must still light band 1
		// at its plot point.
		File file = aavso("same.html", new String[] { "000-BBB-001", "120.0", "10.0", "10.0", "" },
			new String[] { "000-BBB-002", "120.2", "10.1", "10.0", "" });
		StarChart chart = StarChart.loadFromHTML(file.getPath());
		for (Star s : chart.getStars())
		{
			Point p = s.getPlotPoint();
			assertTrue(StarChartTest.raster(Dialogs.chartFrame()).getSample(p.x, p.y, 1) > 0, s.getOtherId());
		}
	}

	@Test
	void mergedChartHoldsEachStarOnceWithAllItsMagnitudes() throws Exception
	{
		StarChart a = StarChart.loadFromHTML(aavso("a.html", new String[] { "000-BBC-001", "250.0", "-30.0", "9.0", "" },
			new String[] { "000-BBC-002", "250.2", "-30.3", "10.0", "10.6" }).getPath());
		StarChart b = StarChart.loadFromHTML(aavso("b.html", new String[] { "000-BBC-002", "250.2", "-30.3", "10.0", "" },
			new String[] { "000-BBC-003", "250.4", "-30.6", "11.0", "" }).getPath());
		// The B magnitude of star 2 comes from the second chart only.
		a.getStars().get(1).getMagnitudes().remove(1);
		// After this change, star 2 has a B magnitude only in chart b, so finding B 10.6 after the
		// merge shows that magnitudes are taken from both inputs.
		b.getStars().get(0).addMagnitude(new Magnitude(10.6f, "B"));
		File fa = dir.resolve("a.chart").toFile();
		File fb = dir.resolve("b.chart").toFile();
		File merged = dir.resolve("merged.chart").toFile();
		a.saveAsXML(fa.getPath(), "a");
		b.saveAsXML(fb.getPath(), "b");
		// The first queued answer is the pair of charts to merge and the second is the output
		// file, in the order mergeCharts asks for them.
		Dialogs.queue(new File[] { fa, fb });
		Dialogs.queue(new File[] { merged });
		StarChart.mergeCharts(null);

		StarChart m = StarChart.loadFromXML(merged.getPath());
		// Star 000-BBC-002 is in both charts but must appear once, which gives 3 stars and not 4.
		assertEquals(3, m.getStars().size());
		assertEquals(10.6f, other(m.getStars(), "000-BBC-002").getMagnitude("B").getValue());
		// Centred on the southern field: RA 250.2, Dec -30.3.
		String xml = m.toXML("x").toString();
		// RA from 250.0 to 250.4 has midpoint 250.2° = 16.68h = 16h40m48s, and Dec from -30.0 to
		// -30.6 has midpoint -30.3° = -30°18'.
		assertTrue(xml.contains("<Centre><RA>16h40m48.00s</RA><Dec>-30d18m00.00s</Dec>"), xml);
	}
}
