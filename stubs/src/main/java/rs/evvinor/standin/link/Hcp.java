/* Stand-in for the HCP fiscal program ver.5.03: XML messages through its folders (TO_FP in, FROM_FP out) or its TCP server on 127.0.0.1:3535. */
package rs.evvinor.standin.link;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDate;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Messages: ARTICAL (define articles by PLU), RACUN (a bill of defined PLUs and its payments),
 * KOMANDE (reports, display, delete all articles, read-outs), NEFISKALNI_TEKST. Through the
 * folders, the answer to X.xml is X.ok (what was done) or X.err (why not); through the socket, one
 * message per connection, read to its end, answered by an ODGOVOR whose DESCRIPTION is "OK" or the
 * reason.
 */
public class Hcp extends LinkProgram {
	public static final int PORT = 3535;

	private final Map<Integer, Object[]> articles = new TreeMap<Integer, Object[]>(); // PLU: name, VAT group, price
	private final Map<Integer, BigDecimal> sold = new TreeMap<Integer, BigDecimal>();
	private BigDecimal dayTotal = BigDecimal.ZERO;
	private int dayBills, bills, zReports;
	private ServerSocket server;
	private Thread listener;

	public Hcp() {
		super("HCP");
	}

	/** Answers the messages put into toFp with files in fromFp. */
	public Hcp folders(File toFp, File fromFp) {
		answerFolder(toFp, fromFp, this::answer);
		return this;
	}

	/** Serves the socket on 127.0.0.1:3535. */
	public Hcp listen() throws IOException {
		server = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
		listener = daemon(() -> {
			while (running) {
				try (Socket s = server.accept()) {
					InputStream in = s.getInputStream();
					ByteArrayOutputStream request = new ByteArrayOutputStream();
					in.transferTo(request);
					String reply;
					try {
						reply = "<ODGOVOR STATUS=\"0\" DESCRIPTION=\"OK\">" + escape(answer(request.toString())) + "</ODGOVOR>";
					} catch (IllegalArgumentException e) {
						reply = "<ODGOVOR STATUS=\"1\" DESCRIPTION=\"" + escape(e.getMessage()) + "\"/>";
					}
					s.getOutputStream().write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + reply).getBytes());
				} catch (IOException e) {
					if (running) {
						e.printStackTrace();
					}
				}
			}
		});
		return this;
	}

	@Override
	public void close() {
		super.close();
		if (server != null) {
			try {
				server.close();
				listener.join(5000);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Carries out one message; returns what was done, or throws with the reason it is refused. */
	public synchronized String answer(String xml) {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			throw refuse("Neispravna poruka: " + e.getMessage());
		}
		NodeList data = root.getElementsByTagName("DATA");
		String done;
		switch (root.getTagName()) {
		case "ARTICAL":
			for (int i = 0; i < data.getLength(); i++) {
				Element d = (Element) data.item(i);
				int plu = integer(d, "PLU", 1, 99999), vat = integer(d, "VAT", 0, 8);
				String name = d.getAttribute("DESC");
				if (name.trim().isEmpty() || name.length() > 30) {
					throw refuse("Neispravan naziv artikla PLU " + plu);
				}
				articles.put(plu, new Object[] { name.trim(), vat, number(d, "PRC").movePointLeft(2) });
			}
			done = "Definisano artikala: " + data.getLength();
			break;
		case "RACUN":
			BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO;
			Map<Integer, BigDecimal> lines = new TreeMap<Integer, BigDecimal>();
			for (int i = 0; i < data.getLength(); i++) {
				Element d = (Element) data.item(i);
				if (d.hasAttribute("PAY")) {
					if (!"CKG".contains(d.getAttribute("PAY")) || d.getAttribute("PAY").length() != 1) {
						throw refuse("Nepoznat nacin placanja " + d.getAttribute("PAY"));
					}
					paid = paid.add(number(d, "AMN"));
				} else {
					int plu = integer(d, "BCR", 1, 99999);
					BigDecimal amount = number(d, "AMN");
					if (!articles.containsKey(plu) || amount.signum() <= 0) {
						throw refuse("Artikal PLU " + plu + " nije definisan ili nema kolicinu");
					}
					total = total.add(number(d, "PRC").multiply(amount));
					lines.merge(plu, amount, BigDecimal::add);
				}
			}
			total = total.setScale(2, java.math.RoundingMode.HALF_UP);
			if (lines.isEmpty() || paid.compareTo(total) < 0) {
				throw refuse("Nedovoljno placeno: " + paid + " od " + total);
			}
			lines.forEach((plu, q) -> sold.merge(plu, q, BigDecimal::add));
			dayTotal = dayTotal.add(total);
			dayBills++;
			done = "Racun br. " + (++bills) + " iznos " + total + " kusur " + paid.subtract(total);
			break;
		case "KOMANDE":
			done = command((Element) data.item(0));
			break;
		case "NEFISKALNI_TEKST":
			done = "Odstampan tekst: " + ((Element) data.item(0)).getAttribute("TXT");
			break;
		default:
			throw refuse("Nepoznata poruka " + root.getTagName());
		}
		return log(done);
	}

	private String command(Element d) {
		String cmd = d.getAttribute("CMD");
		String state = "racuna " + dayBills + ", promet " + dayTotal;
		switch (cmd) {
		case "DNEVNI_IZVESTAJ":
			dayBills = 0;
			dayTotal = BigDecimal.ZERO;
			sold.clear();
			return "Dnevni izvestaj br. " + (++zReports) + ": " + state;
		case "PRESEK_STANJA":
			return "Presek stanja: " + state;
		case "STANJE_KASE":
			return "Stanje kase: " + state + ", dnevnih izvestaja " + zReports;
		case "PROVERI_FISKALNI_DAN":
			return "Fiskalni dan zapocet: " + (dayBills > 0 ? "DA" : "NE");
		case "STANJE_RACUNA":
			return "Poslednji racun br. " + bills + ", nema otvorenog racuna";
		case "ZURNAL":
			return "Zurnal: " + String.join(" | ", journal());
		case "ARTIKLI":
			StringBuilder all = new StringBuilder("Artikli:");
			articles.forEach((plu, a) -> all.append(' ').append(plu).append('=').append(a[0]).append('/').append(a[1]).append('/').append(a[2]));
			return all.toString();
		case "PRODATI_ARTIKLI":
			return "Prodati artikli: " + sold;
		case "USER_COMMAND":
			if (!"32".equals(d.getAttribute("COMMAND_BYTE"))) {
				throw refuse("Nepodrzana komanda " + d.getAttribute("COMMAND_BYTE"));
			}
			Map<Object, BigDecimal> vats = new TreeMap<Object, BigDecimal>();
			sold.forEach((plu, q) -> vats.merge(articles.get(plu)[1], q.multiply((BigDecimal) articles.get(plu)[2]), BigDecimal::add));
			return "Promet po poreskim stopama: " + vats;
		case "DISPLEJ":
			String up = d.getAttribute("RED_1"), down = d.getAttribute("RED_2");
			if (up.length() > 20 || down.length() > 20) {
				throw refuse("Red displeja je duzi od 20 znakova");
			}
			return "Displej: [" + up + "][" + down + "]";
		case "PERIODICNI_IZVESTAJ":
			try {
				LocalDate from = LocalDate.parse(d.getAttribute("FROM")), to = LocalDate.parse(d.getAttribute("TO"));
				if (from.isAfter(to)) {
					throw refuse("Pocetni datum je posle krajnjeg");
				}
				return "Periodicni izvestaj od " + from + " do " + to;
			} catch (java.time.format.DateTimeParseException e) {
				throw refuse("Neispravan datum: " + e.getParsedString());
			}
		case "OBRISI_SVE_ARTIKLE":
			int n = articles.size();
			articles.clear();
			return "Obrisano artikala: " + n;
		default:
			throw refuse("Nepoznata komanda " + cmd);
		}
	}

	private static int integer(Element d, String attribute, int min, int max) {
		try {
			int v = Integer.parseInt(d.getAttribute(attribute).trim());
			if (v >= min && v <= max) {
				return v;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw refuse("Neispravno " + attribute + "='" + d.getAttribute(attribute) + "'");
	}

	private static BigDecimal number(Element d, String attribute) {
		try {
			BigDecimal v = new BigDecimal(d.getAttribute(attribute).trim());
			if (v.signum() >= 0) {
				return v;
			}
		} catch (NumberFormatException e) {
			// refused below
		}
		throw refuse("Neispravno " + attribute + "='" + d.getAttribute(attribute) + "'");
	}


	private static IllegalArgumentException refuse(String reason) {
		System.out.println("HCP: GRESKA " + reason);
		return new IllegalArgumentException(reason);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** args: "socket" to serve 127.0.0.1:3535, or the TO_FP and FROM_FP folders; both may be given. */
	public static void main(String[] args) throws Exception {
		Hcp hcp = new Hcp();
		int i = 0;
		if (args.length > 0 && args[0].equals("socket")) {
			hcp.listen();
			i = 1;
		}
		if (args.length - i == 2) {
			hcp.folders(new File(args[i]), new File(args[i + 1]));
		} else if (i == 0) {
			System.err.println("usage: Hcp [socket] [TO_FP_FOLDER FROM_FP_FOLDER]");
			System.exit(2);
		}
		Thread.currentThread().join();
	}
}
