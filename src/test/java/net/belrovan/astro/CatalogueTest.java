/*
 * Checks SkyPoint precession against a worked position and its round trip. It then loads the
 * sample Hipparcos and Tycho catalogues around the Pleiades centre. The first load test checks
 * that every star lies within the radius and that a shared map keeps Hipparcos stars out of the
 * Tycho additions. It also checks that a later date moves a star by proper motion and then
 * precesses it to the centre's equinox. The last test checks that the catalogue folder setting
 * redirects the loader.
 */
package net.belrovan.astro;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the charts rest on: sexagesimal text as the chart reader parses it, precession, and
 * the catalogue loaders' radius, proper motion, equinox and shared map.
 */
class CatalogueTest
{
	/**
	 * The Julian date passed to the loaders. At this date Alcyone's Dec is asserted at
	 * 24.10524089, and the later check adds 50 years of motion to that same value, so at this date
	 * proper motion adds nothing.
	 */
	static final double J1991_25 = 2448349.0625;

	@TempDir
	Path dir;

	@Test
	void precessionMatchesMeeusExample21b()
	{
		// Theta Persei, J2000.0 position moved by its proper motion, precessed to 2028 Nov 13.19.
		SkyPoint p = new SkyPoint(new RA(41.054063), new Dec(49.227750), new Epoch('J', 2000.0f));
		// The target epoch is a decimal Julian year: 2462088.69 - 2451545.0 = 10543.69 days, and
		// 10543.69 / 365.25 ≈ 28.87 years, which gives about 2028.87.
		p.changeEquinox(new Epoch('J', (float) (2000.0 + (2462088.69 - 2451545.0) / 365.25)));
		assertEquals(41.547214, p.getRA().toDegrees(), 2e-5);
		assertEquals(49.348483, p.getDec().toDegrees(), 2e-5);
		// Precessing back must restore RA to 1e-8, which is far tighter than the forward
		// tolerance, so the two changes of equinox must undo each other exactly.
		p.changeEquinox(new Epoch('J', 2000.0f));
		assertEquals(41.054063, p.getRA().toDegrees(), 1e-8);
	}

	/**
	 * Loaders refer their stars to this centre's equinox, which is checked at the B1950 load
	 * below, so the centre is precessed first.
	 */
	static SkyPoint centre(Epoch equinox)
	{
		SkyPoint c = new SkyPoint(StarChartTest.PLEIADES_RA, StarChartTest.PLEIADES_DEC, new Epoch('J', 2000.0f));
		c.changeEquinox(equinox);
		return c;
	}

	@Test
	void loadersKeepTheFieldMoveByProperMotionPrecessAndShareHipparcosStars()
	{
		SkyPoint centre = centre(new Epoch('J', 2000.0f));
		List<Star> stars = new ArrayList<Star>();
		HashMap<String, Star> map = new HashMap<String, Star>();
		// Hipparcos goes first with an empty map; its count marks where the Tycho stars begin in
		// the shared list.
		new Hipparcos().load(stars, map, centre, new JulianDate(J1991_25), 0.5);
		int hip = stars.size();
		// Tycho gets the same map, so stars that Hipparcos already added are not added again;
		// every star appended after index hip has an empty HIP number.
		new Tycho().load(stars, map, centre, new JulianDate(J1991_25), 0.5);
		for (Star s : stars)
			assertTrue(s.getPosition().separation(centre) <= 0.5, s.getId());
		assertTrue(hip >= 8 && stars.size() >= hip + 5, hip + " " + stars.size());
		assertTrue(stars.subList(hip, stars.size()).stream().allMatch(s -> s.getHipparcosId().isEmpty()));
		Star alcyone = StarChartTest.star(stars, "17702");
		assertEquals(24.10524089, alcyone.getPosition().getDec().toDegrees(), 1e-9);
		assertEquals(Variability.NONE, alcyone.getVariability());
		assertEquals(2.87f, alcyone.getMagnitude().getValue());
		// Without the map, Tycho gives the Hipparcos stars again, with their HIP numbers.
		List<Star> tycho = new ArrayList<Star>();
		// With a fresh map nothing is shared, so Tycho's own copy of HIP 17847 appears in the
		// list.
		new Tycho().load(tycho, new HashMap<String, Star>(), centre, new JulianDate(J1991_25), 0.5);
		assertNotNull(StarChartTest.star(tycho, "17847"));

		// 50 years later, at equinox B1950: moved by -43.11 mas/yr in Dec, then precessed.
		List<Star> later = new ArrayList<Star>();
		Epoch b1950 = new Epoch('B', 1950.0f);
		new Hipparcos().load(later, new HashMap<String, Star>(), centre(b1950), new JulianDate(J1991_25 + 50 * 365.25), 0.5);
		// RA proper motion is divided by cos(Dec) to turn arcseconds on the sky into RA degrees:
		// 50 × 0.01935 = 0.9675 arcsec, which is 0.00026875°, and at Dec 24.1° (cos ≈ 0.913) that
		// is about 0.000294°.
		SkyPoint expected = new SkyPoint(new RA(56.87110264 + 50 * 0.01935 / 3600 / Math.cos(Math.toRadians(24.10524089))),
			new Dec(24.10524089 - 50 * 0.04311 / 3600), new Epoch('J', 2000.0f));
		expected.changeEquinox(b1950);
		SkyPoint moved = StarChartTest.star(later, "17702").getPosition();
		assertEquals(b1950, moved.getEquinox());
		// A zero separation needs proper motion applied at J2000 before precession to B1950; doing
		// them in the other order would move the star to a different place.
		assertEquals(0.0, moved.separation(expected), 1e-9);
	}

	@Test
	void catalogueFolderSettingIsRead() throws Exception
	{
		// Only the first line of the bundled file is copied to the temporary folder, so finding
		// exactly one star shows that the folder named by the property was read.
		String line = Files.readAllLines(Path.of(getClass().getResource("/catalogues/hip_main.dat").toURI())).get(0);
		Files.writeString(dir.resolve("hip_main.dat"), line + "\n");
		// The property is global, so it is cleared in finally; later loads then go back to the
		// bundled catalogues.
		System.setProperty(StarChartLoader.CATALOGUE_FOLDER_PROPERTY, dir.toString());
		try
		{
			List<Star> stars = new ArrayList<Star>();
			new Hipparcos().load(stars, new HashMap<String, Star>(), centre(new Epoch('J', 2000.0f)), new JulianDate(J1991_25), 1.0);
			assertEquals(1, stars.size());
		}
		finally
		{
			System.clearProperty(StarChartLoader.CATALOGUE_FOLDER_PROPERTY);
		}
	}
}
