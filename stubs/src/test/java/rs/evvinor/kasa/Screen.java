package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;

/**
 * Swing from a test thread, shared with the kasa, printer and link driver tests (stubs' test jar): modal
 * dialogs block the thread that opens them, so clicks go through the event queue and the test waits
 * for the windows they open.
 */
public final class Screen {

	public static <T> T edt(Callable<T> c) throws Exception {
		FutureTask<T> f = new FutureTask<T>(c);
		EventQueue.invokeAndWait(f);
		return f.get();
	}

	public static <T> FutureTask<T> background(Callable<T> c) {
		FutureTask<T> f = new FutureTask<T>(c);
		new Thread(f).start();
		return f;
	}

	/** Runs on the event thread without waiting: a modal dialog built and shown there, as a button would. */
	public static <T> FutureTask<T> later(Callable<T> c) {
		FutureTask<T> f = new FutureTask<T>(c);
		EventQueue.invokeLater(f);
		return f;
	}

	public static <T> T find(Container root, Class<T> type, Predicate<T> p) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && p.test(type.cast(c)))
				return type.cast(c);
			T found = c instanceof Container ? find((Container) c, type, p) : null;
			if (found != null)
				return found;
		}
		return null;
	}

	/** Clicks on the event thread and returns once the click (and any modal dialog) has started. */
	public static void click(Container root, String text) throws Exception {
		AbstractButton b = edt(() -> find(root, AbstractButton.class, x -> text.equals(x.getText())));
		assertNotNull(b, "no button " + text);
		EventQueue.invokeLater(b::doClick);
	}

	public static Window window(Predicate<Window> p) throws Exception {
		for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(100))
			for (Window w : edt(Window::getWindows))
				if (w.isShowing() && p.test(w))
					return w;
		throw new AssertionError("no such window");
	}

	public static Window window(String title) throws Exception {
		return window(w -> title.equals(w instanceof Dialog ? ((Dialog) w).getTitle() : w instanceof Frame ? ((Frame) w).getTitle() : null));
	}

	/** The text of the next message box, which is then closed. */
	public static String message() throws Exception {
		Window w = window(x -> find(x, JOptionPane.class, o -> true) != null);
		String text = String.valueOf(find(w, JOptionPane.class, o -> true).getMessage());
		EventQueue.invokeLater(w::dispose);
		return text;
	}

	public static void disposeAll() throws Exception {
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
			return null;
		});
	}
}
