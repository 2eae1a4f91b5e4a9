package net.belrovan.grip;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.belrovan.Util;

/**
 * Shows measurements in a window of their own, one row a measurement: name, value and unit.
 * A value that is a component, such as a chart, is shown as itself.
 */
public class DefaultMeasurementHandler
{
	/**
	 * Shows a list of measurements in a new window.
	 *
	 * @param imFrame the image window measured, whose title names the new window; may be null
	 * @param subject what was measured, named in the title if not null
	 * @param measurements the measurements to show, in order
	 *
	 * @return the new window
	 */
	public JFrame process( ImFrame imFrame, Object subject, List<Measurement> measurements )
	{
		String title = "Measurements";
		if( null != imFrame )
			title += " of " + imFrame.getTitle( );
		if( null != subject )
			title += ": " + subject;
		JFrame gui = new JFrame( title );
		JPanel panel = new JPanel( new GridBagLayout( ) );
		GridBagConstraints c = new GridBagConstraints( );
		c.insets = new Insets( 2, 6, 2, 6 );
		c.anchor = GridBagConstraints.WEST;
		int row = 0;
		for( Measurement m : measurements )
		{
			// Each measurement takes one grid row, numbered from 0.
			c.gridy = row++;
			c.gridx = 0;
			panel.add( new JLabel( m.getName( ) ), c );
			c.gridx = 1;
			Object value = m.getValue( );
			if( value instanceof JComponent )
			{
				// A component spans the value and unit columns and gets no unit label; gridwidth
				// is put back because the same constraints serve every later row.
				c.gridwidth = 2;
				panel.add( (JComponent) value, c );
				c.gridwidth = 1;
				continue;
			}
			String text;
			// Only Double and Float go through Util.format; any other value, null included, is
			// shown by String.valueOf.
			if( value instanceof Double || value instanceof Float )
				text = Util.format( ( (Number) value ).doubleValue( ) );
			else
				text = String.valueOf( value );
			panel.add( new JLabel( text ), c );
			c.gridx = 2;
			panel.add( new JLabel( m.getUnit( ) ), c );
		}
		gui.getContentPane( ).add( panel );
		// Disposing rather than exiting leaves the rest of the program running when this window
		// closes.
		gui.setDefaultCloseOperation( JFrame.DISPOSE_ON_CLOSE );
		if( null != GRIP.getIcon( ) )
			gui.setIconImage( GRIP.getIcon( ).getImage( ) );
		gui.pack( );
		gui.setVisible( true );
		return gui;
	}
}
