package net.belrovan.astro;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.belrovan.Util;

/**
* Loads stars from the Tycho-2 catalogue, tyc2.dat (Hog et al. 2000; CDS I/259), in its published
* plain-text form: one star to a line, fields separated by '|'. After splitting, the fields read
* are 0 (TYC1 TYC2 TYC3), 2 and 3 (mean RA and Dec in degrees, ICRS, epoch J2000.0), 4 and 5
* (proper motion in mas/yr, RA times cos Dec), 17 (BT), 19 (VT) and 23 (HIP number and CCDM
* component). Blank values read as 0.
*/

public class Tycho extends StarChartLoader
{
    /** The catalogue file name. */
    public static final String FILE_NAME = "tyc2.dat";

    /** The Julian date of the catalogue epoch J2000.0. */
    private static final double CATALOGUE_EPOCH = 2451545.0;

    /**
    * Creates a loader of the Tycho-2 catalogue.
    */
    public Tycho()
    {
    }

    /**
    * Adds to a list the catalogue's stars within a radius of a centre, moved by proper motion to
    * a date and precessed to the centre's equinox, with their chart coordinates. A star whose HIP
    * number is already in the map (loaded from Hipparcos) is left out.
    * @param stars The list to add the stars to.
    * @param map The stars already loaded by HIP number.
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
                if(f.length < 24) continue;
                try
                {
                    // The HIP number is followed without a separator by the CCDM component letters.
                    String hip = f[23].trim().replaceAll("[^0-9].*$", "");
                    if(hip.length() > 0 && map.containsKey(hip)) continue;

                    double dec = number(f[3]);
                    double cosDec = Math.cos(Math.toRadians(dec));
                    ProperMotion pm = new ProperMotion(number(f[4])/1000.0/cosDec, number(f[5])/1000.0);
                    SkyPoint position = positionOnChart(number(f[2]), dec, pm, CATALOGUE_EPOCH);
                    if(null == position) continue;

                    Star star = new Star();
                    String[] tyc = f[0].trim().split("\\s+");
                    star.setTychoId(Integer.parseInt(tyc[0]) + "-" + Integer.parseInt(tyc[1]) + "-"
                      + Integer.parseInt(tyc[2]));
                    star.setHipparcosId(hip);
                    star.setPosition(position);
                    star.setProperMotion(pm);
                    boolean hasBT = f[17].trim().length() > 0;
                    boolean hasVT = f[19].trim().length() > 0;
                    float bt = (float)number(f[17]);
                    float vt = (float)number(f[19]);
                    // Johnson V from the Tycho magnitudes (Tycho-2 guide, section 2.2).
                    if(hasBT && hasVT) star.addMagnitude(new Magnitude(vt - 0.090f*(bt - vt), "V"));
                    if(hasVT) star.addMagnitude(new Magnitude(vt, "VT"));
                    if(hasBT) star.addMagnitude(new Magnitude(bt, "BT"));
                    star.setVariability(Variability.NONE);
                    calculateChartCoordinates(star);
                    stars.add(star);
                }
                catch(RuntimeException e)
                {
                    Util.logWarning("Tycho: bad line {0}", line);
                }
            }
        }
        catch(IOException e)
        {
            Util.logWarning(e.toString());
            Util.warning("Error", "Could not read the Tycho-2 catalogue {0}", FILE_NAME);
        }
    }
}
