package net.belrovan.image;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOInvalidTreeException;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;
import javax.swing.ProgressMonitor;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.belrovan.Angle;
import net.belrovan.Gaussian;
import net.belrovan.Interpolator;
import net.belrovan.Statistics;
import net.belrovan.Util;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Base class for images of 8 or 16 bits per channel, held as a Java
 * BufferedImage.
 */
public abstract class Image8or16Base
extends ImageBase
implements Image
{
    // Member data

    /**
     * Image as a Java buffered image.
     */
    protected BufferedImage bim;

    /**
     * An array used to return zero pixels from methods that return integer
     * pixel values.
     */
    protected int [] zeroPxInt;

    /**
     * An array used to return zero pixels from methods that return double
     * pixel values.
     */
    protected double [] zeroPxDouble;

    public BufferedImage getBufferedImage ()
    {
    	return bim;
    }
	
    public void setBufferedImage (BufferedImage im)
    {
    	bim = im;
    }

    /**
     * Throws an exception if the image has more bands than this one.
     * @param im Image to be checked
     * @throws IncompatibleImageException if image has more bands than the
     *   receiving image
     */
    protected void checkCompatibility
		(BufferedImage im)
    throws IncompatibleImageException
    {
	// Equal or fewer bands are accepted. Callers read the other raster into arrays sized for this
	// image, and getPixel fills only the bands that raster has.
	if (this.getNBands () < im.getSampleModel().getNumBands())
	{
	    throw new IncompatibleImageException ("Image has too many bands");
	}
    }

    /**
     * Adds the pixels of the given image, shifting its levels to the bit
     * depth of this image.
     */
    @Override
    public void add
		(BufferedImage im)
    throws IncompatibleImageException
    {
	// Only the overlap of the two images changes. Pixels of this image outside the other's bounds
	// keep their levels.
	this.checkCompatibility (im);
	Timer t = new Timer ("Image8or16.add", this); // for profiling
	WritableRaster ras1 = bim.getRaster ();
	Raster ras2 = im.getRaster ();
	int nChan = this.getNBands ();
	int [] p1 = new int [nChan];
	int [] p2 = new int [nChan];
	int b1 = getBitsPerChannel ();	// bit depth of this image
	int b2 = getBitsPerChannel (im);	// bit depth of image to add
	int x, y;
	if (b1 == b2)
	{
	    for (y = 0; y < Math.min (getHeight(), im.getHeight()); y++)
	    {
		for (x = 0; x < Math.min (getWidth(), im.getWidth()); x++)
		{
		    ras1.getPixel (x, y, p1);
		    ras2.getPixel (x, y, p2);
		    for (int i = 0; i < nChan; i++)
		    {
				p1 [i] += p2 [i];
		    }
	    	ras1.setPixel (x, y, p1);
		}
	    }
	}
	else if (b1 > b2)
	{
	    // The other image is shifted up to this bit depth, so an 8-bit 200 added to a 16-bit image
	    // counts as 200 << 8 = 51200.
	    int shift = b1 - b2;
	    for (y = 0; y < Math.min (getHeight(), im.getHeight()); y++)
	    {
		for (x = 0; x < Math.min (getWidth(), im.getWidth()); x++)
		{
		    ras1.getPixel (x, y, p1);
		    ras2.getPixel (x, y, p2);
		    for (int i = 0; i < nChan; i++)
		    {
				p1 [i] += p2 [i] << shift;
		    }
	    	ras1.setPixel (x, y, p1);
		}
	    }
	}
	else if (b1 < b2)
	{
	    // Here the other image is deeper, so its levels are shifted down and the low bits are
	    // dropped: a 16-bit 51300 becomes 200 in 8 bits.
	    int shift = b2 - b1;
	    for (y = 0; y < Math.min (getHeight(), im.getHeight()); y++)
	    {
		for (x = 0; x < Math.min (getWidth(), im.getWidth()); x++)
		{
		    ras1.getPixel (x, y, p1);
		    ras2.getPixel (x, y, p2);
		    for (int i = 0; i < nChan; i++)
		    {
				p1 [i] += p2 [i] >> shift;
		    }
	    	ras1.setPixel (x, y, p1);
		}
	    }
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#addPixel(int, int, int[])
     */
    @Override
    public int [] addPixel
		(int x, int y, int [] pxAdd)
    {
	// Out-of-range coordinates return null rather than a pixel. An in-range call returns a new
	// array holding the sum.
	if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
	{
	    return null;
	}
	int n = getNBands ();
	int [] newPx = new int [n];
	WritableRaster ras = bim.getRaster ();
	ras.getPixel (x, y, newPx);
	for (int i = 0; i < n; i++)
	{
	    newPx [i] += pxAdd [i];
	}
	ras.setPixel (x, y, newPx);
	return newPx;
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#addProportion(net.belrovan.image.Image, double, double)
     */
    @Override
    public void addProportion
		(Image im, double prop, double propIm)
    throws IncompatibleImageException
    {
	// Only images held as BufferedImages by this class can be mixed; any other Image kind throws.
	if (im instanceof Image8or16Base)
	{
	    BufferedImage bim2 = ((Image8or16Base) im).bim;
	    this.checkCompatibility (bim2);
	    Timer t = new Timer ("Im8or16Base.add", this); // for profiling
	    WritableRaster ras1 = this.bim.getRaster ();
	    Raster ras2 = bim2.getRaster ();
	    int nChan = this.getNBands ();
	    int [] p1 = new int [nChan];
	    int [] p2 = new int [nChan];
	    int b1 = this.getBitsPerChannel ();	// bit depth of this image
	    int b2 = im.getBitsPerChannel ();	// bit depth of image to add
	    int x, y;
	    if (b1 == b2)
	    {
		for (y = 0; y < Math.min (this.getHeight(), bim2.getHeight()); y++)
		{
		    for (x = 0; x < Math.min (this.getWidth(), bim2.getWidth()); x++)
		    {
			ras1.getPixel (x, y, p1);
			ras2.getPixel (x, y, p2);
			for (int i = 0; i < nChan; i++)
			{
			    // The weighted sum is truncated toward zero: prop 0.5 and propIm 0.5 with levels
			    // 100 and 51 give 75.
			    p1 [i] = (int) (p1 [i] * prop + p2 [i] * propIm);
			}
			ras1.setPixel (x, y, p1);
		    }
		}
	    }
	    else if (b1 > b2)
	    {
		int shift = b1 - b2;
		for (y = 0; y < Math.min (this.getHeight(), bim2.getHeight()); y++)
		{
		    for (x = 0; x < Math.min (this.getWidth(), bim2.getWidth()); x++)
		    {
			ras1.getPixel (x, y, p1);
			ras2.getPixel (x, y, p2);
			for (int i = 0; i < nChan; i++)
			{
			    // The other image's level is shifted to this bit depth before it is weighted.
			    p1 [i] = (int) (p1 [i] * prop + (p2 [i] << shift) * propIm);
			}
			ras1.setPixel (x, y, p1);
		    }
		}
	    }
	    else if (b1 < b2)
	    {
		int shift = b2 - b1;
		for (y = 0; y < Math.min (this.getHeight(), bim2.getHeight()); y++)
		{
		    for (x = 0; x < Math.min (this.getWidth(), bim2.getWidth()); x++)
		    {
			ras1.getPixel (x, y, p1);
			ras2.getPixel (x, y, p2);
			for (int i = 0; i < nChan; i++)
			{
			    p1 [i] = (int) (p1 [i] * prop + (p2 [i] >> shift) * propIm);
			}
			ras1.setPixel (x, y, p1);
		    }
		}
	    }
	    t.stop();												// profiling
	}
	else
	{
	    throw new IncompatibleImageException ("Cannot add proportions of images with different bit depths");
	}
    }

    /**
     * @throws IncompatibleImageException if image has more bands than the
     *   receiving image
     */
    @Override
    public void addTranslated
		(BufferedImage im, int xTrans, int yTrans)
    throws IncompatibleImageException
    {
	checkCompatibility (im);
	BufferedImage own = bim;	// translateCopy moves bim, so im stands in for it
	bim = im;
	BufferedImage moved = translateCopy (xTrans, yTrans);
	bim = own;
	add (moved);
    }

    /**
     * @throws IncompatibleImageException if image has more bands than the
     *   receiving image
     */
    @Override
    public void addTranslated
		(BufferedImage im, double xTrans, double yTrans)
    throws IncompatibleImageException
    {
	checkCompatibility (im);
	BufferedImage own = bim;	// translateCopy moves bim, so im stands in for it
	bim = im;
	BufferedImage moved = translateCopy (xTrans, yTrans);
	bim = own;
	add (moved);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#autoCrop()
     */
    @Override
    public void autoCrop ()
    {
	Timer t = new Timer ("Image8or16Base.autoCrop", this); // for profiling
	int w = getWidth ();
	int h = getHeight ();
	Raster ras = bim.getRaster ();
	int nCh = getNBands ();
	int [] px = new int [nCh];
	boolean nz;		// non-zero pixel found
	int x, y;

	// The crop box starts as the whole frame, so an image with no non-zero pixel is cropped to
	// itself.
	Point tl = new Point (0, 0);
	Point br = new Point (w - 1, h - 1);

	// top

	nz = false;
	y = 0;
	// Each scan stops at the first row or column holding any non-zero band: the break only leaves
	// the band loop, and nz ends the outer loops. A 10 by 10 image whose only lit pixel is (3, 7)
	// crops to 1 by 1.
	while (y < h && ! nz)
	{
	    x = 0;
	    while (x < w && ! nz)
	    {
		ras.getPixel (x, y, px);
		for (int i = 0; i < nCh; i++)
		{
		    if (0 != px [i])
		    {
				nz = true;
				tl.y = y;
				break;
		    }
		}
		x++;
	    }
	    y++;
	}

	// bottom

	nz = false;
	y = h - 1;
	while (y >= 0 && ! nz)
	{
	    x = 0;
	    while (x < w && ! nz)
	    {
		ras.getPixel (x, y, px);
		for (int i = 0; i < nCh; i++)
		{
		    if (0 != px [i])
		    {
				nz = true;
				br.y = y;
				break;
		    }
		}
		x++;
	    }
	    y--;
	}

	// left
	
	nz = false;
	x = 0;
	while (x < w && ! nz)
	{
	    y = 0;
	    while (y < h && ! nz)
	    {
		ras.getPixel (x, y, px);
		for (int i = 0; i < nCh; i++)
		{
		    if (0 != px [i])
		    {
				nz = true;
				tl.x = x;
				break;
		    }
		}
		y++;
	    }
	    x++;
	}

	// right

	nz = false;
	x = w - 1;
	while (x >= 0 && ! nz)
	{
	    y = 0;
	    while (y < h && ! nz)
	    {
		ras.getPixel (x, y, px);
		for (int i = 0; i < nCh; i++)
		{
		    if (0 != px [i])
		    {
				nz = true;
				br.x = x;
				break;
		    }
		}
		y++;
	    }
	    x--;
	}
	crop (tl, br);

	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#autoStretch(boolean)
     */
    @Override
    public void autoStretch
		(boolean preserveBalance)
    {
	// The corners cover the whole image, with both ends inclusive.
	autoStretch (preserveBalance, new Point (0, 0),
	    	new Point (bim.getWidth () - 1, bim.getHeight () - 1));
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#autoStretch(boolean, java.awt.Point, java.awt.Point)
     */
    @Override
    public void autoStretch
		(boolean preserveBalance, Point tLeft, Point bRight)
    {
	Timer t = new Timer ("Image8or16Base.autoStretch", this); // for profiling
	WritableRaster ras = bim.getRaster ();
	int nChan = this.getNBands ();
	int [] px = new int [nChan];
	int maxLev = getMaxLevel ();
	int x, y, i;
	int [] mins = new int [nChan];
	int [] maxs = new int [nChan];
	for (i = 0; i < nChan; i++)
	{
	    // Starting each minimum at the top level and each maximum at 0 lets the first pixel
	    // replace both.
	    mins [i] = maxLev;
	    maxs [i] = 0;
	}

	// Both corners are inclusive and must lie inside the image, or getPixel throws.
	for (y = tLeft.y; y <= bRight.y; y++)
	{
	    for (x = tLeft.x; x <= bRight.x; x++)
	    {
			ras.getPixel (x, y, px);
			for (i = 0; i < nChan; i++)
			{
		    	if (px [i] > maxs [i])
		    	{
		    	    maxs [i] = px [i];
		    	}
		    	if (px [i] < mins [i])
		    	{
		    	    mins [i] = px [i];
		    	}
		    }
		}
	    }
	if (preserveBalance)
	{
	    // Using one low and one high across all bands keeps the bands' ratios, so colour balance
	    // is preserved.
	    int l = maxLev;
	    int h = 0;
		for (i = 0; i < nChan; i++)
		{
		    if (l > mins [i])
		    {
				l = mins [i];
		    }
		    if (h < maxs [i])
		    {
				h = maxs [i];
		    }
		}
	    // c maps l..h onto 0..maxLev. For 8 bits with l = 20 and h = 220, c = 1.275 and a level of
	    // 120 becomes 127. If h equals l the divisor is zero and c is infinite; 0 * infinity is
	    // NaN, which casts to 0, so a flat region turns black.
	    double c = ((double) maxLev) / (h - l);
	    for (y = tLeft.y; y <= bRight.y; y++)
	    {
			for (x = tLeft.x; x <= bRight.x; x++)
			{
		    	ras.getPixel (x, y, px);
		    	for (i = 0; i < nChan; i++)
		    	{
					px [i] = (int) ((px [i] - l) * c);
		    	}
		    	ras.setPixel (x, y, px);
			}
		}
	}
	else
	{
	    double [] c = new double [nChan];
		for (i = 0; i < nChan; i++)
		{
			// Here each band is stretched on its own, which can change the colour balance.
			c [i] = ((double) maxLev) / (maxs [i] - mins [i]);
		}
		for (y = tLeft.y; y <= bRight.y; y++)
		{
	    	for (x = tLeft.x; x <= bRight.x; x++)
	    	{
				ras.getPixel (x, y, px);
				for (i = 0; i < nChan; i++)
				{
		    		px [i] = (int) ((px [i] - mins [i]) * c [i]);
				}
				ras.setPixel (x, y, px);
			}
		}
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#autoThreshold()
     */
    @Override
    public ByteMask autoThreshold ()
    {
	Timer t = new Timer ("Image8or16Base.autoThreshold", this); // for profiling
	ByteMask mask = null;
	int nChan = this.getNBands ();
	int highest = this.getMaxLevel ();
	// mid splits the level range in two, for example 127 for 8 bits.
	int mid = highest / 2;
	try
	{
	    HistogramAll h = new HistogramAll (this);	// always scan all channels
	    Statistics [] s = h.getStatistics (0, highest);
	    Threshold th = new Threshold (nChan);
		for (int i = 0; i < nChan; i++)
		{
		    // The half of the range away from the background mean is selected, per band.
		    if (s [i].mean < mid)
		    {	// background darker than mid-grey
				th.th [i].low = mid;
				th.th [i].high = highest;
		    }
		    else
		    {	// background lighter than mid-grey
				th.th [i].low = 0;
				th.th [i].high = mid;
		    }
		}
	    Util.logInfo ("Auto-threshold levels: {0}",	th.toString());
	    mask = this.threshold (th);
	}
	catch (ArithmeticException e)
	{
	    // Here mask is still null, so null is returned.
	    Util.warning ("Sorry", "You cannot do automatic thresholding on this kind of image");
	}
	t.stop();												// profiling
	return mask;
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#averageVertically()
     */
    @Override
    public void averageVertically ()
    {
	averageVertically (0, getHeight() - 1);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#averageVertically(int, int)
     */
    @Override
    public void averageVertically
		(int startRow, int endRow)
    {
	Timer t = new Timer ("Image8or16Base.averageVertically", this); // for profiling
	WritableRaster ras = bim.getRaster ();
	int w = ras.getWidth ();
	// Rows startRow to endRow are inclusive, so rows 2 to 5 give nRows = 4. Each column of each
	// band is replaced by its truncated integer mean.
	int nRows = endRow - startRow + 1;
	int x, y, n;
	int [] p;
	int nCh = getNBands ();
	p = new int [nCh];
	int [] sums = new int [nCh];
	for (x = 0; x < w; x++)
	{
	    for (n = 0; n < nCh; n++)
	    {
		sums [n] = 0;
	    }
	    for (y = startRow; y <= endRow; y++)
	    {
		ras.getPixel (x, y, p);
		for (n = 0; n < nCh; n++)
		{
		    sums [n] += p [n];
		}
	    }
	    for (n = 0; n < nCh; n++)
	    {
		sums [n] /= nRows;
	    }
	    for (y = startRow; y <= endRow; y++)
	    {
		ras.setPixel (x, y, sums);
	    }
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#blurGaussian(int, int, javax.swing.ProgressMonitor)
     */
    @Override
    public void blurGaussian
		(int widthX, int widthY, ProgressMonitor pm)
    {
	double max = getMaxLevel ();
	// convolve divides by the sum of the weights, so scaling the profile by max cancels out in the
	// result.
	double [] kX = Gaussian.getProfileAsArray (widthX, max);
	double [] kY = Gaussian.getProfileAsArray (widthY, max);
	convolve (kX, kY, pm);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#clone()
     */
    @Override
    public abstract Image clone ();

    /**
     * Uses default weightings 0.65, 1.0 and 0.35.
     */
    @Override
    public void convertToMonochrome ()
    {
	// These weights sum to 2.0 and are normalised below to 0.325, 0.5 and 0.175. They fit only
	// three-band images.
	convertToMonochrome (0.65, 1.0, 0.35);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#convertToMonochrome(double[])
     */
    @Override
    public void convertToMonochrome (double ... weighting)
    {
	int nCh = getNBands ();
	// A weight count that differs from the band count only warns, and the image is left unchanged.
	if (nCh != weighting.length)
	{
	    Util.warning("Error", "Number of factors does not equal number of image bands.");
	}
	else
	{
	    Timer t = new Timer ("Image8or16Base.convertToMonochrome", this); // for profiling
	    int w = this.getWidth();
	    int h = this.getHeight ();
	    Image8or16Base mono;
	    // The new single-band image keeps the depth: 8 bits gives Image8 and any other depth gives
	    // Image16.
	    if (this.getBitsPerChannel() == 8)
	    {
	    	mono = new Image8 (w, h, 1);
	    }
	    else
	    {
	    	mono = new Image16 (w, h, 1);
	    }
		// This local shadows the field until it replaces it at the end.
		BufferedImage bim = mono.getBufferedImage();
	    double sum = 0;
	    for (int i = 0; i < nCh; i++)
	    {
	    	sum += weighting [i];
	    }
	    // Dividing by the weight total keeps grey levels, so (100, 100, 100) gives 100.
	    sum = 1.0 / sum;
	    Raster ras1 = this.bim.getRaster ();
	    WritableRaster ras2 = bim.getRaster ();
	    int [] px = new int [nCh];
	    double v;
	    int x, y;
	    for (y = 0; y < h; y++)
	    {
			for (x = 0; x < w; x++)
			{
		    	ras1.getPixel (x, y, px);
		    	v = 0;
				for (int i = 0; i < nCh; i++)
				{
		    		v += weighting [i] * px [i];
				}
				// px keeps its other entries, but a single-band raster reads only px[0].
				px [0] = (int) (v * sum);
				ras2.setPixel(x, y, px);
			}
		}
	    this.bim = bim;
		t.stop();													// profiling
	}
    }

    /**
     * Convolves the image with a kernel to produce a new image of the same
     * size, which replaces this one.
     * @param monitor an optional ProgressMonitor to show progress in terms of
     * 1 per Y-pixel per channel processed
     */
    @Override
    public void convolve
		(Kernel kernel, ProgressMonitor monitor)
    {
	// The result is built in a fresh raster and replaces the image only after every band is done.
	Timer t = new Timer ("Image8or16Base.convolve", this); // for profiling
	int nBands = getNBands ();
    int width = getWidth ();
    int height = getHeight ();
    Raster ras1 = bim.getRaster ();
    WritableRaster ras2 = ras1.createCompatibleWritableRaster (width, height);
	BufferedImage bim2 = new BufferedImage
		(bim.getColorModel(), ras2, bim.isAlphaPremultiplied(), null);
	int maxLev = getMaxLevel (bim2);
    WritableRaster outRas = bim2.getRaster ();
	// set output pixel (i, j) to sum of input pixel (i - hW + i2,
	// j - hW + j2)  * weighting (i2, j2); for (i2, j2) = (0, 0) to
	// (2 * hW + 1, 2 * hW + 1)
	int i, j;		// current pixel indices
	int i2, j2;		// kernel pixel indices
	int W = 2 * kernel.getHalfWidth () + 1;
	int W2 = W * W;
	double [] sums = new double [nBands];		// accumulator for each channel
	for (i = 0; i < nBands; i++)
	{
		sums [i] = 0;
	}
    double [][] krnArr = kernel.getData ();
	int stride = 0;		// how much to add to array index each time
	// As in deconvolve, the kernel holds one weight row per band or one row shared by all bands.
	// With stride 0, row 0 serves every band.
	if (krnArr.length == nBands)
	{
		stride = 1;
    }
	for (i = 0, j2 = 0; i < nBands; i++, j2 += stride)
	{
        for (i2 = 0; i2 < krnArr [j2].length; i2++)
	    {
	        sums [i] += krnArr [j2] [i2];
	    }
	}
    double [] factor = new double [nBands];
	for (i = 0; i < nBands; i++)
	{
		// Zero-sum kernels keep factor 1, so their output is not divided by zero.
		if (sums [i] != 0)
		{
		    factor [i] = 1 / sums [i];		// multiplying must be faster
	    }
	    else
	    {
		    factor [i] = 1;
		}
	}
	double [] pxArr = new double [W2];
	if (null != monitor)
	{
		// Progress is counted as one unit per row per band.
		monitor.setMaximum (nBands * height);
	}
    int newI, newJ;	// output pixel indices
	for (int n = 0, row = 0; n < nBands; n++, row += stride)
	{
        double [] wt = krnArr [row];			// array of kernel weightings
		for (i = 0, newJ = kernel.getHalfWidth (); i < height - W; i++, newJ++)
		{
		    if (null != monitor)
		    {
		    	monitor.setProgress (n * height + i);
			    if (monitor.isCanceled())
			    {
					monitor.close ();
					// The new image has not been installed yet, so cancelling leaves this image
					// unchanged.
					return;
	    	    }
		    }
			// For output (newI, newJ) the W by W window starts halfWidth pixels up and to the
			// left, so the output is centred on it. Pixels closer to the edges than halfWidth are
			// never written and stay zero.
			for (j = 0, newI = kernel.getHalfWidth (); j < width - W; j++, newI++)
			{
				// for each output pixel, (i, j)
                ras1.getSamples (j, i, W, W, n, pxArr);		// surrounding area of input image
				double v = 0;
		    	for (int m = 0; m < W2; m++)
		    	{
					v += pxArr [m] * wt [m];
		    	}
		    	v *= factor [n];						// faster than dividing
				// Clamping to 0..maxLev keeps negative weights and sums above full scale within the
				// levels of the output image.
				if (v > maxLev)
				{
					v = maxLev;
				}
				else if (v < 0)
				{
					v = 0;
				}
                outRas.setSample (newI, newJ, n, v);
			}
		}
	}
	if (null != monitor)
	{
		monitor.close ();
	}
	this.setBufferedImage (bim2);
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#convolve(double[], double[], javax.swing.ProgressMonitor)
     */
    @Override
    public void convolve
		(double [] kernelX, double [] kernelY, ProgressMonitor monitor)
    {
	Timer t = new Timer ("Image8or16Base.convolve", this); // for profiling
	int highestLevel = getMaxLevel ();
	int nBands = getNBands ();
	int w = this.getWidth();
	// xBuffer and yBuffer are the last column and row. Their pixels stand in for anything beyond
	// the right and bottom edges.
	int xBuffer = w - 1;
	int h = this.getHeight();
	int yBuffer = h - 1;
	int progress = 0;
	if (null != monitor)
	{
		int total = 0;
		if (null != kernelX)
		{
			total += h;
		}
		if (null != kernelY)
		{
			total += w;
		}
		monitor.setMaximum (total);
	}
	// The horizontal result is installed in this.bim before the vertical pass reads it, so the two
	// 1-D passes combine into one 2-D convolution. Either kernel may be null to skip its pass.
	if (null != kernelX)		// convolve horizontally
	{
	    Raster ras = this.bim.getRaster ();
	    BufferedImage bim2 = new BufferedImage (this.bim.getColorModel(),
	    		ras.createCompatibleWritableRaster (w, h), this.bim.isAlphaPremultiplied(), null);
	    WritableRaster outRas = bim2.getRaster ();
		// hW = nAxis / 2 centres odd-length kernels: with 5 weights, output x takes samples x - 2
		// to x + 2.
		int nAxis = kernelX.length;
		int hW = nAxis / 2;
		// Sum weightings to normalise result.
		double totalWeight = 0;
		for (int i = 0; i < nAxis; i++)
		{
		    totalWeight += kernelX [i];
		}
		// Multiplying must be faster than dividing.
		totalWeight = 1.0 / totalWeight;
		double v;
		int [] p0 = new int [nBands];
		int [] pW = new int [nBands];
		int j, k;
		int x, y;
		for (y = 0; y < h; y++)
		{
	    	if (null != monitor)
	    	{
		    	monitor.setProgress (++progress);
		    	if (monitor.isCanceled ())
		    	{
					monitor.close();
					return;
		    	}
	    	}
		    // Find pixels at (0, y) and (w - 1, y) for buffering if
		    // necessary. Going outside the image resets the pixel to
		    // the one at the exit point.
		    ras.getPixel (0, y, p0);
		    ras.getPixel (xBuffer, y, pW);
		    for (x = 0; x < w; x++)
		    {
				for (int c = 0; c < nBands; c++)
				{
				    v = 0;
				    // Positions left of 0 reuse the pixel at column 0 and those past w - 1 reuse
				    // the last column, so edges are extended rather than darkened. At x = 0 with
				    // hW = 2, the first two weights both apply to column 0.
				    j = x - hW;
				    for (k = 0; k < nAxis; j++, k++)
				    {
					// Correct for going outside the picture.
					if (j < 0)
					{
					    v += p0 [c] * kernelX [k];
					}
					else if (j >= w)
					{
					    v += pW [c] * kernelX [k];
					}
					else
					{
					    v += ras.getSample (j, y, c) * kernelX [k];
					}
				    }
				    v *= totalWeight;		// faster than dividing
				    if (v > highestLevel)
				    {
					    v = highestLevel;
				    }
				    else if (v < 0)
				    {
			    		v = 0;
				    }
	    	    	outRas.setSample (x, y, c, v);
				}
			}
	    }
	    this.bim = bim2;
	}
	if (null != kernelY)		// convolve vertically
	{
	    Raster ras = this.bim.getRaster ();
	    BufferedImage outBI = new BufferedImage
	    	(this.bim.getColorModel (), ras.createCompatibleWritableRaster (w, h),
			this.bim.isAlphaPremultiplied(), null);
	    WritableRaster outRas = outBI.getRaster ();
		int nAxis = kernelY.length;
		int hW = nAxis / 2;
		// Sum weightings to normalise result.
		double totalWeight = 0;
		for (int i = 0; i < nAxis; i++)
		{
		    totalWeight += kernelY [i];
		}
		// Multiplying must be faster than dividing.
		totalWeight = 1.0 / totalWeight;
		double v;
		int [] p0 = new int [nBands];
		int [] pH = new int [nBands];
		int j, k;
		int x, y;
		for (x = 0; x < w; x++)
		{
	    	if (null != monitor)
	    	{
			    monitor.setProgress (++progress);
			    if (monitor.isCanceled ())
			    {
					monitor.close();
					// A cancel here comes after the horizontal result has already replaced the
					// image, whereas a cancel in the horizontal pass leaves it unchanged.
					return;
		    	}
	    	}
		    // Find pixels at (x, 0) and (x, h - 1) for buffering if
		    // necessary. Going outside the image resets the pixel to
		    // the one at the exit point.
		    ras.getPixel (x, 0, p0);
		    ras.getPixel (x, yBuffer, pH);
		    for (y = 0; y < h; y++)
		    {
				for (int c = 0; c < nBands; c++)
				{
				    v = 0;
				    j = y - hW;
				    for (k = 0; k < nAxis; j++, k++)
				    {
						// Correct for going outside the picture.
						if (j < 0)
						{
				    	    v += p0 [c] * kernelY [k];
						}
						else if (j >= h)
						{
				    	    v += pH [c] * kernelY [k];
						}
						else
						{
					    	v += ras.getSample (x, j, c) * kernelY [k];
						}
				    }
				    v *= totalWeight;		// faster than dividing
				    if (v > highestLevel)
				    {
						v = highestLevel;
				    }
				    else if (v < 0)
				    {
					    v = 0;
				    }
		    	    outRas.setSample (x, y, c, v);
				}
			}
	    }
	    this.bim = outBI;
	}
	if (null != monitor)
	{
		monitor.close();
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#correctBackground(double, int)
     */
    @Override
    public void correctBackground
		(double scaling, int n0)
    {
		Timer t = new Timer ("Image8or16Base.correctBackground", this); // for profiling
		int w = this.getWidth();
		int h = this.getHeight ();
		WritableRaster ras = this.bim.getRaster ();
		int x, y, dx, dy;
		int [] p;							// pixel data for input image
		int nCh = getNBands ();
		p = new int [nCh];
		// The image is split into an n0 by n0 grid of tiles, each global_xstep by global_ystep
		// pixels. With w = 1000 and n0 = 8 each tile is 125 pixels wide. n0 must lie between 1 and
		// the smaller image side, or a step of zero makes the next division throw
		// ArithmeticException.
		int global_xstep = w / n0;
		int global_ystep = h / n0;
		// When w is not a multiple of the step, columns beyond nXsteps * global_xstep belong to no
		// tile and are left uncorrected. For w = 1003 and n0 = 8 these are columns 1000 to 1002.
		int nXsteps = w / global_xstep;
		int nYsteps = h / global_ystep;
		// Half a tile is where interpolation switches from blending with the previous tile centre
		// to blending with the next.
		int halfWX = global_xstep / 2;	// no. of pixels up to halfway between steps
		int halfWY = global_ystep / 2;
		int i, j, n, m;
		int newLev;									// new pixel level
		int lowestLevel = 0;
		int highestLevel = getMaxLevel();
		int [] bkrnd = new int [nCh];
		// Set up background array.
		double d;
		int [] max1 = new int [nCh];
		int [] max2 = new int [nCh];
		int [] position1 = new int [nCh];	// to hold main (peak) and secondary (peak) pixel levels
		int [] position2 = new int [nCh];
		int [][][] background = new int [nXsteps][nYsteps][nCh];
		// Set up frequency table.
		int maxPerChannel = highestLevel + 1;
		// There is one histogram per band, indexed by level, and it is cleared and refilled for
		// every tile.
		int [][] freqTable = new int [maxPerChannel][nCh];
		for (i = 0; i < nXsteps; i++)
		{
	    	// global (x, y) are pixel position within the picture
	    	// local (x, y) are position within the step, 0..[global_step-1]
	    	for (j = 0; j < nYsteps; j++)
	    	{
				// Set up frequency table.
				for (n = 0; n < nCh; n++)
				{
		    		for (m = 0; m < maxPerChannel; m++)
		    		{
		        		freqTable [m] [n] = 0;
		    		}
				}
				// Scan input pixels to find frequency.
				for (x = global_xstep * i; x < global_xstep * (i + 1); x++)
				{
		    		for (y = global_ystep * j; y < global_ystep * (j + 1); y++)
		    		{
						ras.getPixel (x, y, p);
						for (n = 0; n < nCh; n++)
						{
			    			// Find right frequency table.
			    			newLev = p [n];
			    			// Samples outside 0..highestLevel are not counted, which keeps the
			    			// index inside the table.
			    			if (lowestLevel <= newLev && newLev < maxPerChannel)
			    			{
								freqTable [newLev] [n]++;			// increase frequency of this pixel level
			    			}
						}
	    			}
				}
				// Find two biggest levels and average them.
				for (n = 0; n < nCh; n++)
				{
		    		background [i] [j] [n] = 0;
		    		// Find two peaks in frequency table.
		    		max1 [n] = freqTable [0] [n];
		    		max2 [n] = freqTable [0] [n];
		    		position1 [n] = 0;
		    		position2 [n] = 0;
		    		// The ascending search uses a strict comparison, so it keeps the lowest level
		    		// having the highest count. Level 0 is the starting candidate. The top level,
		    		// maxPerChannel - 1, is never examined, so saturated pixels cannot become the
		    		// background.
		    		for (m = 1; m < maxPerChannel - 1; m++)
		    		{
						if (freqTable [m] [n] > max1 [n])
						{
			    			max1 [n] = freqTable [m] [n];
			    			position1 [n] = m;
						}
		    		}
		    		// The descending search keeps the highest level with that count. With a single
		    		// peak both searches land on it and the background is the mode. With equal
		    		// peaks at 40 and 60, and fewer pixels at 0, the background becomes 50.
		    		for (m = maxPerChannel - 2; m >= 0; m--)
		    		{
						if (freqTable [m] [n] > max2 [n])
						{
			    			max2 [n] = freqTable [m] [n];
			    			position2 [n] = m;
						}
		    		}
		    		// The integer average truncates, so peaks at 40 and 61 give 50.
		    		background [i] [j] [n] = (position1 [n] + position2 [n]) / 2;
				}
	    	}
		}
		// Scaling is applied to every tile value before interpolation, so 0.9 removes only 90% of
		// the estimated background. The cast truncates.
		for (j = 0; j < nYsteps; j++)
		{
	    	for (i = 0; i < nXsteps; i++)
	    	{
				for (n = 0; n < nCh; n++)
				{
		    		// Scale background.
		    		background [i] [j] [n] = (int) (scaling * background [i] [j] [n]);
				}
	    	}
		}
		for (j = 0; j < nYsteps; j++)
		{
	    	for (i = 0; i < nXsteps; i++)
	    	{
				for (y = j * global_ystep, dy = 0; y < (j + 1) * global_ystep; y++, dy++)
				{
		    		// First do simple interpolation on whole image.
		    		double yConstant, yConstant2;		// yConstant and yConstant2 must add up to 1
		    		int j2;
		    		// Pixels in the first half of a tile blend the tile above (j2 = j - 1) with
		    		// this one, and the rest blend this tile with the one below. yConstant is the
		    		// weight of tile j2 + 1. With a step of 100, dy = 0 gives 0.5, dy = 50 gives 0
		    		// (this tile only) and dy = 99 gives 0.49 towards the tile below.
		    		if (dy < halfWY)								// (dy, dx) is position on small local grid
		    		{
						yConstant = (halfWY + dy) / (double) global_ystep;
						j2 = j - 1;
		    		}
		    		else
		    		{
						yConstant = (dy - halfWY) / (double) global_ystep;
						j2 = j;
		    		}
		    		yConstant2 = 1 - yConstant;
					for (x = i * global_xstep, dx = 0; x < (i + 1) * global_xstep; x++, dx++)
					{
			    		double xConstant, xConstant2;		// xConstant and xConstant2 must add up to 1
			    		int i2;
			    		if (dx < halfWX)								// (dy, dx) is position on small local grid
			    		{
							xConstant = (halfWX + dx) / (double) global_xstep;
							i2 = i - 1;
			    		}
			    		else
			    		{
							xConstant = (dx - halfWX) / (double) global_xstep;
							i2 = i;
			    		}
			    		xConstant2 = 1 - xConstant;
						ras.getPixel (x, y, p);
						for (n = 0; n < nCh; n++)
						{
			    			// A full blend of four tile values needs both neighbouring tiles to
			    			// exist. In the outer halves of edge tiles the blend is along one axis
			    			// only, and in corners the tile's own value is used.
			    			if (i2 >= 0 && i2 + 1 < nXsteps && j2 >= 0 && j2 + 1 < nYsteps)
			    			{
								d = xConstant2 * (yConstant * background [i2] [j2 + 1] [n] + yConstant2 * background [i2] [j2] [n])
				    			+ xConstant * (yConstant * background [i2 + 1] [j2 + 1] [n] + yConstant2 * background [i2 + 1] [j2] [n]);
								// Adding 0.5 before the cast rounds non-negative values to the
								// nearest level.
								d += 0.5;
								bkrnd [n] = (int) d;
			    			}
			    			else if (j2 >= 0 && j2 + 1 < nYsteps)			// x on edge of picture
			    			{
								if (j2 >= 0 && j2 + 1 < nYsteps)
								{
				    				d = yConstant * background [i] [j2 + 1] [n] + yConstant2 * background [i] [j2] [n];
				    				d += 0.5;
				    				bkrnd [n] = (int) d;
								}
								else
								{
				    				bkrnd [n] = background [i] [j] [n];
								}
			    			}
			    			else if (i2 >= 0 && i2 + 1 < nXsteps)			// y on edge of picture
			    			{
			    				d = xConstant2 * background [i2] [j] [n] + xConstant * background [i2 + 1] [j] [n];
			    				d += 0.5;
			    				bkrnd [n] = (int) d;
			    			}
			    			else											// corner of picture
			    			{
								bkrnd [n] = background [i] [j] [n];
			    			}
			    			// Subtract background from each pixel.
			    			p [n] -= bkrnd [n];
							if (p [n] < lowestLevel)
							{
			    				// Set to black if below zero.
			    				p [n] = lowestLevel;
							}
						}
						ras.setPixel (x, y, p);
		    		}
		    	}
		    }
		}
		t.stop();													// profiling
    } // end correctBackground ()

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#crop(java.awt.Point, java.awt.Point)
     */
    @Override
    public void crop
		(Point corner1,
		Point corner2)
    {
		Timer t = new Timer ("Image8or16Base.crop", this); // for profiling
		// Set top-left and bottom-right corners.
		Point topLeft = new Point
			(Math.min (corner1.x, corner2.x), Math.min (corner1.y, corner2.y));
		Point bottomRight = new Point
			(Math.max (corner1.x, corner2.x), Math.max (corner1.y, corner2.y));
		int w1 = bottomRight.x - topLeft.x + 1;
		int h1 = bottomRight.y - topLeft.y + 1;
		int w2 = w1;
		int h2 = h1;
		Raster ras1 = bim.getRaster ();
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
			ras1.createCompatibleWritableRaster (w2, h2),
			bim.isAlphaPremultiplied(), null);
	    WritableRaster ras2 = bim2.getRaster ();
		int [] px = new int [this.getNBands ()];
		int x, y, x2, y2;
		for (x2 = 0, x = topLeft.x; x2 < w2; x2++, x++)
		{
	    	for (y2 = 0, y = topLeft.y; y2 < h2; y2++, y++)
	    	{
				ras1.getPixel (x, y, px);
				ras2.setPixel (x2, y2, px);
	    	}
		}
		this.setBufferedImage (bim2);
		t.stop();													// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#deconvolve(net.belrovan.image.Kernel, int, double, javax.swing.ProgressMonitor)
     */
    @Override
    public void deconvolve
		(Kernel kernel, int nIter, double beta, ProgressMonitor monitor)
    {
	// Each pass sets estimate = estimate + beta * (original - blur(estimate)), starting from a
	// copy of the image. With beta 1, a current estimate of 100 whose blur is 90 at a pixel where
	// the original is 100 becomes 110.
	Timer t = new Timer ("Image8or16Base.deconvolve", this); // for profiling
	int nCh = getNBands ();
	int w = getWidth ();
	int h = getHeight ();
	int maxLev = this.getRange().high;				// band maximum
	// ras is never written, so it supplies the original level origPx in every iteration.
	Raster ras = bim.getRaster ();
	WritableRaster ras1, ras2;
	ras1 = ras.createCompatibleWritableRaster (w, h);	// input
	// The first estimate is a copy of the image, while ras2 starts all zero.
	this.bim.copyData (ras1);
	BufferedImage bim1 = new BufferedImage
		(bim.getColorModel(), ras1, bim.isAlphaPremultiplied(), null);
	ras2 = ras.createCompatibleWritableRaster (w, h);	// output
	BufferedImage bim2 = new BufferedImage
		(bim.getColorModel(), ras2, bim.isAlphaPremultiplied(), null);
	// set output pixel (i, j) to: old (i, j) plus beta times difference
	// between original input pixel at (i, j) and convolution of input with
	// G at (i, j) (We use a constant G which is odd-valued).
    int halfWidth = kernel.getHalfWidth ();
    int W = 2 * halfWidth + 1;							// odd width of square kernel
    int W2 = W * W;										// area of square kernel
	double [] sums = new double [nCh];		// accumulator for each channel
	for (int i = 0; i < nCh; i++)
	{
		sums [i] = 0;
	}
    double [][] data = kernel.getData ();
	// calculate sums of kernel rows
	int stride = 0;		// how much to add to array index each time
	// Kernel data holds either one weight row per band or a single row shared by all bands. A
	// stride of 0 makes every band read row 0.
	if (data.length == nCh)
	{
		stride = 1;
    }
	for (int i = 0, j2 = 0; i < nCh; i++, j2 += stride)
	{
        for (int i2 = 0; i2 < data [j2].length; i2++)
	    {
	        sums [i] += data [j2] [i2];
	    }
	}
    double [] factor = new double [nCh];
	for (int i = 0; i < nCh; i++)
	{
		// A kernel whose weights sum to zero is applied without normalising.
		if (sums [i] != 0)
		{
		    factor [i] = 1 / sums [i];		// multiplying must be faster
	    }
	    else
	    {
		    factor [i] = 1;
		}
	}
    double [] curWindow = new double [W2];		// pixels of current image
    int i, j;									// top-left corner of window
    int coordX, coordY;							// coordinates of pixel to write
	double current;								// current estimate at this pixel
	double difference;							// between original image and blurred image
	int origPx;									// original input pixel in this channel
    int newPx;									// pixel to be put into output array.
    int progress = 0;							// counter for ProgressMonitor
    if (null != monitor)
	{
		monitor.setMaximum (nIter * nCh * h);
	}
    for (int iter = 0; iter < nIter; iter++)
    {
    	for (int n = 0, j2 = 0; n < nCh; n++, j2 += stride)
    	{
        	double [] wt = data [j2];				// array of kernel weightings
    	    for (i = 0, coordY = halfWidth; i < h - W; i++, coordY++)
    	    {
    	    	if (null != monitor)
    	    	{
    		    	monitor.setProgress (++progress);
    			    if (monitor.isCanceled ())
    			    {
    					monitor.close ();
    					// Cancelling returns before setBufferedImage, so the image is left as it
    					// was before the call.
    					return;
    	    	    }
    	    	}
    			for (j = 0, coordX = halfWidth; j < w - W; j++, coordX++)
    			{
                    // getSamples fills curWindow row by row, matching the row-major W * W order of
                    // the kernel weights. The window's top-left is (j, i) and its centre is
                    // (coordX, coordY).
                    ras1.getSamples (j, i, W, W, n, curWindow);		// surrounding area of input image
    				double v = 0;
    		    	for (int m = 0; m < W2; m++)
    		    	{
    					v += curWindow [m] * wt [m];
    		    	}
    		    	// v is now convolution of kernel with surrounding W x W pixels.
    		    	v *= factor [n];	// scaling result of blur to match input picture
    		    	origPx = ras.getSample (coordX, coordY, n);
    		    	difference = origPx - v;
    				current = ras1.getSample (coordX, coordY, n);
    				newPx = (int) (current + beta * difference);
    				if (newPx > maxLev)				// from checking band maximum
    				{
    					newPx = maxLev;
    				}
    				else if (newPx < 0)
    				{
    					newPx = 0;
    				}
    	    	    ras2.setSample (coordX, coordY, n, newPx);
    			}
    		}
    	}
    	// input array becomes output array (previous output disappears)
    	WritableRaster rasTmp = ras1;
    	// Swapping makes this pass's output the next pass's estimate and reuses the old estimate
    	// as the next output, so only two working rasters are ever allocated.
    	ras1 = ras2;
    	ras2 = rasTmp;
    	BufferedImage bimTmp = bim1;
    	bim1 = bim2;
    	bim2 = bimTmp;
    }
	if (null != monitor)
	{
		monitor.close ();
	}
	// After the final swap bim1 holds the last output. With nIter 0 it is the unchanged copy.
	this.setBufferedImage (bim1);
	t.stop();												// profiling
    }

    /**
     * Releases the buffered image and clears the metadata.
     */
    @Override
    public void dispose ()
    {
	if (null != bim)
	{
		bim.flush ();
	}
	if (null != metadata)
	{
		metadata.clear ();
	}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#divide(int)
     */
    @Override
    public void divide (int n)
    {
	Timer t = new Timer ("Image8or16Base.divideAmplitudeByN", this); // for profiling
	WritableRaster ras = bim.getRaster ();
	int nCh = getNBands ();
	int [] px = new int [nCh];
	int x, y;
	for (y = 0; y < bim.getHeight(); y++)
	{
	    for (x = 0; x < bim.getWidth(); x++)
	    {
		    ras.getPixel (x, y, px);
			for (int i = 0; i < nCh; i++)
			{
			    // Integer division truncates, and an n of zero throws ArithmeticException.
			    px [i] /= n;
			}
	    	ras.setPixel (x, y, px);
	    }
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#divideByFlatField(net.belrovan.image.Image)
     */
    @Override
    public void divideByFlatField
		(Image flatField)
    {
	// Flat fields of any other Image kind only produce a warning, and the image is left unchanged.
	if (! (flatField instanceof Image8or16Base))
	{
	    Util.warning ("Sorry", "Cannot divide 8 or 16 bit image by one having more bits per channel");
	}
	else
	{
	    BufferedImage bim2 = ((Image8or16Base) flatField).getBufferedImage ();
	    Timer t = new Timer ("Image8or16Base.divideByFlatField", this); // for profiling
	    WritableRaster ras1 = bim.getRaster ();
	    Raster ras2 = bim2.getRaster ();
	    int nCh = getNBands ();
	    int maxLev = this.getMaxLevel ();
	    int [] p1 = new int [nCh];
	    int [] p2 = new int [nCh];
	    int x, y, i;
	    double [] fm = new double [nCh];
	    // fm holds each band's brightest flat-field level over the whole flat field, not just the
	    // part overlapping this image.
	    for (i = 0; i < nCh; i++)
	    {
	    	fm [i] = 0;
		}

	    // Find maximum pixel levels in flatField.
	    for (y = 0; y < bim2.getHeight(); y++)
	    {
		for (x = 0; x < bim2.getWidth(); x++)
		{
		    ras2.getPixel (x, y, p2);
		    for (i = 0; i < nCh; i++)
		    {
			if (p2 [i] > fm [i])
			{
			    fm [i] = p2[i];
			}
		    }
		}
	    }

	    // Divide this image by the flatField image, scaled by its maximum.
	    for (y = 0; y < Math.min (getHeight(), bim2.getHeight()); y++)
	    {
		for (x = 0; x < Math.min (getWidth(), bim2.getWidth()); x++)
		{
		    ras1.getPixel (x, y, p1);
		    ras2.getPixel (x, y, p2);
		    for (i = 0; i < nCh; i++)
		    {
			// Dividing by p2 / fm brightens pixels where the flat field is dim: fm 200, p2 100 and
			// p1 50 give 100, capped at maxLev. A zero flat-field sample gives maxLev, or 0 when p1 or fm is
			// also zero, because 0/0 is NaN and casts to 0.
			p1 [i] = Math.min (maxLev, (int) (p1 [i] * fm [i] / p2 [i]));
		    }
		    ras1.setPixel (x, y, p1);
		}
	    }
	    t.stop();												// profiling
	}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#drawRim(int, java.awt.Color)
     */
    @Override
    public void drawRim
		(int w, Color colour)
    {
		// Only the first three bands take the colour.
		int nCh = Math.min (3, getNBands ());
	    // Colour components run 0..255 and are scaled to this range. For 16 bits scale is 257, so
	    // 255 maps to 65535.
	    double scale = (double) getRange().high / 255;
		int [] rimColr = new int [nCh];
	    rimColr [0] = (int) (colour.getRed() * scale);
	    if (nCh > 1)
	    {
		    rimColr [1] = (int) (colour.getGreen() * scale);
	    }
	    if (nCh > 2)
	    {
		    rimColr [2] = (int) (colour.getBlue() * scale);
	    }
		int x, y;
		// The rim is w pixels deep on all four sides. w must not exceed the height or width, or
		// setPixel throws.
		int xBuf = getWidth() - 1;
		int yBuf = getHeight() - 1;
		WritableRaster ras = this.getBufferedImage().getRaster();
		for (x = 0; x < ras.getWidth(); x++)
		{
	    	for (int k = 0; k < w; k++)
	    	{
				ras.setPixel (x, k, rimColr);
				ras.setPixel (x, yBuf - k, rimColr);
			}
		}
		for (y = 0; y < ras.getHeight(); y++)
		{
	    	for (int k = 0; k < w; k++)
	    	{
				ras.setPixel (k, y, rimColr);
				ras.setPixel (xBuf - k, y, rimColr);
			}
		}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#fit(int, int)
     */
    @Override
    public void fit
		(int maxWidth, int maxHeight)
    {
		Timer t = new Timer ("Image8or16Base.fit", this); // for profiling
		int w = getWidth ();
		int h = getHeight ();
		// The smaller ratio keeps the aspect ratio and fits both limits: 4000 by 3000 into 800 by
		// 800 gives c = 0.2 and 800 by 600. Smaller images are enlarged.
		double c = Math.min ((double) maxWidth / w, (double) maxHeight / h);
		double c2 = 1 / c;	// multiplying must be faster than dividing
		int w2 = (int) (w * c);
		int h2 = (int) (h * c);
		Raster ras1 = bim.getRaster ();
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
			ras1.createCompatibleWritableRaster (w2, h2), bim.isAlphaPremultiplied(),
			null);
	    WritableRaster ras2 = bim2.getRaster ();
		Interpolator interp = new Interpolator (ras1);
		for (int x2 = 0; x2 < w2; x2++)
		{
	    	for (int y2 = 0; y2 < h2; y2++)
	    	{
				// Each output pixel samples the source at its own position divided by c.
				ras2.setPixel (x2, y2, interp.getPixel (ras1, x2 * c2, y2 * c2));
	    	}
		}
		t.stop();												// profiling
		this.setBufferedImage (bim2);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#flipHorizontal()
     */
    @Override
    public void flipHorizontal ()
    {
	Timer t = new Timer ("Image8or16Base.flipHorizontal", this); // for profiling
	WritableRaster ras = bim.getRaster ();
	int h = getHeight ();
	int nCh = getNBands ();
	int [] a = new int [nCh];
	int [] b = new int [nCh];
	int x1 = 0;
	int x2 = bim.getWidth() - 1;
	int y;
	// Columns are swapped in pairs from both ends. For an odd width the middle column stays in
	// place.
	while (x1 < x2)
	{
	    for (y = 0; y < h; y++)
	    {
	    	ras.getPixel (x1, y, a);
	    	ras.getPixel (x2, y, b);
	    	ras.setPixel (x2, y, a);
	    	ras.setPixel (x1, y, b);
	    }
	    x1++;
	    x2--;
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#flipVertical()
     */
    @Override
    public void flipVertical ()
    {
	Timer t = new Timer ("Image8or16Base.flipVertical", this); // for profiling
	WritableRaster ras = bim.getRaster ();
	int w = getWidth ();
	int nCh = getNBands ();
	int [] a = new int [nCh];
	int [] b = new int [nCh];
	int y1 = 0;
	int y2 = bim.getHeight() - 1;
	int x;
	// Rows are swapped in pairs from both ends. For an odd height the middle row stays in place.
	while (y1 < y2)
	{
	    for (x = 0; x < w; x++)
	    {
		ras.getPixel (x, y1, a);
		ras.getPixel (x, y2, b);
		ras.setPixel (x, y2, a);
		ras.setPixel (x, y1, b);
	    }
	    y1++;
	    y2--;
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getBitsPerChannel()
     */
    @Override
    public int getBitsPerChannel ()
    {
	return getBitsPerChannel (bim);
    }

    /**
     * @return number of bits per channel in a given buffered image
     */
    public static int getBitsPerChannel
		(BufferedImage bim1)
    {
	// The size of band 0 stands for all bands.
	return bim1.getSampleModel().getSampleSize(0);
    }

    /**
     * This method returns full-scale values for all channels. To make an array,
     * it uses a single call to getMaxLevel () and then reverts to that for each
     * channel.
     * @return Lowest and highest levels, as integers, per channel.
     */
    @Override
    public RangeInt [] getChannelRanges ()
    {
	int n = getNBands ();
	RangeInt [] r = new RangeInt [n];
	int maxLev = getMaxLevel ();
	for (int i = 0; i < n; i++)
	{
	    r[i] = new RangeInt (0, maxLev);
	}
	return r;
    }

    /**
     * This method returns full-scale values for all channels. To make an array,
     * it uses a single call to getMaxLevel () and then reverts to that for each
     * channel.
     * @return Lowest and highest levels per channel, as doubles.
     */
    @Override
    public RangeDouble [] getChannelRangesDouble ()
    {
	int n = getNBands ();
	RangeDouble [] r = new RangeDouble [n];
	int maxLev = getMaxLevel ();
	for (int i = 0; i < n; i++)
	{
	    r[i] = new RangeDouble (0, maxLev);
	}
	return r;
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getHeight()
     */
    @Override
    public int getHeight ()
    {
	return bim.getHeight ();
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getImageTypeAsString()
     */
    @Override
    public String getImageTypeAsString()
    {
		if (null != getBufferedImage())
		{
			return getImageTypeAsString (this.getBufferedImage());
		}
		return "(no image)";
	}

    /**
     * Returns the BufferedImage type as a string.
     * @param bim1 BufferedImage to report on
     * @return a string describing the BufferedImage type
     */
    public static String getImageTypeAsString
		(BufferedImage bim1)
    {
		switch (bim1.getType())
		{
			case BufferedImage.TYPE_CUSTOM			: return "TYPE_CUSTOM";
			case BufferedImage.TYPE_INT_RGB			: return "TYPE_INT_RGB";
			case BufferedImage.TYPE_INT_ARGB		: return "TYPE_INT_ARGB";
			case BufferedImage.TYPE_INT_ARGB_PRE	: return "TYPE_INT_ARGB_PRE";
			case BufferedImage.TYPE_INT_BGR			: return "TYPE_INT_BGR";
			case BufferedImage.TYPE_3BYTE_BGR		: return "TYPE_3BYTE_BGR";
			case BufferedImage.TYPE_4BYTE_ABGR		: return "TYPE_4BYTE_ABGR";
			case BufferedImage.TYPE_4BYTE_ABGR_PRE	: return "TYPE_4BYTE_ABGR_PRE";
			case BufferedImage.TYPE_USHORT_565_RGB	: return "TYPE_USHORT_565_RGB";
			case BufferedImage.TYPE_USHORT_555_RGB	: return "TYPE_USHORT_555_RGB";
			case BufferedImage.TYPE_BYTE_GRAY		: return "TYPE_BYTE_GRAY";
			case BufferedImage.TYPE_USHORT_GRAY		: return "TYPE_USHORT_GRAY";
			case BufferedImage.TYPE_BYTE_BINARY		: return "TYPE_BYTE_BINARY";
			case BufferedImage.TYPE_BYTE_INDEXED	: return "TYPE_BYTE_INDEXED";
			default									: return "UNKNOWN";
		}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getMaxLevel()
     */
    @Override
    public int getMaxLevel ()
    {
	return getMaxLevel (bim);
    }

    /**
     * @param bim1 BufferedImage of which the maximum level is to be reported
     * @return full-scale value of a given buffered image
     */
    public static int getMaxLevel
		(BufferedImage bim1)
    {
	// Full scale is 2^bits - 1, for example 255 for 8 bits.
	switch (getBitsPerChannel (bim1))
	{
	    case 0 : return 0;
	    case 1 : return 1;
	    case 2 : return 3;
	    case 3 : return 7;
	    case 4 : return 15;
	    case 5 : return 31;
	    case 6 : return 63;
	    case 7 : return 127;
	    case 8 : return 255;
	    case 9 : return 511;
	    case 10 : return 1023;
	    case 11 : return 2047;
	    case 12 : return 4095;
	    case 13 : return 8191;
	    case 14 : return 16383;
	    case 15 : return 32767;
	    case 16 : return 65535;
	    // Deeper images are capped at the 16-bit maximum
	    default : return 65535;
	}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getMetadata()
     */
    @Override
    public Metadata getMetadata()
    {
		return metadata;
	}

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getNBands()
     */
    @Override
    public int getNBands ()
    {
	return getNBands (bim);
    }

    /**
     * @return number of channels in a given buffered image
     */
    public static int getNBands
		(BufferedImage bim1)
    {
	return bim1.getSampleModel().getNumBands();
    }

    /**
     * Levels are fixed by the bit depth, so no rescanning is needed.
     */
    @Override
    public RangeInt getRangeByRescanning ()
    {
	return new RangeInt (0, getMaxLevel ());
    }

    /**
     * Levels are fixed by the bit depth, so no rescanning is needed.
     */
    @Override
    public RangeDouble getRangeByRescanningDouble ()
    {
	return new RangeDouble (0, getMaxLevel ());
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getPixel(int, int)
     */
    @Override
    public int [] getPixel
		(int x, int y)
    {
	if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
	{
	    // Out-of-range reads return the shared zeroPxInt array, so callers must not write into it.
	    // In-range reads return a new array.
	    return zeroPxInt;
	}
	int [] px2 = new int [getNBands ()];
	return bim.getRaster ().getPixel (x, y, px2);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getPixelDouble(int, int)
     */
    @Override
    public double [] getPixelDouble
		(int x, int y)
    {
	if (x < 0 || x >= getWidth() || y < 0 || y >= getHeight())
	{
	    // Out-of-range reads return the shared zeroPxDouble array, which callers must not write
	    // into.
	    return zeroPxDouble;
	}
	double [] px2 = new double [getNBands ()];
	return bim.getRaster ().getPixel (x, y, px2);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getPixelDoubleInterpolated(double, double)
     */
    @Override
    public double [] getPixelDoubleInterpolated
		(double x, double y)
    {
	int nBands = getNBands ();
	double [] px2 = new double [nBands];
	// Values come from the integer version, so the fractional part has already been lost.
	int [] px = getPixelInterpolated (x, y);
    for (int i = 0; i < nBands; i++)
	{
	    px2 [i] = px [i];
	}
	return px2;
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getPixelInterpolated(double, double)
     */
    @Override
    public int [] getPixelInterpolated
		(double x, double y)
    {
	Raster ras = bim.getRaster ();
	int w = ras.getWidth ();
	int h = ras.getHeight ();
	// x and y must be below w - 1 and h - 1 so that i + 1 and j + 1 stay inside. The last column
	// and row therefore read as the zero pixel.
	if (x < 0 || x >= w - 1 || y < 0 || y >= h - 1)
	{
	    return zeroPxInt;
	}
	// bilinear interpolation between the four surrounding pixels
	int i = (int) x;
	int j = (int) y;
	int nCh = ras.getSampleModel().getNumBands ();
	int [] p00 = new int [nCh];
	int [] p01 = new int [nCh];
	int [] p10 = new int [nCh];
	int [] p11 = new int [nCh];
	ras.getPixel (i, j, p00);
	ras.getPixel (i + 1, j, p10);
	ras.getPixel (i, j + 1, p01);
	ras.getPixel (i + 1, j + 1, p11);
	// At (2.25, 3.5), the pixel at (2, 3) gets weight 0.75 * 0.5 = 0.375, (3, 3) gets 0.125, (2,
	// 4) gets 0.375 and (3, 4) gets 0.125.
	double xDiff = x - i;
	double xDiff2 = 1.0 - xDiff;				// xDiff and xDiff2 must add up to 1
	double yDiff = y - j;
	double yDiff2 = 1.0 - yDiff;				// yDiff and yDiff2 must add up to 1
	int [] px2 = new int [nCh];
    for (int n = 0; n < nCh; n++)				// for each channel
	{
	    // The cast truncates rather than rounds.
	    px2 [n] = (int) (xDiff2 * (yDiff2 * p00 [n] + yDiff * p01 [n])
		+ xDiff * (yDiff2 * p10 [n] + yDiff * p11 [n]));
	}
	return px2;
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getRange()
     */
    @Override
    public RangeInt getRange ()
    {
	return new RangeInt (0, getMaxLevel());
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getRangeDouble()
     */
    @Override
    public RangeDouble getRangeDouble ()
    {
	return new RangeDouble (0, getMaxLevel());
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#getWidth()
     */
    @Override
    public int getWidth ()
    {
	return bim.getWidth ();
    }

    /**
     * @param bim Buffered image to be converted.
     * @param radius Apparent distance of image.
     * @param xSpan Width of area on sky to project.
     * @param ySpan Height of area on sky to project.
     * @return Gnomonic projection of given buffered image.
     */
    public BufferedImage gnomonicProjection
		(BufferedImage bim, int radius, double xSpan, double ySpan)
    {
    	// A radius of zero or less returns the input image unchanged.
    	if (0 < radius)
    	{
			Timer t = new Timer ("Image8or16Base.gnomonicProjection", bim); // for profiling
			int w = bim.getWidth ();
			int h = bim.getHeight ();
			double d = 2.0 * radius;
			double theta = Math.atan2 (xSpan, d);
			double a = xSpan / d;
			// m converts angles to pixels so that half the input width spans theta.
			double m = w * 0.5 / theta;
			double m2 = m * a;
			double mInv = 1.0 / m;
			double r = Math.sqrt (w * w + h * h) * 0.5;
			double thetaR = Math.atan2 (h, w);
			double kMax = m * Math.tan (mInv * r);
			int kx = (int) Math.floor (kMax * Math.cos (thetaR));
			int ky = (int) Math.floor (kMax * Math.sin (thetaR));
			int w2 = 2 * kx;
			int h2 = 2 * ky;
			// The sizes go negative when mInv * r passes a quarter turn and tan turns negative. The
			// input is then returned after the warning.
			if (w2 < 0 || h2 < 0)
			{
				Util.warning ("Sorry", "Required image is too big\n(" + w2 + " x " + h2 + ")");
			}
			else
			{
				BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
					bim.getRaster().createCompatibleWritableRaster (w2, h2),
					bim.isAlphaPremultiplied(), null);
				WritableRaster ras1 = bim.getRaster ();
				WritableRaster ras2 = bim2.getRaster ();
				Interpolator interp = new Interpolator (ras1);
				int x0 = w / 2;
				int y0 = h / 2;
				int j, i;
				for (j = 0, i = -ky; j < bim2.getHeight(); j++, i++)
				{
					double iI = i * i;
					for (int k = 0, l = -kx; k < bim2.getWidth(); k++, l++)
					{
						double rho = Math.sqrt (l * l + iI);
						double r2 = (0 == rho) ? 1.0 : m * Math.atan2 (rho * a, m2) / rho;
						ras2.setPixel (k, j, interp.getPixel
							(ras1, l * r2 + x0, i * r2 + y0));
					}
				}
				t.stop();												// profiling
				return bim2;
			}
		}
		return bim;
    }

    /**
     * @param bim Buffered image.
     * @param r Apparent distance of image.
     * @param xSpan Width of sky (as viewed by observer) to show.
     * @param ySpan Height of sky (as viewed by observer) to show.
     * @return Inverse gnomonic projection of given buffered image.
     */
    protected BufferedImage inverseGnomonicProjection
		(BufferedImage bim, int r, double xSpan, double ySpan)
    {
		// An r of zero or less returns the input image unchanged.
		if (0 < r)
		{
			Timer t = new Timer ("Image8or16Base.inverseGnomonicProjection", bim); // for profiling
	    	int w = bim.getWidth ();
	    	int h = bim.getHeight ();
	    	double x0 = w * 0.5;
	    	double y0 = h * 0.5;
			double d = 2.0 * r;
			double thetaX = Math.atan2 (xSpan, d);
			double thetaY = Math.atan2 (ySpan, d);
			double aX = xSpan / d;
			double aY = ySpan / d;
	    	double m = x0 / aX;
	    	double n = y0 / aY;
	    	double mInv = aX / x0;
	    	int kx = (int) Math.floor (thetaX * m);
	    	int ky = (int) Math.floor (thetaY * n);
			BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
				bim.getRaster().createCompatibleWritableRaster (2 * kx, 2 * ky),
				bim.isAlphaPremultiplied(), null);
			WritableRaster ras1 = bim.getRaster ();
			WritableRaster ras2 = bim2.getRaster ();
			Interpolator interp = new Interpolator (ras1);
			int xc = w / 2;
			int yc = h / 2;
	    	int x_, y_, x, y;
			for (y_ = 0, y = -ky; y_ < bim2.getHeight(); y_++, y++)
			{
			    double yy = y * y;
			    for (x_ = 0, x = -kx; x_ < bim2.getWidth(); x_++, x++)
			    {
					double r2 = Math.sqrt (x * x + yy);
					double theta = (0 == r2) ? 1.0 : m * Math.tan (mInv * r2) / r2;
			    	ras2.setPixel (x_ , y_, interp.getPixel
			    		(ras1, x * theta + xc, y * theta + yc));
				}
			}
			t.stop();													// profiling
	    	return bim2;
	    }
	    return bim;
	}

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#invert()
     */
    @Override
    public void invert ()
    {
	Timer t = new Timer ("Image8or16.invert", this); // for profiling
	WritableRaster ras = bim.getRaster ();
	int nCh = getNBands ();
	int [] px = new int [nCh];
	int maxLev = getMaxLevel();
	int x, y, n;
	for (y = 0; y < ras.getHeight(); y++)
	{
	    for (x = 0; x < ras.getWidth(); x++)
	    {
	    	ras.getPixel (x, y, px);
	    	for (n = 0; n < nCh; n++)
	    	{
				// For example, an 8-bit 30 becomes 225.
				px [n] = maxLev - px [n];
	    	}
	    	ras.setPixel (x, y, px);
	    }
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#keepOnlyDifferingPixels(net.belrovan.image.Image, int)
     */
    @Override
    public void keepOnlyDifferingPixels
		(Image im, int tolerance)
    {
	if (! sameBitsAndBands (this, im))
	{
	    Util.warning ("Error", "Trying to compare incompatible images in " +
		    "Image.keepOnlyDifferingPixels ()");
	}
	else
	{
	    for (int y = 0; y < this.getHeight(); y++)
	    {
		for (int x = 0; x < this.getWidth(); x++)
		{
		    if (! pixelsDiffer
		    		(this.getPixel(x, y), im.getPixel(x, y), tolerance))
		    {
		    	// Pixels within tolerance of im are zeroed, and differing pixels keep this image's
		    	// levels.
		    	this.setPixel (x, y, zeroPxInt);
		    }
		}
	    }
	}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#meanFilter(int, javax.swing.ProgressMonitor)
     */
    @Override
    public void meanFilter
		(int hW, ProgressMonitor pm)
    {
		Timer t = new Timer ("Image8or16Base.meanFilter", this); // for profiling
		WritableRaster ras;
		int nCh = getNBands ();
		int [] p = new int [nCh];
		int sideLength = 2 * hW + 1;
		int area = sideLength * sideLength;
		int [] sums = new int [nCh];
		int h = getHeight ();
		int w = getWidth ();
		int x, y, i, n;
		Raster ras0 = bim.getRaster ();
		// The output starts all zero and only pixels at least hW from every edge are written, so a
		// border hW wide stays black.
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
			ras0.createCompatibleWritableRaster (w, h), bim.isAlphaPremultiplied(), null);
		ras = bim2.getRaster ();
		if (null != pm)
		{
			pm.setMaximum (h - hW);
		}
		for (y = hW; y < ras.getHeight () - hW; y++)
		{
	    	if (null != pm)
	    	{
				pm.setProgress (y);
				if (pm.isCanceled())
				{
					// Returning before setBufferedImage leaves the image as it was before the
					// call.
					pm.close ();
					// We should not continue here as we do
			    	// not necessarily have all the pixels in place.
					return;
	    	    }
	    	}
			for (x = hW; x < ras.getWidth () - hW; x++)
			{
				for (n = 0; n < nCh; n++)
				{
					sums [n] = 0;
				}
				i = 0;
				for (int j = y - hW; j <= y + hW; j++)
				{
		    		for (int k = x - hW; k <= x + hW; k++)
		    		{
						ras0.getPixel (k, j, p);
						for (n = 0; n < nCh; n++)
						{
			    			sums [n] += p [n];
						}
						i++;
					}
				}
				for (n = 0; n < nCh; n++)
				{
					// Integer division truncates the mean.
					p [n] = sums [n] / area;	// average
				}
				ras.setPixel (x, y, p);
			}
		}
		if (null != pm)
		{
			pm.close ();
		}
		t.stop();												// profiling
		setBufferedImage (bim2);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#medianFilter(int, javax.swing.ProgressMonitor)
     */
    @Override
    public void medianFilter
		(int hW, ProgressMonitor pm)
    {
		Timer t = new Timer ("Image8or16.medianFilter", this); // for profiling
		WritableRaster ras;
		int nCh = getNBands ();
		int [] p = new int [nCh];
		int sideLength = 2 * hW + 1;
		int area = sideLength * sideLength;
		// area is odd, so middle indexes the true median: hW 1 gives 9 samples and index 4, the
		// fifth smallest.
		int middle = area / 2;
		int [][] vals = new int [nCh][area];
		int h = getHeight ();
		int w = getWidth ();
		int x, y, i, n;
		Raster ras0 = bim.getRaster ();
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
			ras0.createCompatibleWritableRaster (w, h), bim.isAlphaPremultiplied(), null);
		ras = bim2.getRaster ();
		if (null != pm)
		{
			pm.setMaximum (h - hW);
		}
		for (y = hW; y < ras.getHeight () - hW; y++)
		{
	    	if (null != pm)
	    	{
				pm.setProgress (y);
				if (pm.isCanceled())
				{
					pm.close ();
					// We should not continue here as we do
			    	// not necessarily have all the pixels in place.
					return;
	    	    }
	    	}
			for (x = hW; x < ras.getWidth () - hW; x++)
			{
				// i runs from 0 to area - 1 for every output pixel, so each vals row is fully
				// overwritten before it is sorted.
				i = 0;
				for (int j = y - hW; j <= y + hW; j++)
				{
		    		for (int k = x - hW; k <= x + hW; k++)
		    		{
						ras0.getPixel (k, j, p);
						for (n = 0; n < nCh; n++)
						{
			    			vals [n][i] = p [n];
						}
						i++;
					}
				}
				for (n = 0; n < nCh; n++)
				{
			    	Arrays.sort (vals [n]);
				    p [n] = vals [n][middle];
				}
				ras.setPixel (x, y, p);
			}
		}
		if (null != pm)
		{
			pm.close ();
		}
		t.stop();												// profiling
		setBufferedImage (bim2);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#multiply(double)
     */
    @Override
    public void multiply
		(double c)
    {
	Timer t = new Timer ("Image.multiply", this); // for profiling
	WritableRaster ras = bim.getRaster ();
	int x, y;
	int w = ras.getWidth ();
	int h = ras.getHeight ();
	int nCh = ras.getNumBands ();
	int [] px = new int [nCh];
	int maxLev = getMaxLevel();
	for (y = 0; y < h; y++)
	{
	    for (x = 0; x < w; x++)
	    {
		ras.getPixel (x, y, px);
		for (int i = 0; i < nCh; i++)
		{
		    // Rounded results outside 0..maxLev are set to maxLev; for 8 bits, 200 * 1.5 = 300
		    // becomes 255.
		    px [i] = (int) Math.round (px [i] * c);
		    if (px [i] < 0	|| px [i] > maxLev)
		    {
				px [i] = maxLev;
		    }
		}
		ras.setPixel (x, y, px);
	    }
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#multiply(net.belrovan.image.Image)
     */
    @Override
    public void multiply
		(Image im)
    {
	Timer t = new Timer ("Image8or16Base.multiply", this); // for profiling
	WritableRaster ras = bim.getRaster ();
	int w = ras.getWidth ();
	int h = ras.getHeight ();
	int nCh = ras.getNumBands ();
	int [] px = new int [nCh];
	int maxLev = getMaxLevel();
	int x, y;
	for (y = 0; y < h; y++)
	{
	    for (x = 0; x < w; x++)
	    {
		ras.getPixel (x, y, px);
		int [] px2 = im.getPixel (x, y);
			for (int i = 0; i < nCh; i++)
			{
		    	px [i] *= px2 [i];
		    	// Check if number has overflowed.
		    	if (px [i] < 0)
		    	{
					px [i] = maxLev;
		    	}
		    }
	    	ras.setPixel (x, y, px);
	    }
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#multiply(net.belrovan.image.Image, double, double)
     */
    @Override
    public void multiply
		(Image im2,
		double prop,
		double prop2)
    {
	Timer t = new Timer ("Image.multiply", this); // for profiling
	WritableRaster ras1 = bim.getRaster ();
	int nCh = getNBands ();
	int [] p1 = new int [nCh];
	int x, y;
	double m1 = getRange().high;
	// fact makes two full-scale inputs give full scale, because with p1 = m1 and p2 at im2's top
	// level the square root equals m1 / fact. For two 8-bit images with prop = prop2 = 0.5, fact =
	// 1, and levels 100 and 64 give sqrt(100 * 82) = 90.
	double fact = m1 /				// makes product of 2 images likely to be in right range
		Math.sqrt (m1 * (prop * m1 + prop2 * im2.getRange().high));
	for (y = 0; y < Math.min (getHeight(), im2.getHeight()); y++)
	{
	    for (x = 0; x < Math.min (getWidth(), im2.getWidth()); x++)
	    {
		ras1.getPixel (x, y, p1);
		int [] p2 = im2.getPixel (x, y);
			for (int i = 0; i < nCh; i++)
			{
		    	int v = (int) (fact * Math.sqrt
		    		(p1 [i] * (prop * p1 [i] + prop2 * p2 [i])));
		    	// Check if too big.
		    	if (v < 0)
		    	{
		        	v = Integer.MAX_VALUE;
		    	}
				p1 [i] = v;
		    }
	    	ras1.setPixel (x, y, p1);
	    }
	}
	t.stop();												// profiling
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#nearestExtremeFilter(int, javax.swing.ProgressMonitor)
     */
    @Override
    public void nearestExtremeFilter
		(int hW, ProgressMonitor pm)
    {
		Timer t = new Timer ("Image8or16Base.nearestExtremeFilter", this); // for profiling
		int w = getWidth ();
		int h = getHeight ();
		Raster ras0 = bim.getRaster ();
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
			ras0.createCompatibleWritableRaster (w, h), bim.isAlphaPremultiplied(), null);
		int nCh = getNBands ();
		int [] p = new int [nCh];
		int x, y, i, n;
		int minDiff, maxDiff;				// difference between centre pixel and min, max
		int [] nearestMin = new int [nCh];
		int [] nearestMax = new int [nCh];
		int maxLev = getMaxLevel();
		WritableRaster ras = bim2.getRaster ();
		if (null != pm)
		{
			pm.setMaximum (h - hW);
		}
		for (y = hW; y < ras.getHeight () - hW; y++)
		{
	    	if (null != pm)
	    	{
				pm.setProgress (y);
				if (pm.isCanceled())
				{
					pm.close ();
					// We should not continue here as we do
			    	// not necessarily have all the pixels in place.
					return;
	    	    }
	    	}
			for (x = hW; x < ras.getWidth () - hW; x++)
			{
				for (int m = 0; m < nCh; m++)
				{
					// Starting the minimum at the top level and the maximum at 0 lets the first
					// sample in the window replace both.
					nearestMin [m] = maxLev;
					nearestMax [m] = 0;
				}
				i = 0;
				for (int j = y - hW; j <= y + hW; j++)
				{
		    		for (int k = x - hW; k <= x + hW; k++)
		    		{
						ras0.getPixel (k, j, p);
						// recalculate maxima and minima
						for (n = 0; n < nCh; n++)
						{
			    			if (p [n] < nearestMin [n])
			    			{
								nearestMin [n] = p [n];
			    			}
			    			if (p [n] > nearestMax [n])
			    			{
			        			nearestMax [n] = p [n];
			    			}
						}
						i++;
					}
				}
				ras0.getPixel (x, y, p);
				// Each band snaps to whichever window extreme is closer, and ties go to the
				// maximum. With min 10 and max 200, a centre of 100 becomes 10 and a centre of 105
				// becomes 200.
				for (n = 0; n < nCh; n++)
				{
					// find distances to the minimum and maximum
		    		minDiff = p [n] - nearestMin [n];
		    		maxDiff = nearestMax [n] - p [n];
		    		// replace pixel with the nearer extreme
		    		if (minDiff < maxDiff)
		    		{
						p [n] = nearestMin [n];
		    		}
		    		else
		    		{
						p [n] = nearestMax [n];
		    		}
				}
				ras.setPixel (x, y, p);
			}
		}
		if (null != pm)
		{
			pm.close ();
		}
		t.stop();												// profiling
		setBufferedImage (bim2);
    }

    /**
     * The method uses the mode (most common level) of monochrome bands to
     * determine their relative strengths. The bands are then balanced to the
     * same mode. The band with the smallest mode is unchanged and so becomes
     * the reference band for treating the others. It is recommended that this
     * method be used only on noise-reduced and background-corrected images
     * with no objects in them.
     */
    @Override
    public void neutraliseBackground()
    {
		int chan = this.getNBands();
		// A single band has nothing to balance against, so the method returns before any work.
		if (1 == chan)
		{
			Util.message("Information", "Colour balancing is not relevant for monochrome (1-channel) images");
			return;
		}
		Timer t = new Timer ("Image8or16.neutraliseBackground", this); // for profiling
		int x, y;
		int w = getWidth();
		int h = getHeight();
		int maxLev = getMaxLevel();
		// Use levels from 2 to 80% of the maximum only, so allowing the mode
		// to be measured more reliably.
		Statistics stat [] = (new HistogramAll (this,
			new RangeDouble (2.0, maxLev * 0.8))).getStatistics ();
		int maxMode = (int) stat [0].mode;
		// The band with the lowest mode becomes the reference and is left unchanged.
		int bestBand = 0;
		for (int m = 1; m < chan; m++)
		{
			if (stat [m].mode < maxMode)
			{
				maxMode = (int) stat [m].mode;
				bestBand = m;
			}
		}
		// Set up an array of scales.
		double [] scale = new double [chan];
		for (int m = 0; m < chan; m++)
		{
			// scale maps each band's mode onto the reference mode while keeping maxLev fixed. For
			// 8 bits, with a reference mode of 40 and a band mode of 60, scale = 215 / 195 and
			// level 60 maps to about 40.
			scale [m] = (double) (maxLev - maxMode) / (maxLev -
				(int) stat [m].mode);
		}
		// Set up a lookup table.
		int [][] lut = new int [chan][maxLev + 1];
		// A lookup table per band avoids recomputing the mapping for every pixel. Sample levels
		// index it directly, so they must lie in 0..maxLev.
		for (int n = 0; n <= maxLev; n++)
		{
			for (int m = 0; m < chan; m++)
			{
				// Dark levels can map below zero and are held at 0. Level maxLev always maps to
				// itself.
				lut [m][n] = Math.max (0, maxLev - (int) ((maxLev - n) * scale [m]));
			}
		}
		// Adjust each band according to scale.
		WritableRaster ras = bim.getRaster ();
		int [] p = new int [chan];
		for (x = 0; x < w; x++)
		{
	    	for (y = 0; y < h; y++)
	    	{
				ras.getPixel (x, y, p);
				for (int m = 0; m < chan; m++)
				{
		    		if (m != bestBand)
		    		{
						p [m] = lut [m][p [m]];
					}
				}
				ras.setPixel (x, y, p);
	    	}
		}
		t.stop();													// profiling

    } // end neutraliseBackground ()

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#rankFilter(int, javax.swing.ProgressMonitor)
     */
    @Override
    public void rankFilter
		(int hW, ProgressMonitor pm)
    {
		Timer t = new Timer ("Image8or16Base.rankFilter", this); // for profiling
		int w = getWidth ();
		int h = getHeight ();
		Raster ras0 = bim.getRaster ();
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
			ras0.createCompatibleWritableRaster (w, h), bim.isAlphaPremultiplied(), null);
		int nCh = getNBands ();
		int [] p0 = new int [nCh];
		int [] p = new int [nCh];
		int x, y, i, n;
		int [] less = new int [nCh];
		int [] equal = new int [nCh];
		int maxLev = getMaxLevel();
		// f spreads the possible ranks over the full level range. With hW 1 and 8 bits, f = 255 /
		// 9, about 28.3.
		double f = (double) maxLev / ((2 * hW + 1) * (2 * hW + 1));
		WritableRaster ras2 = bim2.getRaster ();
		if (null != pm)
		{
			pm.setMaximum (h - hW);
		}
		for (y = hW; y < ras2.getHeight () - hW; y++)
		{
	    	if (null != pm)
	    	{
				pm.setProgress (y);
				if (pm.isCanceled())
				{
					pm.close ();
					// We should not continue here as we do
			    	// not necessarily have all the pixels in place.
					return;
	    	    }
	    	}
			for (x = hW; x < ras2.getWidth () - hW; x++)
			{
				for (n = 0; n < nCh; n++)
				{
					less [n] = 0;
					equal [n] = 0;
				}
				ras0.getPixel (x, y, p0);
				i = 0;
				for (int j = y - hW; j <= y + hW; j++)
				{
		    		for (int k = x - hW; k <= x + hW; k++)
		    		{
						ras0.getPixel (k, j, p);
						// Count lower and equal levels.
						for (n = 0; n < nCh; n++)
						{
			    			if (p [n] < p0 [n])
			    			{
								less [n]++;
			    			}
			    			else if (p [n] == p0 [n])
			    			{
								equal [n]++;
		    				}
		    			}
						i++;
					}
				}
				// Rank counts the smaller samples plus half the equal ones, and the centre counts
				// as equal to itself. A unique brightest centre in a 3 by 3 window has rank 8 + 1
				// / 2 = 8 and becomes 226.
				for (n = 0; n < nCh; n++)
				{
		    		// Replace centre pixel with its scaled rank.
					p0 [n] = (int) (f * (less [n] + equal [n] / 2));
				}
				ras2.setPixel (x, y, p0);
			}
		}
		if (null != pm)
		{
			pm.close ();
		}
		t.stop();												// profiling
		setBufferedImage (bim2);
    }

    /**
     * Sets each pixel to the colour pixel scaled by the intensity level divided
     * by the maximum level of the colour image. The two images should be the
     * same size, but may have different bit depth and different numbers of
     * bands.
     * @param intensity Image matching the shape of the colour image to be filled
     * @param colour Image with the colour information to be transferred
     */
    @Override
    public void reapplyColour
		(Image intensity,
		Image colour)
    {
		// The loop covers the intensity image's size, and setPixel skips coordinates outside this
		// image.
		int w = intensity.getWidth ();
		int h = intensity.getHeight ();
		int chan = colour.getNBands ();
		int maxLev = colour.getRange().high;
		int x, y, n;
		for (y = 0; y < h; y++)
		{
	    	for (x = 0; x < w; x++)
	    	{
				int v = intensity.getPixel (x, y) [0];
				int [] p = colour.getPixel (x, y);
				for (n = 0; n < chan; n++)
				{
		    		// For 8-bit colour, intensity 128 and colour level 200 give round(128 * 200 /
		    		// 255) = 100.
		    		p [n] = (int) Math.round ((double) v * p [n] / maxLev);
				}
				setPixel (x, y, p);
	    	}
		}
    }

	/**
	 * Sets the pixel levels to those of the other image if the other
	 * pixel is brighter.
	 * @param im Image from which brighter pixels may be taken.
	 * Dimensions and depth must be the same.
	 */
	@Override
	public void replaceBrighterPixels
		(Image im)
	{
		Timer t = new Timer ("replaceBrighterPixels()", this); // for profiling
		for (int y = 0; y < getHeight(); y++)
		{
			for (int x = 0; x < getWidth(); x++)
			{
				int [] bkgnd = getPixel (x, y);
				int [] star = im.getPixel (x, y);
				if (pixelBrighter (star, bkgnd))
				{
					setPixel (x, y, star);
				}
			}
		}
		t.stop();												// profiling
	}

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#rotate(net.belrovan.Angle)
     */
    @Override
    public void rotate
		(Angle a)
    {
        Timer t = new Timer ("Image8or16.rotate", this); // for profiling
		double sinT = a.sin ();
		double cosT = a.cos ();
		// Rotate about centre of image, i.e. (w / 2, h / 2).
		int w = getWidth ();
		int h = getHeight ();
		int x0 = w / 2;
		int y0 = h / 2;
		// The output is the bounding box of the rotated frame, so a 400 by 300 image turned a
		// quarter turn gives 300 by 400.
		int maxL = (int) Math.floor (Math.abs (w * cosT) + Math.abs (h * sinT));
		int maxH = (int) Math.floor (Math.abs (w * sinT) + Math.abs (h * cosT));
		int lX = maxL / 2;
		int lY = maxH / 2;
		int i, j;	// new x and y
		Raster ras1 = bim.getRaster ();
		Interpolator interp = new Interpolator (ras1);
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
	    	ras1.createCompatibleWritableRaster (maxL, maxH),
	    	bim.isAlphaPremultiplied(), null);
		WritableRaster ras2 = bim2.getRaster ();
		for (i = 0, j = -lX; i < maxL; i++, j++)
		{
	    	for (int k = 0, l = -lY; k < maxH; k++, l++)
	    	{
				// Each output pixel is mapped back into the source about the source centre, so
				// every output pixel gets a value.
				ras2.setPixel (i, k, interp.getPixel (ras1, j * cosT
					- l * sinT + x0, j * sinT + l * cosT + y0));
	    	}
		}
		t.stop();												// profiling
		this.setBufferedImage (bim2);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#save(java.lang.String)
     */
    @Override
    public void save
		(String path)
    {
	try
	{
	    File file = new File (path);
	    Timer t = new Timer ("Image8or16Base.save(" + file.getName() + ")", this); // for profiling
		// Choose writer based on suffix.
		if (file.getName().toLowerCase().endsWith (".fits"))
		{
			// A .fits suffix, in any letter case, goes to the FITS writer, and every other format
			// goes through ImageIO.
			FITS fits = new FITS ();
			fits.saveImage (file.getPath(), this);
		}
		else
		{
			String format = ImageLoader.getFormat(file.getName());
			if (null == format)
			{
				Util.warning ("Warning", "You must put an extension on the file name");
			}
	    	else
    	    {
    	    	Iterator writers = ImageIO.getImageWritersByFormatName (format);
    		    if (writers.hasNext())
    		    {
		    		ImageWriter writer = (ImageWriter) writers.next();
					String writerClass = writer.getClass().getName();
		    		Util.logInfo ("Writer class: {0}", writerClass);
		    		// set explicit compression
					FileImageOutputStream os = new FileImageOutputStream (file);
					try
					{
					writer.setOutput (os);
		    		ImageWriteParam param = writer.getDefaultWriteParam();
					if (format.equals("tiff"))
					{
						// TIFF files are written uncompressed.
						param.setCompressionMode (ImageWriteParam.MODE_DISABLED);
					}
					else
					{
						if (param.canWriteCompressed())
						{
			    			// Other formats that can compress use their first compression type at
			    			// quality 1.0, the highest setting.
			    			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
							String compressTypes [] = param.getCompressionTypes ();
							if (null != compressTypes)
							{
								param.setCompressionType (compressTypes [0]);
							}
			    			param.setCompressionQuality (1.0f);
						}
						if (param instanceof JPEGImageWriteParam)
			    		{
			        		((JPEGImageWriteParam) param).setOptimizeHuffmanTables (true);
			    		}
			    	}
					ImageTypeSpecifier spec = new ImageTypeSpecifier (this.getBufferedImage());
					IIOMetadata outputMeta = writer.getDefaultImageMetadata (spec, param);
	   		    	if (null == outputMeta)
	   		    	{
	   		        	Util.logWarning ("Could not get default image metadata");
	   		    	}
	   		    	else
	   		    	{
	   		    	    // iioImage holds outputMeta itself, so the timestamp set below still
	   		    	    // reaches the image metadata that is written.
	   		    	    IIOImage iioImage = new IIOImage (this.getBufferedImage(), null, outputMeta);
						if (null != metadata)
						{
					    	metadata.mergeIntoIIOI (iioImage);
						}
						// Set date of saving in the metadata.
						setDateTimeMetadata(outputMeta);
	   		    	    IIOMetadata destinationMeta = writer.convertImageMetadata (outputMeta, spec, param);
		   		        writer.write (destinationMeta, iioImage, param);
	   		    	}
					}
					finally
					{
		    		writer.dispose();
		    		os.close();
					}
		    		// Record the file path that was saved to.
		    		this.setFilePath(path);
    		    }
			    else
			    {
					Util.warning ("Error", "No writer available for " + file.getName());
			    }
			}
			t.stop();												// profiling
	    }
	}
	catch (IOException e)
	{
	    Util.warning ("Exception", e.toString());
	}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#save(java.lang.String, net.belrovan.image.RangeInt)
     */
    @Override
    public void save (String path, RangeInt range)
    {
    	// The range is not used, because levels are fixed by the bit depth.
    	save (path);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#save(java.lang.String, net.belrovan.image.RangeDouble)
     */
    @Override
    public void save (String path, RangeDouble range)
    {
    	save (path);
    }

	/**
	 * A convenience method to save a FITS image by specifically invoking the FITS format.
     * @param path Destination file path, including filename and FITS extension.
	 */
	@Override
	public void saveAsFITS (String path)
	{
		FITS fits = new FITS ();
		fits.saveImage (path, this);
	}

    /**
     * This uses the mathematical centre of the image.
     * @param scaleFactor A scaling factor such as 1.1f to zoom in or 0.9f to
     *   zoom out.
     *  @param interpolate If true, bilinear interpolation is used.
     */
    @Override
    public void scale
		(double scaleFactor,
		boolean interpolate)
    {
	Timer t = new Timer ("Image8or16Base.scale", this); // for profiling
	int w = getWidth ();
	int h = getHeight ();
	int x0 = w / 2;
	int y0 = h / 2;
	// The output size is floor(size * scaleFactor), so 1000 scaled by 0.5 gives 500.
	int w2 = (int) Math.floor (w * scaleFactor);
	int h2 = (int) Math.floor (h * scaleFactor);
	int nCh = getNBands ();
	Raster ras1 = bim.getRaster ();
	Interpolator interp = new Interpolator (ras1);
	BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
	    	ras1.createCompatibleWritableRaster (w2, h2),
			bim.isAlphaPremultiplied(), null);
	WritableRaster ras2 = bim2.getRaster ();
	int [] px = new int [nCh];
	// i, j are position relative to the centre
	// k, l are position on bim2
	int k, l, i, j;
	double scaleInv = 1.0 / scaleFactor;	// multiplying is faster than dividing
	if (interpolate)
	{
	    // The output centre maps to the source centre. With w 1000 and scaleFactor 0.5, output
	    // column 0 has i = -250 and reads source x = -500 + 500 = 0.
	    for (k = 0, i = -w2 / 2; k < w2; k++, i++)
	    {
		for (l = 0, j = -h2 / 2; l < h2; l++, j++)
		{
		    ras2.setPixel (k, l, interp.getPixel
		    	(ras1, i * scaleInv + x0, j * scaleInv + y0));
		}
	    }
	}
	else 
	{
	    for (k = 0, i = -w2 / 2; k < w2; k++, i++)
	    {
		for (l = 0, j = -h2 / 2; l < h2; l++, j++)
		{
		    // Without interpolation the source position is cast to int, which picks the pixel at
		    // or below it for non-negative positions. A position outside the source makes getPixel
		    // throw.
		    ras1.getPixel
		    	((int) (i * scaleInv + x0), (int) (j * scaleInv + y0), px);
		    ras2.setPixel (k, l, px);
		}
	    }
	}
	t.stop();												// profiling
	this.setBufferedImage (bim2);
    }

    /**
     * @param scaleFactor a scaling factor such as 1.1f to zoom in or 0.9f
     *   to zoom out
     *  @param interpolate If true, bilinear interpolation is used.
     *   otherwise it is not used
     * @param cPoint Point about which the scaling is centred
     */
    @Override
    public void scale
		(double scaleFactor,
		boolean interpolate,
		Point cPoint)
    {
	Timer t = new Timer ("Image8or16Base.scale", this); // for profiling
	int w = getWidth ();
	int h = getHeight ();
	int w2 = (int) Math.floor (w * scaleFactor);
	int h2 = (int) Math.floor (h * scaleFactor);
	int nCh = getNBands ();
	Raster ras1 = bim.getRaster ();
	BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
	    	ras1.createCompatibleWritableRaster (w2, h2),
			bim.isAlphaPremultiplied(), null);
	WritableRaster ras2 = bim2.getRaster ();
	int [] px = new int [nCh];
	// k, l are position on bim2
	// i, j are position relative to cPoint
	int k, l, i, j;
	// cPoint keeps its coordinates, because output (x0, y0) reads source (x0, y0). With cPoint
	// (100, 100) and scaleFactor 2, output (0, 0) reads source (50, 50).
	int x0 = (int) cPoint.getX();
	int y0 = (int) cPoint.getY();
	double scaleInv = 1.0 / scaleFactor;	// multiplying is faster than dividing
	if (interpolate)
	{
	    Interpolator interp = new Interpolator (ras1);
	    for (k = 0, i = -y0; k < h2; k++, i++)
	    {
		for (l = 0, j = -x0; l < w2; l++, j++)
		{
		    ras2.setPixel (l, k, interp.getPixel
		    	(ras1, j * scaleInv + x0, i * scaleInv + y0));
		}
	    }
	}
	else 
	{
	    for (k = 0, i = -y0; k < h2; k++, i++)
	    {
		for (l = 0, j = -x0; l < w2; l++, j++)
		{
		    ras1.getPixel
		    	((int) (j * scaleInv + x0), (int) (i * scaleInv + y0), px);
		    ras2.setPixel (l, k, px);
		}
	    }
	}
	t.stop();												// profiling
	this.setBufferedImage (bim2);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#scaleDownForDisplay(int)
     */
    @Override
    public BufferedImage scaleDownForDisplay
		(int scaleFactor)
    {
	BufferedImage oldBim = this.bim;	// same size as this
	// Create empty buffered image and scale picture down to it.
	int w = oldBim.getWidth ();
	int h = oldBim.getHeight ();
	double m = getMaxLevel (oldBim);
	int nChIn = getNBands (oldBim);
	// Only every scaleFactor-th pixel is sampled, without averaging. A scaleFactor of 0 throws
	// ArithmeticException.
	int w2 = w / scaleFactor;
	int h2 = h / scaleFactor;
	BufferedImage newBim = getGraphicsConfiguration().createCompatibleImage (w2, h2);
	double b = getMaxLevel (newBim);
	int nChOut = getNBands (newBim);
	// c rescales levels to the display image's depth: from 16 to 8 bits c = 255 / 65535, so 65535
	// maps to 255.
	double c = b / m;
	// A possible optimization would be to avoid 2 * w2 * h2
	// calls to get pixel data from input and output.
	Raster ras1 = oldBim.getRaster ();
	WritableRaster ras2 = newBim.getRaster ();
	int x, y;
	int x2, y2;
	int [] p1;
	int [] p2;
	// The single input band is copied into every output band, which gives grey.
	if (1 == nChIn)
	{
	    p1 = new int [1];
	    p2 = new int [nChOut];
		for (int i = 0; i < p2.length; i++)
		{
		    p2 [i] = 0;
		}
	    for (y2 = 0, y = 0; y2 < h2; y2++, y += scaleFactor)
	    {
       	     	for (x2 = 0, x = 0; x2 < w2; x2++, x += scaleFactor)
    	    {
               	ras1.getPixel (x, y, p1);
           		int value = (int) (p1 [0] * c);
         		for (int i = 0; i < p2.length; i++)
         		{
             	    p2 [i] = value;
	    	    }
	    	    ras2.setPixel (x2, y2, p2);
       	    }
    	}
	}
	else
    {
    	// Output bands beyond those of the input are never written and remain 0.
    	int commonBands = Math.min (nChIn, nChOut);
    	p1 = new int [nChIn];
    	p2 = new int [nChOut];
	    for (y2 = 0, y = 0; y2 < h2; y2++, y += scaleFactor)
	    {
        	for (x2 = 0, x = 0; x2 < w2; x2++, x += scaleFactor)
    	    {
            	ras1.getPixel (x, y, p1);
        		for (int i = 0; i < commonBands; i++)
         		{
             	    p2 [i] = (int) (p1 [i] * c);
        		}
	    	    ras2.setPixel (x2, y2, p2);
     		}
     	}
	}
	return newBim;

    } // end scaleDownForDisplay (int)

    /**
     * The pixels of the given buffered image are copied into this
     * Image8or16Base if the given image has no more bands than this one.
     */
    @Override
    public void set
		(BufferedImage srcImg)
	throws IncompatibleImageException
    {
    	// Only this image's width and height are copied from srcImg, which must be at least that
    	// large or getPixel throws.
    	checkCompatibility (srcImg);
    	int x, y;
		int w = getWidth ();
		int h = getHeight ();
		int [] px = new int [getNBands()];
		Raster srcRas = srcImg.getRaster ();
		WritableRaster destRas = bim.getRaster ();
		for (y = 0; y < h; y++)
		{
			for (x = 0; x < w; x++)
			{
				srcRas.getPixel (x, y, px);
				destRas.setPixel (x, y, px);
			}
		}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#setMetadata(net.belrovan.image.Metadata)
     */
    @Override
    public void setMetadata
		(Metadata md)
    {
		this.metadata = md;
	}

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#setPixel(int, int, int[])
     */
    @Override
    public void setPixel
		(int x, int y, int [] value)
    {
	WritableRaster ras = bim.getRaster ();
	// Writes outside the image are ignored here. The band and double variants below pass
	// coordinates straight to the raster, which may throw ArrayIndexOutOfBoundsException.
	if (x >= 0 && y >= 0 && x < getWidth() && y < getHeight())
	{
	    ras.setPixel (x, y, value);
	}
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#setPixel(int, int, int, int)
     */
    @Override
    public void setPixel
		(int x, int y, int b, int value)
    {
	WritableRaster ras = bim.getRaster ();
	ras.setSample (x, y, b, value);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#setPixelDouble(int, int, double[])
     */
    @Override
    public void setPixelDouble
		(int x, int y, double [] value)
    {
	WritableRaster ras = bim.getRaster ();
	ras.setPixel (x, y, value);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#setPixelDouble(int, int, int, double)
     */
    @Override
    public void setPixelDouble
		(int x, int y, int b, double value)
    {
	WritableRaster ras = bim.getRaster ();
	ras.setSample (x, y, b, value);
    }

    /**
     * This method does not make sense for Image8 or Image16, with their fixed
     * ranges, but must be implemented, so it does nothing.
     * @param r Range as given by the caller
     */
    @Override
    protected void setRange (RangeInt r)
    {
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#showInfo()
     */
    @Override
    public void showInfo ()
    {
	showInfo (this);
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#splitIntensity()
     */
    @Override
    public Image [] splitIntensity ()
    {
	int w = getWidth ();
	int h = getHeight ();
	int nChan = getNBands ();
	int b = getBitsPerChannel ();
	int m = this.getRange().high;
	Image iIm = ImageBase.createImage (w, h, 1, b);	// intensity image
	if (null == iIm)
	{
		Util.warning ("Error", "Unable to create intensity image");
		return null;
	}
	Image cIm = ImageBase.createImage (w, h, nChan, b);		// colour image
	if (null == cIm)
	{
		Util.warning ("Error", "Unable to create colour image");
		return null;
	}
	Timer t = new Timer ("Image.splitIntensity", this); // for profiling
	int sum;
	int [] p;
	int x, y;
	double iMax = 0; // highest intensity
	for (y = 0; y < h; y++)
	{
	    for (x = 0; x < w; x++)
	    {
			p = this.getPixel (x, y);
			// Intensity is the plain sum of the bands, written into a single-band image of the
			// same bit depth.
			sum = 0;
			for (int i = 0; i < nChan; i++)
			{
		    	sum += p [i];
		    }
			iIm.setPixel (x, y, 0, sum);
	    	if (sum > iMax)
	    	{
				iMax = sum;
	    	}
			for (int i = 0; i < nChan; i++)
			{
				// Colour is each band's share of the sum, scaled to full range: for 8 bits, (100,
				// 50, 50) gives (128, 64, 64). A black pixel gives 0/0 = NaN, which Math.round
				// turns into 0.
				p [i] = (int) Math.round ((double) m * p [i] / sum);
	    	}
	    	cIm.setPixel (x, y, p);
	    }
	}
	iIm.getRangeByRescanningDouble ();
	cIm.getRangeByRescanningDouble ();
	Image [] a2 = new Image [2];
	a2 [0] = iIm;
	a2 [1] = cIm;
	t.stop();												// profiling
	return a2;

    } // end splitIntensity ()

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#subtract(net.belrovan.image.Image)
     */
    @Override
    public void subtract
    	(Image im)
	throws IncompatibleImageException
    {
		if (! sameSizeBitsAndBands (this, im))
		{
			throw new IncompatibleImageException ("Incompatible images for subtraction");
		}
		Timer t = new Timer ("Image8or16Base.sub", this); // for profiling
		BufferedImage bim2 = ((Image8or16Base) im).getBufferedImage ();
		WritableRaster ras1 = bim.getRaster ();
		Raster ras2 = bim2.getRaster ();
		int nCh = getNBands ();
		// Differences are halved and offset to mid-grey so that negative ones survive. For 8 bits
		// half is 128, so equal pixels give 127, a difference of +255 gives 254 and one of -255
		// gives 0.
		int half = (getMaxLevel() + 1) / 2;
		int diff;
		int x, y;
		int [] p1 = new int [nCh];
		int [] p2 = new int [nCh];
		int b1 = getBitsPerChannel ();	// bit depth of this image
		int b2 = im.getBitsPerChannel ();	// bit depth of image to subtract
		if (b1 == b2)
		{
	    	for (y = 0; y < Math.min (getHeight(), bim2.getHeight()); y++)
	   		{
				for (x = 0; x < Math.min (getWidth(), bim2.getWidth()); x++)
				{
		    	    ras1.getPixel (x, y, p1);
	    	    	ras2.getPixel (x, y, p2);
		    	    for (int i = 0; i < nCh; i++)
		    	    {
				    	// Integer division truncates toward zero, so differences of +1 and -1 both
				    	// give 127.
				    	diff = p1 [i] - p2 [i];
				    	p1 [i] = diff / 2 + half - 1;
	    		    }
	    			ras1.setPixel (x, y, p1);
	    		}
	    	}
		}
		else if (b1 > b2)
		{
	    	// The other image's levels are shifted up to this image's scale first: an 8-bit 100
	    	// subtracted from a 16-bit image counts as 25600.
	    	int shift = b1 - b2;
	    	for (y = 0; y < Math.min (getHeight(), bim2.getHeight()); y++)
	    	{
				for (x = 0; x < Math.min (getWidth(), bim2.getWidth()); x++)
				{
				    ras1.getPixel (x, y, p1);
				    ras2.getPixel (x, y, p2);
				    for (int i = 0; i < nCh; i++)
				    {
						diff = p1 [i] - (p2 [i] << shift);
					    p1 [i] = diff / 2 + half - 1;
				    }
		    	    ras1.setPixel (x, y, p1);
				}
		    }
	    }
	    else if (b1 < b2)
	    {
		int shift = b2 - b1;
		for (y = 0; y < Math.min (getHeight(), bim2.getHeight()); y++)
		{
		    for (x = 0; x < Math.min (getWidth(), bim2.getWidth()); x++)
		    {
			ras1.getPixel (x, y, p1);
			ras2.getPixel (x, y, p2);
			for (int i = 0; i < nCh; i++)
			{
			    diff = p1 [i] - (p2 [i] >> shift);
			    p1 [i] = diff / 2 + half - 1;
			}
			ras1.setPixel (x, y, p1);
		    }
		}
	    }
	    t.stop();												// profiling
	}

    /**
     * Subtracts the given image, setting negative levels to zero. The images
     * must have the same size, bit depth and number of bands.
     * @throws IncompatibleImageException if the images differ in size, bit
     *   depth or number of bands
     */
    @Override
    public void subtractToZero
		(Image im)
    throws IncompatibleImageException
    {
		if (! sameSizeBitsAndBands (this, im))
		{
			throw new IncompatibleImageException ("Incompatible images for subtraction");
		}
		BufferedImage bim2 = ((Image8or16Base) im).getBufferedImage ();
		Timer t = new Timer ("Image8or16Base.sub", this); // for profiling
		WritableRaster ras1 = bim.getRaster ();
		Raster ras2 = bim2.getRaster ();
		int nCh = getNBands ();
		int [] p1 = new int [nCh];
		int [] p2 = new int [nCh];
		int b1 = getBitsPerChannel ();	// bit depth of this image
		int b2 = im.getBitsPerChannel ();	// bit depth of image to subtract
		int diff;
		int x, y;
		// Any sample that would go negative is set to 0, unlike subtract, which offsets
		// differences to mid-grey.
		if (b1 == b2)
		{
	    	for (y = 0; y < Math.min (getHeight(), bim2.getHeight()); y++)
	    	{
				for (x = 0; x < Math.min (getWidth(), bim2.getWidth()); x++)
				{
		    	    ras1.getPixel (x, y, p1);
	    	    	ras2.getPixel (x, y, p2);
		    	    for (int i = 0; i < nCh; i++)
		    	    {
				    	diff = p1 [i] - p2 [i];
				    	p1 [i] = (diff < 0) ? 0 : diff;
	    		    }
	    			ras1.setPixel (x, y, p1);
	    		}
	    	}
		}
		else if (b1 > b2)
		{
	    	int shift = b1 - b2;
	    	for (y = 0; y < Math.min (getHeight(), bim2.getHeight()); y++)
	    	{
				for (x = 0; x < Math.min (getWidth(), bim2.getWidth()); x++)
				{
				    ras1.getPixel (x, y, p1);
				    ras2.getPixel (x, y, p2);
				    for (int i = 0; i < nCh; i++)
				    {
						diff = p1 [i] - (p2 [i] << shift);
					    p1 [i] = (diff < 0) ? 0 : diff;
				    }
		    	    ras1.setPixel (x, y, p1);
				}
		    }
	    }
	    else if (b1 < b2)
	    {
		int shift = b2 - b1;
		for (y = 0; y < Math.min (getHeight(), bim2.getHeight()); y++)
		{
		    for (x = 0; x < Math.min (getWidth(), bim2.getWidth()); x++)
		    {
			ras1.getPixel (x, y, p1);
			ras2.getPixel (x, y, p2);
			for (int i = 0; i < nCh; i++)
			{
			    diff = p1 [i] - (p2 [i] >> shift);
			    p1 [i] = (diff < 0) ? 0 : diff;
			}
			ras1.setPixel (x, y, p1);
		    }
		}
	    }
	    t.stop();												// profiling
	}

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#threshold(net.belrovan.image.Threshold)
     */
    @Override
    public ByteMask threshold
		(Threshold t)
    {
	Timer tim = new Timer ("Image8or16Base.threshold", this); // for profiling
	Raster ras = bim.getRaster ();
	int w = getWidth ();
	int h = getHeight ();
	int nCh = getNBands ();
	int [] p = new int [nCh];
	// The mask is indexed [x][y], and t must hold a range for every band.
	byte [][] pJ = new byte [w][h];
	int x, y, i;
	int PASS = ByteMask.MASK_SET;	// mask value for a selected pixel
	int FAIL = ByteMask.MASK_CLEAR;	// mask value for an unselected pixel
	// With anding, every band must lie within its inclusive range. Otherwise any one band in range
	// selects the pixel.
	if (t.anding)
	{
	    for (y = 0; y < h; y++)
	    {
		for (x = 0; x < w; x++)
		{
		    ras.getPixel (x, y, p);
		    int result = PASS;
		    for (i = 0; i < nCh; i++)
		    {
				if (p [i] < t.th [i].low	|| p [i] > t.th [i].high)
				{
		    	    result = FAIL;
		    	    break;
				}
		    }
		    pJ [x][y] = (byte) result;
		}
	    }
	}
	else
	{
	    for (y = 0; y < h; y++)
	    {
			for (x = 0; x < w; x++)
			{
		    	ras.getPixel (x, y, p);
		    	int result = FAIL;
		    	for (i = 0; i < nCh; i++)
		    	{
					if (p [i] >= t.th [i].low	&& p [i] <= t.th [i].high)
					{
		    	    	result = PASS;
		    	    	break;
					}
				}
	    	    pJ [x][y] = (byte) result;
			}
	    }
	}
	tim.stop();												// profiling
	return new ByteMask (pJ);

    } // end threshold (Threshold)

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#translate(int, int)
     */
    @Override
    public void translate
		(int xTrans, int yTrans)
    {
    	this.setBufferedImage (translateCopy (xTrans, yTrans));
    }

	/**
	 * @param xTrans Buffer distance right (if positive) or left (if
	 *   negative).
	 * @param yTrans Buffer distance down (if positive) or up (if
	 *   negative).
	 * @return Translated copy of the source image.
	 */
	private BufferedImage translateCopy
		(int xTrans, int yTrans)
	{
        Timer t = new Timer ("Image8or16Base.translate", this); // for profiling
		int w = getWidth ();
		int h = getHeight ();
		Raster ras1 = bim.getRaster ();
		int w2 = w;
		int h2 = h;
		int nCh = getNBands ();
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
	    	    ras1.createCompatibleWritableRaster (w2, h2),
	    	    bim.isAlphaPremultiplied(), null);
		WritableRaster ras2 = bim2.getRaster ();
		int [] px = new int [nCh];
		int x, y, x2, y2;
		// Pixels moved past an edge are dropped and the vacated area stays zero. With xTrans 10,
		// source column 0 lands at column 10 and columns 0 to 9 stay black.
		for (y = 0, y2 = yTrans; y < h; y++, y2++)
		{
	    	if (y2 >= 0 && y2 < h)
	    	{
				for (x = 0, x2 = xTrans; x < w; x++, x2++)
				{
		    	    if (x2 >= 0 && x2 < w)
		    	    {
					    ras2.setPixel (x2, y2, ras1.getPixel (x, y, px));
		    	    }
				}
			}
	    }
        t.stop();												// profiling
    	return bim2;
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#translate(double, double)
     */
    @Override
    public void translate
		(double xTrans, double yTrans)
    {
    	this.setBufferedImage (translateCopy (xTrans, yTrans));
    }

	/**
	 * @param xTrans Buffer distance right (if positive) or left (if
	 *   negative).
	 * @param yTrans Buffer distance down (if positive) or up (if
	 *   negative).
	 * @return Translated copy of the source image.
	 */
	private BufferedImage translateCopy
		(double xTrans, double yTrans)
	{
        Timer t = new Timer ("Image8or16Base.translate", this); // for profiling
   		int w = getWidth ();
		int h = getHeight ();
		Raster ras1 = bim.getRaster ();
		Interpolator interp = new Interpolator (ras1);
		int w2 = w;
		int h2 = h;
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
	    	ras1.createCompatibleWritableRaster (w2, h2),
	    	bim.isAlphaPremultiplied(), null);
		WritableRaster ras2 = bim2.getRaster ();
		int x, y;
		for (y = 0; y < h2; y++)
		{
    	    double y0 = y - yTrans;
    	    for (x = 0; x < w2; x++)
    	    {
		        // Each output pixel reads the source at (x - xTrans, y - yTrans), the inverse of
		        // the shift, so fractional moves are interpolated.
		        ras2.setPixel (x, y, interp.getPixel (ras1, x - xTrans, y0));
    	    }
	    }
        t.stop();												// profiling
    	return bim2;
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#varianceFilter(int, javax.swing.ProgressMonitor)
     */
    @Override
    public void varianceFilter
		(int hW, ProgressMonitor pm)
    {
		int w = getWidth ();
		int h = getHeight ();
		Raster ras0 = bim.getRaster ();
		BufferedImage bim2 = new BufferedImage (bim.getColorModel(),
			ras0.createCompatibleWritableRaster (w, h), bim.isAlphaPremultiplied(), null);
		Timer t = new Timer ("Image8or16Base.varianceFilter", this); // for profiling

		int nCh = getNBands ();
		int [] p = new int [nCh];
		int x, y, i, n;
		int maxLev = getMaxLevel();
		int hW2 = 2 * hW + 1;
		int area = hW2 * hW2;
		double areaInv = 1.0 / area;
		double scaleFactor = (double) area / maxLev;
		// Sums are long because one squared 16-bit level, 65535 * 65535 (about 4.3e9), already
		// exceeds int.
		long [] sum = new long [nCh];
		long [] sum2 = new long [nCh];
		WritableRaster ras = bim2.getRaster ();
		if (null != pm)
		{
			pm.setMaximum (h - hW);
		}
		// As in meanFilter, only pixels at least hW from every edge are written, so a border hW
		// wide stays zero.
		for (y = hW; y < ras.getHeight () - hW; y++)
		{
	    	if (null != pm)
	    	{
				pm.setProgress (y);
				if (pm.isCanceled())
				{
					pm.close ();
					// We should not continue here as we do
			    	// not necessarily have all the pixels in place.
					return;
	    	    }
	    	}
			for (x = hW; x < ras.getWidth () - hW; x++)
			{
				for (n = 0; n < nCh; n++)
				{
					sum [n] = 0;
					sum2 [n] = 0;
				}
				i = 0;
				for (int j = y - hW; j <= y + hW; j++)
				{
		    		for (int k = x - hW; k <= x + hW; k++)
		    		{
						ras0.getPixel (k, j, p);
						for (n = 0; n < nCh; n++)
						{
			    			long v = p [n];
			    			sum [n] += v;
			    			sum2 [n] += v * v;
						}
						i++;
					}
				}
				for (n = 0; n < nCh; n++)
				{
				    // Variance is the mean of squares minus the square of the mean, scaled by area
				    // / maxLev and rounded. A 3 by 3 window of five 255s and four 0s has variance
				    // about 16056, which scales by 9 / 255 to about 567 and is held at 255.
				    double v = areaInv * sum [n];
				    double v2 = (areaInv * sum2 [n] - v * v) *
				    	scaleFactor + 0.5;
				    p [n] = (v2 >= maxLev) ? maxLev : ((v2 < 0) ? 0 : (int) v2);
				}
				ras.setPixel (x, y, p);
			}
		}
		if (null != pm)
		{
			pm.close ();
		}
		t.stop();												// profiling
		setBufferedImage (bim2);
    }

    /**
     * Sets timestamp in metadata to current date in the format
     * "YYYY:MM:dd HH:MM:SS".
     * @param imageMetadata
     */
    private void setDateTimeMetadata
		(IIOMetadata imageMetadata)
    {
    	Calendar now = new GregorianCalendar ();
    	// Calendar.MONTH counts from 0, hence the 1 +. Every field except the year is padded to
    	// two digits, as the TIFF DateTime form requires.
    	String dateAndTime = now.get (Calendar.YEAR) + ":" +
    		zeroPrefix (1 + now.get (Calendar.MONTH)) + ":" +
    		zeroPrefix (now.get (Calendar.DAY_OF_MONTH)) + " " +
    		zeroPrefix (now.get (Calendar.HOUR_OF_DAY)) + ":" +
    		zeroPrefix (now.get (Calendar.MINUTE)) + ":" +
    		zeroPrefix (now.get (Calendar.SECOND));
    	setDateTimeMetadata (imageMetadata, dateAndTime);
    }

    /**
     * @param i Non-negative integer less than 100.
     * @return Decimal value of i, with a zero prefix if less than 10.
     */
    private String zeroPrefix
		(int i)
    {
    	// For example, 7 gives "07".
    	if (i < 10)
		{
			return "0" + i;
		}
		return "" + i;
    }

    /**
     * Sets the TIFF DateTime field, where present, in each metadata format
     * of the given metadata.
     * @param imageMetadata Image metadata to be updated.
     * @param timestamp Date and time of saving in this format: "YYYY:MM:dd HH:MM:SS".
     */
    private void setDateTimeMetadata
		(IIOMetadata imageMetadata,
		String timestamp)
    {
        if (null != imageMetadata)
        {
	        try
	        {
		        XPath xPath = XPathFactory.newInstance().newXPath();
                String [] formats = imageMetadata.getMetadataFormatNames ();
                // Every metadata format is searched. Formats without a TIFF DateTime field are
                // logged and left untouched.
                for (int f = 0; f < formats.length; f++)
                {
                	boolean nodeChanged = false;
	                // getAsTree gives a DOM tree for one format, and edits to it are written back
	                // with setFromTree below.
	                Node imageMetadataAsTree = imageMetadata.getAsTree (formats [f]);
	                NodeList dateTimeTags = (NodeList) xPath.evaluate
	                	("//TIFFField[@name='DateTime']", imageMetadataAsTree, XPathConstants.NODESET);
	                if (0 < dateTimeTags.getLength())
	                {
						// Only the first value of the first DateTime field is replaced.
						NodeList allTIFFAscii = (NodeList)
							xPath.evaluate ("TIFFAsciis/TIFFAscii", dateTimeTags.item(0), XPathConstants.NODESET);
						if (0 < allTIFFAscii.getLength())
						{
							Node dateTimeNode = allTIFFAscii.item (0);
	                    	Node attr = dateTimeNode.getAttributes().getNamedItem ("value");
	                    	if (null != attr)
	                    	{
	                    		nodeChanged = true;
	                    		attr.setNodeValue (timestamp);
	                    	}
	                    }
	                    else
	                    {
							Util.logInfo ("No nodes found matching TIFFAsciis/TIFFAscii");
	                    }
	                }
	                else
	                {
						Util.logInfo ("No nodes found matching //TIFFField[@name='DateTime']");
	                }
	                // Write the changed tree back into the metadata.
	                if (nodeChanged)
	                {
		                imageMetadata.setFromTree (formats [f], imageMetadataAsTree);
	                }
                }
	        }
	        catch (XPathExpressionException xpe)
	        {
	            // Each failure is only reported, so saving goes on without the timestamp.
	            Util.warning ("Error", "XPath error: could not set date of saving in metadata");
	        }
	        catch (IIOInvalidTreeException iite)
	        {
	            Util.warning ("Warning", "Tree error: could not set date of saving in metadata");
	        }
	        catch (UnsupportedOperationException uoe)
	        {
	            Util.warning ("Warning", "Cannot set date/time of saving in metadata. Continuing to process image...");
	        }
	        catch (IllegalStateException ise)
	        {
	            Util.warning ("Warning", "Cannot set date/time of saving in metadata. Continuing to process image...");
	        }
	    }
    }

    /* (non-Javadoc)
     * @see net.belrovan.image.Image#toFoldedString(java.lang.String)
     */
    @Override
    public String toFoldedString (String delimiter)
    {
		StringBuilder sB = new StringBuilder ();
		// Source file path
		sB.append (this.getFilePath());
		sB.append (delimiter);
		if (this.isRaw())
		{
			sB.append ("RAW");
			sB.append (delimiter);
		}
		// Print more basic information about the image.
		int  wid = this.getWidth();
		int  hgt = this.getHeight ();
		sB.append ("Size: ");
		sB.append (wid);
		sB.append (" x ");
		sB.append (hgt);
		sB.append (" pixels");
		sB.append (delimiter);
		sB.append ("Channels: ");
		sB.append (this.getNBands());
		sB.append (delimiter);
		sB.append ("Bits per channel: ");
		sB.append (this.getBitsPerChannel());
		sB.append (" [levels ");
		sB.append (this.getRange().low);
		sB.append ("..");
		sB.append (this.getRange().high);
		sB.append ("]");
		sB.append (delimiter);
		sB.append ("Calibration: ");
		sB.append (this.getCalibration().getValue());
		sB.append (delimiter);
		Metadata md = this.getMetadata();
		if (null != md)
		{
			sB.append (md.toFoldedString (delimiter));
		}
		return sB.toString ();
    }
}
