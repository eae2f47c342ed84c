/* Stand-in for the L-PFR fiscal service (local fiscal processor) that the kasa extension fiscalizes its receipts through over HTTP. */
package rs.evvinor.standin.lpfr;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The fiscal service on 127.0.0.1: {@code /api/v3/attention} answers 1500 until its PIN has been
 * posted to {@code /api/v3/pin} (0100; a wrong one 2100), {@code /api/v3/status} lists the tax labels
 * and rates it holds, {@code /agent/v3/invoices} checks an invoice request and signs it with its own
 * counter and time, the total and the taxes computed from the items' labels and rates (400 with the
 * faults found, 423 with the status code while the PIN is missing), {@code /agent/v3/receipts/{RequestId}}
 * gives the image of the last receipt signed for that RequestId, and {@code /agent/v3/reports/daily}
 * (header CloseDay) and {@code /periodic} (headers StartDate, EndDate as yyyy-MM-dd) sum the signed
 * invoices of the day or the period.
 * Run by hand: {@code java -cp stubs/target/classes:gson.jar rs.evvinor.standin.lpfr.LpfrStandIn [URL] [PIN]}
 * (defaults http://localhost:8989 and 1234); the kasa extension finds it through the local setting LPFR_URL.
 */
public class LpfrStandIn implements Closeable {

	/** Tax labels and their rates in percent: general VAT, special VAT, not in the VAT system, exempt. */
	static final Map<String, BigDecimal> RATES = new LinkedHashMap<>();
	static {
		RATES.put("\u0402", new BigDecimal("20"));
		RATES.put("\u0415", new BigDecimal("10"));
		RATES.put("\u0413", BigDecimal.ZERO);
		RATES.put("\u0410", BigDecimal.ZERO);
	}
	static final DateTimeFormatter SDC_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX");
	static final String REQUESTED_BY = "ESIR0001";

	/** A signed invoice, kept for the reports. */
	static class Signed {
		final OffsetDateTime time;
		final String type, number;
		final BigDecimal total;
		final Map<String, BigDecimal> taxes;
		Signed(OffsetDateTime time, String type, String number, BigDecimal total, Map<String, BigDecimal> taxes) {
			this.time = time; this.type = type; this.number = number; this.total = total; this.taxes = taxes;
		}
	}

	private final String pin;
	/**
	 * Its UID, new at each start, so that the invoice numbers (requestedBy-signedBy-counter) stay unique
	 * while its counter starts anew: the kasa finds receipts' stornos and invoices by that number.
	 */
	private final String signedBy = String.format("%8s", Long.toString(ThreadLocalRandom.current().nextLong(2821109907456L), 36)).replace(' ', '0').toUpperCase();
	private final HttpServer server;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private volatile boolean pinEntered;
	private int totalCounter;
	private final Map<String, Integer> typeCounters = new ConcurrentHashMap<>();
	private final Map<String, String> receipts = new ConcurrentHashMap<>();
	private final List<Signed> signed = new CopyOnWriteArrayList<>();
	private final List<String> reports = new CopyOnWriteArrayList<>();
	private OffsetDateTime dayStart = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);

	/** Starts the service on 127.0.0.1 at the port of the URL (8989 when the URL names none). */
	public LpfrStandIn(String url, String pin) throws IOException {
		this.pin = pin;
		int port = URI.create(url).getPort();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port < 0 ? 8989 : port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** How many invoices it has signed. */
	public synchronized int getCounter() {
		return totalCounter;
	}

	/** The texts of the reports asked for so far, the newest last. */
	public List<String> getReports() {
		return reports;
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/api/v3/attention")) {
				send(ex, 200, "text/plain", pinEntered ? "" : "1500");
			} else if (path.equals("/api/v3/pin") && ex.getRequestMethod().equals("POST")) {
				boolean ok = body.replace("\"", "").trim().equals(pin);
				pinEntered |= ok;
				// The real service refuses further tries once too many wrong PINs have been
				// posted. Here any number of wrong PINs gets 2100, and the right one is always
				// accepted afterwards.
				send(ex, 200, "application/json", ok ? "\"0100\"" : "\"2100\"");
			} else if (path.equals("/api/v3/status")) {
				send(ex, 200, "application/json", status());
			} else if (!path.startsWith("/agent/v3/")) {
				send(ex, 404, "text/plain", "");
			} else if (!pinEntered) {
				send(ex, 423, "application/json", "\"1500\"");
			} else if (path.equals("/agent/v3/invoices") && ex.getRequestMethod().equals("POST")) {
				invoice(ex, body);
			} else if (path.startsWith("/agent/v3/receipts/")) {
				String text = receipts.get(path.substring("/agent/v3/receipts/".length()));
				if (text == null) {
					send(ex, 404, "text/plain", "");
				} else {
					send(ex, 200, "image/png", image(text));
				}
			} else if (path.equals("/agent/v3/reports/daily")) {
				boolean close = "true".equalsIgnoreCase(ex.getRequestHeaders().getFirst("CloseDay"));
				OffsetDateTime now = OffsetDateTime.now();
				String text = report(close ? "KRAJ DANA (Z)" : "PRESEK STANJA (X)", dayStart, now);
				if (close) {
					dayStart = now;
				}
				send(ex, 200, "application/json", report(text));
			} else if (path.equals("/agent/v3/reports/periodic")) {
				LocalDate from = LocalDate.parse(ex.getRequestHeaders().getFirst("StartDate").substring(0, 10));
				LocalDate to = LocalDate.parse(ex.getRequestHeaders().getFirst("EndDate").substring(0, 10));
				OffsetDateTime start = from.atStartOfDay().atOffset(OffsetDateTime.now().getOffset());
				String text = report("PERIODIČNI IZVEŠTAJ " + from + " - " + to, start, to.plusDays(1).atStartOfDay().atOffset(start.getOffset()));
				send(ex, 200, "application/json", report(text));
			} else {
				send(ex, 404, "text/plain", "");
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private String report(String text) {
		reports.add(text);
		JsonObject o = new JsonObject();
		o.addProperty("journal", text);
		return gson.toJson(o);
	}

	private String status() {
		JsonArray categories = new JsonArray();
		String[][] names = { { "VAT", "0" }, { "N-TAX", "2" }, { "VAT-EXCL", "0" } };
		String[][] labels = { { "\u0402", "\u0415" }, { "\u0413" }, { "\u0410" } };
		for (int i = 0; i < names.length; i++) {
			JsonObject c = new JsonObject();
			c.addProperty("name", names[i][0]);
			c.addProperty("categoryType", Integer.valueOf(names[i][1]));
			JsonArray rates = new JsonArray();
			for (String label : labels[i]) {
				JsonObject r = new JsonObject();
				r.addProperty("rate", RATES.get(label));
				r.addProperty("label", label);
				rates.add(r);
			}
			c.add("taxRates", rates);
			categories.add(c);
		}
		JsonObject group = new JsonObject();
		group.addProperty("validFrom", "2020-01-01T00:00:00");
		group.addProperty("groupId", 1);
		group.add("taxCategories", categories);
		// The real status answer carries more fields than this one, among them whether a PIN is
		// still required, and its tax rate groups are the ones it has received, which can change.
		// This one always gives the same single group with a fixed validFrom, built from RATES.
		JsonObject o = new JsonObject();
		o.addProperty("sdcDateTime", SDC_TIME.format(OffsetDateTime.now()));
		o.addProperty("uid", signedBy);
		o.add("currentTaxRates", group);
		JsonArray all = new JsonArray();
		all.add(group);
		o.add("allTaxRates", all);
		o.add("gsc", new JsonArray());
		return gson.toJson(o);
	}

	private static BigDecimal amount(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsBigDecimal();
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** Checks the request, signs it and answers with the signed invoice, or 400 with the faults found. */
	private void invoice(HttpExchange ex, String body) throws IOException {
		JsonObject req = JsonParser.parseString(body).getAsJsonObject();
		Map<String, String> faults = new LinkedHashMap<>();
		String invoiceType = text(req, "invoiceType"), transactionType = text(req, "transactionType");
		if (!java.util.Set.of("Normal", "Proforma", "Copy", "Training", "Advance").contains(String.valueOf(invoiceType))) {
			faults.put("InvoiceType", "2805");
		}
		if (!"Sale".equals(transactionType) && !"Refund".equals(transactionType)) {
			faults.put("TransactionType", "2805");
		}
		if (("Refund".equals(transactionType) || "Copy".equals(invoiceType))
				&& (text(req, "referentDocumentNumber") == null || text(req, "referentDocumentDT") == null)) {
			faults.put("ReferentDocumentNumber", "2800");
		}
		JsonArray items = req.has("items") && req.get("items").isJsonArray() ? req.getAsJsonArray("items") : new JsonArray();
		if (items.size() == 0) {
			faults.put("Items", "2807");
		}
		BigDecimal total = BigDecimal.ZERO;
		Map<String, BigDecimal> taxes = new TreeMap<>();
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			JsonObject item = items.get(i).getAsJsonObject();
			BigDecimal itemTotal = amount(item, "totalAmount"), qty = amount(item, "quantity"), price = amount(item, "unitPrice");
			if (itemTotal == null || qty == null || price == null || text(item, "name") == null) {
				faults.put("Items[" + i + "]", "2800");
				continue;
			}
			total = total.add(itemTotal);
			List<String> itemLabels = new ArrayList<>();
			BigDecimal rateSum = BigDecimal.ZERO;
			for (JsonElement l : item.has("labels") ? item.getAsJsonArray("labels") : new JsonArray()) {
				if (!RATES.containsKey(l.getAsString())) {
					faults.put("Items[" + i + "].Labels", "2805");
				} else {
					itemLabels.add(l.getAsString());
					rateSum = rateSum.add(RATES.get(l.getAsString()));
				}
			}
			if (itemLabels.isEmpty()) {
				faults.putIfAbsent("Items[" + i + "].Labels", "2800");
			}
			for (String l : itemLabels) {
				BigDecimal tax = itemTotal.multiply(RATES.get(l)).divide(rateSum.add(new BigDecimal(100)), 4, RoundingMode.HALF_UP);
				taxes.merge(l, tax, BigDecimal::add);
			}
			lines.append(text(item, "name")).append(" (").append(String.join(", ", itemLabels)).append(")\n")
					.append(String.format("%14s %10s %14s%n", price.setScale(2, RoundingMode.HALF_UP), qty, itemTotal.setScale(2, RoundingMode.HALF_UP)));
		}
		BigDecimal paid = BigDecimal.ZERO;
		StringBuilder payments = new StringBuilder();
		if (req.has("payment") && req.get("payment").isJsonArray()) {
			for (JsonElement p : req.getAsJsonArray("payment")) {
				BigDecimal a = amount(p.getAsJsonObject(), "amount");
				paid = paid.add(a == null ? BigDecimal.ZERO : a);
				payments.append(String.format("%-24s%16s%n", text(p.getAsJsonObject(), "paymentType") + ":", a));
			}
		}
		JsonObject journal = req.has("journalOptions") && req.get("journalOptions").isJsonObject() ? req.getAsJsonObject("journalOptions") : new JsonObject();
		BigDecimal advance = amount(journal, "advance");
		// a refund may pay back less (closing advances refunds them with a payment of 0)
		if ("Sale".equals(transactionType) && paid.add(advance == null ? BigDecimal.ZERO : advance).compareTo(total) < 0) {
			faults.put("Payment", "2805");
		}
		if (!faults.isEmpty()) {
			JsonObject error = new JsonObject();
			error.addProperty("message", "Zahtev nije ispravan");
			JsonArray state = new JsonArray();
			faults.forEach((property, code) -> {
				JsonObject s = new JsonObject();
				s.addProperty("property", property);
				JsonArray codes = new JsonArray();
				codes.add(code);
				s.add("errors", codes);
				state.add(s);
			});
			error.add("modelState", state);
			send(ex, 400, "application/json", gson.toJson(error));
			return;
		}
		String type = invoiceType + "-" + transactionType, extension, number;
		int typeCounter;
		OffsetDateTime now = OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS);
		synchronized (this) {
			totalCounter++;
			typeCounter = typeCounters.merge(type, 1, Integer::sum);
			number = REQUESTED_BY + "-" + signedBy + "-" + totalCounter;
		}
		extension = Map.of("Normal", "\u041f", "Proforma", "\u041f\u0440", "Copy", "\u041a", "Training", "\u041e", "Advance", "\u0410").get(invoiceType)
				+ ("Sale".equals(transactionType) ? "\u041f" : "\u0420");
		BigDecimal taxSum = taxes.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
		StringBuilder t = new StringBuilder();
		t.append("========== FISKALNI RAČUN ==========\n")
				.append(invoiceType.equals("Normal") ? "" : "OVO NIJE FISKALNI RAČUN\n")
				.append("Kasir: ").append(text(req, "cashier")).append('\n')
				.append(text(req, "buyerId") == null ? "" : "ID kupca: " + text(req, "buyerId") + "\n")
				.append("ESIR broj: ").append(text(req, "invoiceNumber")).append('\n')
				.append(text(req, "referentDocumentNumber") == null ? "" : "Ref. dokument: " + text(req, "referentDocumentNumber") + "\n")
				.append("---------- ").append(type.toUpperCase()).append(" ----------\n")
				.append("Naziv / Cena / Količina / Ukupno\n").append(lines)
				.append("------------------------------------\n")
				.append(String.format("%-24s%16s%n", "Ukupan iznos:", total.setScale(2, RoundingMode.HALF_UP))).append(payments)
				.append(advance == null ? "" : String.format("%-24s%16s%n", "Avans:", advance))
				.append("====================================\n").append("Oznaka   Stopa        Porez\n");
		taxes.forEach((l, tax) -> t.append(String.format("%-8s %5s%% %14s%n", l, RATES.get(l), tax.setScale(2, RoundingMode.HALF_UP))));
		t.append(String.format("%-24s%16s%n", "Ukupan iznos poreza:", taxSum.setScale(2, RoundingMode.HALF_UP)))
				.append("====================================\n")
				.append("PFR vreme: ").append(DateTimeFormatter.ofPattern("dd.MM.yyyy. HH:mm:ss").format(now)).append('\n')
				.append("PFR broj računa: ").append(number).append('\n')
				.append("Brojač računa: ").append(typeCounter).append('/').append(totalCounter).append(extension).append('\n')
				.append("====================================\n")
				.append(text(journal, "message") == null ? "" : text(journal, "message").replace("\r\n", "\n") + "\n")
				.append("====== KRAJ FISKALNOG RAČUNA =======\n");
		String requestId = ex.getRequestHeaders().getFirst("RequestId");
		receipts.put(requestId == null ? number : requestId, t.toString());
		signed.add(new Signed(now, type, number, total, taxes));

		// The signed invoice here holds only the counters, number, time, taxes, total and journal
		// text. The real service also returns the signature, the verification URL and QR code, and
		// the seller's details.
		JsonObject res = new JsonObject();
		res.addProperty("requestedBy", REQUESTED_BY);
		res.addProperty("signedBy", signedBy);
		res.addProperty("sdcDateTime", SDC_TIME.format(now));
		res.addProperty("invoiceCounter", typeCounter + "/" + totalCounter + extension);
		res.addProperty("invoiceCounterExtension", extension);
		res.addProperty("invoiceNumber", number);
		JsonArray taxItems = new JsonArray();
		taxes.forEach((l, tax) -> {
			JsonObject ti = new JsonObject();
			ti.addProperty("label", l);
			ti.addProperty("rate", RATES.get(l));
			ti.addProperty("amount", tax);
			taxItems.add(ti);
		});
		res.add("taxItems", taxItems);
		res.addProperty("journal", t.toString());
		res.addProperty("totalCounter", totalCounter);
		res.addProperty("transactionTypeCounter", typeCounter);
		res.addProperty("totalAmount", total);
		res.addProperty("messages", "Uspešno");
		send(ex, 200, "application/json", gson.toJson(res));
	}

	/** Sums the invoices signed in [from, to) by type, and their taxes by label. */
	private String report(String title, OffsetDateTime from, OffsetDateTime to) {
		Map<String, BigDecimal[]> byType = new TreeMap<>();
		Map<String, BigDecimal> taxes = new TreeMap<>();
		for (Signed s : signed) {
			if (!s.time.isBefore(from) && s.time.isBefore(to)) {
				BigDecimal[] sum = byType.computeIfAbsent(s.type, k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
				sum[0] = sum[0].add(BigDecimal.ONE);
				sum[1] = sum[1].add(s.total);
				s.taxes.forEach((l, tax) -> taxes.merge(l + " " + ("Refund".equals(s.type.split("-")[1]) ? "refundacija" : "prodaja"), tax, BigDecimal::add));
			}
		}
		StringBuilder t = new StringBuilder("====== ").append(title).append(" ======\n");
		t.append("Od: ").append(from).append("\nDo: ").append(to).append('\n');
		byType.forEach((type, s) -> t.append(String.format("%-20s %5s %14s%n", type, s[0], s[1].setScale(2, RoundingMode.HALF_UP))));
		taxes.forEach((l, tax) -> t.append(String.format("Porez %-20s %14s%n", l, tax.setScale(2, RoundingMode.HALF_UP))));
		return t.toString();
	}

	/** The receipt text drawn in black on white, one line under another. */
	static byte[] image(String text) throws IOException {
		String[] lines = text.split("\n");
		Font font = new Font(Font.MONOSPACED, Font.PLAIN, 12);
		BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
		FontMetrics fm = probe.getGraphics().getFontMetrics(font);
		int width = 0;
		for (String l : lines) {
			width = Math.max(width, fm.stringWidth(l));
		}
		BufferedImage img = new BufferedImage(width + 20, fm.getHeight() * lines.length + 20, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		g.setFont(font);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 10, 10 + fm.getAscent() + i * fm.getHeight());
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "PNG", out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type.startsWith("image") ? type : type + "; charset=utf-8");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		LpfrStandIn s = new LpfrStandIn(args.length > 0 ? args[0] : "http://localhost:8989", args.length > 1 ? args[1] : "1234");
		System.out.println("L-PFR stand-in on 127.0.0.1:" + s.getPort() + ", PIN " + (args.length > 1 ? args[1] : "1234"));
	}
}
