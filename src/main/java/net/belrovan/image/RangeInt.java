package net.belrovan.image;

/**
 * A range of integer levels, from {@code low} to {@code high} inclusive.
 */
public class RangeInt
   {
   /** The lowest level. */
   public int low;
   /** The highest level. */
   public int high;


   /**
    * Creates a range.
    *
    * @param low The lowest level
    * @param high The highest level
    */
   public RangeInt (int low, int high)
      {
      // Low is not checked against high, so a range with low above high is kept as given.
      this.low = low;
      this.high = high;
      }


   /**
    * Gives the range as "low..high", for example "0..255".
    */
   @Override
   public String toString ()
      {
      return (low + ".." + high);
      }
   }
