package net.belrovan.image;

/**
 * A range of floating-point levels, from {@code low} to {@code high} inclusive.
 */
public class RangeDouble
   {
   /** The lowest level. */
   public double low;
   /** The highest level. */
   public double high;


   /**
    * Creates a range.
    *
    * @param low The lowest level
    * @param high The highest level
    */
   public RangeDouble (double low, double high)
      {
      // Low is not checked against high, so a range with low above high is kept as given.
      this.low = low;
      this.high = high;
      }


   /**
    * Gives the range as "low..high", for example "0.0..1.5".
    */
   @Override
   public String toString ()
      {
      // The double formatting shows whole numbers with a fraction, as "0.0".
      return (low + ".." + high);
      }
   }
