/*
 * Builds star charts as grey images and loads, merges and saves them. Stars come from a remote
 * cone search, the local catalogue files, an HTML table or chart XML. Once stars are found, the
 * constructors give each star chart coordinates about the centre, set the pixel scales and call
 * createFrame, so building a chart also displays it. drawStars turns the stars into summed
 * Gaussian spots, with optional boxes and centre marks. Chart size and star radius are static: the
 * dialogue's create action sets them before building, so every later chart, loaded or merged, uses
 * them. saveAsXML writes the layout that ChartSaxHandler reads back, and a clicked star is kept in
 * static fields shared by all charts.
 */
package net.belrovan.astro;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileFilter;

import net.belrovan.AbstractDialogue;
import net.belrovan.Angle;
import net.belrovan.FileIO;
import net.belrovan.FileIOChartFilter;
import net.belrovan.Gaussian;
import net.belrovan.Length;
import net.belrovan.Maths;
import net.belrovan.image.Timer;
import net.belrovan.Util;
import net.belrovan.grip.DefaultMeasurementHandler;
import net.belrovan.grip.DrawingMode;
import net.belrovan.grip.GRIP;
import net.belrovan.grip.GlassPane;
import net.belrovan.grip.HelpMenu;
import net.belrovan.grip.ImFrame;
import net.belrovan.grip.ImPane;
import net.belrovan.grip.StarChartFrame;
import net.belrovan.image.Calibration;
import net.belrovan.image.Image;
import net.belrovan.image.Image8or16Base;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
* Plots star charts from catalogue data and loads and saves them.
*/

public class StarChart extends StarChartLoader
{
    /** The chart width in pixels. */
    private static int chartWidth = 700;

    /** The chart height in pixels. */
    private static int chartHeight = 700;

    /** The most recently used star radius. */
    private static int starRadius = 3;

    /**
     * Brightest and faintest magnitudes of this chart's stars, overwritten by findMagnitudeRange
     * on each draw. drawStars subtracts minMagnitude from every star, so the brightest sits at
     * index 0 of the boost table and gets the full star radius.
     */
    private double minMagnitude = 0.0;
    private double maxMagnitude = 18.0;

    /** The largest plotted star radius in pixels. */
    public static final int STAR_SIZE = 10;

    /** The SkyPoint at the centre of this chart. */
    private SkyPoint plotCentre;

    /** The radius of this chart in degrees. */
    private double fieldRadius = 1.0;

    /** Scale factors from chart coordinates to pixels. */
    private double xScale;
    /**
     * Both scales are the chart size divided by 2·sin(fieldRadius), so they differ only when the
     * chart is not square. A 0.5-degree radius on 700 pixels gives 700 / 0.017453, about 40,108.
     */
    private double yScale;

    /**
     * Stars plotted on this chart. Each gets chart coordinates from calculateChartCoordinates and
     * a plot point from drawStars, which the box drawing and findNearestStar read back later.
     */
    private List<Star> stars;

    /** The user may select one star for subsequent use. */
    private static Star selectedStar = null;

    /** The user may select one star for subsequent use. */
    private static StarChart sourceOfSelectedStar = null;

    /**
     * Finds the first run of text that follows a '>' and ends at a closing tag, allowing a
     * superscript element in between; group 1 is that text. For '
     * ALIGN=RIGHT>11.2<SUP>B</SUP></TD>' group 1 is '11.2'. The tags are in capitals because
     * loadFromHTML upper-cases the whole file first.
     */
    private static final Pattern CELL_PATTERN = Pattern.compile(">([^><]+)(<SUP>.*</SUP>)?</");

    /**
    * Gets the star list.
    * @return The star list.
    */
    public List<Star> getStars()
    {
        // Returns the list itself, not a copy, so changes made by a caller are seen by drawing,
        // saving and merging.
        return stars;
    }

    /**
    * Gets the previously selected star, if any (returns null otherwise).
    * @return The selected star.
    */
    public static Star getSelectedStar()
    {
        // Null until showNearestStarData first finds a star; one value is shared by every chart in
        // the program.
        return selectedStar;
    }

    /**
    * Gets StarChart associated with the previously selected star, if any (returns null otherwise).
    * @return The StarChart containing the selected star.
    */
    public static StarChart getSourceOfSelectedStar()
    {
        return sourceOfSelectedStar;
    }

    /**
    * Creates a dialogue for creating star charts.
    */
    public static void createChart()
    {
        // The StarChart made here gets no stars, scales or frame. Its constructor only opens a
        // StarChartDialogue, and the dialogue's create action builds the real chart.
        new StarChart();
    }

    /**
     * Same as createChart(), with the dialogue given parent as its owner frame.
     */
    public static void createChart(Frame parent)
    {
        new StarChart(parent);
    }

    private StarChart()
    {
        new StarChartDialogue();
    }

    private StarChart(Frame parent)
    {
        new StarChartDialogue(parent);
    }

    /**
    * Creates a chart with the specified parameters, displayed on an ImFrame.
    */
    public StarChart(String title, RA ra, Dec dec, Epoch epoch, JulianDate date,
      double fieldWidth, StarChartSource source)
    {
        // Delegates with both markVariability and markCentre set to true.
        this(title, ra, dec, epoch, date, fieldWidth, true, true, source);
    }

    /**
    * Creates a chart with the specified parameters, displayed on an ImFrame.
    */
    public StarChart(String title, RA ra, Dec dec, Epoch epoch, JulianDate date,
      double fieldWidth, boolean markVariability, boolean markCentre, StarChartSource source)
    {
        //---Load the data

        plotCentre = new SkyPoint(ra, dec, epoch);
        // fieldWidth is the full width across the chart and fieldRadius is half of it, so a width
        // of 1 degree gives 0.5.
        fieldRadius = 0.5 * fieldWidth;
        // equinox and epoch are inherited fields. The equinox goes with the coordinates, and the
        // date is what the local catalogue loaders are given below.
        this.equinox = epoch;
        this.epoch = date;

        // Remote sources are tried first. A null result from either gateway, or the LOCAL_FILES
        // choice (which matches neither branch), leaves stars null and falls back to the local
        // files. A remote list that is empty but not null gets no fallback, and the chart then
        // ends with the no-stars warning.
        if(source == StarChartSource.SIMBAD)
        {
            stars = SimbadGateway.getInstance().searchCone(plotCentre, fieldRadius, null, null);
        }
        else if(source == StarChartSource.ASTROGRID)
        {
            // The cone radius is multiplied by √2 so the circle reaches the corners of the square
            // field. A 1-degree radius searches about 1.414 degrees.
            stars = AstroGridGateway.getInstance().searchCone(plotCentre, fieldRadius*Math.sqrt(2.0));
        }

        if(null == stars) // No data loaded yet - use local files
        {
            stars = new ArrayList<Star>();
            Timer timer = new Timer("Loading star data", null);
            // One map is shared by the Hipparcos and Tycho loads, so the second load sees what the
            // first put in it. 10000 is only its initial capacity.
            HashMap map = new HashMap(10000);
            // Hipparcos runs before Tycho. Both append to the same list and are given the centre,
            // the date and the radius.
            new Hipparcos().load(stars, map, plotCentre, this.epoch, fieldRadius);
            new Tycho().load(stars, map, plotCentre, this.epoch, fieldRadius);

            //---Remove any stars at the coordinate origin
            for(int i=stars.size()-1; i>=0; i--)
            {
                Star star = stars.get(i);
                SkyPoint position = star.getPosition();
                // A star counts as at the origin when both RA and Dec are within 1e-4 degree of
                // zero, about 0.36 arcsecond. The loop runs from the end, so removing index i does
                // not shift any star still to be checked.
                if( Math.abs(position.getRA().toDegrees()) < 1.0E-4
                 && Math.abs(position.getDec().toDegrees()) < 1.0E-4)
                {
                    stars.remove(i);

                    Util.logInfo("Removed star {0} from list", star.getId());
                }
            }
            // The timer covers only the local loading, not a remote search.
            timer.stop();
        }

        // Whatever the source, each star's chart coordinates are calculated about this centre.
        initialiseChartCoordinates(plotCentre, fieldRadius);
        // Chart coordinates must exist before drawStars, which scales star.xdd and star.zdd into
        // pixels.
        for(Star star : stars) calculateChartCoordinates(star);

        //---Display the chart
        if(0 == stars.size())
        {
            // With no stars there is only the warning: no names, scales or frame, and the object
            // is left unused.
            Util.warning("Sorry", "No stars found");
        }
        else
        {
            //---Add common names of famous stars
            try
            {
                Properties hipNames = new Properties();
                // The names file comes from the system class path. A missing file is turned into
                // FileNotFoundException so the same catch logs it, and the chart is still drawn
                // without common names.
                InputStream names = ClassLoader.getSystemResourceAsStream("hip_names.properties");
                if(null == names) throw new FileNotFoundException("hip_names.properties");
                hipNames.load(names);
                for(Star star : stars)
                {
                    // Keys are Hipparcos ids with spaces trimmed. getHipparcosId must not return
                    // null, since trim is called on it. Stars without an entry keep their existing
                    // common id.
                    String name = hipNames.getProperty(star.getHipparcosId().trim());
                    if(null != name) star.setCommonId(name);
                }
            }
            catch(IOException e)
            {
                Util.logInfo("Could not load hip_names.properties");
            }

            double radians = StrictMath.toRadians(fieldRadius);
            // 2·sin(fieldRadius) is the chord across the whole field on a unit sphere. Dividing
            // the chart size by it maps that span onto the full width and height.
            double sRadius = 2.0 * StrictMath.sin(radians);
            xScale = chartWidth / sRadius;
            yScale = chartHeight / sRadius;
            // The return value is not used. Passing showStarData as true means stars that have
            // other identifiers get boxes.
            createFrame(title, plotCentre, fieldRadius, true, markVariability, markCentre);
    }
    }

    //---Creates a chart from a given list of stars
    private StarChart(String title, RA ra, Dec dec, Epoch equinox, JulianDate epoch,
      double fieldWidth, boolean markVariability, boolean markCentre, List<Star> stars)
    {
        // Used by mergeCharts, loadFromHTML and ChartSaxHandler with stars already gathered.
        // Unlike the public constructor, it loads nothing, adds no common names, and does not test
        // for an empty list before drawing.
        fieldRadius = 0.5*fieldWidth;
        plotCentre = new SkyPoint(ra, dec, equinox);
        this.equinox = equinox;
        this.epoch = epoch;

        initialiseChartCoordinates(plotCentre, fieldRadius);

        // The caller's list is kept as is. Its Star objects get their chart coordinates
        // recalculated about this centre, replacing any values from an earlier chart.
        this.stars = stars;
        for(Star star : this.stars)
        {
            calculateChartCoordinates(star);
        }

        // Same scale rule as the public constructor. It must come before createFrame, which draws
        // with xScale and yScale.
        double radians = StrictMath.toRadians(fieldRadius);
        double sRadius = 2.0 * StrictMath.sin(radians);
        xScale = chartWidth / sRadius;
        yScale = chartHeight / sRadius;
        createFrame(title, plotCentre, fieldRadius, true, markVariability, markCentre);
    }

    /**
    * Creates a frame showing the stars with Gaussian profiles.
    */
    private StarChartFrame createFrame(String title, SkyPoint plotCentre,
      double fieldRadius, boolean showStarData, boolean markVariability, boolean markCentre)
    {
        // A null title is built from the field radius and the centre's RA, Dec and equinox in
        // their toString forms.
        if(null == title)
        {
            title = fieldRadius + " degrees around " + plotCentre.getRA().toString() + ", "
              + plotCentre.getDec().toString() + " (" + plotCentre.getEquinox().toString() + ").";
        }

        // The frame is created at the current static chart size and given this chart.
        StarChartFrame frame = new StarChartFrame(title, chartWidth, chartHeight, this);
        frame.setCursor(GRIP.GRIP_WAIT_CURSOR);

        Image image = frame.getImage();
        // drawStars casts to Image8or16Base to reach the BufferedImage, so any other image type is
        // refused here. The method then returns null and nothing is drawn.
        if(!(image instanceof Image8or16Base))
        {
            Util.warning(frame, "Error", "Star chart is not an 8- or 16-bit image");
            return null;
        }

        // 2*fieldRadius is the full field, and the scale is per pixel.
        // On 700 pixels, a radius of 3 degrees gives 6/700, about 0.00857 degree, and a radius of
        // 0.5 degrees gives 60/700, about 0.0857 arcminute. The units switch at a radius of 2
        // degrees, which is a 4-degree field.
        if(fieldRadius >= 2.0) // Calibrate in degrees
        {
            Calibration.Units units = new Calibration.Units(Length.Units.PIXEL, Angle.Units.DEGREES);
            image.setCalibration(new Calibration(units, 2.0*fieldRadius/chartWidth));
        }
        else // Calibrate in arc minutes
        {
            Calibration.Units units = new Calibration.Units(Length.Units.PIXEL, Angle.Units.ARCMINUTES);
            image.setCalibration(new Calibration(units, 2.0*fieldRadius*60.0/chartWidth));
        }

        // The timer measures only the plotting, labelled with the number of stars.
        Timer timer = new Timer("Plotting " + stars.size() + " stars", null);
        drawStars(image, showStarData, markVariability, markCentre);
        timer.stop();

        // The frame is redisplayed after drawing so it shows the pixels just written.
        frame.redisplay();
        frame.setCursor(frame.IMFRAME_DEFAULT_CURSOR);

        return frame;
    }

    /**
    * Creates an image pane showing the stars with Gaussian profiles.
    */
    private ImPane createPane(SkyPoint plotCentre, double fieldRadius,
      boolean showStarData, boolean markVariability, boolean markCentre)
    {
        // Makes the same picture as createFrame but on a bare ImPane with a star-chart glass pane.
        // There is no title, cursor change or redisplay, and the pane is returned without being
        // shown.
        GlassPane glassPane = new GlassPane(DrawingMode.STAR_CHART, null, new DefaultMeasurementHandler());
        ImPane pane = new ImPane(null, chartWidth, chartHeight, glassPane);

        Image image = pane.getImage();
        if(!(image instanceof Image8or16Base))
        {
            Util.warning(pane, "Error", "Star chart is not an 8- or 16-bit image");
            return null;
        }

        // Same degree/arcminute cut at a 2-degree radius as createFrame. A 1.5-degree radius on
        // 700 pixels gives 3 × 60 / 700, about 0.257 arcminute per pixel.
        if(fieldRadius >= 2.0) // Calibrate in degrees
        {
            Calibration.Units units = new Calibration.Units(Length.Units.PIXEL, Angle.Units.DEGREES);
            image.setCalibration(new Calibration(units, 2.0*fieldRadius/chartWidth));
        }
        else // Calibrate in arc minutes
        {
            Calibration.Units units = new Calibration.Units(Length.Units.PIXEL, Angle.Units.ARCMINUTES);
            image.setCalibration(new Calibration(units, 2.0*fieldRadius*60.0/chartWidth));
        }

        Timer timer = new Timer("Plotting " + stars.size() + " stars", null);
        drawStars(image, showStarData, markVariability, markCentre);
        timer.stop();

        return pane;
    }

    /**
    * Draws stars and markers on an existing image.
    */
    private void drawStars(Image image, boolean showStarData, boolean markVariability, boolean markCentre)
    {
        // The image must be an Image8or16Base; both callers check this before calling.
        BufferedImage bufferedImage = ((Image8or16Base)image).getBufferedImage();
        int width = bufferedImage.getWidth();
        int xCentre = width / 2;
        int height = bufferedImage.getHeight();
        int yCentre = height / 2;
        // bands and whiteLevel are read from the image, so the same code draws on one-band and
        // multi-band images with the top level as the limit.
        int bands = Image8or16Base.getNBands(bufferedImage);
        int whiteLevel = Image8or16Base.getMaxLevel(bufferedImage);
        // One pixel's band values, reused for every read and write below.
        int[] data = new int[bands];

        WritableRaster raster = bufferedImage.getRaster();
        Point point;
        double[][] profile;

        int row, col, rx, ry, rc, pixel;
        double xd, yd;
        double magnitude;
        double magBoost;
        double magBoosts[];
        int radius;
        // findMagnitudeRange must run first. It sets minMagnitude and maxMagnitude, which
        // getMagnitudeFactors and the per-star offset below both use.
        double magRange = findMagnitudeRange();

        //---Brightness factor for each whole magnitude step
        magBoosts = getMagnitudeFactors();

        //---Plot stars
        for(Star star : stars)
        {
            // xdd and zdd, set by calculateChartCoordinates, become pixel offsets from the image
            // centre. The row subtracts because image rows grow downward, so a positive zdd plots
            // above the centre.
            xd = star.xdd * xScale;
            yd = star.zdd * yScale;
            col = (int)Math.round(xCentre + xd);
            row = (int)Math.round(yCentre - yd);
            // The plot point is stored even for stars that land off the image. findNearestStar and
            // the boxes rely on it.
            star.setPlotPoint(new Point(col, row));

            //---Get the magnitude of this star and the corresponding boost factor (<=1)
            magnitude = star.getMagnitude().getValue() - minMagnitude;
            // The offset from the brightest star lies between 0 and the range, so its whole part
            // indexes the factors. A star 3.7 magnitudes fainter than the brightest uses
            // magBoosts[3].
            magBoost = magBoosts[(int)(magnitude)];
            //---Linear scaling of visible radius with apparent magnitude, from the dialogue's star
            // radius for the brightest star down to 1 pixel for the faintest
            radius = starRadius - (int)((starRadius - 1)*magnitude/magRange);
            // With starRadius 5 and a 10-magnitude range, the brightest star gets 5, a star at
            // offset 5 gets 5 - (int)(4·5/10) = 3, and the faintest gets 1. If every star shares
            // one magnitude, 0.0/0.0 is NaN, the int cast makes it 0, and every star gets the full
            // radius.
            profile = calculateStarProfile(whiteLevel, radius);

            // From here xd and yd are reused as profile indices, counting 0..2·radius across the
            // square while rx and ry walk the pixels. Pixels outside the image are skipped, so
            // stars at the edge are clipped, not shifted.
            for(ry=row-radius, yd=0; ry<=row+radius; ry++, yd++)
            {
                if(ry >= 0 && ry < height)
                {
                    for(rx=col-radius, xd=0; rx<=col+radius; rx++, xd++)
                    {
                        if(rx >= 0 && rx < width)
                        {
                            // Adds to the existing values, so overlapping stars sum, up to the
                            // white level. Every band gets the same amount, so stars come out grey.
                            raster.getPixel(rx, ry, data);
                                // The Gaussian value is scaled by the magnitude factor and then
                                // truncated. A factor of 0.6 gives a faint star 60% of what the
                                // same profile gives at full boost.
                                pixel = (int)(profile[(int)xd][(int)yd]*magBoost);
                                for(int i=0; i<bands; i++) data[i] = Math.min(data[i] + pixel, whiteLevel);
                                raster.setPixel(rx, ry, data);
                        }
                    }
                }
            }
        }

        //---Draw boxes around stars that have other identifiers
        if(showStarData)
        {
            // Only band 0 is lit and the other bands are cleared. On a one-band image the clearing
            // loop does nothing, and the box is simply at the white level.
            data[0] = whiteLevel;
            for(int i=1; i<bands; i++) data[i] = 0;
            for(Star star : stars)
            {
                String id = star.getOtherId();
                if(null != id && 0 < id.length())
                {
                    point = star.getPlotPoint();
                    col = point.x;
                    row = point.y;
                    // Every box, here and for variables below, has the dialogue's star radius as
                    // its half-size: the radius of the brightest star, so it surrounds any star.
                    for(rc=col-starRadius; rc<=col+starRadius; rc++)
                    {
                        if(rc >= 0 && rc < width)
                        {
                            ry = row - starRadius;
                            // Top and bottom edges of the box. Each edge pixel is checked against
                            // the image, so a star near the border gets a partial box.
                            if(ry >= 0 && ry < height) raster.setPixel(rc, ry, data);
                            ry = row + starRadius;
                            if(ry >= 0 && ry < height) raster.setPixel(rc, ry, data);
                        }
                    }
                    for(ry=row-starRadius; ry<=row+starRadius; ry++)
                    {
                        if(ry >= 0 && ry < height)
                        {
                            rc = col - starRadius;
                            // Left and right edges, with the same clipping; corner pixels are
                            // written by both loops.
                            if(rc >= 0 && rc < width) raster.setPixel(rc, ry, data);
                            rc = col + starRadius;
                            if(rc >= 0 && rc < width) raster.setPixel(rc, ry, data);
                        }
                    }
                }
            }
        }

        //---Draw boxes around variable stars
        if(markVariability)
        {
            // These are the same boxes as above. A star with both another identifier and a
            // variability gets one box, drawn twice.
            data[0] = whiteLevel;
            for(int i=1; i<bands; i++) data[i] = 0;
            for(Star star : stars)
            {
                Variability var = star.getVariability();
                // Stars with no variability set, or set to NONE, get no box.
                if(null != var && Variability.NONE != var)
                {
                    point = star.getPlotPoint();
                    col = point.x;
                    row = point.y;
                    for(rc=col-starRadius; rc<=col+starRadius; rc++)
                    {
                        if(rc >= 0 && rc < width)
                        {
                            ry = row - starRadius;
                            if(ry >= 0 && ry < height) raster.setPixel(rc, ry, data);
                            ry = row + starRadius;
                            if(ry >= 0 && ry < height) raster.setPixel(rc, ry, data);
                        }
                    }
                    for(ry=row-starRadius; ry<=row+starRadius; ry++)
                    {
                        if(ry >= 0 && ry < height)
                        {
                            rc = col - starRadius;
                            if(rc >= 0 && rc < width) raster.setPixel(rc, ry, data);
                            rc = col + starRadius;
                            if(rc >= 0 && rc < width) raster.setPixel(rc, ry, data);
                        }
                    }
                }
            }
        }


        //---Mark the centre with ticks at the edges and a cross in the middle
        if(markCentre)
        {
            // Draws ticks 4 pixels long at the edge midpoints and a cross reaching 4 pixels either
            // side of the centre. The cross has no bounds checks, so the image must be at least 9
            // pixels wide and high. Band 0 is set to the white level, so the marks stay red over
            // dark sky and do not wrap over bright stars.
            row = yCentre;
            // Left tick: columns 0..3 of the centre row. Each mark reads the pixel first, so only
            // band 0 changes and the other bands keep the sky or star values.
            for(col=0; col<4; col++)
            {
                raster.getPixel(col, row, data);
                data[0] = whiteLevel;
                raster.setPixel(col, row, data);
            }
            row = yCentre;
            for(col=xCentre-4; col<=xCentre+4; col++)
            {
                raster.getPixel(col, row, data);
                data[0] = whiteLevel;
                raster.setPixel(col, row, data);
            }
            row = yCentre;
            // Right tick: the last four columns, width-4 to width-1.
            for(col=width-4; col<width; col++)
            {
                raster.getPixel(col, row, data);
                data[0] = whiteLevel;
                raster.setPixel(col, row, data);
            }
            col = xCentre;
            // Top tick: rows 0..3 of the centre column.
            for(row=0; row<4; row++)
            {
                raster.getPixel(col, row, data);
                data[0] = whiteLevel;
                raster.setPixel(col, row, data);
            }
            col = xCentre;
            for(row=yCentre-4; row<=yCentre+4; row++)
            {
                raster.getPixel(col, row, data);
                data[0] = whiteLevel;
                raster.setPixel(col, row, data);
            }
            col = xCentre;
            // Bottom tick: the last four rows of the centre column.
            for(row=height-4; row<height; row++)
            {
                raster.getPixel(col, row, data);
                data[0] = whiteLevel;
                raster.setPixel(col, row, data);
            }
        }

        // Stretching comes last, once every star and mark has been written.
        image.autoStretch(true);
    }

    /**
    * Calculates a Gaussian star profile (sigma = radius/2) scaled to the white level.
    */

    private double[][] calculateStarProfile(int whiteLevel, int radius)
    {
        // The profile is square, 2·radius+1 on a side, so radius 3 gives 7×7 with the peak at
        // [3][3].
        double[][] profile = new double[2*radius+1][2*radius+1];
        Gaussian gauss = new Gaussian(0.0, radius/2.0f);
        for(int r=0, y=-radius; r<profile[0].length; r++, y++)
        {
            for(int c=0, x=-radius; c<profile.length; c++, x++)
            {
                // Each value is the product of the one-dimensional Gaussian at x and at y. Indices
                // are [column][row], the order drawStars reads them in.
                profile[c][r] = whiteLevel * gauss.calc(x) * gauss.calc(y);
            }
        }
        return profile;
    }

    //---Finds the minimum and maximum magnitudes and returns the range--------
    private double findMagnitudeRange()
    {
        // The first star sets both limits, so values from an earlier draw are replaced whenever
        // the list has stars. With an empty list both limits keep their previous values.
        boolean first = true;
        double magnitude;
        for(Star star : stars)
        {
            if(first)
            {
               minMagnitude = maxMagnitude = star.getMagnitude().getValue();
               first = false;
            }
            else      
            {
               magnitude = star.getMagnitude().getValue();

               // else-if is enough because min never exceeds max, so a value below min cannot also
               // be above max.
               if(magnitude < minMagnitude) minMagnitude = magnitude;
               else if(magnitude > maxMagnitude) maxMagnitude = magnitude;
            }
        }
        // Returns max minus min, for example 6.2 for magnitudes from 4.1 to 10.3.
        return maxMagnitude - minMagnitude;
    }

    //---Calculates brightness factors for each whole magnitude step from the brightest star--------
    private double[] getMagnitudeFactors()
    {
        // The range is rounded to the nearest whole magnitude. A range of 7.6 gives diff = 8 and
        // factors 1.0, 0.95, 0.90 ... 0.60 for i = 0..8; a range below 0.5 gives the one factor 1.
        int diff = (int)(maxMagnitude-minMagnitude+0.5);
        // One factor for each whole magnitude from 0 to diff inclusive.
        double[] factors = new double[diff+1];
        // Math.max(1, diff) keeps a diff of 0 from dividing by zero. That case yields the single
        // factor 1.
        for(int i=0; i<=diff; i++)  factors[i] = 1 - 0.4f*(i/(double)Math.max(1, diff));
        return factors;
    }

    /**
    * Selects the star nearest to the specified pixel and shows its data.
    */
    public void showNearestStarData(int x, int y)
    {
        // Selection is static: a single star across all charts, with this chart recorded as its
        // source.
        // A click farther than the chart width from every star leaves the selection as it was.
        Star star = findNearestStar(x, y);
        if(null == star) return;
        selectedStar = star;
        sourceOfSelectedStar = this;
        // The star's folded text is shown in a text area together with instructions on pasting it
        // onto a blob.
        Util.message("Star", new JTextArea(selectedStar.toFoldedString()
          + "\n\nThe selected star is now available so that if on a photo\nyou (1) segment stars (on the Levels menu) and (2) click on\na blob to magnify it, you can then (3) on the blob menu\npaste the star data, identifying the blob as this star and\nattaching to it all of the details shown above."));
    }

    /**
    * Finds the nearest star to the specified pixel.
    * @param x The x coordinate in pixels.
    * @param y The y coordinate in pixels.
    * @return The found star.
    */
    public Star findNearestStar(int x, int y)
    {
        // Starting at chartWidth limits the search, so only stars closer than that many pixels can
        // be found. An empty list returns null.
        double nearest = chartWidth;
        Star foundStar = null;
        Point point;

        //---Get nearest star
        int xDiff, yDiff;
        // Every star must already have a plot point from drawStars. When two distances are equal,
        // the earlier star in the list wins, because the test is strictly less-than.
        for(Star star : stars)
        {
            point = star.getPlotPoint();
            xDiff = point.x - x;
            yDiff = point.y - y;
            // Distance is Euclidean in pixels; offsets of 3 and 4 give 5.
            double distance = Math.sqrt(xDiff*xDiff + yDiff*yDiff);
            if(distance < nearest)
            {
                nearest = distance;
                foundStar = star;
            }
        }

        return foundStar;
    }

    /**
    * Merges star charts loaded from .chart files.
    * @param frames The list of ImFrames open in their own windows (can be null or zero-length).
    */
    public static void mergeCharts(List<StarChartFrame> frames)
    {
        FileFilter[] filters = new FileFilter[1];
        filters[0] = new FileIOChartFilter(1);
        // Nothing happens when the chooser returns null or no files.
        File[] files = FileIO.selectInputFiles("Select .chart files", null, filters);
        if(null != files && files.length > 0)
        {
            //---Load all the files
            List<Star> mergedList = new ArrayList<Star>();
            String chartName, band;
            RA ra;
            Dec dec;
            Epoch equinox = null;
            JulianDate epoch = null;
            double raD, decD;
            List<Double> raList = new ArrayList<Double>();
            List<Double> decList = new ArrayList<Double>();
            List<Magnitude> magnitudes;
            boolean newStar;

            // Each file goes through loadFromXML, which also builds and shows that file's chart.
            // Files that fail give null and are skipped.
            for(File file : files)
            {
                StarChart chart = loadFromXML(file.getPath());
                if(null != chart)
                {
                    // The equinox and date of the first chart that loads apply to the whole merge.
                    Epoch starChartEquinox = chart.getEquinox();
                    if(null == equinox) equinox = starChartEquinox; // First time through
                    JulianDate starChartEpoch = chart.getEpoch();
                    if(null == epoch) epoch = starChartEpoch;

                    // Each incoming star is compared with everything merged so far, including
                    // stars taken earlier from the same file.
                    for(Star mergingStar : chart.stars)
                    {
                        newStar = true;
                        nextStar:
                        for(Star mergedStar : mergedList)
                        {
                            String mergingCommonId = mergingStar.getCommonId();
                            String mergingHippId = mergingStar.getHipparcosId();
                            String mergingTychoId = mergingStar.getTychoId();
                            String mergingOtherId = mergingStar.getOtherId();
                            // Two stars match when any identifier is non-empty on the incoming
                            // star and equal on the merged one. Every id getter must return a
                            // non-null string, since length() and equals() are called on the
                            // values.
                            if((mergingCommonId.length() > 0 && mergedStar.getCommonId().equals(mergingCommonId))
                              || (mergingHippId.length() > 0 && mergedStar.getHipparcosId().equals(mergingHippId))
                              || (mergingTychoId.length() > 0 && mergedStar.getTychoId().equals(mergingTychoId))
                              || (mergingOtherId.length() > 0 && mergedStar.getOtherId().equals(mergingOtherId)))
                              {
                                 // A match keeps the merged star's position and fills only the
                                 // gaps. Missing ids are copied across, and magnitudes are added
                                 // only in bands the merged star lacks, so a V magnitude already
                                 // there is never replaced.
                                 newStar = false;

                                 //---Add any "new" identifiers to the "old" merged star ID's
                                 if(mergingCommonId.length() > 0 && mergedStar.getCommonId().length() == 0) mergedStar.setCommonId(mergingCommonId);
                                 if(mergingHippId.length() > 0 && mergedStar.getHipparcosId().length() == 0) mergedStar.setHipparcosId(mergingHippId);
                                 if(mergingTychoId.length() > 0 && mergedStar.getTychoId().length() == 0) mergedStar.setTychoId(mergingTychoId);
                                 if(mergingOtherId.length() > 0 && mergedStar.getOtherId().length() == 0) mergedStar.setOtherId(mergingOtherId);

                                 //---Add the new star's magnitudes in bands not previously saved
                                 magnitudes = mergingStar.getMagnitudes();
                                 for(Magnitude mag : magnitudes)
                                 {
                                    band = mag.getBandId();
                                    if(null == mergedStar.getMagnitude(band)) // If this is a new magnitude.
                                    {
                                        mergedStar.addMagnitude(mag);
                                    }
                                 }
                                 // Stops at the first match, so one incoming star updates at most
                                 // one merged star.
                                 break nextStar;
                              }
                        }

                        if(newStar) // which it is unless matched above
                        {
                            //---Convert all saved stars to the initial equinox of the first star chart
                            SkyPoint position = mergingStar.getPosition();
                            // New stars are converted in place to the first chart's equinox when
                            // theirs differs. Matched stars are not converted, since their
                            // position is not kept.
                            if(!position.getEquinox().equals(equinox))
                            {
                                position.changeEquinox(equinox);
                            }
                            mergingStar.setPosition(position);

                            //---Save positions for centring
                            raD = position.getRA().toDegrees();
                            // Only new stars add to raList and decList, which set the centre and
                            // the field of the merged chart.
                            raList.add(raD);
                            decD = position.getDec().toDegrees();
                            decList.add(decD);

                            //---Finally, add this as a completely new star
                            mergedList.add(mergingStar);
                        }
                    }
                }
            }

            //---Final charting
            chartName = "Merged chart";
            // Minimum and maximum RA and Dec across the new stars, used for the centre and extent
            // below.
            Maths.Statistics ras = Maths.angleStatistics(raList);
            Maths.Statistics decs = Maths.angleStatistics(decList);
            // The centre is midway between the smallest and largest RA and Dec, the RA wrapped into
            // 0..360 and the Dec into -180..180.
            ra = new RA(Maths.in360(0.5*(ras.min+ras.max)));
            dec = new Dec(Maths.in360(0.5*(decs.min+decs.max) + 180.0) - 180.0);

            //---Field width set so that the full extent in RA and Dec will be included
            double maxExtent;
            // Both spans are wrapped into 0..360 and the larger becomes the full field width. An
            // RA span of 2 degrees and a Dec span of 3 give a width of 3, which is a radius of
            // 1.5.
            raD = ras.max - ras.min;
            decD = decs.max - decs.min;
            raD = Maths.in360(raD);
            decD = Maths.in360(decD);
            if(raD > decD) maxExtent = raD;
            else maxExtent = decD;

            //---Create the chart...
            StarChart chart = new StarChart(chartName, ra, dec, equinox, epoch, maxExtent, true, true, mergedList);

            //---...and save it
            String path = FileIO.selectOutputFile("Save merged chart", null, filters, "merged.chart");
            // The merged chart is already displayed by its constructor; it is saved only if a path
            // is chosen.
            if(null != path) chart.saveAsXML(path, chartName);

            //---Close the charts
            if(null != frames && frames.size() > 0 && Util.confirm("Confirm","Close the charts again?"))
            {
                // Only the frames passed in are closed, and only after the user confirms.
                for(ImFrame frame : frames)
                {
                    frame.dispose();
                }
            }
        }
    }

    //---Load charts in other formats--------
    public static StarChart loadFromHTML(String fileName)
    {
        StarChart chart = null;
        BufferedReader input = null;
        try
        {
            File file = new File(fileName);
            input = new BufferedReader(new FileReader(file));

            // The whole file is read at once into an array sized from the file's length.
            char[] text = new char[(int)file.length()];
            input.read(text);
            input.close();

            // Upper-casing everything makes tag and header matching ignore case. This is why the
            // header names below are compared in capitals, and why ids taken from cells come out
            // in capitals.
            String html = new String(text).toUpperCase();

            //---Check contains content as would be expected from AAVSO chart
            if(-1 == html.indexOf("AAVSO"))
            {
                Util.warning("Error", "Could not find text \"AAVSO\" in file\n{0}", fileName);
                return null;
            }

            //---Get table
            int start = html.indexOf("<TABLE");
            if(-1 == start)
            {
                Util.warning("Error", "Could not find TABLE element in file\n{0}", fileName);
                return null;
            }

            // The end is searched for from start, so only the first table is used.
            int finish = html.indexOf("</TABLE>", start);
            if(-1 == finish)
            {
                Util.warning("Error", "Could not find end of TABLE element in file\n{0}", fileName);
                return null;
            }

            //---Parse the HTML
            String[] rows = html.substring(start, finish+"</TABLE>".length()).split("<TR>");
            int rowCount = 0;
            String cellContent;
            int length, aui, raColumn, decColumn, u, b, v, r, i;
            aui = -1;
            raColumn = decColumn = u = b = v = r = i = -1;
            SkyPoint position;
            double d1, d2, ra, dec, value;
            // All HTML data is taken as equinox 2000.0 with Julian date 2451545.0, the standard
            // J2000.0 epoch.
            Epoch equinox = new Epoch(2000.0f);
            JulianDate epoch = new JulianDate(2451545.0);
            List<Star> stars = new ArrayList<Star>();
            Star star;
            String chartName = "AAVSO chart";
            List<Double> raList = new ArrayList<Double>();
            List<Double> decList = new ArrayList<Double>();

            for(String row : rows)
            {
                String[] cells = row.split("<TD");
                // Only rows with more than three pieces count. The first such row is the header
                // and every later one is a star.
                if((length = cells.length) > 3)
                {
                    if(1 == ++rowCount) // Set column numbers
                    {
                        for(int c=0; c<length; c++)
                        {
                            cellContent = getCellContent(cells[c]);
                            // RA and DEC match by prefix, so headers with extra text after them
                            // still count. Band headers must match exactly, and a header that is
                            // absent leaves its index at -1, so that value is skipped.
                            if(cellContent.equals("AUID")) aui = c;
                            else if(cellContent.startsWith("RA")) raColumn = c;
                            else if(cellContent.startsWith("DEC")) decColumn = c;
                            else if(cellContent.equals("U")) u = c;
                            else if(cellContent.equals("B")) b = c;
                            else if(cellContent.equals("V")) v = c;
                            else if(cellContent.equals("RC")) r = c;
                            else if(cellContent.equals("IC")) i = c;
                        }
                    }
                    else // Extract row content
                    {
                        star = new Star();

                        // The identifier cell is stored as the other id, in capitals.
                        if(aui != -1) star.setOtherId(getCellContent(cells[aui]));

                        // A position is set only when both RA and Dec columns exist. Each is read
                        // from the bracketed decimal degrees by getDegrees.
                        if(raColumn != -1 && decColumn != -1)
                        {
                            ra = getDegrees(getCellContent(cells[raColumn]));
                            raList.add(ra);
                            dec = getDegrees(getCellContent(cells[decColumn]));
                            decList.add(dec);
                            position = new SkyPoint(new RA(ra), new Dec(dec), equinox);
                            star.setPosition(position);
                        }
                        if(u != -1)
                        {
                            value = getValue(getCellContent(cells[u]));
                            // Zero means absent here. getValue returns 0.0 for text that is not a
                            // number, so blank or dashed cells add no magnitude, and a real value
                            // of 0.0 is dropped in the same way.
                            if(value != 0.0) star.addMagnitude(new Magnitude((float)value, "U"));
                        }
                        if(b != -1)
                        {
                            value = getValue(getCellContent(cells[b]));
                            if(value != 0.0) star.addMagnitude(new Magnitude((float)value, "B"));
                        }
                        if(v != -1)
                        {
                            value = getValue(getCellContent(cells[v]));
                            if(value != 0.0) star.addMagnitude(new Magnitude((float)value, "V"));
                        }
                        if(r != -1)
                        {
                            value = getValue(getCellContent(cells[r]));
                            if(value != 0.0) star.addMagnitude(new Magnitude((float)value, "Rc"));
                        }
                        if(i != -1)
                        {
                            value = getValue(getCellContent(cells[i]));
                            if(value != 0.0) star.addMagnitude(new Magnitude((float)value, "Ic"));
                        }

                        // Every data row is added, even one with no position or magnitudes.
                        stars.add(star);
                    }
                }
            }

            // raList is empty when the header had no RA and Dec columns or no data rows followed.
            // Then no chart is made and null is returned.
            if(raList.isEmpty()) Util.warning("Sorry", "No star data found in file");
            else
            {
                //---Final charting
                Maths.Statistics raStats = Maths.angleStatistics(raList);
                Maths.Statistics decStats = Maths.angleStatistics(decList);
                // The centre is the midpoint of the extremes, found the same way as in
                // mergeCharts.
                RA raMid = new RA(Maths.in360(0.5*(raStats.min+raStats.max)));
                Dec decMid = new Dec(Maths.in360(0.5*(decStats.min+decStats.max) + 180.0) - 180.0);

                //---Field width set so that the full extent in RA and Dec will be included
                double maxExtent;
                // Field width is the larger wrapped span, as in mergeCharts.
                d1 = raStats.max - raStats.min;
                d2 = decStats.max - decStats.min;
                d1 = Maths.in360(d1);
                d2 = Maths.in360(d2);
                if(d1 > d2) maxExtent = d1;
                else        maxExtent = d2;

                //---Create the chart
                chart = new StarChart(chartName, raMid, decMid, equinox, epoch, maxExtent, true, true, stars);
            }
        }
        catch(FileNotFoundException e)
        {
            // Read errors are only logged, and the method returns null.
            Util.logWarning(e.toString());
        }
        catch(IOException e)
        {
            Util.logWarning(e.toString());
        }
        finally
        {
            try
            {
                // Closes the reader on every path.
                if(null != input) input.close();
            }
            catch(IOException e)
            {
                Util.logWarning(e.toString());
            }
        }

        return chart;
    }

/** Gets the content of an HTML <TD> element. */
private static String getCellContent(String s)
{
    try
    {
        Matcher matcher = CELL_PATTERN.matcher(s);
        // No match gives the empty string, which matches no header name and parses as no value.
        if(!matcher.find()) return "";
        return matcher.group(1);
    }
    catch(IllegalStateException e) // No match
    {
        Util.logWarning("No match");
    }
return "";
}

/** Extracts the decimal degrees given between "[" and "D]". */
private static double getDegrees(String s)
{
    // Takes the text between the first '[' and the first 'D]', so '12:34:56 [188.733D]' gives
    // 188.733. If either marker is missing the result is 0.0.
    int open = s.indexOf("[");
    int close = s.indexOf("D]");
    if(-1 == open || -1 == close) return 0.0;
return getValue(s.substring(open+1, close));
}

/** Extracts numeric value from a string that might carry extra information. */
private static double getValue(String s)
{
    // Everything from the first '(' on is dropped, so '11.20 (0.05)' becomes '11.20 '. parseDouble
    // accepts that because it ignores surrounding white space. Text that still fails to parse
    // gives 0.0.
    int open = s.indexOf("(");
    if(-1 != open) s = s.substring(0, open);
    try
    {
        return Double.parseDouble(s);
    }
    catch(NumberFormatException e)
    {
        // Not a number: treated as 0
    }
return 0.0;
}

//---Load charts in XML format--------
    /**
    * Loads a star chart from a file.
    * @param fileName The file name.
    * @return The loaded star chart (null on error).
    */
    public static StarChart loadFromXML(String fileName)
    {
        // try-with-resources closes the reader on every path, including the parse exceptions
        // caught below.
        try(FileReader file = new FileReader(fileName))
        {
            Timer timer = new Timer("Loading star chart data from "+fileName, null);
            InputSource inputSource = new InputSource(file);
            ChartSaxHandler saxHandler = new ChartSaxHandler();
            XMLReader reader = XMLReaderFactory.createXMLReader();
            // With namespaces off, qName holds each element name exactly as written, which is what
            // the handler's switch matches on.
            reader.setFeature("http://xml.org/sax/features/namespaces", false);
            reader.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
            // External general and parameter entities are not fetched, so only the file's own text
            // is parsed.
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setContentHandler(saxHandler);
            reader.parse(inputSource);
            timer.stop();
            // The chart is built inside the handler when the StarChart element ends. A document
            // that never reaches that end gives null here, with no warning.
            return saxHandler.getStarChart();
        }
        catch(SAXParseException e)
        {
            Util.logWarning("{0}[line {1}, col {2}]", e.toString(), e.getLineNumber(),
              e.getColumnNumber());
        }
        catch(SAXException e)
        {
            Util.logWarning(e.toString());
        }
        catch(FileNotFoundException e)
        {
            Util.logWarning(e.toString());
        }
        catch(IOException e)
        {
            Util.logWarning(e.toString());
        }

        // Reached only after an exception: each failure is logged, followed by one general warning
        // and a null result.
        Util.warning("Error", "Failed to load star chart data");
        return null;
    }

    /**
    * Saves a star chart to a file in XML format.
    * @param fileName The file name.
    * @param title The chart title.
    */
    public void saveAsXML(String fileName, String title)
    {
        Timer timer = new Timer("Saving star chart data in "+fileName, null);
        PrintWriter output = null;
        try
        {
            // PrintWriter(String) creates or truncates the file. Only this constructor can throw
            // here, because PrintWriter's print methods record errors instead of throwing them.
            output = new PrintWriter(fileName);
            output.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            output.println("<!-- Written by GRIP v18.3.3 from www.imageapp.example -->");
            // The body comes from toXML, whose layout ChartSaxHandler reads back.
            output.println(toXML(title).toString());
            output.close();
            timer.stop();
        }
        catch(IOException e)
        {
            Util.logWarning(e.toString());
            Util.warning("Error", "Failed to save star chart data");
        }
        finally
        {
            // Closes on every path; closing a PrintWriter that is already closed has no effect.
            if(null != output) output.close();
        }
    }

    /**
    * Writes star chart in XML.
    * @param title The chart title.
    */
    public StringBuffer toXML(String title)
    {
        // The saved Radius is half the field width, and loading doubles it back, so a chart 1
        // degree wide saves 0.5 and reloads with width 1.0.
        StringBuffer buffer = new StringBuffer();

        buffer.append("<StarChart>\n");

        buffer.append("\t<Chart>"); //---Title
            buffer.append(Star.escape(title));
        buffer.append("</Chart>\n");

        buffer.append("\t<Centre>"); //---Centre
            // The centre is written by SkyPoint.toXML. The handler rebuilds it from the RA, Dec
            // and Epoch read inside Centre.
            buffer.append(plotCentre.toXML());
        buffer.append("</Centre>\n");

        buffer.append("\t<Radius>"); //---Radius
            buffer.append(fieldRadius);
        buffer.append("</Radius>\n");

        // Each star writes its own element, indented by one tab.
        for(Star star : stars) buffer.append(star.toXML("\t"));

        buffer.append("</StarChart>");

        return buffer;
    }

//*********************************************************************
//                            DIALOGUE CLASS                          *
//*********************************************************************

    /**
    * Creates a dialogue for creating star charts.
    */
    public static class StarChartDialogue extends AbstractDialogue implements ActionListener
    {
        //---Java objects & variables
        private JLabel nameLabel = new JLabel("Name of object");
        private JTextField name = new JTextField(8);
        private JButton nameButton = new JButton("Get coordinates");
        private JLabel raLabel = new JLabel("RA (0h0m0s..23h59m59.99s)");
        private JTextField raH = new JTextField(8);
        private JLabel raHLabel = new JLabel(" h ");
        private JTextField raM = new JTextField(8);
        private JLabel raMLabel = new JLabel(" m ");
        private JTextField raS = new JTextField(8);
        private JLabel raSLabel = new JLabel(" s ");
        private JLabel decLabel = new JLabel("Dec (-90d0m0s..+90d0m0s)");
        private JTextField decD = new JTextField(8);
        private JLabel decDLabel = new JLabel(" d ");
        private JTextField decM = new JTextField(8);
        private JLabel decMLabel = new JLabel(" m ");
        private JTextField decS = new JTextField(8);
        private JLabel decSLabel = new JLabel(" s ");
        private JLabel equinoxLabel = new JLabel("Equinox (for coordinates)");
        /**
         * The order of these entries is the order of the index switch in the create action. Adding
         * or moving one means changing that switch as well.
         */
        private JComboBox<String> equinoxBox = new JComboBox<String>(new String[] { "B1950.0",
           "J2000.0", "J2010.0", "J2020.0", "J2030.0", "J2040.0", "J2050.0" });
        private JLabel epochLabel = new JLabel("Epoch (for proper motion)");
        /**
         * Starts empty; initialise sets it to 2012.0.
         */
        private JTextField epochField = new JTextField("", 8);
        private JLabel fieldLabel = new JLabel("Field width (positive)");
        /**
         * Field width starts at 1 degree. Minutes and seconds start blank, which count as zero.
         */
        private JTextField fieldD = new JTextField("1", 8);
        private JLabel fieldDLabel = new JLabel(" d ");
        private JTextField fieldM = new JTextField(8);
        private JLabel fieldMLabel = new JLabel(" m ");
        private JTextField fieldS = new JTextField(8);
        private JLabel fieldSLabel = new JLabel(" s ");
        private JLabel spacer1Label = new JLabel(" ");
        private JLabel spacer2Label = new JLabel(" ");
        private JLabel spacer3Label = new JLabel(" ");
        private JLabel spacer4Label = new JLabel(" ");
        private JLabel spacer5Label = new JLabel(" ");
        private JLabel spacer6Label = new JLabel(" ");
        private JLabel spacer7Label = new JLabel(" ");
        private JLabel spacer8Label = new JLabel(" ");
        private JLabel spacer9Label = new JLabel(" ");
        private JLabel note1Label = new JLabel("You can put decimals in any of the fields above.");
        private JLabel note2Label = new JLabel("Empty fields are considered to be 0.");
        private JLabel radiusLabel = new JLabel("Star radius (pixels) = Gaussian half width");
        /**
         * Starts from the static starRadius, the value last entered.
         */
        private JTextField radius = new JTextField("" + starRadius, 8);
        private JCheckBox variabilityCheck = new JCheckBox("Mark Hipparcos variables on chart", false);
        private JCheckBox centreMarkCheck = new JCheckBox("Mark centre of chart", true);
        private JLabel chartSizeLabel = new JLabel("Chart size (pixels)");
        /**
         * Both size fields start from the static chart size, so the last accepted size is offered
         * again.
         */
        private JTextField chartWidthField = new JTextField("" + chartWidth, 8);
        private JLabel chartXLabel = new JLabel(" x ");
        private JTextField chartHeightField = new JTextField("" + chartHeight, 8);
        private JLabel serviceLabel = new JLabel("Data source ");
        /**
         * Filled in initialise once the service list is known.
         */
        private JList serviceList = null;
        private JButton createButton = new JButton("Create chart");
        private JButton cancelButton = new JButton("Cancel");
        private JButton helpButton = new JButton("Help");

        private static final String sSIMBAD = "Simbad";
        /**
         * These labels are matched back in the create action. The trailing space in sASTROGRID is
         * part of the prefix stripped from AstroGrid entries to recover the service URI.
         */
        private static final String sASTROGRID = "AstroGrid ";
        private static final String sLOCAL = "Use local files";

        public StarChartDialogue()
        {
            this(null);
        }

        public StarChartDialogue(Frame parent)
        {
            super(parent, "Star chart", false);

            //---GUI components
            initialise();
        }

        /**
         * Lays out, wires and shows the dialogue in one pass. It ends with setVisible(true), so
         * the dialogue appears as soon as it is constructed.
         */
        private void initialise()
        {
            Container contentPanel = getContentPane();
            contentPanel.setLayout(new GridBagLayout());

            //---First row
            placeControl(contentPanel, nameLabel, 0, 0, 1, 1);
            placeControl(contentPanel, name, 2, 0, 1, 1);
            placeControl(contentPanel, nameButton, 4, 0, 1, 1);
            // Each button and size field sends an action command that actionPerformed switches on.
            nameButton.setActionCommand("name");
            nameButton.addActionListener(this);

            //---Second row
            placeControl(contentPanel, raLabel, 0, 1, 6, 1);

            //---Third row
            placeControl(contentPanel, raH, 0, 2, 1, 1);
            placeControl(contentPanel, raHLabel, 1, 2, 1, 1);
            placeControl(contentPanel, raM, 2, 2, 1, 1);
            placeControl(contentPanel, raMLabel, 3, 2, 1, 1);
            placeControl(contentPanel, raS, 4, 2, 1, 1);
            placeControl(contentPanel, raSLabel, 5, 2, 1, 1);
            placeControl(contentPanel, spacer1Label,  0, 3, 6, 1);

            //---Dec rows
            placeControl(contentPanel, decLabel, 0, 4, 6, 1);
            placeControl(contentPanel, decD, 0, 5, 1, 1);
            placeControl(contentPanel, decDLabel, 1, 5, 1, 1);
            placeControl(contentPanel, decM, 2, 5, 1, 1);
            placeControl(contentPanel, decMLabel, 3, 5, 1, 1);
            placeControl(contentPanel, decS, 4, 5, 1, 1);
            placeControl(contentPanel, decSLabel, 5, 5, 1, 1);
            placeControl(contentPanel, spacer2Label, 0, 6, 6, 1);

            //---Equinox and epoch
            placeControl(contentPanel, equinoxLabel, 0, 7, 2, 1);
            placeControl(contentPanel, equinoxBox, 2, 7, 1, 1);
            // Index 1 is J2000.0 in the list above.
            equinoxBox.setSelectedIndex(1); // Default = J2000
            placeControl(contentPanel, epochLabel, 0, 8, 2, 1);
            placeControl(contentPanel, epochField, 2, 8, 3, 1);
            epochField.setText("2012.0");
            placeControl(contentPanel, spacer3Label, 0, 9, 6, 1);

            //---Field width
            placeControl(contentPanel, fieldLabel, 0, 10, 6, 1);
            placeControl(contentPanel, fieldD, 0, 11, 1, 1);
            placeControl(contentPanel, fieldDLabel, 1, 11, 1, 1);
            placeControl(contentPanel, fieldM, 2, 11, 1, 1);
            placeControl(contentPanel, fieldMLabel, 3, 11, 1, 1);
            placeControl(contentPanel, fieldS, 4, 11, 1, 1);
            placeControl(contentPanel, fieldSLabel, 5, 11, 1, 1);
            placeControl(contentPanel, spacer4Label, 0, 12, 6, 1);

            //---Notes
            placeControl(contentPanel, note1Label, 0, 13, 6, 1);
            placeControl(contentPanel, note2Label, 0, 14, 6, 1);
            placeControl(contentPanel, spacer5Label, 0, 15, 6, 1);

            //---Star radius
            placeControl(contentPanel, radiusLabel, 0, 16, 6, 1);
            placeControl(contentPanel, radius, 2, 17, 1, 1);
            placeControl(contentPanel, spacer6Label, 0, 18, 6, 1);

            //---Check boxes
            placeControl(contentPanel, variabilityCheck, 2, 19, 4, 1);
            placeControl(contentPanel, centreMarkCheck, 2, 20, 4, 1);
            placeControl(contentPanel, spacer7Label, 0, 21, 6, 1);

            //---Chart size
            placeControl(contentPanel, chartSizeLabel, 0, 22, 6, 1);
            placeControl(contentPanel, chartWidthField, 2, 23, 1, 1);
            placeControl(contentPanel, chartXLabel, 3, 23, 1, 1);
            placeControl(contentPanel, chartHeightField, 4, 23, 1, 1);
            // Pressing Enter in either size field copies its text to the other, so the chart stays
            // square unless the user edits one field and does not press Enter.
            chartWidthField.setActionCommand("width");
            chartWidthField.addActionListener(this);
            chartHeightField.setActionCommand("height");
            chartHeightField.addActionListener(this);
            placeControl(contentPanel, spacer8Label, 0, 24, 6, 1);

            //---Data source
            placeControl(contentPanel, serviceLabel, 1, 25, 1, 1);
            String[] uris;
            try
            {
                // If the AstroGrid classes are absent at run time, the NoClassDefFoundError is
                // caught and a single placeholder entry is listed instead.
                uris = AstroGridGateway.getInstance().getAcceptableConeServiceURIs();
            }
            catch(NoClassDefFoundError e)
            {
                uris = new String[] { "[AstroGrid not available]" };
            }
            // Entry 0 is local files, entry 1 is Simbad, and entries from 2 on are AstroGrid
            // services, each prefixed with sASTROGRID.
            String[] sources = new String[uris.length+2];
            for(int i=0; i<uris.length; i++) sources[i+2] = sASTROGRID + uris[i];
            sources[0] = sLOCAL;
            sources[1] = sSIMBAD;
            serviceList = new JList<String>(sources);
            serviceList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Local files are selected by default, and only one entry can be selected.
            serviceList.setSelectedIndex(0);
            placeControl(contentPanel, serviceList, 2, 25, 4, 1);
            placeControl(contentPanel, spacer9Label, 0, 26, 6, 1);

            //---Buttons
            createButton.setActionCommand("create");
            createButton.addActionListener(this);
            placeControl(contentPanel, createButton, 0, 27, 2, 1);
            cancelButton.setActionCommand("cancel");
            cancelButton.addActionListener(this);
            placeControl(contentPanel, cancelButton, 2, 27, 2, 1);
            helpButton.setActionCommand("help");
            helpButton.addActionListener(this);
            placeControl(contentPanel, helpButton, 4, 27, 2, 1);

            // The dialogue is sized to its contents before being shown, and its size is fixed.
            pack();
            raH.requestFocusInWindow();
            setResizable(false);
            setVisible(true);
        }

        /**
        * An event has occurred - find out what it was.
        * @param event The event.
        */
        public void actionPerformed(ActionEvent event)
        {
            switch(event.getActionCommand())
            {
                case "cancel":
                {
                    setVisible(false);
                    dispose();
                    break;
                }
                case "help":
                {
                    HelpMenu.help("pages/star_chart.html");
                    break;
                }
                case "height": // Square chart
                {
                    // Copies height to width, the same rule as the width case.
                    chartWidthField.setText(chartHeightField.getText());
                    break;
                }
                case "name":
                {
                    // Looks the name up through the Simbad gateway and fills the six coordinate
                    // fields. A name that is not found clears all six.
                    setCursor(GRIP.GRIP_WAIT_CURSOR);
                    try
                    {
                        //---Get coordinates from a remote service
                        Star star = SimbadGateway.getInstance().getStarFromId(name.getText(), "", null);
                        if(null == star || null == star.getPosition())
                        {
                            Util.message(this, "Sorry", "Object name not found");
                            raH.setText("");
                            raM.setText("");
                            raS.setText("");
                            decD.setText("");
                            decM.setText("");
                            decS.setText("");
                        }
                        else
                        {
                            SkyPoint position = star.getPosition();
                            RA ra = position.getRA();
                            raH.setText("" + ra.getHour());
                            raM.setText("" + ra.getMinute());
                            raS.setText("" + ra.getSecond());
                            Dec dec = position.getDec();
                            // The sign is written as text from the whole Dec, because the degree
                            // part of a Dec such as -0°30' is 0 and cannot carry it. The create
                            // action reads it back from the leading '-'.
                            String sign = dec.toDegrees() > 0.0 ? "+" : "-";
                            // Degrees, minutes and seconds are written without sign after the
                            // prefix.
                            decD.setText(sign + Math.abs(dec.getDegree()));
                            decM.setText("" + Math.abs(dec.getMinute()));
                            decS.setText("" + Math.abs(dec.getSecond()));
                        }
                    }
                    catch(NoClassDefFoundError e)
                    {
                        Util.logWarning("AstroGrid JAR files not on classpath");
                        Util.message(this,"Sorry","Service not available.\nPut AstroGrid RMI JAR files on the classpath");
                    }
                    // The normal cursor is restored after both a found and a missing name.
                    setCursor(GRIP.GRIP_DEFAULT_CURSOR);
                    break;
                }
                case "width": // Square chart
                {
                    chartHeightField.setText(chartWidthField.getText());
                    break;
                }
                case "create":
                {
                    // field counts the inputs read so far and rises after each one succeeds, so
                    // the catch below can name the one that failed. The steps must stay in the
                    // same order as the cases there.
                    int field = 0;
                    try
                    {
                        //---Coordinates
                        double raHours = getNumericField(raH);
                        field++;
                        double raMins = getNumericField(raM);
                        field++;
                        double raSecs = getNumericField(raS);
                        field++;
                        // The minus is taken from the text before parsing. '-0' parses to -0.0,
                        // and the sign would be lost for a Dec between 0 and -1 degree.
                        boolean isMinus = decD.getText().startsWith("-");
                        double decDeg = getNumericField(decD);
                        field++;
                        double decMin = getNumericField(decM);
                        field++;
                        double decSec = getNumericField(decS);
                        field++;

                        //---Equinox
                        Epoch chartEpoch;
                        // Maps the box index to an equinox, defaulting to J2000.0.
                        switch(equinoxBox.getSelectedIndex())
                        {
                            case 0: chartEpoch = new Epoch('B', 1950.0f);
                            break;
                            case 1: chartEpoch = new Epoch('J', 2000.0f);
                            break;
                            case 2: chartEpoch = new Epoch('J', 2010.0f);
                            break;
                            case 3: chartEpoch = new Epoch('J', 2020.0f);
                            break;
                            case 4: chartEpoch = new Epoch('J', 2030.0f);
                            break;
                            case 5: chartEpoch = new Epoch('J', 2040.0f);
                            break;
                            case 6: chartEpoch = new Epoch('J', 2050.0f);
                            break;
                            default: chartEpoch = new Epoch('J', 2000.0f);
                        }

                        //---Epoch
                        long timeOfChart = (long)((getNumericField(epochField)-1970.0)
                          * 365.2425) * 24L * 3600L * 1000L;
                        // timeOfChart is the epoch year as whole days since 1970, truncated by the
                        // cast before conversion to milliseconds. 2012.0 gives (long)(42 ×
                        // 365.2425) = 15340 days, which is 1,325,376,000,000 ms.
                        JulianDate chartDate = new JulianDate(timeOfChart);
                        field++;

                        //---Field width
                        double widthDeg = getNumericField(fieldD);
                        field++;
                        double widthMin = getNumericField(fieldM);
                        field++;
                        double widthSec = getNumericField(fieldS);
                        field++;

                        //---Star radius
                        starRadius = Integer.parseInt(radius.getText());
                        field++;
                        if(starRadius < 1) throw(new NumberFormatException());

                        //---Make the objects
                        RA ra = new RA(raHours, raMins, raSecs);
                        Dec dec;
                        if(isMinus)
                        {
                            // Each positive part is made negative, so '-12', '30' and '0' become
                            // -12, -30 and 0 and all parts share one sign.
                            if(decDeg > 0.0) decDeg = -decDeg;
                            if(decMin > 0.0) decMin = -decMin;
                            if(decSec > 0.0) decSec = -decSec;
                        }
                        dec = new Dec(decDeg, decMin, decSec);
                        field++;
                        double dd = dec.toDegrees();
                        // The range is checked on the combined decimal degrees, so -90.5 is
                        // refused even if each part looks valid.
                        if(dd < -90.0 || dd > 90.0) throw(new NumberFormatException());

                        field++;
                        // Dec is used here only to turn degrees, minutes and seconds into decimal
                        // degrees. A width of zero or less is refused.
                        double fieldW = new Dec(widthDeg, widthMin, widthSec).toDegrees();
                        if(fieldW <= 0.0) throw(new NumberFormatException());

                        field++;
                        // Width and height are static, like the star radius, and are read by the
                        // chart being built and by later charts.
                        chartWidth = Integer.parseInt(chartWidthField.getText());
                        if(chartWidth < 1) throw(new NumberFormatException());

                        field++;
                        chartHeight = Integer.parseInt(chartHeightField.getText());
                        if(chartHeight < 1) throw(new NumberFormatException());

                        StarChartSource source;
                        // Chooses the source from the selected label. Any entry other than local
                        // files or Simbad is treated as an AstroGrid service.
                        switch((String)serviceList.getSelectedValue())
                        {
                            case sLOCAL:
                            {
                                source = StarChartSource.LOCAL_FILES;
                                break;
                            }
                            case sSIMBAD:
                            {
                                source = StarChartSource.SIMBAD;
                                break;
                            }
                            default:
                            {
                                source = StarChartSource.ASTROGRID;
                                // The service URI is set on the gateway before the chart
                                // constructor asks it to search.
                                String uri = ((String)serviceList.getSelectedValue()).substring(sASTROGRID.length());
                                AstroGridGateway.getInstance().assignConeServiceURI(uri);
                            }
                        }

                        // When the user declines, the dialogue stays open for another try.
                        if(chartWidth != chartHeight)
                        {
                            if(Util.confirm(this, "Warning", "Chart width and height differ so\nchart will be stretched in the larger direction"))
                            {
                                setVisible(false);
                                dispose();
                                // The dialogue is disposed before the chart is built; the chart
                                // then loads, draws and shows itself.
                                new StarChart(null, ra, dec, chartEpoch, chartDate, fieldW,
                                  variabilityCheck.isSelected(), centreMarkCheck.isSelected(), source);
                            }
                        }
                        else
                        {
                            setVisible(false);
                            dispose();
                            new StarChart(null, ra, dec, chartEpoch, chartDate, fieldW,
                              variabilityCheck.isSelected(), centreMarkCheck.isSelected(), source);
                        }
                    }
                    catch(NumberFormatException e)
                    {
                        // The message names the field from the counter, for example 'Invalid
                        // number in field for RA seconds' when field is 2.
                        StringBuilder message = new StringBuilder();
                        message.append("Invalid number in field for ");
                        switch(field)
                        {
                            case 0:
                            {
                                message.append("RA hours");
                                break;
                            }
                            case 1:
                            {
                                message.append("RA minutes");
                                break;
                            }
                            case 2:
                            {
                                message.append("RA seconds");
                                break;
                            }
                            case 3:
                            {
                                message.append("Dec degrees");
                                break;
                            }
                            case 4:
                            {
                                message.append("Dec minutes");
                                break;
                            }
                            case 5:
                            {
                                message.append("Dec seconds");
                                break;
                            }
                            case 6:
                            {
                                message.append("epoch");
                                break;
                            }
                            case 7:
                            {
                                message.append("field width degrees");
                                break;
                            }
                            case 8:
                            {
                                message.append("field width minutes");
                                break;
                            }
                            case 9:
                            {
                                message.append("field width seconds");
                                break;
                            }
                            case 10:
                            {
                                message.append("star radius (must be a whole number)");
                                break;
                            }
                            case 11:
                            {
                                message.append("star radius (must be at least 1)");
                                break;
                            }
                            case 12:
                            {
                                message.append("Dec (out of range -90..+90)");
                                break;
                            }
                            case 13:
                            {
                                message.append("field width (must be positive)");
                                break;
                            }
                            case 14:
                            {
                                message.append("chart width (must be positive)");
                                break;
                            }
                            case 15:
                            {
                                message.append("chart height (must be positive)");
                                break;
                            }
                        }
                        Util.warning(this, "Error", message.toString());
                    }
                }
            }
        }

        // Returns zero for a blank field
        private double getNumericField(JTextField field) throws NumberFormatException
        {
            // A blank field counts as 0, as the dialogue's note says. Text made only of spaces is
            // not blank and fails to parse.
            String text = field.getText();
            if(null != text && 0 != text.length()) return Double.parseDouble(text);
            return 0.0;
        }
    } // Ends the StarChartDialogue class

//*********************************************************************
//                           SAX HANDLER CLASS                        *
//*********************************************************************

    /**
    * SAX handler that builds a StarChart from chart XML.
    */
    private static class ChartSaxHandler extends DefaultHandler
    {
        /**
         * Stays null until the StarChart element ends and the chart is built.
         */
        private StarChart chart = null;
        private String chartTitle = null;
        /**
         * The last magnitude parsed, added to the star when Mag ends.
         */
        private Magnitude mag = null;
        /**
         * Band read from a Band element. The next Value uses it and then clears it, so Band must
         * come before its Value.
         */
        private String bandId = "";
        private SkyPoint centre = null;
        /**
         * Created when the StarChart element starts, and handed to the chart at its end.
         */
        private List<Star> stars;
        /**
         * Half the field width, as written by toXML.
         */
        private double radius = 0.0;
        /**
         * Each in* flag is true between the start and end of its element. The private characters
         * method tests them in a fixed order, and inPM separates the proper-motion RA, Dec and
         * Units from the position ones.
         */
        private boolean inChart = false;
        private boolean inRadius = false;
        private boolean inCommonId = false;
        private boolean inHipparcosId = false;
        private boolean inTychoId = false;
        private boolean inOtherId = false;
        private boolean inRA = false;
        private boolean inDec = false;
        private boolean inEpoch = false;
        private boolean inMag = false;
        private boolean inBand = false;
        private boolean inValue = false;
        private boolean inVar = false;
        private boolean inType = false;
        private boolean inPM = false;
        private boolean inUnits = false;
        /**
         * The star being read, created at each Star start and cleared after it is added.
         */
        private Star star = null;
        /**
         * The last RA, Dec and Epoch parsed, used by both Centre and each SkyPt when they end.
         */
        private RA ra = null;
        private Dec dec = null;
        private Epoch epoch = null;
        /**
         * Proper-motion parts held until Units turns them into a ProperMotion.
         */
        private double pmRA = 0.0;
        private double pmDec = 0.0;
        /** The text of the element being read, which the parser may deliver in several pieces. */
        private StringBuilder text = new StringBuilder();

        public StarChart getStarChart()
        {
            return chart;
        }

        public void startElement(String uri, String localName, String qName,
          Attributes atts)
        {
            // Clearing on every start gathers each element's text afresh and drops white space
            // that came before the tag.
            text.setLength(0);
            switch(qName)
            {
                case "StarChart":
                {
                    stars = new ArrayList<Star>();
                    break;
                }
                case "Chart":
                {
                    inChart = true;
                    break;
                }
                case "Centre":
                // Centre and SkyPt only group RA, Dec and Epoch; their values are applied when
                // they end.
                case "SkyPt":
                {
                    break;
                }
                case "Radius":
                {
                    inRadius = true;
                    break;
                }
                case "Star":
                {
                    star = new Star();
                    break;
                }
                case "CommonId":
                {
                    inCommonId = true;
                    break;
                }
                case "HipparcosId":
                {
                    inHipparcosId = true;
                    break;
                }
                case "TychoId":
                {
                    inTychoId = true;
                    break;
                }
                case "OtherId":
                {
                    inOtherId = true;
                    break;
                }
                case "RA":
                {
                    inRA = true;
                    break;
                }
                case "Dec":
                {
                    inDec = true;
                    break;
                }
                case "Epoch":
                {
                    inEpoch = true;
                    break;
                }
                case "Mag":
                {
                    inMag = true;
                    break;
                }
                case "Band":
                {
                    inBand = true;
                    // Clearing inMag makes the Band and Value branches reachable. inMag is tested
                    // before them and would otherwise still be true inside Mag.
                    inMag = false;
                    break;
                }
                case "Value":
                {
                    inValue = true;
                    inMag = false;
                    break;
                }
                case "Var":
                {
                    inVar = true;
                    break;
                }
                case "Type":
                {
                    inType = true;
                    break;
                }
                case "PM":
                {
                    inPM = true;
                    break;
                }
                case "Units":
                {
                    inUnits = true;
                    break;
                }
                default:
                {
                    // Unknown elements are logged and otherwise ignored.
                    Util.logWarning("Unhandled element <{0}>", qName);
                }
            }
        }

        public void endElement(String uri, String localName, String qName)
        {
            // The text is handled whole when its element ends, before the element's flag is cleared.
            if(text.length() > 0) characters(text.toString());
            text.setLength(0);
            switch(qName)
            {
                case "StarChart":
                {
                    // The whole chart is built, and shown, at the end of the document. The
                    // centre's equinox supplies both the equinox and the date, variability marks
                    // are off and the centre mark is on. A Centre must have appeared earlier,
                    // since its values are read here.
                    chart = new StarChart(chartTitle, centre.getRA(), centre.getDec(),
                      centre.getEquinox(), centre.getEquinox().getJulianDate(),
                      2.0*radius, false, true, stars);
                    break;
                }
                case "Chart":
                {
                    inChart = false;
                    break;
                }
                case "Centre":
                {
                    // Builds the centre from the RA, Dec and Epoch parsed inside Centre.
                    centre = new SkyPoint(ra, dec, epoch);
                    break;
                }
                case "Radius":
                {
                    inRadius = false;
                    break;
                }
                case "Star":
                {
                    // The finished star joins the list in document order.
                    stars.add(star);
                    star = null;
                    break;
                }
                case "CommonId":
                {
                    inCommonId = false;
                    break;
                }
                case "HipparcosId":
                {
                    inHipparcosId = false;
                    break;
                }
                case "TychoId":
                {
                    inTychoId = false;
                    break;
                }
                case "OtherId":
                {
                    inOtherId = false;
                    break;
                }
                case "SkyPt":
                {
                    // Sets the current star's position from the last RA, Dec and Epoch. A value
                    // missing inside this SkyPt is taken from earlier elements.
                    star.setPosition(new SkyPoint(ra, dec, epoch));
                    break;
                }
                case "RA":
                {
                    inRA = false;
                    break;
                }
                case "Dec":
                {
                    inDec = false;
                    break;
                }
                case "Epoch":
                {
                    inEpoch = false;
                    break;
                }
                case "Mag":
                {
                    inMag = false;
                    // A Mag ends by adding the magnitude built from its bare text or from its
                    // Value.
                    star.addMagnitude(mag);
                    break;
                }
                case "Band":
                {
                    inBand = false;
                    break;
                }
                case "Value":
                {
                    inValue = false;
                    break;
                }
                case "Var":
                {
                    inVar = false;
                    break;
                }
                case "Type":
                {
                    inType = false;
                    break;
                }
                case "PM":
                {
                    inPM = false;
                }
                break;
                case "Units":
                {
                    inUnits = false;
                }
            }
        }

        public void characters(char[] ch, int start, int length)
        {
            // Only appends the text; it is handled when the element ends.
            text.append(ch, start, length);
        }

        private void characters(String info)
        {
            // Names the element in the warning when a number fails to parse.
            String elementName = "";
            try
            {
                if(inChart)
                {
                    chartTitle = info;
                }
                else if(inRadius)
                {
                    elementName = "Radius";
                    radius = Double.parseDouble(info);
                }
                else if(inCommonId)
                {
                    star.setCommonId(info);
                }
                else if(inHipparcosId)
                {
                    star.setHipparcosId(info);
                }
                else if(inTychoId)
                {
                    star.setTychoId(info);
                }
                else if(inOtherId)
                {
                    star.setOtherId(info);
                }
                else if(inRA)
                {
                    if(inPM)
                    {
                        elementName = "PMRA";
                        pmRA = Double.parseDouble(info);
                    }
                    else
                    {
                        elementName = "RA";
                        // '05h34m31.94s' gives 5, 34 and 31.94. Hours and minutes are fixed
                        // two-digit fields at positions 0-1 and 3-4, and the rest from position 6
                        // is seconds, with an optional trailing 's' removed.
                        int h = Integer.parseInt(info.substring(0,2));
                        int m = Integer.parseInt(info.substring(3,5));
                        String secondsString = info.substring(6);
                        if(secondsString.endsWith("s"))
                        {
                            secondsString = secondsString.substring(0, secondsString.length()-1);
                        }
                        double s = Double.parseDouble(secondsString);
                        ra = new RA(h, m, s);
                    }
                }
                else if(inDec)
                {
                    if(inPM)
                    {
                        elementName = "PMDec";
                        pmDec = Double.parseDouble(info);
                    }
                    else
                    {
                        elementName = "Dec";
                        int sign = 1;
                        // '-05d23m28s' gives a sign of -1 and Dec(-5, -23, -28). The sign is
                        // stripped first and then every part is multiplied by it.
                        char firstChar = info.charAt(0);
                        if(firstChar == '+')
                        {
                            info = info.substring(1);
                        }
                        else if(firstChar == '-')
                        {
                            sign = -1;
                            info = info.substring(1);
                        }
                        int d = Integer.parseInt(info.substring(0,2));
                        int m = Integer.parseInt(info.substring(3,5));
                        String secondsString = info.substring(6);
                        if(secondsString.endsWith("s"))
                        {
                            secondsString = secondsString.substring(0, secondsString.length()-1);
                        }
                        double s = Double.parseDouble(secondsString);
                        dec = new Dec(sign*d, sign*m, sign*s);
                    }
                }
                else if(inEpoch)
                {
                    elementName = "Epoch";
                    // The B or J prefix is stripped and kept as the type, J when there is none, so
                    // "B1950.0" gives Epoch('B', 1950.0).
                    char firstChar = info.charAt(0);
                    char type = 'J';
                    if(firstChar == 'B' || firstChar == 'J')
                    {
                        type = firstChar;
                        info = info.substring(1);
                    }
                    // The Epoch text may start with B or J, as described above.
                    epoch = new Epoch(type, Float.parseFloat(info));
                }
                else if(inMag)
                {
                    elementName = "Mag";
                    // A Mag with bare text, instead of Band and Value children, is built with the
                    // one-argument Magnitude constructor.
                    mag = new Magnitude(Float.parseFloat(info));
                }
                else if(inBand)
                {
                    elementName = "Band";
                    bandId = info;
                }
                else if(inValue)
                {
                    elementName = "Value";
                    // A Value takes the band read just before it, then clears bandId for the next
                    // magnitude.
                    mag = new Magnitude(Float.parseFloat(info), bandId);
                    bandId = "";
                }
                else if(inType)
                {
                    elementName = "Type";
                    star.setTypeOfStellarObject(info);
                }
                else if(inUnits)
                {
                    if(inPM)
                    {
                        if(info.equals("arcsec/yr"))
                        {
                            // Proper motion is set only when Units reads arcsec/yr. It uses pmRA
                            // and pmDec read earlier in PM, so Units must come after RA and Dec.
                            star.setProperMotion(new ProperMotion(pmRA, pmDec));
                        }
                        else
                        {
                            Util.logWarning("Invalid units for PM: {0}", info);
                        }
                    }
                }
                else if(inVar)
                {
                    elementName = "Var";
                    // 'none' must match exactly, while the other levels match by prefix. Any other
                    // text leaves the variability unchanged.
                    if(info.equals("none"))
                    {
                        star.setVariability(Variability.NONE);
                    }
                    else if(info.startsWith("small"))
                    {
                        star.setVariability(Variability.SMALL);
                    }
                    else if(info.startsWith("medium"))
                    {
                        star.setVariability(Variability.MEDIUM);
                    }
                    else if(info.startsWith("large"))
                    {
                        star.setVariability(Variability.LARGE);
                    }
                }
            }
            catch(NumberFormatException e)
            {
                // A bad number is logged, and the field it was meant for keeps its previous value.
                Util.logWarning("Invalid value for <{0}> :{1}", elementName, info);
            }
        }
    } // Ends ChartSaxHandler
} // Ends StarChart
