/* Stand-in for the Ei PosLink 3.5.3 program: prints the .bon bills and runs the .sys commands that the EiPosLink driver puts into its folders. */
package rs.evvinor.standin.link;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A printed bill NNNNN.bon is moved to the archive folder; a refused one is deleted and its reason
 * written to NNNNN.err in the error folder. Commands: di.sys daily (Z) report, ps.sys X report,
 * ik.sys delete all articles, ft.sys test. What it does is printed and kept in the journal.
 */
public class EiPosLink extends LinkProgram {
	private static final Pattern HEADER = Pattern.compile("100(\\d{8})(\\d{6})(\\d{5})(\\d{2})");
	private static final Pattern ARTICLE = Pattern.compile("200(.{20,36})(\\d{9})(\\d{8})00(.{13})(0[0-8])");
	private static final Pattern PAYMENT = Pattern.compile("300(\\d{11})(0[0-2])");

	private final File bonFolder, commandFolder, errorFolder, archiveFolder;
	private BigDecimal dayTotal = BigDecimal.ZERO;
	private int dayBills;

	public EiPosLink(File bonFolder, File commandFolder, File errorFolder, File archiveFolder) {
		super("EiPosLink");
		this.bonFolder = bonFolder;
		this.commandFolder = commandFolder;
		this.errorFolder = errorFolder;
		this.archiveFolder = archiveFolder;
	}

	/** Starts watching the folders. */
	public EiPosLink start() {
		poll(this::step);
		return this;
	}

	private void step() throws IOException {
		for (File f : settled(bonFolder, ".bon")) {
			String name = f.getName().substring(0, f.getName().length() - 4);
			try {
				BigDecimal total = check(new String(Files.readAllBytes(f.toPath())), name);
				Files.move(f.toPath(), new File(archiveFolder, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				dayTotal = dayTotal.add(total);
				dayBills++;
				log("RACUN " + name + " iznos " + total);
			} catch (IllegalArgumentException e) {
				Files.write(new File(errorFolder, name + ".err").toPath(), e.getMessage().getBytes());
				f.delete();
				log("GRESKA " + name + ": " + e.getMessage());
			}
		}
		for (File f : settled(commandFolder, ".sys")) {
			f.delete();
			String name = f.getName().toLowerCase();
			if (name.equals("di.sys")) {
				log("DNEVNI IZVESTAJ: racuna " + dayBills + ", promet " + dayTotal);
				dayBills = 0;
				dayTotal = BigDecimal.ZERO;
			} else if (name.equals("ps.sys")) {
				log("PRESEK STANJA: racuna " + dayBills + ", promet " + dayTotal);
			} else if (name.equals("ik.sys")) {
				log("ARTIKLI OBRISANI");
			} else if (name.equals("ft.sys")) {
				log("TEST KASE: OK");
			} else {
				log("NEPOZNATA KOMANDA " + f.getName());
			}
		}
	}

	/** Checks the bill's lines and returns its total; the message of the exception is the refusal. */
	static BigDecimal check(String text, String name) {
		String[] lines = text.split("\n");
		Matcher h = HEADER.matcher(lines[0]);
		if (!h.matches() || !h.group(3).equals(name) || !validDate(h.group(1) + h.group(2))) {
			throw new IllegalArgumentException("Neispravno zaglavlje racuna: " + lines[0]);
		}
		BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO;
		int articles = 0, width = -1;
		for (int i = 1; i < lines.length; i++) {
			Matcher a = ARTICLE.matcher(lines[i]), p = PAYMENT.matcher(lines[i]);
			if (a.matches() && (width < 0 || width == lines[i].length()) && paid.signum() == 0) {
				width = lines[i].length();
				BigDecimal quantity = new BigDecimal(a.group(3)).movePointLeft(3);
				if (quantity.signum() == 0 || a.group(4).trim().isEmpty()) {
					throw new IllegalArgumentException("Stavka bez kolicine ili sifre: " + lines[i]);
				}
				total = total.add(new BigDecimal(a.group(2)).movePointLeft(2).multiply(quantity)).setScale(2, RoundingMode.HALF_UP);
				articles++;
			} else if (p.matches() && articles > 0) {
				paid = paid.add(new BigDecimal(p.group(1)).movePointLeft(2));
			} else {
				throw new IllegalArgumentException("Neispravan red " + (i + 1) + ": " + lines[i]);
			}
		}
		if (articles == 0) {
			throw new IllegalArgumentException("Racun nema stavki");
		}
		if (paid.compareTo(total) < 0) {
			throw new IllegalArgumentException("Placeno " + paid + " je manje od iznosa racuna " + total);
		}
		return total;
	}

	private static boolean validDate(String ddMMyyyyHHmmss) {
		SimpleDateFormat f = new SimpleDateFormat("ddMMyyyyHHmmss");
		f.setLenient(false);
		try {
			f.parse(ddMMyyyyHHmmss);
			return true;
		} catch (ParseException e) {
			return false;
		}
	}

	/** args: the .bon folder, the .sys folder, the .err folder, the archive folder. */
	public static void main(String[] args) throws InterruptedException {
		if (args.length != 4) {
			System.err.println("usage: EiPosLink BON_FOLDER SYS_FOLDER ERR_FOLDER ARCHIVE_FOLDER");
			System.exit(2);
		}
		new EiPosLink(new File(args[0]), new File(args[1]), new File(args[2]), new File(args[3])).start();
		Thread.currentThread().join();
	}
}
