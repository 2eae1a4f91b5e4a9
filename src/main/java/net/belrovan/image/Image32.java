/*
 * Holds an image as 32-bit signed integers per channel, stored as one int array per band in
 * row-major order, and implements the Image operations on that layout: arithmetic between images,
 * filters and convolution, geometric resampling, conversion to other depths, and reading and
 * writing files. Every pixel buffer the class allocates for its own data goes through
 * createDataArray. On success that method also rewrites width, height, widthTimesHeight and the
 * shared zero pixels, so methods that resample to a new size restore the old dimensions while they
 * still read the old array and install the new ones afterwards. Most whole-image operations end by
 * recomputing extremes, the cached value range that later scaling, stretching, thresholding and
 * display conversions divide by. Coordinate-based reads return a shared zero pixel outside the
 * image, and setPixel ignores out-of-range writes.
 */
package net.belrovan.image;

import java.awt.Color;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import javax.swing.ProgressMonitor;

import net.belrovan.Angle;
import net.belrovan.Gaussian;
import net.belrovan.Interpolator;
import net.belrovan.Statistics;
import net.belrovan.Util;
import net.belrovan.astro.JulianDate;

public class Image32 extends ImageBase implements Image, Cloneable {
	/**
	 * Operations that produce a new array (convolution, filters, crop, resampling, monochrome
	 * conversion) replace this array wholesale rather than editing it in place. dispose sets it to
	 * null, after which getWidth, getHeight and getNBands report zero.
	 */
	protected int[][] data;
		// data[band][index], index >= 0, index < width*height
	private int width;
	/**
	 * Together with width above, these are written only by createDataArray on a successful
	 * allocation and by the explicit save-and-restore steps in fit, rotate and scale. Index
	 * arithmetic everywhere assumes widthTimesHeight == width*height and that each band array has
	 * that length.
	 */
	private int height;
	private int widthTimesHeight;
	/**
	 * getPixel returns this array by reference for out-of-range coordinates, and
	 * keepOnlyDifferingPixels uses it as the blank value. Its length follows the band count of the
	 * last successful createDataArray call.
	 */
	private int[] zeroPxInt;
	private double[] zeroPxDouble;
	/**
	 * Cached low..high of pixel values, not updated on every write: setPixel and addPixel leave it
	 * stale, while getRangeByRescanning and most bulk operations refresh it. Its high end feeds
	 * divisions in autoStretch, convertToImage16, scaleDownForDisplay and saveAsTIFFfloat32.
	 */
	private RangeInt extremes = new RangeInt(0, 255); // default values

		// File header keys
	private static final String GRIP_V = "GRIP v";
	/**
	 * load expects these header keys in exactly this order after the leading tag string. Each
	 * header entry is a length-prefixed string made of the key followed by a decimal integer.
	 */
	private static final String WIDTH_PX_EQ = "width(px)=";
	private static final String HEIGHT_PX_EQ = "height(px)=";
	private static final String CHANNELS_EQ = "channels=";
	private static final String BPCH_EQ = "bitsPerChannel=";
	private static final String MIN_EQ = "minValue=";
	private static final String MAX_EQ = "maxValue=";

		// TIFF constants
	private static final short TIFF_ASCII = 2;
	/**
	 * TIFF field-type codes, placed in the type slot of each 12-byte directory entry written by
	 * writeTiffValues and writeTiffOffset.
	 */
	private static final short TIFF_SHORT = 3;
	private static final short TIFF_LONG = 4;
	private static final short TIFF_RATIONAL = 5;
	private static final short TIFF_UNDEFINED = 7;

	@Override
	public int getWidth () {
		// After dispose the width and height fields still hold their last values; checking data
		// keeps the reported size at zero.
		if (null == data) return 0;
		return width;
	}

	@Override
	public int getHeight () {
		if (null == data) return 0;
		return height;
	}

	@Override
	public String getImageTypeAsString () {
		return "32 bits (integer) per channel";
	}

	@Override
	public int getMaxLevel () {
		// Math.pow gives 4294967295.0, which lies outside the int range, so the narrowing cast
		// yields Integer.MAX_VALUE (2147483647).
		return (int) (Math.pow(2.0, 32.0) - 1);
	}

	@Override
	public int getNBands () {
		if (null == data) return 0;
		return data.length;
	}

	@Override
	public int getBitsPerChannel () {
		return 32;
	}

	@Override
	public int getBytesPerChannel () {
		return 4;
	}

	@Override
	public RangeInt getRange () {
		return extremes;
	}

	@Override
	protected void setRange (RangeInt r) {
		extremes = r;
	}

	@Override
	public RangeDouble getRangeDouble () {
		return new RangeDouble(extremes.low, extremes.high);
	}

	@Override
	public RangeInt getRangeByRescanning () {
		// Scans every band of the whole image, seeding both ends from band 0's first pixel. The
		// result replaces extremes as a side effect, which is why save and reapplyColour call this
		// method.
		if (null == data) return null;
		Timer tim = new Timer("Image32.getRangeByRescanning", this);
		int min = data[0][0];
		int max = min;
		for (int b=0; b<getNBands(); ++b) {
			for (int i=0; i<widthTimesHeight; ++i) {
				if (data[b][i] < min) min = data[b][i];
				else if (data[b][i] > max) max = data[b][i];
			}
		}
		// A flat image would give low == high and make range-based divisions blow up, so the high
		// end is pushed up by one: an image of all 7s gives 7..8.
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
		return extremes;
	}

	@Override
	public RangeDouble getRangeByRescanningDouble () {
		getRangeByRescanning();
		return getRangeDouble();
	}

	@Override
	public RangeInt[] getChannelRanges () {
		Timer tim = new Timer("Image32.getChannelRanges ()", this);
		int nBands = getNBands();
		int[] mins = new int[nBands];
		int[] maxs = new int[nBands];
		for (int b=0; b<nBands; ++b) {
			// Each band is seeded from its own first pixel. Unlike getRangeByRescanning, equal
			// ends are not widened and extremes is left untouched.
			mins[b] = maxs[b] = data[b][0];
			for (int i=0; i<widthTimesHeight; ++i) {
				if (data[b][i] < mins[b]) mins[b] = data[b][i];
				else if (data[b][i] > maxs[b]) maxs[b] = data[b][i];
			}
		}
		RangeInt[] ar = new RangeInt[nBands];
		for (int n=0; n<nBands; ++n) {
			ar[n] = new RangeInt(mins[n], maxs[n]);
		}
		tim.stop();
		return ar;
	}

	@Override
	public RangeDouble[] getChannelRangesDouble () {
		RangeInt[] r = getChannelRanges();
		int nBands = getNBands();
		RangeDouble[] ar = new RangeDouble[nBands];
		for (int n=0; n<nBands; ++n)
			ar[n] = new RangeDouble(r[n].low, r[n].high);
		return ar;
	}

	/**
	 * Allocates band arrays for a w×h image. Only when allocation succeeds does it adopt w and h
	 * as this image's dimensions and resize the shared zero pixels. On invalid sizes or too little
	 * free heap it shows a message and returns null, leaving every field as it was.
	 */
	private int[][] createDataArray (int w, int h, int nBands) {
		if (w <= 0 || h <= 0 || nBands <= 0) {
			Util.warning("Error", "Cannot create an image "
				+ w +"x"+ h +"x"+ nBands +"x32");
			return null;
		}
		long freeMem = Runtime.getRuntime().freeMemory();
		// Estimate in bytes: 4 per pixel plus 12 per band array, times the band count, plus 12 for
		// the outer array. For 1000×1000×3 that is (4,000,000+12)×3+12 = 12,000,048.
		long needed = (long) w * h * 4L + 12L; // 12L allows for overheads
		needed *= nBands; 
		needed += 12L; // for the array of arrays
		// The estimate plus a 50,000-byte margin must be below Runtime.freeMemory, the currently
		// unused part of the heap. An OutOfMemoryError during the attempt falls through to the
		// message below.
		if (needed+50000L < freeMem) { // try getting memory
			try {
				int size = w * h;
				int[][] result = new int[nBands][size];
				if (null != result) {
					// These assignments mean that callers which still need the old dimensions must
					// capture or restore them around this call.
					width = w;
					height = h;
					widthTimesHeight = size;
					zeroPxInt = new int[nBands];
					zeroPxDouble = new double[nBands];
					for (int b=0; b<nBands; ++b) {
						zeroPxInt[b] = 0;
						zeroPxDouble[b] = 0.0;
					}
				}
				return result;
			} catch (OutOfMemoryError e) {}
		}
		StringBuilder sb = new StringBuilder();
		sb.append("Cannot create image data array because it\nwould ");
		sb.append("require ");
		// Percentage of the free heap the request would use, in integer arithmetic: 12,050,048
		// bytes needed against 10,000,000 free reports 120%.
		sb.append(100L * (needed+50000L) / freeMem);
		sb.append("% of available memory.\n");
		sb.append("You might do one of the following:\n");
		sb.append(" - Geometry/Crop\n");
		sb.append(" - Geometry/Scale (down)\n");
		sb.append(" - Levels/Convert to 16 bits per channel\n");
		sb.append(" - Levels/Convert to monochrome\n");
		sb.append("and then try again.");
		Util.message("Not enough memory", sb.toString());
		return null;
	}

	/**
	 * @param w image width in pixels
	 * @param h image height in pixels
	 * @param nBands number of channels
	 */

	public Image32 (int w, int h, int nBands) {
		this(w, h, nBands, false);
	}

	/**
	 * @param w image width in pixels
	 * @param h image height in pixels
	 * @param nBands number of channels
	 * @param blank if true, all pixels will be set to 0
	 */

	public Image32 (int w, int h, int nBands, boolean blank) {
		// If createDataArray refuses, the object keeps null data and gets no calibration, path or
		// metadata; callers can detect this through data or the zero dimensions.
		data = createDataArray(w, h, nBands);
		if (null == data) return;
		setCalibration(new Calibration());
		setFilePath("New image");
		setMetadata(new Metadata());
		// New Java int arrays are already zero, so both branches yield zero pixels. They differ
		// only in the recorded range: 0..1 for a blank image, 0..255 otherwise.
		if (blank) {
			for (int b=0; b<nBands; ++b) {
				for (int i=0, y=0; y<h; ++y) {
					for (int x=0; x<w; ++x, ++i) {
						data[b][i] = 0;
					}
				}
			}
			extremes = new RangeInt(0, 1);
		} else extremes = new RangeInt(0, 255);
	}

	public Image32 (BufferedImage bim) throws IncompatibleImageException {
		data = createDataArray(bim.getWidth(), bim.getHeight(),
			bim.getSampleModel().getNumBands());
		// set fills the pixels from the raster and computes extremes; this constructor does not
		// assign the calibration, file path or metadata that the other constructors set.
		if (null != data) set(bim);
	}

	/**
	 * Leaves every field at its default so that load can allocate and fill data itself.
	 */
	private Image32 () {}

	public Image32 (String path) {
		this();
		// load sets data, dimensions and extremes when the file parses. On a failure before
		// allocation data stays null, yet the calibration, path and metadata below are still
		// assigned.
		load(path);
		setCalibration(new Calibration());
		setFilePath(path);
		setMetadata(new Metadata());
	}

	protected void checkCompatibility (String methodName, BufferedImage bim)
	throws IncompatibleImageException {
		int sourceBands = bim.getSampleModel().getNumBands();
		int nBands = getNBands();
		// Only a source with more bands than this image is rejected. A source with fewer bands
		// passes; Raster.getPixel then fills only that many entries of the per-pixel buffer, and
		// the remaining entries stay zero.
		if (nBands < sourceBands) {
			throw new IncompatibleImageException("Image has wrong number of bands ("+
				sourceBands +") for "+ methodName +" to Image32 ("
				+ nBands +" bands)");
		}
	}

	protected void checkCompatibility (String methodName, Image image)
	throws IncompatibleImageException {
		int sourceBands = image.getNBands();
		int nBands = getNBands();
		if (nBands < sourceBands) {
			throw new IncompatibleImageException("Image has wrong number of bands ("+
				sourceBands +") for "+ methodName +" to Image32 ("
				+ nBands +" bands)");
		}
	}

	@Override
	public void add (BufferedImage bim) throws IncompatibleImageException {
		checkCompatibility("add", bim);
		Timer tim = new Timer("Image32.add ()", this);
		Raster raster = bim.getRaster();
		int nBands = getNBands();// no. of bands/channels in this image
		int[] p = new int[nBands];
		// Only the overlap of the two images is added. extremes is computed from the sums in that
		// overlap plus the seed below, not from the untouched remainder of this image.
		int w = StrictMath.min(getWidth(), bim.getWidth());
		int h = StrictMath.min(getHeight(), bim.getHeight());
		raster.getPixel(0, 0, p);
		// Seed for min and max: the band 0 sum at the first pixel. This gives the loop's else-if
		// comparisons a starting value that is one of the results.
		int sum = data[0][0]+p[0];
		int min = sum;
		int max = min;
		// i walks this image's linear index: it advances once per added pixel and then jumps over
		// the uncovered tail of the row. With width 100 and a source 80 wide, i reaches 80 after
		// row 0, and the jump of 20 puts it at 100, the start of row 1.
		for (int i=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++i) {
				raster.getPixel(x, y, p);
				for (int b=0; b<nBands; ++b) {
					sum = data[b][i] + p[b];
					data[b][i] = sum;
					if (sum < min) min = sum;
					else if (sum > max) max = sum;
				}
			}
			i += width - w; // the rest of this image's row
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void add (Image im) throws IncompatibleImageException {
		// Dispatch by depth: another Image32 is added directly, 8- and 16-bit images are added
		// through their BufferedImage, and anything else (a 64-bit floating image) is refused.
		if (im instanceof Image32) add((Image32) im);
		else if (im.getBitsPerChannel() < 32) {
			add(((Image8or16Base) im).getBufferedImage());
		} else throw new IncompatibleImageException("Cannot add "+
			"64-bit floating point image image into 32-bit integer-valued one");
	}

	@Override
	public int[] addPixel (int x, int y, int[] p) {
		// Out-of-range coordinates return null rather than the zero pixel. In-range updates do not
		// touch extremes.
		if ((x<0) || (x>=width) || (y<0) || (y>=height)) return null;
		int index = x + width*y;
		if (index >= widthTimesHeight) return null;
		int nBands = getNBands();// no. of bands/channels in this image
		int[] result = new int[nBands];
		for (int b=0; b<nBands; ++b) {
			data[b][index] += p[b];
			result[b] = data[b][index];
		}
		return result;
	}

	@Override
	public void addProportion (Image im, double f1, double f2)
	throws IncompatibleImageException {
		if (im instanceof Image32) {
			Timer tim = new Timer("Image32.add (f1, f2)", this);
			int nBands = getNBands();// no. of bands/channels in this image
			int w = StrictMath.min(getWidth(), im.getWidth());
			int h = StrictMath.min(getHeight(), im.getHeight());
			int[] p = im.getPixel(0, 0);
			int min = data[0][0] + p[0];
			int max = min;
			for (int i=0, y=0; y<h; ++y) {
				for (int x=0; x<w; ++x, ++i) {
					p = im.getPixel(x, y);
					for (int b=0; b<nBands; ++b) {
						// The weighted sum is truncated toward zero by the int cast: f1 = f2 = 0.5
						// with 100 and 201 gives 150.5, stored as 150.
						data[b][i] = (int) (data[b][i]*f1 + p[b]*f2);
						if (data[b][i] < min) min = data[b][i];
						else if (data[b][i] > max) max = data[b][i];
					}
				}
				i += width - w; // the rest of this image's row
			}
			if (min == max) ++max;
			extremes = new RangeInt(min, max);
			tim.stop();
		} else throw new IncompatibleImageException("Cannot add proportions of "+
			"images with different bit depths");
	}

	public void add (Image32 im) throws IncompatibleImageException {
		Timer tim = new Timer("Image32.add ()", this);
		int nBands = getNBands();// no. of bands/channels in this image
		int w = StrictMath.min(getWidth(), im.getWidth());
		int h = StrictMath.min(getHeight(), im.getHeight());
		// There is no checkCompatibility call here. The loop reads p[b] for every band of this
		// image, so im must have at least as many bands, and only the overlapping area is summed.
		int[] p = im.getPixel(0, 0);
		int min = data[0][0] + p[0];
		int max = min;
		for (int i=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++i) {
				p = im.getPixel(x, y);
				for (int b=0; b<nBands; ++b) {
					data[b][i] += p[b];
					if (data[b][i] < min) min = data[b][i];
					else if (data[b][i] > max) max = data[b][i];
				}
			}
			i += width - w; // the rest of this image's row
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	public void add (Image32 im, double f1, double f2)
	throws IncompatibleImageException {
		Timer tim = new Timer("Image32.add ()", this);
		int nBands = getNBands();// no. of bands/channels in this image
		int w = StrictMath.min(getWidth(), im.getWidth());
		int h = StrictMath.min(getHeight(), im.getHeight());
		int[] p = im.getPixel(0, 0);
		// The seed is weighted the same way as the values the loop writes, so it is one of the
		// results.
		int min = (int) (f1*data[0][0] + f2*p[0]);
		int max = min;
		for (int i=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++i) {
				p = im.getPixel(x, y);
				for (int b=0; b<nBands; ++b) {
					data[b][i] = (int) (f1*data[b][i] + f2*p[b]);
					if (data[b][i] < min) min = data[b][i];
					else if (data[b][i] > max) max = data[b][i];
				}
			}
			i += width - w; // the rest of this image's row
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void addTranslated (BufferedImage bim, int dx, int dy)
	throws IncompatibleImageException {
		checkCompatibility("add", bim);
		Timer tim = new Timer("Image32.add ()", this);
		Raster raster = bim.getRaster();
		int nBands = getNBands();// no. of bands/channels in this image
		int[] p = new int[nBands];
		int w2 = bim.getWidth();
		int h2 = bim.getHeight();
		int w1 = width;
		int h1 = height;
		int y1, x1;
		// The source start is chosen so that the first destination pixel falls inside this image.
		// dx = -3 puts source column 3 at destination column 0, while dx = 5 puts source column 0
		// at destination column 5.
		if (dy < 0) y1 = -dy; else y1 = 0;
		if (dx < 0) x1 = -dx; else x1 = 0;
		raster.getPixel(x1, y1, p);
		int sum = data[0][0] + p[0];
		int min = sum;
		int max = min;
		int xx, yy;
		// Rows advance in source and destination together and stop at whichever image runs out
		// first. The column start is recomputed for each row because the inner loop consumes x1.
		for (yy=y1+dy; y1<h2 && yy<h1; ++y1, ++yy) {
			if (dx < 0) x1 = -dx; else x1 = 0;
			xx = x1 + dx;
			for (; x1<w2 && xx<w1; ++x1, ++xx) {
				raster.getPixel(x1, y1, p);
				for (int b=0; b<nBands; ++b) {
					int index = yy*width + xx;
					data[b][index] += p[b];
					if (data[b][index] < min) min = data[b][index];
					else if (data[b][index] > max) max = data[b][index];
				}
			}
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void addTranslated (BufferedImage bim, double dx, double dy)
	throws IncompatibleImageException {
		checkCompatibility("add", bim);
		Timer tim = new Timer("Image32.add ()", this);
		WritableRaster raster = bim.getRaster();
		Interpolator interpolator = new Interpolator(raster);
		int nBands = getNBands();// no. of bands/channels in this image
		double w2 = bim.getWidth();
		double h2 = bim.getHeight();
		int w1 = getWidth();
		int h1 = getHeight();
		double y1, x1;
		if (dy < 0) y1 = -dy; else y1 = 0;
		if (dx < 0) x1 = -dx; else x1 = 0;
		// Source positions start at -dx or -dy when those are negative and then step by whole
		// pixels; the destination start is rounded once. dx = -2.4 samples source columns 2.4,
		// 3.4, … into destination columns 0, 1, …, whereas dx = 2.4 samples columns 0, 1, … into
		// destination columns 2, 3, ….
		int[] p = interpolator.getPixel(raster, x1, y1);
		int sum = data[0][0] + p[0];
		int min = sum;
		int max = min;
		int xx, yy;
		for (yy=(int) StrictMath.round(y1+dy); y1<h2 && yy<h1; ++y1, ++yy) {
			if (dx < 0) x1 = -dx; else x1 = 0;
			xx = (int) StrictMath.round(x1 + dx);
			for (; x1<w2 && xx<w1; ++x1, ++xx) {
				p = interpolator.getPixel(raster, x1, y1);
				for (int b=0; b<p.length; ++b) {
					int index = xx + width*yy;
					data[b][index] += p[b];
					if (data[b][index] < min) min = data[b][index];
					else if (data[b][index] > max) max = data[b][index];
				}
			}
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	public void addTranslated (Image im, double dx, double dy)
	throws IncompatibleImageException {
		checkCompatibility("add", im);
		Timer tim = new Timer("Image32.add ()", this);
		int nBands = getNBands();// no. of bands/channels in this image
		double w2 = im.getWidth();
		double h2 = im.getHeight();
		int w1 = getWidth();
		int h1 = getHeight();
		double y1, x1;
		if (dy < 0) y1 = -dy; else y1 = 0;
		if (dx < 0) x1 = -dx; else x1 = 0;
		// Same walk as the BufferedImage version, except that samples come from
		// im.getPixelInterpolated at the fractional source position.
		int[] p = im.getPixelInterpolated(x1, y1);
		int sum = data[0][0] + p[0];
		int min = sum;
		int max = min;
		int xx, yy;
		for (yy=(int) StrictMath.round(y1+dy); y1<h2 && yy<h1; ++y1, ++yy) {
			if (dx < 0) x1 = -dx; else x1 = 0;
			xx = (int) StrictMath.round(x1 + dx);
			for (; x1<w2 && xx<w1; ++x1, ++xx) {
				p = im.getPixelInterpolated(x1, y1);
				for (int b=0; b<p.length; ++b) {
					int index = xx + width*yy;
					data[b][index] += p[b];
					if (data[b][index] < min) min = data[b][index];
					else if (data[b][index] > max) max = data[b][index];
				}
			}
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void autoCrop () {
		Timer tim = new Timer("Image32.autoCrop", this);
		int w = getWidth(), h = getHeight(), n = getNBands();
		Point p1 = new Point(0, 0);
		Point p2 = new Point(w-1, h-1);
		boolean nonZeroFound = false;
		// Four separate scans find the first and last rows and columns that hold a nonzero value
		// in any band; each scan stops at its first hit.
		for (int y=0; y<h && !nonZeroFound; ++y) {
			int yBit = y*width;
			for (int x=0; x<w && !nonZeroFound; ++x) {
				int i = x + yBit;
				for (int b=0; b<n; ++b) {
					if (0 != data[b][i]) {
						nonZeroFound = true;
						p1.y = y;
						break;
					}
				}
			}
		}
		nonZeroFound = false;
		for (int y=h-1; y>=0 && !nonZeroFound; --y) {
			int yBit = y*width;
			for (int x=0; x<w && !nonZeroFound; ++x) {
				int i = x + yBit;
				for (int b=0; b<n; ++b) {
					if (0 != data[b][i]) {
						nonZeroFound = true;
						p2.y = y;
						break;
					}
				}
			}
		}
		nonZeroFound = false;
		for (int x=0; x<w && !nonZeroFound; ++x) {
			for (int y=0; y<h && !nonZeroFound; ++y) {
				int i = x + width*y;
				for (int b=0; b<n; ++b) {
					if (0 != data[b][i]) {
						nonZeroFound = true;
						p1.x = x;
						break;
					}
				}
			}
		}
		nonZeroFound = false;
		for (int x=w-1; x>=0 && !nonZeroFound; --x) {
			for (int y=0; y<h && !nonZeroFound; ++y) {
				int i = x + width*y;
				for (int b=0; b<n; ++b) {
					if (0 != data[b][i]) {
						nonZeroFound = true;
						p2.x = x;
						break;
					}
				}
			}
		}
		// If every pixel is zero, no scan moves the corners, so crop keeps the full 0..w-1 by
		// 0..h-1 area.
		crop(p1, p2);
		tim.stop();
	}

	@Override
	public void autoStretch (boolean global) {
		// The whole image is the region, with both corners inclusive.
		autoStretch(global, new Point(0,0),
			new Point(getWidth()-1, getHeight()-1));
	}

	@Override
	public void autoStretch (boolean global, Point p1, Point p2) {
		Timer tim = new Timer("Image32.autoStretch", this);
		int nBands = getNBands();
		int mx = getRange().high;
		if (global) {
			int min = getRange().low;
			// Global mode maps the cached range onto 0..high with one factor for all bands. For
			// range 100..1100, s = 1.1, so 100 becomes 0, 600 becomes 550 and 1100 stays 1100. The
			// cached range itself is not updated.
			double s = (double) mx / (getRange().high - min);
			for (int y=p1.y; y<=p2.y; ++y) {
				for (int x=p1.x; x<=p2.x; ++x) {
					int[] p = getPixel(x, y);
					for (int k=0; k<nBands; ++k) {
						p[k] = (int) ((p[k] - min) * s);
					}
					setPixel(x, y, p);
				}
			}
		} else {
			// Per-band mode first finds each band's minimum and maximum inside the region,
			// starting from high and 0, then stretches each band to 0..high separately.
			int[] min = new int[nBands];
			int[] max = new int[nBands];
			for (int n=0; n<nBands; ++n) { min[n] = mx; max[n] = 0; }
			for (int y=p1.y; y<=p2.y; ++y) {
				for (int x=p1.x; x<=p2.x; ++x) {
					int[] p = getPixel(x, y);
					for (int k=0; k<nBands; ++k) {
						if (p[k] > max[k]) max[k] = p[k];
						if (p[k] < min[k]) min[k] = p[k];
					}
				}
			}
			double[] s = new double[nBands];
			// For a band spanning 200..700 inside the region with high 1000, s = 2, so 450 maps to
			// 500.
			for (int n=0; n<nBands; ++n) s[n] = (double) mx / (max[n] - min[n]);
			for (int y=p1.y; y<=p2.y; ++y) {
				for (int x=p1.x; x<=p2.x; ++x) {
					int[] p = getPixel(x, y);
					for (int k=0; k<nBands; ++k) {
						p[k] = (int) ((p[k] - min[k]) * s[k]);
					}
					setPixel(x, y, p);
				}
			}
		}
		tim.stop();
	}

	@Override
	public ByteMask autoThreshold () {
		Timer tim = new Timer("Image32.autoThreshold", this);
		int nBands = getNBands();
		int max = extremes.high;
		// Each band keeps the half of 0..high that its mean does not fall in. A mostly dark band
		// therefore selects its bright half, and a mostly bright band its dark half.
		int half = max / 2;
		ByteMask mask = null;
		try {
			HistogramAll ha = new HistogramAll(this);
			Statistics[] stats = ha.getStatistics(0, max);
			Threshold th = new Threshold(nBands);
			for (int n=0; n<nBands; ++n) {
				if (stats[n].mean < half) { // thresholding high part
					th.th[n].low = half;
					th.th[n].high = max;
				} else { // thresholding low part
					th.th[n].low = 0;
					th.th[n].high = half;
				}
			}
			Util.logInfo("Auto-threshold levels: {0}", th.toString());
			mask = threshold(th);
		} catch (ArithmeticException aex) {
			// An ArithmeticException from the histogram or statistics is reported, and null is
			// returned instead of a mask.
			Util.warning("Sorry", "You cannot do automatic thresholding "
				+"on this kind of image");
		}
		tim.stop();
		return mask;
	}

	@Override
	public void averageVertically () {
		averageVertically(0, height-1);
	}

	@Override
	public void averageVertically (int top, int botm) {
		Timer tim = new Timer("Image32.averageVertically", this);
		int width = this.width;
		// Number of rows averaged, with both ends inclusive: top 2 and botm 4 average three rows.
		int n = botm-top+1;
		int nBands = getNBands();
		int[] sums = new int[nBands];
		for (int x=0; x<width; ++x) {
			for (int b=0; b<nBands; ++b) sums[b] = 0;
			for (int y=top; y<=botm; ++y) {
				int[] p = getPixel(x, y);
				for (int b=0; b<nBands; ++b) sums[b] += p[b];
			}
			// Integer mean, truncated. Column values 10, 11 and 13 sum to 34 and become 11 in
			// every averaged row of that band. sums is shared across columns, which is why it is
			// cleared at the start of each column.
			for (int b=0; b<nBands; ++b) sums[b] /= n;
			for (int y=top; y<=botm; ++y) setPixel(x, y, sums);
		}
		tim.stop();
	}

	@Override
	public void blurGaussian (int sigmaX, int sigmaY, ProgressMonitor pm) {
		double max = getRange().high;
		// One-dimensional profiles, built from each sigma and the current range high, feed the
		// separable convolve below. That convolve normalises by each profile's sum and clamps
		// results to 0..high.
		double[] gaussX = Gaussian.getProfileAsArray(sigmaX, max);
		double[] gaussY = Gaussian.getProfileAsArray(sigmaY, max);
		convolve(gaussX, gaussY, pm);
	}

	@Override
	public Image clone () {
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		// The copy comes from the three-argument constructor. Its file path is therefore the
		// new-image default, and its calibration and metadata are new objects; only the pixels and
		// the range are carried over.
		Image32 image = new Image32(w, h, nBands);
		if ((null == image) || (null == image.data)) return null;
		for (int b=0; b<nBands; ++b) {
			for (int i=0, y=0; y<h; ++y) {
				for (int x=0; x<w; ++x, ++i)
					image.data[b][i] = data[b][i];
			}
		}
		image.extremes = new RangeInt(extremes.low, extremes.high);
		return image;
	}

	@Override
	public Image8 convertToImage8 () {
		// Goes through the 16-bit conversion, so the 32-bit values are first scaled to 0..65535
		// exactly as convertToImage16 does.
		return convertToImage16().convertToImage8();
	}

	@Override
	public Image16 convertToImage16 () {
		Timer tim = new Timer("Image32.convertToImage16", this);
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		Image16 image = new Image16(w, h, nBands);
		if (null == image) return null;
		int[] p = new int[nBands];
		double low = extremes.low;
		double f;
		// For a non-negative range, 0 maps to 0 and high to 65535: range 0..131070 gives f = 0.5,
		// so 1000 becomes 500. A range reaching below zero is shifted so that low maps to 0:
		// -100..900 gives f = 65.535, and 900 maps to 65535.
		if (low >= 0) {
			low = 0;
			f = 65535.0 / extremes.high;
		} else f = 65535.0 / (extremes.high - extremes.low);
		for (int i=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++i) {
				for (int b=0; b<nBands; ++b) {
					p[b] = (int) ((data[b][i] - low) * f);
				}
				image.setPixel(x, y, p);
			}
		}
		image.setCalibration(getCalibration());
		image.setFilePath(getFilePath());
		image.setMetadata(getMetadata());
		tim.stop();
		return image;
	}

	@Override
	public Image32 convertToImage32 () {
		// Returns this object itself, so changes made through the result also change this image.
		return this;
	}

	@Override
	public Image64 convertToImage64 () {
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		Image64 image = new Image64(w, h, nBands);
		if (null != image) {
			Timer tim = new Timer("Image32.convertToImage64", this);
			double[] p = new double[nBands];
			// Values are copied exactly as doubles, and the integer range is carried over as a
			// double range.
			for (int i=0, y=0; y<h; ++y) {
				for (int x=0; x<w; ++x, ++i) {
					for (int b=0; b<nBands; ++b) p[b] = data[b][i];
					image.setPixelDouble(x, y, p);
				}
			}
			image.setRangeDouble(new RangeDouble(extremes.low, extremes.high));
			image.setMetadata(metadata);
			image.setCalibration(getCalibration());
			image.setFilePath(getFilePath());
			image.setMetadata(getMetadata());
			tim.stop();
		}
		return image;
	}

	@Override
	public void convertToMonochrome () {
		// These are three factors summing to 1.0, so the no-argument call works only on three-band
		// images.
		convertToMonochrome(0.325, 0.5, 0.175);
	}

	@Override
	public void convertToMonochrome (double... factors) {
		int nBands = getNBands();
		if (nBands != factors.length) {
			Util.warning("Error", "Number of factors does not equal number"
				+" of image bands.");
			return;
		}
		int w = getWidth();
		int h = getHeight();
		// The one-band array comes from createDataArray, which also shrinks the shared zero pixels
		// to one band, matching the data that replaces the current bands below.
		int[][] mono = createDataArray(w, h, 1);
		if (null == mono) return;
		Timer tim = new Timer("Image32.convertToMonochrome", this);
		double f = 0.0;
		double weighted = 0.0;
		for (int b=0; b<nBands; ++b) {
			f += factors[b];
			weighted += factors[b]*data[b][0];
		}
		// Each grey value is the weighted sum divided by the sum of the factors, then truncated.
		// With the defaults, (100, 200, 300) gives 32.5 + 100 + 52.5 = 185.
		double invF = 1.0 / f;
		int min = (int) (weighted * invF);
		int max = min;
		for (int j=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++j) {
				weighted = 0.0;
				for (int b=0; b<nBands; ++b) {
					weighted += factors[b] * data[b][j];
				}
				int grey = (int) (weighted * invF);
				mono[0][j] = grey;
				if (grey < min) min = grey;
				else if (grey > max) max = grey;
			}
		}
		data = mono;
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void convolve (Kernel kernel, ProgressMonitor progress) {
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		int[][] cdata = createDataArray(w, h, nBands);
		if (null == cdata) return;
		Timer tim = new Timer("Image32.convolve", this);
		// Side of the square kernel. Each kernel data row holds length×length weights, read row by
		// row as k advances.
		int length = 2*kernel.getHalfWidth() + 1;
		double[] sum = new double[nBands];
		double[] invSum = new double[nBands];
		for (int b=0; b<nBands; ++b) sum[b] = 0.0;
		double[][] kk = kernel.getData();
		double[][] kd = new double[nBands][kk[0].length]; // kernel data
		// A kernel with a single row serves every band; otherwise kk gives one flattened
		// length×length row per band.
		if (kk.length == 1) {
			for (int b=0; b<nBands; ++b) {
				System.arraycopy(kk[0], 0, kd[b], 0, kd[0].length);
			}
		} else kd = kk;
		if (null != progress) progress.setMaximum(nBands*h);
		int min = data[0][0];
		int max = min;
		for (int b=0; b<nBands; ++b) {
			for (int i=0; i<kd[b].length; ++i) {
				sum[b] += kd[b][i];
			}
			// A kernel summing to zero, such as an edge detector, is left unnormalised instead of
			// being divided by zero.
			if (sum[b] != 0.0) {
				invSum[b] = 1.0 / sum[b];
			} else invSum[b] = 1.0;
			// Only windows that fit entirely inside the image are computed, and each result goes
			// to the window centre, offset by the half width. With a 3×3 kernel on a 10-row image
			// y runs 0..6, so rows 1..7 are written and rows 0, 8 and 9 keep the zeros of the new
			// array; columns behave the same way.
			for (int y=0, ydash=kernel.getHalfWidth(); y<h-length;
			++y, ++ydash) {
				if (null != progress) {
					progress.setProgress(b*h + y);
					if (progress.isCanceled()) {
						// On cancel the method returns before data is swapped, so the image keeps
						// its original pixels and range.
						progress.close();
						return;
					}
				}
				for (int x=0, xdash=kernel.getHalfWidth(); x<w-length;
				++x, ++xdash) {
					double val = 0.0;
					int k = 0;
					for (int yy=y; yy<y+length; ++yy) {
						int ww = yy * w;
						for (int xx=x; xx<x+length; ++xx, ++k) {
							val += data[b][xx+ww] * kd[b][k];
						}
					}
					val *= invSum[b];
					int index = xdash + w*ydash;
					// The value is truncated toward zero and not clamped, so a kernel with
					// negative weights can leave negative values. min and max follow the written
					// values and are seeded from the old first pixel.
					cdata[b][index] = (int) val;
					if (cdata[b][index] < min) min = cdata[b][index];
					else if (cdata[b][index] > max) max = cdata[b][index];
				}
			}
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		if (null != progress) progress.close();
		data = cdata;
		tim.stop();
	}

	@Override
	public void convolve (double[] hData, double[] vData,
	ProgressMonitor progress) {
			// Beyond the edges the nearest edge pixel value is used
		Timer tim = new Timer("Image32.convolve", this);
		int imax = getRange().high;
		int nBands = getNBands();
		int wm = getWidth() - 1;
		int w = getWidth();
		int h = getHeight();
		// Start index of the last row, used to fetch each column's bottom pixel for edge
		// replication in the vertical pass.
		int lastRowIndex = (h - 1) * w;
		int index=0, row, col;
		int b, i, y;
		if (null != progress) {
			// Progress counts one step per row of the horizontal pass and one per column of the
			// vertical pass.
			int len = 0;
			if (null != hData) len += h;
			if (null != vData) len += w;
			progress.setMaximum(len);
		}
		// Horizontal pass. Either profile may be null to skip that direction. Each pass reads the
		// current data and replaces it with a new clamped array before the next pass starts.
		if (null != hData) {
			int[][] newData = createDataArray(w, h, nBands);
			if (null == newData) return;
			int len = hData.length;
			int irad = len / 2;
			double f = 0.0;
			for (i=0; i<len; ++i) f += hData[i];
			double invF = 1.0 / f;
			int[] firstPx = new int[nBands];
			int[] lastPx = new int[nBands];
			for (y=0; y<h; ++y) {
				if (null != progress) {
					++index;
					progress.setProgress(index);
					if (progress.isCanceled()) {
						progress.close();
						return;
					}
				}
				for (b=0; b<nBands; ++b) {
					row = y*w;
					firstPx[b] = data[b][row];
					lastPx[b] = data[b][row+wm];
				}
				col = y*w;
				// Linear index of the first tap for pixel x, so data[b][firstTap+i] addresses
				// column x - irad + i in the same row; it advances with x.
				int firstTap = col - irad;
				for (int x=0; x<w; ++x, ++col) {
					for (b=0; b<nBands; ++b) {
						double v = 0.0;
						int xx = x - irad;
						for (i=0; i<len; ++i, ++xx) {
							// Taps that fall outside the row reuse the row's first or last pixel.
							// With hData = {1, 2, 1} at x = 0 of a row starting 10, 20, the sum is
							// 10 + 20 + 20 = 50, and dividing by 4 gives 12.5, stored as 12.
							if (xx < 0) v += firstPx[b] * hData[i];
							else if (xx >= w) v += lastPx[b] * hData[i];
							else v += data[b][firstTap+i] * hData[i];
						}
						v *= invF;
						// Results are clamped to 0..imax, the range high captured before either
						// pass.
						if (v > imax) newData[b][col] = imax;
						else if (v < 0) newData[b][col] = 0;
						else newData[b][col] = (int) v;
					}
					++firstTap;
				}
			}
			data = newData;
		}
		// Vertical pass over the output of the horizontal pass; topPx and botmPx replicate each
		// column's end pixels in the same way.
		if (null != vData) {
			int[][] newData = createDataArray(w, h, nBands);
			if (null == newData) return;
			int len = vData.length;
			int irad = len / 2;
			double f = 0.0;
			for (i=0; i<len; ++i) f += vData[i];
			double invF = 1.0 / f;
			int[] topPx = new int[nBands];
			int[] botmPx = new int[nBands];
			for (int x=0; x<w; ++x) {
				if (null != progress) {
					++index;
					progress.setProgress(index);
					if (progress.isCanceled()) {
						progress.close();
						return;
					}
				}
				for (b=0; b<nBands; ++b) {
					col = x;
					topPx[b] = data[b][col];
					botmPx[b] = data[b][col+lastRowIndex];
				}
				// row holds the index of the first vertical tap, x + (y - irad)·w, and i2j steps
				// one row per tap, so row + i2j addresses row y - irad + i of column x.
				for (y=0, col=x, row=x-irad*w; y<h; ++y, col+=w, row+=w) {
					for (b=0; b<nBands; ++b) {
						double v = 0.0;
						int yy = y - irad;
						int i2j = 0;
						for (i=0; i<len; ++i, yy++, i2j+=w) {
							if (yy < 0) v += topPx[b] * vData[i];
							else if (yy >= h) v += botmPx[b] * vData[i];
							else v += data[b][row+i2j] * vData[i];
						}
						v *= invF;
						if (v > imax) newData[b][col] = imax;
						else if (v < 0.0) newData[b][col] = 0;
						else newData[b][col] = (int) v;
					}
				}
			}
			data = newData;
		}
		if (null != progress) progress.close();
		tim.stop();
		// Both passes clamp, but neither tracks min and max, so the range is recomputed from the
		// final data.
		getRangeByRescanning();
	}

	@Override
	public void correctBackground (double boostFactor, int nBoxes) {
		Timer tim = new Timer("Image32.correctBackground", this);
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		// The image is divided into boxes of w/nBoxes by h/nBoxes pixels. Because of integer
		// division the box count per axis can exceed nBoxes (w 19 with nBoxes 10 gives 19 boxes of
		// width 1), and pixels past the last whole box are never modified.
		int boxWidth = w / nBoxes;
		int boxHeight = h / nBoxes;
		int gr = getRange().high; // highest grey level
		int halfBoxWidth = boxWidth / 2;
		int halfBoxHeight = boxHeight / 2;
		int nBoxesWidth = w/boxWidth;
		int nBoxesHeight = h/boxHeight;
		int[][][] bg = new int[nBoxesWidth][nBoxesHeight][nBands];
		// One histogram column per band, indexed by grey level 0..gr; pixel values outside that
		// range are not counted.
		int[][] histo = new int[gr+1][nBands];
		for (int yBox=0; yBox<nBoxesHeight; ++yBox) {
			for (int xBox=0; xBox<nBoxesWidth; ++xBox) {
				for (int b=0; b<nBands; ++b) {
						// Fill histogram arrays with 0:
					for (int g=0; g<=gr; ++g) histo[g][b] = 0;
						// Accumulate histograms:
					for (int y=yBox*boxHeight; y<(yBox+1)*boxHeight; ++y) {
						for (int x=xBox*boxWidth; x<(xBox+1)*boxWidth; ++x) {
							int[] p = getPixel(x, y);
							if (0<=p[b] && p[b]<=gr) ++histo[p[b]][b];
						}
					}
						// Find maxima in histogram:
					bg[xBox][yBox][b] = 0;
					// When the peak count is above level 0's count, the background is the midpoint
					// of the lowest and highest levels reaching that peak. The ascending strict
					// search keeps the first such level, the descending search the last. Peaks of
					// 50 at levels 40 and 60 give 50. Level gr itself is never searched.
					int grMaxL = histo[0][b];
					int grMaxU = histo[0][b];
					int grFoundMaxL = 0;
					int grFoundMaxU = 0;
					for (int g=1; g<gr; ++g) {
						if (histo[g][b]>grMaxL) {
							grMaxL = histo[g][b];
							grFoundMaxL = g;
						}
					}
					for (int g=gr-1; g>=0; --g) {
						if (histo[g][b]>grMaxU) {
							grMaxU = histo[g][b];
							grFoundMaxU = g;
						}
					}
					bg[xBox][yBox][b] = (grFoundMaxL + grFoundMaxU) / 2;
				}
			}
		}
		for (int yBox=0; yBox<nBoxesHeight; ++yBox) {
			for (int xBox=0; xBox<nBoxesWidth; ++xBox) {
				for (int b=0; b<nBands; ++b) {
					// bg is scaled by boostFactor before subtraction: 1.0 removes exactly the
					// estimated level, larger values remove more.
					bg[xBox][yBox][b] = (int) (boostFactor*bg[xBox][yBox][b]);
				}
			}
		}
		for (int yBox=0; yBox<nBoxesHeight; ++yBox) {
			for (int xBox=0; xBox<nBoxesWidth; ++xBox) {
				for (int y=yBox*boxHeight, dy=0; y<(yBox+1)*boxHeight;
				++y, ++dy) {
					double fy;
					int yReq;
					// Each pixel interpolates between the centres of the two nearest boxes on each
					// axis. Above its box centre it pairs the box above (yReq = yBox-1) with this
					// box, giving this box the weight fy = (half + dy)/boxHeight. With boxHeight
					// 100 and dy = 10 that is 0.6 on this box and 0.4 on the box above. Below the
					// centre it pairs this box with the next box down.
					if (dy < halfBoxHeight) {
						fy = (double) (halfBoxHeight+dy) / boxHeight;
						yReq = yBox - 1;
					} else {
						fy = (double) (dy-halfBoxHeight) / boxHeight;
						yReq = yBox;
					}
					double fyc = 1.0 - fy;
					for (int x=xBox*boxWidth, dx=0; x<(xBox+1)*boxWidth;
					++x, ++dx) {
						int[] p = getPixel(x, y);
						double fx;
						int xReq;
						if (dx < halfBoxWidth) {
							fx = (double) (halfBoxWidth+dx) / boxWidth;
							xReq = xBox - 1;
						} else {
							fx = (double) (dx-halfBoxWidth) / boxWidth;
							xReq = xBox;
						}
						double fxc = 1.0 - fx;
						for (int b=0; b<nBands; ++b) {
							// The full bilinear blend is used only when both neighbour pairs
							// exist. Near an edge, missing neighbours reduce it to interpolation
							// along one axis within this box's column or row, or to this box's own
							// level.
							if (yReq>=0 && yReq+1<nBoxesHeight
							&& xReq>=0 && xReq+1<nBoxesWidth) {
								p[b] -= (int) (0.5
									+ fy*(fx*bg[xReq+1][yReq+1][b]
									+ fxc*bg[xReq][yReq+1][b])
									+ fyc*(fx*bg[xReq+1][yReq][b]
									+ fxc*bg[xReq][yReq][b]));
							} else if (yReq>=0 && yReq+1<nBoxesHeight) {
								if (xReq<0 || xReq+1>=nBoxesWidth) {
									if (yReq>=0 && yReq+1<nBoxesHeight) {
										p[b] -= (int) (0.5
											+ fy*bg[xBox][yReq+1][b]
											+ fyc*bg[xBox][yReq][b]);
									} else p[b] -= bg[xBox][yBox][b];
								}
							} else if (xReq>=0 && xReq+1<nBoxesWidth) {
								p[b] -= (int) (0.5
									+ fx*bg[xReq+1][yBox][b]
									+ fxc*bg[xReq][yBox][b]);
							} else p[b] -= bg[xBox][yBox][b];
							// Subtraction never leaves a value below zero.
							if (p[b] < 0) p[b] = 0;
						}
						setPixel(x, y, p);
					}
				}
			}
		}
		tim.stop();
	}

	@Override
	public void crop (Point p1, Point p2) {
		// Corners may be given in either order and are both inclusive: (19, 29) with (10, 20)
		// selects the same 10×10 block as the reverse order.
		Point pMin = new Point(Math.min(p1.x, p2.x),
			Math.min(p1.y, p2.y));
		Point pMax = new Point(Math.max(p1.x, p2.x),
			Math.max(p1.y, p2.y));
		int newWidth = pMax.x-pMin.x+1;
		int newHeight = pMax.y-pMin.y+1;
		int nBands = getNBands();
		// The old width must be captured before createDataArray, which on success sets this.width
		// to newWidth. Source indices use w; destination indices use this.width.
		int w = this.width;
		int[][] d = createDataArray(newWidth, newHeight, nBands);
		if (null == d) return;
		Timer tim = new Timer("Image32.crop", this);
		// Source pixels are addressed with the old row stride: in a 100-wide image, cropping from
		// (10, 20) starts at index 10 + 100·20 = 2010.
		int min = data[0][pMin.x+w*pMin.y];
		int max = min;
		for (int i=0, y=pMin.y; i<newHeight; ++y, ++i) {
			int yBitS = w*y;
			int yBitD = this.width*i;
			for (int j=0, x=pMin.x; j<newWidth; ++x, ++j) {
				int indexS = x + yBitS;
				int indexD = j + yBitD;
				for (int b=0; b<nBands; ++b) {
					int v = data[b][indexS];
					d[b][indexD] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
			}
		}
		data = d;
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void deconvolve (Kernel k, int nCycles, double lambda,
	ProgressMonitor pm) {
		Timer tim = new Timer("Image32.deconvolve", this);
		int nBands = getNBands();
		int width = getWidth(), height = getHeight();
		// sourceData is the original data, and hn and hn_1 alternate as the current and next
		// estimate, swapped after each cycle. Each new value is clamped to 0..maxLev.
		int[][] sourceData = this.data;
		// hn starts as a copy of the original data. hn_1 starts all zero, and only interior pixels
		// are ever written to it.
		int[][] hn = createDataArray(width, height, nBands);
		if (null == hn) return;
		int[][] hn_1 = createDataArray(width, height, nBands);
		if (null == hn_1) return;
		for (int b=0; b<nBands; ++b) {
			System.arraycopy(sourceData[b], 0, hn[b], 0, widthTimesHeight);
		}
		int maxLev = getRange().high;
		int radius = k.getHalfWidth();
		int length = radius*2 + 1;
		double[] sum = new double[nBands];
		for (int b=0; b<nBands; ++b) sum[b] = 0.0;
		double[][] kk = k.getData();
		int b = 0;
		int b2 = 0;
		int step = 0; // one kernel row per band, otherwise the first row for all bands
		if (kk.length == nBands) step = 1;
		while (b < nBands) {
			for (int i = 0; i < kk[b2].length; ++i) {
				sum[b] += kk[b2][i];
			}
			++b;
			b2 += step;
		}
		double[] invSum = new double[nBands];
		for (b=0; b<nBands; ++b) {
			if (sum[b] != 0.0) {
				invSum[b] = 1.0 / sum[b];
			} else invSum[b] = 1.0;
		}
		int index = 0;
		if (null != pm) pm.setMaximum(nCycles*nBands*height);
		for (int c=0; c<nCycles; ++c) {
			for (b=0; b<nBands; ++b) {
				// Same interior-only window as convolve: the blurred estimate is computed for
				// windows that lie fully inside the image and applied at each window's centre.
				for (int y=0, ydash=radius; y<height-length; ++y, ++ydash) {
					if (null != pm) {
						++index;
						pm.setProgress(index);
						if (pm.isCanceled()) {
							// Cancelling returns before data is reassigned, so the image is left
							// as it was before the call.
							pm.close();
							return;
						}
					}
					for (int xdash=radius, x=0; x<width-length; ++x, ++xdash) {
						double h = 0.0;
						int i = 0;
						for (int yy=y; yy<y+length; ++yy) {
							int ww = yy * width;
							for (int xx=x; xx<x+length; ++xx, ++i) {
								h += hn[b][xx+ww] * kk[b*step][i];
							}
						}
						h *= invSum[b];
						int j = xdash + width*ydash;
						// Each cycle adds lambda times the gap between the original and the
						// blurred estimate. With lambda 1, original 100, and an estimate of 100
						// that blurs to 80, the new value is 120; it is then clamped to 0..maxLev.
						int val = (int) (hn[b][j]+lambda*(sourceData[b][j]-h));
						if (val > maxLev) val = maxLev;
						else if (val < 0) val = 0;
						hn_1[b][j] = val;
					}
				}
			}
			// Swapping makes the new estimate the input of the next cycle without allocating;
			// after the last swap, hn holds the final result.
			int[][] temp = hn;
			hn = hn_1;
			hn_1 = temp;
		}
		if (null != pm) pm.close();
		data = hn;
		// The clamped output has no tracked range, so extremes is rebuilt by a full rescan.
		getRangeByRescanning();
		tim.stop();
	}

	@Override
	public void dispose () {
		// Releases the pixel arrays; afterwards getWidth, getHeight and getNBands report zero.
		data = null;
		zeroPxInt = null;
		zeroPxDouble = null;
	}

	@Override
	public void divide (int val) {
		Timer tim = new Timer("Image32.divide ()", this);
		for (int b=0; b<getNBands(); ++b) {
			for (int i=0, y=0; y<height; ++y) {
				for (int x=0; x<width; ++x, ++i) {
					// Integer division truncates toward zero. val 0 throws ArithmeticException at
					// the first pixel, before anything changes.
					data[b][i] /= val;
				}
			}
		}
		// The cached range is divided in place rather than rescanned, which also changes any
		// RangeInt handed out earlier by getRange: 0..1000 divided by 3 becomes 0..333.
		extremes.low /= val;
		extremes.high /= val;
		if (extremes.low == extremes.high) ++extremes.high;
		tim.stop();
	}

	@Override
	public void divideByFlatField (Image ff) {
		Timer tim = new Timer("Image32.divideByFlatField", this);
		int nBands = getNBands();
		int maxLev = extremes.high;
		RangeDouble[] scales = ff.getChannelRangesDouble();
		double[] f = new double[nBands];
		// Each band is scaled by the flat field's own maximum for that band, so a flat pixel at
		// that maximum leaves the value unchanged.
		for (int b=0; b<nBands; ++b) f[b] = scales[b].high;
		int[] p1 = getPixel(0, 0);
		int min = p1[0];
		int max = p1[0];
		for (int y=0; y<Math.min(getHeight(), ff.getHeight()); ++y) {
			for (int x=0; x<Math.min(getWidth(), ff.getWidth()); ++x) {
				p1 = getPixel(x, y);
				double[] p2 = ff.getPixelDouble(x, y);
				for (int b=0; b<nBands; ++b) {
					// Example: band maximum 1000, flat pixel 500 and image value 200 give
					// 200·1000/500 = 400, which is then capped at the current range high.
					int v = (int) (p1[b]*f[b] / p2[b]);
					v = Math.min(maxLev, v);
					// A flat value of 0 gives infinity, which the int cast saturates and Math.min
					// then caps at maxLev. A 0/0 gives NaN, which casts to 0, so the original value
					// is kept.
					if (v > 0) p1[b] = v;
					else v = p1[b];
					if (v < min) min = v;
					else if (v > max) max = v;
				}
				setPixel(x, y, p1);
			}
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void drawRim (int rimWidth, Color rimColour) {
		int nBands = Math.min(3, getNBands());
		// The 0..255 colour components are scaled to this image's range: with range high 510, full
		// red becomes 510. At most three bands are painted; any further bands keep their values.
		double f = getRange().high / 255.0;
		int[] pData = new int[nBands];
		pData[0] = (int) (f * rimColour.getRed());
		if (nBands > 1) pData[1] = (int) (f * rimColour.getGreen());
		if (nBands > 2) pData[2] = (int) (f * rimColour.getBlue());
		int w = width;
		int wm = w - 1;
		int h = height;
		// Index of the first pixel of the last row. The bottom rim is written k rows above it, and
		// the right rim k columns left of each row's end.
		int ht = width * (height-1);
		for (int b=0; b<nBands; ++b) for (int k=0; k<rimWidth; ++k) {
			for (int x=0; x<w; ++x) {
				data[b][x+k*w] = pData[b]; // top rim
				data[b][x+ht-k*w] = pData[b]; // bottom rim
			}
			for (int y=0, i=0; y<h; ++y, i+=w) {
				data[b][i+k] = pData[b]; // left rim
				data[b][wm+i-k] = pData[b]; // right rim
			}
		}
	}

	@Override
	public void fit (int fitToWidth, int fitToHeight) {
		int w1 = getWidth();
		int h1 = getHeight();
		double f1 = (double) fitToWidth / (double) w1;
		double f2 = (double) fitToHeight / (double) h1;
		// Taking the smaller factor keeps the aspect ratio and fits the result inside the box.
		// 400×300 into 200×200 gives factors 0.5 and 0.667, so 0.5 is used and the result is
		// 200×150.
		double f = Math.min(f1, f2);
		int newWidth = (int) (w1 * f);
		int newHeight = (int) (h1 * f);
		int nBands = getNBands();
		int[][] newData = createDataArray(newWidth, newHeight, nBands);
		// createDataArray has just switched the dimensions to the new size, but the sampling below
		// must index the old array, so the old values are put back. They are also what remains if
		// the allocation failed.
		widthTimesHeight = w1 * h1;
		width = w1;
		height = h1;
		if (null == newData) return;
		Timer tim = new Timer("Image32.fit", this);
		double invF = 1.0 / f;
		int min = data[0][0];
		int max = min;
		for (int i=0, y=0; y<newHeight; ++y) {
			for (int x=0; x<newWidth; ++x, ++i) {
				// The sampling position is scaled back to source coordinates; getPixelInterpolated
				// returns the zero pixel for positions at or beyond the last column or row.
				int[] p = getPixelInterpolated(x * invF, y * invF);
				for (int b=0; b<nBands; ++b) {
					newData[b][i] = p[b];
					if (newData[b][i] < min) min = newData[b][i];
					else if (newData[b][i] > max) max = newData[b][i];
				}
			}
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		// The new dimensions are installed only after sampling is finished, together with the new
		// array.
		data = newData;
		widthTimesHeight = newWidth * newHeight;
		width = newWidth;
		height = newHeight;
		tim.stop();
	}

	@Override
	public void flipHorizontal () {
		Timer tim = new Timer("Image32.flipHorizontal", this);
		int w = getWidth(), h = getHeight(), nBands = getNBands();
		// Columns from both ends are swapped until they meet; with an odd width the middle column
		// stays in place.
		for (int x1=0, x2=w-1; x1<x2; ++x1, --x2) {
			for (int y=0; y<h; ++y) {
				for (int b=0; b<nBands; ++b) {
					int yBit = width*y;
					int i1 = x1 + yBit;
					int i2 = x2 + yBit;
					int p1 = data[b][i1];
					int p2 = data[b][i2];
					data[b][i1] = p2;
					data[b][i2] = p1;
				}
			}
		}
		tim.stop();
	}

	@Override
	public void flipVertical () {
		Timer tim = new Timer("Image32.flipVertical", this);
		int w = getWidth(), h = getHeight(), nBands = getNBands();
		// Rows are swapped in pairs from top and bottom; with an odd height the middle row stays
		// in place.
		for (int ys1=0, ys2=h-1; ys1<ys2; ++ys1, --ys2) {
			for (int x=0; x<w; ++x) {
				for (int b=0; b<nBands; ++b) {
					int i1 = x + width*ys1;
					int i2 = x + width*ys2;
					int p1 = data[b][i1];
					int p2 = data[b][i2];
					data[b][i2] = p1;
					data[b][i1] = p2;
				}
			}
		}
		tim.stop();
	}

	@Override
	public int[] getPixel (int x, int y) {
		// Outside the image the shared zeroPxInt itself is returned, so a caller writing into that
		// result changes what every later out-of-range read returns. Inside the image a new array
		// is built.
		if ((x<0) || (x>=width) || (y<0) || (y>=height)) return zeroPxInt;
		int index = x + width*y;
		if (index >= widthTimesHeight) return zeroPxInt;
		int nBands = getNBands();// no. of bands/channels in this image
		int[] p = new int[nBands];
		for (int b=0; b<nBands; ++b) {
			p[b] = data[b][index];
		}
		return p;
	}

	@Override
	public double[] getPixelDouble (int x, int y) {
		// Same rule as getPixel, using the shared zeroPxDouble for out-of-range positions.
		if ((x<0) || (x>=width) || (y<0) || (y>=height)) return zeroPxDouble;
		int index = x + width*y;
		if (index >= widthTimesHeight) return zeroPxDouble;
		int nBands = getNBands();// no. of bands/channels in this image
		double[] p = new double[nBands];
		for (int b=0; b<nBands; ++b) {
			p[b] = data[b][index];
		}
		return p;
	}

	@Override
	public int[] getPixelInterpolated (double x, double y) {
		// All four neighbours must exist, so x must satisfy 0 ≤ x < width-1, and likewise for y;
		// positions on the last column or row return the zero pixel.
		if (x<0 || x>=width-1 || y<0 || y>=height-1) return zeroPxInt;
		int x1 = (int) x;
		int y1 = (int) y;
		// Weights come from the fractional parts. At (2.25, 3.5), f1 = 0.25 and f2 = 0.5, so
		// pixels (2,3) and (2,4) each contribute 0.375 and pixels (3,3) and (3,4) each contribute
		// 0.125; the sum is truncated to int at the end.
		double f1 = x - x1;
		double f1c = 1.0 - f1;
		double f2 = y - y1;
		double f2c = 1.0 - f2;
		int[] p11 = getPixel(x1, y1);
		int[] p21 = getPixel(x1+1, y1);
		int[] p12 = getPixel(x1, y1+1);
		int[] p22 = getPixel(x1+1, y1+1);
		int nBands = getNBands();
		int[] pInter = new int[nBands];
			// Bilinear interpolation between the four neighbouring pixels
		for (int b=0; b<nBands; ++b) {
			pInter[b] = (int) (
				f1c * ( f2c * p11[b] + f2 * p12[b] ) +
				f1  * ( f2c * p21[b] + f2 * p22[b] )
			);
		}
		return pInter;
	}

	@Override
	public double[] getPixelDoubleInterpolated (double x, double y) {
		// Accepted positions are 0.5 ≤ x < width-0.5 (and likewise for y), a different window from
		// getPixelInterpolated, and the result is not truncated.
		if (x<0.5 || x>=width-0.5 || y<0.5 || y>=height-0.5) return zeroPxDouble;
		int x1 = (int) x;
		int y1 = (int) y;
		double f1 = x - x1;
		double f1c = 1.0 - f1;
		double f2 = y - y1;
		double f2c = 1.0 - f2;
		double[] p11 = getPixelDouble(x1, y1);
		double[] p21 = getPixelDouble(x1+1, y1);
		double[] p12 = getPixelDouble(x1, y1+1);
		double[] p22 = getPixelDouble(x1+1, y1+1);
		int nBands = getNBands();
		double[] pInter = new double[nBands];
			// Bilinear interpolation between the four neighbouring pixels
		for (int b=0; b<nBands; ++b) {
			pInter[b] = (
				f1c * ( f2c * p11[b] + f2 * p12[b] ) +
				f1  * ( f2c * p21[b] + f2 * p22[b] )
			);
		}
		return pInter;
	}

	public int[] getHorizontalSamples (int x, int y, int band, int length) {
		int[] a = new int[length];
		// There are no bounds checks. The index is linear, so a run longer than the rest of the
		// row continues from the start of the next row.
		for (int i=0, index=x+width*y; i<length; ++i, ++index) {
			a[i] = data[band][index];
		}
		return a;
	}

	public int[] getVerticalSamples (int x, int y, int band, int length) {
		int[] a = new int[length];
		// Steps down column x one row per sample, so y + length must stay within the image height.
		for (int i=0, index=x+width*y; i<length; ++i, index+=width) {
			a[i] = data[band][index];
		}
		return a;
	}

	/**
	 * Transform to gnomonic projection (tangential to vault of sky). We start
	 * with a rectilinear image in which the horizontal and vertical extents
	 * per unit linear distance are respectively 'extentX' and 'extentY'.
	 * @param radius 'radius' of hemisphere onto which we project
	 * @param extentX horizontal extent per unit linear distance
	 * @param extentY vertical extent per unit linear distance
	 * @return transformed Image32
	 */

	@Override
	public Image gnomonicProjection (int radius, double extentX, double extentY) {
		if (0 >= radius) return this;
		int w = getWidth();
		int h = getHeight();
		double diam = 2.0 * radius;
		// theta is the angle subtended by extentX at distance diam, and gradient is its tangent. f
		// converts angles to pixels so that half the source width corresponds to theta.
		double theta = Math.atan2(extentX, diam);
		double gradient = extentX / diam;
		double f = 0.5 * w / theta;
		double focalPx = f * gradient;
		double invF = 1.0 / f;
		double halfDiagonal = 0.5 * Math.sqrt(w*w + h*h);
		double diagAngle = Math.atan2(h, w);
		// The output is sized by mapping the source half-diagonal r through f·tan(r/f) and
		// splitting the result along the original diagonal's angle into half width and half
		// height.
		double rho = f * Math.tan(invF*halfDiagonal);
		int newHalfWidth = (int) Math.floor(rho*Math.cos(diagAngle));
		int newHalfHeight = (int) Math.floor(rho*Math.sin(diagAngle));
		int nBands = getNBands();
		// The new image is 2*newHalfWidth wide and 2*newHalfHeight high, and the loops start dx and
		// dy at minus those halves to match.
		Image32 resampledIm = new Image32(2*newHalfWidth, 2*newHalfHeight, nBands);
		if (null == resampledIm) return null;
		Timer tim = new Timer("Image32.gnomonicProjection", this);
		int align0 = w / 2;
		int align1 = h / 2;
		for (int y=0, dy = -newHalfHeight; y<resampledIm.getHeight(); ++y, ++dy) {
			int dye = dy * dy;
			for (int x=0, dx = -newHalfWidth; x<resampledIm.getWidth(); ++x, ++dx) {
				int dxe = dx * dx;
				double h2 = Math.sqrt(dxe + dye);
				// Because gradient/focalPx equals 1/f, a = atan(h2/f). An output radius h2
				// therefore samples the source at radius f·atan(h2/f), the inverse of the sizing
				// map above. rho is the ratio of the two radii, set to 1 at the centre to avoid
				// 0/0.
				double a = Math.atan2(h2*gradient, focalPx);
				rho = (0 == h2) ? 1.0 : f * a / h2;
				resampledIm.setPixel(x, y, getPixelInterpolated(rho*dx + align0,
					rho*dy + align1));
			}
		}
		// Sample positions outside the source give zero pixels, and the range is copied from this
		// image without a rescan.
		resampledIm.extremes = new RangeInt(extremes.low, extremes.high);
		tim.stop();
		return resampledIm;
	}

	@Override
	public void keepOnlyDifferingPixels (Image im, int thx) {
		if (!sameBitsAndBands(this, im)) {
			Util.warning("Error", "Trying to compare incompatible images"
				+" in Image.keepOnlyDifferingPixels ()");
			return;
		}
		for (int y=0; y<getHeight(); ++y) {
			for (int x=0; x<getWidth(); ++x) {
				int[] p1 = getPixel(x, y);
				int[] p2 = im.getPixel(x, y);
				// Pixels that pixelsDiffer does not report as different under threshold thx are
				// overwritten with the shared zero pixel, so only changed pixels keep their
				// values.
				if (!pixelsDiffer(p1, p2, thx)) setPixel(x, y, zeroPxInt);
			}
		}
	}

	/**
	 * Transform to inverse gnomonic projection (projection of plane onto
	 * hemisphere).  We transform an image in which the horizontal and vertical
	 * extents per unit linear distance are respectively 'extentX' and 'extentY'.
	 * @param radius 'radius' of hemisphere onto which we project
	 * @param extentX horizontal extent per unit linear distance
	 * @param extentY vertical extent per unit linear distance
	 * @return transformed Image32
	 */

	@Override
	public Image inverseGnomonicProjection (int radius, double extentX,
	double extentY) {
		if (0 >= radius) return this;
		int w = getWidth();
		int h = getHeight();
		double w2 = 0.5 * w;
		double h2 = 0.5 * h;
		double diam = 2.0 * radius;
		double theta0X = Math.atan2(extentX, diam);
		double theta0Y = Math.atan2(extentY, diam);
		// m and n are the tangents of the half-angles, p = w2/m is the focal length in pixels, and
		// r = 1/p.
		double m = extentX / diam;
		double n = extentY / diam;
		double p = w2 / m;
		double q = h2 / n;
		double r = m / w2;
		// The output half-width x0 is theta0X·p, the half-angle measured in pixels at that focal
		// length.
		final int x0 = (int) Math.floor(theta0X * p);
		final int y0 = (int) Math.floor(theta0Y * q);
		int nBands = getNBands();
		Image32 resampledIm = new Image32(2*x0, 2*y0, nBands);
		if (null != resampledIm) {
			Timer tim = new Timer("Image32.inverseGnomonicProjection", this);
			// The centre used for sampling is re-set to the integer halves of the source size.
			w2 = w / 2;
			h2 = h / 2;
			for (int y=0, dy = -y0; y<resampledIm.getHeight(); ++y, ++dy) {
				int dy2 = dy * dy;
				for (int x=0, dx = -x0; x<resampledIm.getWidth(); ++x, ++dx) {
					int dx2 = dx * dx;
					double xi = Math.sqrt(dx2 + dy2);
					// An output radius xi samples the source at radius p·tan(xi/p), the inverse of
					// the radius map in gnomonicProjection; at the centre the scale is 1 to avoid
					// 0/0.
					double a = (0 == xi) ? 1.0 : p * Math.tan(r * xi) / xi;
					resampledIm.setPixel(x, y, getPixelInterpolated(a*dx + w2,
						a*dy + h2));
				}
			}
			tim.stop();
			resampledIm.extremes = new RangeInt(extremes.low, extremes.high);
		}
		return resampledIm;
	}

	@Override
	public void invert () {
		Timer tim = new Timer("Image32.invert", this);
		int nBands = getNBands();
		int high = extremes.high;
		for (int i=0, y=0; y<getHeight(); ++y) {
			for (int x=0; x<getWidth(); ++x, ++i) {
				for (int b=0; b<nBands; ++b) { 
					// Values are reflected about the cached high, not about the maximum level:
					// with range 200..1000, 300 becomes 700.
					data[b][i] = high - data[b][i];
				}
			}
		}
		// The new range follows from the reflection without a rescan: 200..1000 becomes 0..800.
		int min = high - extremes.high;
		int max = high - extremes.low;
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	public static boolean isAccumFile (String path) {
		try (DataInputStream fileIn
		= new DataInputStream(
		  new BufferedInputStream(
		  new FileInputStream(path)))) {
			// The first short is the length prefix that readString would read. Then as many 2-byte
			// chars as the tag constant has are read and compared with it. A missing or too-short
			// file logs a warning and yields false.
			fileIn.readShort();
			StringBuilder tagS = new StringBuilder();
			for (int i=0; i<GRIP_V.length(); ++i) tagS.append(fileIn.readChar());
			return (tagS.toString().equals(GRIP_V));
		} catch (IOException ioex) {
			Util.logWarning(ioex.toString());
		}
		return false;
	}

	@Override
	public boolean isRaw () {
		return false;
	}

	private RangeInt load (String path) {
		Timer tim = new Timer("Image32.load ()", this);
		RangeInt range = null;
		try (DataInputStream fileIn
		= new DataInputStream(
		  new BufferedInputStream(
		  new FileInputStream(path)))) {
			// The format is big-endian. Each string is a short length followed by that many 2-byte
			// chars, as readString reads them.
			String tag = readString(fileIn);
			if (!tag.startsWith(GRIP_V)) {
				data = null;
				throw new IncompatibleImageException(
					"The file was not saved by GRIP");
			}
			// Six header values in fixed order. readValue throws NumberFormatException when a key
			// is missing or out of place, and the catch below reports it.
			int w = readValue(fileIn, WIDTH_PX_EQ);
			int h = readValue(fileIn, HEIGHT_PX_EQ);
			int nBands = readValue(fileIn, CHANNELS_EQ);
			int bpch = readValue(fileIn, BPCH_EQ);
			int minVal = readValue(fileIn, MIN_EQ);
			int maxVal = readValue(fileIn, MAX_EQ);
			range = new RangeInt(minVal, maxVal);
			if (bpch != 32) {
				data = null;
				throw new IncompatibleImageException("Must be 32 bits "
					+"per channel, not "+ bpch);
			}
			// createDataArray adopts w and h as this image's dimensions; if it refuses, data stays
			// null and extremes is not set.
			data = createDataArray(w, h, nBands);
			if (null != data) {
				// Pixel values are stored column by column: x outermost, then y, with all bands of
				// a pixel adjacent. xyBit therefore restarts at 0 for each column and steps by w
				// per row.
				for (int x=0, xyBit=0; x<w; ++x, xyBit=0) {
					for (int y=0; y<h; ++y, xyBit+=w) {
						for (int b=0; b<nBands; ++b) {
							data[b][x+xyBit] = fileIn.readInt();
						}
					}
				}
				fileIn.close();
				// The range comes from the header's min and max values, not from scanning the
				// pixels.
				this.extremes = range;
			}
		} catch (IncompatibleImageException |
				 NumberFormatException |
				 IOException ex) {
			// An error after allocation leaves the partly read array in data and extremes
			// unchanged; the returned range is whatever the header supplied, or null.
			Util.message("Error", "Failed to load image from "+ path);
			Util.logWarning("Failed to load image from {0}\n{1}", path, ex.toString());
		}
		tim.stop();
		return range;
	}

	@Override
	public void meanFilter (int width, ProgressMonitor pm) {
		int nBands = getNBands();
		int w = getWidth();
		int h = getHeight();
		int[][] da = createDataArray(w, h, nBands);
		if (null == da) return;
		Timer tim = new Timer("Image32.meanFilter", this);
		// The parameter width is the half-size of the square window and hides the field of the
		// same name; width 1 gives a 3×3 window and m = 9.
		int w1 = 2*width + 1;
		int m = w1 * w1;
		int[] sum = new int[nBands];
		int min = 0;
		int max = 0;
		min = data[0][0];
		max = min;
		if (null != pm) pm.setMaximum(h-width);
		// Only pixels whose full window lies inside the image are filtered; a border width pixels
		// wide keeps the zeros of the new array.
		for (int y=width; y<h-width; ++y) {
			if (null != pm) {
				pm.setProgress(y); 
				if (pm.isCanceled()) {
					pm.close();
					return;
				}
			}
			int yBit = w * y;
			for (int x=width; x<w-width; ++x) {
				int i0 = x + yBit;
				for (int b=0; b<nBands; ++b) sum[b] = 0;
				for (int y2=y-width; y2<=y+width; ++y2) {
					int wy2 = w * y2;
					for (int x2=x-width; x2<=x+width; ++x2) {
						for (int b=0; b<nBands; ++b) {
							sum[b] += data[b][x2+wy2];
						}
					}
				}
				for (int b=0; b<nBands; ++b) {
					// Truncated integer mean: a 3×3 window summing to 95 gives 10.
					int v = sum[b] / m;
					da[b][i0] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
			}
		}
		if (null != pm) pm.close();
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		data = da;
		tim.stop();
	}

	@Override
	public void medianFilter (int width, ProgressMonitor pm) {
		int nBands = getNBands();
		int w = getWidth();
		int h = getHeight();
		int[][] da = createDataArray(w, h, nBands);
		if (null == da) return;
		Timer tim = new Timer("Image32.medianFilter", this);
		int w1 = 2*width + 1;
		int m = w1 * w1;
		// Index of the middle element of the sorted window: 4 for a 3×3 window, the fifth smallest
		// of nine.
		int row = m / 2;
		int[][] vals = new int[nBands][m];
		int min = 0;
		int max = 0;
		min = data[0][0];
		max = min;
		if (null != pm) pm.setMaximum(h-width);
		for (int y=width; y<h-width; ++y) {
			if (null != pm) {
				pm.setProgress(y); 
				if (pm.isCanceled()) {
					pm.close();
					return;
				}
			}
			int yBit = w * y;
			for (int x=width; x<w-width; ++x) {
				int i0 = x + yBit;
				for (int i2=0, y2=y-width; y2<=y+width; ++y2) {
					int wy2 = w * y2;
					for (int x2=x-width; x2<=x+width; ++x2, ++i2) {
						for (int b=0; b<nBands; ++b) {
							vals[b][i2] = data[b][x2+wy2];
						}
					}
				}
				for (int b=0; b<nBands; ++b) {
					// Sorting vals in place does not affect later pixels, because the whole window
					// is reloaded for each pixel.
					Arrays.sort(vals[b]);
					int v = vals[b][row];
					da[b][i0] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
			}
		}
		if (null != pm) pm.close();
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		data = da;
		tim.stop();
	}

	@Override
	public void multiply (double factor) {
		Timer tim = new Timer("Image32.multiply ()", this);
		// maxVal is the scaled range high; if it comes out negative, Integer.MAX_VALUE is used
		// instead.
		int maxVal = (int) (extremes.high*factor);
		if (maxVal < 0) maxVal = Integer.MAX_VALUE;
		for (int i=0, y=0; y<height; ++y) {
			for (int x=0; x<width; ++x, ++i) {
				for (int b=0; b<getNBands(); ++b) {
					data[b][i] = (int) (data[b][i]*factor);
					// Each product is truncated toward zero, and any negative result is replaced
					// by maxVal.
					if (data[b][i] < 0) data[b][i] = maxVal;
				}
			}
		}
		// The range is scaled rather than rescanned: 10..1000 times 2.5 becomes 25..2500.
		int min = (int) (extremes.low * factor);
		if (min < 0) min = maxVal;
		if (min == maxVal) ++maxVal;
		extremes = new RangeInt(min, maxVal);
		tim.stop();
	}

	@Override
	public void multiply (Image image) {
		Timer tim = new Timer("Image32.multiply", this);
		int nBands = getNBands();
		// Pixels are multiplied by the other image's value as a fraction of that image's range
		// high: with high 1000, a value of 500 halves this image's pixel.
		double invF = 1.0 / image.getRange().high;
		int[] p1 = getPixel(0, 0);
		double[] p2 = image.getPixelDouble(0, 0);
		int v = (int) (p1[0]*p2[0]*invF);
		int min = v;
		int max = v;
		for (int y=0; y<Math.min(getHeight(), image.getHeight()); ++y) {
			for (int x=0; x<Math.min(getWidth(), image.getWidth()); ++x) {
				p1 = getPixel(x, y);
				int[] p2i = image.getPixel(x, y);
				for (int b=0; b<nBands; ++b) {
					// The double cast makes the product exact before scaling, so large 32-bit
					// values do not overflow int arithmetic.
					v = (int) ((double) p1[b]*p2i[b]*invF);
					p1[b] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
				setPixel(x, y, p1);
			}
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void multiply (Image im, double f1, double f2) {
		Timer tim = new Timer("Image32.multiply", this);
		int nBands = getNBands();
		double maxLev = getRange().high;
		// invF normalises the result so that both images at their range highs give this image's
		// high. With f1 = f2 = 1 and both highs 1000, invF ≈ 0.7071, and two pixels of 500 give
		// 0.7071·√(500·1000) ≈ 500.
		double invF = (maxLev / Math.sqrt(maxLev * (f1*maxLev+f2*im.getRange().high)));
		double p0 = data[0][0];
		int v = (int) (invF * Math.sqrt(p0 * (f1*p0 + f2*im.getPixelDouble(0, 0)[0])));
		int min = v;
		int max = v;
		for (int y=0; y<Math.min(getHeight(), im.getHeight()); ++y) {
			for (int i=0; i<Math.min(getWidth(), im.getWidth()); ++i) {
				int[] p1 = getPixel(i, y);
				int[] p2 = im.getPixel(i, y);
				for (int b=0; b<nBands; ++b) {
					v = (int) (invF * Math.sqrt(p1[b] * (f1*p1[b] + f2*p2[b])));
					if (v < 0) v = Integer.MAX_VALUE;
					p1[b] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
				setPixel(i, y, p1);
			}
		}
		// When every result is Integer.MAX_VALUE the high end cannot grow, so the low end is
		// lowered instead to keep the range non-empty.
		if (min == Integer.MAX_VALUE) --min;
		else if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void nearestExtremeFilter (int width, ProgressMonitor pm) {
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		int[][] da = createDataArray(w, h, nBands);
		if (null == da) return;
		Timer tim = new Timer("Image32.nearestExtremeFilter", this);
		int[] minv = new int[nBands];
		int[] maxv = new int[nBands];
		int maxLev = getRange().high;
		int min = data[0][0];
		int max = min;
		int v;
		if (null != pm) pm.setMaximum(h-width);
		for (int y=width; y<h-width; ++y) {
			if (null != pm) {
				pm.setProgress(y); 
				if (pm.isCanceled()) {
					pm.close();
					return;
				}
			}
			int yBit = w * y;
			for (int x=width; x<w-width; ++x) {
				int i0 = x + yBit;
				for (int b=0; b<nBands; ++b) {
					// Window minimum and maximum start from high and 0 and are narrowed by the
					// window's values.
					minv[b] = maxLev;
					maxv[b] = 0;
				}
				for (int y2=y-width; y2<=y+width; ++y2) {
					int wy2 = w * y2;
					for (int x2=x-width; x2<=x+width; ++x2) {
						for (int b=0; b<nBands; ++b) {
							v = data[b][x2+wy2];
							if (minv[b] > v) minv[b] = v;
							if (maxv[b] < v) maxv[b] = v;
						}
					}
				}
				for (int b=0; b<nBands; ++b) {
					v = data[b][i0];
					// Ties go to the maximum: with a window spanning 10..50, 30 becomes 50 and 29
					// becomes 10.
					v = (((v-minv[b]) < (maxv[b]-v))?minv[b]:maxv[b]);
					da[b][i0] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
			}
		}
		if (null != pm) pm.close();
		tim.stop();
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		data = da;
	}

	@Override
	public void neutraliseBackground () {
		int nBands = getNBands();
		if (1 == nBands) {
			Util.message("Information", "Colour balancing is not relevant "
				+"for monochrome (1-channel) images");
			return;
		}
		Timer tim = new Timer("Image32.neutraliseBackground", this);
		int w = getWidth();
		int h = getHeight();
		int imax = extremes.high;
		// The histogram covers levels 2 up to 80% of high, so the lowest levels and bright
		// highlights do not decide each band's mode.
		HistogramAll hist = new HistogramAll(this, new RangeDouble(2, imax*0.8));
		Statistics[] statistics = hist.getStatistics();
		int modeMin = (int) statistics[0].mode;
		// The band with the lowest mode becomes the reference and is left unchanged.
		int iReference = 0;
		for (int b=1; b<nBands; ++b) {
  	    if (statistics[b].mode < modeMin) {
				modeMin = (int) statistics[b].mode;
				iReference = b;
			}
		}
		double[] multiplier = new double[nBands];
		for (int b=0; b<nBands; ++b) {
			double den = imax - (int) statistics[b].mode;
			// Each band is remapped so that its background mode lands on the lowest band's mode
			// while imax stays fixed. With imax 1000, modeMin 100 and a band mode of 200,
			// multiplier = 900/800 = 1.125, and 200 maps to 1000 - 800×1.125 = 100.
			multiplier[b] = (imax - modeMin) / den;
		}
		// A lookup table per band maps every level 0..imax, clamped at zero, so the pixel loop
		// only has to index it; pixel values must therefore lie within 0..imax.
		int[][] gEqTable = new int[nBands][imax+1];
		for (int i=0; i<=imax; ++i) {
			for (int b=0; b<nBands; ++b) {
				gEqTable[b][i] = Math.max(0, imax - (int) ((imax - i) * multiplier[b]));
			}
		}
		for (int i=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++i) {
				for (int b=0; b<nBands; ++b) {
					if (b != iReference) data[b][i] = gEqTable[b][data[b][i]];
				}
			}
		}
		tim.stop();
	}

	@Override
	public void rankFilter (int width, ProgressMonitor pm) {
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		int[][] da = createDataArray(w, h, nBands);
		if (null == da) return;
		Timer tim = new Timer("Image32.rankFilter", this);
		int[] nBelow = new int[nBands];
		int[] nEqual = new int[nBands];
		int maxLev = getRange().high;
		int w1 = 2*width + 1;
		double f = (double) maxLev / (w1 * w1);
		int min = data[0][0];
		int max = min;
		if (null != pm) pm.setMaximum(h-width);
		for (int y=width; y<h-width; ++y) {
			if (null != pm) {
				pm.setProgress(y); 
				if (pm.isCanceled()) {
					pm.close();
					return;
				}
			}
			int yBit = w * y;
			for (int x=width; x<w-width; ++x) {
				int i0 = x + yBit;
				for (int b=0; b<nBands; ++b) nBelow[b] = nEqual[b] = 0;
				// The centre pixel is compared with the whole window, itself included, so it
				// always counts as at least one equal value.
				int[] p = getPixel(x, y);
				for (int y2=y-width; y2<=y+width; ++y2) {
					int y3 = w * y2;
					for (int x2=x-width; x2<=x+width; ++x2) {
						for (int b=0; b<nBands; ++b) {
							int v = data[b][x2+y3];
							if (v < p[b]) ++nBelow[b];
							else if (v == p[b]) ++nEqual[b];
						}
					}
				}
				for (int b=0; b<nBands; ++b) {
					// The rank counts lower values plus half the equal ones (integer division),
					// scaled to the range high. In a 3×3 window with maxLev 900, 4 lower and 3 equal
					// give (4 + 1) × 100 = 500.
					int v = (int) (f * (nBelow[b]+nEqual[b]/2));
					da[b][i0] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
			}
		}
		if (null != pm) pm.close();
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		data = da;
		tim.stop();
	}

	@Override
	public void reapplyColour (Image intensity, Image colourBalanceOnly) {
		int w = intensity.getWidth();
		int h = intensity.getHeight();
		int nBands = colourBalanceOnly.getNBands();
		int maxLev = colourBalanceOnly.getRange().high;
		for (int y=0; y<h; ++y) {
			for (int x=0; x<w; ++x) {
				int level = intensity.getPixel(x, y)[0];
				int[] p = colourBalanceOnly.getPixel(x, y);
				for (int c=0; c<nBands; ++c) {
					// Each channel becomes the intensity level times the channel value as a
					// fraction of maxLev: level 600, channel value 500 and maxLev 1000 give 300.
					// splitIntensity stores the band sum as intensity and max·p/sum as colour, so
					// this roughly restores p when maxLev equals the max used there.
					p[c] = (int) Math.round((double) level * p[c] / maxLev);
				}
				setPixel(x, y, p);
			}
		}
		// getRangeByRescanning already stores the new range; passing it to setRange stores the
		// same object again.
		setRange(getRangeByRescanning());
	}

	@Override
	public void replaceBrighterPixels (Image im) {
		Timer tim = new Timer("replaceBrighterPixels()", this);
		for (int y=0; y<this.getHeight(); ++y) {
			for (int x=0; x<this.getWidth(); ++x) {
				int[] p1 = this.getPixel(x, y);
				int[] p2 = im.getPixel(x, y);
				// The choice is made per pixel by pixelBrighter. The size used is this image's,
				// and this image's range is not recomputed.
				if (pixelBrighter(p2, p1)) {
					this.setPixel(x, y, p2);
				}
			}
		}
		tim.stop();
	}

	@Override
	public void rotate (Angle angle) {
		double s = angle.sin();
		double c = angle.cos();
		int w1 = getWidth(), h1 = getHeight();
		int xCentreU = w1 / 2;
		int yCentreU = h1 / 2;
		// The output is the bounding box of the rotated rectangle: a 200×100 image turned by 90
		// degrees becomes 100×200.
		int w2 = (int) Math.floor(Math.abs(w1*c) + Math.abs(h1*s));
		int h2 = (int) Math.floor(Math.abs(w1*s) + Math.abs(h1*c));
		int nBands = getNBands();
		int[][] newData = createDataArray(w2, h2, nBands);
		// As in fit, the old dimensions are put back after createDataArray so that sampling
		// indexes the old array.
		widthTimesHeight = w1 * h1;
		width = w1;
		height = h1;
		if (null == newData) return;
		Timer tim = new Timer("Image32.rotate", this);
		int min = data[0][0];
		int max = min;
		for (int y2=0, i=0, y=-h2/2; y2<h2; ++y2, ++y) {
			for (int x2=0, x=-w2/2; x2<w2; ++x2, ++x, ++i) {
				// Inverse mapping: each output offset from the output centre is rotated by the
				// angle and added to the source centre, and the source is sampled bilinearly
				// there. Corners that fall outside the source get the zero pixel.
				int[] p = getPixelInterpolated(x*c-y*s+xCentreU,
					x*s+y*c+yCentreU);
				for (int b=0; b<nBands; ++b) {
					newData[b][i] = p[b];
					if (p[b] < min) min = p[b];
					else if (p[b] > max) max = p[b];
				}
			}
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		data = newData;
		widthTimesHeight = w2 * h2;
		width = w2;
		height = h2;
		tim.stop();
	}

	@Override
	public void save (String path) {
		// The range is rescanned first, which also refreshes extremes before the writer reads it.
		save(path, getRangeByRescanning());
	}

	@Override
	public void save (String path, RangeInt r) {
		String s = path.toLowerCase();
		// Extension matching ignores case. Only .fits, .fit and .fts go to FITS and .tif to
		// floating-point TIFF; anything else is refused with a warning.
		if (s.endsWith(".fits") || s.endsWith(".fit") || s.endsWith(".fts")) {
			saveAsFITS(path);
		} else if (s.endsWith(".tif")) {
			try {
				saveAsTIFFfloat32(path);
			} catch (IncompatibleImageException iie) {
				Util.warning("Error", iie.getMessage());
			}
		} else {
			Util.warning("Image not saved",
				"Path "+ path +"\ndoes not end in \".fits\" or \".accum\"");
		}
	}

	@Override
	public void save (String path, RangeDouble r) {
		// Range ends are truncated toward zero when converted to int.
		save(path, new RangeInt((int) r.low, (int) r.high));
	}

	@Override
	public void saveAsFITS (String path) {
		Timer tim = new Timer("Image32.saveAsFITS", this);
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		try (DataOutputStream fileOut
		= new DataOutputStream(
		  new BufferedOutputStream(
		  new FileOutputStream(path)))) {
			StringBuffer sb = new StringBuffer();
			sb.append(FITS.padTo(80, "SIMPLE  =                    T"
				+" / GRIP (www.imaging-tool.example)"));
			// Pixels are written as signed 32-bit big-endian integers through DataOutputStream,
			// matching BITPIX 32 with BZERO 0 and BSCALE 1. The three axes are width, height and
			// band count.
			sb.append(FITS.padTo(80, "BITPIX  =                   32"));
			sb.append(FITS.padTo(80, "NAXIS   =                    3"));
			sb.append(FITS.padTo(80, "NAXIS1  = "+ FITS.rJustified20(w)));
			sb.append(FITS.padTo(80, "NAXIS2  = "+ FITS.rJustified20(h)));
			sb.append(FITS.padTo(80, "NAXIS3  = "+ FITS.rJustified20(nBands)));
			sb.append(FITS.padTo(80, "BZERO   =                  0.0"));
			sb.append(FITS.padTo(80, "BSCALE  =                  1.0"));
			sb.append(FITS.padTo(80, "DATE    = '" + Util.format_yyyyMMddTHHmmss
				(new Date())+"'"));
			if (null != metadata) {
				if (null != metadata.getMap()) {
					// A map entry becomes a quoted string card only when its key has a FITS
					// keyword in Metadata.FITS_KEYWORDS, its value is non-null and at most 70
					// characters, and the keyword text does not already occur anywhere in the
					// header built so far, so the fixed cards above take precedence.
					for (String keywd : metadata.getMap().keySet()) {
						String fitsKeyword = Metadata.FITS_KEYWORDS.get(keywd);
						String value = metadata.getMap().get(keywd);
						if (null == fitsKeyword || null == value ||
								-1 != sb.indexOf(fitsKeyword)) continue;
						if (value.length() > 70) {
							Util.logWarning("Image32.saveAsFits(): metadata "
								+"map value longer than 70");
							continue;
						}
						sb.append(FITS.padTo(80, FITS.padTo(8, fitsKeyword)
							+"= '"+ value +"'"));
					}
				}
				if (null != metadata.getList()) {
					for (FITS_KeywordRecord record : metadata.getList()) {
						if (-1 != sb.indexOf(record.getKeyword())) continue;
						String s = record.getRecord();
						int j = s.indexOf('=');
						// A record whose '=' is not at index 8 is rebuilt: the keyword is padded
						// to 8 characters and followed by '= ' and the trimmed value part.
						if (-1 != j && 8 != j) {
							String[] sArray = s.split("=");
							s = FITS.padTo(80,
								FITS.padTo(8, sArray[0])
								+"= "+ sArray[1].trim());
						}
						sb.append(s);
					}
				}
			}
			sb.append(FITS.padTo(80, "END"));
			// The header length is rounded up to a multiple of 2880: twelve 80-character cards,
			// 960 bytes, become one 2880-byte block.
			fileOut.writeBytes(FITS.padTo(
				((sb.length()+2879)/2880)*2880, sb).toString());
			// The data is written band by band, each band row by row from the top, as it is stored
			// in data.
			for (int b=0; b<nBands; ++b) {
				for (int i=0, y=0; y<h; ++y) {
					for (int x=0; x<w; ++x, ++i) {
						fileOut.writeInt(data[b][i]);
					}
				}
			}
			// The data section is padded with zero bytes to a multiple of 2880. A 100×100 one-band
			// image has 40,000 bytes, 2,560 past the last full block, so 320 zeros follow; the
			// outer % 2880 writes none when the size is already a multiple.
			int lastBlock = (int) ((4L*nBands*w*h) % 2880L);
			for (int i=0; i<(2880-lastBlock)%2880; ++i) {
				fileOut.writeByte(0);
			}
			fileOut.close();
			setFilePath(path);
		} catch (FileNotFoundException fnfex) {
			Util.warning("Error", fnfex);
		} catch (IOException ioex) {
			Util.warning("Error", ioex);
		}
		tim.stop();
	}

	public void saveAsTIFFfloat32 (String path)
	throws IncompatibleImageException {
		int nBands = getNBands();
		// Only one-band (grey) or three-band (RGB) layouts are written; other band counts throw
		// before the confirmation dialog.
		if (1 != nBands && 3 != nBands) {
			throw new IncompatibleImageException("saveAsTIFF cannot handle "+
				nBands +" bands");
		}
		// If the user declines the confirmation, the method returns without writing anything.
		if (!Util.confirm("Saving as 32-bit TIFF",
			"Are you sure you want to save\nthis 32-bit image"
			+" as double floating-point TIFF\n(Photoshop can"
			+" read but GRIP cannot)?")) return;
		Timer tim = new Timer("Image32.saveAsTIFF", this);
		byte[] iccProfileData = null;
		if (3 == nBands) {
			iccProfileData = ICC_Profile.getInstance
				(ColorSpace.CS_LINEAR_RGB).getData();
		} else if (1 == nBands) {
			iccProfileData = ICC_Profile.getInstance
				(ColorSpace.CS_GRAY).getData();
		}
		int w = getWidth();
		int h = getHeight();
			// Tables of strip offsets and strip byte counts, 4 bytes per row each
		int stripTablesLength = 8 * h;
		// File layout, with every offset fixed by the code below: an 8-byte header; IFD0 at 8 with
		// 16 entries, ending at 206; a 20-byte value block at 206; the strip offset and byte-count
		// tables at 226, taking 8·h bytes; a 42-byte second directory; the ICC profile; an 18-byte
		// EXIF directory; the XMP packet; the software and date strings; and then the pixel data.
		try { // prepare XMP data
			StringBuilder sb = new StringBuilder();
			sb.append("<?xpacket begin=\"\" "
				+"id=\"W5M0MpCehiHzreSzNTczkc9d\"?>\n");
			sb.append("<x:xmpmeta "
				+"xmlns:x=\"adobe:ns:meta/\" "
				+"x:xmptk=\"Adobe XMP Core 4.2.2-c063 53.352624, "
				+"2008/07/30-18:12:18        \">\n");
			sb.append("<rdf:RDF "
				+"xmlns:rdf=\"http://www.w3.org/"
				+"1999/02/22-rdf-syntax-ns#\">\n");
			sb.append("<rdf:Description rdf:about=\"\" "
				+"xmlns:photoshop=\"http://ns.adobe.com/"
				+"photoshop/1.0/\">\n");
			sb.append("<photoshop:ColorMode>");
			if (1 == nBands) sb.append("1");
			else sb.append("3"); // RGB
			sb.append("</photoshop:ColorMode>\n");
			sb.append("<photoshop:ICCProfile>");
			if (1 == nBands) sb.append("Linear Grayscale Profile");
			else sb.append("sRGB IEC61966-2.1 (Linear RGB Profile)");
			sb.append("</photoshop:ICCProfile>\n");
			sb.append("</rdf:Description>\n");
			sb.append("</rdf:RDF>\n");
			sb.append("</x:xmpmeta>\n");
			sb.append("<?xpacket end=\"r\"?>\n");
			// The string bytes are encoded as UTF-8, and their lengths feed the offsets below, so
			// they are built before anything is written.
			byte[] xmpData = sb.toString().getBytes("UTF-8");
			byte[] softwareName = "GRIP (www.imaging-tool.example) \000"
				.getBytes("UTF-8");
			byte[] dateStampArray = (new JulianDate()
				.toImageTimestampFormat()+'\000').getBytes("UTF-8");
			try (DataOutputStream fileOut
			= new DataOutputStream(
			  new BufferedOutputStream(
			  new FileOutputStream(path)))) {
			// Write Image File Header (8 bytes):
				fileOut.writeShort(0x4D4D); // "MM" for Motorola
				// Big-endian byte order, matching DataOutputStream's writes.
				fileOut.writeShort(42); // TIFF magic number
				fileOut.writeInt(8); // offset to IFD0 (1st directory)
			// Write IFD0:
				fileOut.writeShort(16); // number of direntries in IFD0
				// Each call writes one 12-byte entry, and the entries appear in ascending tag
				// order as TIFF directories require.
				writeTiffValues(fileOut, 254, TIFF_SHORT, 1, 0); //NewSubfileType
				writeTiffValues(fileOut, 256, TIFF_SHORT, 1, w); // imageWidth
				writeTiffValues(fileOut, 257, TIFF_SHORT, 1, h); // imageLength
				if (nBands == 1) {
					writeTiffValues(fileOut, 258, TIFF_SHORT, 1, 32); // BitsPerSample
				} else {
					// Three SHORT values take 6 bytes, more than the 4-byte value field, so the
					// entry points to offset 206, where the value block below starts with three
					// 32s.
					writeTiffOffset(fileOut, 258, TIFF_SHORT, nBands, 206); // BitsPerSample, 32 bits each
				}
				writeTiffValues(fileOut, 259, TIFF_SHORT, 1, 1); // Compression
				if (1 == nBands) {
					writeTiffValues(fileOut, 262, TIFF_SHORT, 1, 1); // PhotometricInterpretation
				} else {
					writeTiffValues(fileOut, 262, TIFF_SHORT, 1, 2); // PhotometricInterpretation
				}
				// With count h, the value 226 serves as the offset of the strip offset table; the
				// byte-count table follows at 226 + 4h.
				writeTiffValues(fileOut, 273, TIFF_LONG, h, 226); // StripOffsets
				writeTiffValues(fileOut, 277, TIFF_SHORT, 1, nBands); // SamplesPerPixel
				writeTiffValues(fileOut, 278, TIFF_SHORT, 1, 1); // RowsPerStrip
				writeTiffValues(fileOut, 279, TIFF_LONG, h, 226+4*h); // StripByteCounts
				// Both resolution entries point at the rational at 212 in the value block, written
				// below as 300/1.
				writeTiffOffset(fileOut, 282, TIFF_RATIONAL, 1, 212); // X resolution
				writeTiffOffset(fileOut, 283, TIFF_RATIONAL, 1, 212); // Y resolution
				writeTiffValues(fileOut, 296, TIFF_SHORT, 1, 2); // Resolution unit (2 = inch)
				// The software string follows the XMP packet, and the date string follows the
				// software string, matching the write order further down.
				writeTiffOffset(fileOut, 305, TIFF_ASCII, softwareName.length, 226 +
					stripTablesLength + 42 + iccProfileData.length + 18
					+ xmpData.length);
				writeTiffOffset(fileOut, 306, TIFF_ASCII, dateStampArray.length, 226 +
					stripTablesLength + 42 + iccProfileData.length + 18
					+ xmpData.length + softwareName.length);
					if (1 == nBands) {
						writeTiffValues(fileOut, 339, TIFF_SHORT,
							1, 3); // SampleFormat
					} else {
						// Per-band SampleFormat values sit at 220, the last 6 bytes of the value
						// block.
						writeTiffOffset(fileOut, 339, TIFF_SHORT, nBands,
							220);
					}
				// IFD0 links to the second directory, which comes right after the strip tables.
				fileOut.writeInt(226 + stripTablesLength); // offset to next directory
			// Write values referenced from IFD0 (24 bytes):
				fileOut.writeShort(32); // 32 bits per sample
				// The value block is written in full even for one band, so every fixed offset
				// stays valid: 206–211 hold bits per sample, 212–219 the resolution rational, and
				// 220–225 the sample formats.
				fileOut.writeShort(32);
				fileOut.writeShort(32);
				fileOut.writeInt(300);
				fileOut.writeInt(1);
				fileOut.writeShort(3); // SampleFormat 3 = IEEE floating point
				fileOut.writeShort(3);
				fileOut.writeShort(3);
			// Write table of strip offsets; [height] x 4 bytes:
				int bytesPerRow = 4 * w * nBands;
				// The first strip starts after all the metadata. Each strip is one row of w·nBands
				// floats, since RowsPerStrip is 1, so offsets step by bytesPerRow. For h = 100 the
				// strip tables take 800 bytes and the second directory starts at 1026.
				for (int i=0, offs = 226 + stripTablesLength + 42 +
						iccProfileData.length + 18 + xmpData.length +
						softwareName.length + dateStampArray.length;
				i<h; ++i, offs+=bytesPerRow) {
					fileOut.writeInt(offs);
				}
			// Write table of strip byte counts:
				for (int i=0; i<h; ++i) fileOut.writeInt(bytesPerRow);
			// Write next directory (42 bytes), number of entries:
				fileOut.writeShort(3);
				// The second directory holds the XMP, EXIF and ICC pointers, in ascending tag
				// order.
				writeTiffOffset(fileOut, 700, TIFF_UNDEFINED, xmpData.length,
					226 + stripTablesLength + 42 + iccProfileData.length
					+ 18); // offset to XMP data
				// Points at the EXIF directory, which is written right after the ICC profile.
				writeTiffOffset(fileOut, 34665, TIFF_LONG, 1,
					226 + stripTablesLength + 42 + iccProfileData.length);
				writeTiffOffset(fileOut, 34675, TIFF_UNDEFINED, iccProfileData.length,
					226 + stripTablesLength + 42); // Offset to ICC profile
			// No further directory:
				fileOut.writeInt(0);
			// Write ICC profile data (iccProfileData.length bytes):
				fileOut.write(iccProfileData);
			// Write EXIF directory (18 bytes):
				fileOut.writeShort(1); // number of direntries
				// A single EXIF entry with the SHORT value 65535, followed by a zero
				// next-directory link.
				writeTiffValues(fileOut, 40961, TIFF_SHORT, 1, 65535);
				fileOut.writeInt(0);
			// Write XMP data:
				fileOut.write(xmpData);
			// Write Software name and date stamp:
				fileOut.write(softwareName);
				fileOut.write(dateStampArray);
			// Write image data:
				double maxLev = getRangeDouble().high;
				// Samples are written as floats scaled by the range high, so high maps to 1.0:
				// with high 1000, 250 becomes 0.25.
				double invF = 1.0 / maxLev;
				// Pixels are interleaved, all bands of pixel 0 and then pixel 1, in row-major
				// order, matching the one-row strips.
				for (int i=0; i<widthTimesHeight; ++i) {
					for (int b=0; b<nBands; ++b) {
						fileOut.writeFloat((float) (data[b][i] * invF));
					}
				}
			}
		} catch (FileNotFoundException fnfex) {
			Util.warning("Error", "Could not create file\n"+ path);
		} catch (IOException ioex) {
			Util.warning("Error", "Input/output exception in file\n"+ path);
		} finally {
			tim.stop();
		}
	}

	private void writeTiffValues (DataOutputStream dout, int tag,
	short type, int components, int... values) throws IOException {
		dout.writeShort(tag);
		dout.writeShort(type);
		dout.writeInt(components);
		// For SHORT the 4-byte value field holds the first value and then either the second value
		// or 0; for LONG it holds one int. Other types write no value field, and the callers in
		// this class pass only SHORT and LONG.
		switch (type) {
			case TIFF_SHORT:
				dout.writeShort(values[0]);
				if (2 == components) dout.writeShort(values[1]);
				else dout.writeShort(0);
				break;
			case TIFF_LONG:
				dout.writeInt(values[0]);
				break;
		}
	}

	private void writeTiffOffset (DataOutputStream dout, int tag,
	short type, int components, int offset) throws IOException {
		dout.writeShort(tag);
		dout.writeShort(type);
		dout.writeInt(components);
		// Used when the data does not fit in 4 bytes or lives elsewhere in the file; the value
		// field then holds the data's byte offset.
		dout.writeInt(offset);
	}

	private String readString (DataInputStream dataIn)
		throws EOFException, IOException {
		// A negative length read from the short yields an empty string; a file that ends early
		// throws EOFException.
		short strLen = dataIn.readShort();
		StringBuilder str = new StringBuilder();
		for (int i=0; i<strLen; ++i) str.append(dataIn.readChar());
		return str.toString();
	}

	private int readValue (DataInputStream dataIn, String key)
	throws EOFException, IOException, NumberFormatException {
		String str = readString(dataIn);
		// The key must start the string, and the rest must parse as a decimal int; otherwise
		// NumberFormatException is thrown.
		if (0 == str.indexOf(key)) {
			str = str.substring(key.length());
			return Integer.parseInt(str);
		}
		throw new NumberFormatException("Invalid header value: "+ str);
	}

	private void writeString (DataOutputStream dataOut, String text)
	throws IOException {
		int strLen = text.length();
		// Writes the same layout that readString reads: a short length followed by 2-byte chars.
		dataOut.writeShort((short) strLen);
		for (int i=0; i<strLen; ++i) dataOut.writeChar(text.charAt(i)); 
	}

	@Override
	public void scale (double f, boolean smooth) {
		int w1 = getWidth(), h1 = getHeight();
		int w2 = (int) Math.floor(w1 * f);
		int h2 = (int) Math.floor(h1 * f);
		int nBands = getNBands();
		int[][] newData = createDataArray(w2, h2, nBands);
		// As in fit, the old dimensions are restored after createDataArray so that sampling
		// indexes the old array; the range is left as it was.
		widthTimesHeight = w1 * h1;
		width = w1;
		height = h1;
		if (null == newData) return;
		Timer tim = new Timer("Image32.scale", this);
		int xCentreU = w1 / 2;
		int yCentreU = h1 / 2;
		double invF = 1.0 / f;
		if (smooth) {
			for (int i=0, y2=0, dy=-h2/2; y2<h2; ++y2, ++dy) {
				for (int x2=0, dx=-w2/2; x2<w2; ++x2, ++dx, ++i) {
					// Output pixels are sampled relative to the centre. f = 0.5 on a 100×80 image
					// gives 50×40, and output (0, 0) samples source (0, 0) because dx = -25 scales
					// to -50 and the centre adds 50.
					int[] p = getPixelInterpolated(dx*invF+xCentreU,
						dy*invF+yCentreU);
					for (int b=0; b<nBands; ++b) newData[b][i] = p[b];
				}
			}
		} else {
			for (int i=0, y2=0, dy=-h2/2; y2<h2; ++y2, ++dy) {
				for (int x2=0, dx=-w2/2; x2<w2; ++x2, ++dx, ++i) {
					// Without smoothing, the scaled offset is truncated toward zero before the
					// centre is added, and out-of-range positions read the zero pixel.
					int[] p = getPixel((int) (dx*invF)+xCentreU,
						(int) (dy*invF)+yCentreU);
					for (int b=0; b<nBands; ++b)
						newData[b][i] = p[b];
				}
			}
		}
		data = newData;
		widthTimesHeight = w2 * h2;
		width = w2;
		height = h2;
		tim.stop();
	}

	@Override
	public void scale (double f, boolean smooth, Point pRef) {
		int w1 = getWidth(), h1 = getHeight();
		int w2 = (int) Math.floor(w1 * f);
		int h2 = (int) Math.floor(h1 * f);
		int nBands = getNBands();
		int[][] newData = createDataArray(w2, h2, nBands);
		widthTimesHeight = w1 * h1;
		width = w1;
		height = h1;
		if (null == newData) return;
		Timer tim = new Timer("Image32.scale", this);
		int xCentreU = pRef.x;
		int yCentreU = pRef.y;
		double invF = 1.0 / f;
		if (smooth) {
			// Offsets start at -pRef, so output pixel (pRef.x, pRef.y) samples source pRef, the
			// point that stays fixed. With f = 2 and pRef (10, 10), output (0, 0) samples source
			// (5, 5).
			for (int i=0, y2=0, dy=-yCentreU; y2<h2; ++y2, ++dy) {
				for (int x2=0, dx=-xCentreU; x2<w2; ++x2, ++dx, ++i) {
					int[] p = getPixelInterpolated(dx*invF+xCentreU,
						dy*invF+yCentreU);
					for (int b=0; b<nBands; ++b) newData[b][i] = p[b];
				}
			}
		} else {
			for (int i=0, y2=0, dy=-yCentreU; y2<h2; ++y2, ++dy) {
				for (int x2=0, dx=-xCentreU; x2<w2; ++x2, ++dx, ++i) {
					int[] p = getPixel((int) (dx*invF)+xCentreU,
						(int) (dy*invF)+yCentreU);
					for (int b=0; b<nBands; ++b)
						newData[b][i] = p[b];
				}
			}
		}
		data = newData;
		widthTimesHeight = w2 * h2;
		width = w2;
		height = h2;
		tim.stop();
	}

	/**
	 * Reduce the image for display by taking every f-th pixel.
	 * @param f reduction factor
	 * @return the reduced image, or null if it could not be created
	 */
	@Override
	public BufferedImage scaleDownForDisplay (final int f) {
		int w1 = getWidth(), h1 = getHeight();
		int nBands = getNBands();
		double displayMax = getRangeDouble().high;
		double min = getRangeDouble().low;
		int w2 = w1 / f;
		int h2 = h1 / f;
		// Decimation, not averaging: f = 4 on a 1000×800 image gives 250×200, with output (x, y)
		// taken from source (4x, 4y).
		BufferedImage newBim = getGraphicsConfiguration()
			.createCompatibleImage(w2, h2);
		if (null == newBim) return null;
		int displayBands = Image8or16Base.getNBands(newBim);
		displayMax = Image8or16Base.getMaxLevel(newBim);
		WritableRaster raster = newBim.getRaster();
		int[] pixOut = new int[displayBands];
		for (int b=0; b<displayBands; ++b) pixOut[b] = 0;
		double invF;
		// The cached range is mapped onto the display image's level range with the same rule as
		// convertToImage16: a non-negative range starts at 0, and one reaching below zero is
		// shifted so that low maps to 0.
		if (min >= 0) {
			min = 0;
			invF = displayMax / getRangeDouble().high;
		} else {
			invF = displayMax / (getRangeDouble().high - getRangeDouble().low);
		}
		// A one-band image is copied into every display band; otherwise as many bands as the
		// display has are shown, and the rest are ignored.
		if (1 == nBands) { // mono 32 bits information --> N bits display
			for (int ySrc=0, y=0; y<h2; ++y, ySrc+=f) {
				for (int x=0, i=ySrc*width; x<w2; ++x, i+=f) {
					int v = (int) ((data[0][i] - min) * invF);
					for (int b=0; b<displayBands; ++b) pixOut[b] = v;
					raster.setPixel(x, y, pixOut);
				}
			}
		} else {
			int nBandsShown = Math.min(nBands, displayBands);
			for (int ySrc=0, y=0; y<h2; ++y, ySrc+=f) {
				for (int x=0, i=ySrc*width; x<w2; ++x, i+=f) {
					for (int b=0; b<nBandsShown; ++b) {
						pixOut[b] = (int) ((data[b][i] - min) * invF);
					}
					raster.setPixel(x, y, pixOut);
				}
			}
		}
		return newBim;
	}

	@Override
	public final void set (BufferedImage bim)
	throws IncompatibleImageException {
		checkCompatibility("set", bim);
		Timer tim = new Timer("Image32.set ()", this);
		Raster raster = bim.getRaster();
		int nBands = getNBands();// no. of bands/channels in this image
		int[] p = new int[nBands];
		// Only the overlap is copied; pixels outside it keep their old values, and extremes covers
		// only the copied values.
		int w = StrictMath.min(width, bim.getWidth());
		int h = StrictMath.min(height, bim.getHeight());
		raster.getPixel(0, 0, p);
		int min = p[0];
		int max = min;
		for (int i=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++i) {
				raster.getPixel(x, y, p);
				for (int b=0; b<nBands; ++b) {
					int v = p[b];
					data[b][i] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
			}
			i += width - w; // the rest of this image's row
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void setPixel (int x, int y, int[] p) {
		// Out-of-range writes are ignored, and extremes is not updated.
		if (x < 0 || x >= width || y < 0 || y >= height) return;
		int index = x + width * y;
		for (int b=0; b<getNBands(); ++b) {
			data[b][index] = p[b];
		}
	}

	@Override
	public void setPixel (int x, int y, int b, int v) {
		if (x < 0 || x >= width || y < 0 || y >= height) return;
		int index = x + width * y;
		data[b][index] = v;
	}

	@Override
	public void setPixelDouble (int x, int y, double[] p) {
		if (x < 0 || x >= width || y < 0 || y >= height) return;
		int index = x + width * y;
		for (int b=0; b<getNBands(); ++b) {
			// The cast truncates toward zero, so -0.7 becomes 0 and 2.9 becomes 2.
			data[b][index] = (int) p[b];
		}
	}

	@Override
	public void setPixelDouble (int x, int y, int b, double v) {
		if (x < 0 || x >= width || y < 0 || y >= height) return;
		int index = x + width * y;
		data[b][index] = (int) v;
	}

	@Override
	public void showInfo () {
		showInfo(this);
	}

	@Override
	public Image[] splitChannels () {
		Timer tim = new Timer("Image32.splitChannels", this);
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		Image32[] result = new Image32[nBands];
		for (int b=0; b<nBands; ++b) {
			// Each channel becomes a one-band Image32 that carries the whole image's range rather
			// than a range of its own.
			result[b] = new Image32(w, h, 1);
			result[b].extremes
				= new RangeInt(getRange().low, getRange().high);
		}
		int[] p = new int[1];
		for (int y=0; y<h; ++y) {
			for (int x=0; x<w; ++x) {
				int[] px = getPixel(x, y);
				for (int b=0; b<nBands; ++b) {
					p[0] = px[b];
					result[b].setPixel(x, y, p);
				}
			}
		}
		tim.stop();
		return result;
	}

	@Override
	public Image[] splitIntensity () {
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		int bpch = getBitsPerChannel();
		int max = getRange().high;
		// im1 holds the sum of the bands at each pixel, and im2 holds each band's share of that
		// sum rescaled to the range high; reapplyColour multiplies them back together.
		Image im1 = ImageBase.createImage(w, h, 1, bpch);
		if (null == im1) {
			Util.warning("Error", "Unable to create intensity image");
			return null;
		}
		Image im2 = ImageBase.createImage(w, h, nBands, bpch);
		if (null == im2) {
			Util.warning("Error", "Unable to create colour image");
			return null;
		}
		Timer tim = new Timer("Image.splitIntensity", this);
		int maxColourSum = 0;
		for (int y=0; y<h; ++y) {
			for (int x=0; x<w; ++x) {
				int[] p = getPixel(x, y);
				int sum = 0;
				for (int b=0; b<nBands; ++b) sum += p[b];
				im1.setPixel(x, y, 0, sum);
				if (sum > maxColourSum) maxColourSum = sum;
				for (int b=0; b<nBands; ++b) {
					// (50, 50, 100) with high 1000 has sum 200 and becomes (250, 250, 500). A
					// black pixel gives 0/0 = NaN, which Math.round turns into 0.
					p[b] = (int) Math.round((double) max * p[b] / sum);
				}
				im2.setPixel(x, y, p);
			}
		}
		im1.getRangeByRescanningDouble(); // force it to check for 0 range 
		im2.getRangeByRescanningDouble(); // force it to check for 0 range 
		Image[] result = new Image32[2];
		result[0] = im1;
		result[1] = im2;
		tim.stop();
		return result;
	}

	@Override
	public void subtract (Image im) throws IncompatibleImageException {
		if (!sameBitsAndBands(this, im)) {
			throw new IncompatibleImageException("Incompatible images"
				+" for subtraction");
		}
		Timer tim = new Timer("Image32.subtract ()", this);
		int w = Math.min(getWidth(), im.getWidth());
		int h = Math.min(getHeight(), im.getHeight());
		int nBands = getNBands();
		// The offset shifts results so that the lowest possible difference, this image's low minus
		// im's high, lands on 0. With this range 100..1000 and im high 500 the offset is -400, so
		// 300 - 200 becomes 500.
		int offset = extremes.low - im.getRange().high;
		int min = data[0][0] - im.getPixel(0, 0)[0] - offset;
		int max = min;
		for (int i=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++i) {
				int[] p = im.getPixel(x, y);
				for (int b=0; b<nBands; ++b) {
					data[b][i] = data[b][i] - p[b] - offset;
					if (data[b][i] < min) min = data[b][i];
					else if (data[b][i] > max) max = data[b][i];
				}
			}
			i += width - w; // the rest of this image's row
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public void subtractToZero (Image im) throws IncompatibleImageException {
		if (!sameBitsAndBands(this, im)) {
			throw new IncompatibleImageException("Incompatible images"
				+" for subtraction");
		}
		Timer tim = new Timer("Image32.subtract ()", this);
		int w = Math.min(getWidth(), im.getWidth());
		int h = Math.min(getHeight(), im.getHeight());
		int nBands = getNBands();
		int min = Math.max(0, data[0][0] - im.getPixel(0, 0)[0]);
		int max = min;
		for (int i=0, y=0; y<h; ++y) {
			for (int x=0; x<w; ++x, ++i) {
				int[] p = im.getPixel(x, y);
				for (int b=0; b<nBands; ++b) {
					// Differences below zero are clamped to 0 instead of being offset, so the
					// range starts at 0 or above.
					int v = data[b][i] - p[b];
					if (v < 0) v = 0;
					data[b][i] = v;
					if (data[b][i] < min) min = data[b][i];
					else if (data[b][i] > max) max = data[b][i];
				}
			}
			i += width - w; // the rest of this image's row
		}
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		tim.stop();
	}

	@Override
	public ByteMask threshold (Threshold th) {
		Timer timThreshold = new Timer("Image32.threshold", this);
		int width = getWidth();
		int height = getHeight();
		int nBands = getNBands();
		// The mask is indexed [x][y], column first, unlike the pixel arrays; selected pixels get 3
		// and all others 0.
		byte[][] threshMask = new byte[width][height];
		if (th.anding) {
			for (int y=0; y<height; ++y) {
				for (int x=0; x<width; ++x) {
					int[] p = getPixel(x, y);
					// AND mode: a pixel is selected only if every band lies inside its inclusive
					// low..high bounds.
					int val = 3;
					for (int b=0; b<nBands; ++b) {
						if (p[b]<th.th[b].low || p[b]>th.th[b].high) {
							val = 0;
							break;
						}
					}
					threshMask[x][y] = (byte) val;
				}
			}
		} else {
			for (int y=0; y<height; ++y) {
				for (int x=0; x<width; ++x) {
					int[] p = getPixel(x, y);
					// OR mode: a single band inside its bounds is enough to select the pixel.
					int val = 0;
					for (int b=0; b<nBands; ++b) {
						if (p[b]>=th.th[b].low && p[b]<=th.th[b].high) {
							val = 3;
							break;
						}
					}
					threshMask[x][y] = (byte) val;
				}
			}
		}
		timThreshold.stop();
		return new ByteMask(threshMask);
	}

	@Override
	public String toString () {
		if (null == data) return "Image32 is null";
		return "Image32 "+getWidth()+" x "+getHeight()+" pixels x "
			+getNBands()+" channels";
	}

	@Override
	public String toFoldedString (String delim) {
		StringBuilder sb = new StringBuilder();
		// Entries are joined by delim in a fixed order, with metadata appended last when present.
		sb.append(getFilePath()); sb.append(delim);
		if (isRaw()) { sb.append("RAW"); sb.append(delim); }
		int w = getWidth();
		int h = getHeight();
		sb.append("Size: "); sb.append(w); sb.append(" x ");
		sb.append(h); sb.append(" pixels"); sb.append(delim);
		sb.append("Channels: "); sb.append(getNBands());
		sb.append(delim);
		sb.append("Bits per channel: "); sb.append(getBitsPerChannel());
		sb.append(" [levels ");
		sb.append(getRange().low); sb.append("..");
		sb.append(getRange().high); sb.append("]");
		sb.append(delim);
		sb.append("Calibration: "); sb.append(getCalibration().getValue());
		sb.append(delim);
		Metadata md = getMetadata();
		if (null != md) sb.append(md.toFoldedString(delim));
		return sb.toString();
	}

	@Override
	public void translate (int dx, int dy) {
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		int[][] newData = createDataArray(w, h, nBands);
		if (null == newData) return;
		Timer tim = new Timer("Image32.translate", this);
		// Source row y goes to row y + dy and column x to column x + dx. Pixels that land outside
		// are dropped, uncovered areas stay zero in the new array, and the range is not
		// recomputed.
		for (int i=0, y=0, y2=dy; y<h; ++y, ++y2) {
			// A source row whose destination falls outside the image is skipped by advancing i a
			// whole row.
			if (y2 >= 0 && y2 < h) {
				int i2 = dx + y2*w;
				// i2 starts at dx + y2·w and advances with x, so it equals x2 + y2·w; it is used
				// only when x2 lies inside the row.
				for (int x=0, x2=dx; x<w; ++x, ++x2, ++i, ++i2) {
					if (x2 >= 0 && x2 < w) {
						for (int b=0; b<nBands; ++b) {
							newData[b][i2] = data[b][i];
						}
					}
				}
			} else i += w; // skip the source row
		}
		data = newData;
		tim.stop();
	}

	@Override
	public void translate (double dx, double dy) {
		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		int[][] newData = createDataArray(w, h, nBands);
		if (null == newData) return;
		Timer tim = new Timer("Image32.translate", this);
		for (int i=0, y=0; y<h; ++y) {
			// Each output pixel samples the source at (x - dx, y - dy) bilinearly, so fractional
			// shifts blend neighbours. Positions outside the sampling window, including the last
			// row and column, give zero.
			double y2 = y-dy;
			for (int x=0; x<w; ++x, ++i) {
				double x2 = x-dx;  
				int[] p = getPixelInterpolated(x2, y2);
				for (int b=0; b<nBands; ++b) {
					newData[b][i] = p[b];
				}
			}
		}
		data = newData;
		tim.stop();
	}

	@Override
	public void varianceFilter (int w, ProgressMonitor pm) {
		int width = getWidth(), height = getHeight();
		int nBands = getNBands();
		int[][] da = createDataArray(width, height, nBands);
		if (null == da) return;
		Timer tim = new Timer("Image32.varianceFilter", this);
		// Sums are long because squares of 32-bit values overflow int. The variance is the window
		// mean of the squares minus the square of the mean.
		long[] sum = new long[nBands];
		long[] sumSq = new long[nBands];
		int length = 2*w + 1;
		double f = 1.0 / (length * length);
		double varianceMax = 0.0;
		if (null != pm) pm.setMaximum(height-w);
		// The first pass only finds the largest variance over all bands and interior pixels; the
		// second pass recomputes each window and scales it by that maximum.
		for (int y=w; y<height-w; ++y) {
			if (null != pm) {
				pm.setProgress(y); 
				if (pm.isCanceled()) {
					pm.close();
					return;
				}
			}
			// Only windows that lie fully inside the image are evaluated; a border w pixels wide
			// stays zero in the output.
			for (int x=w; x<width-w; ++x) {
				for (int b=0; b<nBands; ++b) {
					sum[b] = 0L;
					sumSq[b] = 0L;
				}
				for (int yy=y-w; yy<=y+w; ++yy) {
					int wYY = width * yy;
					for (int xx=x-w; xx<=x+w; ++xx) {
						for (int b=0; b<nBands; ++b) {
							long pixel = data[b][xx+wYY];
							sum[b] += pixel;
							sumSq[b] += pixel*pixel;
						}
					}
				}
				for (int b=0; b<nBands; ++b) {
					double mean = f * sum[b];
					double variance = f*sumSq[b] - mean*mean;
					if (variance > varianceMax) varianceMax = variance;
				}
			}
		}
		int desiredMax = 1000000;
		// Scaling puts the largest variance at 1,000,000: a maximum of 2500 gives a multiplier of
		// 400, so a variance of 100 becomes 40,000.
		double multiplier = desiredMax / varianceMax; // scaling factor
		int min = (int) (multiplier * varianceMax);
		int max = min;
		for (int y=w; y<height-w; ++y) {
			// The progress monitor starts again from the beginning for the second pass, with the
			// same maximum.
			if (null != pm) {
				pm.setProgress(y); 
				if (pm.isCanceled()) {
					pm.close();
					return;
				}
			}
			int yBit = width * y;
			for (int x=w; x<width-w; ++x) {
				int index = x + yBit;
				for (int b=0; b<nBands; ++b) {
					sum[b] = 0L;
					sumSq[b] = 0L;
				}
				for (int yy=y-w; yy<=y+w; ++yy) {
					int wYY = width * yy;
					for (int xx=x-w; xx<=x+w; ++xx) {
						for (int b=0; b<nBands; ++b) {
							long pixel = data[b][xx+wYY];
							sum[b] += pixel;
							sumSq[b] += pixel*pixel;
						}
					}
				}
				for (int b=0; b<nBands; ++b) {
					double mean = f * sum[b];
					double variance = f*sumSq[b] - mean*mean;
					int v = (int) (multiplier * variance);
					// Results are capped at desiredMax, and a negative variance from
					// floating-point rounding becomes 0.
					if (v >= desiredMax) v = desiredMax;
					else if (variance < 0) v = 0;
					da[b][index] = v;
					if (v < min) min = v;
					else if (v > max) max = v;
				}
			}
		}
		if (null != pm) pm.close();
		if (min == max) ++max;
		extremes = new RangeInt(min, max);
		data = da;
		tim.stop();
	}
}
