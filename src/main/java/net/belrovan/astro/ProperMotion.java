package net.belrovan.astro;

/**
* The proper motion of a star in arcseconds per year. The motion in RA is the rate of change of
* the right ascension itself (mu alpha, not mu alpha times cos Dec): a star's RA in degrees grows
* by pmRA/3600 each year, as SkyPointPane applies it. Catalogues that give mu alpha times cos Dec
* must be divided by cos Dec first.
*/

public class ProperMotion
{
    /** Proper motion in RA, arcseconds per year. */
    private double pmRA;

    /** Proper motion in Dec, arcseconds per year. */
    private double pmDec;

    /**
    * Creates a proper motion.
    * @param pmRA_arcsecPerYr The motion in RA (not multiplied by cos Dec), arcseconds per year.
    * @param pmDec_arcsecPerYr The motion in Dec, arcseconds per year.
    */
    public ProperMotion(double pmRA_arcsecPerYr, double pmDec_arcsecPerYr)
    {
        // Values are stored as given. A catalogue's mu alpha times cos Dec of 0.010"/yr at Dec +60
        // must be passed as 0.010 / 0.5 = 0.020.
        pmRA = pmRA_arcsecPerYr;
        pmDec = pmDec_arcsecPerYr;
    }

    /**
    * Gets the proper motion in RA.
    * @return The motion in RA (not multiplied by cos Dec), arcseconds per year.
    */
    public double getPmRA_arcsecPerYr()
    {
        // With 0.020 here, a star at RA 10 degrees is at 10 + 0.020/3600 degrees a year later.
        return pmRA;
    }

    /**
    * Gets the proper motion in Dec.
    * @return The motion in Dec, arcseconds per year.
    */
    public double getPmDec_arcsecPerYr()
    {
        return pmDec;
    }
}
