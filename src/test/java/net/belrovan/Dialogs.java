package net.belrovan;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper: closes the modal dialogues that the program shows, so that a test never waits for a
 * user. Each closed dialogue's title and texts are recorded; a button whose text is set by
 * {@link #answer(String)} is pressed first, if the dialogue has one.
 */
public final class Dialogs
{
	private static final List<String> SEEN = Collections.synchronizedList(new ArrayList<String>());
	private static volatile String answer = null;
	private static Thread closer = null;
	// Dialogues found showing on the last pass: each is acted on at the next one, once it is fully up.
	private static final Set<Window> PENDING = new HashSet<Window>();

	private Dialogs()
	{
	}

	/** Starts, once, the daemon thread that closes every dialogue as it appears. */
	public static synchronized void autoClose()
	{
		if (closer != null)
			return;
		closer = new Thread(() -> {
			while (true)
			{
				try
				{
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(Dialogs::closeAll);
				}
				catch (Exception e)
				{
					// keep closing
				}
			}
		}, "Dialogs.autoClose");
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

	private static void closeAll()
	{
		PENDING.removeIf(w -> !w.isShowing());
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && ((JDialog) w).isModal() && !PENDING.add(w))
			{
				PENDING.remove(w);
				StringBuilder sb = new StringBuilder(((JDialog) w).getTitle()).append(": ");
				AbstractButton[] pressed = { null };
				collect(w, sb, pressed);
				SEEN.add(sb.toString());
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
