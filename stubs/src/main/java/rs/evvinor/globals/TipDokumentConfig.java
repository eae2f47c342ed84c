/* Stand-in for the host program's rs.evvinor.globals.TipDokumentConfig (the host ERP is not part of this repository). */
package rs.evvinor.globals;

/** Codes of the document types (the tip column of the documents). */
public class TipDokumentConfig {
	private static final TipDokumentConfig INSTANCE = new TipDokumentConfig();

	public String FAKTURA = "FAKTURA";
	public String FISKALNI_RACUN = "FISKALNI_RACUN";
	public String FISKALNI_IZVESTAJ = "FISKALNI_IZVESTAJ";

	public static TipDokumentConfig get() {
		return INSTANCE;
	}
}
