/*
 * Shows a list of image files full screen, one at a time, each scaled to fit the screen and
 * centred on black. A background thread started by init walks the list and sleeps for the interval
 * after each image. Entries starting with PAUSE, RESUME, PATH or OPEN act as commands instead of
 * images. Keys pressed in the main GRIP window set volatile flags that the show thread reads:
 * speed, direction, pause, stepping, jumping and stopping. Frames opened by OPEN report their
 * closing through the window listener methods, which restore the pause state.
 */
package net.belrovan.sequence;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JWindow;

import net.belrovan.Interpolator;
import net.belrovan.Util;
import net.belrovan.grip.DefaultMeasurementHandler;
import net.belrovan.grip.GRIP;
import net.belrovan.grip.ImFrame;
import net.belrovan.image.Image;
import net.belrovan.image.Image8or16Base;
import net.belrovan.image.ImageLoader;

/**********************************************************
 * GRIP slide show facility
 **********************************************************/
public class SlideShow extends JComponent implements Runnable, KeyListener, 
	WindowListener {

	/**
	 * Each entry is an image path or a command line starting with PAUSE, RESUME, PATH or OPEN, as
	 * read in run.
	 */
	private String[] filePaths;
	/**
	 * Text put before image and OPEN paths; a PATH entry replaces it, so "PATH slides/" followed
	 * by "a.png" loads "slides/a.png".
	 */
	private String prefix = "";
	/**
	 * Sleep after each shown image, changed by the up and down keys within 1000..60000 ms.
	 */
	private volatile int interval_ms;

	private JWindow window;
	private Dimension screen;
	/**
	 * Screen-scaled copy of the current slide; while it is null, paintComponent draws only the
	 * black background.
	 */
	private BufferedImage bim = null;
	// Set by the key listener on the event thread and read by the show thread.
	private volatile boolean stopped = false;
	private volatile boolean paused = false;
	/**
	 * Pause state saved before a slide dialog or an OPEN frame, and restored when that closes.
	 */
	private volatile boolean wasPaused = false;
	private volatile boolean forward = true;
	/**
	 * Set by an arrow key to let a paused show pass one image; it is cleared only after an image
	 * is shown, so command entries on the way are passed too.
	 */
	private volatile boolean stepping = false;
	private Rectangle background = null;
	/**
	 * Offset that centres bim on the screen, set by convertForDisplay and used in paintComponent.
	 */
	private int dx = 0;
	private int dy = 0;

	/**
	 * Index of the entry that run handles next.
	 */
	private volatile int slideNo = 0;
	// Set when J chooses the next slide, so that the show does not step past it.
	private volatile boolean jumped = false;

	
	/**
	* Contructor from a File array
	*/
	public SlideShow (File[] files, int int_ms) {

		String[] fileNames = new String[files.length];
		for(int i = 0; i < files.length; i++)
			fileNames[i] = files[i].getAbsolutePath();

		init (fileNames, int_ms);
	}

	
	/**
	* Contructor from a String array
	*/
	public SlideShow (String[] filePaths, int int_ms) {
		init (filePaths, int_ms);
	}

	
	/**
	* Contructor from a String filePath
	*/
	public SlideShow (String filePath, int int_ms) {
		List<String> lines = new ArrayList<>();
		
		// If reading fails, the lines read so far are kept; an empty list makes init warn and
		// return.
		try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
			String line;
			while (null != (line = br.readLine()))
				lines.add(line);
  		}
		catch (IOException e) { Util.warning("Error", e); }

		String[] array = lines.toArray(new String[lines.size()]);
		init (array, int_ms);
	}

	
	/**
	* Common constructor background
	*/
	private void init (String[] filePaths, int interval_ms) {
		
		// On this early return no window is made and no show thread starts.
		if(null == filePaths || filePaths.length < 1) {
			Util.warning("Error", "No file paths passed to SlideShow.init ()");
			return;
		}

		this.filePaths = filePaths;
		this.interval_ms = interval_ms;
		window = new JWindow(GRIP.getInstance());
		screen = window.getToolkit().getScreenSize();
		this.setPreferredSize(screen);
		// Keys are taken from the main GRIP window, not from the show window.
		GRIP.getInstance().addKeyListener(this);
		window.add(this);
		window.setLocation(0, 0);
		window.setSize(screen);
		window.setFocusable(true);
		window.setFocusCycleRoot(true);
		window.setVisible(true);

		background = new Rectangle(screen);

		// The show runs on its own thread, which reads the volatile flags that the key listener
		// sets.
		new Thread(this).start();
	}


	/**
	* Implement Runnable
	*/
	public void run() {
		Util.message(this, "Slide show", "These keys will be active during the slide show:\n\n"
			+ "Left arrow or PgUp reverses, to step backwards."
			+ "\nRight arrow or PgDn goes forward."
			+ "\nUp arrow speeds up by 2 (halving the interval)."
			+ "\nDown arrow slows down by 2 (interval doubled)."
			+ "\n(But the interval range is 1..60 seconds.)"
			+ "\n\nThe space bar pauses and resumes the show."
			+ "\nWhile paused, left/right arrow keys or"
			+ "\nPgUp/PgDn step to next or previous slide."
			+ "\n\nJ enables jumping to a different slide."
			+ "\nEsc ends the show and clears the window.\n");
	
		slideNo = 0;
		while(!stopped) {
			try {
				
				// While paused with no step asked for, the loop goes round without advancing or
				// sleeping.
				if(!stepping && paused)
					continue;

				jumped = false;
				String nextFilePath = filePaths[slideNo];
				// Command entries get no interval; the loop goes straight on to the next entry.
				if(nextFilePath.startsWith("PAUSE"))
					paused = true;
				else if(nextFilePath.startsWith("RESUME"))
					paused = false;
				else
				if(nextFilePath.startsWith("PATH"))
					prefix = nextFilePath.substring("PATH ".length());
				else
				if(nextFilePath.startsWith("OPEN")) {
					// The show pauses until the opened frame closes, when windowClosed restores
					// the saved pause state.
					wasPaused = paused;
					paused = true;
					new ImFrame(prefix + nextFilePath.substring("OPEN ".length()), 
						new DefaultMeasurementHandler()).addWindowListener(this);				
				}
				else {
					Image image = ImageLoader.load(prefix + nextFilePath); 
					if(null != image) {
						// Other image types are converted to a 16-bit image so that a
						// BufferedImage can be taken from them.
						if(!(image instanceof Image8or16Base))
							image = image.convertToImage16();
						bim = convertForDisplay(((Image8or16Base)image).getBufferedImage());
						repaint();
					}
					stepping = false;
					// throws InterruptedException
					Thread.sleep(interval_ms);
				}
				
				// Both directions wrap, so stepping back from slide 0 goes to the last entry. A slide
				// chosen with J meanwhile comes next as it is.
				if(jumped)
					jumped = false;
				else if(forward) {
					if(++slideNo >= filePaths.length)
						slideNo = 0;
				}
				else {
					if(--slideNo < 0)
						slideNo = filePaths.length - 1;
				}
			}
			catch(Exception e) {
				// Any exception lands here, including an interrupted sleep. The skip below steps
				// back by adding length - 1, so with 5 entries a failure at entry 0 going
				// backwards moves to entry 4.
				Util.warning(this, "Error", "Could not load/display\n" 
					+ prefix + filePaths[slideNo] + "\n" + e + "\nSee log file.");
				// The failed entry is passed over, in the direction of the show.
				slideNo = (slideNo + (forward ? 1 : filePaths.length - 1)) % filePaths.length;
			}
		}
		
		// Reached only after Esc has set stopped.
		GRIP.getInstance().removeKeyListener(this);
		window.setVisible(false);
		window.dispose();
	}

	
	/**
	 * Pauses the show while the list dialog is open, then points slideNo at the first entry equal
	 * to the choice and sets jumped, so run shows that entry next rather than stepping past it.
	 * Cancelling leaves slideNo as it is, and the saved pause state is restored either way.
	 */
	private void selectSlide () {
		wasPaused = paused;
		paused = true;
		Object choice = JOptionPane.showInputDialog(this, "Choose next slide", "Next slide",
			JOptionPane.INFORMATION_MESSAGE, null, filePaths, filePaths[slideNo]);
		if(null != choice) {
			String filePath = (String)choice;
			for(int i = 0; i < filePaths.length; i++)
				if(filePaths[i].equals(filePath)) {
					slideNo = i;
					jumped = true;
					break;
				}
		}
		paused = wasPaused;
	}


	/**
	 * Scales the image to fit the screen with its aspect ratio kept, sets dx and dy to centre it,
	 * and builds a screen-compatible copy.
	 */
	private BufferedImage convertForDisplay (BufferedImage srcBim) {
		// A palette image (GIF, palette PNG) is first expanded to its colours.
		if(srcBim.getColorModel() instanceof IndexColorModel)
			srcBim = ((IndexColorModel)srcBim.getColorModel()).convertToIntDiscrete(srcBim.getRaster(), false);
		int srcWidth = srcBim.getWidth();
		int srcHeight = srcBim.getHeight();
		int srcNChannels = Image8or16Base.getNBands(srcBim);
		float widthRatio = (float)screen.width / (float)srcWidth;
		float heightRatio = (float)screen.height / (float)srcHeight;
		float ratio;
		// The smaller ratio wins. For a 1920x1080 screen and a 1000x1000 image, heightRatio 1.08 <
		// widthRatio 1.92, so the result is 1080x1080 with dx = (1920 - 1080) / 2 = 420.
		if(heightRatio < widthRatio) {
			ratio = heightRatio;
			dx = (int)((screen.width - srcWidth * ratio) * 0.5);			
			dy = 0;
		}
		else {
			ratio = widthRatio;
			dx = 0;
			dy = (int)((screen.height - srcHeight * ratio) * 0.5);
		}
		int screenWidth = (int)(srcWidth * ratio);
		int screenHeight = (int)(srcHeight * ratio);
		BufferedImage vim = Image8or16Base.getGraphicsConfiguration().createCompatibleImage(
			screenWidth, screenHeight);
		int vNChannels = Image8or16Base.getNBands(vim);
		WritableRaster srcRas = srcBim.getRaster();
		Interpolator interp = new Interpolator(srcRas);
		WritableRaster vRas = vim.getRaster();
		int[] v;
		int[] displayPixel = new int[vNChannels];
		int bits_per_channel = Image8or16Base.getBitsPerChannel(srcBim);
		int v_bits_per_channel = Image8or16Base.getBitsPerChannel(vim);
		float x;
		float y = 0.f;
		// Each display pixel samples the source at steps of 1/ratio through the interpolator; in
		// the example the step is about 0.926 source pixels.
		float incr = 1.f / ratio;

		int ch;
		
		if(bits_per_channel == v_bits_per_channel) {
			for(int iy = 0; iy < screenHeight; iy++, y += incr) {
				x = 0.f;
				for(int ix = 0; ix < screenWidth; ix++, x += incr) {
					v = interp.getPixel (srcRas, x, y);
					// A source with fewer channels fills the extra display channels from its first
					// channel, so a grey value g becomes (g, g, g) on a three-channel display.
					if(srcNChannels < vNChannels) {
						System.arraycopy(v, 0, displayPixel, 0, srcNChannels);
						for(ch = srcNChannels; ch < vNChannels; ch++)
							displayPixel[ch] = v[0];
						vRas.setPixel(ix, iy, displayPixel);
					}
					else
						vRas.setPixel(ix, iy, v);
				}
			}
		}
		else if(bits_per_channel > v_bits_per_channel) {
			// Deeper source samples are shifted down: going from 16 to 8 bits the shift is 8, so
			// 65535 becomes 255.
			int shift = bits_per_channel - v_bits_per_channel;
			for(int iy = 0; iy < screenHeight; iy++, y += incr) {
				x = 0.f;
				for(int ix = 0; ix < screenWidth; ix++, x += incr) {
					v = interp.getPixel (srcRas, x, y);
					for(ch = 0; ch < srcNChannels; ch++)
						v[ch] = v[ch] >> shift;
					if(srcNChannels < vNChannels) {
						System.arraycopy(v, 0, displayPixel, 0, srcNChannels);
						for(ch = srcNChannels; ch < vNChannels; ch++)
							displayPixel[ch] = v[0];
						vRas.setPixel(ix, iy, displayPixel);
					}
					else
						vRas.setPixel(ix, iy, v);
				}
			}
		}
		else {
			// Shallower source samples are shifted up by the difference in bits.
			int shift = v_bits_per_channel - bits_per_channel;
			for(int iy = 0; iy < screenHeight; iy++, y += incr) {
				x = 0.f;
				for(int ix = 0; ix < screenWidth; ix++, x += incr) {
					v = interp.getPixel (srcRas, x, y);
					for(ch = 0; ch < srcNChannels; ch++)
						v[ch] = v[ch] << shift;
					if(srcNChannels < vNChannels) {
						System.arraycopy(v, 0, displayPixel, 0, srcNChannels);
						for(ch = srcNChannels; ch < vNChannels; ch++)
							displayPixel[ch] = v[0];
						vRas.setPixel(ix, iy, displayPixel);
					}
					else
						vRas.setPixel(ix, iy, v);
				}
			}
		}
			
		return vim;
	}

	public void paintComponent (Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		
		g2.setPaint(Color.black);
		// The whole screen is blackened first, so the borders left by centring stay black.
		g2.fill(background);
		if(null != bim) {
			// Provides better colour than VALUE_COLOR_RENDER_SPEED
			g2.setRenderingHint (RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
			// bim is already at screen scale, so it is drawn at its own size.
			g2.drawImage(bim, dx, dy, bim.getWidth(), bim.getHeight(), this);
		}
	}
	

	/** 
	* Implementation of KeyListener.keyPressed ().
	* The listener is registered on the main GRIP window.
	*/
	public void keyPressed (KeyEvent ke) {
		 switch(ke.getKeyCode()) {

			case KeyEvent.VK_DOWN:
				// The new interval takes effect at the next sleep; doubling 40000 gives the cap of
				// 60000.
				interval_ms = Math.min(60000, interval_ms * 2);
				break;

			// Halving 3000 gives 1500, and halving again gives 1000 rather than 750.
			case KeyEvent.VK_UP:
				// Never below 1000 ms.
				interval_ms = Math.max(1000, interval_ms / 2);
				break;

			case KeyEvent.VK_PAGE_UP:
			case KeyEvent.VK_LEFT:
				// When the show is not paused, this just reverses it; the direction stays until
				// another arrow key is pressed.
				forward = false;
				stepping = true;
				break;

			case KeyEvent.VK_PAGE_DOWN:
			case KeyEvent.VK_RIGHT:
				forward = true;
				stepping = true;
				break;

			case KeyEvent.VK_ESCAPE:
				// The show thread ends at its next loop check, after any sleep already under way.
				if(Util.confirm(this, "Confirm", "End slide show?"))
					 stopped = true;
				break;

			case KeyEvent.VK_SPACE:
				paused = !paused;
				break;

			case KeyEvent.VK_J:
				selectSlide ();
				// After the dialog closes, the show window is hidden and shown again with its
				// focusable window state on.
				window.setVisible (false);
				window.setFocusableWindowState(true);
				window.setVisible (true);
				break;
		}
	}


    public void keyReleased (KeyEvent ke) {}
    public void keyTyped (KeyEvent ke) {}
    
 
	
	/**
	* WindowListener methods
	*/
	public void windowOpened (WindowEvent we) {}
	public void windowClosing (WindowEvent we) {}
	/**
	 * Called when a frame opened by an OPEN entry closes; the pause state saved before opening is
	 * restored.
	 */
	public void windowClosed (WindowEvent we) {
		window.setFocusCycleRoot (true);
		paused = wasPaused;
	}
	public void windowIconified (WindowEvent we) {}
	public void windowDeiconified (WindowEvent we) {}
	public void windowActivated (WindowEvent we) {}
	public void windowDeactivated (WindowEvent we) {}

}
