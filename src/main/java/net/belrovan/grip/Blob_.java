package net.belrovan.grip;

import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.belrovan.LineSegment;
import net.belrovan.PointFloat;
import net.belrovan.Statistics;
import net.belrovan.Util;
import net.belrovan.image.Image;
import net.belrovan.image.Image32;
import net.belrovan.image.ImageBase;

/**
 * An image region described by its boundary, a sequence of adjacent points, and by
 * its interior, a list of {@link BlobRow} runs of pixels.
 * <p>
 * Instances are normally made by {@link net.belrovan.grip.BlobMask}.
 *
 */
public final class Blob_ implements Blob, Serializable {

    /**
     * This is a starting capacity only; the list grows as needed.
     */
    private static final int ROWS_LIST_CAPACITY = 100;
    
    /**
     * The sequence of points bounding the region occupied by this blob. Successive
     * points are adjacent pixels.
     *
     */
    private final List<Point> boundary;
    
    /**
     * List of instances of {@link Blob_.BlobRow}, which represent contiguous
     * runs of pixels in x for each row of this blob.
     * 
     */
    private List<BlobRow> rows;
    /**
     * Discs, relative to the measuring area, over which brightness and background
     * are measured.
     * 
     */
    private Blob brightnessDisc      = null;
    private Blob backgroundDisc      = null;
    
    /**
     * Mask over the measuring area, marking background pixels with {@link
     * #BACKGROUND_MASK} and brightness pixels with {@link #BRIGHTNESS_MASK}.
     * 
     */
    private byte[][] brightnessMask  = null;
    /**
     * Byte values used in {@link #CODES}.
     * 
     */
    private static final byte B0 = 0;
    private static final byte B1 = 1;
    private static final byte B2 = 2;
    private static final byte B3 = 3;
    /**
     * Codes for turns along the boundary, indexed by the direction into a point and
     * the direction out of it (see {@link #getDirection}). Codes 1 and 2 mark the
     * point as a row end in the mask; 0 and 3 leave it unchanged.
     * 
     */
    private static final byte CODES[][] = {
    {B0, B0, B0, B0, B0, B0, B0, B0, B0},
    {B0, B3, B1, B1, B1, B1, B3, B3, B3},
    {B0, B3, B1, B1, B1, B1, B2, B3, B3},
    {B0, B3, B1, B1, B1, B1, B2, B2, B3},
    {B0, B3, B1, B1, B1, B1, B2, B2, B2},
    {B0, B1, B3, B3, B3, B3, B1, B1, B1},
    {B0, B1, B2, B3, B3, B3, B1, B1, B1},
    {B0, B1, B2, B2, B3, B3, B1, B1, B1},
    {B0, B1, B2, B2, B2, B3, B1, B1, B1},
  };
  private static final double ROOT2 = StrictMath.sqrt(2.0);
  
  /**
   * Value in {@link #brightnessMask} marking pixels sampled for the background.
   *
   */
  static final byte BACKGROUND_MASK = B1;
  /**
   * Value in {@link #brightnessMask} marking pixels summed for the brightness.
   *
   */
  static final byte BRIGHTNESS_MASK = B3;

  
  // Fields used when remeasuring blobs ...
  /**
   * Origin and size of the image area used for an accurate brightness measurement =
   * ({@link #srcX0}, {@link #srcY0}, {@link #srcWd}, {@link #srcHt}).
   * 
   */
  private int srcX0, srcY0, srcWd, srcHt;

 /**
   * Factor with which to multiply the maximum dimension of a blob to obtain the size
   * of the discs within which brightness and local background are measured.
   * <p>
   * Default is 1.0.
   * 
   */
  private float measuringRingSizeFactor = 1.f;

  /**
   * Returns the boundary of this blob as a list of points.
   * 
   * @return a list of Point instances in adjacent pixels.
   */
  @Override
  public List<Point> getBoundary() {return boundary;}
  /**
   * Returns the rows of this blob as instances of {@link net.belrovan.grip.Blob_.BlobRow}.
   * 
   * @return a list of BlobRow instances representing contiguous runs of pixels in x.
   */
  public List<BlobRow> getRows() {return rows;}
  /**
   * Returns the region of this blob as instances of {@link net.belrovan.grip.Blob_.BlobRow}.
   * 
   * @return a list of BlobRow instances representing contiguous runs of pixels in x.
   */
  public List<BlobRow> getRegion() {return rows;}
  /**
   * Deletes the rows in this blob to save space.
   * 
   */
  protected void nullRows() {this.rows = null;}
  /**
   * Return true iff there is a list of rows defining this blob.
   * 
   * @return false if the list of rows is null or empty.
   */
  @Override
  public boolean hasRows() {return null != rows && rows.size() > 0;}
  /**
   * Returns the longest straight line that can be drawn between any two points on
   * the boundary of this blob.
   * 
   * @return a {@link LineSegment} joining two of the points in this blob's boundary.
   */
  @Override
  public LineSegment longestLine() {
    // Squared length of the longest line segment found so far, initialized to 0...
    double maxLenSq = 0;
    // Points joined by the longest line segment found so far, initialized with nulls...
    Point p1 = null, p2 = null;
    
    // Every ordered pair is compared, so the cost grows with the square of the boundary length.
    // Points are compared by identity, so two Point objects at the same position still pair with
    // zero length. If no pair has positive length, p1 and p2 stay null and are passed on as null.
    for (Point pt0 : boundary) {
      for (Point pt : boundary) {
        if (pt0 != pt) {
          double distSq = pt0.distanceSq(pt);
          if (distSq > maxLenSq) {
            maxLenSq = distSq;
            p1 = pt0;
            p2 = pt;
          }
        }
      }
    }
    return new LineSegment(p1, p2);
  }
  /**
   * Returns this blob's brightness disc, set up when the blob is measured accurately
   * or displayed.
   * 
   * @return this blob's disc used for brightness measurements
   *
   */
  @Override
  public Blob getBrightnessDisc() {return brightnessDisc;}
  /**
   * Returns this blob's background disc, set up when the blob is measured accurately
   * or displayed.
   * 
   * @return this blob's disc used for background measurements
   *
   */
  @Override
  public Blob getBackgroundDisc() {return backgroundDisc;}
  
  /**
   * Determines if any pixel in the supplied ImFrame's image within this blob's
   * region is saturated.
   * 
   * @param imFrame the display to be checked
   * @return true iff this region is saturated
   * 
   * @see #isSaturatedInRegion(net.belrovan.image.Image)
   * @see #recolourIfSaturated(net.belrovan.image.Image32)
   */
  @Override
  public boolean isSaturatedInRegion(ImFrame imFrame) {
    if (null == imFrame) return false;
    return isSaturatedInRegion(imFrame.getImage());
  }

  /**
   * Returns true iff any pixel in this supplied Image within this blob's {@link
   * #getRegion() region} is saturated.
   * 
   * @param image the Image to be checked
   * @return true iff this region is saturated
   * 
   * @see #isSaturatedInRegion(net.belrovan.grip.ImFrame)
   * @see #recolourIfSaturated(net.belrovan.image.Image32)
   */
  @Override
  public boolean isSaturatedInRegion(Image image) {
    if (null == image) return false;
    
    // No rows counts as not saturated, so recolourIfSaturated then changes nothing.
    if (null == rows || rows.size() < 1) {
      Util.logWarning( "Blob has no rows => cannot determine saturation" );
      return false;
    }

    int chs = image.getNBands();
    
    // Depths over 32 bits are compared as doubles against the double range.
    if (image.getBitsPerChannel() <= 32) {
        int max = image.getRange().high;
        for (BlobRow row : rows)
            for (int x = row.x0; x <= row.x1; x++) {
                int[] levs = image.getPixel(x, row.y0);
                for (int ch = 0; ch < chs; ch++)
                    if (levs[ch] >= max) return true;
            }
    } else {
        double max = image.getRangeDouble().high;
        for (BlobRow row : rows)
            for (int x = row.x0; x <= row.x1; x++) {
                double[] levs = image.getPixelDouble(x, row.y0);
                for (int ch = 0; ch < chs; ch++)
                    if (levs[ch] >= max) return true;
            }
    }
    
    return false;
  }
  /**
   * Recolours this blob's interior in the image if it contains any pixel which is
   * saturated in one or more bands. Saturated pixels take a colour whose band
   * ratios are those of the summed boundary pixels.
   * 
   * @param image the image to transform
   * 
   * @see #isSaturatedInRegion(net.belrovan.grip.ImFrame)
   * @see #isSaturatedInRegion(net.belrovan.image.Image)
   */
  @Override
  public void recolourIfSaturated(Image32 image) {
    if (isSaturatedInRegion(image)) {
      int chs  = image.getNBands();
      int lev[] = new int[chs];
      int max  = image.getRange().high;
      
      // Calculate the level to be put into the interior...
      
      double totals[] = new double[chs];
      for (int ch = 0; ch < chs; ch++) totals[ch] = 0;
      for (Point pt : boundary) { 
        int[] level = image.getPixel(pt.x, pt.y);
        for (int ch = 0; ch < chs; ch++) totals[ch] += level[ch];
      }
        
      // The smallest band total maps to exactly max, and the other bands keep their ratio to it:
      // totals of 200 and 300 give max and 1.5 × max. Every pixel saturated in any band gets this
      // same level.
      double minTot = totals[0];
      for (int ch = 1; ch < chs; ch++)  if (totals[ch] < minTot) minTot = totals[ch];
      for (int ch = 0;   ch < chs; ch++)
        lev[ch] = (int) Math.round(max * totals[ch] / minTot);

      // Replace any pixel which is saturated in one or more channels...

      for (BlobRow row : rows) {
        for (int x = row.x0; x <= row.x1; x++) {
          int[] level = image.getPixel(x, row.y0);
          for (int ch = 0; ch < chs; ch++)
            if (level[ch] >= max) {
              image.setPixel(x, row.y0, lev);
              // One saturated channel is enough, and break stops the pixel being written again.
              break;
            }
        }
      }
    }
  }

  public String toString() {
    if (null != boundary && 0 != boundary.size())
      return "Blob starting at " + boundary.get(0).toString();
    else
      return "Blob with no boundary points";
  }

  /**
   * Only the boundary is written, not the rows.
   */
  public StringBuffer toXML(String indent) {
    StringBuffer buffer = new StringBuffer();
    buffer.append(indent); buffer.append("<Blob>\n");
    buffer.append(indent); buffer.append("\t<Boundary>\n");
    for (Point pt : boundary) {
      buffer.append(indent);
      buffer.append("\t\t<Pt>");
      buffer.append(pt.x);
      buffer.append(",");
      buffer.append(pt.y);
      buffer.append("</Pt>\n");
    }
    buffer.append(indent); buffer.append("\t</Boundary>\n");
    buffer.append(indent); buffer.append("</Blob>\n");
    return buffer;
  }

    //------------------------------------------------------------------------------
  /**
   * Returns this blob's vertical centre-line calculated from its {@link #getBoundary}()
   * only, as midpoints between the two boundary pixels found on each row - see
   * {@link #getVerticalCentreLineFromRegion()} for an alternative using {@link #getRegion}().
   * 
   * @return a list of points at intervals of unity in y, strictly between the lowest
   * and highest y of the boundary.
   *
   */
  public List<PointFloat> getVerticalCentreLineFromBoundary() {
    List<PointFloat> ctLine = new ArrayList<>();
    
    Point pt0 = boundary.get(0);
    int ymin = pt0.y, ymax = pt0.y;
    for (Point pt : boundary) {
      if      (pt.y > ymax) ymax = pt.y;
      else if (pt.y < ymin) ymin = pt.y;
    }

    // The top and bottom rows are left out. A row contributes only when it holds at least two
    // boundary points, and when more than two are found the first two in boundary order are used.
    for (int y = ymin + 1; y < ymax; y++) {
      int x0 = -1, x1 = -1;
      for (Point pt : boundary) {
        if (pt.y == y) {
          // -1 marks "not found", which relies on boundary x values being non-negative.
          if      (x0 == -1) x0 = pt.x;
          else if (x1 == -1) x1 = pt.x;
          else Util.logWarning( "Cannot get vertical axis for the boundary" );
        }
      }
      if (x0 > -1 && x1 > -1) {
        ctLine.add( new PointFloat(0.5f * ((float)x0 + (float)x1), y) );
      }
    }
    
    return ctLine;
  }

  /**
   * Returns the midpoint of each of this blob's rows; using its region rather than
   * just its {@link #getBoundary}() construct, as an alternative to {@link
   * #getVerticalCentreLineFromBoundary()}.
   * 
   * @return a list of points containing the centre of each row of this blob's region
   *
   */
  public List<PointFloat> getVerticalCentreLineFromRegion() {
    List<PointFloat> ctLine = new ArrayList<>();
    for (BlobRow row : rows) {
      float x = 0.5f * ((float)row.x0 + row.x1);
      float y = row.y0;
      ctLine.add( new PointFloat(x, y) );
    }
    return ctLine;
   }
  
  
  /**
   * Advances pt to the next mask position within the inclusive bounds, scanning
   * rows from left to right, until it reaches a pixel whose mask value is 1 or 2.
   * 
   * @param bounds
   * @param mask
   * @param pt
   * 
   * @return false if pt has reached the end of the bounds; otherwise true, with pt
   * at a pixel marked 1 or 2
   */
  private boolean nextActivePoint(Bounds bounds, byte[][] mask, Point pt) {
    while (true) {
      // The position advances before it is tested, so the starting point is never returned. False
      // comes only when advancing past (xMax, yMax).
      if (pt.x < bounds.xMax) pt.x++;
      else if (pt.y >= bounds.yMax) return false;
      else {pt.x = bounds.xMin; pt.y++;}
      // The mask is indexed [x][y], and the bounds must lie inside it.
      byte maskVal = mask[pt.x][pt.y];
      if (1 == maskVal || 2 == maskVal) return true;
    }
  }

  /**
   * Constructor used by {@link BlobMask#detectBlobs()}.
   * 
   * @param boundary initial contents of this blob's boundary
   * @param mask the mask in which this blob is defined; it is marked while the rows
   * are found.
   */
  public Blob_(List<Point> boundary, byte[][] mask) {
    this.boundary = boundary;
    
    // Collect the runs of pixels making up this blob...
    rows = new ArrayList<>(ROWS_LIST_CAPACITY);
    
    // Range of pixels bounding this blob in this mask...
    Bounds bounds = getBounds();
    
    // Mark every point on the boundary...
    for (Point pt : boundary) {
      // Every boundary point starts at 3 so the turn codes below can count row ends. Code 1 takes
      // 3 to 1, and a second code 1 takes 1 to 2. Code 2 takes 3 to 2. Code 1 then code 2 takes 3
      // to 1 and back to 3, and the scan below then ignores the point.
      mask[pt.x][pt.y] = B3;
    }

    // Walk round the boundary, starting with the step from the penultimate point
    // to the first, and mark row ends according to the turns made...

    int nPts = boundary.size(), iLast = nPts - 1;
    // The first incoming direction is the step from the point before the last into the first
    // point. That equals the step into the last point only when the boundary ends with a repeat of
    // its first point. The boundary needs at least two points, because for a single point index
    // iLast - 1 is -1.
    Point pt0 = boundary.get(iLast - 1), pt1 = boundary.get(0);
    byte dir0 = Blob_.getDirection(pt0, pt1);
    for (int i = 0; i < iLast; i++) {
      // Compare successive points in the boundary...
      pt0 = boundary.get(i); pt1 = boundary.get(i + 1);
      byte dir1 = Blob_.getDirection(pt0, pt1);
      // Successive boundary points must be 8-adjacent. For any other step getDirection returns -1,
      // and -1 as an index into CODES throws ArrayIndexOutOfBoundsException. Row 0 and column 0 of
      // CODES are never reached by a valid direction.
      byte code = Blob_.CODES[dir0][dir1];
      if (code == 1) {
        byte mark = mask[pt0.x][pt0.y];
        mark = mark == B3 ? B1 : (byte) (mark + 1);
        mask[pt0.x][pt0.y] = mark;
      } else if (code == 2) {
        byte mark = mask[pt0.x][pt0.y];
        mark = mark == B3 ? B2 : (byte) (mark + 2);
        mask[pt0.x][pt0.y] = mark;
      }
      dir0 = dir1;
    }
    
    // Scan the bounds: a point marked 1 is paired with the next marked point to
    // form a row; a point marked 2 is a row on its own...
    Point pt = new Point(bounds.xMin, bounds.yMin);
    // The scan is row-major, y then x, so rows are added in increasing y; measure() relies on this
    // for minY. The starting point is tested here before nextActivePoint begins to advance.
    for (;;) {
      byte maskVal = mask[pt.x][pt.y];
      if (1 == maskVal || 2 == maskVal) {
        // Setting a used end back to 3 keeps it marked as part of the blob but stops it being
        // taken as an end again.
        mask[pt.x][pt.y] = B3;
        int x0 = pt.x, y0 = pt.y;
        if      (1 == maskVal) {
          // The partner is the next point valued 1 or 2 in scan order. If none is left on this
          // row, it comes from a later row and the run still takes this row's y0, which is why the
          // x order is tested below. If no partner remains, the lone end adds no row.
          if (nextActivePoint(bounds, mask, pt)) {
            mask[pt.x][pt.y] = B3;
            if (x0 < pt.x) {
              this.rows.add( new BlobRow(x0, y0, pt.x) );
            } else {
              this.rows.add( new BlobRow(pt.x, y0, x0) );
            }
          }
        } else if (2 == maskVal) {
          this.rows.add( new BlobRow(x0, y0, x0) );
        }
      }
      if (!nextActivePoint(bounds, mask, pt)) break;
    }
  }

  /**
   * Instantiates a new Blob consisting of a single pixel.
   * 
   * @param x0 the x index of the pixel
   * @param y0 the y index of the pixel
   */
  public Blob_(int x0, int y0) {
    // With a one-point boundary, longestLine finds no pair and perimeter returns 0.
    boundary = new ArrayList<>();
    boundary.add( new Point(x0, y0) );
    rows = new ArrayList<>();
    rows.add( new BlobRow(x0, y0, x0) );
  }
  
  /**
   * Sets this blob's interior to 0 in the mask.
   * 
   * @param mask
   */
  public void erase(byte[][] mask) {
    for (BlobRow row : rows) {
      // This requires rows; after nullRows the loop throws NullPointerException.
      for (int x = row.x0; x <= row.x1; x++) mask[x][row.y0] = B0;
    }
  }

  /**
   * Returns the smallest rectangular region within which this blob's entire boundary
   * lies.
   * 
   * @return the minimum and maximum x and y of the boundary points, or null if there
   * are none.
   */
  public Bounds getBounds() {
    if (0 < boundary.size()) {
      int xMin = 0, xMax = 0, yMin = 0, yMax = 0;
      boolean first = true;
      for  (Point pt : boundary) {
        if (first) {
          xMin = pt.x; xMax = pt.x; yMin = pt.y; yMax = pt.y; first = false;
        } else if (pt.x < xMin) xMin = pt.x;
          else if (pt.x > xMax) xMax = pt.x;
          if (pt.y < yMin) yMin = pt.y;
          else if (pt.y > yMax) yMax = pt.y;
      }
      return new Bounds(xMin, xMax, yMin, yMax);
    } else return null;
  }

  /**
   * Draws a specified level onto the specified image at this blob's boundary.
   * 
   * @param image the image into which to draw it
   * @param level the colour level to fill it in with (overwrites)
   */
  public void drawBoundary(Image image, int level[]) {
    for (Point pt : boundary) image.setPixel(pt.x, pt.y, level);
  }

  /**
   * Draws a specified level onto the specified bit-mask array at this blob's boundary.
   * 
   * @param mask the array into which to draw it
   * @param level the bit pattern to fill it in with (overwrites)
   */
  public void drawBoundary(byte mask[][], byte level) {
    for (Point pt : boundary) mask[pt.x][pt.y] = level;
  }
  
  /**
   * Fills a specified level into the specified image covering this blob's interior,
   * or only its boundary if it has no rows.
   * 
   * @param image the image into which to draw it
   * @param level the colour level to fill it in with (overwrites)
   */
  public void drawRegion(Image image, int level[]) {
    // Rows are null after nullRows, and then only the boundary is drawn; an empty list draws
    // nothing.
    if (null != rows) {
      for (BlobRow row : rows)
        for (int x = row.x0; x <= row.x1; x++)
          image.setPixel(x, row.y0, level);
    } else {
      for (Point pt : boundary) image.setPixel(pt.x, pt.y, level);
    }
  }

  /**
   * Fills a specified level into the specified bit-mask array covering this blob's
   * interior, or only its boundary if it has no rows.
   * 
   * @param mask the array into which to draw it
   * @param level the bit pattern to fill it in with (overwrites)
   */
  public void drawRegion(byte mask[][], byte level) {
    if (null != rows) {
      for (BlobRow row : rows)
        for (int x = row.x0; x <= row.x1; x++)
          mask[x][row.y0] = level;
    } else {
      for (Point pt : boundary) mask[pt.x][pt.y] = level;
    }
  }
  
  /**
   * Returns the median levels of all the channels over this blob's boundary.
   * 
   * @param image the Image to be measured
   * @return the median channel levels
   */
  public int[] boundaryMedianLevel(Image image) {
    int n    = boundary.size();
    int chs  = image.getNBands();
    int vals[][]  = new int[chs][n];
    int med[] = new int[chs];
    int i    = 0;
    
    for  (Point pt : boundary) {
      int levs[] = image.getPixel(pt.x, pt.y);
      for (int ch = 0; ch < chs; ch++) {
        vals[ch][i] = levs[ch];
      }
      i++;
    }
    // For an even count this takes the upper of the two middle values, so 4 points give index 2.
    // An empty boundary throws.
    int iMid = n / 2;
    for (int ch = 0; ch < chs; ch++) {
      Arrays.sort( vals[ch] );
      med[ch] = vals[ch][iMid];
    }

    return med;
  }
  
  /**
   * Sums this blob's pixel values over its interior.
   * No background correction is applied - this is done by {@link #remeasureAccurately(net.belrovan.grip.BlobMeas, net.belrovan.grip.ImFrame)}.
   * 
   * @param image the Image to be measured
   * @return the sums of the channel levels for all the pixels in this {@link #rows}
   */
  public int[] brightness(Image image) {
    int chs  = image.getNBands(), tot[] = new int[chs];
    
    for (BlobRow row : rows) {
      for (int x = row.x0; x <= row.x1; x++) {
        int levs[] = image.getPixel(x, row.y0);
        for (int ch = 0; ch < chs; ch++)
          tot[ch] += levs[ch];
      }
    }

    return tot;
  }

  /**
   * Returns the area of this blob's interior.
   * 
   * @return number of pixels in this blob's rows
   */
  public int area() {
    int area = 0;
    
    for (BlobRow row : rows) area += row.x1 - row.x0 + 1;

    return area;
  }

  /**
   * Returns the perimeter of this blob.
   * 
   * @return length of the boundary traced out by the points in {@link #boundary}
   */
  public double perimeter() {
    double len    = 0.0;
    boolean first = true;
    Point pt0       = new Point(-1, -1);

    // Only steps between consecutive points are counted, so a closed length needs the boundary to
    // end with its first point. For example, a 2 by 2 square traced as 5 points measures 4, and
    // each diagonal step adds √2.
    for (Point pt : boundary) {
      if (first) {
        first = false;
      // Orthogonal step? ...
      } else if (pt.x == pt0.x || pt.y == pt0.y) {
        len += 1;
      // Diagonal step ...
      } else {
        len += ROOT2;
      }
      pt0 = pt;
    }
    
    return len;
  }

  /**
   * Returns the mean position <x, y> of this blob's interior treating all
   * pixels identically, in contrast to {@link #densityCentre(net.belrovan.image.Image)},
   * which weights each pixel by its brightness.
   * 
   * @return point giving position of the centre of this blob's mask.
   */
  public PointFloat maskCentre() {
    int xTot = 0, yTot = 0, nPts = 0;
    
    for (BlobRow row : rows) {
      for (int x = row.x0; x <= row.x1; x++) {
        xTot += x;
        yTot += row.y0;
        nPts++;
      }
    }

    // The totals are integers. With no rows nPts is 0, and both coordinates are NaN.
    return new PointFloat((float) xTot / nPts, (float) yTot / nPts);
  }

  /**
   * Returns the average position <x, y> of this blob weighted by its <i>band-averaged</i>
   * channel brightnesses; differing from {@link #maskCentre()}, which treats all
   * pixels identically.
   * 
   * @param image the Image to be measured
   * @return the brightness-weighted centre-position of this blob.
   */
  public PointFloat densityCentre(Image image) {
    int chs  = image.getNBands();
    double xTot = 0, yTot = 0, bTot = 0, b;
    
    for (BlobRow row : rows) {
      for (int x = row.x0; x <= row.x1; x++) {
        int levs[] = image.getPixel(x, row.y0);
        int iTot = 0;
        for (int ch = 0; ch < chs; ch++) iTot += levs[ch];
        b = (double) iTot / chs;
        xTot += x * b;
        yTot += row.y0 * b;
        bTot += b;
      }
    }

    // If all pixels are zero, bTot is 0 and both coordinates are NaN.
    return new PointFloat((float) xTot / (float) bTot,
                         (float) yTot / (float) bTot);
  }

  /**
   * Measures this blob, integrating its pixel values over its interior.
   * No background correction is applied - this is done by {@link #remeasureAccurately(net.belrovan.grip.BlobMeas, net.belrovan.grip.ImFrame)}.
   * 
   * @param image the Image to be measured
   * @return a BlobMeas object describing this blob in terms of its brightness-weighted
   * centre, area, raw brightnesses and the bounding rectangle in which it lies
   */
  public BlobMeas measure(Image image) {
    BlobMeas meas = new BlobMeas();
    int chs  = image.getNBands(), levs[];
    long sums[] = new long[chs];
    for (int ch = 0; ch < chs; ch++) sums[ch] = 0;
    int area = 0;

    double brightness = 0,
      densityTotX = 0, densityTotXY = 0,
      densityTotY = 0, densityTotYY = 0;
    
    boolean first = true;

    for (BlobRow row : rows) {
      if (first) {
        // minY is set only from the first row because the constructor's scan adds rows in
        // increasing y. The other three extents are updated for every row.
        meas.minX = row.x0; meas.maxX = row.x1; meas.minY = row.y0; meas.maxY = row.y0;
        first = false;
      } else {
        if (row.x0 < meas.minX) meas.minX = row.x0;
        if (row.x1 > meas.maxX) meas.maxX = row.x1;
        if (row.y0 > meas.maxY) meas.maxY = row.y0;
      }
      for (int x = row.x0; x <= row.x1; x++) {
        levs = image.getPixel(x, row.y0);
        // Pixel brightness is the Euclidean norm of its channel levels...
        double b = 0;
        for (int ch = 0; ch < chs; ch++) {
          sums[ch] += levs[ch];
          b += (double) levs[ch] * levs[ch];
        }
        b = Math.sqrt(b);
        brightness += b;
        densityTotX  += x; densityTotXY += b * x;
        densityTotY  += row.y0; densityTotYY += b * row.y0;
        area++;
      }
    }
    
    meas.area               = area;
    meas.blob               = this;
    meas.brightness         = brightness;
    meas.channelBrightnesses = sums;
    // When every pixel is zero, the unweighted mean position is used instead. With no rows at all,
    // area is 0 and both coordinates are NaN.
    if (brightness > 0)
      meas.centre = new PointFloat( 
          (float) (densityTotXY / brightness), (float) (densityTotYY / brightness) );
    else   
      meas.centre = new PointFloat( (float) (densityTotX / area), (float) (densityTotY / area) );
    return meas;
  }

  /**
   * Sets up the measuring discs around this blob and measures it accurately in the
   * frame's image.
   * 
   * @param meas the measurement to be updated
   * @param imFrame the frame containing the image in which this blob is detected
   */
  @Override
  public void remeasureAccurately(BlobMeas meas, ImFrame imFrame) {
    remeasureAccurately( meas, imFrame.getImage() );
  }

  /**
   * Sets up the measuring discs around this blob, sized by {@link
   * #measuringRingSizeFactor}, and measures it accurately in the image.
   * 
   * @param meas the measurement to be updated
   * @param image the image in which this blob is detected
   */
  public void remeasureAccurately(BlobMeas meas, Image image) {
    int blobWd = meas.maxX - meas.minX + 1, blobHt = meas.maxY - meas.minY + 1;
    // Worked numbers: an extent of 10 by 6 with factor 1 gives border 5 and margin 20. The source
    // area is then 50 by 46, centred on the blob, with a background disc of radius 15 and a
    // brightness disc of radius 10. A margin of 4 × border keeps the 3 × border disc inside the
    // area.
    int border = Math.round(0.5f * measuringRingSizeFactor * Math.max(blobWd, blobHt));
    int margin = 2 * (border * 2);
    int roundedCentreX = (int) meas.centre.x;
    int roundedCentreY = (int) meas.centre.y;
    srcWd  = blobWd + 2 * margin;
    srcHt  = blobHt + 2 * margin;
    srcX0  = roundedCentreX - srcWd/2;
    srcY0  = roundedCentreY - srcHt/2;
    // This is one larger than the source area in each direction; entries beyond width by height
    // are never read.
    brightnessMask = new byte[srcWd+1][srcHt+1];
    // Order matters here. The background disc is marked first, and the smaller brightness disc
    // then overwrites its centre with BRIGHTNESS_MASK. That leaves BACKGROUND_MASK only on the
    // annulus between 2 and 3 times border. brightnessMask must already be allocated, because
    // getDisc writes into it.
    backgroundDisc = getDisc(3 * border, srcWd, srcHt, BACKGROUND_MASK);
    brightnessDisc = getDisc(2 * border, srcWd, srcHt, BRIGHTNESS_MASK);
    measureAccurately(meas, image);
  }

  /**
   * Replaces the pixels of the brightness disc around this blob in the frame's image
   * by the mean level of the surrounding background annulus.
   * 
   * @param meas the blob's measurement, giving its extent and centre
   * @param imFrame the frame containing the image to be changed
   */
  public void eraseToBackground(BlobMeas meas, ImFrame imFrame) {
    int blobWd = meas.maxX - meas.minX + 1, blobHt = meas.maxY - meas.minY + 1;
    // The border is sized as in remeasureAccurately, so the discs erased are those measured.
    int border = Math.round(0.5f * measuringRingSizeFactor * Math.max(blobWd, blobHt));
    int margin = 2 * (border * 2);
    int roundedCentreX = (int) meas.centre.x;
    int roundedCentreY = (int) meas.centre.y;
    srcWd  = blobWd + 2 * margin;
    srcHt  = blobHt + 2 * margin;
    srcX0  = roundedCentreX - srcWd/2;
    srcY0  = roundedCentreY - srcHt/2;
    brightnessMask = new byte[srcWd+1][srcHt+1];
    backgroundDisc = getDisc(3 * border, srcWd, srcHt, BACKGROUND_MASK);
    brightnessDisc = getDisc(2 * border, srcWd, srcHt, BRIGHTNESS_MASK);
    Image image = imFrame.getImage();
    int chs = image.getNBands();
    long[] backgroundSums = new long[chs];
    int nBackground = 0;
    for (int ch = 0; ch < chs; ch++) backgroundSums[ch] = 0;

    // Mean level of the background annulus...
    for (int y = 0, y0 = srcY0; y < srcHt; y++, y0++) {
      for (int x = 0, x0 = srcX0; x < srcWd; x++, x0++) {
        if (BACKGROUND_MASK == brightnessMask[x][y] && x0 >= 0 && y0 >= 0 && x0 < image.getWidth() && y0 < image.getHeight()) {
          int levs[] = image.getPixel(x0, y0);
          for (int ch = 0; ch < chs; ch++) backgroundSums[ch] += levs[ch];
          nBackground++;
        }
      }
    }
    int background[] = new int[chs];
    // With no annulus pixels nBackground is 0 and the long division throws ArithmeticException.
    // The means are truncated toward zero.
    for (int ch = 0; ch < chs; ch++) background[ch] = (int) (backgroundSums[ch] / nBackground);

    // Overwrite the brightness disc with it...
    for (int y = 0, y0 = srcY0; y < srcHt; y++, y0++) {
      for (int x = 0, x0 = srcX0; x < srcWd; x++, x0++) {
        // Only BRIGHTNESS_MASK pixels change; the annulus keeps its original levels.
        if (BRIGHTNESS_MASK == brightnessMask[x][y]) image.setPixel(x0, y0, background);
      }
    }
  }

  /**
   * Measures this blob accurately in the frame's image, using the measuring discs
   * already set up.
   * 
   * @param meas a synopsis of the measured data to be updated
   * @param imFrame the frame containing the image in which this blob is detected
   */
  public void measureAccurately(BlobMeas meas, ImFrame imFrame) {
    measureAccurately( meas, imFrame.getImage() );
  }

  /**
   * Sums the image over the brightness disc and subtracts the background, measured
   * over the surrounding annulus and scaled to the number of disc pixels. Also sets
   * the background statistics and signal:noise ratios of each channel.
   * <p>
   * The measuring discs must have been set up first, as by {@link
   * #remeasureAccurately(net.belrovan.grip.BlobMeas, net.belrovan.image.Image)}.
   * 
   * @param meas a synopsis of the measured data to be updated
   * @param image the Image in which this blob is detected
   */
  public void measureAccurately(BlobMeas meas, Image image) {
    int chs = image.getNBands(), satLevel = image.getRange().high;
    
    // Set up array elements used to make the accurate brightness measurement...
    
    meas.accurateBrightnesses = new long[chs];
    meas.backgroundStatistics  = new Statistics[chs];
    meas.snRatios            = new float[chs];
    
    int iDisc = 0, iAnnulus = 0;
    
    // Levels index the histogram directly, so every annulus level must lie within 0 to satLevel.
    int[][] histogram = new int[chs][satLevel + 1];
    long[] sums = new long[chs], backgroundSums = new long[chs];
    
    for (int ch = 0; ch < chs; ch++) {
      for (int i = 0; i < satLevel; i++) histogram[ch][i] = 0;
      sums[ch] = 0;
    }
      
    // Sum and histogram the background annulus...
    for (int y0 = srcY0, y = 0; y < srcHt; y0++, y++) {
      for (int x0 = srcX0, x = 0; x < srcWd; x++, x0++) {
        if (BACKGROUND_MASK == brightnessMask[x][y] && x0 >= 0 && y0 >= 0 && x0 < image.getWidth() && y0 < image.getHeight()) {
          int levAnnulus[] = image.getPixel(x0, y0);
          iAnnulus++;
          for (int ch = 0; ch < chs; ch++) {
            backgroundSums[ch] += levAnnulus[ch];
            histogram[ch][levAnnulus[ch]]++;
          }
        }
      }
      for (int ch = 0; ch < chs; ch++)
        meas.backgroundStatistics[ch] = new Statistics(histogram[ch], 0, satLevel);
    }
    
    // Sum the brightness disc...
    for (int y = 0, y0 = srcY0; y < srcHt; y++, y0++) {
      for (int x = 0, x0 = srcX0; x < srcWd; x++, x0++) {
        if (BRIGHTNESS_MASK == brightnessMask[x][y] && x0 >= 0 && y0 >= 0 && x0 < image.getWidth() && y0 < image.getHeight()) {
          iDisc++;
          int levs[] = image.getPixel(x0, y0);
          for (int ch = 0; ch < chs; ch++) sums[ch] += levs[ch];
        }
      }
    }

    // Subtract the background, scaled to the number of pixels in the disc...
    boolean tooDim = false;
    for (int ch = 0; ch < chs; ch++) {
      // The annulus total is scaled by disc pixels over annulus pixels, multiplying before
      // dividing in long arithmetic. For example, a background sum of 4000 over 400 annulus
      // pixels, with 300 disc pixels, subtracts 3000. With no annulus pixels iAnnulus is 0 and the
      // division throws ArithmeticException.
      meas.accurateBrightnesses[ch] = sums[ch] - backgroundSums[ch] * iDisc / iAnnulus;
      if (meas.accurateBrightnesses[ch] < 0) tooDim = true;
      // The ratio divides by the background standard deviation times the number of disc pixels.
      meas.snRatios[ch] = (float) meas.accurateBrightnesses[ch]
        / (float) (meas.backgroundStatistics[ch].stdDev * iDisc);
    }
    meas.nPixelsMeasured = iDisc;
    
    if (tooDim) Util.logWarning("Negative brightness: either this image has been processed\nso that some blob pixels are darker than the background\nor the blob being measured is too near the image edge.");
  }

  /**
   * Returns this blob's measuringRingSizeFactor, by which the larger of the blob's
   * x-extent and y-extent is multiplied to size its measuring discs. The default
   * value of this is 1.0.
   * 
   * @return the factor used to size this blob's measuring discs
   */
  public float getMeasuringRingSizeFactor() {return measuringRingSizeFactor;}

  /**
   * Sets the factor by which the blob's maximum dimension is multiplied to size its
   * measuring discs.
   * 
   * @param measuringRingSizeFactor the new factor
   */
  public void setMeasuringRingSizeFactor(float measuringRingSizeFactor) {
    this.measuringRingSizeFactor = measuringRingSizeFactor;
  }
   
  /**
   * Displays a magnified view of this blob from the supplied {@link ImFrame}'s image
   * in a new frame, marked with its boundary, centre lines and measuring discs, and
   * measures the blob accurately.
   * 
   * @param imFrame the imFrame containing the image from which to make the display
   * @param meas the blob's measurement object, calculated (for instance) using
   * {@link #measure(net.belrovan.image.Image)}
   * 
   * @return the new BlobFrame
   */
  public BlobFrame display(ImFrame imFrame, BlobMeas meas) {
    int blobWd = meas.maxX - meas.minX + 1, blobHt = meas.maxY - meas.minY + 1;
    
    // Size the source area to be big enough for surrounding background to be sampled...
    
    int border = Math.round(0.5f * measuringRingSizeFactor * Math.max(blobWd, blobHt));
    int margin = 2 * (border * 2);
    int roundedCentreX = (int) meas.centre.x;
    int roundedCentreY = (int) meas.centre.y;
    this.srcWd  = blobWd + 2 * margin;
    this.srcHt  = blobHt + 2 * margin;
    this.srcX0  = roundedCentreX - this.srcWd/2;
    this.srcY0  = roundedCentreY - this.srcHt/2;
    
    int scaleFactor = 6, destWd = srcWd * scaleFactor, destHt = srcHt * scaleFactor;
    // Reduce the scalefactor if this makes the frame too big ...
    final int MAX_SIZE = 800;
    if (destWd > MAX_SIZE || destHt > MAX_SIZE) {
      // Worked numbers: a source width of 200 gives 1200, so the factor becomes 6 / (1 + 1) + 1 =
      // 4 and the width 800. A width of 300 gives 1800, a factor of 6 / 3 + 1 = 3 and a width of
      // 900. The factor never falls below 1.
      scaleFactor = scaleFactor / (1 + Math.max(destWd / MAX_SIZE, destHt / MAX_SIZE)) + 1;
      destWd  = srcWd * scaleFactor;
      destHt  = srcHt * scaleFactor;
    }
    final int halfScaleFactor = scaleFactor / 2;
    String title = "@("+roundedCentreX+", "+roundedCentreY+"), pixels x"+scaleFactor;
    
    // The frame is at least 250 wide and 500 high whatever the blob size.
    BlobFrame blobFrame = new BlobFrame(title, Math.max(destWd, 250), Math.max(destHt, 500), meas, imFrame);
    Image srcImg  = imFrame.getImPane().getImage();
    int chs  = srcImg.getNBands();
    int satLev = srcImg.getRange().high;
    Image destImg;

    // Copy the source area, magnified, into the destination image ...
    destImg  = ImageBase.createImage(destWd, destHt, chs, srcImg.getBitsPerChannel(), false, false);
    blobFrame.getImPane().setImage(destImg);

    // Last destination positions at which a whole magnified pixel fits ...
    
    int maxDestX = destWd - scaleFactor, maxDestY = destHt - scaleFactor;
    
    // This scales source levels into the destination's range. Saturation is tested against satLev
    // before the scaling, and needs every channel to reach it.
    double levelScale = destImg.getRangeDouble().high / srcImg.getRangeDouble().high;

    byte mask[][] = new byte[destWd][destHt];
    
    int lastOffset = scaleFactor - 1;

    for (int y0 = meas.minY - margin, y1 = 0;
         y0 < srcImg.getHeight() && y1 <= maxDestY; y0++, y1 += scaleFactor) {
      for (int x0 = meas.minX - margin, x1 = 0;
           x0 < srcImg.getWidth() && x1 <= maxDestX; x0++, x1 += scaleFactor) {
        int levs[] = srcImg.getPixel(x0, y0);
        boolean saturated = true;
        for (int ch = 0; ch < chs; ch++) {
          if (levs[ch] < satLev) saturated = false;
          levs[ch] = (int) (levs[ch] * levelScale);
        }
        if (saturated) {
          // Mark the inside of a saturated pixel in the mask ...
          for (int i = 0; i < scaleFactor; i++) {
            for (int j = 0; j < scaleFactor; j++) {
              // Only the inside of each saturated block is marked, leaving a one-pixel rim
              // unmarked; with factor 6, offsets 1 to 4 are marked.
              if (j > 0 && j < lastOffset && i > 0 && i < lastOffset)
                mask[x1 + j][y1 + i] = 1;
              destImg.setPixel(x1 + j, y1 + i, levs);
            }
          }
        } else {
          for (int i = 0; i < scaleFactor; i++) {
            for (int j = 0; j < scaleFactor; j++) {
              destImg.setPixel(x1 + j, y1 + i, levs);
            }
          }

        }
      }
    }
    
    // Mark lines through the blob's centre and its boundary points ...
    
    int x1 = (margin + roundedCentreX - meas.minX) * scaleFactor + halfScaleFactor;
    for (int y = 0; y < destHt; y++) mask[x1][y] = 1;
    int y1 = (margin + roundedCentreY - meas.minY) * scaleFactor + halfScaleFactor;
    for (int x = 0; x < destWd; x++) mask[x][y1] = 1; 
    
    for (Point pt : boundary) {
      x1 = (margin + pt.x - meas.minX) * scaleFactor + halfScaleFactor;
      y1 = (margin + pt.y - meas.minY) * scaleFactor + halfScaleFactor;
      // Each boundary point becomes a 3 by 3 square at the centre of its magnified pixel.
      for (int y = y1 - 1; y <= y1 + 1; y++)
        for (int x = x1 - 1; x <= x1 + 1; x++) mask[x][y] = 1;
    }

    // Construct background and brightness discs and mark their boundaries ...
    brightnessMask = new byte[this.srcWd+1][this.srcHt+1];
    backgroundDisc        = getDisc(3 * border, this.srcWd, this.srcHt, BACKGROUND_MASK);
    for (Point pt : backgroundDisc.getBoundary()) {
      // Disc points are already relative to the source area, so no margin or minX offset is added.
      x1 = pt.x * scaleFactor + halfScaleFactor;
      y1 = pt.y * scaleFactor + halfScaleFactor;
      mask[x1][y1] = 1;
    }
    brightnessDisc        = getDisc(2 * border, this.srcWd, this.srcHt, BRIGHTNESS_MASK);
    for (Point pt : brightnessDisc.getBoundary()) {
      x1 = pt.x * scaleFactor + halfScaleFactor;
      y1 = pt.y * scaleFactor + halfScaleFactor;
      mask[x1][y1] = 1;
    }
    
    GlassPane gp = blobFrame.getGP();
    gp.setDrawingMode(DrawingMode.MASK);
    gp.setMask( new BlobMask(mask) );
    
    // This needs the discs built just above, and fills meas with the accurate values the frame
    // shows.
    measureAccurately(meas, imFrame);
    blobFrame.redisplay();

    return blobFrame;
  }

  /**
   * Returns a Blob of a disc of specified {@code radius} centred at the centre of
   * an enclosing array {@code width}x{@code height}, also marking the disc in
   * {@link #brightnessMask}.
   * 
   * @param radius radius of the disc to be made
   * @param width width of the array in which to make it
   * @param height height of the array in which to make it
   * @param maskValue a flag to mark the disc in {@link #brightnessMask}
   * 
   * @return the first blob detected, which should be the disc
   */
  protected Blob getDisc(int radius, int width, int height, byte maskValue) {
    byte mask[][] = new byte[width][height];
    BlobMask maskObj = new BlobMask(mask);
    // The disc includes pixels with x² + y² ≤ r²; radius 2 gives 5 + 3 + 3 + 1 + 1 = 13 pixels.
    // The disc must fit within width by height and within brightnessMask.
    int xCentre = width/2, yCentre = height/2, r2 = radius * radius;
    for (int y = -radius, y0 = yCentre - radius; y <= +radius; y++, y0++) {
      double rem = r2 - y * y;
      for (int x0 = xCentre - radius, x = -radius; x <= +radius; x++, x0++) {
        if (x*x <= rem) {
          mask[x0][y0] = B3;
          brightnessMask[x0][y0] = maskValue;
        }
      }
    }
    List<? extends Blob> discs = maskObj.detectBlobs();
    if (1 != discs.size()) Util.logWarning("Should detect 1 blob but found {0}", discs.size());
    // If detection finds no blob this throws IndexOutOfBoundsException; with several, only the
    // first is used.
    return discs.get(0);
  }

  /**
   * Translates this blob by the specified offset.
   * 
   * @param dx
   * @param dy
   */
  public void translate(int dx, int dy) {
    // Points and rows are moved in place, so anything holding the same Point or BlobRow objects
    // sees the shift.
    for (Point pt : boundary) {
      pt.x += dx;
      pt.y += dy;
    }
    if (null != rows) {
      for (BlobRow row : rows) {
        row.x0 += dx;
        row.x1 += dx;
        row.y0 += dy;
      }
    }
  }

  /**
   * Calculates the direction of the step (dx, dy) between 2 adjacent boundary points:
   * 1 = (1, 0), 2 = (1, 1), 3 = (0, 1), 4 = (-1, 1), 5 = (-1, 0), 6 = (-1, -1),
   * 7 = (0, -1), 8 = (1, -1); -1 for any other step.
   * 
   * @param pt0
   * @param pt1
   * @return the direction code
   */
  private static byte getDirection(Point pt0, Point pt1) {
    int dx = pt1.x - pt0.x, dy = pt1.y - pt0.y;
    if        (0 == dx) {
      if      (  1 == dy) {        return 3;
      } else if( -1 == dy) {       return 7;
      }
    } else if ( 1 == dx) {
      if      ( -1 == dy) {        return 8;
      } else if(  0 == dy) {       return 1;
      } else if(  1 == dy) {       return 2;
      }
    } else if (-1 == dx) {
      if      ( -1 == dy) {        return 6;
      } else if(  0 == dy) {       return 5;
      } else if(  1 == dy) {       return 4;
      }
    }
    Util.logWarning( "Impossible boundary offset: dx = {0}, dy = {1}", dx, dy );
    return -1;
  }

  /**
   * A contiguous run of pixels from x0 to x1 inclusive in row y0.
   * 
   */
  public static class BlobRow implements Serializable {
    /**
     * Both ends are inclusive, and the constructors keep x0 ≤ x1, so a run holds x1 - x0 + 1
     * pixels.
     */
    public int x0, y0, x1;
    public BlobRow(int x0, int y0, int x1) {
      this.x0 = x0;
      this.y0 = y0;
      this.x1 = x1;
    }
  }
  
}
