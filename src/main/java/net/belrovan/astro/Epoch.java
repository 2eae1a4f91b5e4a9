package net.belrovan.astro;

/**
* An epoch that names an equinox: Julian (J2000.0) or Besselian (B1950.0) and a year.
*/

public class Epoch
{
    /** 'J' for a Julian epoch, 'B' for a Besselian one. */
    private char type;

    /** The year, e.g. 2000.0. */
    private float year;

    /**
    * Creates a Julian epoch.
    * @param year The year, e.g. 2000.0.
    */
    public Epoch(float year)
    {
        this('J', year);
    }

    /**
    * Creates an epoch.
    * @param type 'J' for Julian or 'B' for Besselian (either case).
    * @param year The year, e.g. 1950.0.
    */
    public Epoch(char type, float year)
    {
        // Upper-cased so that 'j' and 'J' make equal epochs.
        this.type = Character.toUpperCase(type);
        this.year = year;
    }

    /**
    * Gets the type of this epoch.
    * @return 'J' for Julian or 'B' for Besselian.
    */
    public char getType()
    {
        return type;
    }

    /**
    * Gets the year of this epoch.
    * @return The year.
    */
    public float getYear()
    {
        return year;
    }

    /**
    * Gets the moment of this epoch: J2000.0 is JD 2451545.0 and a Julian year 365.25 days;
    * B1900.0 is JD 2415020.31352 and a Besselian (tropical) year 365.242198781 days.
    * @return The Julian date of this epoch.
    */
    public JulianDate getJulianDate()
    {
        // Any type but 'B' counts as Julian. B1950.0 gives 2415020.31352 + 365.242198781 * 50 =
        // 2433282.42346.
        if('B' == type) return new JulianDate(2415020.31352 + 365.242198781*(year - 1900.0));
        // J1991.25 gives 2451545.0 + 365.25 * (-8.75) = 2448349.0625.
        return new JulianDate(2451545.0 + 365.25*(year - 2000.0));
    }

    /**
    * Two epochs are equal when both type and year are.
    * @param o The object to compare.
    * @return Whether o is an equal epoch.
    */
    @Override
    public boolean equals(Object o)
    {
        if(!(o instanceof Epoch)) return false;
        Epoch epoch = (Epoch)o;
        return type == epoch.type && year == epoch.year;
    }

    @Override
    public int hashCode()
    {
        // Built from the same two fields as equals, so equal epochs hash alike.
        return 31*type + Float.hashCode(year);
    }

    /**
    * Gets this epoch as text, e.g. "J2000.0" or "B1950.0".
    * @return The epoch as text.
    */
    @Override
    public String toString()
    {
        // A char plus a String concatenates: 'J' and 2000.0f give "J2000.0".
        return type + Float.toString(year);
    }
}
