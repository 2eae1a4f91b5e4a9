package net.belrovan.astro;

/**
* The coarse variability of a star, as the Hipparcos catalogue's variability flag gives it (field
* H6: 1, 2 or 3, blank for none). The text of each is what a .chart file holds and StarChart reads
* back by its first word.
*/

public enum Variability
{
    /** Not known to vary. */
    NONE("none"),
    /** Hipparcos flag 1: amplitude below 0.06 mag. */
    SMALL("small (under 0.06 mag)"),
    /** Hipparcos flag 2: amplitude 0.06 to 0.6 mag. */
    MEDIUM("medium (0.06 - 0.6 mag)"),
    /** Hipparcos flag 3: amplitude above 0.6 mag. */
    LARGE("large (over 0.6 mag)");

    /** The text of this variability. */
    private final String text;

    private Variability(String text)
    {
        this.text = text;
    }

    /**
    * Gets the text of this variability, e.g. "small (under 0.06 mag)".
    * @return The text.
    */
    @Override
    public String toString()
    {
        // This text is what a .chart file holds, and StarChart reads it back by its first word.
        // The first words (none, small, medium, large) must stay distinct.
        return text;
    }
}
