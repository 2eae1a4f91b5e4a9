package net.belrovan.astro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
* The base of star charts and of the catalogues that fill them: the equinox and date of a chart,
* the projection of stars onto it, and the reading of local catalogue files.
*
* <p>The projection is orthographic about the chart centre: xdd and zdd are the direction cosines
* of a star after the centre is turned onto the line of sight, in units of the sphere's radius,
* zdd north (up) and xdd west (right), so that east is on the left as on the sky. A star at
* angular distance r from the centre is sin(r) from it on the chart.
*
* <p>The local catalogues are read from the folder named by the system property
* {@value #CATALOGUE_FOLDER_PROPERTY}; when it is not set, from the small sample shipped in the
* program's resources (folder "catalogues").
*/

public class StarChartLoader
{
    /** The system property naming the folder that holds hip_main.dat and tyc2.dat. */
    public static final String CATALOGUE_FOLDER_PROPERTY = "net.belrovan.astro.catalogues";

    /** The resource folder of the shipped sample catalogues. */
    private static final String SAMPLE_FOLDER = "catalogues/";

    /** The date at which star positions are shown, i.e. to which proper motion moves them. */
    protected JulianDate epoch;

    /** The equinox of the chart's coordinates. */
    protected Epoch equinox;

    /** The chart centre, at the equinox of the chart. */
    private SkyPoint centre;

    /** The chart centre at equinox J2000.0, for the catalogues' radius test. */
    private SkyPoint centreJ2000;

    /** The chart radius in degrees. */
    private double radiusDegrees;

    /** The centre's RA in radians and the sine and cosine of its Dec. */
    private double ra0, sinDec0, cosDec0;

    /**
    * Creates a loader with no equinox, date or centre yet.
    */
    public StarChartLoader()
    {
    }

    /**
    * Gets the equinox of the chart's coordinates.
    * @return The equinox.
    */
    public Epoch getEquinox()
    {
        return equinox;
    }

    /**
    * Gets the date at which star positions are shown.
    * @return The date.
    */
    public JulianDate getEpoch()
    {
        return epoch;
    }

    /**
    * Sets the centre about which calculateChartCoordinates projects the stars.
    * @param centre The chart centre.
    * @param radiusDegrees The chart radius in degrees.
    */
    protected void initialiseChartCoordinates(SkyPoint centre, double radiusDegrees)
    {
        this.centre = centre;
        this.radiusDegrees = radiusDegrees;
        ra0 = Math.toRadians(centre.getRA().toDegrees());
        double dec0 = Math.toRadians(centre.getDec().toDegrees());
        sinDec0 = Math.sin(dec0);
        cosDec0 = Math.cos(dec0);
        centreJ2000 = new SkyPoint(centre.getRA(), centre.getDec(), centre.getEquinox());
        Epoch j2000 = new Epoch('J', 2000.0f);
        if(!j2000.equals(centre.getEquinox())) centreJ2000.changeEquinox(j2000);
    }

    /**
    * Sets the star's chart coordinates xdd and zdd from its position, which is first precessed
    * (in a copy) to the centre's equinox if it refers to another.
    * @param star The star, which must have a position.
    */
    protected void calculateChartCoordinates(Star star)
    {
        SkyPoint position = star.getPosition();
        if(!position.getEquinox().equals(centre.getEquinox()))
        {
            position = new SkyPoint(position.getRA(), position.getDec(), position.getEquinox());
            position.changeEquinox(centre.getEquinox());
        }
        double dRA = Math.toRadians(position.getRA().toDegrees()) - ra0;
        double dec = Math.toRadians(position.getDec().toDegrees());
        star.xdd = -Math.cos(dec) * Math.sin(dRA);
        star.zdd = Math.sin(dec)*cosDec0 - Math.cos(dec)*sinDec0*Math.cos(dRA);
    }

    /**
    * Moves a catalogue position (equinox J2000.0, ICRS) by its proper motion from the catalogue's
    * epoch to this chart's date, and returns it precessed to the centre's equinox, or null when
    * it lies outside the chart radius.
    * @param raDeg The catalogue RA in degrees.
    * @param decDeg The catalogue Dec in degrees.
    * @param pm The proper motion (RA not multiplied by cos Dec).
    * @param catalogueEpoch The Julian date of the catalogue position.
    * @return The position on the chart's equinox at its date, or null if outside the radius.
    */
    protected SkyPoint positionOnChart(double raDeg, double decDeg, ProperMotion pm,
      double catalogueEpoch)
    {
        double years = (epoch.getJulianDay() - catalogueEpoch) / 365.25;
        RA ra = new RA(raDeg + years*pm.getPmRA_arcsecPerYr()/3600.0);
        Dec dec = new Dec(decDeg + years*pm.getPmDec_arcsecPerYr()/3600.0);
        SkyPoint position = new SkyPoint(ra, dec, centreJ2000.getEquinox());
        if(position.separation(centreJ2000) > radiusDegrees) return null;
        if(!position.getEquinox().equals(centre.getEquinox())) position.changeEquinox(centre.getEquinox());
        return position;
    }

    /**
    * Opens a catalogue file from the folder that the catalogue setting names, or from the shipped
    * sample when that setting is not given.
    * @param fileName The file name, e.g. "hip_main.dat".
    * @return A reader of the file.
    * @throws IOException If the file cannot be opened.
    */
    protected static BufferedReader openCatalogue(String fileName) throws IOException
    {
        InputStream in;
        String folder = System.getProperty(CATALOGUE_FOLDER_PROPERTY);
        if(null != folder && folder.length() > 0)
        {
            in = new FileInputStream(new File(folder, fileName));
        }
        else
        {
            in = StarChartLoader.class.getClassLoader().getResourceAsStream(SAMPLE_FOLDER + fileName);
            if(null == in) throw new IOException("No sample catalogue " + SAMPLE_FOLDER + fileName);
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
    }

    /**
    * Reads a number from a catalogue field; a blank field gives 0, as the catalogues leave
    * unknown values blank.
    * @param field The field.
    * @return The number, 0 for a blank field.
    * @throws NumberFormatException If the field holds something other than a number.
    */
    protected static double number(String field)
    {
        String text = field.trim();
        if(text.length() == 0) return 0.0;
        return Double.parseDouble(text);
    }
}
