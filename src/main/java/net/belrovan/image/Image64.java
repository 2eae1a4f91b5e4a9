package net.belrovan.image;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.ProgressMonitor;

import net.belrovan.Angle;
import net.belrovan.FFT;
import net.belrovan.Gaussian;
import net.belrovan.Interpolator;
import net.belrovan.Statistics;
import net.belrovan.Util;

/**
 * Holds a multi-channel image as 64-bit floating-point levels, stored band-major as data[b][x +
 * width * y], with one flat array of width * height doubles per channel. The fields width, height,
 * widthTimesHeight, zeroPxInt and zeroPxDouble are set only by createDataArray and must always
 * describe data. extremesDouble is the level range used for scaling, display and conversion. Most
 * operations that rebuild it widen it to a span of at least 1, so a constant image at level 5.0
 * records 5.0..6.0 and later divisions by high - low never see zero.
 */
public class Image64 extends ImageBase implements Image, Cloneable {

    protected double[][] data;
    private int width;
    private int height;
    private int widthTimesHeight;
    private int[] zeroPxInt;
    private double[] zeroPxDouble;
    private RangeDouble extremesDouble = new RangeDouble(0.0, 255.0);


    @Override
    public int getBitsPerChannel() {
        return 64;
    }


    @Override
    public int getBytesPerChannel() {
        return 8;
    }


    @Override
    public int getWidth() {
        if (null == data) {
            return 0;
        } else {
            return width;
        }
    }


    @Override
    public int getHeight() {
        if (null == data) {
            return 0;
        } else {
            return height;
        }
    }


    @Override
    public String getImageTypeAsString() {
        return "64 bits (doubling point) per channel";
    }


    @Override
    public int getMaxLevel() {
        return Integer.MAX_VALUE;
    }


    @Override
    public int getNBands() {
        if (null == data) {
            return 0;
        } else {
            return data.length;
        }
    }


    @Override
    public RangeInt getRange() {
        return new RangeInt((int) extremesDouble.low, (int) extremesDouble.high);
    }


    @Override
    public RangeDouble getRangeDouble() {
        // Returns the live range object, not a copy. divide() and autoStretch() change its fields
        // in place, so a caller holding it sees those changes. Most other operations replace the
        // object instead, leaving such a caller with the old values.
        return extremesDouble;
    }


    protected void setRangeDouble (RangeDouble extremesDouble) {
        this.extremesDouble = extremesDouble;
    }


    @Override
    protected void setRange(RangeInt ri) {
        extremesDouble = new RangeDouble(ri.low, ri.high);
    }


    /**
     * Create image data array, setting the image dimensions if successful.
     * A message is shown if there is not enough memory.
     * @param width  image width in pixels
     * @param height image height in pixels
     * @param bands  number of channels
     * @return allocated data, or null on failure
     */
    private double[][] createDataArray (int width, int height, int bands) {
        // Besides allocating, a successful call resets width, height, widthTimesHeight and both
        // zero-pixel arrays to the new size and band count, even when the caller only wants a
        // scratch buffer. Callers that allocate a buffer of another size (fit, rotate, scale,
        // crop) must restore or save the old dimensions before they read the current data.
        // Non-positive sizes get a warning and null, and no field is touched.
        if ((0 < width) && (0 < height) && (0 < bands)) {
            long availMem = Runtime.getRuntime().freeMemory();
            int pxPerBand = width * height;
            // 8 bytes per pixel plus array overheads
            long bytesNeeded = ((long) width * height * 8L + 12L) * bands + 12L;
            // freeMemory covers only the unused part of the heap currently reserved, so a request
            // can be refused even though the heap could still grow. 50,000 bytes are kept in hand
            // beyond the estimate.
            if (bytesNeeded + 50000L < availMem) {
                try {
                    double[][] tempData = new double[bands][pxPerBand];
                    if (null != tempData) {
                        this.width = width;
                        this.height = height;
                        widthTimesHeight = pxPerBand;
                        zeroPxInt = new int[bands];
                        zeroPxDouble = new double[bands];
                        for (int b = 0; b < bands; b++) {
                            zeroPxInt[b] = 0;
                            zeroPxDouble[b] = 0.0;
                        }
                    }
                    return tempData;
                } catch (OutOfMemoryError oome) {
                    // Fall through to the message below
                }
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Cannot create image data array because it\nwould require ");
            // The figure is the estimate as a percentage of free memory; for example, 300 MB
            // needed with 100 MB free reports 300%.
            sb.append((100L * (bytesNeeded + 50000L)) / availMem);
            sb.append("% of available memory.\n");
            sb.append("You might do one of the following:\n");
            sb.append(" - Geometry/Crop\n");
            sb.append(" - Geometry/Scale (down)\n");
            sb.append(" - Levels/Convert to 16 bits per channel\n");
            sb.append(" - Levels/Convert to monochrome\n");
            sb.append("and then try again.");
            Util.message("Not enough memory", sb.toString());
            return null;

        } else {
            Util.warning("Error", "Cannot create an image " + width + "x"
                    + height + "x" + bands + "x64");
            return null;
        }
    }


    /**
     * Create new Image64 with a level range of 0..255.
     * @param width  image width in pixels
     * @param height image height in pixels
     * @param bands  number of channels
     */
    public Image64 (int width, int height, int bands) {
        this(width, height, bands, false);
    }


    /**
     * Create new 64-bits/channel Image64, optionally zeroed.
     * @param width  image width in pixels
     * @param height image height in pixels
     * @param bands  number of channels
     * @param zeroed if true, fill with zeros and set range 0..1, else set range 0..255
     */
    public Image64 (int width, int height, int bands, boolean zeroed) {
        // If allocation fails, data stays null and no calibration, path or metadata are set.
        // getWidth, getHeight and getNBands then all report 0.
        data = createDataArray(width, height, bands);
        if (null != data) {
            setCalibration(new Calibration());
            setFilePath("New image");
            setMetadata(new Metadata());
            // Java fills new double arrays with 0.0, so both branches leave every level at zero;
            // only the recorded range differs.
            if (zeroed) {
                for (int b = 0; b < bands; b++) {
                    int i = 0;
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < width; x++) {
                            data[b][i] = 0.0;
                            i++;
                        }
                    }
                }
                // 0..1 is the narrowest range the class records (the minimum span of 1), which
                // marks an image known to hold only zeros.
                extremesDouble = new RangeDouble(0.0, 1.0);  // flag all-zero
            } else {
                extremesDouble = new RangeDouble(0.0, 255.0);
            }
        }
    }


    /**
     * Create Image64 from a copy of BufferedImage pixels.
     * @param bi BufferedImage
     * @throws IncompatibleImageException
     */
    public Image64 (BufferedImage bi) throws IncompatibleImageException {
        // If allocation fails, set() is skipped and the image stays empty with data null.
        data = createDataArray(bi.getWidth(), bi.getHeight(), bi.getSampleModel().getNumBands());
        if (null != data) {
            set(bi);
        }
    }


    /**
     * Check compatibility of BufferedImage with this image.
     * @param methodName operation, eg "crop"
     * @param bi         BufferedImage
     * @throws IncompatibleImageException if the images are incompatible
     */
    protected void checkCompatibility (String methodName, BufferedImage bi) throws IncompatibleImageException {
        int sourceBands = bi.getSampleModel().getNumBands();
        // Only a source with more bands than this image is rejected. A source with fewer bands
        // passes, and because the per-pixel buffers in add and set are sized to this image's
        // bands, the extra entries stay 0.
        if (getNBands() < sourceBands) {
            throw new IncompatibleImageException(
                    "Image has wrong number of bands (" + sourceBands + ") for "
                    + methodName + " to Image64 (" + getNBands() + " bands)");
        }
    }


    /**
     * Check compatibility of Image with this image.
     * @param methodName operation, eg "crop"
     * @param image      an Image
     * @throws IncompatibleImageException if the images are incompatible
     */
    protected void checkCompatibility(String methodName, Image image) throws IncompatibleImageException {
        // Same rule for Image sources: only more bands than this image is rejected.
        int sourceBands = image.getNBands();
        if (getNBands() < sourceBands) {
            throw new IncompatibleImageException(
                    "Image has wrong number of bands (" + sourceBands + ") for "
                    + methodName + " to Image64 (" + getNBands() + " bands)");
        }
    }


    /**
     * Add a constant number to every data point.
     * @param addend number to add
     */
    public void add (double addend) {
        // Shifts every level and the recorded range by the same amount without rescanning; for
        // example, range 10..250 plus 5 becomes 15..255.
        final int bands = getNBands();
        int i = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int b = 0; b < bands; b++) {
                    data[b][i] += addend;
                }
                i++;
            }
        }

        extremesDouble = new RangeDouble(extremesDouble.low + addend, extremesDouble.high + addend);
    }


    @Override
    public int[] addPixel (int x, int y, int[] val) {
        // Returns null for coordinates outside the image, and val needs at least getNBands()
        // entries. The returned sums are truncated toward zero, while the stored levels keep their
        // fractions.
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            return null;
        } else {
            int i = x + width * y;
            if (i >= widthTimesHeight) {
                return null;
            }
            int bands = getNBands();
            int[] sum = new int[bands];
            for (int b = 0; b < bands; b++) {
                data[b][i] += val[b];
                sum[b] = (int) data[b][i];
            }
            return sum;
        }
    }


    /**
     * Replace this image with proportion pI0 of the image and proportion pI1 of the image:
     * thisImage = (thisImage * pI0) + (image * pI1)
     * @param image
     * @param pI0
     * @param pI1
     * @throws IncompatibleImageException
     */
    @Override
    public void addProportion (Image image, double pI0, double pI1) throws IncompatibleImageException {
        // Only Image64 sources are accepted. Over the overlapping area the result is this * pI0 +
        // image * pI1; pI0 = pI1 = 0.5 averages the two images.
        if (! (image instanceof Image64)) {
            throw new IncompatibleImageException("Cannot add proportions of images with different bit depths");
        } else {
            Timer timer = new Timer("Image64.add (f1, f2)", this);
            final int bands = getNBands();
            int imageWidth = Math.min(getWidth(), image.getWidth());
            int imageHeight = Math.min(getHeight(), image.getHeight());
            int i = 0;
            double[] pixIn = image.getPixelDouble(0, 0);
            // Seeding min and max from a real result level keeps the range inside the data.
            // Because they start equal, a new level can be below min or above max but never both,
            // which is why else-if is enough. The same pattern recurs throughout the class.
            double min = data[0][0] * pI0 + pixIn[0] * pI1;
            double max = min;

            for (int y = 0; y < imageHeight; y++) {
                for (int x = 0; x < imageWidth; x++) {
                    pixIn = image.getPixelDouble(x, y);
                    for (int b = 0; b < bands; b++) {
                        data[b][i] = data[b][i] * pI0 + pixIn[b] * pI1;
                        double lev = data[b][i];
                        if (lev < min) {
                            min = lev;
                        } else if (lev > max) {
                            max = lev;
                        }
                    }
                    i++;
                }
                i += width - imageWidth; // the rest of this image's row
            }

            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);

            timer.stop();
        }
    }


    /**
     * Add another image to this one.
     * @param image
     * @throws IncompatibleImageException
     */
    @Override
    public void add (Image image) throws IncompatibleImageException {
        Timer timer = new Timer("Image64.add ()", this);
        final int bands = getNBands();
        // Only the overlapping area is added, bounded by the smaller width and height of the two
        // images.
        int imageWidth = Math.min(getWidth(), image.getWidth());
        int imageHeight = Math.min(getHeight(), image.getHeight());
        int i = 0;
        double[] pixIn = image.getPixelDouble(0, 0);
        double min = data[0][0] + pixIn[0];
        double max = min;

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                pixIn = image.getPixelDouble(x, y);
                for (int b = 0; b < bands; b++) {
                    data[b][i] += pixIn[b];
                    double lev = data[b][i];
                    if (lev < min) {
                        min = lev;
                    } else if (lev > max) {
                        max = lev;
                    }
                }
                i++;
            }
            i += width - imageWidth; // the rest of this image's row
        }

        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);

        timer.stop();
    }


    /**
     * Add a BufferedImage to this image.
     * @param bi
     * @throws IncompatibleImageException
     */
    @Override
    public void add (BufferedImage bi) throws IncompatibleImageException {
        // raster.getPixel fills one int per source band, which checkCompatibility limits to this
        // image's band count.
        checkCompatibility("add", bi);
        Timer timer = new Timer("Image64.add ()", bi);
        Raster raster = bi.getRaster();
        final int bands = getNBands();
        int[] pixIn = new int[bands];
        int imageWidth = Math.min(getWidth(), bi.getWidth());
        int imageHeight = Math.min(getHeight(), bi.getHeight());
        int i = 0;
        raster.getPixel(0, 0, pixIn);
        double min = data[0][0] + pixIn[0];
        double max = min;

        for (int y = 0; y < imageHeight; y++) {
            for (int x = 0; x < imageWidth; x++) {
                raster.getPixel(x, y, pixIn);
                for (int b = 0; b < bands; b++) {
                    data[b][i] += pixIn[b];
                    double lev = data[b][i];
                    if (lev < min) {
                        min = lev;
                    } else if (lev > max) {
                        max = lev;
                    }
                }
                i++;
            }
            i += width - imageWidth; // the rest of this image's row
        }

        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        timer.stop();
    }


    @Override
    public void addTranslated (BufferedImage bi, int dx, int dy) throws IncompatibleImageException {
        checkCompatibility("add", bi);
        Timer timer = new Timer("Image64.add ()", bi);

        Raster raster = bi.getRaster();
        final int bands = getNBands();
        int[] pixIn = new int[bands];
        int imageWidth = bi.getWidth();
        int imageHeight = bi.getHeight();
        int thisWidth = this.width;
        int thisHeight = this.height;

        // Source pixel (sx, sy) lands on target (sx + dx, sy + dy). A negative shift starts
        // reading the source that far in, so the first target is column or row 0. With dx = -3,
        // source x 3, 4, ... goes to target x 0, 1, ...; with dx = 3, source x 0 goes to target x
        // 3.
        int sy = 0;
        if (dy < 0) {
            sy -= dy;
        }
        int ty = sy + dy;
        int sx = 0;
        if (dx < 0) {
            sx -= dx;
        }
        raster.getPixel(sx, sy, pixIn);
        int tx = sx + dx;
        // The range is seeded with the first overlapping target level, so that position must lie
        // inside this image, which means dx < width and dy < height.
        double min = data[0][tx + thisWidth * ty] + pixIn[0];
        double max = min;

        // Rows stop at whichever of the source or target bottom edge comes first, and columns stop
        // likewise at the right edges.
        while ((sy < imageHeight) && (ty < thisHeight)) {
            sx = 0;
            if (dx < 0) {
                sx -= dx;
            }
            int i = thisWidth * ty;
            tx = sx + dx;

            while ((sx < imageWidth) && (tx < thisWidth)) {
                raster.getPixel(sx, sy, pixIn);
                for (int b = 0; b < bands; b++) {
                    data[b][tx + i] += pixIn[b];
                    double lev = data[b][tx + i];
                    if (lev < min) {
                        min = lev;
                    } else if (lev > max) {
                        max = lev;
                    }
                }
                sx++;
                tx++;
            }
            sy++;
            ty++;
        }

        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        timer.stop();
    }


    @Override
    public void addTranslated (BufferedImage bi, double dx, double dy) throws IncompatibleImageException {
        checkCompatibility("add", bi);
        Timer timer = new Timer("Image64.add ()", bi);

        Raster raster = bi.getRaster();
        Interpolator interpolator = new Interpolator(raster);
        final int bands = getNBands();
        int[] pixIn = new int[bands];
        double imageWidth = bi.getWidth();
        double imageHeight = bi.getHeight();
        int thisWidth = getWidth();
        int thisHeight = getHeight();

        // Source coordinates keep the fraction of the shift and step by whole pixels, so every
        // sample in a run uses the same fraction; target positions are rounded. With dx = -2.4,
        // source x 2.4, 3.4, ... goes to target x 0, 1, ...; with dx = 2.4, source x 0.0, 1.0, ...
        // goes to target x 2, 3, ...
        double sy = 0.0;
        if (dy < 0.0) {
            sy -= dy;
        }
        int ty = (int) Math.round(sy + dy);
        double sx = 0.0;
        if (dx < 0.0) {
            sx -= dx;
        }
        // The seed reads the truncated source position directly from the raster, while the loop
        // uses the interpolator.
        raster.getPixel((int) sx, (int) sy, pixIn);
        int tx = (int) Math.round(sx + dx);
        double min = data[0][tx + thisWidth * ty] + pixIn[0];
        double max = min;

        while ((sy < imageHeight) && (ty < thisHeight)) {
            sx = 0.0;
            if (dx < 0.0) {
                sx -= dx;
            }
            int i = thisWidth * ty;
            tx = (int) Math.round(sx + dx);

            while ((sx < imageWidth) && (tx < thisWidth)) {
                pixIn = interpolator.getPixel(raster, sx, sy);
                for (int b = 0; b < pixIn.length; b++) {
                    data[b][tx + i] += pixIn[b];
                    double lev = data[b][tx + i];
                    if (lev < min) {
                        min = lev;
                    } else if (lev > max) {
                        max = lev;
                    }
                }
                sx++;
                tx++;
            }
            sy++;
            ty++;
        }

        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        timer.stop();
    }


    public void addTranslated (Image image, double dx, double dy) throws IncompatibleImageException {
        checkCompatibility("add", image);
        Timer timer = new Timer("Image64.add ()", image);

        final int bands = getNBands();
        double imageWidth = image.getWidth();
        double imageHeight = image.getHeight();
        int thisWidth = getWidth();
        int thisHeight = getHeight();

        double sy = 0.0;
        if (dy < 0.0) {
            sy -= dy;
        }
        int ty = (int) Math.round(sy + dy);
        double sx = 0.0;
        if (dx < 0.0) {
            sx -= dx;
        }
        // getPixelInterpolated returns zeros for x >= width - 1 or y >= height - 1, so the last
        // source column and row add nothing. Its results are also truncated to whole numbers.
        int[] pixIn = image.getPixelInterpolated(sx, sy);
        int tx = (int) Math.round(sx + dx);
        double min = data[0][tx + thisWidth * ty] + pixIn[0];
        double max = min;

        while ((sy < imageHeight) && (ty < thisHeight)) {
            sx = 0.0;
            if (dx < 0.0) {
                sx -= dx;
            }
            int i = thisWidth * ty;
            tx = (int) Math.round(sx + dx);

            while ((sx < imageWidth) && (tx < thisWidth)) {
                pixIn = image.getPixelInterpolated(sx, sy);
                for (int b = 0; b < pixIn.length; b++) {
                    data[b][tx + i] += pixIn[b];
                    double lev = data[b][tx + i];
                    if (lev < min) {
                        min = lev;
                    } else if (lev > max) {
                        max = lev;
                    }
                }
                sx++;
                tx++;
            }
            sy++;
            ty++;
        }

        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);

        timer.stop();
    }


    /**
     * Points use a 0..255 scale on both axes, ordered by increasing x with no two sharing an x; an
     * equal x would make a slope infinite. Each level is mapped onto that scale by 255 / high,
     * passed through the piecewise-linear curve and mapped back. For example, with high 1020 and
     * points (0,0), (128,64), (255,255), level 510 becomes 127.5, the first segment gives 63.75,
     * and that times 4 is 255. Levels at or beyond the last point's x become high, and levels
     * below the first point's x extrapolate the first segment. With fewer than 2 points nothing
     * changes.
     */
    public void applyCurveDouble (List<Point> points) {
        final int nPoints = points.size();
        if (1 < nPoints) {
            Timer timer = new Timer("Image64.applyCurve (64 -> 64)", this);
            final int bands = getNBands();
            int[] xa = new int[nPoints];
            int[] ya = new int[nPoints];
            int i = 0;

            for (Point p : points) {
                xa[i] = p.x;
                ya[i] = p.y;
                i++;
            }

            double[] slope = new double[nPoints - 1];
            int s = 0;
            for (int d = 1; d < nPoints; d++) {
                slope[s] = (double)(ya[d] - ya[s]) / (double)(xa[d] - xa[s]);
                s++;
            }

            double maxLev = extremesDouble.high;
            double levIn = 255.0 / maxLev;
            double levOut = maxLev / 255.0;

            // First pixel is for initialising min and max
            double first = data[0][0] * levIn;
            double newLevel = maxLev;
            s = 0;
            // Uses the same segment search as the main loop, so the seed is a level the loop will
            // actually produce.
            for (int xi = 1; xi < nPoints; xi++) {
                if (xa[xi] > first) {
                    newLevel = levOut * (ya[s] + (first - xa[s]) * slope[s]);
                    break;
                }
                s++;
            }
            double max = newLevel;
            double min = newLevel;
            i = 0;

            for (int y = 0; y < getHeight(); y++) {
                for (int x = 0; x < getWidth(); x++) {
                    for (int b = 0; b < bands; b++) {
                        double d = data[b][i] * levIn;
                        newLevel = maxLev;
                        s = 0;
                        for (int xi = 1; xi < nPoints; xi++) {
                            if (xa[xi] > d) {
                                newLevel = levOut * (ya[s] + (d - xa[s]) * slope[s]);
                                break;
                            }
                            s++;
                        }
                        data[b][i] = newLevel;
                        if (newLevel < min) {
                            min = newLevel;
                        } else if (newLevel > max) {
                            max = newLevel;
                        }
                    }
                    i++;
                }
            }

            extremesDouble = new RangeDouble(min, max);
            timer.stop();
        }
    }


    /**
     * Automatically crop the image.
     */
    @Override
    public void autoCrop() {
        // Finds the first and last rows and columns holding a non-zero level in any band and crops
        // to them. An all-zero image leaves the corners at (0,0) and (w-1, h-1), so nothing is
        // removed.
        Timer timer = new Timer("Image64.autoCrop", this);
        final int bands = getNBands();
        Point p1 = new Point(0, 0);
        Point p2 = new Point(getWidth() - 1, getHeight() - 1);
        boolean gotSomething = false;

        // Get top crop value
        for (int y = 0; y < height && !gotSomething; y++) {
            int i = 0 + y * width;
            for (int x = 0; x < width && !gotSomething; x++) {
                for (int b = 0; b < bands; b++) {
                    if (0.0 != data[b][i]) {
                        gotSomething = true;
                        p1.y = y;
                        // The break only leaves the band loop; the !gotSomething test in both loop
                        // headers ends the scan.
                        break;
                    }
                }
                i++;
            }
        }

        // Get bottom crop value
        gotSomething = false;
        for (int y = height - 1; y >= 0 && !gotSomething; y--) {
            int i = 0 + y * width;
            for (int x = 0; x < width && !gotSomething; x++) {
                for (int b = 0; b < bands; b++) {
                    if (0.0 != data[b][i]) {
                        gotSomething = true;
                        p2.y = y;
                        break;
                    }
                }
                i++;
            }
        }

        // Get left crop value
        gotSomething = false;
        for (int x = 0; x < width && !gotSomething; x++) {
            int i = x + 0 * width;
            for (int y = 0; y < height && !gotSomething; y++) {
                for (int b = 0; b < bands; b++) {
                    if (0.0 != data[b][i]) {
                        gotSomething = true;
                        p1.x = x;
                        break;
                    }
                }
                i += width;
            }
        }

        // Get right crop value
        gotSomething = false;
        for (int x = width - 1; x >= 0 && !gotSomething; x--) {
            int i = x + 0 * width;
            for (int y = 0; y < height && !gotSomething; y++) {
                for (int b = 0; b < bands; b++) {
                    if (0.0 != data[b][i]) {
                        gotSomething = true;
                        p2.x = x;
                        break;
                    }
                }
                i += width;
            }
        }

        crop(p1, p2);
        timer.stop();
    }


    /**
     * Perform automatic level stretching on the whole image.
     * @param clipping enable clipping (else pure highlight stretching)
     */
    @Override
    public void autoStretch(boolean clipping) {
        autoStretch(clipping, new Point(0, 0), new Point(getWidth() - 1, getHeight() - 1));
    }


    /**
     * Perform automatic level stretching on a specified area of the image.
     * @param clipping  enable clipping (else pure highlight stretching)
     * @param topLeft  top-left corner of the autostretch area
     * @param botRight bottom-right corner of the autostretch area
     */
    @Override
    public void autoStretch(boolean clipping, Point topLeft, Point botRight) {
        // Only the area between the two corners, inclusive, is changed. With clipping, low..high
        // is mapped onto 0..high and truncated. For example, with range 10..250 the multiplier is
        // 250/240, so level 130 becomes (120 * 1.0417) = 125.
        Timer timer = new Timer("Image64.autoStretch", this);
        final int bands = getNBands();
        double maxLev = getRangeDouble().high;

        if (clipping) {
            double minAllChannels = getRangeDouble().low;
            double range = getRangeDouble().high - minAllChannels;
            double multiplier = maxLev / range;
            for (int y = topLeft.y; y <= botRight.y; y++) {
                for (int x = topLeft.x; x <= botRight.x; x++) {
                    double[] val = getPixelDouble(x, y);
                    for (int b = 0; b < bands; b++) {
                        val[b] = (int) ((val[b] - minAllChannels) * multiplier);
                    }
                    setPixelDouble(x, y, val);
                }
            }

        } else {
            double[] minLevel = new double[bands];
            double[] maxLevel = new double[bands];
            for (int b = 0; b < bands; b++) {
                minLevel[b] = maxLev;
                maxLevel[b] = 0.0;
            }
            for (int y = topLeft.y; y <= botRight.y; y++) {
                for (int x = topLeft.x; x <= botRight.x; x++) {
                    double[] val = getPixelDouble(x, y);
                    for (int b = 0; b < bands; b++) {
                        if (val[b] > maxLevel[b]) {
                            maxLevel[b] = val[b];
                        }
                        if (val[b] < minLevel[b]) {
                            minLevel[b] = val[b];
                        }
                    }
                }
            }

            double[] multiplier = new double[bands];
            for (int b = 0; b < bands; b++) {
                multiplier[b] = maxLev / (maxLevel[b] - minLevel[b]);
            }

            for (int y = topLeft.y; y <= botRight.y; y++) {
                for (int x = topLeft.x; x <= botRight.x; x++) {
                    double[] val = getPixelDouble(x, y);
                    for (int b = 0; b < bands; b++) {
                        val[b] = (int) ((val[b] - minLevel[b]) * multiplier[b]);
                    }
                    setPixelDouble(x, y, val);
                }
            }
        }

        // Only low changes, in place on the shared range object; high keeps its old value.
        extremesDouble.low = 0.0;
        timer.stop();
    }


    /**
     * Perform automatic thresholding based on histogram analysis.
     * @return ByteMask for the thresholded image
     */
    @Override
    public ByteMask autoThreshold() {
        // Each band is split at half of the integer high. A band whose mean lies below the split
        // keeps its upper half, otherwise its lower half; with high 1000 and mean 200 the band
        // keeps 500..1000. An ArithmeticException from the histogram or statistics is reported as
        // unsupported, and null is returned.
        Timer timer = new Timer("Image64.autoThreshold", this);
        final int bands = getNBands();
        int highRaw = getRange().high;
        int highHist = highRaw / 2;
        ByteMask mask = null;

        try {
            HistogramAll hist = new HistogramAll(this);
            Statistics[] chStats = hist.getStatistics(0, highRaw);
            Threshold th = new Threshold(bands);

            for (int b = 0; b < bands; b++) {
                if (chStats[b].mean < highHist) {
                    th.th[b].low = highHist;
                    th.th[b].high = highRaw;
                } else {
                    th.th[b].low = 0;
                    th.th[b].high = highHist;
                }
            }

            Util.logInfo("Auto-threshold levels: {0}", th.toString());
            mask = threshold(th);
        } catch (ArithmeticException ae) {
            Util.warning("Sorry", "You cannot do automatic thresholding on this kind of image");
        }

        timer.stop();
        return mask;
    }


    /**
     * Replace element(column) values with mean of whole column.
     */
    @Override
    public void averageVertically() {
        averageVertically(0, height - 1);
    }


    /**
     * Replace element(column) values with means of selected rows.
     * @param y1  top row of the column area
     * @param y2  bottom row of the column area
     */
    @Override
    public void averageVertically(int y1, int y2) {
        // Rows y1..y2 are inclusive and need y1 <= y2; rows outside keep their levels. The range
        // is not updated.
        Timer timer = new Timer("Image64.averageVertically", this);
        final int w = width;
        final int h = y2 - y1 + 1;
        final int bands = getNBands();
        double[] colAvg = new double[bands];

        for (int x = 0; x < w; x++) {
            for (int b = 0; b < bands; b++) {
                colAvg[b] = 0.0;
            }

            for (int y = y1; y <= y2; y++) {
                double[] val = getPixelDouble(x, y);
                for (int b = 0; b < bands; b++) {
                    colAvg[b] += val[b];
                }
            }

            for (int b = 0; b < bands; b++) {
                colAvg[b] /= h;
            }

            for (int y = y1; y <= y2; y++) {
                // setPixelDouble copies the values into data, so colAvg can be reused for the next
                // column.
                setPixelDouble(x, y, colAvg);
            }
        }

        timer.stop();
    }


    /**
     * Blur the image by separable Gaussian kernels in X and Y.
     * @param radiusX   X blurring radius in pixels
     * @param radiusY   Y blurring radius in pixels
     * @param progBar shows how long this may take
     */
    @Override
    public void blurGaussian(int radiusX, int radiusY, ProgressMonitor progBar) {
        // The Gaussian profiles are scaled by high, but convolve divides by the kernel sum, so
        // only their shape matters.
        double maxLev = getRangeDouble().high;
        double[] kernelX = Gaussian.getProfileAsArray(radiusX, maxLev);
        double[] kernelY = Gaussian.getProfileAsArray(radiusY, maxLev);
        convolve(kernelX, kernelY, progBar);
    }


    @Override
    public Image clone() {
        // Copies the levels and the range. The copy gets the constructor's fresh calibration, "New
        // image" path and new metadata rather than this image's. Returns null if there is not
        // enough memory.
        int thisWidth = getWidth();
        int thisHeight = getHeight();
        final int bands = getNBands();
        Image64 result = new Image64(thisWidth, thisHeight, bands);
        if ((null == result) || (null == result.data)) {
            return null;
        }

        for (int b = 0; b < bands; b++) {
            int i = 0;
            for (int y = 0; y < thisHeight; y++) {
                for (int x = 0; x < thisWidth; x++) {
                    result.data[b][i] = data[b][i];
                    i++;
                }
            }
        }
        result.extremesDouble = new RangeDouble(extremesDouble.low, extremesDouble.high);
        return result;
    }


    /**
     * Create an 8-bit version of this Image64, converting via 16 bits.
     * @return converted image
     */
    @Override
    public Image8 convertToImage8() {
        return convertToImage16().convertToImage8();
    }


    /**
     * Create a 16-bit version of this Image64, converting via 32 bits.
     * @return converted image
     */
    @Override
    public Image16 convertToImage16() {
        return convertToImage32().convertToImage16();
    }


    /**
     * Create a 32-bit version of this Image64.
     * Levels are offset to start at zero and scaled down if their range exceeds 2^30.
     * @return converted image
     */
    @Override
    public Image32 convertToImage32() {
        int w = getWidth();
        int h = getHeight();
        int b = getNBands();
        Image32 target = new Image32(w, h, b);
        if (null != target) {
            // Find the data range
            double range = extremesDouble.high - extremesDouble.low;
            // Levels are shifted so that low becomes 0, and they are scaled only when the span
            // exceeds 2^30, keeping results well inside int. A range of -5..3,000,000,000 gives
            // levIn of about 0.358; a range of 0..1000 gives levIn 1, so levels only shift and
            // round.
            double targetRange = Math.min(range, Math.pow(2.0, 30.0));
            double verticalOffset = extremesDouble.low;
            double levIn = targetRange / range;
            int[] pixOut = new int[b];
            int i = 0;
            // Adding 0.5 before the cast rounds to nearest, because shifted levels are not
            // negative when the range covers the data.
            int maxLev = (int) ((data[0][0] - verticalOffset) * levIn + 0.5);
            int newLevel = maxLev;
            int minLev = newLevel;

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    for (int c = 0; c < b; c++) {
                        newLevel = (int) ((data[c][i] - verticalOffset) * levIn + 0.5);
                        pixOut[c] = newLevel;
                        if (newLevel < minLev) {
                            minLev = newLevel;
                        } else if (newLevel > maxLev) {
                            maxLev = newLevel;
                        }
                    }
                    i++;
                    target.setPixel(x, y, pixOut);
                }
            }

            if (maxLev - minLev < 1) {
                maxLev = minLev + 1;
            }
            target.setRange(new RangeInt(minLev, maxLev));
            target.setCalibration(getCalibration());
            target.setFilePath(getFilePath());
            target.setMetadata(getMetadata());
        }
        return target;
    }


    /**
     * Create a 64-bit version of this Image64.
     * This simply returns "this".
     * @return "this"
     */
    @Override
    public Image64 convertToImage64() {
        return this;
    }


    /**
     * Convert to monochrome using human eyeball response for RGB.
     */
    @Override
    public void convertToMonochrome() {
        // The three weights sum to 1, so a grey pixel keeps its level.
        convertToMonochrome(0.325, 0.5, 0.175);
    }


    /**
     * Convert to monochrome using custom RGB response multipliers.
     * @param factor channel multiplication for computing monochrome levels
     */
    @Override
    public void convertToMonochrome(double... factor) {
        final int bands = getNBands();
        // Extra factors are ignored; only too few factors are rejected.
        if (bands > factor.length) {
            Util.warning("Error", "Number of factors does not equal number of image bands.");
        } else {
            int w = getWidth();
            int h = getHeight();
            // Allocating one band also shrinks the zero-pixel arrays to one entry, matching the
            // single-band data installed below.
            double[][] targetData = createDataArray(w, h, 1);
            if (null != targetData) {
                Timer timer = new Timer("Image64.convertToMonochrome", this);

                // First pixel is for initialising maxLev, minLev.
                double thisPixTimesFactors = 0.0;
                double factorSum = 0.0;
                for (int b = 0; b < bands; b++) {
                    factorSum += factor[b];
                    thisPixTimesFactors += factor[b] * data[b][0];
                }
                // Dividing by the factor sum normalises any set of weights; factors 1, 1, 1 on
                // (30, 60, 90) give 60.
                double overallFactor = 1.0 / factorSum;
                double newLevel = thisPixTimesFactors * overallFactor;
                double maxLev = newLevel;
                double minLev = newLevel;
                int i = 0;

                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        thisPixTimesFactors = 0.0;
                        for (int b = 0; b < bands; b++) {
                            thisPixTimesFactors += factor[b] * data[b][i];
                        }
                        newLevel = thisPixTimesFactors * overallFactor;
                        targetData[0][i] = newLevel;
                        if (newLevel < minLev) {
                            minLev = newLevel;
                        } else if (newLevel > maxLev) {
                            maxLev = newLevel;
                        }
                        i++;
                    }
                }

                data = targetData;
                if (maxLev - minLev < 1.0) {
                    maxLev = minLev + 1.0;
                }
                extremesDouble = new RangeDouble(minLev, maxLev);
                timer.stop();
            }
        }
    }


    /**
     * Convolve the image with a Kernel.
     * Edge pixels are set to zero.
     * @param kernel   the kernel for convolution with the image
     * @param progBar  a bar to show the progress of this slow step
     */
    @Override
    public void convolve(Kernel kernel, ProgressMonitor progBar) {
        // Kernel data are kW x kW samples in row order, where kW = 2 * halfWidth + 1, given either
        // once per band or once for all bands. Each result goes to the window centre. Positions
        // never written stay 0 from allocation: with kW = 3 and h = 10, y runs 0..6 and rows 1..7
        // are written. A zero-sum kernel, such as an edge detector, keeps its raw sum instead of
        // dividing by zero. Cancelling leaves the data unchanged.
        int w = getWidth();
        int h = getHeight();
        final int bands = getNBands();
        double[][] targetData = createDataArray(w, h, bands);
        if (null != targetData) {

            Timer timer = new Timer("Image64.convolve", this);
            final int kW = 2 * kernel.getHalfWidth() + 1;
            int tempI = 0;
            int tgtI;
            int kernI;
            double[] kernelSum = new double[bands];
            double[] kernelSumReciprocal = new double[bands];
            for (int b = 0; b < bands; b++) {
                kernelSum[b] = 0.0;
            }
            double[][] kern = kernel.getData();
            double totLev;
            double[][] thisKern = new double[bands][kern[0].length];
            // A single kernel is used for every band
            if (kern.length == 1) {
                for (int b = 0; b < bands; b++) {
                    System.arraycopy(kern[0], 0, thisKern[b], 0, thisKern[0].length);
                }
            } else {
                thisKern = kern;
            }

            if (null != progBar) {
                progBar.setMaximum(bands * h);
            }
            double min = data[0][0];
            double max = min;
            for (int b = 0; b < bands; b++) {
                for (int kI = 0; kI < thisKern[b].length; kI++) {
                    kernelSum[b] += thisKern[b][kI];
                }
                if (kernelSum[b] != 0.0) {
                    kernelSumReciprocal[b] = 1.0 / kernelSum[b];
                } else {
                    kernelSumReciprocal[b] = 1.0;
                }

                for (int y = 0; y < h - kW; y++) {
                    if (null != progBar) {
                        progBar.setProgress(y + b * h);
                        if (progBar.isCanceled()) {
                            progBar.close();
                            return;
                        }
                    }
                    for (int x = 0; x < w - kW; x++) {
                        totLev = 0.0;
                        kernI = 0;
                        for (int kY = y; kY < y + kW; kY++) {
                            tempI = kY * w + x;
                            for (int kX = x; kX < x + kW; kX++) {
                                totLev += data[b][tempI] * thisKern[b][kernI];
                                kernI++;
                                tempI++;
                            }
                        }
                        totLev *= kernelSumReciprocal[b];
                        tgtI = x + (y + kernel.getHalfWidth()) * w + kernel.getHalfWidth();
                        targetData[b][tgtI] = totLev;
                        if (totLev < min) {
                            min = totLev;  // Don't clip
                        } else if (totLev > max) {
                            max = totLev;
                        }
                    }
                }
            }
            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);
            if (null != progBar) {
                progBar.close();
            }
            data = targetData;
            timer.stop();
        }
    }


    /**
     * Convolve with two separable kernels.
     * Levels are clipped to 0..maxLev; beyond the edges the edge pixels are repeated.
     * @param kernelX  the horizontal profile of the convolution kernel
     * @param kernelY  the vertical profile of the convolution kernel
     * @param progBar a progress bar to show how long this could take
     */
    @Override
    public void convolve (double[] kernelX, double[] kernelY, ProgressMonitor progBar) {

        // Each pass runs only when its profile is non-null: X first, then Y, each into a fresh
        // buffer. Beyond the edges, the edge level is repeated. Results are clipped to 0..(int)
        // high and truncated, and each profile's sum must be non-zero. Progress counts h rows plus
        // w columns.
        Timer timer = new Timer("Image64.convolve", this);

        final int maxLev = (int) getRange().high;
        final int bands = getNBands();
        final int w = getWidth();
        final int wMinusOne = w - 1;
        final int h = getHeight();
        final int lastRowIndex = w * (h - 1);
        int progVal = 0;

        if (null != progBar) {
            int nLines = 0;
            if (null != kernelX) {
                nLines += h;
            }
            if (null != kernelY) {
                nLines += w;
            }
            progBar.setMaximum(nLines);
        }

        if (null != kernelX) {
            double[][] targetData = createDataArray(w, h, bands);
            if (null == targetData) {
                return;
            }
            int kW = kernelX.length;
            int kWhalf = kW / 2;
            double kernSum = 0.0;
            for (int kI = 0; kI < kW; kI++) {
                kernSum += kernelX[kI];
            }
            double kernSRecip = 1.0 / kernSum;

            double[] firstPix = new double[bands];
            double[] lastPix = new double[bands];
            for (int y = 0; y < h; y++) {

                if (null != progBar) {
                    progVal++;
                    progBar.setProgress(progVal);
                    if (progBar.isCanceled()) {
                        progBar.close();
                        return;
                    }
                }

                for (int b = 0; b < bands; b++) {
                    int i = y * w;
                    firstPix[b] = data[b][i];
                    lastPix[b] = data[b][i + wMinusOne];
                }

                int i = y * w;
                // targetI + kX equals y * w + x - kWhalf + kX, the source sample for tap kX. For
                // example, with kW = 5 at x = 0 the taps cover x-2..x+2, and the first two are
                // replaced by the row's first level.
                int targetI = i - kWhalf;
                for (int x = 0; x < w; x++) {
                    for (int b = 0; b < bands; b++) {
                        double totLev = 0.0;
                        int kernI = 0;
                        int tempI = x - kWhalf;
                        for (int kX = 0; kX < kW; kX++) {
                            if (tempI < 0) {
                                totLev += firstPix[b] * kernelX[kernI];
                            } else if (tempI >= w) {
                                totLev += lastPix[b] * kernelX[kernI];
                            } else {
                                totLev += data[b][targetI + kX] * kernelX[kernI];
                            }
                            kernI++;
                            tempI++;
                        }

                        totLev *= kernSRecip;
                        if (totLev > maxLev) {
                            targetData[b][i] = maxLev;
                        } else if (totLev < 0.0) {
                            targetData[b][i] = 0.0;
                        } else {
                            targetData[b][i] = (int) totLev;
                        }
                    }
                    targetI++;
                    i++;
                }
            }
            data = targetData;
        }

        if (null != kernelY) {
            double[][] targetData = createDataArray(w, h, bands);
            if (null == targetData) {
                return;
            }
            int kH = kernelY.length;
            int kHhalf = kH / 2;
            double kernSum = 0.0;
            for (int kI = 0; kI < kH; kI++) {
                kernSum += kernelY[kI];
            }
            double kernSRecip = 1.0 / kernSum;

            double[] firstPix = new double[bands];
            double[] lastPix = new double[bands];
            for (int x = 0; x < w; x++) {

                if (null != progBar) {
                    progVal++;
                    progBar.setProgress(progVal);
                    if (progBar.isCanceled()) {
                        // A cancel here keeps the X-pass result that is already installed in data.
                        progBar.close();
                        return;
                    }
                }

                for (int b = 0; b < bands; b++) {
                    int i = x;
                    firstPix[b] = data[b][i];
                    lastPix[b] = data[b][i + lastRowIndex];
                }

                int i = x;
                // Same offset for columns: targetI + kH_wI steps one row per tap, starting kHhalf
                // rows above.
                int targetI = i - kHhalf * w;
                for (int y = 0; y < h; y++) {
                    for (int b = 0; b < bands; b++) {
                        double totLev = 0.0;
                        int kernI = 0;
                        int tempI = y - kHhalf;
                        int kH_wI = 0;
                        for (int kY = 0; kY < kH; kY++) {
                            if (tempI < 0) {
                                totLev += firstPix[b] * kernelY[kernI];
                            } else if (tempI >= h) {
                                totLev += lastPix[b] * kernelY[kernI];
                            } else {
                                totLev += data[b][targetI + kH_wI] * kernelY[kernI];
                            }
                            tempI++;
                            kernI++;
                            kH_wI += w;
                        }

                        totLev *= kernSRecip;
                        if (totLev > maxLev) {
                            targetData[b][i] = maxLev;
                        } else if (totLev < 0.0) {
                            targetData[b][i] = 0.0;
                        } else {
                            targetData[b][i] = (int) totLev;
                        }
                    }
                    targetI += w;
                    i += w;
                }
            }
            data = targetData;
        }

        if (null != progBar) {
            progBar.close();
        }
        timer.stop();

        getRangeByRescanningDouble();
    }


    /**
     * Correct image for non-uniform background intensity.
     * Levels outside the 0..maxLev range are ignored when measuring the background.
     * @param pcFlatten factor applied to the measured background levels
     * @param nBg       number of boxes across each dimension for background measurement
     */
    @Override
    public void correctBackground(double pcFlatten, int nBg) {

        // The image is divided into boxes of (w / nBg) x (h / nBg) pixels, so nBg must not exceed
        // either dimension or the box size is 0. The box count per axis is w / bw, which can
        // exceed nBg: w = 100 with nBg = 30 gives boxes 3 wide and 33 across. Columns and rows
        // beyond the last whole box are left unchanged. Levels are handled as truncated integers.
        Timer timer = new Timer("Image64.correctBackground", this);

        final int w = getWidth();
        final int h = getHeight();
        final int bands = getNBands();
        final int bw = w / nBg;
        final int bh = h / nBg;
        // One histogram bin per integer level from 0 to high.
        final int maxLev = getRange().high + 1;
        final int bHalfWidth = bw / 2;
        final int bHalfHeight = bh / 2;
        final int hBd = w / bw;  // "hBd" number of boxes horizontally
        final int vBd = h / bh;  // "vBd" number of boxes vertically

        int[][][] bgVal = new int[hBd][vBd][bands];
        int[][] distrib = new int[maxLev][bands];
        for (int by = 0; by < vBd; by++) {
            for (int bx = 0; bx < hBd; bx++) {

                // Clear histogram
                for (int b = 0; b < bands; b++) {
                    for (int i = 0; i < maxLev; i++) {
                        distrib[i][b] = 0;
                    }
                }

                // Collect histogram
                for (int y = by * bh; y < (by + 1) * bh; y++) {
                    for (int x = bx * bw; x < (bx + 1) * bw; x++) {
                        int[] px = getPixel(x, y);
                        for (int b = 0; b < bands; b++) {
                            int val = px[b];
                            // Levels below 0 or above high are left out of the histogram.
                            if ((0 <= val) && (val < maxLev)) {
                                ++distrib[val][b];
                            }
                        }
                    }
                }

                // Background level is midway between the first and last histogram peaks
                for (int b = 0; b < bands; b++) {
                    bgVal[bx][by][b] = 0;
                    int max = distrib[0][b];
                    int max2 = distrib[0][b];
                    int firstPeakBin = 0;
                    int lastPeakBin = 0;

                    // Forward scan for the first peak
                    for (int i = 1; i < maxLev - 1; i++) {
                        if (distrib[i][b] > max) {
                            max = distrib[i][b];
                            firstPeakBin = i;
                        }
                    }

                    // Reverse scan for the last peak
                    for (int i = maxLev - 2; i >= 0; i--) {
                        if (distrib[i][b] > max2) {
                            max2 = distrib[i][b];
                            lastPeakBin = i;
                        }
                    }

                    // Because the comparison is strict, the forward scan settles on the first bin
                    // reaching the highest count and the reverse scan on the last; both leave out
                    // the top bin. With the peak count at bins 12 and 20 the background is 16, and
                    // a single peak gives its own bin.
                    bgVal[bx][by][b] = (firstPeakBin + lastPeakBin) / 2;
                }
            }
        }

        // Rescale bgVal by percentage factor
        for (int by = 0; by < vBd; by++) {
            for (int bx = 0; bx < hBd; bx++) {
                for (int b = 0; b < bands; b++) {
                    // pcFlatten scales the subtraction: 1.0 removes the full background, 0.5 half
                    // of it.
                    bgVal[bx][by][b] = (int) (pcFlatten * bgVal[bx][by][b]);
                }
            }
        }

        // Apply bg correction to image data
        for (int y0 = 0; y0 < vBd; y0++) {
            for (int x0 = 0; x0 < hBd; x0++) {

                // Correct block at x0, y0
                int y = y0 * bh;
                for (int j = 0; j < bh; j++, y++) {

                    // Get vertical interpolation parameters,
                    // top box and proportions
                    double q;
                    int topBoxY;
                    if (j < bHalfHeight) {
                        // Pixels in the upper half of a box blend with the box above, and those in
                        // the lower half with the box below. With bh = 20: j = 0 gives q = 0.5
                        // between boxes y0-1 and y0, j = 10 gives q = 0 (box y0 only), and j = 19
                        // gives q = 0.45 toward box y0+1.
                        q = (double) (bHalfHeight + j) / bh;
                        topBoxY = y0 - 1;
                    } else {
                        q = (double) (j - bHalfHeight) / bh;
                        topBoxY = y0;
                    }
                    double q1 = 1.0 - q;

                    int x = x0 * bw;
                    for (int i = 0; i < bw; i++, x++) {
                        int[] darkPx = getPixel(x, y);

                        // Get horizontal interpolation parameters,
                        // left box and proportions
                        double p;
                        int bx;
                        if (i < bHalfWidth) {
                            p = (double) (bHalfWidth + i) / bw;
                            bx = x0 - 1;
                        } else {
                            p = (double) (i - bHalfWidth) / bw;
                            bx = x0;
                        }
                        double p1 = 1.0 - p;

                        for (int b = 0; b < bands; b++) {
                            // Boxes on the outer ring lack a neighbour on one side, so they fall
                            // back to one-axis interpolation or none.
                            if ((0 <= topBoxY)
                                    && (topBoxY + 1 < vBd)
                                    && (0 <= bx)
                                    && (bx + 1 < hBd)) {

                                // Bilinear interpolation amongst the four boxes
                                darkPx[b] -= (int) (0.5
                                        + q * (p * bgVal[bx + 1][topBoxY + 1][b] + p1 * bgVal[bx][topBoxY + 1][b])
                                        + q1 * (p * bgVal[bx + 1][topBoxY][b] + p1 * bgVal[bx][topBoxY][b]));

                            } else if ((0 <= topBoxY) && (topBoxY + 1 < vBd)) {

                                // Vertical interpolation only
                                if ((bx < 0) || (bx + 1 >= hBd)) {
                                    if ((0 <= topBoxY) && (topBoxY + 1 < vBd)) {
                                        darkPx[b] -= (int) (0.5 + q * bgVal[x0][topBoxY + 1][b]
                                                + q1 * bgVal[x0][topBoxY][b]);
                                    } else {
                                        darkPx[b] -= bgVal[x0][y0][b];
                                    }
                                }

                            } else if ((0 <= bx) && (bx + 1 < hBd)) {

                                // Horizontal interpolation only
                                darkPx[b] -= (int) (0.5 + p * bgVal[bx + 1][y0][b] + p1 * bgVal[bx][y0][b]);
                            } else {
                                darkPx[b] -= bgVal[x0][y0][b]; // No interpolation if only the block exists
                            }

                            // After the subtraction, no level is left below 0.
                            if (darkPx[b] < 0) {
                                darkPx[b] = 0;
                            }
                        }
                        // setPixel stores the corrected integer levels, so fractions are dropped.
                        setPixel(x, y, darkPx);
                    }
                }
            }
        }

        timer.stop();
    }


    /**
     * Create the Fourier transform of a Gaussian of this image's size,
     * centred on the image corners and normalised to unit sum.
     * @param width   width in pixels of the Gaussian
     * @return the transform, or null on failure
     */
    public ComplexImage64 createTransformedGaussian (double width) {
        // The Gaussian, with sigma = width / 2, is centred on pixel (0,0) and mirrored into the
        // other three corners. This is the wrap-around layout the FFT treats as the origin, so
        // multiplying a transform by the result does not shift the image. Dividing by the sum
        // gives a unit total, making the zero-frequency term 1.
        final int w = this.width;
        final int h = this.height;
        Image64 image = new Image64(w, h, 1);
        if (null == image) {
            return null;
        }

        int x;
        int y;
        int tempX;
        int tempY;
        double pixel;
        double sum = 0.0;
        final Gaussian gx = new Gaussian(0.0, width / 2.0);
        final Gaussian gy = new Gaussian(0.0, width / 2.0);
        final int qy = h / 2;
        final int qx = w / 2;

        // Populate 1/4, and reflect into other 1/4s
        for (y = 0, tempY = h; y < qy; y++, tempY--) {
            for (x = 0, tempX = w; x < qx; x++, tempX--) {
                pixel = gx.calc(x) * gy.calc(y);
                image.setPixelDouble(x, y, 0, pixel);
                image.setPixelDouble(tempX, y, 0, pixel);
                image.setPixelDouble(x, tempY, 0, pixel);
                image.setPixelDouble(tempX, tempY, 0, pixel);
                // Offset 0 is its own mirror (the write at w or h is skipped), so it counts once.
                sum += pixel * (x == 0 ? 1 : 2) * (y == 0 ? 1 : 2);
            }
        }

        image.multiply(1.0 / sum);
        ComplexImage complexImage = new ComplexImage64(image);
        if (null == complexImage) {
            return null;
        } else {
            ComplexImage64 transformedGaussian = (ComplexImage64) complexImage.fft();
            complexImage.dispose();
            return transformedGaussian;
        }
    }


    /**
     * Create the Fourier transform of a kernel laid out at the corners
     * of an image of this image's size and normalised to unit sum.
     * @param kernel   the kernel
     * @return the transform, or null on failure
     */
    public ComplexImage64 createTransformedKernel(Kernel kernel) {
        final int w = this.width;
        final int lastX = w - 1;
        final int h = this.height;
        final int lastY = h - 1;
        final int bands = kernel.getNBands();
        // A zeroed image is used so that positions not filled from the kernel hold 0 before the
        // unit-sum normalisation and the transform.
        Image64 image = new Image64(this.width, this.height, bands, true);
        if (null == image) {
            return null;
        }

        int x;
        int y;
        int tempX;
        int tempY;
        double sum = 0.0;
        final double[][] kernData = kernel.getData();
        final int hw = kernel.getHalfWidth();
        final int qh = hw + 1;
        final int qw = hw + 1;
        final int kw = 2 * hw + 1;
        double pixel;
        int kY;
        int kX;
        int yTimesKW;

        // Populate 1/4, and reflect into other 1/4s
        kY = hw;
        for (y = 0; y < qh; y++, kY++) {
            yTimesKW = kY * kw;
            kX = hw;
            for (x = 0; x < qw; x++, kX++) {
                for (int b = 0; b < bands; b++) {
                    pixel = kernData[b][kX + yTimesKW];
                    image.setPixelDouble(x, y, b, pixel);
                    sum += pixel;
                }
            }
        }

        kY = hw;
        for (y = 0; y < qh; y++, kY++) {
            yTimesKW = kY * kw;
            kX = hw - 1;
            for (tempX = lastX; tempX > lastX - hw; tempX--, kX--) {
                for (int b = 0; b < bands; b++) {
                    pixel = kernData[b][kX + yTimesKW];
                    image.setPixelDouble(tempX, y, b, pixel);
                    sum += pixel;
                }
            }
        }

        kY = hw - 1;
        for (tempY = lastY; tempY > lastY - hw; tempY--, kY--) {
            yTimesKW = kY * kw;
            kX = hw - 1;
            for (tempX = lastX; tempX > lastX - hw; tempX--, kX--) {
                for (int b = 0; b < bands; b++) {
                    pixel = kernData[b][kX + yTimesKW];
                    image.setPixelDouble(tempX, tempY, b, pixel);
                    sum += pixel;
                }
            }
        }

        kY = hw - 1;
        for (tempY = lastY; tempY > lastY - hw; tempY--, kY--) {
            yTimesKW = kY * kw;
            kX = hw;
            for (x = 0; x < qw; x++, kX++) {
                for (int b = 0; b < bands; b++) {
                    pixel = kernData[b][kX + yTimesKW];
                    image.setPixelDouble(x, tempY, b, pixel);
                    sum += pixel;
                }
            }
        }

        image.multiply(1.0 / sum);
        ComplexImage complexImage = new ComplexImage64(image);
        if (null == complexImage) {
            return null;
        } else {
            ComplexImage64 transformedKernel = (ComplexImage64) complexImage.fft();
            complexImage.dispose();
            return transformedKernel;
        }
    }


    /**
     * Crop the image to a specified rectangular sub-area.
     * @param topLeft Point object specifying (in pixels) the top-left corner of the crop area
     * @param botRight Point object specifying (in pixels) the bottom right corner of the crop area
     */
    @Override
    public void crop(Point topLeft, Point botRight) {

        // Swap if necessary to ensure top-left stays top-left...
        Point tL = new Point(Math.min(topLeft.x, botRight.x), Math.min(topLeft.y, botRight.y));
        Point bR = new Point(Math.max(topLeft.x, botRight.x), Math.max(topLeft.y, botRight.y));

        // Do the cropping
        int croppedWidth = bR.x - tL.x + 1;
        int croppedHeight = bR.y - tL.y + 1;
        final int bands = getNBands();
        final int oldWidth = this.width;  // createDataArray sets the new width
        double[][] targetData = createDataArray(croppedWidth, croppedHeight, bands);
        if (null != targetData) {
            Timer timer = new Timer("Image64.crop", this);
            double min = data[0][(tL.x + (oldWidth * tL.y))];
            double max = min;
            int ty = tL.y;

            for (int y = 0; y < croppedHeight; y++) {
                int py = (oldWidth * ty);
                // width already holds the cropped width here, which is what the target index
                // needs.
                int pyCropped = (width * y);
                int px = tL.x;
                for (int x = 0; x < croppedWidth; x++) {
                    int tx = px + py;
                    int m = x + pyCropped;
                    for (int b = 0; b < bands; b++) {
                        double val = data[b][tx];
                        targetData[b][m] = val;
                        if (val < min) {
                            min = val;
                        } else if (val > max) {
                            max = val;
                        }
                    }
                    px++;
                }
                ty++;
            }

            data = targetData;  // replace with cropped image
            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);
            timer.stop();
        }
    }


    /**
     * Reverse a convolution iteratively, given the kernel that was used.
     * Each iteration adds the weighted difference between the original image
     * and its convolution with the kernel. Edge pixels are left unchanged.
     * @param trueKernel      the kernel used for convolution
     * @param iterations      how many iterations
     * @param weightingFactor factor by which to scale each difference image iteration
     * @param progBar         a bar to show the progress of this slow step
     */
    @Override
    public void deconvolve (Kernel trueKernel, int iterations, double weightingFactor,
            ProgressMonitor progBar) {

        // targetData holds the current estimate and tempData receives the next one; they swap
        // after every iteration. Both start as copies of the levels, so positions the window never
        // reaches keep their original levels. Kernels are taken per band when the kernel has one
        // array per band; otherwise the first array serves all bands. Each result is clipped to
        // 0..high, and cancelling leaves data unchanged.
        Timer timer = new Timer("Image64.deconvolve", this);
        final int bands = getNBands();
        final int w = getWidth();
        final int h = getHeight();
        double[][] sourceData = data;
        double[][] targetData = createDataArray(w, h, bands);
        if (null == targetData) {
            return;
        }
        double[][] tempData = createDataArray(w, h, bands);
        if (null == tempData) {
            return;
        } else {
            for (int b = 0; b < bands; b++) {
                System.arraycopy(sourceData[b], 0, targetData[b], 0, widthTimesHeight);
                System.arraycopy(sourceData[b], 0, tempData[b], 0, widthTimesHeight);
            }
        }

        final double maxLev = getRangeDouble().high;
        final int h1 = trueKernel.getHalfWidth();
        final int wK = 2 * h1 + 1;
        double[] kernelSum = new double[bands];
        double[] kernelSumReciprocal = new double[bands];
        for (int b = 0; b < bands; b++) {
            kernelSum[b] = 0.0;
        }
        final double[][] kern = trueKernel.getData();
        final boolean kernelPerBand = (kern.length == bands);
        int k = 0;

        for (int b = 0; b < bands; b++) {
            for (int kI = 0; kI < kern[k].length; kI++) {
                kernelSum[b] += kern[k][kI];
            }
            k += kernelPerBand ? 1 : 0;
        }

        for (int b = 0; b < bands; b++) {
            kernelSumReciprocal[b] = (kernelSum[b] != 0.0) ? 1.0 / kernelSum[b] : 1.0;
        }

        int progVal = 0;
        if (null != progBar) {
            progBar.setMaximum(iterations * bands * h);
        }

        for (int itNum = 0; itNum < iterations; itNum++) {
            for (int b = 0; b < bands; b++) {
                final double[] bandKern = kern[kernelPerBand ? b : 0];
                for (int y = 0; y < h - wK; y++) {
                    if (null != progBar) {
                        progVal++;
                        progBar.setProgress(progVal);
                        if (progBar.isCanceled()) {
                            progBar.close();
                            return;
                        }
                    }

                    for (int x = 0; x < w - wK; x++) {
                        double totLev = 0.0;
                        int kernI = 0;
                        for (int kY = y; kY < y + wK; kY++) {
                            int tempI = kY * w + x;
                            for (int kX = x; kX < x + wK; kX++) {
                                totLev += targetData[b][tempI] * bandKern[kernI];
                                kernI++;
                                tempI++;
                            }
                        }
                        totLev *= kernelSumReciprocal[b];

                        // Add the weighted difference between original and convolved levels
                        int centreI = x + h1 + (y + h1) * w;
                        double truePixelValue = sourceData[b][centreI];
                        double differenceOutput = truePixelValue - totLev;
                        double result = targetData[b][centreI] + weightingFactor
                                * differenceOutput;

                        if (result > maxLev) {
                            result = maxLev;
                        } else if (result < 0.0) {
                            result = 0.0;
                        }
                        tempData[b][centreI] = result;
                    }
                }
            }

            // Swap targetData, tempData
            double[][] swap = targetData;
            targetData = tempData;
            tempData = swap;
        }

        if (null != progBar) {
            progBar.close();
        }
        data = targetData;
        getRangeByRescanningDouble();
        timer.stop();
    }


    @Override
    public void dispose() {
        // After this, getWidth, getHeight and getNBands report 0, and toString reports a null
        // image.
        data = null;
        zeroPxInt = null;
        zeroPxDouble = null;
    }


    /**
     * Divide every data point by a constant number.
     * @param divisor number to divide every element by
     */
    @Override
    public void divide(int divisor) {
        // Levels and the stored range are divided, the range in place on the shared object;
        // 0..1000 divided by 4 gives 0..250. A range narrower than 1 afterwards is widened to 1.
        Timer timer = new Timer("Image64.divide ()", this);
        int i = 0;

        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < getWidth(); x++) {
                for (int b = 0; b < getNBands(); b++) {
                    data[b][i] /= divisor;
                }
                i++;
            }
        }

        extremesDouble.low /= divisor;
        extremesDouble.high /= divisor;
        if (extremesDouble.high - extremesDouble.low < 1.0) {
            extremesDouble.high = extremesDouble.low + 1.0;
        }
        timer.stop();
    }


    /**
     * Divide by a flat-field image, scaling each channel by the flat-field
     * channel's maximum and clipping at this image's maximum level.
     * @param flatField the flat-field image
     */
    @Override
    public void divideByFlatField(Image flatField) {
        // Each level is multiplied by the flat channel's highest level and divided by the flat
        // level at that pixel, so it is unchanged where the flat is brightest. For example, with
        // flat high 200, flat level 100 and level 50, the result is 100. Results are capped at
        // this image's high, and only the high of each flat channel range is used.
        Timer timer = new Timer("Image64.divideByFlatField", this);
        final int bands = getNBands();
        double highLev = extremesDouble.high;
        RangeDouble[] flatRanges = flatField.getChannelRangesDouble();
        double[] maxLev = new double[bands];
        for (int b = 0; b < bands; b++) {
            maxLev[b] = flatRanges[b].high;
        }
        double[] pixThis;
        double[] pixFlat;
        for (int y = 0; y < Math.min(getHeight(), flatField.getHeight()); y++) {
            for (int x = 0; x < Math.min(getWidth(), flatField.getWidth()); x++) {
                pixThis = getPixelDouble(x, y);
                pixFlat = flatField.getPixelDouble(x, y);
                for (int b = 0; b < bands; b++) {
                    pixThis[b] = Math.min(highLev, pixThis[b] * maxLev[b] / pixFlat[b]);
                    // A zero flat level under a non-zero level gives infinity, which is replaced
                    // by high. A zero level over a zero flat gives NaN, which Math.min passes
                    // through and the rescan below ignores.
                    if (Double.isInfinite(pixThis[b])) {
                        pixThis[b] = highLev;
                    }
                }
                setPixelDouble(x, y, pixThis);
            }
        }
        getRangeByRescanningDouble();
        timer.stop();
    }


    /**
     * Draw a one-pixel rim in a specified colour.
     * @param width rim width in pixels (not used)
     * @param color rim colour
     */
    @Override
    public void drawRim(int width, Color color) {
        // Colour components on 0..255 are scaled to this image's integer high. Only the first
        // three bands are drawn.
        final int bands = Math.min(3, getNBands());
        final double scale = getRange().high / 255.0;
        double[] rgb = new double[bands];
        rgb[0] = color.getRed() * scale;
        if (bands > 1) {
            rgb[1] = color.getGreen() * scale;
        }
        if (bands > 2) {
            rgb[2] = color.getBlue() * scale;
        }
        int hiX = this.width - 1;
        int bottomRowTimesWidth = this.width * (height - 1);
        int pxVInRimI;

        for (int b = 0; b < bands; b++) for (int k = 0; k < width; k++) {

            // Colour-in top and bottom rim rows
            for (int x = 0; x < this.width; x++) {
                data[b][x + k * this.width] = rgb[b];
                data[b][x + bottomRowTimesWidth - k * this.width] = rgb[b];
            }

            // Colour-in left and right rim columns
            pxVInRimI = 0;
            for (int pxV = 0; pxV < this.height; pxV++) {
                data[b][pxVInRimI + k] = rgb[b];
                data[b][hiX + pxVInRimI - k] = rgb[b];
                pxVInRimI += this.width;
            }
        }
    }


    /**
     * FFT the image and return the complex transform.
     * @return result of transformation
     * @throws IncompatibleImageException if image dimensions are not powers of 2
     */
    public ComplexImage64 fft() throws IncompatibleImageException {
        int w = this.width;
        int h = this.height;
        // A power of 2 equals its own highest one-bit: 512 passes, while 500 (highest bit 256)
        // fails.
        if ((w != Integer.highestOneBit(w)) || (h != Integer.highestOneBit(h))) {
            throw new IncompatibleImageException("The width and height of the image must both be powers of 2");

        } else {
            // The imaginary part starts as a zeroed image of the same size and bands, and this
            // image's own metadata is tagged as the real part.
            Image64 imagImage = (Image64) ImageBase.createImage(w, h, getNBands(), 64, true, false);
            if (null != imagImage) {

                // Write FFT metadata into the two image parts, "real" and "imaginary"
                getMetadata().addValue("FFT", "REAL PART");
                imagImage.getMetadata().addValue("FFT", "IMAGINARY PART");
                return fft(imagImage);
            }
            return null;
        }
    }


    /**
     * FFT a pair of images and write the result as a complex image.
     * The images must be tagged with FFT metadata as real and imaginary parts.
     * @param imagImage imaginary-part image to be transformed
     * @return result of transformation as a complex image
     * @throws IncompatibleImageException if image dimensions are not powers of 2 or metadata are wrong
     */
    public ComplexImage64 fft(Image64 imagImage) throws IncompatibleImageException {
        // Either image may carry the real tag; the pair is ordered by its metadata. The transform
        // works on clones, leaving both inputs unchanged. The result parts are tagged again
        // because clone gives them fresh metadata. Any exception from the FFT is rethrown as the
        // size error.
        int w = this.width;
        int h = this.height;
        if ((w != Integer.highestOneBit(w))
                || (h != Integer.highestOneBit(h))
                || (w != imagImage.width) || (h != imagImage.height)) {
            throw new IncompatibleImageException("The width and height of the image must be powers of 2");

        } else {

            // Check order of the real and imaginary images, swap if necessary
            Image64 real;
            Image64 imag;
            String realF = getMetadata().getValue("FFT");
            String imagF = imagImage.getMetadata().getValue("FFT");
            if (realF.equals("REAL PART") && imagF.equals("IMAGINARY PART")) {
                real = this;
                imag = imagImage;
            } else if (imagF.equals("REAL PART") && realF.equals("IMAGINARY PART")) {
                real = imagImage;
                imag = this;
            } else {
                throw new IncompatibleImageException("Metadata for FFT input image pair are not correct");
            }

            Timer timer = new Timer("Image64.fft()", this);
            ComplexImage64 ci = new ComplexImage64((Image64) real.clone(), (Image64) imag.clone());
            real = ci.getReal();
            imag = ci.getImaginary();
            if ((null != ci.getReal()) && (null != ci.getImaginary())) {
                try {
                    final FFT fft = new FFT(w);
                    for (int b = 0; b < getNBands(); b++) {
                        // i is the start of row y in the flat array, so each row is transformed in
                        // place.
                        for (int y = 0, i = 0; y < h; y++, i += w) {  // transform rows
                            fft.forward(real.data[b], imag.data[b], i);
                        }
                    }

                    final FFT fft2 = new FFT(h);
                    for (int b = 0; b < getNBands(); b++) {
                        for (int x = 0; x < w; x++) {  // copy columns into arrays
                            // Columns are not contiguous, so each is copied out, transformed and
                            // copied back.
                            double[] re = real.getColumn(b, x);
                            double[] im = imag.getColumn(b, x);
                            fft2.forward(re, im, 0);  // transform column arrays
                            real.setColumn(b, x, re);  // copy column arrays back into rows
                            imag.setColumn(b, x, im);
                        }
                    }

                    // Save FFT metadata in both images
                    real.getMetadata().addValue("FFT", "REAL PART");
                    imag.getMetadata().addValue("FFT", "IMAGINARY PART");
                    real.getRangeByRescanningDouble();
                    imag.getRangeByRescanningDouble();

                } catch (Exception e) {
                    throw new IncompatibleImageException("The width and height of the image must both be powers of 2");
                }
            }

            timer.stop();
            return ci;
        }
    }


    /**
     * Inverse FFT a pair of images and write the result as a complex image.
     * The images must be tagged with FFT metadata as real and imaginary parts.
     * @param imagImage imaginary-part image to be transformed
     * @return result of transformation as a complex image
     * @throws IncompatibleImageException if image metadata is missing or images are incompatibly different
     */
    public ComplexImage64 fftInverse(Image64 imagImage) throws IncompatibleImageException {
        // Columns are transformed first, divided by h, then rows, divided by w, all with the
        // forward routine on swapped real and imaginary parts, which inverts it. The real and
        // imaginary arrays change places at several steps, so the argument order and the crossed
        // stores below depend on each other.
        int w = this.width;
        int h = this.height;
        if ((w != Integer.highestOneBit(w)) || (h != Integer.highestOneBit(h))
                || (w != imagImage.width) || (h != imagImage.height)) {

            throw new IncompatibleImageException("The width and height of the images must both be the same and powers of 2");
        } else {
            Timer timer = new Timer("Image64.fftInverse()", this);

            // Check image order, swap if necessary
            Image64 real;
            Image64 imag;
            String realF = this.getMetadata().getValue("FFT");
            String imagF = imagImage.getMetadata().getValue("FFT");
            if (realF.equals("REAL PART") && imagF.equals("IMAGINARY PART")) {
                real = this;
                imag = imagImage;
            } else if (imagF.equals("REAL PART") && realF.equals("IMAGINARY PART")) {
                real = imagImage;
                imag = this;
            } else {
                throw new IncompatibleImageException("Metadata for inverse FFT input image pair are not correct");
            }

            ComplexImage64 ci = new ComplexImage64((Image64) real.clone(), (Image64) imag.clone());
            real = ci.getReal();
            imag = ci.getImaginary();
            if ((null != real) && (null != imag)) {
                try {
                    FFT fft = new FFT(h);
                    for (int b = 0; b < getNBands(); b++) {
                        for (int x = 0; x < w; x++) {  // copy columns into arrays
                            double[] re = real.getColumn(b, x);
                            double[] im = imag.getColumn(b, x);

                            // NOTE THAT THIS CALL HAS THE IMAGINARY ARGUMENT FIRST
                            fft.forward(im, re, 0);  // inverse-transform column arrays

                            // Normalise values
                            for (int y = 0; y < h; y++) {
                                re[y] /= h;
                                im[y] /= h;
                            }

                            // The outputs are stored crossed: the re array goes into the imaginary
                            // image and im into the real one. The row pass below reads them in
                            // that order.
                            imag.setColumn(b, x, re);  // copy column arrays back into rows
                            real.setColumn(b, x, im);
                        }
                    }

                    FFT fft2 = new FFT(w);
                    for (int b = 0; b < getNBands(); b++) {
                        int i = 0;
                        for (int y = 0; y < h; y++, i += w) {
                            fft2.forward(real.data[b], imag.data[b], i);  // inverse-transform rows
                            int p = i;
                            for (int x = 0; x < w; x++, p++) {

                                // Swap real and imaginary parts back, normalising by the row length
                                double temp = real.data[b][p];
                                real.data[b][p] = (imag.data[b][p] / w);
                                imag.data[b][p] = (temp / w);
                            }
                        }
                    }

                    // Save FFT metadata in both images
                    real.getMetadata().addValue("FFT", "REAL PART");
                    imag.getMetadata().addValue("FFT", "IMAGINARY PART");
                    real.getRangeByRescanningDouble();
                    imag.getRangeByRescanningDouble();

                } catch (Exception e) {
                    throw new IncompatibleImageException("The width and height of the image must both be powers of 2");
                }
            }

            timer.stop();
            return ci;
        }
    }


    /**
     * Get one column of a channel as an array.
     * @param b channel
     * @param x column
     * @return column data
     */
    private double[] getColumn(int b, int x) {
        // Copies column x of band b, stepping through the flat array by width.
        double[] column = new double[height];
        for (int i = 0, j = x; i < height; i++, j += width) {
            column[i] = data[b][j];
        }
        return column;
    }


    /**
     * Put a column array into one channel of the image data.
     * @param b    channel
     * @param x    column
     * @param column column data
     */
    private void setColumn(int b, int x, double[] column) {
        for (int i = 0, j = x; i < height; i++, j += width) {
            data[b][j] = column[i];
        }
    }


    /**
     * Rescale image so it fits within a specified rectangle.
     * @param maxWidth  max width in pixels
     * @param maxHeight max height in pixels
     */
    @Override
    public void fit(int maxWidth, int maxHeight) {
        // Keeps the aspect ratio by using the smaller scale factor; 4000 x 3000 fitted into 800 x
        // 800 gives 0.2, producing 800 x 600.
        int thisWidth = getWidth();
        int thisHeight = getHeight();
        double multiplier = Math.min((double) maxWidth / (double) thisWidth,
                (double) maxHeight / (double) thisHeight);
        int newWidth = (int) (thisWidth * multiplier);
        int newHeight = (int) (thisHeight * multiplier);
        final int bands = getNBands();
        double[][] targetData = createDataArray(newWidth, newHeight, bands);
        // createDataArray has set the new size; keep the old one until the data are replaced
        widthTimesHeight = thisWidth * thisHeight;
        this.width = thisWidth;
        this.height = thisHeight;

        if (null != targetData) {
            Timer timer = new Timer("Image64.fit", this);
            multiplier = 1.0 / multiplier;
            double min = data[0][0];
            double max = min;

            int i = 0;
            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {
                    // Each target pixel samples the source at x / multiplier. Samples within half
                    // a pixel of the source edges read as zero, and levels keep their fractions.
                    double[] px = getPixelDoubleInterpolated(x * multiplier, y * multiplier);
                    for (int b = 0; b < bands; b++) {
                        double val = px[b];
                        targetData[b][i] = val;
                        if (val < min) {
                            min = val;
                        } else if (val > max) {
                            max = val;
                        }
                    }
                    i++;
                }
            }

            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);
            data = targetData;
            widthTimesHeight = newWidth * newHeight;
            this.width = newWidth;
            this.height = newHeight;
            timer.stop();
        }
    }


    /**
     * Flip image horizontally.
     */
    @Override
    public void flipHorizontal() {
        Timer timer = new Timer("Image64.flipHorizontal", this);
        int thisWidth = getWidth();
        int thisHeight = getHeight();
        final int bands = getNBands();
        int qW = thisWidth - 1;

        // Swaps columns pairwise from both ends inward; with an odd width the middle column stays
        // where it is.
        for (int x = 0; x < qW; x++, qW--) {
            for (int y = 0; y < thisHeight; y++) {
                for (int b = 0; b < bands; b++) {
                    int pxLoY = this.width * y;
                    int px1 = x + pxLoY;
                    int px2 = qW + pxLoY;
                    double val1 = data[b][px1];
                    double val2 = data[b][px2];
                    data[b][px1] = val2;
                    data[b][px2] = val1;
                }
            }
        }
        timer.stop();
    }


    /**
     * Flip image vertically.
     */
    @Override
    public void flipVertical() {
        Timer timer = new Timer("Image64.flipVertical", this);
        int thisWidth = getWidth();
        int thisHeight = getHeight();
        final int bands = getNBands();
        int qH = thisHeight - 1;

        // Swaps rows pairwise from both ends inward; with an odd height the middle row stays where
        // it is.
        for (int y = 0; y < qH; y++, qH--) {
            for (int x = 0; x < thisWidth; x++) {
                for (int b = 0; b < bands; b++) {
                    int px1 = x + (this.width * y);
                    int px2 = x + (this.width * qH);
                    double pixVal1 = data[b][px1];
                    double pixVal2 = data[b][px2];
                    data[b][px2] = pixVal1;
                    data[b][px1] = pixVal2;
                }
            }
        }
        timer.stop();
    }


    /**
     * Get minimum and maximum levels for each channel as integers.
     * The minimum is taken as the level of the first pixel.
     * @return minimum/maximum levels of each channel
     */
    @Override
    public RangeInt[] getChannelRanges() {
        Util.warning("Warning", "Attempt to get integer range for 64-bit image.");
        Timer timer = new Timer("Image64.getChannelRanges ()", this);
        final int bands = getNBands();
        int[] minLevel = new int[bands];
        int[] maxLevel = new int[bands];

        for (int b = 0; b < bands; b++) {
            minLevel[b] = maxLevel[b] = (int) data[b][0];
            for (int i = 0; i < widthTimesHeight; i++) {
                int d = (int) data[b][i];
                if (d > maxLevel[b]) {
                    maxLevel[b] = d;
                }
            }
        }

        RangeInt[] ranges = new RangeInt[bands];
        for (int b = 0; b < bands; b++) {
            ranges[b] = new RangeInt(minLevel[b], maxLevel[b]);
        }

        timer.stop();
        return ranges;
    }


    /**
     * Get minimum and maximum levels for each channel of a 64-bit image,
     * formatted as RangeDouble objects.
     * The minimum is taken as the level of the first pixel.
     * @return all ranges
     */
    @Override
    public RangeDouble[] getChannelRangesDouble() {
        Timer timer = new Timer("Image64.getChannelRangesDouble ()", this);
        final int bands = getNBands();
        double[] minLevel = new double[bands];
        double[] maxLevel = new double[bands];

        for (int b = 0; b < bands; b++) {
            minLevel[b] = maxLevel[b] = data[b][0];
            for (int i = 0; i < widthTimesHeight; i++) {
                double d = data[b][i];
                if (d > maxLevel[b]) {
                    maxLevel[b] = d;
                }
            }
        }

        RangeDouble[] ranges = new RangeDouble[bands];
        for (int b = 0; b < bands; b++) {
            ranges[b] = new RangeDouble(minLevel[b], maxLevel[b]);
        }

        timer.stop();
        return ranges;
    }


    /**
     * Re-compute the integer extremes of the image's channels.
     * @return the new colour range
     */
    @Override
    public RangeInt getRangeByRescanning() {
        // Levels are truncated to int. The result is logged and returned but not stored.
        Util.warning("Warning", "Attempt to get integer range for 64-bit image.");
        final int bands = getNBands();
        int min = (int) data[0][0];
        int max = min;

        for (int b = 0; b < bands; b++) {
            for (int i = 0; i < widthTimesHeight; i++) {
                int d = (int) data[b][i];
                if (d < min) {
                    min = d;
                } else if (d > max) {
                    max = d;
                }
            }
        }
        RangeInt ri = new RangeInt(min, max);
        Util.logInfo(ri.toString());
        return ri;
    }


    /**
     * Re-compute the extremes of the image's channels, ignoring NaN and infinite levels,
     * and store them as this image's range.
     * @return the new colour range
     */
    @Override
    public RangeDouble getRangeByRescanningDouble() {
        // min and max start at opposite extremes, so the first finite level sets both, which needs
        // two separate ifs. If no level is finite, min stays at Double.MAX_VALUE and the widening
        // leaves max equal to it.
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (int b = 0; b < getNBands(); b++) {
            for (int i = 0; i < widthTimesHeight; i++) {
                double d = data[b][i];
                if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                    if (d < min) {
                        min = d;
                    }
                    if (d > max) {
                        max = d;
                    }
                }
            }
        }
        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        Util.logInfo(extremesDouble.toString());
        return extremesDouble;
    }


    /**
     * Get image pixel levels (truncated to integers).
     * @param x  horizontal co-ordinate of the pixel
     * @param y  vertical co-ordinate of the pixel
     * @return pixel band levels (zeros if out of x,y range)
     */
    @Override
    public int[] getPixel(int x, int y) {
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            // The same zeroPxInt array is returned for every outside position, so a caller that
            // writes into it changes what all later outside reads return. Inside positions get a
            // new array on each call.
            return zeroPxInt;

        } else {
            int i = x + (width * y);
            if (i >= widthTimesHeight) {
                return zeroPxInt;
            } else {
                final int bands = getNBands();
                int[] pix = new int[bands];
                for (int b = 0; b < bands; b++) {
                    pix[b] = (int) data[b][i];
                }
                return pix;
            }
        }
    }


    /**
     * Get image pixel levels (as doubles).
     * @param x  horizontal co-ordinate of the pixel
     * @param y  vertical co-ordinate of the pixel
     * @return pixel band levels (zeros if out of x,y range)
     */
    @Override
    public double[] getPixelDouble(int x, int y) {
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            // The same zeroPxDouble array is returned for every outside position; writing into it
            // changes all later outside reads. Inside positions get a new array on each call.
            return zeroPxDouble;

        } else {
            int i = x + (width * y);
            if (i >= widthTimesHeight) {
                return zeroPxDouble;
            } else {
                final int bands = getNBands();
                double[] pix = new double[bands];
                for (int b = 0; b < bands; b++) {
                    pix[b] = data[b][i];
                }
                return pix;
            }
        }
    }


    /**
     * Get pixel levels by bilinear interpolation.
     * @param x  horizontal co-ordinate of the point
     * @param y  vertical co-ordinate of the point
     * @return pixel band levels at (x, y), or zeros if (x, y) not within image
     */
    @Override
    public int[] getPixelInterpolated(double x, double y) {
        // Requires x < width - 1 and y < height - 1 so that the +1 neighbours exist. The weights
        // come from the fractional distances: at (2.25, 3.5) the four neighbours weigh 0.375,
        // 0.375, 0.125 and 0.125. The result is truncated toward zero.
        if ((x < 0.0) || (x >= width - 1) || (y < 0.0) || (y >= height - 1)) {
            return zeroPxInt;

        } else {
            int xInt = (int) x;
            int yInt = (int) y;
            double xFrac = x - xInt;
            double xFrac1 = 1.0 - xFrac;
            double yFrac = y - yInt;
            double yFrac1 = 1.0 - yFrac;
            int[] pxLowLow = getPixel(xInt + 0, yInt + 0);
            int[] pxHigLow = getPixel(xInt + 1, yInt + 0);
            int[] pxLowHig = getPixel(xInt + 0, yInt + 1);
            int[] pxHigHig = getPixel(xInt + 1, yInt + 1);
            final int bands = getNBands();
            int[] val = new int[bands];
            for (int b = 0; b < bands; b++) {
                val[b] = (int) ((xFrac1) * (yFrac1 * pxLowLow[b] + yFrac * pxLowHig[b]) + xFrac * (yFrac1
                        * pxHigLow[b] + yFrac * pxHigHig[b]));
            }
            return val;
        }
    }


    /**
     * Get pixel levels by bilinear interpolation.
     * @param x  horizontal co-ordinate of the point
     * @param y  vertical co-ordinate of the point
     * @return pixel band levels at (x, y), or all-zero if (x, y) not within image
     */
    @Override
    public double[] getPixelDoubleInterpolated(double x, double y) {
        // Accepts 0.5 up to width - 0.5. From width - 1 to width - 0.5 the right neighbour lies
        // outside the image and reads as zero, and likewise at the bottom. Fractions are kept, so
        // 12.75 stays 12.75.
        if ((x < 0.5) || (x >= width - 0.5) || (y < 0.5) || (y >= height - 0.5)) {
            return zeroPxDouble;

        } else {
            int xInt = (int) x;
            int yInt = (int) y;
            double xFrac = x - xInt;
            double xFrac1 = 1.0 - xFrac;
            double yFrac = y - yInt;
            double yFrac1 = 1.0 - yFrac;
            double[] pxLowLow = getPixelDouble(xInt + 0, yInt + 0);
            double[] pxHigLow = getPixelDouble(xInt + 1, yInt + 0);
            double[] pxLowHig = getPixelDouble(xInt + 0, yInt + 1);
            double[] pxHigHig = getPixelDouble(xInt + 1, yInt + 1);
            final int bands = getNBands();
            double[] d = new double[bands];
            for (int b = 0; b < bands; b++) {
                d[b] = ((xFrac1) * (yFrac1 * pxLowLow[b] + yFrac * pxLowHig[b]) + xFrac * (yFrac1
                        * pxHigLow[b] + yFrac * pxHigHig[b]));
            }
            return d;
        }
    }


    /**
     * There are no bounds checks: length samples are read consecutively from (x1, y) and run on
     * into the next row if they pass the right edge.
     */
    public double[] getHorizontalSamplesDouble (int x1, int y, int band, int length) {
        double[] horiz = new double[length];
        for (int i = 0, j = x1 + width * y; i < length; i++, j++) {
            horiz[i] = data[band][j];
        }
        return horiz;
    }


    /**
     * The length parameter is the sample count; the stride uses the width field.
     */
    public double[] getVerticalSamplesDouble (int x, int y1, int band, int length) {
        double[] vert = new double[length];
        for (int i = 0, j = x + width * y1; i < length; i++, j += width) {
            vert[i] = data[band][j];
        }
        return vert;
    }


    /**
     * Gnomonically project the image into a new image large enough to hold the corners.
     * @param focalLength  lens focal length
     * @param frameWidth   frame width, in the same units as the focal length
     * @param frameHeight  frame height (not used)
     * @return the projected image, or this image if focalLength is not positive
     */
    @Override
    public Image gnomonicProjection(int focalLength, double frameWidth, double frameHeight) {
        // pxPerRadian makes half the width span the half field angle, atan(frameWidth / (2 *
        // focalLength)), and the target is sized to hold the projected corners. A target pixel at
        // radius r samples the source at radius pxPerRadian * atan(r / pxPerRadian), both measured
        // from the centres. Levels pass through integer interpolation and setPixel, so fractions
        // are lost. The range is copied, not rescanned.
        if (0 < focalLength) {  // Guard against division by zero

            // Find "extra width" to accomodate corners
            final int w = getWidth();
            final int h = getHeight();
            double twiceFocal = 2.0 * focalLength;
            double halfAngle = Math.atan2(frameWidth, twiceFocal);
            double tanHalfAngle = frameWidth / twiceFocal;
            double pxPerRadian = w * 0.5 / halfAngle;
            double focalPx = pxPerRadian * tanHalfAngle;
            double radianPerPx = 1.0 / pxPerRadian;
            double halfDiagonal = Math.sqrt(w * w + h * h) * 0.5;
            double diagAngle = Math.atan2(h, w);
            double maxR = pxPerRadian * Math.tan(radianPerPx * halfDiagonal);
            int newHalfWidth = (int) Math.floor(maxR * Math.cos(diagAngle));
            int newHalfHeight = (int) Math.floor(maxR * Math.sin(diagAngle));

            final int bands = getNBands();
            Image64 target = new Image64(2 * newHalfWidth, 2 * newHalfHeight, bands);
            if (null != target) {
                Timer timer = new Timer("Image64.gnomonicProjection", this);
                int halfWidth = w / 2;
                int halfHeight = h / 2;

                for (int y = 0, yP = -newHalfHeight; y < target.getHeight(); y++, yP++) {
                    double ySqrd = yP * yP;
                    for (int x = 0, xP = -newHalfWidth; x < target.getWidth(); x++, xP++) {
                        double r = Math.sqrt(xP * xP + ySqrd);
                        double scaleFactor = (0 == r) ? 1.0 : pxPerRadian * Math.atan2(r * tanHalfAngle, focalPx) / r;
                        target.setPixel(x, y, getPixelInterpolated(xP * scaleFactor + halfWidth,
                                yP * scaleFactor + halfHeight));
                    }
                }

                target.extremesDouble = new RangeDouble(extremesDouble.low, extremesDouble.high);
                timer.stop();
            }
            return target;
        } else {
            return this;
        }
    }


    /**
     * Inverse-gnomonically project the image into a new image.
     * @param focalLength  lens focal length
     * @param frameWidth   frame width, in the same units as the focal length
     * @param frameHeight  frame height, in the same units as the focal length
     * @return the projected image, or this image if focalLength is not positive
     */
    @Override
    public Image inverseGnomonicProjection(int focalLength, double frameWidth, double frameHeight) {
        // A target pixel at radius r samples the source at radius focalPxX * tan(r * tanPerPx),
        // measured from the centres. Each target half-size is that axis's half field angle times
        // its focal length in pixels. Levels become whole numbers, and the range is copied, not
        // rescanned.
        if (0 < focalLength) {  // Guard against division by zero

            final int w = getWidth();
            final int h = getHeight();
            double halfWidthPx = w * 0.5;
            double halfHeightPx = h * 0.5;
            double twiceFocal = 2.0 * focalLength;
            double halfAngleX = Math.atan2(frameWidth, twiceFocal);
            double halfAngleY = Math.atan2(frameHeight, twiceFocal);
            double tanHalfX = frameWidth / twiceFocal;
            double tanHalfY = frameHeight / twiceFocal;
            double focalPxX = halfWidthPx / tanHalfX;
            double focalPxY = halfHeightPx / tanHalfY;
            double tanPerPx = tanHalfX / halfWidthPx;
            int newHalfWidth = (int) Math.floor(halfAngleX * focalPxX);
            int newHalfHeight = (int) Math.floor(halfAngleY * focalPxY);

            final int bands = getNBands();
            Image64 target = new Image64(2 * newHalfWidth, 2 * newHalfHeight, bands);
            if (null != target) {
                Timer timer = new Timer("Image64.inverseGnomonicProjection", this);
                int halfWidth = w / 2;
                int halfHeight = h / 2;

                for (int y = 0, yP = -newHalfHeight; y < target.getHeight(); y++, yP++) {
                    double ySqrd = yP * yP;
                    for (int x = 0, xP = -newHalfWidth; x < target.getWidth(); x++, xP++) {
                        double r = Math.sqrt(xP * xP + ySqrd);
                        double multiplier = (0 == r) ? 1.0 : focalPxX * Math.tan(tanPerPx * r) / r;
                        target.setPixel(x, y, getPixelInterpolated(xP * multiplier + halfWidth,
                                yP * multiplier + halfHeight));
                    }
                }

                timer.stop();
                target.extremesDouble = new RangeDouble(extremesDouble.low, extremesDouble.high);
            }
            return target;
        } else {
            return this;
        }
    }


    /**
     * Invert image levels,
     * i.e. set level = maxLev - level.
     */
    @Override
    public void invert() {
        Timer timer = new Timer("Image64.invert", this);
        final int bands = getNBands();
        // Mirrors the levels about high, so the range becomes 0..(high - low); for example,
        // 10..250 becomes 0..240.
        double maxLev = extremesDouble.high;
        int i = 0;

        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < getWidth(); x++) {
                for (int b = 0; b < bands; b++) {
                    data[b][i] = maxLev - data[b][i];
                }
                i++;
            }
        }

        double min = maxLev - extremesDouble.high;
        double max = maxLev - extremesDouble.low;
        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        timer.stop();
    }


    /**
     * @return false: a 64-bit image is never raw
     */
    @Override
    public boolean isRaw() {
        return false;
    }


    /**
     * Keep only pixels that differ from the same pixels
     * in a comparison image by more an a specified difference.
     * @param comparisonImg for comparison
     * @param comparisonDiff threshold difference for comparison
     */
    @Override
    public void keepOnlyDifferingPixels(Image comparisonImg, int comparisonDiff) {
        // Requires the same bit depth and bands. Pixels that pixelsDiffer does not report as
        // differing by more than comparisonDiff are set to zero. The range is not updated.
        if (!sameBitsAndBands(this, comparisonImg)) {
            Util.warning("Error", "Trying to compare incompatible images in Image.keepOnlyDifferingPixels ()");

        } else {
            for (int y = 0; y < getHeight(); y++) {
                for (int x = 0; x < getWidth(); x++) {
                    if (! pixelsDiffer(
                        getPixelDouble(x, y),
                        comparisonImg.getPixelDouble(x, y),
                        comparisonDiff)) {

                        setPixelDouble(x, y, zeroPxDouble);
                    }
                }
            }
        }
    }


    /**
     * Convert image channels to mean across kernel.
     * Edge pixels are set to zero.
     * @param radius               kernel half-width (eg radius 1 implies an inclusive 3 x 3 kernel)
     * @param progBar a bar to show the progress of this slow step
     */
    @Override
    public void meanFilter (int radius, ProgressMonitor progBar) {
        // A border of radius pixels is never written and stays 0, so the radius must be under half
        // the width and height to produce any output. The window holds (2r + 1)^2 samples; radius
        // 2 averages 25. The range is seeded with the old level at (0,0), and cancelling leaves
        // data unchanged.
        final int bands = getNBands();
        int w = getWidth();
        int h = getHeight();
        double[][] targetData = createDataArray(w, h, bands);

        if (null != targetData) {
            Timer timer = new Timer("Image64.meanFilter", this);
            int nPixels = 2 * radius + 1;
            int kernCount = nPixels * nPixels;
            double[] pixlTot = new double[bands];
            double d = data[0][0];
            double max = d;
            double min = d;

            if (null != progBar) {
                progBar.setMaximum(h - radius);
            }
            for (int y = radius; y < h - radius; y++) {
                if (null != progBar) {
                    progBar.setProgress(y);
                    if (progBar.isCanceled()) {
                        progBar.close();
                        return;
                    }
                }

                int i = y * w;
                for (int x = radius; x < w - radius; x++) {
                    int t = x + i;
                    for (int b = 0; b < bands; b++) {
                        pixlTot[b] = 0.0;
                    }

                    for (int ky = y - radius; ky <= y + radius; ky++) {
                        int yw = ky * w;
                        for (int kx = x - radius; kx <= x + radius; kx++) {
                            int xyw = kx + yw;
                            for (int b = 0; b < bands; b++) {
                                pixlTot[b] += data[b][xyw];
                            }
                        }
                    }

                    for (int b = 0; b < bands; b++) {
                        d = pixlTot[b] / kernCount;
                        targetData[b][t] = d;
                        if (d < min) {
                            min = d;
                        } else if (d > max) {
                            max = d;
                        }
                    }
                }
            }

            if (null != progBar) {
                progBar.close();
            }
            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);
            data = targetData;
            timer.stop();
        }
    }


    /**
     * Convert image channels to median across kernel.
     * Edge pixels are set to zero.
     * @param radius               kernel half-width (eg radius 1 implies an inclusive 3 x 3 kernel)
     * @param progBar a bar to show the progress of this slow step
     */
    @Override
    public void medianFilter (int radius, ProgressMonitor progBar) {
        final int bands = getNBands();
        int w = getWidth();
        int h = getHeight();
        double[][] targetData = createDataArray(w, h, bands);

        if (null != targetData) {
            Timer timer = new Timer("Image64.medianFilter", this);
            int nPixels = 2 * radius + 1;
            int kernCount = nPixels * nPixels;
            // kernCount is odd, so index kernCount / 2 is the middle: radius 1 sorts 9 samples and
            // takes index 4. Sorting in place is harmless because the arrays are refilled for
            // every pixel.
            int halfCount = kernCount / 2;
            double[][] pixelQuant = new double[bands][kernCount];
            double d = data[0][0];
            double max = d;
            double min = d;

            if (null != progBar) {
                progBar.setMaximum(h - radius);
            }
            for (int y = radius; y < h - radius; y++) {
                if (null != progBar) {
                    progBar.setProgress(y);
                    if (progBar.isCanceled()) {
                        progBar.close();
                        return;
                    }
                }

                int i = y * w;
                for (int x = radius; x < w - radius; x++) {
                    int t = x + i;

                    int q = 0;
                    for (int ky = y - radius; ky <= y + radius; ky++) {
                        int yw = ky * w;
                        for (int kx = x - radius; kx <= x + radius; kx++) {
                            for (int b = 0; b < bands; b++) {
                                pixelQuant[b][q] = data[b][kx + yw];
                            }
                            q++;
                        }
                    }

                    for (int b = 0; b < bands; b++) {
                        Arrays.sort(pixelQuant[b]);
                        d = pixelQuant[b][halfCount];
                        targetData[b][t] = d;
                        if (d < min) {
                            min = d;
                        } else if (d > max) {
                            max = d;
                        }
                    }
                }
            }

            if (null != progBar) {
                progBar.close();
            }
            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);
            data = targetData;
            timer.stop();
        }
    }


    /**
     * Multiply each channel of each pixel by a constant.
     * @param multiplier multiplier to be applied to every pixel
     */
    @Override
    public void multiply(double multiplier) {
        Timer timer = new Timer("Image64.multiply ()", this);
        final int bands = getNBands();
        int i = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int b = 0; b < bands; b++) {
                    data[b][i] *= multiplier;
                }
                i++;
            }
        }

        extremesDouble = new RangeDouble(extremesDouble.low * multiplier, extremesDouble.high
                * multiplier);
        timer.stop();
    }


    /**
     * Multiply each level by a weight proportional to its height above the
     * current minimum level, the weight at the maximum level being d.
     * @param d weight at the maximum level
     */
    public void multiplyWeighted(double d) {
        Timer timer = new Timer("Image64.multiplyWeighted ()", this);
        final int bands = getNBands();
        double weight = d / (extremesDouble.high - extremesDouble.low);
        int i = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                for (int b = 0; b < bands; b++) {
                    double val = data[b][i];
                    double newLev = val * ((val - extremesDouble.low) * weight);
                    data[b][i] = newLev;
                }
                i++;
            }
        }

        extremesDouble = new RangeDouble(extremesDouble.low * d, extremesDouble.high * d);
        timer.stop();
    }


    /**
     * Multiply by another image, and don't clip the result at white.
     * Result is scaled by (1.0 / maxLev) of the other image.
     * @param image image for multiply (typically either a mask or a flat-field)
     */
    @Override
    public void multiply(Image image) {
        Timer timer = new Timer("Image64.multiply", this);
        final int bands = getNBands();
        double invMaxLev = 1.0 / image.getRangeDouble().high;
        double[] pixThis;
        double[] pixImg;
        double[] firstPixImg = image.getPixelDouble(0, 0);
        double newLevel = data[0][0] * firstPixImg[0] * invMaxLev;
        double max = newLevel;
        double min = newLevel;

        for (int y = 0; y < Math.min(getHeight(), image.getHeight()); y++) {
            for (int x = 0; x < Math.min(getWidth(), image.getWidth()); x++) {
                pixThis = getPixelDouble(x, y);
                pixImg = image.getPixelDouble(x, y);
                for (int b = 0; b < bands; b++) {
                    pixThis[b] = (int) (pixThis[b] * pixImg[b] * invMaxLev);
                    newLevel = pixThis[b];
                    if (newLevel < min) {
                        min = newLevel;
                    } else if (newLevel > max) {
                        max = newLevel;
                    }
                }
                setPixelDouble(x, y, pixThis);
            }
        }
        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        timer.stop();
    }


    /**
     * Replace each level by the square root of its product with a weighted sum
     * of itself and the other image's level, normalised so that the maximum level is kept.
     * @param image       image to be multiplied
     * @param thisWeight  weight of this image's level in the sum
     * @param imageWeight weight of the other image's level in the sum
     */
    @Override
    public void multiply (Image image, double thisWeight, double imageWeight) {
        Timer timer = new Timer("Image64.multiply", this);
        final int bands = getNBands();
        double maxLev = extremesDouble.high;
        double normFactor = maxLev / Math.sqrt(maxLev * (thisWeight * maxLev + imageWeight * image.getRangeDouble().high));
        double[] pixThis;
        double[] pixImg;
        double first = data[0][0];
        double newLevel = normFactor * Math.sqrt(first * (thisWeight * first + imageWeight * image.getPixelDouble(0, 0)[0]));
        double max = newLevel;
        double min = newLevel;

        for (int y = 0; y < Math.min(getHeight(), image.getHeight()); y++) {
            for (int x = 0; x < Math.min(getWidth(), image.getWidth()); x++) {
                pixThis = getPixelDouble(x, y);
                pixImg = image.getPixelDouble(x, y);
                for (int b = 0; b < bands; b++) {
                    pixThis[b] = normFactor * Math.sqrt(pixThis[b] * (thisWeight * pixThis[b] + imageWeight * pixImg[b]));
                    newLevel = pixThis[b];
                    if (newLevel < min) {
                        min = newLevel;
                    } else if (newLevel > max) {
                        max = newLevel;
                    }
                }
                setPixelDouble(x, y, pixThis);
            }
        }
        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        timer.stop();
    }


    /**
     * Convert image channels to nearest of min/max levels across kernel.
     * Edge pixels are set to zero.
     * @param radius               kernel half-width (eg radius 1 implies an inclusive 3 x 3 kernel)
     * @param progBar a bar to show the progress of this slow step
     */
    @Override
    public void nearestExtremeFilter (int radius, ProgressMonitor progBar) {
        // Each level is replaced by whichever of the window minimum or maximum is nearer, and a
        // tie takes the maximum. The window minimum starts at high and the maximum at 0, so
        // pixlMin never exceeds high and pixlMax is never below 0. The border of radius pixels
        // stays 0.
        int w = getWidth();
        int h = getHeight();
        final int bands = getNBands();
        double[][] targetData = createDataArray(w, h, bands);
        if (null != targetData) {

            Timer timer = new Timer("Image64.nearestExtremeFilter", this);
            double[] pixlMin = new double[bands];
            double[] pixlMax = new double[bands];
            final double maxLev = extremesDouble.high;
            double newLevel;
            double max = data[0][0];
            double min = max;

            if (null != progBar) {
                progBar.setMaximum(h - radius);
            }
            for (int y = radius; y < h - radius; y++) {
                if (null != progBar) {
                    progBar.setProgress(y);
                    if (progBar.isCanceled()) {
                        progBar.close();
                        return;
                    }
                }

                int i = y * w;
                for (int x = radius; x < w - radius; x++) {
                    int t = x + i;
                    for (int b = 0; b < bands; b++) {
                        pixlMin[b] = maxLev;
                        pixlMax[b] = 0.0;
                    }

                    for (int ky = y - radius; ky <= y + radius; ky++) {
                        int yw = ky * w;
                        for (int kx = x - radius; kx <= x + radius; kx++) {
                            for (int b = 0; b < bands; b++) {
                                newLevel = data[b][kx + yw];
                                if (newLevel < pixlMin[b]) {
                                    pixlMin[b] = newLevel;
                                }
                                if (newLevel > pixlMax[b]) {
                                    pixlMax[b] = newLevel;
                                }
                            }
                        }
                    }

                    for (int b = 0; b < bands; b++) {
                        newLevel = data[b][t];
                        newLevel = (newLevel - pixlMin[b] < pixlMax[b] - newLevel) ? pixlMin[b] : pixlMax[b]; // which is closest?
                        targetData[b][t] = newLevel;
                        if (newLevel < min) {
                            min = newLevel;
                        } else if (newLevel > max) {
                            max = newLevel;
                        }
                    }
                }
            }

            if (null != progBar) {
                progBar.close();
            }
            timer.stop();
            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);
            data = targetData;
        }
    }


    /**
     * Adjust channels so that their background levels (histogram modes)
     * match that of the darkest channel, keeping the maximum level fixed.
     */
    @Override
    public void neutraliseBackground() {
        final int bands = getNBands();
        if (1 == bands) {
            Util.message("Information", "Background neutralisation is not\nrelevant for monochrome (1-channel) images");

        } else {
            Timer timer = new Timer("Image64.neutraliseBackground", this);
            int w = getWidth();
            int h = getHeight();
            double maxLev = extremesDouble.high;
            // The histogram covers levels 2 to 0.8 * high, leaving out near-black and
            // near-saturated pixels when finding each band's mode.
            HistogramAll hist = new HistogramAll(this, new RangeDouble(2.0, maxLev * 0.8));
            Statistics[] bgStats = hist.getStatistics();
            double darkestBgLev = bgStats[0].mode;
            int darkestBgBand = 0;
            double val;

            for (int b = 1; b < bands; b++) {
                val = bgStats[b].mode;
                if (val < darkestBgLev) {
                    darkestBgLev = val;
                    darkestBgBand = b;
                }
            }

            double[] multiplier = new double[bands];
            for (int b = 0; b < bands; b++) {
                // Stretches each band about high so that its mode moves to the darkest mode while
                // high stays fixed. For example, with high 1000, darkest mode 100 and band mode
                // 200, the multiplier is 900 / 800 = 1.125: 200 becomes 1000 - 800 * 1.125 = 100,
                // and 1000 stays 1000. The darkest band is left alone, and the stored range is not
                // updated.
                multiplier[b] = (maxLev - darkestBgLev) / (maxLev - bgStats[b].mode);
            }

            int i = 0;
            double newLevel;

            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    for (int b = 0; b < bands; b++) {
                        if (b != darkestBgBand) {
                            val = data[b][i];
                            newLevel = maxLev - (maxLev - val) * multiplier[b];
                            data[b][i] = Math.max(0.0, newLevel);
                        }
                    }
                    i++;
                }
            }
            timer.stop();
        }
    }


    /**
     * Convert pixel levels to the count of surrounding kernel pixels less intense than the centre pixel,
     * scaled to give a result between 0 and maxLev.
     * Edge pixels are set to zero.
     * @param radius   kernel half-width in pixels
     * @param progBar a progress indication bar
     */
    @Override
    public void rankFilter (int radius, ProgressMonitor progBar) {
        // The new level is high times (count below the centre + half the count equal, halved as an
        // integer) / (2r + 1)^2, and the centre counts itself among the equal ones. For example,
        // with radius 1, high 255, 4 lower and the centre alone equal: (4 + 0) * 255 / 9 is about
        // 113.3. The border of radius pixels stays 0.
        final int w = getWidth();
        final int h = getHeight();
        final int bands = getNBands();
        double[][] targetData = createDataArray(w, h, bands);
        if (null == targetData) {
            return;
        }

        Timer timer = new Timer("Image64.rankFilter", this);
        double increment;
        int[] nBelow = new int[bands];
        int[] nEqual = new int[bands];

        double maxLev = extremesDouble.high;
        double kW = 2 * radius + 1;
        double multiplier = maxLev / (kW * kW);
        double val = data[0][0];
        double newLevel;
        double max = val;
        double min = val;

        if (null != progBar) {
            progBar.setMaximum(h - radius);
        }
        for (int y = radius; y < h - radius; y++) {
            if (null != progBar) {
                progBar.setProgress(y);
                if (progBar.isCanceled()) {
                    progBar.close();
                    return;
                }
            }

            int i = y * w;
            for (int x = radius; x < w - radius; x++) {
                int t = x + i;
                for (int b = 0; b < bands; b++) {
                    nBelow[b] = 0;
                    nEqual[b] = 0;
                }

                double[] pixCentre = getPixelDouble(x, y);
                for (int ky = y - radius; ky <= y + radius; ky++) {
                    int yw = ky * w;
                    for (int kx = x - radius; kx <= x + radius; kx++) {
                        for (int b = 0; b < bands; b++) {
                            val = data[b][kx + yw];
                            if (val < pixCentre[b]) {
                                nBelow[b]++;
                            } else if (val == pixCentre[b]) {
                                nEqual[b]++;
                            }
                        }
                    }
                }

                for (int b = 0; b < bands; b++) {
                    increment = nBelow[b] + nEqual[b] / 2; // pixels below the centre level plus half of those equal
                    newLevel = multiplier * increment; // Apply scale factor
                    targetData[b][t] = newLevel;
                    if (newLevel < min) {
                        min = newLevel;
                    } else if (newLevel > max) {
                        max = newLevel;
                    }
                }
            }
        }

        if (null != progBar) {
            progBar.close();
        }
        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        data = targetData;
        timer.stop();
    }


    /**
     * Recombine a 1-channel intensity image with the colour of another image.
     * @param intensityImage image whose first channel gives the intensity
     * @param colourImage    image giving the colour
     */
    @Override
    public void reapplyColour(Image intensityImage, Image colourImage) {
        // Each colour level is scaled by intensity / colour high and rounded; intensity 128 with
        // colour 200 at high 255 gives 100. The intensity image sets the area covered, and levels
        // are integers.
        int w = intensityImage.getWidth();
        int h = intensityImage.getHeight();
        final int bands = colourImage.getNBands();
        int maxLev = colourImage.getRange().high;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int intensity = intensityImage.getPixel(x, y)[0];
                int[] pix = colourImage.getPixel(x, y);
                for (int b = 0; b < bands; b++) {
                    pix[b] = (int) Math.round((double) intensity * pix[b] / maxLev);
                }
                setPixel(x, y, pix);
            }
        }
        // getRangeByRescanningDouble already stores the range; setRangeDouble stores the same
        // object again.
        setRangeDouble(getRangeByRescanningDouble());
    }


    @Override
    public void replaceBrighterPixels(Image comparisonImg) {
        // Takes the comparison pixel wherever pixelBrighter reports it brighter. The range is not
        // updated.
        Timer timer = new Timer("replaceBrighterPixels()", this);

        for (int y = 0; y < getHeight(); y++) {
            for (int x = 0; x < getWidth(); x++) {
                double[] pixThis = getPixelDouble(x, y);
                double[] pixIn = comparisonImg.getPixelDouble(x, y);
                if (pixelBrighter(pixIn, pixThis)) {
                    setPixelDouble(x, y, pixIn);
                }
            }
        }

        timer.stop();
    }


    /**
     * Rotate the image about its centre by a specified angle.
     * Wraparound is not implemented.
     * @param angle the angle
     */
    @Override
    public void rotate(Angle angle) {
        // The target is the bounding box of the rotated image. For 100 x 50 at 30 degrees, |100 *
        // 0.866| + |50 * 0.5| = 111.6 gives width 111, and |100 * 0.5| + |50 * 0.866| = 93.3 gives
        // height 93. Each target pixel is sampled from the source at its position rotated about
        // the centres, and reads zero outside.
        final double sin = angle.sin();
        final double cos = angle.cos();
        int w = getWidth();
        int h = getHeight();
        final int halfWidth = w / 2;
        final int halfHeight = h / 2;
        int newWidth = (int) Math.floor(
                Math.abs(w * cos) + Math.abs(h * sin));
        int newHeight = (int) Math.floor(
                Math.abs(w * sin) + Math.abs(h * cos));
        final int bands = getNBands();
        double[][] targetData = createDataArray(newWidth, newHeight, bands);
        // createDataArray has set the new size; keep the old one until the data are replaced
        widthTimesHeight = w * h;
        this.width = w;
        this.height = h;

        if (null != targetData) {

            // Do the rotation
            Timer timer = new Timer("Image64.rotate", this);
            double newLevel = data[0][0];
            double min = newLevel;
            double max = newLevel;
            for (int tempY = 0, y = -newHeight / 2, i = 0; tempY < newHeight; tempY++, y++) {
                for (int tempX = 0, x = -newWidth / 2; tempX < newWidth; tempX++, x++, i++) {
                    double rotatedX = x * cos - y * sin + halfWidth;
                    double rotatedY = x * sin + y * cos + halfHeight;
                    double[] pixInterpolated = getPixelDoubleInterpolated(rotatedX, rotatedY);
                    for (int b = 0; b < bands; b++) {
                        newLevel = pixInterpolated[b];
                        targetData[b][i] = newLevel;
                        if (pixInterpolated[b] < min) {
                            min = pixInterpolated[b];
                        } else if (pixInterpolated[b] > max) {
                            max = pixInterpolated[b];
                        }
                    }
                }
            }

            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);
            data = targetData;
            widthTimesHeight = newWidth * newHeight;
            this.width = newWidth;
            this.height = newHeight;
            timer.stop();
        }
    }


    /**
     * Save this image on disk in FITS format.
     * @param imgPath path to image on disk
     */
    @Override
    public void save(String imgPath) {
        save(imgPath, extremesDouble);
    }


    /**
     * Save this image on disk in FITS format.
     * @param imgPath path to image on disk
     * @param colorRange ignored; included for consistency with other save() methods
     */
    @Override
    public void save(String imgPath, RangeInt colorRange) {
        save(imgPath, extremesDouble);
    }


    /**
     * Save this image on disk in FITS format.
     * @param imgPath path to image on disk
     * @param dataRange ignored; included for consistency with other save() methods
     */
    @Override
    public void save(String imgPath, RangeDouble dataRange) {
        // Only .fits paths are written; the range arguments are ignored.
        if (imgPath.toLowerCase().endsWith(".fits")) {
            saveAsFITS(imgPath);
        } else {
            Util.warning("Image not saved", "Path " + imgPath + "\ndoes not end in \".fits\"");
        }
    }


    /**
     * Save the image as a FITS file.
     * @param imgPath path and filename to write
     */
    @Override
    public void saveAsFITS(String imgPath) {

        // BITPIX -64 declares IEEE 754 doubles, and DataOutputStream writes them big-endian as
        // FITS requires. Data go band by band and row by row with x fastest, matching NAXIS1 =
        // width, NAXIS2 = height and NAXIS3 = bands.
        Timer timer = new Timer("Image64.saveAsFITS", this);

        final int width = getWidth();
        final int height = getHeight();
        final int bands = getNBands();

        try (DataOutputStream dos = new DataOutputStream(
                    new BufferedOutputStream(
                    new FileOutputStream(imgPath)))) {

            StringBuffer fitsHeader = new StringBuffer();
            fitsHeader.append(FITS.padTo(80, "SIMPLE  =                    T / GRIP (www.imaging.example)"));
            fitsHeader.append(FITS.padTo(80, "BITPIX  =                  -64"));
            fitsHeader.append(FITS.padTo(80, "NAXIS   =                    3"));
            fitsHeader.append(FITS.padTo(80, "NAXIS1  = " + FITS.rJustified20(width)));
            fitsHeader.append(FITS.padTo(80, "NAXIS2  = " + FITS.rJustified20(height)));
            fitsHeader.append(FITS.padTo(80, "NAXIS3  = " + FITS.rJustified20(bands)));
            fitsHeader.append(FITS.padTo(80, "BZERO   =                  0.0"));
            fitsHeader.append(FITS.padTo(80, "BSCALE  =                  1.0"));
            fitsHeader.append(FITS.padTo(80, "DATE    = '" + Util.format_yyyyMMddTHHmmss(new Date()) + "'"));
            if (null != metadata) {
                if (null != metadata.getMap()) {
                    for (String key : metadata.getMap().keySet()) {
                        String keyword = Metadata.FITS_KEYWORDS.get(key);
                        String value = metadata.getMap().get(key);
                        // A keyword already present anywhere in the header text is skipped, so the
                        // fixed cards above take precedence and each keyword appears once. Values
                        // over 70 characters are logged and dropped so that the card fits in 80
                        // characters.
                        if ((null != keyword) && (null != value) && (-1 == fitsHeader.indexOf(keyword))) {
                            if (value.length() > 70) {
                                Util.logWarning("Image32.saveAsFits(): metadata map value longer than 70");
                            } else {
                                fitsHeader.append(FITS.padTo(80, FITS.padTo(8, keyword) + "= '" + value + "'"));
                            }
                        }
                    }
                }

                if (null != metadata.getList()) {
                    for (FITS_KeywordRecord keywordRecord : metadata.getList()) {
                        if (-1 == fitsHeader.indexOf(keywordRecord.getKeyword())) {
                            String rec = keywordRecord.getRecord();
                            int iEquals = rec.indexOf('=');
                            // A record whose "=" is not at index 8 (column 9) is rebuilt as the
                            // keyword padded to 8 characters, then "= ", then the trimmed value.
                            if ((-1 != iEquals) && (8 != iEquals)) {
                                String[] kwVal = rec.split("=");
                                // Reformat so that "=" follows the keyword padded to 8 characters
                                rec = FITS.padTo(80, FITS.padTo(8, kwVal[0]) + "= " + kwVal[1].trim());
                            }
                            fitsHeader.append(rec);
                        }
                    }
                }
            }
            fitsHeader.append(FITS.padTo(80, "END"));

            // The header is padded to whole 2880-byte blocks; 20 cards are 1600 characters, giving
            // one block of 2880.
            int blockSize = ((fitsHeader.length() + 2879) / 2880) * 2880;
            dos.writeBytes(FITS.padTo(blockSize, fitsHeader).toString());

            for (int b = 0; b < bands; b++) {
                int i = 0;
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < width; x++) {
                        dos.writeDouble(data[b][i]);
                        i++;
                    }
                }
            }

            // The data are padded with zero bytes up to the next 2880-byte boundary. For example,
            // 3 bands of 100 x 100 are 240,000 bytes with remainder 960, so 1920 bytes are added.
            // Long arithmetic keeps the product from overflowing before the modulus.
            int remainder = (int) (8L * bands * width * height % 2880L);
            for (int b = 0; b < (2880 - remainder) % 2880; b++) {
                dos.writeByte(0); // "stuffing" to make up standard incomplete-block-size
            }

            dos.close();
            // The file path is updated only after a complete write.
            setFilePath(imgPath);

        } catch (FileNotFoundException fnfe) {
            Util.warning("Error", fnfe);
        } catch (IOException ioe) {
            Util.warning("Error", ioe);
        }

        timer.stop();
    }


    /**
     * Scale image by a specified factor.
     * @param factor  factor by which to scale the image
     * @param bilinear bilinear interpolation if true, else nearest neighbour
     */
    @Override
    public void scale(double factor, boolean bilinear) {
        // Scales about the image centre: target x runs from -newWidth / 2 and samples source x /
        // factor + width / 2. Factor 2 on width 100 gives 200 pixels, sampling source 0..99.5. The
        // range is not updated.
        int thisWidth = getWidth();
        int thisHeight = getHeight();
        int newWidth = (int) Math.floor(thisWidth * factor);
        int newHeight = (int) Math.floor(thisHeight * factor);
        final int bands = getNBands();
        double[][] targetData = createDataArray(newWidth, newHeight, bands);
        // createDataArray has set the new size; keep the old one until the data are replaced
        widthTimesHeight = thisWidth * thisHeight;
        this.width = thisWidth;
        this.height = thisHeight;

        if (null != targetData) {
            Timer timer = new Timer("Image64.scale", this);
            int halfWidth = thisWidth / 2;
            int halfHeight = thisHeight / 2;
            // Holds 1 / factor, the source step per target pixel.
            double step = 1.0 / factor;

            if (bilinear) {
                for (int tempY = 0, y = -newHeight / 2, i = 0; tempY < newHeight; tempY++, y++) {
                    for (int tempX = 0, x = -newWidth / 2; tempX < newWidth; tempX++, x++, i++) {
                        double[] pix = getPixelDoubleInterpolated(x * step + halfWidth, y
                                * step + halfHeight);
                        for (int b = 0; b < bands; b++) {
                            targetData[b][i] = pix[b];
                        }
                    }
                }

            } else {
                for (int tempY = 0, y = -newHeight / 2, i = 0; tempY < newHeight; tempY++, y++) {
                    for (int tempX = 0, x = -newWidth / 2; tempX < newWidth; tempX++, x++, i++) {
                        // The nearest-neighbour index is not bounds-checked; it relies on the
                        // mapped positions staying inside the source.
                        int inputI = (int) (x * step + halfWidth) + (int) (y * step + halfHeight) * thisWidth;
                        for (int b = 0; b < bands; b++) {
                            targetData[b][i] = data[b][inputI];
                        }
                    }
                }
            }

            data = targetData;
            widthTimesHeight = newWidth * newHeight;
            this.width = newWidth;
            this.height = newHeight;
            timer.stop();
        }
    }


    /**
     * Scale image by a specified factor.
     * @param factor  factor by which to scale the image
     * @param linear linear or nearest-neighbour
     * @param scaleAboutPoint the point to leave unchanged
     */
    @Override
    public void scale(double factor, boolean linear, Point scaleAboutPoint) {
        int thisWidth = getWidth();
        int thisHeight = getHeight();
        int newWidth = (int) Math.floor(thisWidth * factor);
        int newHeight = (int) Math.floor(thisHeight * factor);
        final int bands = getNBands();
        double[][] targetData = createDataArray(newWidth, newHeight, bands);
        // createDataArray has set the new size; keep the old one until the data are replaced
        widthTimesHeight = thisWidth * thisHeight;
        this.width = thisWidth;
        this.height = thisHeight;

        if (null != targetData) {
            Timer timer = new Timer("Image64.scale", this);
            // These hold the fixed point, so target (px, py) samples source (px, py) itself. The
            // linear branch truncates to whole numbers, and the other branch uses getPixel, which
            // reads zeros outside.
            int pivotX = scaleAboutPoint.x;
            int pivotY = scaleAboutPoint.y;
            double step = 1.0 / factor;

            if (linear) {

                int i=0;
                for (int y1 = 0, y = -pivotY; y1 < newHeight; y1++, y++) {
                    for (int x1 = 0, x = -pivotX; x1 < newWidth; x1++, x++, i++) {
                        int[] pix = getPixelInterpolated(x * step + pivotX, y * step + pivotY);
                        for (int b = 0; b < bands; b++) {
                            targetData[b][i] = pix[b];
                        }
                    }
                }

            } else {
                for (int y1 = 0, y = -pivotY, i = 0; y1 < newHeight; y1++, y++) {
                    for (int x1 = 0, x = -pivotX; x1 < newWidth; x1++, x++, i++) {
                        int[] pix = getPixel((int) (x * step) + pivotX, (int) (y * step) + pivotY);
                        for (int b = 0; b < bands; b++) {
                            targetData[b][i] = pix[b];
                        }
                    }
                }
            }

            data = targetData;
            widthTimesHeight = newWidth * newHeight;
            this.width = newWidth;
            this.height = newHeight;
            timer.stop();
        }
    }


    /**
     * Scale down image for display by sampling every ratio-th pixel.
     * @param ratio integer reduction factor
     * @return scaled down image
     */
    @Override
    public BufferedImage scaleDownForDisplay(int ratio) {
        // Keeps every ratio-th pixel of every ratio-th row and maps low..high onto 0..display
        // maximum with rounding. For a range of 0..1000 shown at 8 bits the scale is 0.255, so
        // level 500 becomes 128. Levels outside the range are not clipped here.
        int w = getWidth();
        int h = getHeight();
        final int bands = getNBands();
        double max = getRangeDouble().high;
        double min = getRangeDouble().low;
        int nw = w / ratio;
        int nh = h / ratio;

        BufferedImage ts = getGraphicsConfiguration().createCompatibleImage(nw, nh);
        final int nBandsTs = Image8or16Base.getNBands(ts);
        final double maxLevTs = Image8or16Base.getMaxLevel(ts);
        WritableRaster raster = ts.getRaster();

        int[] pixOut = new int[nBandsTs];
        for (int i = 0; i < nBandsTs; i++) {
            pixOut[i] = 0;
        }

        double scale = maxLevTs / (max - min);
        // A single band is repeated into every display band. With more bands, display bands beyond
        // the image's stay 0.
        if (1 == bands) {
            for (int tempY = 0, y = 0; tempY < nh; tempY++, y += ratio) {
                for (int tempX = 0, srcI = y * width; tempX < nw; tempX++, srcI += ratio) {
                    int newLevel = (int) ((data[0][srcI] - min) * scale + 0.5);
                    for (int i = 0; i < nBandsTs; i++) {
                        pixOut[i] = newLevel;
                    }
                    raster.setPixel(tempX, tempY, pixOut);
                }
            }

        } else {
            int numBands = Math.min(bands, nBandsTs);
            for (int tempY = 0, y = 0; tempY < nh; tempY++, y += ratio) {
                for (int tempX = 0, srcI = y * width; tempX < nw; tempX++, srcI += ratio) {
                    for (int i = 0; i < numBands; i++) {
                        pixOut[i] = (int) ((data[i][srcI] - min) * scale + 0.5);
                    }
                    raster.setPixel(tempX, tempY, pixOut);
                }
            }
        }

        return ts;
    }


    /**
     * Get pixel data from a BufferedImage.
     * @param bi BufferedImage
     * @throws IncompatibleImageException
     */
    @Override
    public final void set(BufferedImage bi) throws IncompatibleImageException {
        // Copies the overlapping area and rebuilds the range from the copied levels, seeded with
        // band 0 of pixel (0,0).
        checkCompatibility("set", bi);
        Timer timer = new Timer("Image64.set ()", this);
        Raster raster = bi.getRaster();
        final int bands = getNBands();
        double[] pixIn = new double[bands];
        double min;
        double max;
        double newLevel;
        int inputWidth = StrictMath.min(this.width, bi.getWidth());
        int inputHeight = StrictMath.min(this.height, bi.getHeight());

        int i = 0;
        raster.getPixel(0, 0, pixIn);
        min = pixIn[0];
        max = min;

        for (int y = 0; y < inputHeight; y++) {
            for (int x = 0; x < inputWidth; x++) {
                raster.getPixel(x, y, pixIn);
                for (int b = 0; b < bands; b++) {
                    newLevel = pixIn[b];
                    data[b][i] = newLevel;
                    if (newLevel < min) {
                        min = newLevel;
                    } else if (newLevel > max) {
                        max = newLevel;
                    }
                }
                i++;
            }
            i += width - inputWidth; // the rest of this image's row
        }
        if (max - min < 1.0) {
            max = min + 1.0;
        }
        extremesDouble = new RangeDouble(min, max);
        timer.stop();
    }


    /**
     * Set image pixel levels.
     * No action if x, y are outside the image bounds.
     * @param x  horizontal co-ordinate
     * @param y  vertical co-ordinate
     * @param val values to be set in each channel
     */
    @Override
    public void setPixel(int x, int y, int[] val) {
        // int levels are stored exactly as doubles, and val needs at least getNBands() entries.
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            return;
        }
        int i = x + (width * y);
        for (int b = 0; b < getNBands(); b++) {
            data[b][i] = val[b];
        }
    }


    /**
     * Set image pixel level in a specified channel.
     * No action if x, y are outside the image bounds.
     * @param x  horizontal co-ordinate
     * @param y  vertical co-ordinate
     * @param b  channel to be set
     * @param newLevel level to be set
     */
    @Override
    public void setPixel(int x, int y, int b, int newLevel) {
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            return;
        }
        int i = (x) + (this.width * (y));
        data[b][i] = newLevel;
    }


    /**
     * Set image pixel levels.
     * No action if x, y are outside the image bounds.
     * @param x  horizontal co-ordinate
     * @param y  vertical co-ordinate
     * @param val values to be set in each channel
     */
    @Override
    public void setPixelDouble(int x, int y, double[] val) {
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            return;
        }
        int i = x + (width * y);
        for (int b = 0; b < getNBands(); b++) {
            data[b][i] = val[b];
        }
    }


    /**
     * Set image pixel level in a specified channel.
     * No action if x, y are outside the image bounds.
     * @param x  horizontal co-ordinate
     * @param y  vertical co-ordinate
     * @param b  channel to be set
     * @param newLevel level to be set
     */
    @Override
    public void setPixelDouble(int x, int y, int b, double newLevel) {
        if ((x < 0) || (x >= width) || (y < 0) || (y >= height)) {
            return;
        }
        int i = x + (width * y);
        data[b][i] = newLevel;
    }


    /**
     * Show image information.
     */
    @Override
    public void showInfo() {
        showInfo(this);
    }


    /**
     * Split colour image into component channels.
     * @return an array of Image64 greyscale (1-channel) image objects
     */
    @Override
    public Image[] splitChannels() {
        Timer timer = new Timer("Image64.splitChannels", this);
        final int width = getWidth();
        final int height = getHeight();
        final int bands = getNBands();
        Image64[] images = new Image64[bands];
        for (int b = 0; b < bands; b++) {
            images[b] = new Image64(width, height, 1);
            // Each channel image gets this image's whole range, not a range of its own.
            images[b].extremesDouble = new RangeDouble(extremesDouble.low, extremesDouble.high);
        }

        double[] pixThis;
        double[] monoStorage = new double[1];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixThis = getPixelDouble(x, y);
                for (int b = 0; b < bands; b++) {
                    monoStorage[0] = pixThis[b];
                    images[b].setPixelDouble(x, y, monoStorage);
                }
            }
        }
        timer.stop();
        return images;
    }


    /**
     * Separate intensity from colour, return both.
     * @return an array of 2 images, eg array[0] = 1-channel, array[1] = 3-channel
     */
    @Override
    public Image[] splitIntensity() {
        // Intensity is the band sum, and colour levels are rescaled so that the bands sum to high.
        // With high 255, (10, 20, 30) gives intensity 60 and colour (42.5, 85, 127.5). A pixel
        // whose bands sum to 0 gives NaN colour levels (0/0).
        final int width = getWidth();
        final int height = getHeight();
        final int bands = getNBands();
        final int bitsPerChannel = getBitsPerChannel();
        final double maxLevel = getRangeDouble().high;

        Image intensityImage = ImageBase.createImage(width, height, 1, bitsPerChannel);
        if (null == intensityImage) {
            Util.warning("Error", "Unable to create intensity image");
            return null;
        }

        Image colourImage = ImageBase.createImage(width, height, bands, bitsPerChannel);
        if (null == colourImage) {
            Util.warning("Error", "Unable to create colour image");
            return null;
        }

        Timer timer = new Timer("Image.splitIntensity", this);
        double[] pixThis;
        double intensityI;
        double iMax = 0.0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixThis = getPixelDouble(x, y);
                intensityI = 0.0;

                for (int b = 0; b < bands; b++) {
                    intensityI += pixThis[b];
                }
                intensityImage.setPixelDouble(x, y, 0, intensityI);
                if (intensityI > iMax) {
                    iMax = intensityI;
                }

                for (int b = 0; b < bands; b++) {
                    pixThis[b] = (maxLevel * pixThis[b]) / intensityI;
                }
                colourImage.setPixelDouble(x, y, pixThis);
            }
        }

        intensityImage.getRangeByRescanningDouble();
        colourImage.getRangeByRescanningDouble();
        // The array type is Image64[], so storing a created image of another class would throw
        // ArrayStoreException.
        Image[] result = new Image64[2];
        result[0] = intensityImage;
        result[1] = colourImage;
        timer.stop();
        return result;
    }


    /**
     * Subtract one image from this one.
     * @param image image to be subtracted
     */
    @Override
    public void subtract(Image image) throws IncompatibleImageException {
        // Requires the same bit depth and bands. Only the overlap is changed, and negative
        // differences are kept.
        if (!ImageBase.sameBitsAndBands(this, image)) {
            throw new IncompatibleImageException("Incompatible images for subtraction");
        } else {
            Timer timer = new Timer("Image32.subtract ()", this);
            int imgWidth = Math.min(getWidth(), image.getWidth());
            int imgHeight = Math.min(getHeight(), image.getHeight());
            final int bands = getNBands();
            int i = 0;

            double pixThis;
            double[] pixIn = image.getPixelDouble(0, 0); //  For initialising minLev, maxLev
            double maxLev = data[0][0] - pixIn[0];
            double minLev = maxLev;

            for (int y = 0; y < imgHeight; y++) {
                for (int x = 0; x < imgWidth; x++) {
                    pixIn = image.getPixelDouble(x, y);
                    for (int b = 0; b < bands; b++) {
                        pixThis = data[b][i] - pixIn[b];
                        data[b][i] = pixThis;
                        if (pixThis < minLev) {
                            minLev = pixThis;
                        } else if (pixThis > maxLev) {
                            maxLev = pixThis;
                        }
                    }
                    i++;
                }
                i += width - imgWidth; // the rest of this image's row
            }

            if (maxLev - minLev < 1.0) {
                maxLev = minLev + 1.0;
            }
            extremesDouble = new RangeDouble(minLev, maxLev);
            timer.stop();
        }
    }


    /**
     * Subtract one image from this one, clipping negative results to zero.
     * @param image image to be subtracted
     */
    @Override
    public void subtractToZero(Image image) throws IncompatibleImageException {
        // Requires the same bit depth and bands. Only the overlap is changed, and differences
        // below 0 become 0.
        if (!ImageBase.sameBitsAndBands(this, image)) {
            throw new IncompatibleImageException("Incompatible images for subtraction");
        } else {
            Timer timer = new Timer("Image32.subtract ()", this);
            int imgWidth = Math.min(getWidth(), image.getWidth());
            int imgHeight = Math.min(getHeight(), image.getHeight());
            final int bands = getNBands();
            int i = 0;

            double pixThis;
            double[] pixIn = image.getPixelDouble(0, 0);
            double maxLev = Math.max(0.0, data[0][0] - pixIn[0]); //  For initialising minLev, maxLev
            double minLev = maxLev;

            for (int y = 0; y < imgHeight; y++) {
                for (int x = 0; x < imgWidth; x++) {
                    pixIn = image.getPixelDouble(x, y);
                    for (int b = 0; b < bands; b++) {
                        pixThis = data[b][i] - pixIn[b];
                        if (pixThis < 0.0) {
                            pixThis = 0.0;
                        }
                        data[b][i] = pixThis;
                        if (pixThis < minLev) {
                            minLev = pixThis;
                        } else if (pixThis > maxLev) {
                            maxLev = pixThis;
                        }
                    }
                    i++;
                }
                i += width - imgWidth; // the rest of this image's row
            }

            if (maxLev - minLev < 1.0) {
                maxLev = minLev + 1.0;
            }
            extremesDouble = new RangeDouble(minLev, maxLev);
            timer.stop();
        }
    }


    /**
     * Swap quadrants diagonally, top left with bottom right and top right with bottom left.
     */
    @Override
    public void swapQuadrants() {
        Timer timer = new Timer("swapQuantrants()", this);
        // Exchanges blocks of (w / 2) x (h / 2) diagonally; with an odd width or height the last
        // column or row stays where it is.
        int qw = getWidth() / 2;
        int qh = getHeight() / 2;
        for (int y0 = 0, y1 = qh; y0 < qh; y0++, y1++) {
            for (int x0 = 0, x1 = qw; x0 < qw; x0++, x1++) {
                double[] pix0 = getPixelDouble(x0, y0);
                setPixelDouble(x0, y0, getPixelDouble(x1, y1));
                setPixelDouble(x1, y1, pix0);
                pix0 = getPixelDouble(x0, y1);
                double[] pix1 = getPixelDouble(x1, y0);
                setPixelDouble(x1, y0, pix0);
                setPixelDouble(x0, y1, pix1);
            }
        }
        timer.stop();
    }


    /**
     * Apply a low/high threshold, returning a mask.
     * @param th low and high thresholds for each of the image's bands
     * @return a pixel mask with 3 where within the thresholds, else 0
     */
    @Override
    public ByteMask threshold(Threshold th) {
        // The mask is indexed [x][y], with 3 inside the thresholds and 0 outside, and the bounds
        // are inclusive. With anding every band must be inside; otherwise any single band inside
        // is enough.
        Timer timer = new Timer("Image64.threshold", this);
        final int w = getWidth();
        final int h = getHeight();
        final int bands = getNBands();
        byte[][] bm = new byte[w][h];

        if (th.anding) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double[] pix = getPixelDouble(x, y);
                    int level = 3;  // Assume true
                    for (int b = 0; b < bands; b++) {
                        if ((pix[b] < th.th[b].low) || (pix[b] > th.th[b].high)) {
                            level = 0;  // Set false
                            break;
                        }
                    }
                    bm[x][y] = (byte) level;
                }
            }
        } else {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double[] pix = getPixelDouble(x, y);
                    int level = 0;  // Assume false
                    for (int b = 0; b < bands; b++) {
                        if ((pix[b] >= th.th[b].low) && (pix[b] <= th.th[b].high)) {
                            level = 3;  // Set true
                            break;
                        }
                    }
                    bm[x][y] = (byte) level;
                }
            }
        }

        timer.stop();
        return new ByteMask(bm);
    }


    @Override
    public String toString() {
        if (null == data) {
            return "Image64 is null";
        } else {
            return "Image64 " + getWidth() + " x " + getHeight() + " pixels x " + getNBands() + " channels";
        }
    }


    @Override
    public String toFoldedString (String lineBreak) {
        StringBuilder sb = new StringBuilder();
        sb.append(getFilePath());
        sb.append(lineBreak);
        if (isRaw()) {
            sb.append("RAW");
            sb.append(lineBreak);
        }
        final int width = getWidth();
        final int height = getHeight();
        sb.append("Size: ");
        sb.append(width);
        sb.append(" x ");
        sb.append(height);
        sb.append(" pixels");
        sb.append(lineBreak);
        sb.append("Channels: ");
        sb.append(getNBands());
        sb.append(lineBreak);
        sb.append("Bits per channel: ");
        sb.append(getBitsPerChannel());
        sb.append(" [levels ");
        sb.append(getRangeDouble().low);
        sb.append("..");
        sb.append(getRangeDouble().high);
        sb.append("]");
        sb.append(lineBreak);
        sb.append("Calibration: ");
        sb.append(getCalibration().getValue());
        sb.append(lineBreak);
        Metadata md = getMetadata();
        if (null != md) {
            sb.append(md.toFoldedString(lineBreak));
        }
        return sb.toString();
    }


    /**
     * Translate (shift) this image by a whole number of pixels.
     * Uncovered areas are set to zero.
     * @param dx horizontal shift in pixels
     * @param dy vertical shift in pixels
     */
    @Override
    public void translate(int dx, int dy) {
        // Target (x + dx, y + dy) receives source (x, y). Content shifted past the edges is
        // dropped, and uncovered positions stay 0 from allocation. The range is not updated.
        int newWidth = getWidth();
        int newHeight = getHeight();
        int thisWidth = newWidth;
        int thisHeight = newHeight;

        final int bands = getNBands();
        double[][] targetData = createDataArray(newWidth, newHeight, bands);
        if (null != targetData) {
            Timer timer = new Timer("Image64.translate", this);

            int k = dy;
            for (int y = 0; y < thisHeight; y++, k++) {
                if ((k >= 0) && (k < thisHeight)) {
                    int j = y * thisWidth;
                    // h starts at the target index for source column 0 of row y, and the l test
                    // skips targets outside the row; with dx = -2, source columns 0 and 1 are
                    // skipped.
                    int h = k * newWidth + dx;
                    int l = dx;
                    for (int x = 0; x < thisWidth; x++, l++, j++, h++) {
                        if ((l >= 0) && (l < thisWidth)) {
                            for (int b = 0; b < bands; b++) {
                                targetData[b][h] = data[b][j];
                            }
                        }
                    }
                }
            }

            data = targetData;
            timer.stop();
        }
    }


    /**
     * Translate (shift) this image by a possibly fractional number of pixels,
     * interpolating the levels. Uncovered areas are set to zero.
     * @param dx horizontal shift in pixels
     * @param dy vertical shift in pixels
     */
    @Override
    public void translate(double dx, double dy) {
        int newWidth = getWidth();
        int newHeight = getHeight();
        final int bands = getNBands();
        double[][] targetData = createDataArray(newWidth, newHeight, bands);
        if (null != targetData) {
            Timer timer = new Timer("Image64.translate", this);
            int j = 0;

            for (int y = 0; y < newHeight; y++) {
                for (int x = 0; x < newWidth; x++) {
                    // Target (x, y) samples source (x - dx, y - dy), so a positive shift moves
                    // content right and down. Samples within half a pixel of the source edges read
                    // zero, and levels keep their fractions.
                    double[] pixSample = getPixelDoubleInterpolated(x - dx, y - dy);
                    for (int b = 0; b < bands; b++) {
                        targetData[b][j] = pixSample[b];
                    }
                    j++;
                }
            }

            data = targetData;
            timer.stop();
        }
    }


    /**
     * Convert image channels to local variance across kernel,
     * scaled so that the largest variance becomes 1000000.
     * Edge pixels are set to zero.
     * @param radius               kernel half-width (eg radius 1 implies an inclusive 3 x 3 kernel)
     * @param progBar a bar to show the progress of this slow step
     */
    @Override
    public void varianceFilter(int radius, ProgressMonitor progBar) {
        // The first pass finds the largest variance over all bands, and the second rescales so
        // that it becomes 1,000,000. Variance is the mean of squares minus the squared mean:
        // samples 1, 2, 3 give 14/3 - 4, about 0.667. The border of radius pixels stays 0.
        final int w = getWidth();
        final int h = getHeight();
        final int bands = getNBands();
        double[][] targetData = createDataArray(w, h, bands);
        if (null != targetData) {

            Timer timer = new Timer("Image64.varianceFilter", this);
            double[] firstMoment = new double[bands];
            double[] secondMoment = new double[bands];
            int nPixels = 2 * radius + 1;
            double invCount = 1.0 / (nPixels * nPixels);
            double maxVar = 0.0;
            double d;

            if (null != progBar) {
                progBar.setMaximum(h - radius);
            }
            // First pass finds the largest variance
            for (int y = radius; y < h - radius; y++) {
                if (null != progBar) {
                    progBar.setProgress(y);
                    if (progBar.isCanceled()) {
                        progBar.close();
                        return;
                    }
                }

                for (int x = radius; x < w - radius; x++) {
                    for (int b = 0; b < bands; b++) {
                        firstMoment[b] = 0.0;
                        secondMoment[b] = 0.0;
                    }

                    for (int ky = y - radius; ky <= y + radius; ky++) {
                        int yw = ky * w;
                        for (int kx = x - radius; kx <= x + radius; kx++) {
                            for (int b = 0; b < bands; b++) {
                                d = data[b][kx + yw];
                                firstMoment[b] += d;
                                secondMoment[b] += d * d;
                            }
                        }
                    }

                    for (int b = 0; b < bands; b++) {
                        firstMoment[b] = invCount * firstMoment[b];
                        secondMoment[b] = invCount * secondMoment[b];
                        d = secondMoment[b] - (firstMoment[b] * firstMoment[b]);
                        if (d > maxVar) {
                            maxVar = d;
                        }
                    }
                }
            }

            final double desiredMax = 1000000;
            double multiplier = desiredMax / maxVar;
            double max = multiplier * maxVar;
            // min starts at the top value, so the scan can only lower it.
            double min = max;
            for (int y = radius; y < h - radius; y++) {
                if (null != progBar) {
                    progBar.setProgress(y);
                    if (progBar.isCanceled()) {
                        progBar.close();
                        return;
                    }
                }

                int i = y * w;
                for (int x = radius; x < w - radius; x++) {
                    int t = x + i;
                    for (int b = 0; b < bands; b++) {
                        firstMoment[b] = 0.0;
                        secondMoment[b] = 0.0;
                    }

                    for (int ky = y - radius; ky <= y + radius; ky++) {
                        int xyw = ky * w;
                        for (int kx = x - radius; kx <= x + radius; kx++) {
                            for (int b = 0; b < bands; b++) {
                                d = data[b][kx + xyw];
                                firstMoment[b] += d;
                                secondMoment[b] += d * d;
                            }
                        }
                    }

                    for (int b = 0; b < bands; b++) {
                        firstMoment[b] = invCount * firstMoment[b];
                        secondMoment[b] = invCount * secondMoment[b];
                        double variance = multiplier * (secondMoment[b] - (firstMoment[b] * firstMoment[b]));
                        if (variance >= desiredMax) {
                            variance = desiredMax;
                        } else if (variance < 0.0) {
                            variance = 0.0;
                        }
                        targetData[b][t] = variance;
                        if (variance < min) {
                            min = variance;
                        } else if (variance > max) {
                            max = variance;
                        }
                    }
                }
            }

            if (null != progBar) {
                progBar.close();
            }
            if (max - min < 1.0) {
                max = min + 1.0;
            }
            extremesDouble = new RangeDouble(min, max);
            data = targetData;
            timer.stop();
        }
    }

}  // End of class Image64
