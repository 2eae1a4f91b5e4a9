package net.belrovan.grip;

/**
 * The inclusive ranges of x and y within which a {@link Blob_} lies.
 *
 */
public class Bounds {

  /** Least and greatest x and y. */
  public int xMin, xMax, yMin, yMax;

  /**
   * Makes bounds from inclusive ranges.
   *
   * @param xMin least x
   * @param xMax greatest x
   * @param yMin least y
   * @param yMax greatest y
   */
  public Bounds(int xMin, int xMax, int yMin, int yMax) {
    // The values are stored as given; nothing here orders min before max.
    this.xMin = xMin;
    this.xMax = xMax;
    this.yMin = yMin;
    this.yMax = yMax;
  }
}
