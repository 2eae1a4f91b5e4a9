package net.belrovan.image;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.Serializable;

import net.belrovan.Util;

/**
 * An 8-bit-per-channel image. A single band uses TYPE_BYTE_GRAY; any other band count uses the
 * three-band TYPE_3BYTE_BGR.
 */
public class Image8 extends Image8or16Base implements Image, Cloneable, Serializable {

	private static GraphicsConfiguration graphicsConfig = null;
	public static GraphicsConfiguration getGraphicsConfiguration() { return graphicsConfig; } // getGraphicsConfiguration()

	static {
	    // This runs at class load. Under a headless JVM, getDefaultScreenDevice throws
	    // HeadlessException, so the class cannot be initialised there.
	    graphicsConfig = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	} // static initialiser

	private static final int DEFAULT_COLOUR_IMAGE_TYPE = BufferedImage.TYPE_3BYTE_BGR;
	private static final int DEFAULT_MONO_IMAGE_TYPE = BufferedImage.TYPE_BYTE_GRAY;

	// Constructors --------------------------------------------------------------------------------------------------------------------------------

	public Image8(int width, int height, int nBands) {
		this(width, height, nBands, false, false);
	    } // Image8(width, height, nBands)

	public Image8(int width, int height, int nBands, boolean initialiseToZero, boolean noColorModel) {

		if (0 < width && 0 < height && 0 < nBands) {
		    // With noColorModel, the layout follows the default screen configuration and nBands
		    // does not affect it.
		    if (noColorModel)
			bim = Image8.getGraphicsConfiguration().createCompatibleImage(width, height);
		    else {
			if (1 == nBands)
			    bim = new BufferedImage(width, height, DEFAULT_MONO_IMAGE_TYPE);
			else
			    bim = new BufferedImage(width, height, DEFAULT_COLOUR_IMAGE_TYPE);
		    }

		    setCalibration(new Calibration());
		    setFilePath("New image");
		    setMetadata(new Metadata());

		    // The zero pixels take the bands of the created image: three for two asked, or the
		    // screen's with noColorModel.
		    nBands = getNBands(bim);
		    zeroPxInt = new int[nBands];
		    zeroPxDouble = new double[nBands];
		    for (int i = 0; i < nBands; i++) {
			zeroPxInt[i] = 0;
			zeroPxDouble[i] = 0.0;
		    }

		    // Skipped when no BufferedImage was created.
		    if ((null != bim) && initialiseToZero) {
			WritableRaster wr = bim.getRaster();
			for (int y = 0; y < wr.getHeight(); y++) {
			    for (int x = 0; x < wr.getWidth(); x++) {
				wr.setPixel(x, y, zeroPxInt);
			    }
			}
		    }
		} else
		    Util.warning("Error", "Cannot create an image " + width + "x" + height + "x" + nBands + "x8");
	    } // Image8(width, height, nBands, initialiseToZero, noColorModel)

	    /**
	     * Create an Image8 from a BufferedImage e.g. loaded by ImageIO.
	     * 
	     * @param bim BufferedImage with a colour model
	     * @throws IncompatibleImageException if the BufferedImage cannot be set into this image
	     */
	public Image8(BufferedImage bim)
	    throws IncompatibleImageException {
		// The size and band count come from the source. If the source has a non-positive
		// dimension, this.bim stays null and the copy below is skipped.
		this(bim.getWidth(), bim.getHeight(), bim.getSampleModel().getNumBands());

		// Populate bim
		if (null != this.bim)
		    set(bim);
	    } // Image8(bim)

	    // end Constructors ----------------------------------------------------------------------------------------------------------------------------

	    /**
	     * Add another 8-bit image to this one.
	     * 
	     * @param otherImage Image to add to this one
	     * @throws IncompatibleImageException if the other image is not 8-bit
	     */
	@Override
	public void add(Image otherImage)
	    throws IncompatibleImageException {

		// Only another Image8 can be added. Other depths throw rather than being rescaled.
		if (otherImage instanceof Image8)
		    add(((Image8) otherImage).getBufferedImage());
		else
		    throw new IncompatibleImageException("Cannot add " + otherImage.getBitsPerChannel() + "-bit image into 8-bit one");
	    } // add(otherImage)

	@Override
	public Image clone() {
		try {
		    // This builds a new BufferedImage and copies the pixels in through set, so the clone
		    // does not share sample data.
		    return new Image8(this.bim);
		} catch (IncompatibleImageException e) {
		Util.logWarning("Could not clone Image8");
		    return null;
		}
	    } // clone()

	@Override
	public Image8 convertToImage8() {
		// Returns this same instance, so changes to the result change this image.
		return this;
	    } // convertToImage8()

	@Override
	public Image16 convertToImage16() {

		Timer timer = new Timer("Image8.convertToImage16", this);

		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();

		Image16 image16 = new Image16(w, h, nBands);

		// 255 × 257 = 65535, so the full 8-bit range maps exactly onto the full 16-bit range. For
		// example, 128 → 32896 and 0 → 0.
		double factor = 257.0;

		int n = 0;
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int[] px8 = getPixel(x, y);
			for (int b = 0; b < nBands; b++)
			    px8[b] = (int) (factor * px8[b]);
			image16.setPixel(x, y, px8);
			n++;
		    }
		}

		// Copy calibration, filepath and metadata
		image16.setCalibration(getCalibration());
		image16.setFilePath(getFilePath());
		// The converted image gets its own copy of the metadata, without this image's TIFF fields.
		image16.setMetadata(getMetadata().copyWithoutTiffFields());

		timer.stop();
		return image16;
	    } // convertToImage16()

	@Override
	public Image32 convertToImage32() {
		// Goes through 16-bit, so values are multiplied by 257 before reaching 32-bit.
		Image16 img16 = convertToImage16();
		return img16.convertToImage32();
	    } // convertToImage32()

	@Override
	public Image64 convertToImage64() {
		Image32 image32 = convertToImage32();
		return image32.convertToImage64();
	    } // convertToImage64()

	@Override
	public int getBytesPerChannel() {
		return 1;
	    } // getBytesPerChannel()

	@Override
	public boolean isRaw() {
		// 8-bit images are never flagged raw.
		return false;
	    } // isRaw()

	@Override
	public Image gnomonicProjection(int radius, double xSpan, double ySpan) {
		try {
		    return new Image8(gnomonicProjection(this.bim, radius, xSpan, ySpan));
		} catch (IncompatibleImageException e) {
		    Util.logWarning(e.toString());
		    return null;
		}
	    } // gnomonicProjection(radius, xSpan, ySpan)

	@Override
	public Image inverseGnomonicProjection(int radius, double xSpan, double ySpan) {
		try {
		    return new Image8(inverseGnomonicProjection(this.bim, radius, xSpan, ySpan));
		} catch (IncompatibleImageException e) {
		    Util.logWarning(e.toString());
		    return null;
		}
	    } // inverseGnomonicProjection(radius, xSpan, ySpan)

	    /**
	     * Split this image into its single-channel versions.
	     * 
	     * @return an array of single-channel images, each equivalent to one band of this
	     *         one
	     */
	@Override
	public Image[] splitChannels() {

		Timer timer = new Timer("Image8.splitChannels", this);

		int w = getWidth();
		int h = getHeight();
		int nBands = getNBands();

		Image8[] image8 = new Image8[nBands];
		// Each channel becomes a one-band TYPE_BYTE_GRAY image of the same size.
		for (int b = 0; b < nBands; b++)
		    image8[b] = new Image8(w, h, 1);

		int[] px8 = new int[1];
		for (int y = 0; y < h; y++) {
		    for (int x = 0; x < w; x++) {
			int[] px = getPixel(x, y);
			for (int b = 0; b < nBands; b++) {
			    px8[0] = px[b];
			    image8[b].setPixel(x, y, px8);
			}
		    }
		}

		timer.stop();
		return image8;
	    } // splitChannels()

} // class Image8
