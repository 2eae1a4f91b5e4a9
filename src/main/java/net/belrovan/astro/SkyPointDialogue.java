package net.belrovan.astro;

import java.awt.Frame;

import javax.swing.JDialog;

/**
* A dialogue holding a SkyPointPane, for entering, converting and changing the epoch of a sky
* position. The pane's Close button disposes it.
*/

public class SkyPointDialogue extends JDialog
{
    private static final long serialVersionUID = 1L;

    /**
    * Creates and shows the dialogue.
    * @param parent The frame that owns the dialogue, or null.
    */
    public SkyPointDialogue(Frame parent)
    {
        // Passing false makes the dialogue modeless, so the owner frame stays usable while it is
        // open.
        super(parent, "Sky position", false);
        getContentPane().add(new SkyPointPane(this));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
        // The constructor itself shows the dialogue, so callers need not call setVisible.
        setVisible(true);
    }
}
