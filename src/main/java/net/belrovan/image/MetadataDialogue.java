package net.belrovan.image;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A window that shows an image's information and metadata: its file, size,
 * bands, levels and calibration, then each metadata name and value. It is
 * not modal, so it can stay open beside the image.
 */
public class MetadataDialogue extends JDialog
   {
   private static final long serialVersionUID = 1L;


   /**
    * Creates and shows the window.
    *
    * @param image The image whose information is shown
    */
   public MetadataDialogue (Image image)
      {
      setTitle ("Image information: " + image.getFilePath ());
      // Not modal, so setVisible returns at once and the window can stay open beside the image.
      setModal (false);
      // Disposing on close frees the window, so each opening builds a new one.
      setDefaultCloseOperation (DISPOSE_ON_CLOSE);

      JTextArea textArea = new JTextArea (image.toFoldedString ("\n"), 20, 50);
      textArea.setEditable (false);
      textArea.setFont (new Font (Font.MONOSPACED, Font.PLAIN, 12));
      // Putting the caret at the start shows the first lines rather than the end.
      textArea.setCaretPosition (0);
      add (new JScrollPane (textArea), BorderLayout.CENTER);

      JButton close = new JButton ("Close");
      close.addActionListener ((ActionEvent e) -> dispose ());
      JPanel buttons = new JPanel ();
      buttons.add (close);
      add (buttons, BorderLayout.SOUTH);

      pack ();
      // Null centres the window on the screen.
      setLocationRelativeTo (null);
      setVisible (true);
      }
   }
