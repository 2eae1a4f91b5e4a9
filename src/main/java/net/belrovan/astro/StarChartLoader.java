package net.belrovan.astro;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.belrovan.Util;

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

    /** A catalogue's file name and name, the Julian date of its positions and its fields a line. */
    private String fileName, catalogue;
    private double catalogueEpoch;
    private int nFields;

    /**
    * Creates a loader with no equinox, date or centre yet.
    */
    public StarChartLoader()
    {
    }

    /**
    * Creates a loader of a catalogue file.
    * @param fileName The file name, e.g. "hip_main.dat".
    * @param catalogue The catalogue's name, for messages.
    * @param catalogueEpoch The Julian date of the catalogue positions.
    * @param nFields The number of fields a line must have to be read.
    */
    protected StarChartLoader(String fileName, String catalogue, double catalogueEpoch, int nFields)
    {
        this.fileName = fileName;
        this.catalogue = catalogue;
        this.catalogueEpoch = catalogueEpoch;
        this.nFields = nFields;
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
        // The centre's RA and the sine and cosine of its Dec are worked out once per centre.
        // Projecting each star then needs no trigonometry on the centre.
        ra0 = Math.toRadians(centre.getRA().toDegrees());
        double dec0 = Math.toRadians(centre.getDec().toDegrees());
        sinDec0 = Math.sin(dec0);
        cosDec0 = Math.cos(dec0);
        // This is a copy, so changing its equinox leaves the caller's centre as it was.
        centreJ2000 = new SkyPoint(centre.getRA(), centre.getDec(), centre.getEquinox());
        Epoch j2000 = new Epoch('J', 2000.0f);
        // Catalogue positions are at J2000.0. Holding the centre at that equinox lets newStar test
        // the radius before precessing any star.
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
        // The copy keeps the star's stored position at its own equinox.
        if(!position.getEquinox().equals(centre.getEquinox()))
        {
            position = new SkyPoint(position.getRA(), position.getDec(), position.getEquinox());
            position.changeEquinox(centre.getEquinox());
        }
        double dRA = Math.toRadians(position.getRA().toDegrees()) - ra0;
        double dec = Math.toRadians(position.getDec().toDegrees());
        // The minus sign puts east on the left. For example, with the centre at RA 0°, Dec 0°, a
        // star at RA 10°, Dec 0° gets xdd = -sin 10° ≈ -0.174 and zdd = 0.
        star.xdd = -Math.cos(dec) * Math.sin(dRA);
        // For a star on the centre's meridian (dRA = 0), this reduces to sin(dec - dec0). A star r
        // degrees north of the centre is therefore sin r up.
        star.zdd = Math.sin(dec)*cosDec0 - Math.cos(dec)*sinDec0*Math.cos(dRA);
    }

    /**
    * Creates a star from a catalogue position (equinox J2000.0, ICRS) and proper motion, moved
    * from the catalogue's epoch to this chart's date and precessed to the centre's equinox.
    * @param raField The RA in degrees.
    * @param decField The Dec in degrees.
    * @param pmRAField The proper motion in RA times cos Dec, in mas/yr.
    * @param pmDecField The proper motion in Dec, in mas/yr.
    * @return The star with its position and proper motion, or null if outside the chart radius.
    */
    protected Star newStar(String raField, String decField, String pmRAField, String pmDecField)
    {
        double decDeg = number(decField);
        // The catalogue gives the RA motion times cos Dec, in mas/yr. Dividing by 1000 gives
        // arcsec/yr, and dividing by cos Dec gives motion in RA itself. For example, 100 mas/yr at
        // Dec 60° gives 0.2 arcsec/yr in RA.
        ProperMotion pm = new ProperMotion(number(pmRAField)/1000.0/Math.cos(Math.toRadians(decDeg)),
          number(pmDecField)/1000.0);
        // This counts Julian years of 365.25 days. For example, 3652.5 days after the catalogue
        // epoch is 10 years.
        double years = (epoch.getJulianDay() - catalogueEpoch) / 365.25;
        // Dividing by 3600 turns arcseconds into degrees, the unit of the RA field.
        RA ra = new RA(number(raField) + years*pm.getPmRA_arcsecPerYr()/3600.0);
        Dec dec = new Dec(decDeg + years*pm.getPmDec_arcsecPerYr()/3600.0);
        SkyPoint position = new SkyPoint(ra, dec, centreJ2000.getEquinox());
        // The radius test uses the moved position against the J2000.0 centre. Stars outside the
        // chart are dropped before any precession is spent on them.
        if(position.separation(centreJ2000) > radiusDegrees) return null;
        if(!position.getEquinox().equals(centre.getEquinox())) position.changeEquinox(centre.getEquinox());
        Star star = new Star();
        star.setPosition(position);
        star.setProperMotion(pm);
        return star;
    }

    /**
    * Adds to a list the catalogue's stars within a radius of a centre, moved by proper motion to
    * a date and precessed to the centre's equinox, with their chart coordinates. Each line with
    * enough fields is read by readStar.
    * @param stars The list to add the stars to.
    * @param map The stars already loaded by HIP number.
    * @param centre The centre of the chart.
    * @param date The date for proper motion.
    * @param radiusDegrees The radius in degrees.
    */
    public void load(List<Star> stars, Map<String, Star> map, SkyPoint centre, JulianDate date,
      double radiusDegrees)
    {
        // The date and equinox must be set before reading, because newStar uses epoch for every
        // line.
        epoch = date;
        equinox = centre.getEquinox();
        // This must come before the file is read: newStar and calculateChartCoordinates rely on
        // the centre fields it sets.
        initialiseChartCoordinates(centre, radiusDegrees);
        // The try-with-resources closes the reader however reading ends.
        try(BufferedReader input = openCatalogue(fileName))
        {
            String line;
            while(null != (line = input.readLine()))
            {
                // The limit -1 keeps trailing empty fields. A line whose last fields are blank
                // still has all its fields and is not skipped.
                String[] f = line.split("\\|", -1);
                // Shorter lines, such as blank ones, are skipped without a warning.
                if(f.length < nFields) continue;
                try
                {
                    Star star = readStar(f, map);
                    if(null == star) continue;
                    calculateChartCoordinates(star);
                    stars.add(star);
                }
                catch(RuntimeException e)
                {
                    // A line that fails to parse or is too short for readStar is logged and
                    // skipped, and reading goes on. Stars already added stay in the list.
                    Util.logWarning("{0}: bad line {1}", catalogue, line);
                }
            }
        }
        catch(IOException e)
        {
            Util.logWarning(e.toString());
            // Failing to open the file lands here too. Any stars read before the error are kept.
            Util.warning("Error", "Could not read the {0} catalogue {1}", catalogue, fileName);
        }
    }

    /**
    * Reads a star from the fields of a catalogue line; each catalogue reads its own.
    * @param f The line's fields, split at '|', at least as many as the catalogue has.
    * @param map The stars already loaded by HIP number.
    * @return The star, or null if the line gives none within the chart radius.
    */
    protected Star readStar(String[] f, Map<String, Star> map)
    {
        // The base class gives no star, so a loader without a catalogue of its own adds nothing.
        return null;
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
        // An empty property counts the same as an unset one.
        if(null != folder && folder.length() > 0)
        {
            in = new FileInputStream(new File(folder, fileName));
        }
        else
        {
            in = StarChartLoader.class.getClassLoader().getResourceAsStream(SAMPLE_FOLDER + fileName);
            // getResourceAsStream returns null rather than throwing for a missing resource.
            // Turning that into an IOException sends it to the handler in load.
            if(null == in) throw new IOException("No sample catalogue " + SAMPLE_FOLDER + fileName);
        }
        // Catalogue files are read as US-ASCII.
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
        // Trimming lets space-padded fields parse. A blank proper motion therefore reads as none.
        if(text.length() == 0) return 0.0;
        return Double.parseDouble(text);
    }
}
