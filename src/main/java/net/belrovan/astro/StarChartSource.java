package net.belrovan.astro;

/**
* Where StarChart gets its stars from.
*/

public enum StarChartSource
{
    /** The local Hipparcos and Tycho catalogue files. */
    LOCAL_FILES,
    /** A cone search of the Simbad service. */
    SIMBAD,
    /** A cone search of an AstroGrid cone-search service. */
    ASTROGRID
}
