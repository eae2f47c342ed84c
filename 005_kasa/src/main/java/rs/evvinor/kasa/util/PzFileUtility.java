package rs.evvinor.kasa.util;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFileChooser;

/**
 * Folder selection for the driver installer.
 */
public class PzFileUtility {

	/** Asks for a folder; null when the user cancels. */
	public static File selectDirectory(String title, JDialog parent) {
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogTitle(title);
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		return chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}
}
