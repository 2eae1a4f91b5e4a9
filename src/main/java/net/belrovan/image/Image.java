package net.belrovan.image;

import java.awt.Color;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.List;

import javax.swing.ProgressMonitor;

import net.belrovan.Angle;

/**  
 *  This interface defines the methods that classes implementing
 *  Image must provide.
 *  <p>
 *  An Image consists of pixels with one or more bands. Each band has its
 *  own level for each pixel; a colour image has three bands.
 *  Pixel levels can be read and written as int or as double arrays.
 */  
public interface Image {
	
	/**
	 * Adds given Image.
	 * Images must be the same size and should have matching bands.
	 * @param i  The second image to add. Does not change that image.
	 */
	public void add(Image i) throws IncompatibleImageException;
	
	
	/**
	 *	Adds to this image.
	 */
	public void add(BufferedImage im) throws IncompatibleImageException;

	
	/**  
	 *  Returns pixel values with the given delta added.
	 */
	public int[] addPixel(int x, int y, int[] delta);

	
	/**
	 *  Adds the given image, scaled by the given proportion, to this one.
	 *  @param	i	Image to be added.
	 */
	public void addProportion(Image i, double prop, double propIm)
	   throws IncompatibleImageException;
	
	
	/**
	 *	Adds to this image, translated by tx, ty.
	 */
	public void addTranslated(BufferedImage im, int tx, int ty)
      throws IncompatibleImageException;

   
	/**
	 *	Adds to this image, translated by tx, ty.
	 */
	public void addTranslated(BufferedImage im, double tx, double ty)
      throws IncompatibleImageException;

	
	/**
	 * Applies given curve to pixels.
	 */
	public void applyCurve(List<Point> curve);
	
	
	/**
	 *  Removes border of zeros. 
	 */
	public void autoCrop();
	
	
	/**
	 *  Stretches levels.
	 */
	public void autoStretch(boolean preserveBalance);
   
	
	/**
	 *  Stretches levels.
	 */
	public void autoStretch(boolean preserveBalance, Point topLeft, Point bottomRight);
   
	
	/**
	 *  Does automatic thresholding.
	 */
	ByteMask autoThreshold();
	
	
	/**
	 *  Averages the image vertically.
	 */
	void averageVertically();
	
	
	/**
	 *  Averages the image vertically over the given rows.
	 */
	void averageVertically(int y1, int y2);


	/**
	 * Applies blurring by separated Gaussian filter.
	 * @param widthX  Width of the filter along x; widthY, along y.
	 */
   public void blurGaussian(final int widthX, final int widthY, ProgressMonitor pm);
   

	/**
	 * Creates a copy of this image.
	 * @return  A new Image object with the same data as this one.
	 */
	public Image clone();

	
	/**
	 *  Converts data to 8 bpc and returns as new image.
	 */
	public Image convertToImage8();
	
	
	/**
	 *  Converts data to 16 bpc and returns as new image.
	 */
	public Image convertToImage16();
	
	
	/**
	 *  Converts data to 32 bpc and returns as new image.
	 */
	public Image convertToImage32();
	
	
	/**
	 *  Converts data to 64 bpc and returns as new image.
	 */
	public Image convertToImage64();
	
	
	/**
	 * Converts colour image to mono. The new data replaces the old.
	 */
	public void convertToMonochrome();
	
	
	/**
	 * Converts colour image to mono. The new data replaces the old.
	 * @param weights  The weights, one for each channel.
	 */
	public void convertToMonochrome(double... weights);
	
	
	/**
	 * Convolves each band with the given kernel.
	 * @param k   The kernel.
	 * @param pm  Progress monitor.
	 */
	public void convolve(Kernel k, ProgressMonitor pm);
   
	
	/**  
	 * Applies separable convolution filters, one along lines and one along columns.
	 */
	public void convolve(double[] kernelLine1D, double[] kernelCol1D, ProgressMonitor pm);
   				
	
	/**  
	 * Removes background levels.
	 */
	public void correctBackground(double scaling, int nBoxes);
	
	
	/**
	 * Crops within given corners.
	 * @param start      Coordinates of one corner (inclusive)
	 * @param end        Coordinates of the other corner (inclusive)
	 */
	public void crop(Point start, Point end);
	
	
	/**  
	 *  Deconvolves using the given point spread function.
    *  @param psf  The point spread function.
    *  @param nRepeats  The number of iterations.
	 */
	public void deconvolve(Kernel psf, int nRepeats, double gamma,
            ProgressMonitor pm);
   			
	
	/**
	 *  Frees up resources associated with an image.
	 */
	public void dispose();
   
	
	/**
	 *  Divides by the given value.
	 */
	public void divide(int v);
	
	
	/**  
	 *  Corrects for uneven brightness across the field of view.
	 *  @param flatField	The flat field image.
	 */
	public void divideByFlatField(Image flatField);
	
	
	/**
	 * Draws a rim of the given colour.
	 * @param width    Thickness of rim in pixels.
	 */
	public void drawRim(int width, Color col);

   
	/**
	 *  Resizes the image to fit within maxX x maxY.
	 */
	public void fit(int maxX, int maxY);
	
	
	/**
	 *  Flips left-to-right.
	 */
	public void flipHorizontal();
   

	/**
	 *  Flips top-to-bottom.
	 */
	public void flipVertical();
   
   
	/**
	 * @return  The calibration of this image.
	 */
	public Calibration getCalibration();
	
	
	/**
	 *  @return  Bits per channel.
	 */
	public int getBitsPerChannel();

	
	/**
	 *  @return   Bytes per channel.
	 */
	public int getBytesPerChannel();

   
	/**
	 * Returns the complete range over all channels as integer values.
	 * The actual range may be determined by a call to {@link #getRangeByRescanning()}.
	 * @return  The range as integers.
	 */
	public RangeInt getRange();

	
	/**
	 * Returns the complete range over all channels as floating point values.
	 * The actual range may be determined by a call to 
    * {@link #getRangeByRescanningDouble()}.
	 * @return  The range as doubles.
	 */
	public RangeDouble getRangeDouble();

	
	/**
	 * @return  The range over all channels, found by rescanning the pixels.
	 */
	public RangeInt getRangeByRescanning();
	
	
	/**
	 * @return  The range over all channels, found by rescanning the pixels.
	 */
	public RangeDouble getRangeByRescanningDouble();
	
	/**
	 * @return  The range of pixel values of each channel, as integers.
	 */
   public RangeInt[] getChannelRanges();
		
		
	/**
	 * @return  The range of pixel values of each channel, as doubles.
	 */
   public RangeDouble[] getChannelRangesDouble();
   
   
	/**
	 *  @return  A string identifying the image type.
	 */
	public String getImageTypeAsString();

   
	/**
	 * @return  Maximum level value of pixels for this instance.
	 */
	public int getMaxLevel();
	
	
	/**
	 * @return  The metadata of this image.
	 */
	public Metadata getMetadata();

	
	/**
	 *	Returns the number of colour bands.
	 */
	public int getNBands();

	
	/**
	 * Returns the width of the image in pixels.
	 */
	public int getWidth();

	/**
	 * @return  The full file path and name.
	 */
	public String getFilePath();
   
	
	/**
	 * Returns the height of the image in pixels.
	 */
	public int getHeight();

	
	/**
	 * Returns a gnomonic projection of this image.
	 */
	public Image gnomonicProjection(int radius, double xSpan, double ySpan);

	
	/**
	 * Returns an inverse gnomonic projection of this image.
	 */
	public Image inverseGnomonicProjection(int radius, double xSpan, double ySpan);

	
	/**  
	 *  @return The exposure value.
	 */
	public double getEv();

	
	/**  
	 *  Sets the exposure value.
	 *  @return  True if it was set.
	 */
	public boolean setEv();
	
	
	/**  
	 *  Sets the full file path and name.
	 */
	public void setFilePath(String filePath);
   
	
	/**
	 *  Sets the calibration of this image.
	 */
	public void setCalibration(Calibration calibration);
	
	
	/**
	 *  Sets the metadata of this image.
	 */
	public void setMetadata(Metadata metadata);
	
	
	/**
	 *  Sets the data of this image from the given BufferedImage.
	 */
	public void set(BufferedImage im) throws IncompatibleImageException;
	
	
	/**
	 * Returns all channels' levels of pixel at given position.
	 */
	public int[] getPixel(int x, int y);

	
	/**
	 * Returns all channels' levels of pixel at given position as doubles.
	 */
	public double[] getPixelDouble(int x, int y);

	
	/**  
	 * Sets the levels of pixel at given position.
	 */
	public void setPixel(int x, int y, int[] val);

	
	/**  
	 * Sets the levels of pixel at given position from doubles.
	 */
	public void setPixelDouble(int x, int y, double[] val);

	
	/**  
	 * Sets the level of the indicated band of the pixel at given position.
	 */
	public void setPixel(int x, int y, int band, int val);
   
	
	/**  
	 * Sets the level of the indicated band of the pixel at given position from a double.
	 */
	public void setPixelDouble(int x, int y, int band, double val);

	
	/**
	 * Returns pixel levels interpolated at the given position.
	 */
	public int[] getPixelInterpolated(double x, double y);
	
	
	/**
	 * Returns pixel levels interpolated at the given position, as doubles.
	 */
	public double[] getPixelDoubleInterpolated(double x, double y);
	
	
	/**
	 * Performs a mean filter operation on the image.
	 * @param distance  Search radius in pixels.
	 * @param pm  Progress monitor.
	 */
	public void meanFilter(int distance, ProgressMonitor pm);
	
	
	/**
	 * Performs a median filter operation on the image.
	 * @param distance  Search radius in pixels.
	 * @param pm  Progress monitor.
	 */
	public void medianFilter(int distance, ProgressMonitor pm);	
	
	
	/**
	 * Performs a rank filter operation on the image.
	 * @param distance  Search radius in pixels.
	 * @param pm  Progress monitor.
	 */
   public void rankFilter(int distance, ProgressMonitor pm);
   
			
	/**
	 * Performs a <strong>nearest extreme</strong> filter operation on the image.
	 * @param distance  Search radius in pixels.
	 * @param pm  Progress monitor.
	 */
	public void nearestExtremeFilter(int distance, ProgressMonitor pm);

   
	/**
	 * Performs a variance filter operation on the image.
	 * @param distance  Search radius in pixels.
	 * @param pm  Progress monitor.
	 */
	public void varianceFilter(int distance, ProgressMonitor pm);

   
	/**  
	 *  Inverts data per channel.
	 */
	public void invert();
   
   
	/**
	 *  @return  True if raw.
	 */
	public boolean isRaw();
	
	
	/**
	 * Keeps only those pixels in this image that differ from the given image.
	 */
	public void keepOnlyDifferingPixels(Image master, int threshold);

	
	/**
	 *  Multiplies by the given factor.
	 */
	public void multiply(double f);
	
	
	/**
	 *  Multiplies pixel by pixel by the given image.
	 */
	public void multiply(Image i);
	
	
	/**
	 *  Multiplies pixel by pixel by the given image.
	 */
	public void multiply(Image i, double a, double b);
	
	
	/**
	 *  Neutralises the background colour.
	 */
	public void neutraliseBackground();
	
	
	/**
	 * Subtracts given image pixel by pixel.
	 * @param	i	Image to be subtracted.
	 */
	public void subtract(Image i) throws IncompatibleImageException;
	
   
	/**
	* Subtracts given image pixel by pixel.
	* @param	i	Image to be subtracted.
	*/
	public void subtractToZero(Image i) throws IncompatibleImageException;
   
	
	/**
	 *  Swaps quadrants.
	 */
	public void swapQuadrants();
	
	
	/**
	 *	Returns binary mask made with the given threshold.
	 */
	public ByteMask threshold(Threshold th);
	
	
	/**
	 * Translates by the given amounts.
	 * @param tx   The x shift
	 * @param ty   The y shift
	 */
	public void translate(int tx, int ty);
	
	
	/**
	 * Translates by the given amounts.
	 * @param tx   The x shift
	 * @param ty   The y shift
	 */
	public void translate(double tx, double ty);
	
	
	/**
	 * Rotates by the given angle.
	 */
	public void rotate(double degrees);
   
		
	/**
	 * Rotates by the given angle.
	 */
	public void rotate(Angle angle);
   
   
	/**
	 * Rotates by 90 degrees.
	 */
	public Image rotate90();
	
	/**
	 * Rotates by 180 degrees.
	 */
	public Image rotate180();
	
	/**
	 * Rotates by 270 degrees.
	 */
	public Image rotate270();
	
	
	/**
	 * Adjusts saturation by the given amount.
	 */
	public void saturate(int amount);
	
	
	/**
	 * Plots response curves for the given exposures.
	 * @param exposures	The exposures to plot.
	 * @return The plot as a new image.
	 */
	public Image plotResponseCurve(List<Image> exposures);
   
   
	/**
	 *  Scales by the given factor.
	 */
	public void scale(double f, boolean interpolate);
     
   
	/**
	 * Scales by the given factor around the given point.
	 * @param anchor Point to scale around.
	 */
	public void scale(double f, boolean interpolate, Point anchor);
   
   
	/**  
	 *  Saves the image to given file path.
    *  @param filePath  The disk file path, complete with name and extension.
	 */
	public void save(String filePath);
	
	
	/**  
	 *  Saves the image to given file path using given level range.
    *  @param filePath  The disk file path, complete with name and extension.
    *  @param range     The integer range of image levels to use.
	 */
	public void save(String filePath, RangeInt range);
	
	
	/**  
	 *  Saves the image to given file path using given level range.
    *  @param filePath  The disk file path, complete with name and extension.
    *  @param range     The floating point range of image levels to use.
	 */
	public void save(String filePath, RangeDouble range);
	
	
	/**  
	 *  Saves the image to given file path as FITS.
    *  @param filePath  The disk file path, complete with name and extension.
	 */
	public void saveAsFITS(String filePath);
	
	
	/**  
	 *  Applies a reference image's colour to this one.
	 *  @param intensity    The mono source layer.
    *  @param colour       Image containing the required colour.
	 */
	public void reapplyColour(Image intensity, Image colour);
	
	
	/**
	 *  Replaces pixels of this image by brighter ones from the given image.
	 */
	public void replaceBrighterPixels(Image source);
	
	
	/**
	 *  Splits the image into one image per channel.
	 */
	public Image[] splitChannels();
	
	
	/**
	 *  Splits the image into intensity images.
	 */
	public Image[] splitIntensity();
	
	
	/**  
	 *  Returns a multi-line summary of this image.
	 *  @param delimiter  Text placed at the end of each line.
	 */
	public String toFoldedString(String delimiter);   
   
	
	/**
	 * Returns a string summary of this image.
	 */
	@Override
	public String toString();
   
	
	/**
	 * Shows information about this image.
	 */
	public void showInfo();

	
	/**
	 * Scales down to a maximum size for display only on screen.
	 */
   public BufferedImage scaleDownForDisplay(final int scaleFactor);
   
}
