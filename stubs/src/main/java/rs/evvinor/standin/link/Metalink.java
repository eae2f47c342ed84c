/* Stand-in for MetaLINE Metalink ver7.4: prints the DATAPACKET bills (ABC_n.xml) and runs the commands (CMD_n.xml) put into its To_FP folder, answering with .ok/.err files (and NOPAPER.ERR) in From_Fp. */
package rs.evvinor.standin.link;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The answer to X.xml is X.ok (what was printed) or X.err (why not). The paper roll holds a given
 * number of lines; a bill or report that does not fit is refused and NOPAPER.ERR written too.
 * Commands (KOMANDA): 90 daily (Z) report, 80 X report, 70 test, 140 delete all articles.
 */
public class Metalink extends LinkProgram {
	// rows as the driver writes them: quoted values may hold '&', '<' or '>'
	private static final Pattern ROW = Pattern.compile("<ROW\\s((?:[^\"/>]|\"[^\"]*\")*)/>");
	private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

	private final File toFp, fromFp;
	private int paperLines, bills;
	private BigDecimal dayTotal = BigDecimal.ZERO;
	private int dayBills;

	public Metalink(File toFp, File fromFp, int paperLines) {
		super("Metalink");
		this.toFp = toFp;
		this.fromFp = fromFp;
		this.paperLines = paperLines;
	}

	public Metalink start() {
		answerFolder(toFp, fromFp, xml -> {
			try {
				return answer(xml);
			} catch (IllegalStateException noPaper) {
				Files.write(new File(fromFp, "NOPAPER.ERR").toPath(), noPaper.getMessage().getBytes());
				throw new IllegalArgumentException(noPaper.getMessage());
			}
		});
		return this;
	}

	/** Carries out one packet; returns what was printed, or throws with the reason it is refused. */
	String answer(String xml) {
		if (!xml.contains("<DATAPACKET") || !xml.trim().endsWith("</DATAPACKET>") || !xml.contains("<METADATA>")) {
			throw refuse("Neispravan paket");
		}
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Matcher r = ROW.matcher(xml);
		while (r.find()) {
			Map<String, String> row = new HashMap<String, String>();
			Matcher a = ATTRIBUTE.matcher(r.group(1));
			while (a.find()) {
				row.put(a.group(1), a.group(2));
			}
			rows.add(row);
		}
		if (rows.size() == 1 && rows.get(0).containsKey("KOMANDA")) {
			String k = rows.get(0).get("KOMANDA"), state = "racuna " + dayBills + ", promet " + dayTotal;
			String done = k.equals("90") ? "Dnevni izvestaj: " + state : k.equals("80") ? "Presek stanja: " + state
					: k.equals("70") ? "Test stampaca: OK" : k.equals("140") ? "Artikli obrisani" : null;
			if (done == null) {
				throw refuse("Nepoznata komanda " + k);
			}
			print(8);
			if (k.equals("90")) {
				dayBills = 0;
				dayTotal = BigDecimal.ZERO;
			}
			return log(done);
		}
		BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO;
		int articles = 0;
		boolean end = false;
		for (Map<String, String> row : rows) {
			String id = row.getOrDefault("ART_ID", "");
			try {
				if (id.equals("KRAJBONA")) {
					end = true;
				} else if (!end) {
					BigDecimal quantity = new BigDecimal(row.get("KOLICINA"));
					if (id.isEmpty() || !row.getOrDefault("TAX_ID", "").matches("[0-8]") || quantity.signum() <= 0
							|| row.getOrDefault("PLU_NAZIV", "").trim().isEmpty()) {
						throw refuse("Neispravna stavka " + id);
					}
					total = total.add(new BigDecimal(row.get("CENA")).multiply(quantity));
					articles++;
				} else if (id.matches("PAY_[1-3]")) {
					paid = paid.add(new BigDecimal(row.get("CENA")));
				}
			} catch (NumberFormatException | NullPointerException e) {
				throw refuse("Neispravan iznos u stavci " + id);
			}
		}
		total = total.setScale(2, java.math.RoundingMode.HALF_UP);
		if (!end || articles == 0) {
			throw refuse("Racun bez stavki ili bez KRAJBONA");
		}
		if (paid.compareTo(total) < 0) {
			throw refuse("Nedovoljno placeno: " + paid + " od " + total);
		}
		print(articles + 6);
		dayTotal = dayTotal.add(total);
		dayBills++;
		return log("Racun br. " + (++bills) + " iznos " + total);
	}

	private void print(int lines) {
		if (paperLines < lines) {
			log("KRAJ PAPIRA");
			throw new IllegalStateException("Kraj papira");
		}
		paperLines -= lines;
	}

	private IllegalArgumentException refuse(String reason) {
		log("GRESKA " + reason);
		return new IllegalArgumentException(reason);
	}

	/** args: the To_FP folder, the From_Fp folder, and optionally the paper roll in lines (default 10000). */
	public static void main(String[] args) throws InterruptedException {
		if (args.length < 2) {
			System.err.println("usage: Metalink TO_FP_FOLDER FROM_FP_FOLDER [PAPER_LINES]");
			System.exit(2);
		}
		new Metalink(new File(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 10000).start();
		Thread.currentThread().join();
	}
}
