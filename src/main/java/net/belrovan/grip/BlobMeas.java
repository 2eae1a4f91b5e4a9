package net.belrovan.grip;

import net.belrovan.PointFloat;
import net.belrovan.Statistics;

/**
 * The measurement of one {@link Blob}, as made by {@link Blob_#measure} and
 * completed by {@link Blob_#measureAccurately}.
 *
 */
public class BlobMeas {

  /** Inclusive extent of the blob's pixels. */
  public int minX, maxX, minY, maxY;

  /** Number of pixels in the blob. */
  public int area;

  /** The blob measured. */
  public Blob blob;

  /** Sum over the blob of each pixel's Euclidean norm of its channel levels. */
  public double brightness;

  /** Sum over the blob of each channel's levels. */
  public long[] channelBrightnesses;

  /** Brightness-weighted centre of the blob. */
  public PointFloat centre;

  /** Per channel: sum over the brightness disc less the background scaled to the disc. */
  public long[] accurateBrightnesses;

  /** Per channel: statistics of the background annulus. */
  public Statistics[] backgroundStatistics;

  /** Per channel: signal to noise ratio of the accurate brightness. */
  public float[] snRatios;

  /** Number of pixels in the brightness disc of the accurate measurement. */
  public int nPixelsMeasured;

  /**
   * Makes an empty measurement, filled in by the blob.
   */
  public BlobMeas() {
  }
}
