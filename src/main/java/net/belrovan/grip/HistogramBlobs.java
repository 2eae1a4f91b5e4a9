package net.belrovan.grip;

import java.awt.Graphics2D;

import javax.swing.JComponent;

/**
 * A chart of the measurements of blobs, which can be shown, drawn and saved.
 */
public abstract class HistogramBlobs extends JComponent
{
	/**
	 * JComponent is Serializable; subclasses inherit this fixed version for the serialized form.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Show the chart with its statistics.
	 */
	public abstract void display( );

	/**
	 * Draw the chart at a given starting point.
	 *
	 * @param g Graphics2D context.
	 * @param x0 X start position.
	 * @param y0 Y start position.
	 */
	public abstract void draw( Graphics2D g, int x0, int y0 );

	/**
	 * Save the measurements as a CSV file chosen by the user.
	 */
	public abstract void saveCSV( );

	/**
	 * Save the measurements as an XML file chosen by the user.
	 */
	public abstract void saveXML( );
}
