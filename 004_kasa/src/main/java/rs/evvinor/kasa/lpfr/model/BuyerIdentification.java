/*
 * Fixed catalogue of buyer identification kinds, each with a two-digit code, a label and an
 * optional validation pattern. getAll() lists every constant, the first having no code for the
 * no-identification case. value() prefixes input with the code, and getRegex() gives the pattern a
 * caller can check input against beforehand. Entries without a pattern return null from
 * getRegex().
 */
package rs.evvinor.kasa.lpfr.model;

public class BuyerIdentification
{
	public static final BuyerIdentification BEZ_IDENTIFIKACIJE = new BuyerIdentification(null, "Bez identifikacije", null);
	public static final BuyerIdentification PIB_KUPCA = new BuyerIdentification("10", "PIB kupca", "[a-zA-Z0-9]+");
	public static final BuyerIdentification JMBG = new BuyerIdentification("11", "JMBG", "[a-zA-Z0-9]+");
	/**
	 * The only two-part pattern: two alphanumeric runs joined by a colon, so an accepted input
	 * like "123:456" becomes "12:123:456" after value().
	 */
	public static final BuyerIdentification PIB_JBKJS = new BuyerIdentification("12", "PIB i JBKJS", "[a-zA-Z0-9]+:[a-zA-Z0-9]+");
	public static final BuyerIdentification PENZIONERSKA_KARTICA = new BuyerIdentification("13", "Penzionerska kartica", "[a-zA-Z0-9]+");
	public static final BuyerIdentification PIB_POLJ_GAZDINSTVO = new BuyerIdentification("14", "PIB (polj. gazdinstvo)", "[a-zA-Z0-9]+");
	public static final BuyerIdentification JMBG_POLJ_GAZDINSTVO = new BuyerIdentification("15", "JMBG (polj. gazdinstvo)", "[a-zA-Z0-9]+");
	public static final BuyerIdentification BPG = new BuyerIdentification("16", "BPG", "[a-zA-Z0-9]+");
	/**
	 * Digits only, unlike the alphanumeric patterns above; BRLK and PASOS_DOMACI are the two
	 * constants restricted this way.
	 */
	public static final BuyerIdentification BRLK = new BuyerIdentification("20", "Broj lične karte", "\\d+");
	public static final BuyerIdentification IZBEGLICKA_LEGITIMACIJA = new BuyerIdentification("21", "Broj izbegličke legitimacije", null);
	public static final BuyerIdentification EBS = new BuyerIdentification("22", "EBS", null);
	public static final BuyerIdentification PASOS_DOMACI = new BuyerIdentification("23", "Broj pasoša (domaći)", "\\d+");
	public static final BuyerIdentification PASOS_STRANI = new BuyerIdentification("30", "Broj pasoša (strani)", null);
	public static final BuyerIdentification DIPL_LEGITIMACIJA = new BuyerIdentification("31", "Broj dipl. legitimacije/LK", null);
	public static final BuyerIdentification BRLK_MKD = new BuyerIdentification("32", "Broj lične karte MKD", null);
	public static final BuyerIdentification BRLK_MNE = new BuyerIdentification("33", "Broj lične karte MNE", null);
	public static final BuyerIdentification BRLK_ALB = new BuyerIdentification("34", "Broj lične karte ALB", null);
	public static final BuyerIdentification BRLK_BIH = new BuyerIdentification("35", "Broj lične karte BIH", null);
	public static final BuyerIdentification TIN = new BuyerIdentification("40", "Poreski ID strane države", null);

	private String id;
	private String label;
	private String regex;
	
	public BuyerIdentification(String id, String label, String regex)
	{
		this.id = id;
		this.label = label;
		this.regex = regex;
	}
	
	public String getId()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}

	public String getRegex()
	{
		return regex;
	}

	/**
	 * Returns code, colon, input, e.g. JMBG.value("abc") gives "11:abc"; no pattern check is made
	 * here.
	 */
	public String value(String val)
	{
		return id + ":" + val;
	}

	@Override
	public String toString()
	{
		return label;
	}

	/**
	 * Array order follows the declarations except that BRLK_BIH comes before BRLK_ALB; a new array
	 * is built on each call.
	 */
	public static BuyerIdentification[] getAll()
	{
		return new BuyerIdentification[] {
				BEZ_IDENTIFIKACIJE,
				PIB_KUPCA,
				JMBG,
				PIB_JBKJS,
				PENZIONERSKA_KARTICA,
				PIB_POLJ_GAZDINSTVO,
				JMBG_POLJ_GAZDINSTVO,
				BPG,
				BRLK,
				IZBEGLICKA_LEGITIMACIJA,
				EBS,
				PASOS_DOMACI,
				PASOS_STRANI,
				DIPL_LEGITIMACIJA,
				BRLK_MKD,
				BRLK_MNE,
				BRLK_BIH,
				BRLK_ALB,
				TIN,
		};
	}
}
