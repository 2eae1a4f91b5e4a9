package net.belrovan.image;

import java.awt.image.BufferedImage;

import net.belrovan.Util;

/**
 * A stopwatch for profiling. It starts when it is made, and {@link #stop()} logs
 * the time since then in milliseconds through {@code Util.logInfo}, together with
 * the size of the image it was given, if any.
 */
public class Timer
   {
   // What is being timed, as shown in the log
   private final String name;
   // The image (an Image or a BufferedImage) being worked on, or null
   private final Object subject;
   // When the timer started, in nanoseconds
   private final long start;


   /**
    * Starts a timer.
    *
    * @param name What is being timed, as shown in the log
    */
   public Timer (String name)
      {
      this (name, null);
      }


   /**
    * Starts a timer for work on an image.
    *
    * @param name What is being timed, as shown in the log
    * @param subject The {@link Image Image} or {@link BufferedImage 
    *    BufferedImage} worked on, whose size is logged; or {@code null}
    */
   public Timer (String name, Object subject)
      {
      this.name = name;
      this.subject = subject;
      // The start time is taken last, so setting the fields is not timed. nanoTime measures
      // elapsed time only and does not follow changes to the wall clock.
      start = System.nanoTime ();
      }


   /**
    * Logs the time since the timer started, in milliseconds, with the
    * subject image's width, height, bands and bits per channel.
    */
   public void stop ()
      {
      // Integer division drops the fraction, so 1.9 ms logs as 1.
      String ms = String.valueOf ((System.nanoTime () - start) / 1000000L);
      String size = "";
      // Any other subject, and null, for which instanceof is false, logs no size.
      if (subject instanceof Image)
         {
         Image image = (Image) subject;
         size = " [" + image.getWidth () + " x " + image.getHeight () + " x " +
            image.getNBands () + " x " + image.getBitsPerChannel () + " bits]";
         }
      else
      if (subject instanceof BufferedImage)
         {
         BufferedImage image = (BufferedImage) subject;
         // Only width, height and bands are shown for a BufferedImage. No bits per channel are
         // taken from it.
         size = " [" + image.getWidth () + " x " + image.getHeight () + " x " +
            image.getSampleModel ().getNumBands () + "]";
         }
      Util.logInfo ("{0}: {1} ms{2}", name, ms, size);
      }
   }
