package net.belrovan.grip;

import java.awt.Point;
import java.util.List;

import net.belrovan.LineSegment;
import net.belrovan.image.Image;
import net.belrovan.image.Image32;

/**
 * An image region described by its boundary, as made by {@link BlobMask#detectBlobs()}.
 * {@link Blob_} is its implementation.
 *
 */
public interface Blob {

  /**
   * Returns the boundary of this blob.
   *
   * @return the boundary points, successive points being adjacent pixels
   */
  List<Point> getBoundary();

  /**
   * Tells whether this blob has a list of rows defining its interior.
   *
   * @return false if there are no rows
   */
  boolean hasRows();

  /**
   * Returns the longest straight line between two points of the boundary.
   *
   * @return the line joining the two boundary points farthest apart
   */
  LineSegment longestLine();

  /**
   * Returns the disc over which this blob's brightness is measured accurately.
   *
   * @return the disc, or null until the blob is measured accurately or displayed
   */
  Blob getBrightnessDisc();

  /**
   * Returns the disc whose annulus gives the background for an accurate measurement.
   *
   * @return the disc, or null until the blob is measured accurately or displayed
   */
  Blob getBackgroundDisc();

  /**
   * Tells whether any pixel of this blob is saturated in the frame's image.
   *
   * @param imFrame the frame holding the image
   * @return true iff a pixel of the region is saturated
   */
  boolean isSaturatedInRegion(ImFrame imFrame);

  /**
   * Tells whether any pixel of this blob is saturated in the image.
   *
   * @param image the image to check
   * @return true iff a pixel of the region is saturated
   */
  boolean isSaturatedInRegion(Image image);

  /**
   * Recolours the saturated pixels of this blob in the image.
   *
   * @param image the image to change
   */
  void recolourIfSaturated(Image32 image);

  /**
   * Sets up the measuring discs and measures this blob accurately.
   *
   * @param meas the measurement to update
   * @param imFrame the frame holding the image in which this blob was detected
   */
  void remeasureAccurately(BlobMeas meas, ImFrame imFrame);
}
