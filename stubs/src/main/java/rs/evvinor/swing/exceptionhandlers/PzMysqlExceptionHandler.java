/* Stand-in for the host program's rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler (the host ERP is not part of this repository). */
package rs.evvinor.swing.exceptionhandlers;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingUtilities;

import rs.evvinor.core.log.PzLogger;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.swing.util.PzSwingUtility;

/** Logs an error and tells the user; a PzInfoException shows only its own message. */
public final class PzMysqlExceptionHandler {
	private PzMysqlExceptionHandler() {
	}

	public static void handle(Throwable t) {
		handle(null, t);
	}

	public static void handle(final Component parent, Throwable t) {
		while ((t instanceof ExecutionException || t instanceof InvocationTargetException) && t.getCause() != null) {
			t = t.getCause();
		}
		final String message;
		if (t instanceof PzInfoException) {
			message = t.getMessage();
		} else {
			PzLogger.getInstance().logException(t);
			Throwable root = t;
			while (root.getCause() != null && root.getCause() != root) {
				root = root.getCause();
			}
			String text = root.getMessage() != null ? root.getMessage() : root.getClass().getName();
			message = "Do\u0161lo je do gre\u0161ke:\n" + text;
		}
		if (GraphicsEnvironment.isHeadless()) {
			return;
		}
		if (SwingUtilities.isEventDispatchThread()) {
			PzSwingUtility.showErrorMessage(parent, message);
		} else {
			SwingUtilities.invokeLater(() -> PzSwingUtility.showErrorMessage(parent, message));
		}
	}
}
