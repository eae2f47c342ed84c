/* Stand-in for the host program's rs.evvinor.swing.util.PzSwingUtility (the host ERP is not part of this repository). */
package rs.evvinor.swing.util;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JOptionPane;

/** Message boxes of the host, in Serbian. */
public final class PzSwingUtility {
	private PzSwingUtility() {
	}

	public static void showErrorMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Gre\u0161ka", JOptionPane.ERROR_MESSAGE);
	}

	public static void showInformationMessage(Component parent, String message) {
		JOptionPane.showMessageDialog(parent, message, "Obave\u0161tenje", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Yes/no question with the buttons "Da" and "Ne"; defaultNo makes "Ne" the default button.
	 * Returns JOptionPane.YES_OPTION or NO_OPTION (also when the box is closed).
	 */
	public static int daNeDijalog(Component parent, String message, String title, Icon icon, boolean defaultNo) {
		Object[] options = { "Da", "Ne" };
		int res = JOptionPane.showOptionDialog(parent, message, title, JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE, icon, options, defaultNo ? options[1] : options[0]);
		return res == JOptionPane.YES_OPTION ? JOptionPane.YES_OPTION : JOptionPane.NO_OPTION;
	}
}
