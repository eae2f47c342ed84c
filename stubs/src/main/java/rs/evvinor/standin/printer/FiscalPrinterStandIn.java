/* Stand-in for the FP550-family fiscal printer (Datecs-style serial protocol), answering on one end of a pseudo-terminal pair. */
package rs.evvinor.standin.printer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads host frames {@code 01 LEN SEQ CMD DATA 05 BCC(4) 03}, answers NAK (0x15) to a damaged one and
 * replies {@code 01 LEN SEQ CMD DATA 04 STATUS(6) 05 BCC(4) 03}, with SYN (0x16) first for slow
 * commands. It keeps the programmed articles, the open fiscal or text receipt, the counters and the
 * daily reports, and refuses a command out of order with an error status.
 * Run by hand: {@code java -cp stubs/target/classes rs.evvinor.standin.printer.FiscalPrinterStandIn /tmp/ttyPRN [model]}
 */
public class FiscalPrinterStandIn implements Runnable, Closeable {

	static final int SOH = 0x01, ETX = 0x03, EOT = 0x04, ENQ = 0x05, NAK = 0x15, SYN = 0x16;
	static final int MAX_PLU = 65023, NAME_LENGTH = 28;
	static final BigDecimal MAX_PRICE = new BigDecimal("999999.99");
	/** Tax group bytes the host sends in an article definition, and the letters they stand for. */
	static final String GROUP_CODES = "\u00C0\u00C3\u00C4\u00C5\u00C6\u00C8\u00CA\u00A3\u0080", GROUP_LETTERS = "AGDEZIKJd";
	/** Command codes of the protocol; any other code is an unknown command. */
	static final String COMMANDS = "!#&'*+,-/023458:>?@ACDEFGHIJLOPSYZ[\\abcdefghijknopqrstu";
	static final String SLOW_COMMANDS = "8EGO";
	static final String PAYMENT_CODES = "PNCD";
	static final String[] PAYMENT_NAMES = { "GOTOVINA", "KREDIT", "CEK", "KARTICA" };

	/** A refusal: the status bit it sets, byte 0 = data syntax or unknown command, byte 1 = not allowed. */
	static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		final int statusByte, bit;
		Refusal(int statusByte, int bit, String why) { super(why); this.statusByte = statusByte; this.bit = bit; }
	}
	static Refusal syntax(String why) { return new Refusal(0, 0x01, why); }
	static Refusal notAllowed(String why) { return new Refusal(1, 0x02, why); }

	/** A programmed article with its sales since the last Z report. */
	static class Article {
		final int plu;
		final char group;
		BigDecimal price;
		final String name;
		BigDecimal sold = BigDecimal.ZERO, turnover = BigDecimal.ZERO;
		Article(int plu, char group, BigDecimal price, String name) { this.plu = plu; this.group = group; this.price = price; this.name = name; }
		String describe() { return "P," + plu + "," + group + "," + money(price) + "," + sold.toPlainString() + "," + money(turnover) + "," + name; }
	}

	/** Each model's diagnose answer; the drivers check its firmware (GP100 and GP550 share the Galeb firmware their port probe looks for). */
	public static final Map<String, String> MODELS = Map.of(
			"FP550", "1.50SR 21MAY08 1200,7C3A,00000000,0,IB550123,FP550123",
			"FP600", "1.10SR 12JUN12 1200,5B1D,00000000,0,IB600123,FP600123",
			"GP100", "2.76SR 21MAY08 1200,3F0A,00000000,0,IB100123,GP100123",
			"GP550", "2.76SR 21MAY08 1200,3F0A,00000000,0,IB550123,GP550123");

	private String identity = MODELS.get("FP550");
	private final InputStream in;
	private final OutputStream out;
	private volatile boolean running = true;
	private boolean verbose;

	private final TreeMap<Integer, Article> articles = new TreeMap<Integer, Article>();
	private final String[] headerFooter = new String[10];
	private final String[] display = { "", "" };
	private final List<String> paper = new ArrayList<String>();
	private final List<Date> zReportDates = new ArrayList<Date>();
	private final List<String> received = new ArrayList<String>();
	private boolean fiscalOpen, textOpen, paying;
	private int items, receiptsToday, fiscalToday, fiscalNumber;
	private BigDecimal total = BigDecimal.ZERO, paid = BigDecimal.ZERO, turnoverToday = BigDecimal.ZERO;
	private final BigDecimal[] paidToday = { BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO };
	private Integer cursor;
	private byte[] lastFrame, lastReply;

	public FiscalPrinterStandIn(String ptyPath) throws IOException {
		in = new BufferedInputStream(new FileInputStream(ptyPath));
		out = new FileOutputStream(ptyPath);
		Arrays.fill(headerFooter, "");
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 1 || args.length > 2 || args.length == 2 && !MODELS.containsKey(args[1])) {
			System.err.println("usage: FiscalPrinterStandIn <pty path> [FP550|FP600|GP100|GP550]   (e.g. one end of: socat -d -d pty,raw,echo=0,link=/tmp/ttyPRN pty,raw,echo=0,link=/tmp/ttyDRV)");
			System.exit(2);
		}
		FiscalPrinterStandIn printer = new FiscalPrinterStandIn(args[0]);
		if (args.length == 2)
			printer.setModel(args[1]);
		printer.verbose = true;
		System.out.println("Fiscal printer stand-in listening on " + args[0]);
		printer.run();
	}

	/** Serves on a daemon thread of its own. */
	public FiscalPrinterStandIn start() {
		Thread t = new Thread(this, "fiscal-printer-stand-in");
		t.setDaemon(true);
		t.start();
		return this;
	}

	/** The diagnose answer: "firmware date time,checksum,switches,country,fiscal module,serial". */
	public synchronized void setIdentity(String identity) { this.identity = identity; }

	/** Answers as the given model of MODELS. */
	public FiscalPrinterStandIn setModel(String model) {
		if (!MODELS.containsKey(model)) throw new IllegalArgumentException("model is one of " + MODELS.keySet());
		setIdentity(MODELS.get(model));
		return this;
	}

	@Override
	public void close() throws IOException {
		running = false;
		out.close();
		in.close();
	}

	@Override
	public void run() {
		try {
			while (running) {
				int b = in.read();
				if (b < 0) return;
				if (b != SOH) continue;
				int len = in.read();
				if (len < 0) return;
				int size = len - 0x20 + 6;
				byte[] frame = new byte[Math.max(size, 2)];
				frame[0] = SOH;
				frame[1] = (byte) len;
				if (len < 0x24 || !readFully(frame, 2) || !intact(frame)) {
					send(new byte[] { NAK });
					log("<- damaged frame, NAK");
					continue;
				}
				answer(frame);
			}
		} catch (IOException e) {
			if (running) log("port closed: " + e.getMessage());
		}
	}

	private boolean readFully(byte[] buf, int from) throws IOException {
		for (int i = from; i < buf.length; i++) {
			int b = in.read();
			if (b < 0) return false;
			buf[i] = (byte) b;
		}
		return true;
	}

	/** The postamble, terminator and checksum over LEN..05 must match. */
	static boolean intact(byte[] f) {
		int post = f.length - 6;
		return f[post] == ENQ && f[f.length - 1] == ETX && Arrays.equals(bcc(f, post), Arrays.copyOfRange(f, post + 1, post + 5));
	}

	/** Sum of bytes 1..to as four nibbles, each plus 0x30. */
	static byte[] bcc(byte[] f, int to) {
		int sum = 0;
		for (int i = 1; i <= to; i++) sum += f[i] & 0xFF;
		byte[] r = new byte[4];
		for (int i = 0; i < 4; i++) r[i] = (byte) (((sum >> (12 - 4 * i)) & 0xF) + 0x30);
		return r;
	}

	private void answer(byte[] frame) throws IOException {
		byte[] reply;
		synchronized (this) {
			// The same frame again (same sequence number) means the host missed the answer: repeat it unexecuted.
			if (Arrays.equals(frame, lastFrame)) {
				send(lastReply);
				return;
			}
			int cmd = frame[3] & 0xFF;
			String data = new String(frame, 4, frame.length - 10, StandardCharsets.ISO_8859_1);
			received.add(String.format("%02X %s", cmd, data));
			// A single SYN is sent before the command runs. A real printer of this protocol keeps
			// sending SYN at short intervals for as long as a slow command takes.
			if (SLOW_COMMANDS.indexOf(cmd) >= 0) send(new byte[] { SYN });
			int[] status = { 0x80, 0x80, 0x80, 0x80, 0x80, 0x88 };
			String result;
			try {
				result = execute(cmd, data);
				log(String.format("<- %02X %s -> %s", cmd, data, result));
			} catch (Refusal r) {
				result = "";
				status[0] |= 0x20;
				status[r.statusByte] |= r.bit;
				log(String.format("<- %02X %s -> refused: %s", cmd, data, r.getMessage()));
			}
			if (textOpen) status[2] |= 0x20;
			if (fiscalOpen) status[2] |= 0x08;
			reply = reply(frame[2], frame[3], result.getBytes(StandardCharsets.ISO_8859_1), status);
			lastFrame = frame;
			lastReply = reply;
		}
		send(reply);
	}

	static byte[] reply(byte seq, byte cmd, byte[] data, int[] status) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(SOH);
		o.write(0x20 + data.length + 11);
		o.write(seq);
		o.write(cmd);
		o.write(data, 0, data.length);
		o.write(EOT);
		for (int s : status) o.write(s);
		o.write(ENQ);
		byte[] f = o.toByteArray();
		o.write(bcc(f, f.length - 1), 0, 4);
		o.write(ETX);
		return o.toByteArray();
	}

	private void send(byte[] bytes) throws IOException {
		out.write(bytes);
		out.flush();
	}

	private String execute(int cmd, String d) throws Refusal {
		switch (cmd) {
		case 0x5A: return identity;
		case 0x4C: // state of the open receipt: open, items, amount due and paid amount in cents
			BigDecimal due = fiscalOpen ? total.subtract(paid).max(BigDecimal.ZERO) : BigDecimal.ZERO;
			return (fiscalOpen || textOpen ? "1" : "0") + "," + items + "," + cents(due) + "," + cents(paid);
		case 0x6B: return article(d);
		case 0x30: return openReceipt(d);
		case 0x3A: case 0x34: return sale(d);
		case 0x33: requireFiscal(); return money(total);
		case 0x35: return payment(d);
		case 0x38: return closeReceipt();
		case 0x26:
			requireNoReceipt();
			textOpen = true;
			print("--- NEFISKALNI RACUN ---");
			return String.valueOf(receiptsToday);
		case 0x2A:
			if (!textOpen) throw notAllowed("no text receipt open");
			if (d.length() > 30) throw syntax("text line longer than 30");
			print(d);
			return "";
		case 0x27:
			if (!textOpen) throw notAllowed("no text receipt open");
			textOpen = false;
			receiptsToday++;
			print("--- KRAJ NEFISKALNOG RACUNA ---");
			return String.valueOf(receiptsToday);
		case 0x45: return dailyReport(d);
		case 0x43: // the day's payments by type (as PAYMENT_CODES) and its fiscal receipts
			return money(paidToday[0]) + "," + money(paidToday[1]) + "," + money(paidToday[2]) + "," + money(paidToday[3]) + "," + fiscalToday;
		case 0x71: return String.valueOf(fiscalNumber); // number of the last fiscal receipt
		case 0x4F: return periodicReport(d);
		case 0x47:
			requireNoReceipt();
			print("DIJAGNOSTIKA: " + identity);
			return "";
		case 0x2B: return headerFooter(d);
		case 0x21: display[0] = ""; display[1] = ""; return "";
		case 0x2F: case 0x23:
			if (d.length() > 20) throw syntax("display row longer than 20");
			display[cmd == 0x2F ? 0 : 1] = d;
			return "";
		case 0x3F: display[1] = now("dd-MM-yy HH:mm"); return "";
		case 0x3E: return now("dd-MM-yy HH:mm:ss");
		default:
			if (COMMANDS.indexOf(cmd) < 0) throw new Refusal(0, 0x02, "unknown command");
			// A listed command with no case above is answered with empty data and changes nothing,
			// where a real printer carries it out.
			return "";
		}
	}

	private String article(String d) throws Refusal {
		if (d.isEmpty()) throw syntax("no article option");
		char option = d.charAt(0);
		String rest = d.substring(1);
		switch (option) {
		// The count is one more than the articles held, as the drivers expect of the printer (their PLU table's rows + 1).
		case 'I': return NAME_LENGTH + "," + MAX_PLU + "," + (articles.size() + 1);
		case 'X':
			for (int plu = 1; plu <= MAX_PLU; plu++)
				if (!articles.containsKey(plu)) return String.valueOf(plu);
			throw notAllowed("article table full");
		case 'P': {
			int group = rest.isEmpty() ? -1 : GROUP_CODES.indexOf(rest.charAt(0));
			String[] f = rest.isEmpty() ? new String[0] : rest.substring(1).split(",", 3);
			if (group < 0 || f.length < 3 || f[2].isEmpty()) throw syntax("bad article definition");
			int plu = plu(f[0]);
			Article old = articles.get(plu);
			if (old != null && old.sold.signum() != 0) throw notAllowed("article sold since the last Z report");
			articles.put(plu, new Article(plu, GROUP_LETTERS.charAt(group), price(f[1]), f[2]));
			return "";
		}
		case 'R': {
			Article a = articles.get(plu(rest));
			return a == null ? "N" : a.describe();
		}
		case 'C': {
			String[] f = rest.split(",");
			if (f.length != 2) throw syntax("bad price change");
			programmed(plu(f[0])).price = price(f[1]);
			return "";
		}
		case 'D':
			if (rest.equals("A")) {
				for (Article a : articles.values())
					if (a.sold.signum() != 0) throw notAllowed("articles sold since the last Z report");
				articles.clear();
				return "";
			}
			Article a = programmed(plu(rest));
			if (a.sold.signum() != 0) throw notAllowed("article sold since the last Z report");
			articles.remove(a.plu);
			return "";
		case 'F': case 'N': case 'f': case 'n': {
			boolean first = option == 'F' || option == 'f';
			if (!first && cursor == null) throw notAllowed("no first article read");
			Map.Entry<Integer, Article> e = first ? articles.firstEntry() : articles.higherEntry(cursor);
			while (e != null && Character.isLowerCase(option) && e.getValue().sold.signum() == 0) e = articles.higherEntry(e.getKey());
			if (e == null) throw notAllowed("no more articles");
			cursor = e.getKey();
			return e.getValue().describe();
		}
		default: throw syntax("unknown article option " + option);
		}
	}

	private String openReceipt(String d) throws Refusal {
		requireNoReceipt();
		if (!d.matches("\\d;\\d{4,6},\\d{0,5}")) throw syntax("expected operator;password,till");
		fiscalOpen = true;
		paying = false;
		items = 0;
		total = BigDecimal.ZERO;
		paid = BigDecimal.ZERO;
		for (int i = 0; i < 6; i++)
			if (!headerFooter[i].isEmpty()) print(headerFooter[i]);
		print("--- FISKALNI RACUN, kasir " + d.charAt(0) + " ---");
		return receiptsToday + "," + fiscalToday;
	}

	private String sale(String d) throws Refusal {
		requireFiscal();
		if (paying) throw notAllowed("sale after payment started");
		if (!d.matches("S[+-]\\d+(\\*\\s*\\d+(\\.\\d+)?)?")) throw syntax("expected S<sign><plu>*<quantity>");
		String[] f = d.substring(2).split("\\*");
		BigDecimal qty = f.length > 1 ? new BigDecimal(f[1].trim()) : BigDecimal.ONE;
		if (qty.signum() <= 0) throw syntax("quantity must be positive");
		Article a = articles.get(plu(f[0]));
		if (a == null) throw notAllowed("article not programmed");
		BigDecimal amount = a.price.multiply(qty).setScale(2, RoundingMode.HALF_UP);
		if (d.charAt(1) == '-') {
			if (qty.compareTo(a.sold) > 0 || amount.compareTo(total) > 0) throw notAllowed("correction larger than the sale");
			qty = qty.negate();
			amount = amount.negate();
		}
		a.sold = a.sold.add(qty);
		a.turnover = a.turnover.add(amount);
		total = total.add(amount);
		items++;
		print(a.name + " " + qty.toPlainString() + " x " + money(a.price) + " = " + money(amount) + " " + a.group);
		return items + "," + money(total);
	}

	private String payment(String d) throws Refusal {
		requireFiscal();
		if (!d.matches("[" + PAYMENT_CODES + "]\\+\\d+(\\.\\d{1,2})?")) throw syntax("expected <P|N|C|D>+<amount>");
		BigDecimal amount = new BigDecimal(d.substring(2));
		if (amount.signum() > 0 && paid.compareTo(total) >= 0) throw notAllowed("receipt already paid");
		paying = true;
		paid = paid.add(amount);
		paidToday[PAYMENT_CODES.indexOf(d.charAt(0))] = paidToday[PAYMENT_CODES.indexOf(d.charAt(0))].add(amount);
		if (amount.signum() > 0) print(PAYMENT_NAMES[PAYMENT_CODES.indexOf(d.charAt(0))] + " " + money(amount));
		BigDecimal due = total.subtract(paid);
		return due.signum() > 0 ? "D" + money(due) : "R" + money(due.negate());
	}

	private String closeReceipt() throws Refusal {
		requireFiscal();
		if (paid.compareTo(total) < 0) throw notAllowed("payments do not cover the total");
		fiscalOpen = false;
		receiptsToday++;
		fiscalToday++;
		fiscalNumber++;
		turnoverToday = turnoverToday.add(total);
		print("UKUPNO " + money(total) + ", POVRACAJ " + money(paid.subtract(total)));
		for (int i = 6; i < 10; i++)
			if (!headerFooter[i].isEmpty()) print(headerFooter[i]);
		print("--- KRAJ FISKALNOG RACUNA BR. " + fiscalNumber + " ---");
		return receiptsToday + "," + fiscalToday;
	}

	private String dailyReport(String d) throws Refusal {
		if (d.isEmpty() || "012".indexOf(d.charAt(0)) < 0) throw syntax("report option must be 0, 1 or 2");
		requireNoReceipt();
		boolean z = d.charAt(0) == '0';
		int number = zReportDates.size() + 1;
		String result = number + "," + money(turnoverToday) + "," + fiscalToday;
		print((z ? "DNEVNI IZVESTAJ BR. " + number : "PRESEK STANJA") + ": promet " + money(turnoverToday) + ", racuna " + fiscalToday);
		if (z) {
			zReportDates.add(new Date());
			turnoverToday = BigDecimal.ZERO;
			receiptsToday = 0;
			fiscalToday = 0;
			Arrays.fill(paidToday, BigDecimal.ZERO);
			for (Article a : articles.values()) {
				a.sold = BigDecimal.ZERO;
				a.turnover = BigDecimal.ZERO;
			}
		}
		return result;
	}

	/** Prints the closures between two dates (ddMMyy) and answers how many there were. */
	private String periodicReport(String d) throws Refusal {
		String[] f = d.split(",");
		SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss");
		format.setLenient(false);
		Date from, to;
		try {
			if (f.length != 2 || f[0].length() != 6 || f[1].length() != 6) throw new ParseException(d, 0);
			from = format.parse(f[0] + "000000");
			to = format.parse(f[1] + "235959");
		} catch (ParseException e) {
			throw syntax("expected ddMMyy,ddMMyy");
		}
		if (from.after(to)) throw syntax("start after end");
		requireNoReceipt();
		int count = 0;
		for (Date z : zReportDates)
			if (!z.before(from) && !z.after(to)) count++;
		print("PERIODICNI IZVESTAJ " + f[0] + "-" + f[1] + ": " + count + " dnevnih izvestaja");
		return String.valueOf(count);
	}

	private String headerFooter(String d) throws Refusal {
		if (d.matches("I\\d")) return d.charAt(1) + headerFooter[d.charAt(1) - '0'];
		if (d.matches("L[01]")) return "";
		if (d.isEmpty() || !Character.isDigit(d.charAt(0)) || d.length() > 37) throw syntax("expected <line 0-9><text>");
		headerFooter[d.charAt(0) - '0'] = d.substring(1);
		return "";
	}

	private void requireFiscal() throws Refusal {
		if (!fiscalOpen) throw notAllowed("no fiscal receipt open");
	}

	private void requireNoReceipt() throws Refusal {
		if (fiscalOpen || textOpen) throw notAllowed("a receipt is open");
	}

	private Article programmed(int plu) throws Refusal {
		Article a = articles.get(plu);
		if (a == null) throw notAllowed("article " + plu + " not programmed");
		return a;
	}

	static int plu(String s) throws Refusal {
		if (!s.matches("\\d{1,5}") || Integer.parseInt(s) < 1 || Integer.parseInt(s) > MAX_PLU) throw syntax("bad PLU " + s);
		return Integer.parseInt(s);
	}

	static BigDecimal price(String s) throws Refusal {
		if (!s.matches("\\d+(\\.\\d{1,2})?") || new BigDecimal(s).compareTo(MAX_PRICE) > 0) throw syntax("bad price " + s);
		return new BigDecimal(s).setScale(2);
	}

	static String money(BigDecimal v) { return v.setScale(2, RoundingMode.HALF_UP).toPlainString(); }

	static String cents(BigDecimal v) { return String.format("%010d", v.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()); }

	static String now(String pattern) { return new SimpleDateFormat(pattern).format(new Date()); }

	/**
	 * Lines are only recorded, so there is never a paper limit, unlike a real printer's roll.
	 */
	private void print(String line) {
		paper.add(line);
		log("   | " + line);
	}

	private void log(String s) {
		if (verbose) System.out.println(s);
	}

	// What a person could read off the device: the tests look at these to see what the driver did.

	/** Each command executed, as "CMD data" with the code in hex, e.g. "5A 1". */
	public synchronized List<String> received() { return new ArrayList<String>(received); }

	public synchronized boolean isFiscalReceiptOpen() { return fiscalOpen; }

	public synchronized boolean isTextReceiptOpen() { return textOpen; }

	/** The programmed article as "P,plu,group,price,sold,turnover,name", or null. */
	public synchronized String article(int plu) {
		Article a = articles.get(plu);
		return a == null ? null : a.describe();
	}

	public synchronized int articleCount() { return articles.size(); }

	public synchronized int zReportCount() { return zReportDates.size(); }

	public synchronized int fiscalReceiptCount() { return fiscalNumber; }

	public synchronized List<String> paper() { return new ArrayList<String>(paper); }

	public synchronized String[] display() { return display.clone(); }
}
