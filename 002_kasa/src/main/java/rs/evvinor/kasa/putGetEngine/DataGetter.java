package rs.evvinor.kasa.putGetEngine;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import rs.evvinor.core.PzApplication;

/**
 * Reads EiPosLink's answer to a bill NNNNN.bon: the program moves a printed bill into its archive
 * folder and writes NNNNN.err, holding the reason, into its error folder when it refuses one. Only
 * an answer no older than the driver's own copy of the bill counts: an older one is an earlier bill's
 * with the same number.
 */
public class DataGetter {

	public static String INFO_ERROR = ".ERR";
	public static String INFO_OK = ".OK";

	private static final Vector<String> BILL = new Vector<String>(Arrays.asList(".bon", ".BON"));
	private static final Vector<String> ERROR = new Vector<String>(Arrays.asList(".err", ".ERR"));

	/** {INFO_OK: archived file name} once the bill is in the archive folder, else empty. */
	public static HashMap<String, String> dataGet(String folder, String name) {
		HashMap<String, String> result = new HashMap<String, String>();
		String file = find(folder, name, BILL);
		if (file != null) {
			result.put(INFO_OK, file);
		}
		return result;
	}

	/** {INFO_ERROR: the reason} once the error folder holds the bill's .err file, else empty. */
	public static HashMap<String, String> errorGet(String folder, String name) {
		HashMap<String, String> result = new HashMap<String, String>();
		String file = find(folder, name, ERROR);
		if (file != null) {
			try {
				// The reason is the whole .err file, trimmed.
				result.put(INFO_ERROR, FileTool.readFile(folder + File.separator + file).trim());
			} catch (IOException e) {
				e.printStackTrace(); // still being written: read on the next poll
			}
		}
		return result;
	}

	private static String find(String folder, String name, Vector<String> endings) {
		for (String file : FileTool.getFileNamesInDirectory(folder, endings)) {
			// The name is the file name without its four-character ending, e.g. "00042.bon" gives
			// "00042"; an answer older than the driver's copy is skipped as an earlier bill's.
			if (file.substring(0, file.length() - 4).equals(name)
					&& new File(FileTool.file(folder), file).lastModified() >= handedOver(name)) {
				return file;
			}
		}
		return null;
	}

	/** When the driver wrote its copy of the bill (in PutGetEngine's subfolder), just before handing it over. */
	private static long handedOver(String name) {
		// When the driver's copy does not exist, File.lastModified gives 0, so any answer with
		// that name counts.
		return new File(PzApplication.getApplication().getDataFolder().getPath() + "\\" + PutGetEngine.SUBFOLDER + "\\" + name + ".bon").lastModified();
	}
}
