package net.belrovan.grip;

import java.awt.Point;
import java.util.ArrayList;

/**
 * A list of points in image coordinates, such as the two corners of a rectangle or the
 * corners of a closed curve drawn on a {@link GlassPane}.
 */
@SuppressWarnings( "serial" )
public class PointList extends ArrayList<Point>
{
}
