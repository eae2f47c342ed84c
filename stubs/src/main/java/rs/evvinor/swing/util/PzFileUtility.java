/* Stand-in for the host program's rs.evvinor.swing.util.PzFileUtility (the host ERP is not part of this repository). */
package rs.evvinor.swing.util;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;

/** File choosers of the host. */
public final class PzFileUtility {
	private PzFileUtility() {
	}

	/** Lets the user pick a folder; null when cancelled. */
	public static File selectDirectory(String title, Component parent) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
