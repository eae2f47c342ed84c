package rs.evvinor.kasa.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers for the driver installer.
 */
public class FileTool {

	/** Copies a file into a folder, keeping its name. */
	public static void copy(String srcFilePath, String destFolder) throws IOException {
		File src = new File(srcFilePath);
		File dir = new File(destFolder);
		// Creates missing parent folders too. The result is ignored, so a folder that cannot be
		// made shows up as a failure in the copy below.
		dir.mkdirs();
		// A file of the same name in the folder is overwritten.
		Files.copy(src.toPath(), new File(dir, src.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
