package net.belrovan.image;

import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.util.List;

import net.belrovan.Angle;
import net.belrovan.Util;

/**
 * Provides a base class for all image-handling classes.
 * Images are created by {@link #createImage(int, int, int, int, boolean, boolean)}
 * as {@code Image8}, {@code Image16}, {@code Image32} or {@code Image64}
 * according to the number of bits per channel.
 */
public abstract class ImageBase implements Comparable<ImageBase>
   {
   // Define a field for saving image-range information
   private Calibration calibration = new Calibration ();

   // Store the name of the file from which any loaded image
   // was read. 
   private String filePath;

   // Define a static GraphicsConfiguration variable so we can get
   // device-dependent graphics configuration information
   // using getGraphicsConfiguration ()
   private static GraphicsConfiguration graphicsConfig = null;
   /**
    * Runs once when the class is loaded, so every image shares the one configuration that
    * getGraphicsConfiguration returns.
    */
   static
      {
      // Looked up once for the default screen device
      graphicsConfig = GraphicsEnvironment.getLocalGraphicsEnvironment
         ().getDefaultScreenDevice ().getDefaultConfiguration ();
      }

  
   /**
    * Define a field to hold the Image's metadata.
    */
   protected Metadata metadata;

   /**
    * Gets the image's {@link Calibration Calibration} object.
    *
    * @return An {@link Calibration Calibration} object
    */
   public Calibration getCalibration ()
      { return calibration; }

   /**
    * Sets the image's {@link Calibration Calibration} object to a copy
    * of the one given.
    *
    * @param calibration An {@link Calibration Calibration} object
    */
   public void setCalibration (Calibration calibration)
      { this.calibration = new Calibration (calibration); }


   /** Gets the file path of an image loaded from a disk file.
    * An {@code Image} object not loaded from a file merely has
    * a {@code null} path.
    *
    * @return A {@link String String} containing the file's
    *    path, or {@code null} if no file has been set.
    */
   public String getFilePath ()
      { return (filePath); }


   /**
    * Stores the path as given, and null is allowed. ImageLoader sets it after building an image
    * from a file.
    */
   public void setFilePath (String filePath)
      { this.filePath = filePath; }


   /**
    * Gets the graphics configuration of the default screen device.
    *
    * @return A {@link GraphicsConfiguration GraphicsConfiguration}
    *     object for the default screen device.
    */
   public static GraphicsConfiguration getGraphicsConfiguration ()
      { return (graphicsConfig); }

   /**
    * Gets the image's metadata.
    *
    * @return The {@link Metadata Metadata} object, or {@code null} if none set
    */
   public Metadata getMetadata ()
      { return (metadata); }
   /**
    * Keeps the reference given, unlike setCalibration, which copies. Later changes to the Metadata
    * object show through this image.
    */
   public void setMetadata (Metadata metadata)
      { this.metadata = metadata; }

   public abstract int getWidth ();
   public abstract int getHeight ();
   public abstract  int getNBands ();
   public abstract int getBitsPerChannel ();
   /**
    * Callers here change the returned array and hand it back to setPixel, so a subclass must
    * accept that array in setPixel.
    */
   public abstract int[] getPixel (int x, int y);
   public abstract void setPixel (int x, int y, int pixel[]);
   public abstract RangeInt getRange ();
   /**
    * applyCurve uses this after remapping levels, so the stored range follows the new levels.
    */
   protected abstract void setRange (RangeInt range);


   /**
    * Creates a new {@code Image} object of the type matching the
    * number of bits per channel.
    *
    * @param width The image's width
    * @param height The image's height
    * @param nBands The number of bands
    * @param bitsPerChannel The number of bits per channel, which must
    *     be 8, 16, 32 or 64
    *
    * @return A blank {@code Image} object created according 
    *     to the specifications, or {@code null} for any other bit depth
    */
   public static Image createImage (int width, int height, int nBands,
      int bitsPerChannel)
      {
      // Uses integer levels and creates the pixel arrays.
      return createImage (width, height, nBands, bitsPerChannel,
         false, true);
      }

   /**
    * Only Image8 receives createArrays; the 16, 32 and 64-bit constructors here take only the
    * floating flag.
    */
   public static Image createImage (int width, int height, int nBands,
      int bitsPerChannel, boolean floating, boolean createArrays)
      {
      switch (bitsPerChannel)
         {
         case 8:
            return new Image8 (width, height, nBands, floating,
               createArrays);

         case 16:
            return new Image16 (width, height, nBands, floating);

         case 32:
            return new Image32 (width, height, nBands, floating);

         case 64:
            return new Image64 (width, height, nBands, floating);

         // Any other depth gives null, so callers such as recombine check the result before using
         // it.
         default:
            return (null);
         }
      }


   /**
    * Finds whether one pixel is brighter than another.
    *
    * @param pixel An array of 1 or more levels
    * @param other An array of 1 or more levels with which "pixel" is compared
    *
    * @return {@code true} if {@code pixel} is brighter than {@code other}
    *    in every index; {@code false} otherwise
    */
   public boolean pixelBrighter (int pixel[], int other[])
      {
      // Loops over pixel's length, so other must be at least as long. An empty pixel gives true.
      // An equal level in any band gives false.
      for (int x=0; x<pixel.length; ++x)
         {
         if (pixel[x] <= other[x])
            return (false);
         }
      return (true);
      }

   public boolean pixelBrighter (double pixel[], double other[])
      {
      for (int x=0; x<pixel.length; ++x)
         {
         if (pixel[x] <= other[x])
            return (false);
         }
      return (true);
      }


   /**
    * Finds whether the absolute difference between the levels in any pair 
    * of two pixels' levels is greater than a specified threshold.
    *
    * @param pixel An array of 1 or more levels
    * @param other An array of 1 or more levels with which "pixel" is compared
    *
    * @return {@code true} if the difference between the values in at least one
    *     index is greater than threshold.
    */
   public boolean pixelsDiffer (int pixel[], int other[], int threshold)
      {
      // The test is strict, so a threshold of 0 reports any difference at all. An empty pixel
      // gives false.
      for (int x=0; x<pixel.length; ++x)
         {
         if (Math.abs (pixel[x] - other[x]) > threshold)
            return (true);
         }
      return (false);
      }

   public boolean pixelsDiffer (double pixel[], double other[], 
      double threshold)
      {
      for (int x=0; x<pixel.length; ++x)
         {
         if (Math.abs (pixel[x] - other[x]) > threshold)
            return (true);
         }
      return (false);
      }


  /**
    * Applies an input-to-output tone map to the levels of all pixels
    * in the image. A tone map is defined as a list of {@link Point Points}
    * whose x (input) and y (output) values lie on a 0..255 scale and are
    * scaled to the image's range.
    *
    * @param list A list of {@link java.awt.Point} values to define the
    *    tone map; at least two points are needed
    */
   public void applyCurve (List <Point> list)
      {
      // With fewer than two points there is no segment, so the image is left unchanged.
      if (1 >= list.size ())
         Util.warning ("Error", "Too few points in tone curve");
      else
         {
         Timer timer = new Timer ("Image.applyCurve ()");
         int nBands = this.getNBands ();
         int pixel[];
         RangeInt range = this.getRange ();
         int maxLevel = range.high;
         // Converts curve units to image levels. For example, maxLevel 65535 gives 257.0 levels
         // per curve step.
         double toLevel = maxLevel / 255.0;

         // A lookup table for every level is used only when there is
         // enough free memory for it; otherwise each level is computed
         // from the curve's line segments.
         long freeMemoryBytes = Runtime.getRuntime ().freeMemory ();
         // The table needs 4 bytes for each int entry, plus 12 bytes of array overhead and a
         // 50000-byte margin. For maxLevel 65535 that is 312152 bytes.
         long tableSpace = 4L * maxLevel + 12L + 50000L;
         // Too little free memory, so each level is computed from the segments instead of being
         // looked up.
         if (tableSpace >= freeMemoryBytes)
            {
            // Generate arrays listing the x, y start- and end-point
            // values and their slope in each span.
            int nPoints = list.size ();
            int x[] = new int [nPoints];
            int y[] = new int [nPoints];
            int i = 0;
            for (Point point: list)
               {
               x[i] = point.x;
               y[i++] = point.y;
               }
            double lineSlope[] = new double [nPoints - 1];
            int i1 = 0, i2 = 1;
            while (i1 < nPoints - 1)
               {
               // Each slope is measured in curve units, and the numerator is cast first so the
               // division is done in double.
               lineSlope[i1] = (double) (y[i2] - y[i1]) / (x[i2] - x[i1]);
               ++i1;
               ++i2;
               }

            // Inverse of toLevel, taking image levels onto the 0..255 curve scale. maxLevel 255
            // gives 1.0.
            double toInt = 255.0 / maxLevel;
            double toFloat = maxLevel / 255.0;
            int lastLevel = maxLevel;
            // Band 0 of the first pixel seeds the minimum and maximum, so the range covers only
            // levels that actually occur.
            int level = this.getPixel (0, 0)[0];
            double levelp = level * toInt;
            // The first point whose x exceeds the level closes its segment, so the points are
            // taken in ascending x order.
            for (int k=1, lineNo=0; k<nPoints; ++k, ++lineNo)
               if (x[k] > levelp)
                  {
                  lastLevel = (int) (toFloat * 
                     (y[lineNo] + (levelp - x[lineNo]) * lineSlope[lineNo]));
                  break;
                  }

            // Range of the new levels, starting from the first pixel's
            int minimum = lastLevel, maximum = lastLevel;

            for (int py=0; py<this.getHeight (); ++py)
               for (int px=0; px<this.getWidth (); ++px)
                  {
                  pixel = this.getPixel (px, py);

                  for (int iBand=0; iBand<nBands; ++iBand)
                     {
                     levelp = pixel[iBand] * toInt;

                     // Find the new level from the segment containing the
                     // input level; levels beyond the last point map to
                     // the maximum level. The x values are for the
                     // input level and y the output level
                     level = maxLevel;
                     for (int k=1, lineNo=0; k<nPoints; ++k, ++lineNo)
                        if (x[k] > levelp)
                           {
                           level = (int) (toFloat * 
                              (y[lineNo] + (levelp - x[lineNo]) * 
                              lineSlope[lineNo]));
                           break;
                           }

                     pixel[iBand] = level;
                     // minimum and maximum start equal, so one level can widen at most one of
                     // them, and else-if is enough.
                     if (level < minimum)
                        minimum = level;
                     else
                     if (level > maximum)
                        maximum = level;
                     }
                  this.setPixel (px, py, pixel);
                  }
            // The new range is the observed spread of output levels, which may be narrower than
            // 0..maxLevel.
            this.setRange (new RangeInt (minimum, maximum));
            }
         else
            {
            // Build a lookup table holding the new level for every
            // possible input level.
            int levelArray[] = new int [maxLevel + 1];
            Point startPoint = list.get (0), endPoint;

            for (int i=1; i<list.size (); ++i)
               {
               endPoint = list.get (i);

               // Scale the end-points from the curve's 0..255 scale
               // to image levels
               double startLevel = startPoint.y * toLevel;
               // The segment's width in image levels. Zero or negative widths are skipped, so a
               // point not to the right of the one before adds nothing.
               double step = toLevel * (endPoint.x - startPoint.x);
               if (step > 0.0)
                  {
                  // Output levels per input level. For the segment (0,0)-(255,255) with maxLevel
                  // 255, the slope is 1.0.
                  double lineSlope = toLevel * (endPoint.y - startPoint.y) / step;

                  // Fill the table one level at a time along this segment
                  for (int x = (int) (startPoint.x * toLevel);
                     x<=(int) (endPoint.x * toLevel) &&  
                     x<levelArray.length; ++x)
                     {
                     levelArray[x] = (int) startLevel;
                     startLevel += lineSlope;
                     }
                  }
               startPoint = endPoint;
               }

            // Now apply the table to every band of every pixel.
            int y, x, iBand;
            int nPixels = 0;
            // Range of the new levels, starting from the first pixel's, as above
            int minimum = levelArray[this.getPixel (0, 0)[0]], maximum = minimum;
            for (y=0; y<this.getHeight (); ++y)
               for (x=0; x<this.getWidth (); ++x)
                  {
                  pixel = this.getPixel (x, y);

                  for (iBand=0; iBand<nBands; ++iBand)
                     {
                     pixel[iBand] = levelArray[pixel[iBand]];
                     minimum = Math.min (minimum, pixel[iBand]);
                     maximum = Math.max (maximum, pixel[iBand]);
                     }
                  this.setPixel (x, y, pixel);
                  ++nPixels;
                  }
            this.setRange (new RangeInt (minimum, maximum));
            }
         timer.stop ();
         }
      }


   /** Changes the saturation of the image by the specified percentage.
    *  For a negative amount each band is moved towards the mean level
    *  of the pixel's bands. For a positive amount each band is moved away
    *  from the pixel's lowest band level by four times the fraction,
    *  then rescaled so that the highest band keeps its level.
    *  An amount of 0 leaves the image unchanged.
    *
    * @param amount A saturation change in percent
    */
   public void saturate (int amount)
      {
      int width = this.getWidth (), height = this.getHeight ();
      // The loops start at startPoint minus half the size, which is 0 for both axes. For width 5
      // that is 2 - 2. So the read position (xp, yp) always equals the write position (col, row).
      Point startPoint = new Point (width / 2, height / 2);
      int        low, high;
      int        pixel[], nBands = this.getNBands ();
      // The amount is a percentage. For example, 50 gives 0.5 and -100 gives -1.0.
      double     factor = amount / 100.0;
      double     multiplier;

      if (factor < 0.0) // desaturate
         {
         int mean;
         for (int yp=startPoint.y - height/2, row=0; 
            row<height; ++yp, ++row)
            for (int xp=startPoint.x - width/2, col=0; 
               col<width; ++xp, ++col)

               {
               pixel = this.getPixel (xp, yp);
               mean = pixel[0];
               for (int j=1; j<nBands; ++j)
                  mean += pixel[j];
               // Integer division, so the mean is truncated.
               mean /= nBands;

               // factor is negative here, so each band moves toward the mean. With factor -0.5, a
               // band of 100 and a mean of 200, the band becomes 150. At -1.0 every band equals
               // the mean.
               for (int j = 0; j<nBands; ++j)
                  pixel[j] = (int) (pixel[j] - factor *
                     (mean - pixel[j]));
               this.setPixel (col, row, pixel);
               }
         }
      else
      if (factor > 0.0) // saturate
         {
         // Find each pixel's lowest and highest band levels.
         factor *= 4.0;
         for (int yp=startPoint.y - height/2, row=0; 
            row<height; ++yp, ++row)
            for (int xp=startPoint.x - width/2, col=0; 
               col<width; ++xp, ++col)
            {
            pixel = this.getPixel (xp, yp);
            low = high = pixel[0];
            for (int j=1; j<nBands; ++j)
               if (pixel[j] < low)
                  low = pixel[j];
               else
               if (pixel[j] > high)
                  high = pixel[j];
            // Chosen so that the highest band keeps its level. With low 100, high 200 and factor
            // 1.0 the multiplier is 200/300, so 200 stays 200 and 100 becomes 66. Equal bands get
            // 1.0, which avoids dividing by zero and leaves the pixel as it was.
            if (high > low)
               multiplier = high / (high + factor * (high - low));
            else
               multiplier = 1.0;
            for (int j = 0; j<nBands; ++j)
               pixel[j] = (int) (multiplier * (pixel[j] + factor *
                  (pixel[j] - low)));
            this.setPixel (col, row, pixel);
            }
         }
      }


   /**
    * Plots the levels of the second image in the list against those of
    * the first, band by band, and shows the exposure ratios of all the
    * images relative to the first.
    *
    * @param list The images, all with metadata; at least two are needed
    *
    * @return The plot as an 8-bit image, or {@code null} if the first
    *    image has no metadata
    */
   public Image plotResponseCurve (List <Image> list)
      {
      Timer timer = new Timer ("Image.plotResponseCurve ()");
      int     nImages = list.size ();
      Image image = list.get (0);

      // Get the image dimensions, and images' no. of bands and bit-depth
      int width = image.getWidth ();
      int height = image.getHeight ();
      int nBands = image.getNBands ();
      int bitsPerChannel = image.getBitsPerChannel ();
      // Only a message; the loop below still counts every band, because the plot has at least as
      // many bands.
      if (nBands > 3)
         Util.message ("Information", 
            "We can only plot the first 3 bands of " +
            "" + nBands + "-band images");

      // Shift that scales the levels down to at most 9 bits
      int msBits = Math.max (0, bitsPerChannel - 9);

      Metadata metadata = image.getMetadata ();
      // Only the first image's metadata are checked. The loop below reads every other image's
      // metadata directly, so all must have them.
      if (null == metadata)
         {
         Util.warning ("Error", "Cannot get image metadata");
         return (null);
         }
      else
         {
         double aperture0 = metadata.getAperture ();
         double ISO0 = metadata.getISO ();
         double tShutter0 = metadata.getExposure ();
         double intensity[] = new double [nImages];
         intensity[0] = 1.0;
         StringBuilder builder = new StringBuilder ("1.0\n");
         for (int i=1; i<nImages; ++i)
            {
            metadata = list.get (i).getMetadata ();
            double aperture = metadata.getAperture ();
            double ISO = metadata.getISO ();
            double tShutter = metadata.getExposure ();
            double factor = aperture0 / aperture;
            // The exposure ratio relative to the first image is the squared aperture ratio (first
            // f-number over this one, as in setEv) times the ISO and shutter ratios. With the same
            // aperture and ISO and twice the shutter time it is 2.0.
            intensity[i] = factor * factor * (ISO / ISO0) * (tShutter / tShutter0);
            builder.append (intensity[i]);
            builder.append ("\n");
            }
         Util.message ("Ev values", builder.toString ());
         }

      int plotWidth = 600, plotHeight = 600;
      // xOffset is 88. A first-image level of 0 plots at x 88 and 511 at x 599. A second-image
      // level of 0 plots at y 512 and 511 at y 1.
      int intercept = 512, xOffset = plotWidth - intercept;
      int yOffset = intercept;
      // At least three bands, so the three-entry white pixel can be written, and floating 32-bit
      // so the counts can grow past 8 bits.
      Image plot = ImageBase.createImage (plotWidth, plotHeight, 
         Math.max (3, nBands), 32, true, true);
      Image image1 = list.get (1);

      int pixel0[], pixel1[];
      for (int py=0; py<height; ++py)
         for (int px=0; px<width; ++px)
            {
            pixel0 = image.getPixel (px, py);
            pixel1 = image1.getPixel (px, py);
            for (int iBand=0; iBand<nBands; ++iBand)
               {
               // Count each pair of levels, scaled to 9 bits
               int x = xOffset + (pixel0[iBand] >> msBits);
               int y = yOffset - (pixel1[iBand] >> msBits);
               // Each band counts into its own plot band, so the plot is a two-dimensional
               // histogram per band.
               int ppixel[] = plot.getPixel (x, y);
               ++ppixel[iBand];
               plot.setPixel (x, y, ppixel);
               }
            }

      // Draw grid lines every 64 pixels at the plot's highest level.
      RangeInt range = plot.getRangeByRescanning ();
      int white[] = new int [] {range.high, range.high, range.high};
      int hSpacing = 64;
      int vSpacing = 64;
      // Horizontal lines at y 512, 448 and so on down to 64. Row 0 is excluded by y > 0.
      for (int y=yOffset; y>0; y-=vSpacing)
         for (int x=xOffset; x<plotWidth; ++x)
            plot.setPixel (x, y, white);
      // Vertical lines at x 88, 152 and so on up to 536.
      for (int x=xOffset; x<plotWidth; x+=hSpacing)
         for (int y=yOffset; y>0; --y)
            plot.setPixel (x, y, white);

      timer.stop ();

      return (plot.convertToImage8 ());
      }


   /**
    * Builds a new image from a series of separate images of matching size
    * and type. The first band of each input image becomes one band of the
    * output image, in the order given.
    *
    * @param images The {@link Image} objects to be recombined
    * @return The output image, or {@code null} if the images are not
    *    compatible or the new image could not be created
    */
   public static Image recombine (Image ...images)
      {
      // Zero or one image passes this check. images[0] is read below, so at least one image is
      // needed.
      if (!sameSizeBitsAndBands (images))
         {
         Util.warning ("Error", 
            "Images are not compatible for recombining");
         return (null);
         }

      Timer timer = new Timer ("Image.recombine ()");

      // Get the created image's dimensions, bit-depth and number of bands.
      int width = images[0].getWidth ();
      int height = images[0].getHeight ();
      int bitsPerChannel = images[0].getBitsPerChannel ();
      // Each input image contributes only its first band, so the output has one band per input.
      int nBands = images.length;

      // Create the new image so we can fill its pixels.
      Image image = 
         createImage (width, height, nBands, bitsPerChannel, false, false);
      if (null == image)
         {
         Util.warning ("Error", "Could not create recombined image");
         return (null);
         }

      // Do the actual recombination. With 32-bit and 64-bit images
      // the range is then found by rescanning.
      if (64 == bitsPerChannel)
         {
         double band[];
         double doubles[] = new double [nBands];
         for (int y=0; y<height; ++y)      
            for (int x=0; x<width; ++x)      
               {
               for (int k=0; k<nBands; ++k)
                  {
                  band = images[k].getPixelDouble (x, y);
                  doubles[k] = band[0];
                  }
               image.setPixelDouble (x, y, doubles);
               }
         image.getRangeByRescanningDouble ();
         }
      else
         {
         // Sized to the new image, whose colour model may give it more bands than images
         int integers[] = new int [image.getNBands ()];
         int band[];
         for (int y=0; y<height; ++y)      
            for (int x=0; x<width; ++x)      
               {
               for (int k=0; k<nBands; ++k)
                  {
                  band = images[k].getPixel (x, y);
                  integers[k] = band[0];
                  }
               image.setPixel (x, y, integers);
               }
         // 8 and 16-bit results are not rescanned; only 32 and 64-bit ranges are found from the
         // pixels.
         if (32 == bitsPerChannel)
            image.getRangeByRescanning ();
         }
      timer.stop ();
      return (image);
      }


   /**
    * Rotates an image by a specified angle.
    *
    * @param degrees The rotation angle in degrees
    */
   public void rotate (double degrees)
      {
      // Wraps the degrees in an Angle for the subclass's rotate.
      rotate (new Angle (degrees, Angle.Units.DEGREES));
      }
   public abstract void rotate (Angle degrees);


   /**
    * Rotates the image by 180 degrees into a new image.
    *
    * @return The resultant rotated image
    */
   public Image rotate180 ()
      {
      int width = this.getWidth (), height = this.getHeight ();
      Image image = createImage (width, height, this.getNBands (), 
         this.getBitsPerChannel (), false, false);

      // Both axes are reversed. With width 4, source x 0 goes to x 3.
      for (int sy=0, ty=height-1; sy<height; ++sy, --ty)    
         for (int sx=0, tx=width-1; sx<width; ++sx, --tx)
            image.setPixel (tx, ty, this.getPixel (sx, sy));
      // As in recombine, the range is rescanned only for 32 and 64-bit images.
      if (16 < this.getBitsPerChannel ())
         image.getRangeByRescanningDouble ();
      return (image);
      }


   /**
    * Rotates the image by 270 degrees anticlockwise into a new image.
    *
    * @return The resultant rotated image
    */
   public Image rotate270 ()
      {
      int width = this.getWidth (), height = this.getHeight ();
      // Width and height swap. For a 4×3 source, source (sx, sy) goes to (2 - sy, sx), so (0,0)
      // lands at (2,0).
      Image image = createImage (height, width, this.getNBands (), 
         this.getBitsPerChannel (), false, false);

      for (int sy=0, ty=height-1; sy<height; ++sy, --ty)    
         for (int sx=0, tx=0; sx<width; ++sx, ++tx)
              image.setPixel (ty, tx, this.getPixel (sx, sy));
      if (16 < this.getBitsPerChannel ())
         image.getRangeByRescanningDouble ();
      return (image);
      }


   /**
    * Rotates the image by 90 degrees anticlockwise into a new image.
    *
    * @return The resultant rotated image
    */
   public Image rotate90 ()
      {
      int width = this.getWidth (), height = this.getHeight ();
      // Width and height swap. Source (sx, sy) goes to (sy, width - 1 - sx), so for width 4 the
      // point (0,0) lands at (0,3).
      Image image = createImage (height, width, this.getNBands (), 
         this.getBitsPerChannel (), false, false);

      for (int sy=0, tx=0; sy<height; ++sy, ++tx)    
         for (int sx=0, ty=width-1; sx<width; ++sx, --ty)
            image.setPixel (tx, ty, this.getPixel (sx, sy));
      if (16 < this.getBitsPerChannel ())
         image.getRangeByRescanningDouble ();
      return (image);
      }


   /**
    * Checks whether all the images have the same number of
    * bits per channel and the same number of bands. 
    *
    * @param images An array of {@link Image Image} objects
    *
    * @return {@code true} if {@code images} contains
    *    0 or 1 images, or if all images in the array have exactly the
    *    same bit-depth and number of bands; {@code false} 
    *    otherwise.
    */
   public static boolean sameBitsAndBands (Image ...images)
      {
      // Zero or one image counts as matching.
      if (2 > images.length)
         return (true);
      int bitsPerChannel = images[0].getBitsPerChannel ();
      int nBands = images[0].getNBands ();
      for (int i=1; i<images.length; ++i)
         {
         if (bitsPerChannel != images[i].getBitsPerChannel ())
            return (false);
         if (nBands != images[i].getNBands ())
            return (false);
         }
      return (true);
      }


   /**
    * Checks whether all the images have the same width, height,
    * bits per channel and number of bands.
    *
    * @param images An array of {@link Image Image} objects
    *
    * @return {@code true} if {@code images} contains
    *    0 or 1 images, or if all images in the array have exactly the
    *    same dimensions, bit-depth and number of bands; {@code false} 
    *    otherwise.
    */
   public static boolean sameSizeBitsAndBands (Image ...images)
      {
      // Zero or one image counts as matching, as in sameBitsAndBands.
      if (2 > images.length)
         return (true);
      int width = images[0].getWidth ();
      int height = images[0].getHeight ();
      int bitsPerChannel = images[0].getBitsPerChannel ();
      int nBands = images[0].getNBands ();
      for (int i=1; i<images.length; ++i)
         {
         if (width != images[i].getWidth ())
            return (false);
         if (height != images[i].getHeight ())
            return (false);
         if (bitsPerChannel != images[i].getBitsPerChannel ())
            return (false);
         if (nBands != images[i].getNBands ())
            return (false);
         }
      return (true);
      }


   /**
    * Displays a {@link MetadataDialogue MetadataDialogue} for the
    * given image.
    *
    * @param image The image whose metadata are to be displayed
    */
   protected void showInfo (Image image)
      {
      new MetadataDialogue (image);
      }


   /**
    * Swaps the diagonally opposite quadrants of the image.
    */
   public void swapQuadrants ()
      {
      Timer timer = new Timer ("Image.swapQuantrants()");
      int halfWidth = getWidth () / 2;
      int halfHeight = getHeight () / 2;

      int pixel[];
      // The halves are truncated, so for an odd width or height the last column or row is left in
      // place. In a 4×4 image (0,0) swaps with (2,2).
      for (int yLeft=0, yRight=halfHeight; yLeft<halfHeight; ++yLeft, ++yRight)   
         for (int xLeft=0, xRight=halfWidth; xLeft<halfWidth; ++xLeft, ++xRight)   
            {
            // The top-left pixel is held while the bottom-right one overwrites it.
            pixel = getPixel (xLeft, yLeft);
            setPixel (xLeft, yLeft, getPixel (xRight, yRight));
            setPixel (xRight, yRight, pixel);

            // The second diagonal: top-right and bottom-left swap. In a 4×4 image (2,0) swaps with
            // (0,2).
            pixel = getPixel (xLeft, yRight);
            int pixel2[] = getPixel (xRight, yLeft);
            setPixel (xRight, yLeft, pixel);
            setPixel (xLeft, yRight, pixel2);
            }
      timer.stop ();
      }

   private double _Ev = 0.0;
   public double getEv ()
      { return (_Ev); }
   /**
    * Metadata must be set, since they are read without a null check. A zero aperture, exposure or
    * ISO returns false and leaves _Ev unchanged.
    */
   public boolean setEv ()
      {
      Metadata metadata = getMetadata ();
      double aperture = metadata.getAperture ();
      if (0 == aperture)
         return (false);
      double tShutter = metadata.getExposure ();
      if (0 == tShutter)
         return (false);
      double ISO = metadata.getISO ();
      if (0 == ISO)
         return (false);
      // For example, ISO 100, exposure 0.01 and aperture 2 give 100 × 0.01 / 4 = 0.25.
      _Ev = ISO * tShutter / (aperture * aperture);
      return (true);
      }
   /**
    * Orders images by _Ev, which stays 0.0 until setEv succeeds. Images with equal Ev compare as 0
    * whatever their pixels.
    */
   @Override
   public int compareTo (ImageBase other)
      {
      if (null == other)
         throw new NullPointerException ("compareTo (null) in ImageBase");
      if (_Ev == other._Ev)
         return (0);
      else
      if (_Ev > other._Ev)
         return (1);
      else
         return (-1);
      }
   }
