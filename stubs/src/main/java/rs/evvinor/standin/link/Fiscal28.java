/* Stand-in for the CT middleware Fiscal28.jar: runs the command written to MainIn.dat on the Artikli/Placanja/ArtRacun XML beside it and answers with a status code in MainOut.dat. */
package rs.evvinor.standin.link;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Commands: 0_PORT_BAUD open the printer's port (1-4, speed index 1-4), 1 load Artikli.xml, 2 print
 * the bill ArtRacun.xml paid as Placanja.xml, 3 daily (Z) report, 4 X report, 7 delete all
 * articles, d_FROM_TO periodic report. Status 0 is OK; the others are those of Fiscal28's table
 * (e.g. -2 port not opened, -28 article not defined, 1 operation not possible).
 */
public class Fiscal28 extends LinkProgram {
	private final File inFolder, outFolder;
	private final Map<String, BigDecimal> articles = new HashMap<String, BigDecimal>(); // code: price
	private boolean open;
	private long seen; // when MainIn.dat was last written, as its command was run
	private BigDecimal dayTotal = BigDecimal.ZERO;
	private int dayBills;

	public Fiscal28(File inFolder, File outFolder) {
		super("Fiscal28");
		this.inFolder = inFolder;
		this.outFolder = outFolder;
	}

	/** Starts watching MainIn.dat: each time it is written anew, its command is run. */
	public Fiscal28 start() {
		File mainIn = new File(inFolder, "MainIn.dat");
		poll(() -> {
			long modified = mainIn.lastModified();
			if (modified != seen && modified < System.currentTimeMillis() - 150) {
				seen = modified;
				String command = new String(Files.readAllBytes(mainIn.toPath())).trim();
				int status = run(command);
				Files.write(new File(outFolder, "MainOut.dat").toPath(), (status + "\r\n").getBytes());
				log(command + " -> " + status);
			}
		});
		return this;
	}

	private int run(String command) {
		String[] part = command.split("_");
		if (part[0].equals("0") && part.length == 3) {
			if (!part[1].matches("[1-4]")) {
				return -35;
			}
			if (!part[2].matches("[1-4]")) {
				return -38;
			}
			open = true;
			return 0;
		}
		if (!open) {
			return -2;
		}
		try {
			switch (command) {
			case "1":
				NodeList plus = parse("Artikli.xml").getElementsByTagName("Plu");
				for (int i = 0; i < plus.getLength(); i++) {
					Element plu = (Element) plus.item(i);
					String code = plu.getTextContent().trim();
					if (!code.matches("\\d{1,13}")) {
						return 100;
					}
					if (plu.getAttribute("Des").trim().isEmpty() || plu.getAttribute("Des").length() > 28) {
						return 101;
					}
					if (!plu.getAttribute("Vat").matches("[0-8]")) {
						return 103;
					}
					articles.put(code, new BigDecimal(plu.getAttribute("Price")));
				}
				return 0;
			case "2":
				BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO;
				NodeList lines = parse("ArtRacun.xml").getElementsByTagName("Plu");
				for (int i = 0; i < lines.getLength(); i++) {
					Element line = (Element) lines.item(i);
					BigDecimal price = articles.get(line.getTextContent().trim());
					if (price == null) {
						return -28;
					}
					BigDecimal quantity = new BigDecimal(line.getAttribute("kol"));
					if (quantity.signum() <= 0) {
						return 106;
					}
					total = total.add(price.multiply(quantity));
				}
				NodeList payments = parse("Placanja.xml").getElementsByTagName("Vrsta");
				for (int i = 0; i < payments.getLength(); i++) {
					Element payment = (Element) payments.item(i);
					if (!payment.getTextContent().trim().matches("[1-3]")) {
						return -33;
					}
					paid = paid.add(new BigDecimal(payment.getAttribute("kol")));
				}
				if (lines.getLength() == 0) {
					return -29;
				}
				if (paid.compareTo(total) < 0) {
					return 1;
				}
				total = total.setScale(2, java.math.RoundingMode.HALF_UP);
				dayTotal = dayTotal.add(total);
				dayBills++;
				log("RACUN iznos " + total);
				return 0;
			case "3":
				log("DNEVNI IZVESTAJ: racuna " + dayBills + ", promet " + dayTotal);
				dayBills = 0;
				dayTotal = BigDecimal.ZERO;
				return 0;
			case "4":
				log("PRESEK STANJA: racuna " + dayBills + ", promet " + dayTotal);
				return 0;
			case "7":
				articles.clear();
				return 0;
			default:
				if (part[0].equals("d") && part.length == 3) {
					Date from = date(part[1]), to = date(part[2]);
					if (from == null || to == null) {
						return -41;
					}
					return from.after(to) ? -42 : 0;
				}
				return 1;
			}
		} catch (NumberFormatException e) {
			return -25;
		} catch (java.io.IOException e) {
			return -26;
		} catch (Exception e) {
			return -27;
		}
	}

	private Element parse(String file) throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		String xml = new String(Files.readAllBytes(new File(inFolder, file).toPath()));
		return f.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/** yyyy-MM-dd, as the host sends it, or ddMMyy; null if neither. */
	private static Date date(String text) {
		for (String pattern : new String[] { "yyyy-MM-dd", "ddMMyy" }) {
			SimpleDateFormat f = new SimpleDateFormat(pattern);
			f.setLenient(false);
			try {
				if (f.format(f.parse(text)).equals(text)) {
					return f.parse(text);
				}
			} catch (ParseException e) {
				// try the next pattern
			}
		}
		return null;
	}

	/** args: the folder the driver writes to and the one MainOut.dat goes to (the same by default). */
	public static void main(String[] args) throws InterruptedException {
		if (args.length < 1 || args.length > 2) {
			System.err.println("usage: Fiscal28 IN_FOLDER [OUT_FOLDER]");
			System.exit(2);
		}
		new Fiscal28(new File(args[0]), new File(args[args.length - 1])).start();
		Thread.currentThread().join();
	}
}
