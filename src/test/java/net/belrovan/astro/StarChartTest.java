package net.belrovan.astro;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.Raster;
import java.io.File;
import java.net.URL;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;

import net.belrovan.Dialogs;
import net.belrovan.grip.GlassPane;
import net.belrovan.grip.StarChartFrame;
import net.belrovan.image.Image8or16Base;

/**
 * Charts from the shipped sample catalogues (the Pleiades): drawing, picking a star, saving and
 * loading, and the chart dialogue.
 */
@ExtendWith(Dialogs.class)
class StarChartTest
{
	static final RA PLEIADES_RA = new RA(3, 47, 0.0);
	static final Dec PLEIADES_DEC = new Dec(24, 7, 0.0);

	@TempDir
	Path dir;

	static StarChart pleiades(Epoch equinox)
	{
		return new StarChart(null, PLEIADES_RA, PLEIADES_DEC, equinox,
			new JulianDate(2455927.5), 2.0, true, true, StarChartSource.LOCAL_FILES);
	}

	static Star star(List<Star> stars, String hip)
	{
		for (Star s : stars)
			if (hip.equals(s.getHipparcosId()))
				return s;
		return null;
	}

	static Raster raster(StarChartFrame frame)
	{
		// The cast assumes the frame's image is an Image8or16Base.
		return ((Image8or16Base) frame.getImage()).getBufferedImage().getRaster();
	}

	/** Lit pixels (band 1, which the boxes leave alone) within d of a point. */
	static int lit(Raster r, Point p, int d)
	{
		int n = 0;
		for (int y = p.y - d; y <= p.y + d; y++)
			for (int x = p.x - d; x <= p.x + d; x++)
				if (r.getSample(x, y, 1) > 0)
					n++;
		return n;
	}

	@Test
	void chartFromLocalCataloguesMarksVariablesAndCentreAndPicksAStar() throws Exception
	{
		StarChart chart = pleiades(new Epoch('J', 2000.0f));
		List<Star> stars = chart.getStars();
		// 22 Hipparcos stars, 53 Tycho-2 lines: Hipparcos stars come once, stars beyond 1 degree not at all.
		Set<String> hip = new HashSet<String>();
		for (Star s : stars)
			assertTrue(s.getHipparcosId().isEmpty() || hip.add(s.getHipparcosId()), s.getId());
		// Fewer than the 22 + 53 = 75 catalogue lines, because duplicates and stars beyond 1
		// degree are dropped.
		assertTrue(stars.size() > 35 && stars.size() < 70, "" + stars.size());
		Star alcyone = star(stars, "17702");
		assertEquals("Alcyone", alcyone.getCommonId());
		assertEquals(Variability.MEDIUM, star(stars, "17851").getVariability());
		assertEquals(new Epoch('J', 2000.0f), chart.getEquinox());

		StarChartFrame frame = Dialogs.chartFrame();
		Raster r = raster(frame);
		// Alcyone is east (left) of the centre and a little south (down).
		Point p = alcyone.getPlotPoint();
		// Screen y grows downward: x < 320 is at least 30 pixels east of the 350, 350 centre, and
		// y > 350 is south.
		assertTrue(p.x < 320 && p.y > 350 && r.getSample(p.x, p.y, 1) > 0, p.toString());
		// Pleione, a variable, has a box: red (band 0 only) at its corners.
		Point v = star(stars, "17851").getPlotPoint();
		int corner = 0;
		// Along the diagonal up and left from the star, exactly one pixel within 11 must be red
		// with no green: the box corner.
		for (int d = 1; d < 12; d++)
			if (r.getSample(v.x - d, v.y - d, 0) > 0 && 0 == r.getSample(v.x - d, v.y - d, 1))
				corner++;
		assertEquals(1, corner);
		// The centre cross.
		assertTrue(r.getSample(350, 350, 0) > 0 && r.getSample(354, 350, 0) > 0);

		// A click beside Alcyone shows and selects it.
		GlassPane gp = frame.getGP();
		// The press lands 2 pixels right of and 1 above Alcyone, and must still pick it.
		SwingUtilities.invokeAndWait(() -> gp.dispatchEvent(new MouseEvent(gp, MouseEvent.MOUSE_PRESSED,
			System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK, p.x + 2, p.y - 1, 1, false, MouseEvent.BUTTON1)));
		assertSame(alcyone, StarChart.getSelectedStar());
		assertSame(chart, StarChart.getSourceOfSelectedStar());
		assertTrue(Dialogs.seen().toString().contains("Name: Alcyone"), Dialogs.seen().toString());
	}

	/**
	 * Alcyone and HIP 17692 lie within 4 pixels of this centre: the cross stays red and does not
	 * wrap; on a chart 16 degrees wide the cluster's stars overlap and stay at the white level.
	 */
	@Test
	void chartLevelsStayAtWhiteOverBrightStars() throws Exception
	{
		RA ra = new RA(3, 47, 24.0);
		JulianDate date = new JulianDate(2455927.5);
		new StarChart(null, ra, PLEIADES_DEC, new Epoch('J', 2000.0f), date, 2.0, StarChartSource.LOCAL_FILES);
		Raster r = raster(Dialogs.chartFrame());
		int red = 0;
		// A level that overflowed would wrap below 255. Red 255 with green 0 means the cross is
		// drawn over the stars without wrapping.
		for (int d = -4; d <= 4; d++)
			if (255 == r.getSample(350 + d, 350, 0) && 0 == r.getSample(350 + d, 350, 1))
				red++;
		assertTrue(red > 0);
		assertEquals(255, r.getSample(350, 350, 0));
		// At 16 degrees wide the cluster packs into a few pixels. Overlapping stars must clamp at
		// 255 rather than wrap.
		new StarChart(null, ra, PLEIADES_DEC, new Epoch('J', 2000.0f), date, 16.0, StarChartSource.LOCAL_FILES);
		assertEquals(255, raster(Dialogs.chartFrame()).getSample(375, 350, 1));
	}

	@Test
	void savedChartLoadsBackWithTheSameStarsAndEquinox() throws Exception
	{
		StarChart chart = pleiades(new Epoch('B', 1950.0f));
		String path = dir.resolve("p.chart").toString();
		// The parser gives the title in three pieces, around the escaped '&'.
		chart.saveAsXML(path, "Pleiades & Atlas");
		StarChart loaded = StarChart.loadFromXML(path);
		assertNotNull(loaded);
		assertEquals("Pleiades & Atlas", Dialogs.chartFrame().getTitle());
		assertEquals(new Epoch('B', 1950.0f), loaded.getEquinox());
		assertEquals(chart.getStars().size(), loaded.getStars().size());
		for (int i = 0; i < chart.getStars().size(); i++)
		{
			Star a = chart.getStars().get(i);
			Star b = loaded.getStars().get(i);
			assertEquals(a.getId(), b.getId());
			// Compared as text, so saved positions only need to match to the precision toString
			// shows.
			assertEquals(a.getPosition().getRA().toString(), b.getPosition().getRA().toString());
			assertEquals(a.getPosition().getDec().toString(), b.getPosition().getDec().toString());
			assertEquals(a.getMagnitude().getValue(), b.getMagnitude().getValue(), 1e-6);
			assertEquals(a.getVariability(), b.getVariability());
			assertEquals(a.getProperMotion().getPmDec_arcsecPerYr(), b.getProperMotion().getPmDec_arcsecPerYr(), 1e-9);
			assertEquals(a.xdd, b.xdd, 1e-6);
			assertEquals(a.zdd, b.zdd, 1e-6);
		}
	}

	@Test
	void chartIsDrawnWithoutCommonNamesWhenTheirFileIsMissing() throws Exception
	{
		// The names file is moved aside on disk, so it must be a plain file rather than inside a
		// jar.
		URL url = ClassLoader.getSystemResource("hip_names.properties");
		File names = new File(url.toURI());
		File away = new File(names.getPath() + ".away");
		assertTrue(names.renameTo(away));
		try
		{
			StarChart chart = pleiades(new Epoch('J', 2000.0f));
			assertEquals("", star(chart.getStars(), "17702").getCommonId());
			assertNotNull(Dialogs.chartFrame());
		}
		finally
		{
			// The rename back is asserted in finally, so a failure is reported even when the test
			// body fails.
			assertTrue(away.renameTo(names));
		}
	}

	/** Opens the chart dialogue and returns its text fields, in the order they are laid out. */
	static List<JTextField> dialogue() throws Exception
	{
		StarChart.createChart(null);
		for (java.awt.Window w : java.awt.Window.getWindows())
			if (w instanceof StarChart.StarChartDialogue && w.isShowing())
				return Dialogs.findAll((JDialog) w, JTextField.class);
		throw new AssertionError("no dialogue");
	}

	static void create(List<JTextField> f) throws Exception
	{
		// The dialogue is the window that holds its first text field.
		JDialog d = (JDialog) SwingUtilities.getWindowAncestor(f.get(0));
		SwingUtilities.invokeAndWait(() -> Dialogs.find(d, AbstractButton.class, "Create chart").doClick());
	}

	@Test
	void chartDialogueUsesTheStarRadiusAndNamesTheBadField() throws Exception
	{
		List<JTextField> f = dialogue();
		// Field 1 is RA hours. Text that is not a number names that field in the error.
		f.get(1).setText("abc");
		create(f);
		assertTrue(Dialogs.seen().toString().contains("Invalid number in field for RA hours"), Dialogs.seen().toString());
		f.get(1).setText("3");
		// Field 11 is the star radius. Empty is rejected as not a whole number, and no chart frame
		// opens.
		f.get(11).setText("");
		create(f);
		assertTrue(Dialogs.seen().toString().contains("star radius (must be a whole number)"));
		assertNull(Dialogs.chartFrame());

		// 3h47m +24d07m, 2 degrees wide, stars 2 pixels at most.
		f.get(2).setText("47");
		f.get(4).setText("24");
		f.get(5).setText("7");
		f.get(8).setText("2");
		f.get(11).setText("2");
		create(f);
		StarChartFrame frame = Dialogs.chartFrame();
		assertNotNull(frame);
		Point p = null;
		Raster r = raster(frame);
		// Alcyone, the brightest star, lies about 39 pixels left of and 4 below the centre.
		int best = 0;
		// Finds the brightest green pixel in the box where Alcyone falls.
		for (int x = 300; x < 330; x++)
			for (int y = 345; y < 362; y++)
				if (r.getSample(x, y, 1) > best)
				{
					best = r.getSample(x, y, 1);
					p = new Point(x, y);
				}
		// With radius 2 a star spans at most 5 x 5 = 25 pixels. The 13 x 13 box around the peak
		// must hold no more lit pixels than that.
		assertTrue(lit(r, p, 6) <= 25, "" + lit(r, p, 6));
	}
}
