package net.belrovan.grip;

import java.awt.Point;

import net.belrovan.image.Image;

/**
 * Something that renders a part of an image into a preview image, for an {@link ImPreview}.
 */
public interface ImPreviewActor
{
	/**
	 * Renders a window of the source image into the destination image.
	 *
	 * @param srcImage the source image
	 * @param dstImage the destination image, whose coordinates start at 0,0
	 * @param center coordinates in the source of the centre of the window
	 * @param width width of the window
	 * @param height height of the window
	 */
	void previewAction( Image srcImage, Image dstImage, Point center, int width, int height );
}
