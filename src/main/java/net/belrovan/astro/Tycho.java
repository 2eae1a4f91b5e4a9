package net.belrovan.astro;

import java.util.Map;

/**
* Loads stars from the Tycho-2 catalogue, tyc2.dat (Hog et al. 2000; CDS I/259), in its published
* plain-text form: one star to a line, fields separated by '|'. After splitting, the fields read
* are 0 (TYC1 TYC2 TYC3), 2 and 3 (mean RA and Dec in degrees, ICRS, epoch J2000.0), 4 and 5
* (proper motion in mas/yr, RA times cos Dec), 17 (BT), 19 (VT) and 23 (HIP number and CCDM
* component). Blank values read as 0.
*/

public class Tycho extends StarChartLoader
{
    /**
    * Creates a loader of the Tycho-2 catalogue, whose positions are at J2000.0.
    */
    public Tycho()
    {
        super("tyc2.dat", "Tycho-2", 2451545.0, 24);
    }

    /**
    * Reads a star, unless its HIP number is in the map (loaded from Hipparcos).
    */
    @Override
    protected Star readStar(String[] f, Map<String, Star> map)
    {
        // The HIP number is followed without a separator by the CCDM component letters.
        String hip = f[23].trim().replaceAll("[^0-9].*$", "");
        // A star already loaded from Hipparcos is skipped so it is not charted twice. A blank HIP
        // number never matches.
        if(hip.length() > 0 && map.containsKey(hip)) return null;
        Star star = newStar(f[2], f[3], f[4], f[5]);
        if(null == star) return null;
        String[] tyc = f[0].trim().split("\\s+");
        // Parsing drops the padding and leading zeros. For example, "0129 01873 1" becomes
        // "129-1873-1".
        star.setTychoId(Integer.parseInt(tyc[0]) + "-" + Integer.parseInt(tyc[1]) + "-"
          + Integer.parseInt(tyc[2]));
        star.setHipparcosId(hip);
        boolean hasBT = f[17].trim().length() > 0;
        boolean hasVT = f[19].trim().length() > 0;
        float bt = (float)number(f[17]);
        float vt = (float)number(f[19]);
        // Johnson V from the Tycho magnitudes (Tycho-2 guide, section 2.2).
        if(hasBT && hasVT) star.addMagnitude(new Magnitude(vt - 0.090f*(bt - vt), "V"));
        if(hasVT) star.addMagnitude(new Magnitude(vt, "VT"));
        if(hasBT) star.addMagnitude(new Magnitude(bt, "BT"));
        // Tycho-2 lines carry no variability flag that is read here, so every Tycho star is marked
        // NONE.
        star.setVariability(Variability.NONE);
        return star;
    }
}
