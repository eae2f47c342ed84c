package rs.evvinor.kasa.putGetEngine;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

/**
 * File helpers of the exchange folders. The drivers join paths with "\\": a path is taken as it is
 * when that file exists (the drivers' own temp files carry such names), else with "\\" read as the
 * separator.
 */
public class FileTool {

	/** Copies the file into the folder under its own name, replacing one already there. */
	public static void copy(String srcFilePath, String destFolder) throws IOException {
		// Text after the last '/' or '\\'; with neither both indexes are -1, giving index 0 and
		// the whole string. "c:\\Ipos\\Bon\\00042.bon" gives "00042.bon".
		String name = srcFilePath.substring(Math.max(srcFilePath.lastIndexOf('/'), srcFilePath.lastIndexOf('\\')) + 1);
		Files.copy(file(srcFilePath).toPath(), new File(file(destFolder), name).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
	}

	public static String readFile(String path) throws IOException {
		// Decoded with the platform's default charset.
		return new String(Files.readAllBytes(file(path).toPath()));
	}

	/** Names of the folder's files that end with one of the endings. */
	public static Vector<String> getFileNamesInDirectory(String folder, Vector<String> endings) {
		Vector<String> names = new Vector<String>();
		// listFiles gives null for a missing or unreadable folder; the result is then empty.
		File[] files = file(folder).listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isFile() && endsWith(f.getName(), endings)) {
					names.add(f.getName());
				}
			}
		}
		return names;
	}

	/** Deletes the folder's files that end with one of the endings; false if one stays or there is no such folder. */
	public static boolean deleteAllFilesFromDirectory(String folder, Vector<String> endings) {
		File dir = file(folder);
		if (!dir.isDirectory()) {
			return false;
		}
		boolean ok = true;
		for (String name : getFileNamesInDirectory(folder, endings)) {
			// &= keeps deleting after a failure, so every deletable file goes and the result still
			// reports the one that stayed.
			ok &= new File(dir, name).delete();
		}
		return ok;
	}

	private static boolean endsWith(String name, Vector<String> endings) {
		for (String ending : endings) {
			if (name.endsWith(ending)) {
				return true;
			}
		}
		return false;
	}

	static File file(String path) {
		File f = new File(path);
		// E.g. "Bon\\00042.bon" on a system with '/' as separator becomes "Bon/00042.bon" when the
		// name as given does not exist.
		return f.exists() ? f : new File(path.replace('\\', File.separatorChar));
	}
}
