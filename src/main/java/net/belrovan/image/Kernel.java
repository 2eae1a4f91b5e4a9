package net.belrovan.image;

/**
 * A square convolution kernel of side 2 &times; half-width + 1. Its data
 * hold either one row for each band or a single row used for all bands;
 * each row holds the weights in row order, top row first.
 */
public class Kernel
   {
   // Weights: [band or 0][x + side * y]
   private final double data[][];
   private final int halfWidth;


   /**
    * Creates a kernel from its weights.
    *
    * @param data One row of (2 &times; half-width + 1)&sup2; weights for each
    *    band, or a single row for all bands
    */
   public Kernel (double data[][])
      {
      // The array is held as given, not copied. Only the first row sets the half-width. Rounding
      // the square root keeps a perfect square such as 49 from coming out just under 7.
      this.data = data;
      // For example, 9 weights give a side of 3 and a half-width of 1.
      halfWidth = ((int) Math.round (Math.sqrt (data[0].length)) - 1) / 2;
      }


   /**
    * Gets the half-width: the distance from the centre to an edge.
    *
    * @return The half-width, 1 for a 3 &times; 3 kernel
    */
   public int getHalfWidth ()
      { return (halfWidth); }


   /**
    * Gets the weights.
    *
    * @return The weights, [band or 0][x + side * y]
    */
   public double[][] getData ()
      { return (data); }


   /**
    * Gets the number of bands: the number of rows of weights.
    *
    * @return The number of bands, 1 when one row serves all bands
    */
   public int getNBands ()
      { return (data.length); }
   }
