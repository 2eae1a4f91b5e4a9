package net.belrovan.astro;

import java.util.Locale;

/**
* A declination in degrees, north positive. The value is not range-checked, so the class also
* serves to turn any degrees, minutes and seconds into decimal degrees.
*/

public class Dec
{
    /** The declination in degrees. */
    private double degrees;

    /**
    * Creates a declination from degrees.
    * @param degrees The declination in degrees, north positive.
    */
    public Dec(double degrees)
    {
        this.degrees = degrees;
    }

    /**
    * Creates a declination from degrees, minutes and seconds of arc, all carrying the same sign:
    * -5, -23, -28 is 5 degrees 23 minutes 28 seconds south.
    * @param degrees The degrees.
    * @param minutes The minutes of arc.
    * @param seconds The seconds of arc.
    */
    public Dec(double degrees, double minutes, double seconds)
    {
        // The parts are added as given, so all must share a sign: -5, -23, -28 gives -5.391111,
        // while -5, 23, 28 would give -4.608889.
        this(degrees + minutes/60.0 + seconds/3600.0);
    }

    /**
    * Gets the declination in degrees.
    * @return The declination in degrees.
    */
    public double toDegrees()
    {
        return degrees;
    }

    /**
    * Gets the whole degrees, signed; 0 for declinations between -1 and +1 degree.
    * @return The whole degrees.
    */
    public byte getDegree()
    {
        // The cast truncates toward zero, so -0.5 gives 0 and the sign shows only in the minutes
        // and seconds.
        return (byte)(int)degrees;
    }

    /**
    * Gets the whole minutes of arc after the whole degrees, with the sign of the declination.
    * @return The minutes, -59..59.
    */
    public int getMinute()
    {
        // For -5.391111: (-5.391111 + 5) * 60 = -23.47, truncated to -23.
        return (int)((degrees - getDegree()) * 60.0);
    }

    /**
    * Gets the seconds of arc after the whole degrees and minutes, with the sign of the declination.
    * @return The seconds, more than -60 and less than 60.
    */
    public double getSecond()
    {
        // For -5.391111: (-0.391111 + 23/60) * 3600 = -28.0.
        return (degrees - getDegree() - getMinute()/60.0) * 3600.0;
    }

    /**
    * Gets the declination as a sign, degrees, minutes and seconds, e.g. "-05d23m28.00s": a sign
    * always, then two digits for the degrees and minutes in fixed places, as the chart reader in
    * StarChart expects. A declination just south of the equator starts with "-00d".
    * @return The declination as text.
    */
    @Override
    public String toString()
    {
        // Rounded to hundredths of a second first, so that 59.999" never shows as 60.00".
        long hundredths = Math.round(Math.abs(degrees) * 360000.0);
        // For 5.391111 degrees, 1940800 hundredths give 5 d, 23 m and 2800 hundredths, that is
        // 28.00 s.
        long d = hundredths / 360000L;
        long m = (hundredths / 6000L) % 60L;
        double s = (hundredths % 6000L) / 100.0;
        // d, m and s come from the absolute value, so the sign is added here, also when d is 0.
        return String.format(Locale.ROOT, "%s%02dd%02dm%05.2fs", degrees < 0.0 ? "-" : "+", d, m, s);
    }
}
