package net.belrovan.astro;

import java.util.Locale;

/**
* A right ascension, held in degrees in the range 0 (inclusive) to 360 (exclusive).
*/

public class RA
{
    /** The right ascension in degrees, 0 <= degrees < 360. */
    private double degrees;

    /**
    * Creates a right ascension from degrees. Values outside 0..360 are wrapped into that range.
    * @param degrees The right ascension in degrees.
    */
    public RA(double degrees)
    {
        // Java's % keeps the sign of the dividend: -30 % 360 is -30, lifted to 330 below, and 725
        // becomes 5.
        degrees %= 360.0;
        if(degrees < 0.0) degrees += 360.0;
        // -1e-15 % 360 + 360 rounds to 360 itself
        if(degrees >= 360.0) degrees = 0.0;
        this.degrees = degrees;
    }

    /**
    * Creates a right ascension from hours, minutes and seconds of time.
    * @param hours The hours.
    * @param minutes The minutes.
    * @param seconds The seconds.
    */
    public RA(double hours, double minutes, double seconds)
    {
        // 15 degrees to the hour: 5h35m17.3s is 5.588139 * 15 = 83.82208 degrees.
        this(15.0 * (hours + minutes/60.0 + seconds/3600.0));
    }

    /**
    * Gets the right ascension in degrees.
    * @return The right ascension in degrees, 0..360.
    */
    public double toDegrees()
    {
        return degrees;
    }

    /**
    * Gets the whole hours of the right ascension.
    * @return The hours, 0..23.
    */
    public int getHour()
    {
        // degrees < 360 keeps the hour within 0..23.
        return (int)(getSecondsOfTime() / 3600.0);
    }

    /**
    * Gets the whole minutes of the right ascension after its whole hours.
    * @return The minutes, 0..59.
    */
    public int getMinute()
    {
        return (int)((getSecondsOfTime() - 3600.0*getHour()) / 60.0);
    }

    /**
    * Gets the seconds of the right ascension after its whole hours and minutes.
    * @return The seconds, 0 (inclusive) to 60 (exclusive).
    */
    public double getSecond()
    {
        return getSecondsOfTime() - 3600.0*getHour() - 60.0*getMinute();
    }

    /** The right ascension in seconds of time. */
    private double getSecondsOfTime()
    {
        // 86400 s of time over 360 degrees is 240 s per degree.
        return degrees * 240.0;
    }

    /**
    * Gets the right ascension as hours, minutes and seconds, e.g. "05h35m17.30s": two digits for
    * the hours and minutes in fixed places, as the chart reader in StarChart expects.
    * @return The right ascension as text.
    */
    @Override
    public String toString()
    {
        // Rounded to hundredths of a second first, so that 59.999 s never shows as 60.00 s.
        long hundredths = Math.round(getSecondsOfTime() * 100.0) % (24L * 360000L);
        // The modulo wraps a value that rounds up to 24h, e.g. 23h59m59.999s, back to
        // 00h00m00.00s. One day is 8640000 hundredths.
        long h = hundredths / 360000L;
        long m = (hundredths / 6000L) % 60L;
        double s = (hundredths % 6000L) / 100.0;
        return String.format(Locale.ROOT, "%02dh%02dm%05.2fs", h, m, s);
    }
}
