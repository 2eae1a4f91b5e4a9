package net.belrovan.astro;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.belrovan.Util;

/**
* Loads stars from the Hipparcos main catalogue, hip_main.dat (ESA 1997; CDS I/239), in its
* published plain-text form: one star to a line, the fields H0 to H77 separated by '|', so that
* field Hn is the n-th after splitting. The fields read are H1 (HIP number), H5 (Johnson V), H6
* (coarse variability flag 1..3), H8 and H9 (RA and Dec in degrees, ICRS, epoch J1991.25), H12 and
* H13 (proper motion in mas/yr, RA times cos Dec) and H37 (B-V). Blank values read as 0.
*/

public class Hipparcos extends StarChartLoader
{
    /** The catalogue file name. */
    public static final String FILE_NAME = "hip_main.dat";

    /** The Julian date of the catalogue epoch J1991.25. */
    private static final double CATALOGUE_EPOCH = 2448349.0625;

    /**
    * Creates a loader of the Hipparcos catalogue.
    */
    public Hipparcos()
    {
    }

    /**
    * Adds to a list the catalogue's stars within a radius of a centre, moved by proper motion to
    * a date and precessed to the centre's equinox, with their chart coordinates. Each star is also
    * put in the map under its HIP number, so that a later catalogue can leave it out.
    * @param stars The list to add the stars to.
    * @param map The stars already loaded by HIP number; the stars found are added.
    * @param centre The centre of the chart.
    * @param date The date for proper motion.
    * @param radiusDegrees The radius in degrees.
    */
    public void load(List<Star> stars, Map<String, Star> map, SkyPoint centre, JulianDate date,
      double radiusDegrees)
    {
        epoch = date;
        equinox = centre.getEquinox();
        initialiseChartCoordinates(centre, radiusDegrees);
        try(BufferedReader input = openCatalogue(FILE_NAME))
        {
            String line;
            while(null != (line = input.readLine()))
            {
                String[] f = line.split("\\|", -1);
                if(f.length < 38) continue;
                try
                {
                    double dec = number(f[9]);
                    double cosDec = Math.cos(Math.toRadians(dec));
                    ProperMotion pm = new ProperMotion(number(f[12])/1000.0/cosDec, number(f[13])/1000.0);
                    SkyPoint position = positionOnChart(number(f[8]), dec, pm, CATALOGUE_EPOCH);
                    if(null == position) continue;

                    Star star = new Star();
                    star.setHipparcosId(f[1].trim());
                    star.setPosition(position);
                    star.setProperMotion(pm);
                    float v = (float)number(f[5]);
                    star.addMagnitude(new Magnitude(v, "V"));
                    if(f[37].trim().length() > 0) star.addMagnitude(new Magnitude(v + (float)number(f[37]), "B"));
                    switch(f[6].trim())
                    {
                        case "1": star.setVariability(Variability.SMALL);
                        break;
                        case "2": star.setVariability(Variability.MEDIUM);
                        break;
                        case "3": star.setVariability(Variability.LARGE);
                        break;
                        default: star.setVariability(Variability.NONE);
                    }
                    calculateChartCoordinates(star);
                    stars.add(star);
                    map.put(star.getHipparcosId(), star);
                }
                catch(NumberFormatException e)
                {
                    Util.logWarning("Hipparcos: bad line {0}", line);
                }
            }
        }
        catch(IOException e)
        {
            Util.logWarning(e.toString());
            Util.warning("Error", "Could not read the Hipparcos catalogue {0}", FILE_NAME);
        }
    }
}
