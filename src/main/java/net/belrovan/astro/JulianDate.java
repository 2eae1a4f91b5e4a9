package net.belrovan.astro;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * <p>A moment in time as a Julian Date: the days, with their fraction, since noon
 * Universal Time on 1 January 4713 BC (Julian calendar).
 */
public class JulianDate
{
    /** The Julian Date of the Unix epoch, 1970-01-01 00:00 UT. */
    private static final double JD_UNIX_EPOCH = 2440587.5;

    /** Milliseconds in a day. */
    private static final double MS_PER_DAY = 86400000.0;

    /** The Julian Date. */
    private final double jd;

    /**
     * <p>Construct the Julian Date of the present moment.
     */
    public JulianDate ()
    {
        jd = JD_UNIX_EPOCH + System.currentTimeMillis () / MS_PER_DAY;
    }

    /**
     * <p>Construct a Julian Date from its number of days.
     * @param julianDay The Julian Date, such as 2451545.0 for J2000.0.
     */
    public JulianDate (double julianDay)
    {
        jd = julianDay;
    }

    /**
     * <p>Construct the Julian Date of a moment given as milliseconds since the Unix epoch.
     * @param millisSince1970 Milliseconds since 1970-01-01 00:00 UT.
     */
    public JulianDate (long millisSince1970)
    {
        // An integral argument such as 2451545 picks this constructor and is read as milliseconds,
        // so day numbers must be passed as a double. 86400000 ms gives 2440588.5.
        jd = JD_UNIX_EPOCH + millisSince1970 / MS_PER_DAY;
    }

    /**
     * <p>The Julian Date as a number of days.
     * @return The Julian Date, such as 2451545.0 for J2000.0.
     */
    public double getJulianDay ()
    {
        return jd;
    }

    /**
     * <p>The date and time in Universal Time, as image files (TIFF and EXIF DateTime) write
     * them.
     * @return The date and time as "YYYY:MM:DD HH:MM:SS", such as "2024:03:01 21:05:09".
     */
    public String toImageTimestampFormat ()
    {
        // SimpleDateFormat is not thread-safe, so a new one is made for each call and none is
        // shared.
        SimpleDateFormat format = new SimpleDateFormat ("yyyy:MM:dd HH:mm:ss");
        // Without this the default time zone would shift the result away from UT.
        format.setTimeZone (TimeZone.getTimeZone ("UTC"));
        // Rounded to whole milliseconds. The pattern then drops the fraction of the second.
        return format.format (new Date (Math.round ((jd - JD_UNIX_EPOCH) * MS_PER_DAY)));
    }
}
