package net.belrovan.astro;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.belrovan.OutOfRangeException;
import net.belrovan.Util;

/**
 * <p>A pane for looking up, entering and converting the sky position and
 * proper motion of an object outside the solar system.
 */

public class SkyPointPane extends JComponent
                         implements ActionListener
{
    // ---------------------------------------------------------------------------------//
    //                                  D A T A                                         //
    // ---------------------------------------------------------------------------------//

    /** The Star of interest. */
    private Star star = null;
    
    /** The dialogue that holds this pane if applicable. */
    private SkyPointDialogue parentDialogue = null;
    
    /** Whether running as an applet (rather than an application). */
    private boolean inApplet = false;
    
    /** One decimal place real formatting. */
    private static final DecimalFormat DF1 = new DecimalFormat("0.0");

    /** Two decimal place real formatting. */
    private static final DecimalFormat DF2 = new DecimalFormat("0.00");

    /** Four decimal place real formatting. */
    private static final DecimalFormat DF4 = new DecimalFormat("0.0000");

    // ---------------------------------------------------------------------------------//
    //                        C O N T R O L   C O M P O N E N T S                       //
    // ---------------------------------------------------------------------------------//

    /** The label for the field for the name of the object to look for. */
    private JLabel objLabel = new JLabel ("Object name");

    /** The field to type the name of the object to look for. */
    private JTextField objId = new JTextField (8);

    /** For tell the user that only extrasolar objects are allowed. */
    private JLabel objNoteLabel = new JLabel ("(Object may be anything outside "
                                              + "the solar system)");

    /** The button to fetch the data for the named object. */
    private JButton dataButton = new JButton ("Get data");

    /** The label for the field for the object's RA. */
    private JLabel raLabel = new JLabel ("RA (0h0m0s..23h59m59.99s)");

    /** The field for the object's RA: hours. */
    private JTextField raH = new JTextField (8);

    /** For labeling the object's RA's hours field. */
    private JLabel raHLabel = new JLabel (" h ");

    /** The field for the object's RA: minutes. */
    private JTextField raM = new JTextField (8);

    /** For labeling the object's RA's minutes field. */
    private JLabel raMLabel = new JLabel (" m ");

    /** The field for the object's RA: seconds. */
    private JTextField raS = new JTextField (8);

    /** For labeling the object's RA's seconds field. */
    private JLabel raSLabel = new JLabel (" s ");

    /** The field for the object's RA: degrees. */
    private JTextField raDeg = new JTextField (8);

    /** For labeling the object's RA's degrees field. */
    private JLabel raDegLabel = new JLabel (" degrees ");
    
    /** The label for the field for the object's Dec. */
    private JLabel decLabel = new JLabel ("Dec (-90\u00b00'0\"..+"
                                          +"90\u00b00'0\")");
    
    /** The field for the object's Dec: degrees. */
    private JTextField decD = new JTextField (8);

    /** For labeling the object's Dec's degrees field. */
    private JLabel decDLabel = new JLabel (" \u00b0 ");

    /** The field for the object's Dec: minutes. */
    private JTextField decM = new JTextField (8);

    /** For labeling the object's Dec's minutes field. */
    private JLabel decMLabel = new JLabel (" ' ");

    /** The field for the object's Dec: seconds. */
    private JTextField decS = new JTextField (8);

    /** For labeling the object's Dec's seconds field. */
    private JLabel decSLabel = new JLabel (" \" ");

    /** The field for the object's Dec: degrees. */
    private JTextField decDeg = new JTextField (8);

    /** For labeling the object's Dec's degrees field. */
    private JLabel decDegLabel = new JLabel (" degrees ");

    /** The label for the epoch to which the above coords refer. */
    private JLabel epochLabel = new JLabel ("Epoch ");

    /** A drop-down list to allow the user to choose the epoch type:
        J for Julian (e.g., 2000.0, 1950.0) or B for Besselian. */
    private JComboBox<String> epochTypeBox = new JComboBox<> (new String[] {"J","B"});

    /** The field where the user may enter the epoch in which the
        coordinates are configured. */
    private JTextField epochField = new JTextField ("2000", 8);

    /** The label for the proper motion in RA. */
    private JLabel pmraLabel = new JLabel ("Proper motion in RA (arcsec/yr)");

    /** The field for the proper motion in RA. */
    private JTextField pmra = new JTextField (8);

    /** The label for the proper motion in dec. */
    private JLabel pmdecLabel = new JLabel ("Proper motion in Dec (arcsec/yr)");

    /** The field for the proper motion in Dec. */
    private JTextField pmdec = new JTextField (8);
    
    /** For spacing out the control panel. */
    private JLabel spacer0Label = new JLabel (" "),
                   spacer1Label = new JLabel (" "),
                   spacer2Label = new JLabel (" "),
                   spacer3Label = new JLabel (" "),
                   spacer4Label = new JLabel (" ");
    
    /** The button to convert from RA & dec in hours to RA & dec in
        degrees. Or vice versa. */
    private JButton convertButton = new JButton ("Convert to/from degrees");
    
    /** A button to change the epoch of the coordinates. */
    private JButton epochButton = new JButton ("Change epoch");
    
    /** Button to allow the user to close the parent dialogue. Only placed
        if there is a parent dialogue. */
    private JButton closeButton = new JButton ("Close");
    
    /** The text area passed to the data lookup when running as an applet. */
    private JTextArea textarea = new JTextArea (10, 30);

    // ---------------------------------------------------------------------------------//
    //                          C O N S T R U C T O R                                  //
    // ---------------------------------------------------------------------------------//

    /**
     * <p>Construct a sky position pane to be held in the given dialogue.
     * @param parentDialogue The dialogue that holds this pane.
     */
    public SkyPointPane (SkyPointDialogue parentDialogue)
    {
        // The dialogue is stored before initialise(), which places the Close button only for it.
        super ();
        this.parentDialogue = parentDialogue;
        star = new Star ();
        initialise ();
    }

    /**
     * <p>Construct a sky position pane to be shown in an existing
     * application.
     * @param inApplet Whether running as an applet (rather than an application).
     */
    public SkyPointPane (boolean inApplet)
    {
        // The star is created before initialise() because convert(), changeEpoch() and
        // updateFields() all read it without a null check.
        super ();
        this.inApplet = inApplet;
        star = new Star ();
        initialise ();
    }
    
    // ---------------------------------------------------------------------------------//
    //                              M E T H O D S                                      //
    // ---------------------------------------------------------------------------------//
    
    /**
     * Initialise this pane by placing the GUI components and so on.
     */
    private void initialise ()
    {
        // Components are added directly to this pane, which uses a GridBagLayout with an
        // eight-column grid (x 0..7).
        Container panel = this;
        
        // Set up the layout of the window.
        panel.setLayout (new GridBagLayout ());
    
        // Set up the GUI items.
        placeControl (panel, objLabel, 0, 0, 2, 1);
        placeControl (panel, objId, 2, 0, 3, 1);
        // Each action command must match a case label in actionPerformed; a button with an
        // unmatched command does nothing.
        dataButton.setActionCommand ("data");
        dataButton.addActionListener (this);
        placeControl (panel, dataButton, 6, 0, 2, 1);

        placeControl (panel, objNoteLabel, 0, 1, 6, 1);

        placeControl (panel, spacer0Label, 0, 2, 6, 1);
        
        placeControl (panel, raLabel, 0, 3, 6, 1);
        placeControl (panel, raH, 0, 4, 1, 1);
        placeControl (panel, raHLabel, 1, 4, 1, 1);
        placeControl (panel, raM, 2, 4, 1, 1);
        placeControl (panel, raMLabel, 3, 4, 1, 1);
        placeControl (panel, raS, 4, 4, 1, 1);
        placeControl (panel, raSLabel, 5, 4, 1, 1);

        placeControl (panel, raDeg, 6, 4, 1, 1);
        placeControl (panel, raDegLabel, 7, 4, 1, 1);

        placeControl (panel, spacer1Label, 0, 5, 6, 1);

        placeControl (panel, decLabel, 0, 6, 6, 1);
        
        placeControl (panel, decD, 0, 7, 1, 1);
        placeControl (panel, decDLabel, 1, 7, 1, 1);
        placeControl (panel, decM, 2, 7, 1, 1);
        placeControl (panel, decMLabel, 3, 7, 1, 1);
        placeControl (panel, decS, 4, 7, 1, 1);
        placeControl (panel, decSLabel, 5, 7, 1, 1);

        placeControl (panel, decDeg, 6, 7, 1, 1);
        placeControl (panel, decDegLabel, 7, 7, 2, 1);

        placeControl (panel, spacer2Label, 0, 8, 6, 1);

        convertButton.setActionCommand ("convert");
        convertButton.addActionListener (this);
        placeControl (panel, convertButton, 6, 9, 2, 1);
        // The epoch button gets its listener here but is placed further down, beside the proper
        // motion fields.
        epochButton.setActionCommand ("epoch");
        epochButton.addActionListener (this);

        placeControl (panel, epochLabel, 0, 10, 1, 1);
        placeControl (panel, epochTypeBox, 2, 10, 1, 1);
        placeControl (panel, epochField, 4, 10, 1, 1);

        placeControl (panel, spacer3Label, 0, 11, 6, 1);

        placeControl (panel, pmraLabel, 0, 12, 3, 1);
        placeControl (panel, pmra, 4, 12, 1, 1);
        placeControl (panel, pmdecLabel, 0, 13, 3, 1);
        placeControl (panel, pmdec, 4, 13, 1, 1);

        placeControl (panel, epochButton, 6, 13, 2, 1);

        if (null != parentDialogue)
        {
            closeButton.setActionCommand ("close");
            closeButton.addActionListener (this);
            placeControl (panel, closeButton, 6, 16, 2, 1);
        }

        placeControl (panel, spacer4Label, 0, 17, 6, 1);

        // This area is handed to the data lookup in applet mode, so it must exist whether or not
        // it is used.
        placeControl (panel, new JScrollPane (textarea), 0, 18, 8, 1);

        // Formally allocate keyboard focus to the object field.
        objId.requestFocusInWindow ();
    }
    
    protected void placeControl (Container panel, JComponent control,
                                 int gridx, int gridy, int gridwidth, int gridheight)
    {
        placeControl (panel, control, gridx, gridy, gridwidth, gridheight, GridBagConstraints.HORIZONTAL);
    }

    protected void placeControl (Container panel, JComponent control,
                                 int gridx, int gridy, int gridwidth, int gridheight, int fill)
    {
        // A fresh constraints object is made per control, so no setting carries over from one
        // placement to the next. The ipady of 6 adds 6 pixels to each control's minimum height.
        GridBagConstraints constraints = new GridBagConstraints ();
        constraints.gridx = gridx;
        constraints.gridy = gridy;
        constraints.gridwidth = gridwidth;
        constraints.gridheight = gridheight;
        constraints.fill = fill;
        constraints.ipady = 6;
        panel.add (control, constraints);
    }

    /**
     * Process a button press.
     * @param event The event for which an object is the source.
     */
    @Override
    public void actionPerformed (ActionEvent event)
    {
        // Every button placed in initialise() sets its own action command, so the string switched
        // on here is one of the four cases.
        String action = event.getActionCommand();
        switch (action)
        {
            case "close":
                if (null != parentDialogue)
                    parentDialogue.dispose ();
                break;
            case "convert":
                convert ();
                break;
            case "data":
                // In applet mode the lookup is given a lookup URL prefix and the text area. In an
                // application both are null. In both modes the returned star replaces the current
                // one; an unknown name keeps the current one.
                Star found;
                if (inApplet)
                    found = SimbadGateway.getInstance().getStarFromId(objId.getText(),
                                   "http://skydata.example/php/simbadi.php?obj=",
                                                                        textarea);
                else
                    found = SimbadGateway.getInstance().getStarFromId(objId.getText(),
                                                                                 null,
                                                                                 null);
                if (null == found)
                {
                    Util.warning (this, "Sorry", "Object name not found");
                    break;
                }
                star = found;
                updateFields ();
                break;
            case "epoch":
                changeEpoch ();
                break;
        }
    }
    
    /**
     * Convert the value seen in the data entry fields to RA and dec in the epoch
     * specified in the data entry fields.
     */
    private void convert ()
    {
        RA ra = null;
        Dec dec = null;
        Epoch epoch = null;
        try
        {
            // Hours take priority: the degrees field is read only when the hours field is empty.
            // Empty minutes or seconds count as 0.
            if (raH.getText().length() > 0)
            {
                double hr = Double.parseDouble (raH.getText ()),
                       mins = 0, secs = 0;
                if (raM.getText().length() > 0)
                    mins = Double.parseDouble (raM.getText ());
                if (raS.getText().length() > 0)
                    secs = Double.parseDouble (raS.getText ());
                // Allowed ranges are 0 <= hours < 24 and 0 <= minutes, seconds < 60.
                if (hr < 0 || hr >= 24) throw new OutOfRangeException ("RA hours");
                if (mins < 0 || mins >= 60) throw new OutOfRangeException ("RA minutes");
                if (secs < 0 || secs >= 60) throw new OutOfRangeException ("RA seconds");
                ra = new RA (hr, mins, secs);
            }
            else if (raDeg.getText().length() > 0)
                ra = new RA (Double.parseDouble (raDeg.getText ()));
            else
                Util.warning (this, "Error", "Either hours or degrees must have a value for RA");
        }
        catch (NumberFormatException e)
        {
            // Each of the RA, Dec, epoch and proper motion blocks catches its own errors, so one
            // bad field does not hide warnings about the others. A failed part leaves its local
            // value null.
            Util.warning (this, "Error", "Non-numerical data entered into an RA field");
        }
        catch (OutOfRangeException e)
        {
            Util.warning (this, "Error", e.toString());
        }
        try
        {
            if (decD.getText().length() > 0)
            {
                double degs = Double.parseDouble (decD.getText ()),
                       mins = 0, secs = 0;
                if (decM.getText().length() > 0)
                    mins = Double.parseDouble (decM.getText ());
                if (decS.getText().length() > 0)
                    secs = Double.parseDouble (decS.getText ());
                // Dec degrees may be -90 or +90 inclusive, unlike the RA hours limit.
                if (degs < -90 || degs > 90)
                    throw new OutOfRangeException ("Dec degrees");
                if (mins < 0 || mins >= 60)
                    throw new OutOfRangeException ("Dec arc-minutes");
                if (secs < 0 || secs >= 60)
                    throw new OutOfRangeException ("Dec arc-seconds");
                // The sign of Dec is carried by the degrees field alone, so minutes and seconds
                // are negated to match. The text check is needed because "-0" parses to -0.0,
                // which is not < 0. For example "-0", "30", "0" gives degs -0.0, mins -30, secs 0,
                // a point 30 arcminutes south of the equator.
                if (degs < 0 || decD.getText().charAt (0) == '-')
                {
                    mins = -mins;
                    secs = -secs;
                }
                dec = new Dec (degs, mins, secs);
            }
            else if (decDeg.getText().length() > 0)
                dec = new Dec (Double.parseDouble (decDeg.getText ()));
            else
                Util.warning (this, "Error", "Either of the degrees fields must have a value for Dec");
        }
        catch (NumberFormatException e)
        {
            Util.warning (this, "Error", "Non-numerical data entered into a Dec field");
        }
        catch (OutOfRangeException e)
        {
            Util.warning (this, "Error", e.toString());
        }
        try
        {
            // The first character of the selected item is the epoch type, 'J' or 'B'.
            char epochType = ((String) epochTypeBox.getSelectedItem()).charAt (0);
            // An empty epoch field also throws NumberFormatException.
            epoch = new Epoch (epochType, Float.parseFloat (epochField.getText ()));
        }
        catch (NumberFormatException e)
        {
            Util.warning (this, "Error", "Invalid data in the Epoch field");
        }
        try
        {
            // Both proper motion fields must parse, so an empty field gives a warning. The proper
            // motion is saved to the star even when the position below is not.
            double pmra_value = Double.parseDouble (pmra.getText ()),
                   pmdec_value = Double.parseDouble (pmdec.getText ());
            star.setProperMotion (new ProperMotion (pmra_value, pmdec_value));
        }
        catch (NumberFormatException e)
        {
            Util.warning (this, "Error", "Invalid data in a proper motion field");
        }
        // Save to the star only if the position and epoch were all read.
        if (null != ra && null != dec && null != epoch)
        {
            // The star's position changes only when RA, Dec and epoch were all read. Otherwise it
            // keeps its previous value.
            star.setPosition (new SkyPoint (ra, dec, epoch));
            updateFields ();
        }
        else
            Util.warning (this, "Error", "Cannot convert");
    }

    /**
     ** Change the epoch of the star's position, applying any proper motion
     ** between the old and new epochs.
     */
    private void changeEpoch ()
    {
        // Do not assume that the data fields contain the latest data.
        convert ();
        // Typing in the fields and then changing epoch works because convert() above stores the
        // field values first. If convert() fails, the star's earlier position is used, and with
        // none there is nothing to change.
        if (null == star.getPosition ())
            return;
        String epochStr = Util.askString ("New epoch?", "");
        if (null != epochStr && epochStr.length() > 0)
        {
            try
            {
                // A leading 'B' or 'J' (either case) sets the type and is stripped. Any other
                // first character means type 'J', and the whole string is parsed as the year. For
                // example "b1950" gives 'B' and 1950, while "2025.5" gives 'J' and 2025.5.
                char epochType = epochStr.toUpperCase().charAt (0);
                switch (epochType)
                {
                    default: 
                        epochType = 'J';
                        break;
                    case 'B':
                    case 'J':
                        epochStr = epochStr.substring (1);
                        break;
                }
                float epochYr = Float.parseFloat (epochStr);
                SkyPoint pos = star.getPosition ();
                ProperMotion pm = star.getProperMotion ();
                double pmra_arcsecPerYr = pm.getPmRA_arcsecPerYr (),
                       pmdec_arcsecPerYr = pm.getPmDec_arcsecPerYr ();
                // Zero proper motion skips the position shift, so only the equinox changes.
                if (pmra_arcsecPerYr != 0 || pmdec_arcsecPerYr != 0)
                {
                    // Compute proper motion between epochs.
                    RA ra = pos.getRA ();
                    Dec dec = pos.getDec ();
                    Epoch origEpoch = pos.getEquinox ();
                    // The interval uses only the year numbers, whatever the J or B type of either
                    // epoch. Proper motion is in arcsec per year, so it is divided by 3600 to give
                    // degrees. For example 50 years at 0.5 arcsec/yr moves 25 arcsec, or about
                    // 0.00694 degrees.
                    double yrs = epochYr - origEpoch.getYear ();
                    RA newRa = new RA (ra.toDegrees() + (yrs * pmra_arcsecPerYr / 3600.0));
                    Dec newDec = new Dec (dec.toDegrees() + (yrs * pmdec_arcsecPerYr / 3600.0));
                    // The shifted point keeps the original epoch until changeEquinox below moves
                    // it to the new one.
                    pos = new SkyPoint (newRa, newDec, origEpoch);
                }
                pos.changeEquinox (new Epoch (epochType, epochYr));
                star.setPosition (pos);
                updateFields ();
            }
            catch (NumberFormatException e)
            {
                Util.warning (this, "Error", "Invalid new epoch: cannot convert");
            }
        }
        else
            Util.warning (this, "Error", "No new epoch entered: cannot convert");
    }

    /**
     ** Update the fields with the data held in this object.
     */
    private void updateFields ()
    {
        SkyPoint pos = star.getPosition ();
        RA ra = pos.getRA ();
        Dec dec = pos.getDec ();
        Epoch epoch = pos.getEquinox ();
        raH.setText ("" + ra.getHour ());
        raM.setText ("" + ra.getMinute ());
        raS.setText ("" + DF2.format (ra.getSecond ()));
        raDeg.setText ("" + DF4.format (ra.toDegrees ()));
        // Only the degrees field shows the sign, so minutes and seconds are shown unsigned. This
        // is the reverse of the sign handling in convert().
        byte deg = dec.getDegree ();
        int min = dec.getMinute ();
        double sec = dec.getSecond ();
        if (min < 0) min = -min;
        if (sec < 0) sec = -sec;
        String negative = "";
        // A byte degree of 0 cannot carry a minus sign, so the sign is taken from the Dec's text
        // form. For example -0°30' is shown as "-0", "30".
        if (deg == 0 && dec.toString().charAt (0) == '-')
            negative = "-";
        decD.setText (negative+deg);
        decM.setText ("" + min);
        decS.setText ("" + DF1.format (sec));
        decDeg.setText ("" + DF4.format (dec.toDegrees ()));
        // Index 1 is "B" and index 0 is "J", in the order given to the combo box.
        if ('B' == epoch.getType ())
            epochTypeBox.setSelectedIndex (1);
        else
            epochTypeBox.setSelectedIndex (0);
        epochField.setText (DF2.format (epoch.getYear ()));
        ProperMotion pm = star.getProperMotion ();
        pmra.setText (DF4.format (pm.getPmRA_arcsecPerYr ()));
        pmdec.setText (DF4.format (pm.getPmDec_arcsecPerYr ()));
    }
}
