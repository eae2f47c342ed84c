/* Stand-in for the host program's rs.evvinor.util.PzCacheUtility (the host ERP is not part of this repository). */
package rs.evvinor.util;

import java.io.File;

import rs.evvinor.core.PzApplication;

/** Folders of cached files under the data folder. */
public final class PzCacheUtility {
	private PzCacheUtility() {
	}

	/** The folder of the fiscal journal images of one day (yyyy-MM-dd), made when missing. */
	public static File getJournalDir(String day) {
		File dir = new File(new File(PzApplication.getApplication().getDataFolder(), "journal"), day);
		dir.mkdirs();
		return dir;
	}
}
