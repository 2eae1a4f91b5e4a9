package net.belrovan.astro;

import java.util.Map;

/**
* Loads stars from the Hipparcos main catalogue, hip_main.dat (ESA 1997; CDS I/239), in its
* published plain-text form: one star to a line, the fields H0 to H77 separated by '|', so that
* field Hn is the n-th after splitting. The fields read are H1 (HIP number), H5 (Johnson V), H6
* (coarse variability flag 1..3), H8 and H9 (RA and Dec in degrees, ICRS, epoch J1991.25), H12 and
* H13 (proper motion in mas/yr, RA times cos Dec) and H37 (B-V). Blank values read as 0.
*/

public class Hipparcos extends StarChartLoader
{
    /**
    * Creates a loader of the Hipparcos catalogue, whose positions are at J1991.25.
    */
    public Hipparcos()
    {
        // 2448349.0625 is J1991.25 by Epoch's Julian rule: 2451545.0 + 365.25 * (1991.25 - 2000).
        super("hip_main.dat", "Hipparcos", 2448349.0625, 38);
    }

    /**
    * Reads a star, and puts it in the map under its HIP number so that a later catalogue can
    * leave it out.
    */
    @Override
    protected Star readStar(String[] f, Map<String, Star> map)
    {
        Star star = newStar(f[8], f[9], f[12], f[13]);
        // A line that newStar rejects gives no star, and nothing is put in the map.
        if(null == star) return null;
        // Fields keep the blanks that pad them, hence the trims.
        star.setHipparcosId(f[1].trim());
        float v = (float)number(f[5]);
        star.addMagnitude(new Magnitude(v, "V"));
        // B is V plus B-V, so V 7.42 and B-V 1.50 give B 8.92. A blank B-V adds no B, rather than
        // one equal to V.
        if(f[37].trim().length() > 0) star.addMagnitude(new Magnitude(v + (float)number(f[37]), "B"));
        switch(f[6].trim())
        {
            case "1": star.setVariability(Variability.SMALL);
            break;
            case "2": star.setVariability(Variability.MEDIUM);
            break;
            case "3": star.setVariability(Variability.LARGE);
            break;
            // A blank or any other H6 counts as not variable.
            default: star.setVariability(Variability.NONE);
        }
        map.put(star.getHipparcosId(), star);
        return star;
    }
}
