package net.belrovan.astro;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.belrovan.Dialogs;
import net.belrovan.grip.StarChartFrame;

/**
 * Test helper: answers the file choosers and text questions that the astro jobs ask, in the
 * order queued, as each appears; then Dialogs presses the approving button. Also finds
 * components in windows.
 */
final class AstroUi
{
	private static final ConcurrentLinkedQueue<Object> ANSWERS = new ConcurrentLinkedQueue<Object>();

	static
	{
		Toolkit.getDefaultToolkit().addAWTEventListener(AstroUi::shown, AWTEvent.HIERARCHY_EVENT_MASK);
	}

	private AstroUi()
	{
	}

	/** Queues the files to choose in the next file chooser, or the text to type in the next question. */
	static void queue(Object answer)
	{
		ANSWERS.add(answer);
	}

	private static void shown(AWTEvent event)
	{
		HierarchyEvent e = (HierarchyEvent) event;
		Component c = e.getComponent();
		if (0 == (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) || !c.isShowing())
			return;
		if (c instanceof JFileChooser && ANSWERS.peek() instanceof File[])
		{
			JFileChooser chooser = (JFileChooser) c;
			File[] files = (File[]) ANSWERS.poll();
			chooser.setCurrentDirectory(files[0].getParentFile());
			if (chooser.isMultiSelectionEnabled())
				chooser.setSelectedFiles(files);
			else
				chooser.setSelectedFile(files[0]);
			// Whichever comes first approves: Dialogs pressing the button, or this.
			Dialogs.answer(chooser.getUI().getApproveButtonText(chooser));
			SwingUtilities.invokeLater(chooser::approveSelection);
		}
		else if (c instanceof JTextField && ANSWERS.peek() instanceof String
			&& null != SwingUtilities.getAncestorOfClass(JOptionPane.class, c))
		{
			((JTextField) c).setText((String) ANSWERS.poll());
			Dialogs.answer("OK");
		}
	}

	/** The components of a type in a container, in the order they were added. */
	static <T extends Component> List<T> find(Container root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents())
		{
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(find((Container) c, type));
		}
		return found;
	}

	/** The button with a text in a container. */
	static AbstractButton button(Container root, String text)
	{
		for (AbstractButton b : find(root, AbstractButton.class))
			if (text.equals(b.getText()))
				return b;
		return null;
	}

	/** The chart window opened last with a title, or null. */
	static StarChartFrame frame(String title)
	{
		StarChartFrame last = null;
		for (Window w : Window.getWindows())
			if (w instanceof StarChartFrame && w.isDisplayable() && (null == title || title.equals(((StarChartFrame) w).getTitle())))
				last = (StarChartFrame) w;
		return last;
	}

	/** Closes every chart window. */
	static void closeCharts()
	{
		for (Window w : Window.getWindows())
			if (w instanceof StarChartFrame)
				w.dispose();
	}
}
