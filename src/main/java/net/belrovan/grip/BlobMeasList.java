package net.belrovan.grip;

import java.util.ArrayList;

/**
 * The measurements of the blobs detected in one image, in the order of detection.
 *
 */
public class BlobMeasList extends ArrayList<BlobMeas> {

  /**
   * ArrayList is Serializable, so the serialized form carries this fixed version.
   */
  private static final long serialVersionUID = 1L;
}
