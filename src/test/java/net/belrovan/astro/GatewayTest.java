package net.belrovan.astro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.lang.reflect.Field;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import net.belrovan.Dialogs;
import net.belrovan.grip.StarChartFrame;
import skyservice.SkyServiceStandIn;

/**
 * The object-name look-up and the remote chart sources, through the chart dialogue, the sky
 * position pane and StarChart, against the sky service stand-in on a free local port.
 */
class GatewayTest
{
	private static final RA M42_RA = new RA(5, 35, 17.3);
	private static final Dec M42_DEC = new Dec(-5, -23, -28);
	private static SkyServiceStandIn standIn;
	private static StarChart chart;
	private static String base;

	@BeforeAll
	static void start() throws Exception
	{
		Dialogs.autoClose();
		// Port 0 takes a free port, and base is built from the port actually bound.
		standIn = SkyServiceStandIn.start(0);
		base = "http://localhost:" + standIn.getPort() + "/";
		// The gateways read their service URLs from these properties. stop() clears them so no
		// later test points at a stopped server.
		System.setProperty(SimbadGateway.URL_PROPERTY, base + "simbad/");
		System.setProperty(AstroGridGateway.URL_PROPERTY, base + "astrogrid/");
	}

	@AfterAll
	static void stop()
	{
		standIn.stop();
		System.clearProperty(SimbadGateway.URL_PROPERTY);
		System.clearProperty(AstroGridGateway.URL_PROPERTY);
	}

	@AfterEach
	void closeWindows() throws Exception
	{
		// Windows are disposed on the event thread, so every test starts with no dialogue or chart
		// open. Dialogs.clear() then drops the messages recorded so far.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
		Dialogs.clear();
	}

	/** A private control of a dialogue or pane. */
	private static <T> T get(Object owner, String name) throws Exception
	{
		// getDeclaredField finds only fields declared on the owner's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		T t = (T) f.get(owner);
		return t;
	}

	private static String text(Object owner, String name) throws Exception
	{
		return GatewayTest.<JTextComponent>get(owner, name).getText();
	}

	/** Types a name in the chart dialogue and presses Get coordinates. */
	private static StarChart.StarChartDialogue lookUpInChartDialogue(String name) throws Exception
	{
		// A one-element array lets the lambda on the event thread hand the dialogue back.
		StarChart.StarChartDialogue[] d = { null };
		SwingUtilities.invokeAndWait(() -> d[0] = new StarChart.StarChartDialogue());
		JTextComponent field = get(d[0], "name");
		AbstractButton button = get(d[0], "nameButton");
		// Typing and clicking run in one event-thread task. The asserts read the fields as soon as
		// invokeAndWait returns, so they need the look-up finished within the click.
		SwingUtilities.invokeAndWait(() -> {
			field.setText(name);
			button.doClick();
		});
		return d[0];
	}

	@Test
	void chartDialogueFillsCoordinatesOfName() throws Exception
	{
		StarChart.StarChartDialogue d = lookUpInChartDialogue("Betelgeuse");
		assertEquals("5", text(d, "raH"));
		assertEquals("55", text(d, "raM"));
		// Seconds are checked by prefix only, so the number of decimals shown is free.
		assertTrue(text(d, "raS").startsWith("10.30"), text(d, "raS"));
		assertEquals("+7", text(d, "decD"));
		assertEquals("24", text(d, "decM"));
		assertTrue(text(d, "decS").startsWith("25.4"), text(d, "decS"));
	}

	@Test
	void chartDialogueSaysUnknownName() throws Exception
	{
		StarChart.StarChartDialogue d = lookUpInChartDialogue("No such star");
		assertTrue(Dialogs.seen().toString().contains("Object name not found"), Dialogs.seen().toString());
		// An unknown name leaves the RA hours field empty.
		assertEquals("", text(d, "raH"));
	}

	@Test
	void skyPointPaneFillsDataOfName() throws Exception
	{
		SkyPointPane[] pane = { null };
		SwingUtilities.invokeAndWait(() -> pane[0] = new SkyPointPane(false));
		JTextComponent field = get(pane[0], "objId");
		AbstractButton button = get(pane[0], "dataButton");
		SwingUtilities.invokeAndWait(() -> {
			field.setText("No such star");
			button.doClick();
		});
		assertTrue(Dialogs.seen().toString().contains("Object name not found"), Dialogs.seen().toString());
		SwingUtilities.invokeAndWait(() -> {
			field.setText("alpha CMa");
			button.doClick();
		});
		assertEquals("6", text(pane[0], "raH"));
		assertEquals("45", text(pane[0], "raM"));
		assertEquals("-16", text(pane[0], "decD"));
		assertEquals("42", text(pane[0], "decM"));
		// Coordinates of the name come at epoch 2000.
		assertEquals("2000.00", text(pane[0], "epochField"));
		// Sirius: pmRA*cos(Dec) -546.01 mas/yr at Dec -16.7 degrees is -0.5701 arcsec/yr in RA
		assertEquals("-0.5701", text(pane[0], "pmra"));
		assertEquals("-1.2231", text(pane[0], "pmdec"));
	}

	@Test
	void lookUpRules() throws Exception
	{
		JTextArea area = new JTextArea();
		// A URL prefix is asked instead of the setting, and the raw reply is shown
		Star rigel = SimbadGateway.getInstance().getStarFromId("HIP 24436", base + "simbad/ident?obj=", area);
		assertTrue(area.getText().contains("object: bet Ori"), area.getText());
		assertEquals("Rigel", rigel.getCommonId());
		assertEquals("24436", rigel.getHipparcosId());
		// A star with a HIP number gets an empty other identifier.
		assertEquals("", rigel.getOtherId());
		assertEquals(0.13f, rigel.getMagnitude("V").getValue());
		// An object in no star catalogue gets its main identifier as the other identifier
		Star m42 = SimbadGateway.getInstance().getStarFromId("m42", null, area);
		assertEquals("M 42", m42.getOtherId());
		// An unknown name gives null rather than an exception, and the reply still reaches the
		// text area.
		assertNull(SimbadGateway.getInstance().getStarFromId("No such star", "", area));
		assertTrue(area.getText().contains("no object"), area.getText());
	}

	@Test
	void coneSearchesReferStarsToCentreEquinox() throws Exception
	{
		// Alcyone's position precessed to B1950.0
		SkyPoint alcyone = new SkyPoint(new RA(56.871154), new Dec(24.105136), new Epoch('J', 2000f));
		alcyone.changeEquinox(new Epoch('B', 1950f));
		// A radius of 0.01 degrees is 36 arcsec, small enough to take in Alcyone alone. The centre
		// is at B1950, so the star must come back at B1950.
		List<Star> stars = SimbadGateway.getInstance().searchCone(alcyone, 0.01, null, null);
		assertEquals(1, stars.size());
		SkyPoint p = stars.get(0).getPosition();
		assertEquals(new Epoch('B', 1950f), p.getEquinox());
		// 1e-5 degrees is 0.036 arcsec.
		assertEquals(alcyone.getRA().toDegrees(), p.getRA().toDegrees(), 1e-5);
		assertEquals(alcyone.getDec().toDegrees(), p.getDec().toDegrees(), 1e-5);
		// Objects without a magnitude (the Pleiades cluster M 45) are left out
		SkyPoint pleiades = new SkyPoint(new RA(3, 47, 24), new Dec(24, 7, 0), new Epoch('J', 2000f));
		for (Star star : SimbadGateway.getInstance().searchCone(pleiades, 1.0, null, null))
			assertFalse(star.getCommonId().equals("Pleiades"));
	}

	/** The star drawn nearest the centre of a 1-degree chart around a position from a source. */
	private static Star centreStar(RA ra, Dec dec, StarChartSource source) throws Exception
	{
		// The chart is built on the event thread. The static field carries it out of the lambda
		// for later asserts.
		SwingUtilities.invokeAndWait(() -> chart = new StarChart("Test", ra, dec, new Epoch('J', 2000f),
			new JulianDate(2451545.0), 1.0, source));
		// 350, 350 is the centre of the 700-pixel chart.
		return chart.findNearestStar(350, 350);
	}

	@Test
	void chartsFromSimbadAndAstroGrid() throws Exception
	{
		// The Pleiades from Simbad: Alcyone near the centre, Atlas 0.40 degrees east (left) and
		// 0.06 degrees south, 281 and 44 pixels from the centre of the 700-pixel chart
		RA ra = new RA(56.85);
		Dec dec = new Dec(24.116667);
		assertEquals("Alcyone", centreStar(ra, dec, StarChartSource.SIMBAD).getCommonId());
		// 350 - 281 = 69 and 350 + 44 = 394. With 700 pixels to 1 degree, 0.40 degrees is 280
		// pixels.
		Star atlas = chart.findNearestStar(69, 394);
		assertEquals("Atlas", atlas.getCommonId());
		assertTrue(atlas.toFoldedString().contains("Type: Be star"), atlas.toFoldedString());
		// The dialogue lists the services of the AstroGrid desktop
		StarChart.StarChartDialogue d = lookUpInChartDialogue("M 42");
		JList<?> list = get(d, "serviceList");
		assertEquals(4, list.getModel().getSize());
		assertEquals("AstroGrid ivo://skyservice.stand-in/hipparcos", list.getModel().getElementAt(2));
		// Selects that service for the next AstroGrid chart.
		AstroGridGateway.getInstance().assignConeServiceURI("ivo://skyservice.stand-in/hipparcos");
		Star star = centreStar(M42_RA, M42_DEC, StarChartSource.ASTROGRID);
		assertEquals("26221", star.getHipparcosId());
		assertTrue(star.toFoldedString().contains("Type: Star in nebula"), star.toFoldedString());
	}

	@Test
	void chartFallsBackToLocalCataloguesWithoutService() throws Exception
	{
		// Starting and then stopping a server leaves a port with nothing listening. Simbad then
		// fails and the chart must fall back to the local catalogues.
		SkyServiceStandIn stopped = SkyServiceStandIn.start(0);
		stopped.stop();
		System.setProperty(SimbadGateway.URL_PROPERTY, "http://localhost:" + stopped.getPort() + "/simbad/");
		try
		{
			// Alcyone, from the sample Hipparcos catalogue
			Star star = centreStar(new RA(3, 47, 29.1), new Dec(24, 6, 18.5), StarChartSource.SIMBAD);
			assertEquals("17702", star.getHipparcosId());
			// Stars from the local catalogues have no object type.
			assertFalse(star.toFoldedString().contains("Type:"), star.toFoldedString());
		}
		finally
		{
			// Points Simbad back at the running server for the other tests.
			System.setProperty(SimbadGateway.URL_PROPERTY, base + "simbad/");
		}
	}
}
