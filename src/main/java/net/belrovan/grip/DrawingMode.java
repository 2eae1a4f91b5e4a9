package net.belrovan.grip;

/**
 * How the {@link GlassPane} over an image treats the mouse and what it paints: nothing
 * (the whole image is meant), a rectangle or a closed curve drawn by the user, a blob mask,
 * or a star chart.
 */
public enum DrawingMode
{
	/** No selection: the whole image is meant. */
	WHOLE,

	/** A rectangle dragged from one corner to the other, held as two points. */
	RECTANGLE,

	/** A closed curve drawn freehand, held as its corner points. */
	CLOSED_CURVE,

	/** The set cells of a {@link BlobMask} are painted over the image. */
	MASK,

	/** The pane lies over a star chart. */
	STAR_CHART
}
