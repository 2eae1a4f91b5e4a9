package net.belrovan;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.BeforeEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import net.belrovan.grip.ImCurveDialogue;
import net.belrovan.grip.StarChartFrame;

/**
 * Test helper that drives the program's windows so that a test never waits for a user. It closes
 * the modal dialogues that the program shows, recording each one's title and texts; a button whose
 * text is set by {@link #answer(String)} is pressed first, if the dialogue has one. File choosers
 * and text or choice questions get the answers {@link #queue(Object) queued} for them. As a JUnit extension
 * ({@code @ExtendWith(Dialogs.class)}) it starts all this and, before and after each test, closes
 * the chart windows and forgets what it has seen.
 */
public final class Dialogs implements BeforeEachCallback, AfterEachCallback
{
	/**
	 * The list is written on the event thread and read on the test thread, so it is synchronized.
	 * seen() holds its lock while copying.
	 */
	private static final List<String> SEEN = Collections.synchronizedList(new ArrayList<String>());
	private static volatile String answer = null;
	/**
	 * Read and set only under the class lock in autoClose.
	 */
	private static Thread closer = null;
	// Dialogues found showing on the last pass: each is acted on at the next one, once it is fully up.
	private static final Set<Window> PENDING = new HashSet<Window>();
	// The files to choose in the next file choosers, or the texts to type in the next questions.
	private static final ConcurrentLinkedQueue<Object> ANSWERS = new ConcurrentLinkedQueue<Object>();
	private static volatile boolean holdCurves = false;

	private Dialogs()
	{
	}

	/** Starts, once, the daemon thread that closes every dialogue as it appears, and the hook. */
	public static synchronized void autoClose()
	{
		if (closer != null)
			return;
		// The hierarchy listener fills in a chooser or question as it shows, before the closer's
		// next pass could close it.
		Toolkit.getDefaultToolkit().addAWTEventListener(Dialogs::shown, AWTEvent.HIERARCHY_EVENT_MASK);
		closer = new Thread(() -> {
			while (true)
			{
				try
				{
					// closeAll reads and changes Swing windows, so it runs on the event thread,
					// every 50 ms.
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(Dialogs::closeAll);
				}
				catch (Exception e)
				{
					// keep closing
				}
			}
		}, "Dialogs.autoClose");
		// As a daemon, the endless loop does not keep the JVM running after the tests.
		closer.setDaemon(true);
		closer.start();
	}

	/** Sets the text of the button to press in the next dialogues (null: just close them). */
	public static void answer(String buttonText)
	{
		answer = buttonText;
	}

	/** Returns the title and texts of each dialogue closed so far, one string a dialogue. */
	public static List<String> seen()
	{
		synchronized (SEEN)
		{
			return new ArrayList<String>(SEEN);
		}
	}

	/** Forgets the dialogues seen so far and the button to press. */
	public static void clear()
	{
		SEEN.clear();
		answer = null;
	}

	@Override
	public void beforeEach(ExtensionContext context) throws Exception
	{
		// Doing the same work before each test starts the closer for the first test and clears
		// what an earlier test left.
		afterEach(context);
	}

	@Override
	public void afterEach(ExtensionContext context) throws Exception
	{
		autoClose();
		edt(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof StarChartFrame)
					w.dispose();
			return null;
		});
		clear();
	}

	/** Queues the files to choose in the next file chooser, or the text to type in the next question. */
	public static void queue(Object fileArrayOrText)
	{
		ANSWERS.add(fileArrayOrText);
	}

	/** The next curves dialogue is made modeless as it opens, so that a test can work it. */
	public static void holdNextCurves()
	{
		holdCurves = true;
	}

	private static void shown(AWTEvent event)
	{
		HierarchyEvent e = (HierarchyEvent) event;
		Component c = e.getComponent();
		// Only a change to showing counts. Hiding and other hierarchy changes are ignored.
		if (0 == (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) || !c.isShowing())
			return;
		// Peeking before polling takes an answer only when it is the kind this component needs, so
		// a text answer waits for its question.
		if (c instanceof JFileChooser && ANSWERS.peek() instanceof File[])
		{
			JFileChooser chooser = (JFileChooser) c;
			File[] files = (File[]) ANSWERS.poll();
			// The queued array must hold at least one file.
			chooser.setCurrentDirectory(files[0].getParentFile());
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			// Whichever comes first approves: the closer pressing the button, or this.
			answer(chooser.getUI().getApproveButtonText(chooser));
			// Approving later lets the current showing event finish first.
			SwingUtilities.invokeLater(chooser::approveSelection);
		}
		else if ((c instanceof JTextField || c instanceof JComboBox) && ANSWERS.peek() instanceof String
			&& null != SwingUtilities.getAncestorOfClass(JOptionPane.class, c))
		{
			if (c instanceof JComboBox)
				((JComboBox<?>) c).setSelectedItem(ANSWERS.poll());
			else
				((JTextField) c).setText((String) ANSWERS.poll());
			// The question then closes by its OK button.
			answer("OK");
		}
		if (c instanceof ImCurveDialogue && holdCurves)
		{
			((ImCurveDialogue) c).setModal(false);
			// The flag is cleared so that only the next curves dialogue is held.
			holdCurves = false;
		}
	}

	/** Runs on the event thread and returns the result. */
	public static <T> T edt(Callable<T> job) throws Exception
	{
		AtomicReference<T> r = new AtomicReference<>();
		AtomicReference<Exception> x = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> {
			try
			{
				r.set(job.call());
			}
			catch (Exception e)
			{
				x.set(e);
			}
		});
		// The job's exception is rethrown on the calling thread, so the test sees it rather than
		// the event thread.
		if (null != x.get())
			throw x.get();
		return r.get();
	}

	/** Waits up to 10 s for a showing window that passes the test. */
	@SuppressWarnings("unchecked")
	public static <W extends Window> W window(Class<W> type, Predicate<W> test) throws Exception
	{
		// 200 tries 50 ms apart give the 10 s limit.
		for (int i = 0; i < 200; i++)
		{
			W w = edt(() -> {
				for (Window win : Window.getWindows())
					if (type.isInstance(win) && win.isShowing() && test.test((W) win))
						return (W) win;
				return null;
			});
			if (null != w)
				return w;
			Thread.sleep(50);
		}
		throw new AssertionError("no such window: " + type.getSimpleName());
	}

	/** The chart window opened last, or null. */
	public static StarChartFrame chartFrame()
	{
		StarChartFrame last = null;
		for (Window w : Window.getWindows())
			if (w instanceof StarChartFrame && w.isDisplayable())
				last = (StarChartFrame) w;
		return last;
	}

	/** Finds a component of a type, and with a button text if given, inside a container or its menus. */
	public static <T extends Component> T find(Container root, Class<T> type, String text)
	{
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c) && (null == text
				|| (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))))
				return type.cast(c);
			// A JMenu's items live in its popup, not among its children, so the search goes there.
			if (c instanceof JMenu)
				c = ((JMenu) c).getPopupMenu();
			if (c instanceof Container)
			{
				T t = find((Container) c, type, text);
				if (null != t)
					return t;
			}
		}
		return null;
	}

	/** The components of a type in a container, in the order they were added. */
	public static <T extends Component> List<T> findAll(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(findAll((Container) c, type));
		}
		return found;
	}

	/** Clicks a menu item of a frame on the event thread, waiting for what it does. */
	public static void menu(JFrame frame, String item) throws Exception
	{
		edt(() -> {
			find(frame.getJMenuBar(), JMenuItem.class, item).doClick();
			return null;
		});
	}

	/** Sends a mouse press, drags through the points and a release to a component. */
	public static void drag(Component c, int... xy) throws Exception
	{
		edt(() -> {
			// The numbers are x, y pairs. The first point is pressed, the last released and those
			// between dragged. An odd last number is ignored, and a single point is pressed but
			// never released.
			int n = xy.length / 2;
			for (int i = 0; i < n; i++)
			{
				int id = (0 == i) ? MouseEvent.MOUSE_PRESSED
					: (n - 1 == i) ? MouseEvent.MOUSE_RELEASED : MouseEvent.MOUSE_DRAGGED;
				c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
					MouseEvent.BUTTON1_DOWN_MASK, xy[2 * i], xy[2 * i + 1], 1, false, MouseEvent.BUTTON1));
			}
			return null;
		});
	}

	/** Writes a PNG, w x h, whose left half has one colour and right half another. */
	public static File png(File file, int w, int h, int left, int right) throws Exception
	{
		BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				bi.setRGB(x, y, (x < w / 2) ? left : right);
		ImageIO.write(bi, "png", file);
		return file;
	}

	private static void closeAll()
	{
		// Closed windows leave the pending set, so a dialogue shown again is waited for again.
		PENDING.removeIf(w -> !w.isShowing());
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && !PENDING.add(w))
			{
				PENDING.remove(w);
				StringBuilder sb = new StringBuilder(((JDialog) w).getTitle()).append(": ");
				AbstractButton[] pressed = { null };
				collect(w, sb, pressed);
				SEEN.add(sb.toString());
				// The chosen button is pressed first, so its action runs. Dispose follows only if
				// the dialogue is still showing.
				if (pressed[0] != null)
					pressed[0].doClick();
				if (w.isShowing())
					w.dispose();
			}
	}

	private static void collect(Component c, StringBuilder sb, AbstractButton[] pressed)
	{
		if (c instanceof javax.swing.JLabel)
			sb.append(((javax.swing.JLabel) c).getText()).append(' ');
		else if (c instanceof JTextComponent)
			sb.append(((JTextComponent) c).getText()).append(' ');
		else if (c instanceof AbstractButton && answer != null && answer.equals(((AbstractButton) c).getText()))
			pressed[0] = (AbstractButton) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				collect(child, sb, pressed);
	}
}
