/* Stand-in for the host program's class rs.evvinor.db.management.PzPorukeManager (the host ERP is not part of this repository). */
package rs.evvinor.db.management;

import rs.evvinor.db.PzDokument;

/** Standard texts printed on documents; %list% and %ukupno% are filled in by the caller. */
public final class PzPorukeManager {
	private PzPorukeManager() {
	}

	/** The discount message: "#crlf" separates printed lines. */
	public static String getStandardnaPoruka(PzDokument d) {
		return "OSTVARENI POPUST:#crlf%list%#crlfUKUPAN POPUST: %ukupno%";
	}
}
