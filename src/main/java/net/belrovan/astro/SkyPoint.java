package net.belrovan.astro;

/**
* A position in the sky: right ascension and declination referred to the equator and equinox of
* an epoch.
*/

public class SkyPoint
{
    /** The right ascension. */
    private RA ra;

    /** The declination. */
    private Dec dec;

    /** The equinox to which ra and dec refer. */
    private Epoch equinox;

    /**
    * Creates a sky position.
    * @param ra The right ascension.
    * @param dec The declination.
    * @param equinox The equinox to which ra and dec refer.
    */
    public SkyPoint(RA ra, Dec dec, Epoch equinox)
    {
        // The objects are kept, not copied. changeEquinox replaces ra and dec rather than altering
        // them, so sharers keep the old values.
        this.ra = ra;
        this.dec = dec;
        this.equinox = equinox;
    }

    /**
    * Gets the right ascension.
    * @return The right ascension.
    */
    public RA getRA()
    {
        return ra;
    }

    /**
    * Gets the declination.
    * @return The declination.
    */
    public Dec getDec()
    {
        return dec;
    }

    /**
    * Gets the equinox.
    * @return The equinox to which the coordinates refer.
    */
    public Epoch getEquinox()
    {
        return equinox;
    }

    /**
    * Precesses this position, in place, from its equinox to another (IAU 1976 precession: the
    * angles zeta, z and theta of Lieske et al. 1977 between the two epochs' Julian dates).
    * @param newEquinox The equinox to refer the coordinates to.
    */
    public void changeEquinox(Epoch newEquinox)
    {
        double jd0 = equinox.getJulianDate().getJulianDay();
        double jd1 = newEquinox.getJulianDate().getJulianDay();
        // bigT is Julian centuries from J2000.0 to the starting equinox, and t runs from the start
        // to the target.
        double bigT = (jd0 - 2451545.0) / 36525.0;
        double t = (jd1 - jd0) / 36525.0;
        double w = 2306.2181 + 1.39656*bigT - 0.000139*bigT*bigT;
        // From J2000.0 to J2050.0: bigT = 0 and t = 0.5, so zeta is about 1153.19" (0.32 degrees)
        // and theta about 1002.04".
        double zeta = arcsec(w*t + (0.30188 - 0.000344*bigT)*t*t + 0.017998*t*t*t);
        double z = arcsec(w*t + (1.09468 + 0.000066*bigT)*t*t + 0.018203*t*t*t);
        double theta = arcsec((2004.3109 - 0.85330*bigT - 0.000217*bigT*bigT)*t
          - (0.42665 + 0.000217*bigT)*t*t - 0.041833*t*t*t);

        double a0 = Math.toRadians(ra.toDegrees());
        double d0 = Math.toRadians(dec.toDegrees());
        double a = Math.cos(d0) * Math.sin(a0 + zeta);
        double b = Math.cos(theta)*Math.cos(d0)*Math.cos(a0 + zeta) - Math.sin(theta)*Math.sin(d0);
        double c = Math.sin(theta)*Math.cos(d0)*Math.cos(a0 + zeta) + Math.cos(theta)*Math.sin(d0);

        // atan2 gives -180..180 degrees, and RA wraps the sum with z into 0..360.
        ra = new RA(Math.toDegrees(Math.atan2(a, b) + z));
        // Near the poles asin loses accuracy, so the declination comes from atan2 as well.
        dec = new Dec(Math.toDegrees(Math.atan2(c, Math.sqrt(a*a + b*b))));
        // A caller that needs the old position must copy it first, as atJ2000 does.
        equinox = newEquinox;
    }

    /** Converts arcseconds to radians. */
    private static double arcsec(double arcseconds)
    {
        return Math.toRadians(arcseconds / 3600.0);
    }

    /**
    * Gets the angle between this position and another at the same equinox.
    * @param other The other position.
    * @return The angular separation in degrees.
    */
    double separation(SkyPoint other)
    {
        // The equinoxes are not compared, so callers must pass positions at the same one.
        double d1 = Math.toRadians(dec.toDegrees());
        double d2 = Math.toRadians(other.dec.toDegrees());
        // The raw difference works across RA 0: 359 degrees gives the same sin² of its half as 1
        // degree.
        double da = Math.toRadians(other.ra.toDegrees() - ra.toDegrees());
        // Haversine form: accurate for the small separations of a chart field.
        double h = Math.pow(Math.sin(0.5*(d2 - d1)), 2)
          + Math.cos(d1)*Math.cos(d2)*Math.pow(Math.sin(0.5*da), 2);
        // For nearly opposite points, rounding can lift sqrt(h) just above 1, where asin would
        // give NaN.
        return Math.toDegrees(2.0 * Math.asin(Math.min(1.0, Math.sqrt(h))));
    }

    /**
    * Writes this position as the XML elements RA, Dec and Epoch that StarChart's chart reader
    * takes, without an enclosing element.
    * @return The XML.
    */
    public StringBuffer toXML()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("<RA>").append(ra.toString()).append("</RA>");
        buffer.append("<Dec>").append(dec.toString()).append("</Dec>");
        buffer.append("<Epoch>").append(equinox.toString()).append("</Epoch>");
        return buffer;
    }

    /**
    * Gets this position as text, e.g. "05h35m17.30s -05d23m28.00s (J2000.0)".
    * @return The position as text.
    */
    @Override
    public String toString()
    {
        return ra + " " + dec + " (" + equinox + ")";
    }
}
