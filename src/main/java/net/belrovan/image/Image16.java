package net.belrovan.image;

import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.Serializable;

import net.belrovan.Util;

/**
 * A 16-bit-per-channel image backed by a BufferedImage with unsigned short samples. The raw flag
 * is carried as given; nothing here acts on it.
 */
public class Image16 extends Image8or16Base implements Image, Cloneable, Serializable {

	private boolean raw = false;

	    @Override
	public boolean isRaw() {
		return raw;
	    }

	public void setRaw(boolean raw) {
		this.raw = raw;
	    }

	// Constructors --------------------------------------------------------------------------------------------------------------------------------

	public Image16(int width, int height, int nBands) {
		this(width, height, nBands, false);
	    } // Image16(width, height, nBands)

	public Image16(int width, int height, int nBands, boolean initialiseToZero) {
		this(width, height, nBands, initialiseToZero, false);
	    } // Image16(width, height, nBands, initialiseToZero)

	public Image16(int width, int height, int nBands, boolean initialiseToZero, boolean raw) {

		// Any non-positive dimension only produces a warning. In that case bim, calibration,
		// metadata and the zero pixels all stay unset.
		if (0 < width && 0 < height && 0 < nBands) {
		    bim = create16BitImage(width, height, nBands);
		    this.raw = raw;
		    setCalibration(new Calibration());
		    setFilePath("New image");
		    setMetadata(new Metadata());

		    // The zero pixels take the bands of the created image, which has three for two asked.
		    if (null != bim)
			nBands = getNBands(bim);
		    zeroPxInt = new int[nBands];
		    zeroPxDouble = new double[nBands];
		    for (int i = 0; i < nBands; i++) {
			zeroPxInt[i] = 0;
			zeroPxDouble[i] = 0.0;
		    }

		    // bim is null when create16BitImage refused for lack of memory, so zeroing is skipped.
		    // Calibration and metadata are still set.
		    if ((null != bim) && initialiseToZero) {
			WritableRaster wr = bim.getRaster();
			for (int y = 0; y < wr.getHeight(); y++) {
			    for (int x = 0; x < wr.getWidth(); x++) {
				wr.setPixel(x, y, zeroPxInt);
			    }
			}
		    }
		} else
		    Util.warning("Error", "Cannot create an image " + width + "x" + height + "x" + nBands + "x16");
	    } // Image16(width, height, nBands, initialiseToZero, raw)

	    /**
	     * Create from a copy of a BufferedImage e.g. loaded by ImageIO.
	     * 
	     * @param bufferedImage a BufferedImage
	     * @throws IncompatibleImageException if the image cannot be used
	     */
	public Image16(BufferedImage bufferedImage)
	    throws IncompatibleImageException {
		this(bufferedImage, false);
	    } // Image16(bufferedImage)

	    /**
	     * Create from a copy of a BufferedImage e.g. loaded by ImageIO.
	     * 
	     * @param bufferedImage a BufferedImage
	     * @param raw           whether the image is to be flagged as raw
	     * @throws IncompatibleImageException if the image cannot be used
	     */
	public Image16(BufferedImage bufferedImage, boolean raw)
	    throws IncompatibleImageException {
		Raster raster = bufferedImage.getRaster();
		// The pixels are copied into a fresh raster so this image never shares sample data with
		// the source. The source's colour model and alpha premultiplication are kept.
		WritableRaster wRaster = raster.createCompatibleWritableRaster();
		bufferedImage.copyData(wRaster);
		this.bim = new BufferedImage(bufferedImage.getColorModel(), wRaster, bufferedImage.isAlphaPremultiplied(), null);
		this.raw = raw;
		setCalibration(new Calibration());
		setFilePath("New image");
		setMetadata(new Metadata());
		// The zero pixels are sized from the source's band count, not from any requested count.
		int nBands = getNBands(bufferedImage);

		// Initialise zero pixel
		zeroPxInt = new int[nBands];
		zeroPxDouble = new double[nBands];
		for (int i = 0; i < nBands; i++) {
		    zeroPxInt[i] = 0;
		    zeroPxDouble[i] = 0.0;
		}
	    } // Image16(bufferedImage, raw)

	    // end Constructors ----------------------------------------------------------------------------------------------------------------------------

	private BufferedImage create16BitImage(int w, int h, int nBands) {

		// Stays null on failure. Callers must test for null rather than catch an exception.
		BufferedImage bim = null;

		// Ensure we have enough memory
		long extra = 500000;
		long lFree = Runtime.getRuntime().freeMemory();
		// The estimate is 6 bytes per sample, three times the 2 bytes a ushort takes. For example,
		// 1000x1000x3 needs 18,000,000 bytes, plus the 500,000 margin.
		long needed = 6L * w * h * nBands;
		// freeMemory is the currently free heap, not the maximum the JVM could grow to, so this
		// can refuse an image that would fit after heap growth.
		if (needed + extra < lFree) {
		    try {
			// One band uses grey. Every other band count uses linear RGB, with its three bands.
			ColorSpace colourSpace = ColorSpace.getInstance(ColorSpace.CS_LINEAR_RGB);
			if (1 == nBands)
			    colourSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);

			int[] bits = new int[colourSpace.getNumComponents()];
			for (int i = 0; i < bits.length; i++)
			    bits[i] = 16;
			ColorModel colourModel = new ComponentColorModel(colourSpace, bits, false, false, Transparency.OPAQUE,
				DataBuffer.TYPE_USHORT);
			WritableRaster raster = colourModel.createCompatibleWritableRaster(w, h);

			bim = new BufferedImage(colourModel, raster, false, null);
		    } catch (OutOfMemoryError e) {
			bim = null;
		    }
		}

		if (null == bim) {
		    StringBuilder sb = new StringBuilder();
		    sb.append("Cannot create image because it\n");
		    sb.append("would require ");
		    // Free memory as a percentage. For example, needing 2,000,000 with 1,000,000 free
		    // shows 200%. After an out-of-memory error it can show less than 100.
		    sb.append(100L * (needed + extra) / lFree);
		    sb.append("% of available memory.\n");
		    sb.append("You might do one of the following:\n");
		    sb.append(" - Geometry/Crop\n");
		    sb.append(" - Geometry/Scale (down)\n");
		    sb.append("and then try again.");
		    Util.warning("Not enough memory", sb.toString());
		}

		return bim;
	    } // create16BitImage(w, h, nBands)

	@Override
	public void add(Image image)
	    throws IncompatibleImageException {
		// Only another Image16 can be added. Other depths throw rather than being rescaled.
		if (image instanceof Image16)
		    add(((Image16) image).getBufferedImage());
		else
		    throw new IncompatibleImageException("Cannot add " + image.getBitsPerChannel() + "-bit image into 16-bit one");
	    } // add(image)

	@Override
	public Image clone() {
		try {
		    return new Image16(this.bim);
		} catch (IncompatibleImageException e) {
		Util.logWarning("Could not clone Image16");
		    return null;
		}
	    } // clone()

	    /**
	     * Convert to 8-bit image, scaling so that the top of the range reaches 255.
	     */
	@Override
	public Image8 convertToImage8() {

		Timer timer = new Timer("Image16.convertToImage8", this);

		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();
		Image8 image8 = new Image8(w, h, nBands, false, false);

		RangeInt range = getRange();
		// This scales so that range.high maps to 255, with fractions truncated. For example, high
		// = 4095 gives factor ≈ 0.0623, so 4095 → 255 and 2048 → 127.
		double factor = 255.0 / range.high;

		int n = 0;
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int[] px = getPixel(x, y);
			for (int b = 0; b < nBands; b++)
			    px[b] = (int) (factor * px[b]);
			image8.setPixel(x, y, px);
			n++;
		    }
		}

		// Copy calibration, filepath and metadata
		image8.setCalibration(getCalibration());
		image8.setFilePath(getFilePath());
		// The converted image gets its own copy of the metadata, without this image's TIFF fields.
		image8.setMetadata(getMetadata().copyWithoutTiffFields());

		timer.stop();
		return image8;
	    } // convertToImage8()

	@Override
	public Image16 convertToImage16() {
		// Returns this same instance, so changes to the result change this image.
		return this;
	    } // convertToImage16()

	@Override
	public Image32 convertToImage32() {

		Timer timer = new Timer("Image16.convertToImage32", this);

		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();

		Image32 image32 = new Image32(w, h, nBands);

		int n = 0;
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int[] px16 = getPixel(x, y);
			// Sample values pass through unscaled, unlike the 8-bit conversion.
			image32.setPixel(x, y, px16);
			n++;
		    }
		}
		// This must run after every pixel is written so the range reflects the copied values
		// rather than the initial zeros.
		image32.getRangeByRescanning();

		// Copy calibration, filepath and metadata
		image32.setCalibration(getCalibration());
		image32.setFilePath(getFilePath());
		image32.setMetadata(getMetadata().copyWithoutTiffFields());

		timer.stop();
		return image32;
	    } // convertToImage32()

	@Override
	public Image64 convertToImage64() {
		// Goes through 32-bit, so the 64-bit result carries the same unscaled values.
		Image32 img32 = convertToImage32();
		return img32.convertToImage64();
	    } // convertToImage64()

	    /**
	     * Bytes per channel for this object.
	     * 
	     * @return number of bytes per channel
	     */
	@Override
	public int getBytesPerChannel() {
		return 2;
	    } // getBytesPerChannel()

	@Override
	public Image gnomonicProjection(int radius, double xSpan, double ySpan) {
		try {
		    // The projected BufferedImage is copied again by the constructor. On failure null is
		    // returned, not thrown.
		    return new Image16(gnomonicProjection(this.bim, radius, xSpan, ySpan));
		} catch (IncompatibleImageException e) {
		    Util.logWarning(e.toString());
		    return null;
		}
	    } // gnomonicProjection(radius, xSpan, ySpan)

	@Override
	public Image inverseGnomonicProjection(int radius, double xSpan, double ySpan) {
		try {
		    return new Image16(inverseGnomonicProjection(this.bim, radius, xSpan, ySpan));
		} catch (IncompatibleImageException e) {
		    Util.logWarning(e.toString());
		    return null;
		}
	    } // inverseGnomonicProjection(radius, xSpan, ySpan)

	    /**
	     * Split image into single-channel versions.
	     * 
	     * @return array of single-channel images, with length equal to the number of bands
	     */
	@Override
	public Image[] splitChannels() {

		Timer timer = new Timer("Image16.splitChannels", this);

		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();

		// Each channel becomes a one-band 16-bit grey image of the same size.
		Image16[] image16 = new Image16[nBands];
		for (int b = 0; b < nBands; b++)
		    image16[b] = new Image16(w, h, 1);

		int[] px16 = new int[1];
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int[] px = getPixel(x, y);
			for (int b = 0; b < nBands; b++) {
			    px16[0] = px[b];
			    image16[b].setPixel(x, y, px16);
			}
		    }
		}

		timer.stop();
		return image16;
	    } // splitChannels()

} // class Image16
