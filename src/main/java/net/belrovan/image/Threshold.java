package net.belrovan.image;

/**
 * The levels that select pixels when an image is thresholded into a
 * {@link ByteMask ByteMask}: one inclusive range for each band.
 */
public class Threshold
   {
   /**
    * If {@code true} a pixel is selected only when every band lies in its
    * range; if {@code false}, when any band does.
    */
   public boolean anding;
   /** The range of levels selected in each band, indexed by band. */
   public RangeInt th[];


   /**
    * Creates a threshold whose ranges are all 0..0.
    *
    * @param nBands The number of bands
    */
   public Threshold (int nBands)
      {
      // Every band starts at 0..0, which selects only level 0. Anding starts false, so the default
      // is OR.
      th = new RangeInt [nBands];
      for (int i=0; i<nBands; ++i)
         th[i] = new RangeInt (0, 0);
      }


   /**
    * Gives the ranges, for example "AND 128..255 0..127".
    */
   @Override
   public String toString ()
      {
      StringBuilder sb = new StringBuilder (anding ? "AND" : "OR");
      for (RangeInt range: th)
         sb.append (' ').append (range);
      return (sb.toString ());
      }
   }
