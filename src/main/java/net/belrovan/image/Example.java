package net.belrovan.image;

import java.io.File;

/**
 * The README's example of the image library: it loads an image, stretches
 * its levels to the full range, blurs it a little, turns it a quarter turn
 * anticlockwise and saves the result in the format that the output file's
 * extension names (.png, .jpg, .bmp, .gif, .tif or .fits).
 * <p>
 * Run it (AWT needs a display, so under {@code xvfb-run -a} where there is
 * none) after {@code mvn -B -q package -DskipTests}:
 * <pre>
 * java -cp target/grip-1.0-SNAPSHOT.jar:target/lib/* net.belrovan.image.Example in.png out.png
 * </pre>
 */
public class Example
   {
   /**
    * Loads, changes and saves an image.
    *
    * @param args The input image's path and the output image's path
    */
   public static void main (String args[])
      {
      // isFile() also rejects a directory given as the input.
      if (2 != args.length || !new File (args[0]).isFile ())
         {
         System.err.println ("Usage: Example input-image output-image " +
            "(the input must exist)");
         System.exit (1);
         }

      Image image = ImageLoader.load (args[0]);
      if (null == image)
         {
         System.err.println ("No image could be loaded from " + args[0]);
         System.exit (1);
         }
      System.out.println ("Loaded " + image.getWidth () + " x " + 
         image.getHeight () + " pixels, " + image.getNBands () + " band(s) of " +
         image.getBitsPerChannel () + " bits");

      // One stretch for all bands, so the colour balance is kept
      image.autoStretch (true);
      image.blurGaussian (2, 2, null);
      // A quarter turn swaps the sides: 640 x 480 becomes 480 x 640.
      Image turned = image.rotate90 ();
      turned.save (args[1]);

      System.out.println ("Saved " + turned.getWidth () + " x " + 
         turned.getHeight () + " pixels to " + args[1]);
      // The explicit exit keeps threads started by loading or saving from holding the JVM open.
      System.exit (0);
      }
   }
