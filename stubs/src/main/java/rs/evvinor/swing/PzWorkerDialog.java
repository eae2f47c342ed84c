/* Stand-in for the host program's rs.evvinor.swing.PzWorkerDialog (the host ERP is not part of this repository). */
package rs.evvinor.swing;

import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import java.awt.BorderLayout;

/** A "please wait" window shown while a background job runs; it does not block the caller. */
public final class PzWorkerDialog {
	private static JDialog dialog;

	private PzWorkerDialog() {
	}

	public static void showStatus(final String message, final Component parent) {
		onEdt(() -> {
			close();
			Window owner = parent == null ? null : parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent);
			JDialog d = new JDialog(owner);
			d.setUndecorated(true);
			JPanel p = new JPanel(new BorderLayout(0, 8));
			p.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(), BorderFactory.createEmptyBorder(12, 16, 12, 16)));
			p.add(new JLabel(message), BorderLayout.CENTER);
			JProgressBar bar = new JProgressBar();
			bar.setIndeterminate(true);
			p.add(bar, BorderLayout.SOUTH);
			d.getContentPane().add(p);
			d.pack();
			d.setLocationRelativeTo(parent);
			d.setVisible(true);
			dialog = d;
		});
	}

	/** Closes the window; does nothing when none is shown. */
	public static void hideStatus() {
		onEdt(PzWorkerDialog::close);
	}

	private static void close() {
		if (dialog != null) {
			dialog.dispose();
			dialog = null;
		}
	}

	private static void onEdt(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
