package net.belrovan.astro;

/**
* An apparent magnitude in a photometric band such as "V", "B", "BT" or "VT".
*/

public class Magnitude
{
    /** The magnitude. */
    private float value;

    /** The band, "" when not known. */
    private String bandId;

    /**
    * Creates a magnitude in no named band.
    * @param value The magnitude.
    */
    public Magnitude(float value)
    {
        this(value, "");
    }

    /**
    * Creates a magnitude in a band.
    * @param value The magnitude.
    * @param bandId The band, e.g. "V".
    */
    public Magnitude(float value, String bandId)
    {
        this.value = value;
        // A null band is stored as "", so getBandId and toString never see null.
        this.bandId = null == bandId ? "" : bandId;
    }

    /**
    * Gets the magnitude.
    * @return The magnitude.
    */
    public float getValue()
    {
        return value;
    }

    /**
    * Gets the band.
    * @return The band, "" when not known.
    */
    public String getBandId()
    {
        return bandId;
    }

    /**
    * Gets this magnitude as text, e.g. "V 7.42".
    * @return The band and value.
    */
    @Override
    public String toString()
    {
        // With no band only the value is shown, e.g. "7.42". Float.toString prints 7 as "7.0".
        return (bandId.length() > 0 ? bandId + " " : "") + value;
    }
}
