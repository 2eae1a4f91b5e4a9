package net.belrovan.image;

/** Thrown when a {@link java.awt.image.BufferedImage BufferedImage}
 *  cannot be converted into an image of this package.
 */
public class IncompatibleImageException extends Exception
   {
   /**
    * getMessage and toString return this message. ImageLoader logs it through toString.
    */
   public IncompatibleImageException (String message)
      {
      super (message);
      }
   }
