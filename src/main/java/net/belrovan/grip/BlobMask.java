package net.belrovan.grip;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

/**
 * A mask over an image, indexed [x][y], whose set cells ({@link #MASK_SET}) mark
 * the pixels of blobs. {@link #detectBlobs()} finds each 8-connected region of set
 * cells and makes a {@link Blob_} of it.
 * <p>
 * A {@link GlassPane} in {@link DrawingMode#MASK} paints the non-zero cells of
 * the mask over its image.
 *
 */
public class BlobMask {

  /**
   * Value of a set (blob) cell.
   */
  public static final byte MASK_SET = 3;

  /**
   * Offsets of the eight neighbours of a pixel, clockwise on the screen (y down),
   * starting from the west.
   */
  private static final int[] DX = {-1, -1,  0,  1, 1, 1, 0, -1};
  /**
   * The directions are W, NW, N, NE, E, SE, S, SW. Direction (d + 4) % 8 is the opposite of d.
   */
  private static final int[] DY = { 0, -1, -1, -1, 0, 1, 1,  1};

  /**
   * The mask is held, not copied, so the caller's later changes show through getMask.
   */
  private final byte[][] mask;

  /**
   * Wraps a mask.
   *
   * @param mask cells indexed [x][y]; set cells are {@link #MASK_SET}
   */
  public BlobMask(byte[][] mask) {
    this.mask = mask;
  }

  /**
   * Returns the wrapped mask.
   *
   * @return the mask, indexed [x][y]
   */
  public byte[][] getMask() {
    return mask;
  }

  /**
   * Finds each 8-connected region of set cells, in the order of their first
   * pixels scanning rows from the top, and makes a blob of it: a single pixel
   * becomes {@link Blob_#Blob_(int, int)}; a larger region has its outer boundary
   * traced clockwise on the screen from its top-left pixel and closed by repeating
   * that pixel, and becomes {@link Blob_#Blob_(List, byte[][])}. A region inside a
   * hole of another is part of that blob. The wrapped mask is left unchanged.
   *
   * @return one blob per region
   */
  public List<Blob> detectBlobs() {
    // An empty mask gives no blobs. Every column is taken to be as long as the first.
    int width = mask.length, height = 0 == width ? 0 : mask[0].length;
    // Working copy, in which each blob is erased once it is made...
    byte[][] work = new byte[width][height];
    // Only MASK_SET cells are copied. Other non-zero values, which a GlassPane also paints, play
    // no part in detection.
    for (int x = 0; x < width; x++)
      for (int y = 0; y < height; y++)
        if (MASK_SET == mask[x][y]) work[x][y] = MASK_SET;

    List<Blob> blobs = new ArrayList<>();
    // Rows are scanned in the outer loop, so each region is first met at its top-left pixel, which
    // traceBoundary relies on.
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        if (MASK_SET != work[x][y]) continue;
        List<Point> boundary = traceBoundary(work, x, y);
        Blob_ blob;
        if (null == boundary) {
          blob = new Blob_(x, y);
        } else {
          blob = new Blob_(boundary, work);
        }
        // The blob must be erased before the scan goes on. Otherwise its other pixels would each
        // start a new blob.
        blob.erase(work);
        blobs.add(blob);
      }
    }
    return blobs;
  }

  /**
   * Traces the outer boundary of the region whose top-left pixel is (x0, y0),
   * moving clockwise on the screen, by following the set neighbours round each
   * boundary pixel from the cleared one last passed; it stops on coming back to
   * the first step.
   *
   * @param work the mask, indexed [x][y]
   * @param x0 x of the region's first pixel in row order
   * @param y0 y of that pixel
   * @return the boundary, ending with its first point again, or null if the pixel
   * has no set neighbour
   */
  private static List<Point> traceBoundary(byte[][] work, int x0, int y0) {
    List<Point> boundary = new ArrayList<>();
    boundary.add(new Point(x0, y0));
    // The west neighbour is clear because (x0, y0) is the first set pixel of its row...
    int x = x0, y = y0, back = 0;
    Point second = null;
    for (;;) {
      int dir = -1;
      // The search runs clockwise from the cleared neighbour last passed. The first set cell found
      // is the next boundary pixel.
      for (int i = 1; i <= 8; i++) {
        int d = (back + i) % 8;
        if (isSet(work, x + DX[d], y + DY[d])) {
          dir = d;
          break;
        }
      }
      // With no set neighbour at all, the pixel stands alone. This can happen only on the first
      // step.
      if (dir < 0) return null;
      // The cleared neighbour passed just before the one found, as seen from the new pixel...
      int prev = (dir + 7) % 8;
      int bx = x + DX[prev], by = y + DY[prev];
      x += DX[dir];
      y += DY[dir];
      // Neighbours in consecutive directions touch each other, so the offset is always a neighbour
      // offset and direction never returns -1 here.
      back = direction(bx - x, by - y);
      // The trace stops on being back at the start pixel and about to step to the second pixel
      // again. Stopping just on reaching the start would cut short regions whose boundary passes
      // through that pixel more than once.
      if (null == second) {
        second = new Point(x, y);
      } else if (boundary.get(boundary.size() - 1).equals(boundary.get(0))
                 && second.x == x && second.y == y) {
        return boundary;
      }
      boundary.add(new Point(x, y));
    }
  }

  /**
   * Finds the neighbour direction of an offset.
   *
   * @return the index in {@link #DX}, {@link #DY} of the offset (dx, dy)
   */
  private static int direction(int dx, int dy) {
    for (int d = 0; d < 8; d++)
      if (DX[d] == dx && DY[d] == dy) return d;
    return -1;
  }

  /**
   * Tells whether a cell inside the mask is set; cells outside it are clear.
   */
  private static boolean isSet(byte[][] work, int x, int y) {
    // Cells outside the mask count as clear, so boundaries along the image edge are traced like
    // any other.
    return x >= 0 && y >= 0 && x < work.length && y < work[x].length && MASK_SET == work[x][y];
  }
}
