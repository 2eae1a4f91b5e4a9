package net.belrovan;

import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JDialog;

/**
 * Base of the program's dialogues, with a helper that lays controls out on a grid.
 */
public abstract class AbstractDialogue extends JDialog
{
	/**
	 * JDialog is Serializable, so the class carries its own fixed serialVersionUID.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a modeless dialogue with no title and no owner frame.
	 */
	public AbstractDialogue( )
	{
		super( );
	}

	/**
	 * Creates a dialogue.
	 *
	 * @param parent the owner frame, or null.
	 * @param title the title.
	 * @param modal true if the dialogue blocks input to other windows while shown.
	 */
	public AbstractDialogue( Frame parent, String title, boolean modal )
	{
		super( parent, title, modal );
	}

	/**
	 * Adds a control to a panel laid out by a GridBagLayout, in the given cells. The control is
	 * stretched to the width of its cells and kept to the left of them, with a small margin.
	 *
	 * @param panel the panel, whose layout must be a GridBagLayout.
	 * @param control the control to add.
	 * @param gridx the first column of the control.
	 * @param gridy the first row of the control.
	 * @param gridwidth the number of columns it spans.
	 * @param gridheight the number of rows it spans.
	 */
	protected void placeControl( Container panel, JComponent control, int gridx, int gridy,
		int gridwidth, int gridheight )
	{
		// Each call gets a new constraints object, so one control's settings never carry over to
		// the next.
		GridBagConstraints c = new GridBagConstraints( );
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.anchor = GridBagConstraints.WEST;
		// weightx is left at 0, so the control fills only its column's width; spare panel width is
		// not given to the column.
		c.fill = GridBagConstraints.HORIZONTAL;
		// Neighbouring controls end up 4 pixels apart vertically and 8 horizontally.
		c.insets = new Insets( 2, 4, 2, 4 );
		panel.add( control, c );
	}
}
