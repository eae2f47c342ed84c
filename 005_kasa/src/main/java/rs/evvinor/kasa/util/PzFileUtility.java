package rs.evvinor.kasa.util;

import java.io.File;

import javax.swing.JDialog;

/**
 * Folder selection for the driver installer, through the host's chooser.
 */
public class PzFileUtility {

	/** Asks for a folder; null when the user cancels. */
	public static File selectDirectory(String title, JDialog parent) {
		// Delegates to the class of the same name in the swing utility package.
		return rs.evvinor.swing.util.PzFileUtility.selectDirectory(title, parent);
	}
}
