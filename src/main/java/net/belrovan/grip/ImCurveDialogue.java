package net.belrovan.grip;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;

import net.belrovan.AbstractDialogue;
import net.belrovan.FileIO;
import net.belrovan.Util;
import net.belrovan.image.Image;
import net.belrovan.image.Image64;

/**
 * Interactive tool for editing the brightness curve to be applied to a
 * pixel-based image. If the OK button is pressed, the brightness curve is
 * saved by way of an {@link net.belrovan.grip.ImCurve} instance and the dialogue
 * becomes invisible.
 */
public class ImCurveDialogue
extends AbstractDialogue
implements ActionListener, ImPreviewActor
{
	/**
	 * The image in the main window.
	 */
	private Image image = null;
	
	/**
	 * The highest pixel value in the original image.
	 */
	private double srcMaxLevel;

	/**
	 * The lowest pixel value in the original image.
	 */
	private double srcMinLevel;

	/**
	 * A preview of the image being modified.
	 */
	private ImPreview imPreview;
	
	/**
	 * An interactive curve editor.
	 */
	private ImCurve imCurve;

	/**
	 * Histogram of the original image.
	 */
	private Histogram imHist;
	
	/**
	 * Pre-defined curves.
	 */
	private JComboBox<String> dropDown = new JComboBox<String>();

	/**
	 * The texts of the pre-defined curve canned functions.
	 */
	private String[] dropDownItems = {
		"Linear", "Linear from mode", "Invert", "V-shape",
		"Gamma correction"
	};
	
	/**
	 * The position of the curve.
	 */
	private List<Point> points;

	/**
	 * ImCurve applied to the image?
	 */
	private boolean accepted = false;
	
	/**
	 * Confirmation button.
	 */
	private JButton okButton = new JButton("OK");
	
	/**
	 * The cancel button.
	 */
	private JButton cancelButton = new JButton("Cancel");
	
	/**
	 * Intended to reduce the red, green and blue values in each pixel by
	 * amounts that make the background equal and eliminate the colour cast.
	 */
	private JButton neutraliseButton = new JButton("Neutralise background");
	
	/**
	 * Save the brightness curve to a CURVE file for later reuse.
	 */
	private JButton saveButton = new JButton("Save");
	
	/**
	 * Load a brightness curve from a previously-saved CURVE file.
	 */
	private JButton loadButton = new JButton("Load");
	
	private JPanel imagePanel = new JPanel();
	
	private JPanel buttonPanel = new JPanel();
	
	public List<Point> getPoints() {
		return points;
	}

	public boolean isAccepted() {
		return accepted;
	}

	/**
	 * Interactive tool for editing the brightness curve to be applied to a
	 * pixel-based image.
	 * @param image the image to be modified
	 * @param imHist histogram of the image
	 */
	public ImCurveDialogue(Image image, Histogram imHist) {
		setTitle("Adjust brightness curve");
		this.image = image;
		this.imHist = imHist;
		initialise();
	}

	/**
	 * Sets up the UI.
	 */
	private void initialise() {
		imCurve = new ImCurve(this);
		points = imCurve.getPoints();
		srcMaxLevel = image.getRangeDouble().high;
		srcMinLevel = image.getRangeDouble().low;
		imPreview = new ImPreview(image, this);
		// Builds a histogram when the caller supplies none.
		if (null == imHist) {
			imHist = new Histogram(image);
		}
		if (null == imHist) {
			Util.message("Info", "Null imHist");
		} else {
			imagePanel.add(imHist, BorderLayout.WEST);
		}
		imagePanel.add(imCurve, BorderLayout.CENTER);
		imagePanel.add(imPreview, BorderLayout.EAST);

		//	Add items to <code>dropDown</code> menu:
		for (int i = 0; i < dropDownItems.length; i++) {
			dropDown.addItem(dropDownItems[i]);
		}
		
		//	Register action listeners:
		buttonPanel.setLayout(new FlowLayout());
		neutraliseButton.addActionListener(this);
		buttonPanel.add(neutraliseButton);
		dropDown.setEditable(false);
		dropDown.addActionListener(this);
		buttonPanel.add(dropDown);
		saveButton.addActionListener(this);
		buttonPanel.add(saveButton);
		loadButton.addActionListener(this);
		buttonPanel.add(loadButton);
		okButton.addActionListener(this);
		buttonPanel.add(okButton);
		cancelButton.addActionListener(this);
		buttonPanel.add(cancelButton);
		getContentPane().add(imagePanel, BorderLayout.NORTH);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Closing with the window button only hides the dialogue, leaving accepted false, as
		// Cancel does.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		pack();
		// Modal and shown last, so setVisible blocks and the constructor returns only after OK,
		// Cancel or closing; askCurve reads isAccepted straight after construction.
		setModal(true);
		setLocation(50, 50);
		setVisible(true);
	}
	
	/**
	 * Updates the <code>points</code> list defining the brightness curve
	 * and refreshes the preview display.
	 * @param points the points defining a brightness curve
	 */
	public void update(List<Point> points) {
		// Replaces the list that getPoints returns after OK, then redraws the preview with the new
		// curve.
		this.points = points;
		imPreview.refresh();
	}
	
	/**
	 * Applies the general image brightness curve to an image.
	 * @param image an image
	 */
	public void applyCurve(Image image) {
		int width = image.getWidth();
		int height = image.getHeight();
		// Passing the image as both source and destination, centred on it, covers every pixel
		// once.
		previewAction(image, image, new Point(width/2, height/2), width,
				height);
	}

	/**
	 * Preview action: applies a brightness curve to a specified image
	 * window. If the source image has a single band, its transformed value
	 * is copied to every band of the destination.
	 * @param srcImage the source image
	 * @param dstImage the destination image
	 * @param center coordinates of the centre of the area to be processed
	 * @param width width of the area to be processed
	 * @param height height of the area to be processed
	 */
	@Override
	public void previewAction(
			Image srcImage,
			Image dstImage,
			Point center,
			int width,
			int height
	) {
		// With fewer than two points no table exists and the destination is left untouched.
		if (1 < points.size()) {
			//	Build lookup-table:
			double[] lut = new double[256];
			// The extra 1 keeps the top source level just below 256, so it maps to index 254; with
			// min 0 and max 65535 the scale is 255/65536 and 65535 gives 254.99, truncated to 254.
			double scale = 255.0 / (1.0 + srcMaxLevel - srcMinLevel);
			double offset = srcMinLevel;
			// Curve y runs 0..255 and is stretched to the destination's top level; a destination
			// high of 65535 gives a factor of 257.
			double yFactor = dstImage.getRangeDouble().high / 255.0;
			double y;
			Point prev, next;
			prev = points.get(0);
			// Builds a piecewise-linear table between consecutive points, which must be in
			// ascending x. Segments with no positive x step are skipped, x beyond 255 is clipped,
			// and entries no segment covers stay 0.
			for (int i = 1; i < points.size(); i += 1) {
				next = points.get(i);
				y = yFactor * prev.y;
				double dx = next.x - prev.x;
				if (0.0 < dx) {
					double ds = yFactor * (next.y - prev.y)/dx;
					for (int j = prev.x; j <= next.x && j < lut.length; j += 1, y += ds) {
						lut[j] = y;
					}
				}
				prev = next;
			}
			
			//	Perform the gray-level transformation:
			int nSrcBands = srcImage.getNBands();
			int nDstBands = dstImage.getNBands();
			double[] pixel;
			double[] translatedPixel;
			int j;
			int u;
			// Source coordinates are centred on the window, but destination coordinates start at
			// 0,0, so the destination is window-sized. In applyCurve both offsets come to 0 and
			// the image is processed in place.
			int v = center.y - height/2;
			int ulimit = lut.length - 1;
			int lutIndex = 0;
			// An index outside the table ends the whole pass, leaving the remaining pixels
			// unchanged; lutIndex still holds the last index computed for the warning.
			try {
				if (nSrcBands == 1) {
	
					//	Single-band source image:
					translatedPixel = new double[nDstBands];
					for (j = 0; j < height; j += 1) {
						u = center.x - width/2;
						for (int i = 0; i < width; i += 1) {
							pixel = srcImage.getPixelDouble(u, v);
							lutIndex = (int)((pixel[0] - offset)*scale);
							y = lut[lutIndex];
							for (int k = 0; k < nDstBands; k += 1) {
								translatedPixel[k] = y;
							}
							dstImage.setPixelDouble(i, j, translatedPixel);
							u += 1;
						}
						v += 1;
					}
				} else {
	
					//	Multi-band source image:
					int nBands = Math.min(nSrcBands, nDstBands);
					translatedPixel = new double[nBands];
					int k;
					for (j = 0; j < height; j += 1) {
						u = center.x - width/2;
						for (int i = 0; i < width; i += 1) {
							pixel = srcImage.getPixelDouble(u, v);
							for (k = 0; k < nBands; k += 1) {
								lutIndex = (int)((pixel[k] - offset)*scale);
								translatedPixel[k] = lut[lutIndex];
							}
							dstImage.setPixelDouble(i, j, translatedPixel);
							u += 1;
						}
						v += 1;
					}
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				if (lutIndex > ulimit) {
					Util.logWarning("ArrayIndex: " + lutIndex + " > " + ulimit);
				} else if (lutIndex < 0) {
					Util.logWarning("ArrayIndex: " + lutIndex + " < 0");
				} else {
					Util.logWarning("xOffset=" + offset + " xScale=" + scale
							+ " g=" + lutIndex);
				}
			}
		}
		
	}

	/**
	 * Handles action on the buttons for accepting or cancelling the transformation.
	 * @param e the triggering event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		if (source == okButton) {
			accepted = true;
			setVisible(false);
		} else if (source == cancelButton) {
			accepted = false;
			setVisible(false);
		} else if (source == dropDown) {
			int index = dropDown.getSelectedIndex();
			switch (index) {
			case 0 :	//	Linear
				imCurve.replacePoints(new Point[] {
						new Point(0, 0),
						new Point(255, 255)
				});
				break;
			case 1 :	//	Linear from mode
				// Places band 0's mode on the 0..255 axis; with min 0, max 1000 and mode 200,
				// modeX is 51.
				int modeX = (int)(255.0*(imHist.getStatistics()[0].mode
						- srcMinLevel)/(srcMaxLevel - srcMinLevel));
				imCurve.replacePoints(new Point[] {
						new Point(0, 0),
						new Point(modeX, 0),
						new Point(255, 255)
				});
				break;
			case 2 :	//	Invert
				// Keeps each x and flips y about 255, so any current curve, not only a linear one,
				// is inverted.
				Point[] pointsAsArray = imCurve.getPointsAsArray();
				for (int i = 0; i < pointsAsArray.length; i += 1) {
					pointsAsArray[i].y = 255 - pointsAsArray[i].y;
				}
				imCurve.replacePoints(pointsAsArray);
				break;
			case 3 :	//	V-shape
				imCurve.replacePoints(new Point[] {
						new Point(0, 255),
						new Point(127, 0),
						new Point(255, 255)
				});
				break;
			case 4 :	//	Gamma correction
				// A NaN result leaves the curve unchanged.
				double gamma = Util.askDouble("Gamma value [0.05 .. 5.0]?", 1.0, 0.05, 5.0);
				if (!Double.isNaN(gamma)) {
					//	Draw an eleven-point curve, the points arranged
					//	along the normalised gamma function y = x^g:
					Point[] gammaPoints = new Point[11];
					gammaPoints[0] = new Point(0, 0);
					for (int i = 1; i < 10; i += 1) {
						int x = (int)(25.5*i);
						// exp(g*log(0.1i)) is (0.1i)^g. For gamma 2 and i = 5, x = 127 and y =
						// (int)(0.25*255) = 63. Both ends are set separately because log(0) is
						// undefined.
						int y = (int)(255.0*Math.exp(gamma*Math.log(0.1*i)));
						gammaPoints[i] = new Point(x, y);
					}
					gammaPoints[10] = new Point(255, 255);
					imCurve.replacePoints(gammaPoints);
				}
				break;
			}
		} else if (source == loadButton) {
			loadCurve();
		} else if (source == neutraliseButton) {
			// Alters the main image at once, whatever OK or Cancel later does, and is disabled so
			// it runs once per dialogue. The panel is rebuilt to show the new histogram.
			neutraliseButton.setEnabled(false);
			setCursor(GRIP.GRIP_WAIT_CURSOR);
			image.neutraliseBackground();
			Histogram newHist = new Histogram(image);
			// The new histogram rescans the image's range, so the levels the curve maps follow it.
			srcMaxLevel = image.getRangeDouble().high;
			srcMinLevel = image.getRangeDouble().low;
			imPreview.refresh();
			imagePanel.removeAll();
			imHist = newHist;
			imagePanel.add(imHist, BorderLayout.WEST);
			imagePanel.add(imCurve, BorderLayout.CENTER);
			imagePanel.add(imPreview, BorderLayout.EAST);
			imagePanel.validate();
			setCursor(GRIP.GRIP_DEFAULT_CURSOR);
		} else if (source == saveButton) {
			saveCurve();
		}
	}
	
	/**
	 * Replace the present pixel transformation curve by a curve selected
	 * from a file chosen via a graphical file chooser.
	 */
	private void loadCurve() {
		String fileName = FileIO.selectInputFile(
				"Open curve file", null, null, "curve" + ".curve");
		if (fileName != null) {
			try {
				BufferedReader curveFile = null;
				try {
					curveFile = new BufferedReader(new FileReader(fileName));
					String header = curveFile.readLine();
					// Any version in the header is accepted.
					if (null != header && header.startsWith("GRIP v") && header.endsWith(" curve")) {
						String line;
						String[] fields;
						int x, y;
						List<Point> pointList = new ArrayList<Point>();
						// Every line after the header must be exactly two integers; a blank line,
						// including a trailing one, rejects the file.
						while (null != (line = curveFile.readLine())) {
							fields = line.split(",");
							if (fields.length == 2) {
								x = Integer.parseInt(fields[0]);
								y = Integer.parseInt(fields[1]);
								pointList.add(new Point(x, y));
							} else {
								throw new ImCurveLoadException();
							}
						}
						// A file with fewer than two points is ignored without a warning.
						if (pointList.size() >= 2) {
							imCurve.replacePoints(pointList);
						}
					} else {
						throw new ImCurveLoadException();
					}
				} catch (NumberFormatException e) {
					// Reported the same way as a bad format.
					throw new ImCurveLoadException();
				} finally {
					if (null != curveFile) {
						curveFile.close();
					}
				}
			} catch (ImCurveLoadException e) {
				Util.warning("Error", "This is not a valid curve file created by GRIP");
			}  catch (IOException e) {
				Util.warning("Error", e.toString());
			}
		}
	}

	/**
	 * Save the present pixel transformation curve to a file chosen via a
	 * graphical file chooser.
	 */
	private void saveCurve() {
		String fileName = FileIO.selectOutputFile(
				"Create curve file", null, null, "curve" + ".curve");
		if (fileName != null) {
			try {
				PrintWriter curveFile = null;
				try {
					curveFile = new PrintWriter(new FileWriter(fileName));
					// Header matches the check in loadCurve.
					curveFile.println("GRIP v18.3.3 curve");
					for (Point point : imCurve.getPoints()) {
						curveFile.println(point.x + "," + point.y);
					}
				} finally {
					if (null != curveFile) {
						curveFile.close();
					}
				}
			}  catch (IOException e) {
				Util.warning("Error", e.toString());
			}
		}
	}
	
	/**
	 * Creates a brightness transfer curve using an interactive tool and
	 * applies this curve to the current image in the frame.
	 * @param frame the image frame to be processed
	 * @return the points defining the brightness curve
	 */
	public static List<Point> askCurve(ImFrame frame) {
		// History is added and the frame redisplayed even when the dialogue is cancelled.
		frame.setCursor(frame.IMFRAME_WAIT_CURSOR);
		List<Point> curvePoints = askCurve(frame.getImage(), null);
		frame.addHistory("Curves");
		frame.redisplay();
		frame.setCursor(frame.IMFRAME_DEFAULT_CURSOR);
		return curvePoints;
	}
	
	/**
	 * Creates a brightness transfer curve using an interactive tool and
	 * applies this curve in GRIP's main window.
	 * @param image presumed to be the image in GRIP's main window, null if
	 *     there is no main image
	 * @param imHist an optional histogram to be displayed
	 * @return the points defining the brightness curve
	 */
	public static List<Point> askCurve(Image image, Histogram imHist) {
		ImCurveDialogue imCurveDialogue = new ImCurveDialogue(image, imHist);
		// Stays null unless OK was pressed.
		List<Point> curvePoints = null;
		if (imCurveDialogue.isAccepted()) {
			curvePoints = imCurveDialogue.getPoints();
			if (null != image) {
				// Image64 takes its own double-valued path.
				if (image instanceof Image64) {
					((Image64)image).applyCurveDouble(curvePoints);
				} else {
					image.applyCurve(curvePoints);
				}
			}
		}
		// Already hidden; dispose frees its window resources.
		imCurveDialogue.setVisible(false);
		imCurveDialogue.dispose();
		return curvePoints;
	}
	
	/**
	 * Exception to be thrown if a curve file cannot be recognised as a valid
	 * GRIP curve file.
	 */
	@SuppressWarnings("serial")
	private static class ImCurveLoadException
	extends Exception {}

}
