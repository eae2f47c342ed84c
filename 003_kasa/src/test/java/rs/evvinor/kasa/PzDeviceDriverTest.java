package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.data.DeviceData;
import rs.evvinor.standin.link.Hcp;

class PzDeviceDriverTest {
	@TempDir
	static File dir;
	static Hcp program;
	static PzDeviceDriver driver;

	@BeforeAll
	static void start() throws Exception {
		File toFp = folder("TO_FP"), fromFp = folder("FROM_FP");
		program = new Hcp().folders(toFp, fromFp);
		driver = driver(fromFp.getPath(), toFp.getPath(), "NO");
	}


	@Test
	void billIsPrinted() {
		HashMap<String, String> r = send(driver, bill("100.00", "150.00", "Mleko 1l"));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		List<String> journal = program.journal();
		assertEquals("Definisano artikala: 2", journal.get(journal.size() - 2));
		assertTrue(last(journal).matches("Racun br. \\d+ iznos 248.23 kusur 1.77"), journal.toString());
	}

	@ParameterizedTest
	@CsvSource({ "CODE_CLOSE_THE_DAY, Dnevni izvestaj", "CODE_DAILY_INFO, Presek stanja", "CODE_TEST, Stanje kase",
			"CODE_TO_DISPLAY, Displej: [Mleko 1l     2*89.99][SUMA          248.23]",
			"CODE_PERIODICAL, Periodicni izvestaj od 2024-01-01 do 2024-01-31", "CODE_DELETE_ALL_ART, Obrisano artikala" })
	void controlIsCarriedOut(String code, String done) {
		send(driver, bill("100.00", "150.00", "Mleko 1l"));
		HashMap<String, String> r = send(driver, control(code));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		assertTrue(last(program.journal()).startsWith(done), program.journal().toString());
		if (code.equals("CODE_DELETE_ALL_ART")) {
			List<String> journal = program.journal();
			assertEquals("Definisano artikala: 1", journal.get(journal.size() - 2)); // the temporary article, first
			assertEquals("SUCCESS", send(driver, bill("100.00", "150.00", "Mleko 1l")).get("CODE"));
		}
	}

	@Test
	void unknownControlIsRefused() {
		HashMap<String, String> r = send(driver, control("CODE_INFO"));
		assertEquals("ERROR", r.get("CODE"));
		assertEquals("Trazena kontrola nije dostupna na trenutnoj verziji drajvera", r.get("MESSAGE"));
	}

	@Test
	void refusedBillComesBackWithTheReason() {
		HashMap<String, String> r = send(driver, bill("100.00", "100.00", "Mleko 1l"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").matches("\\.<\\d+>Greska sa RAC_\\d+\\.err :greska:Nedovoljno placeno: 200.00 od 248.23</\\d+>"),
				r.get("MESSAGE"));
	}

	@Test
	void renamedArticleIsRefused() {
		send(driver, bill("100.00", "150.00", "Mleko 1l"));
		HashMap<String, String> r = send(driver, bill("100.00", "150.00", "Kafa"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").startsWith("U bazi postoji artikal sa razlicitim nazivom"));
	}

	@Test
	void preBillIsRefused() {
		CashRegisterBill bill = bill("100.00", "150.00", "Mleko 1l");
		bill.setPreBill(true);
		assertEquals("Greska! Ova funkcija jos uvek nije implementirana.", send(driver, bill).get("MESSAGE"));
	}

	@Test
	void socketMode() throws Exception {
		PzDeviceDriver socket;
		try (Hcp server = new Hcp().listen()) {
			socket = driver("", "", "YES");
			HashMap<String, String> r = send(socket, bill("100.00", "150.00", "Mleko 1l"));
			assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
			assertTrue(last(server.journal()).matches("Racun br. 1 iznos 248.23 kusur 1.77"), server.journal().toString());
			r = send(socket, bill("100.00", "100.00", "Mleko 1l"));
			assertEquals("ERROR", r.get("CODE"));
			assertTrue(r.get("MESSAGE").contains("DESCRIPTION=\"Nedovoljno placeno: 200.00 od 248.23\""), r.get("MESSAGE"));
			assertEquals("SUCCESS", send(socket, control("CODE_CLOSE_THE_DAY")).get("CODE"));
			assertTrue(last(server.journal()).startsWith("Dnevni izvestaj br. 1: racuna 1, promet 248.23"));
		}
		HashMap<String, String> r = send(socket, control("CODE_DAILY_INFO"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").startsWith("H|Nije moguce snimiti fajl"));
	}

	@Test
	void setupDialogGivesTheParameters() throws Exception {
		HCPResidentialService service = HCPResidentialService.getInstance();
		PzDeviceDriver other = new PzDeviceDriver();
		CompletableFuture<Boolean> init = CompletableFuture.supplyAsync(() -> other.initDriver(null));
		pressOk();
		assertTrue(init.get(20, TimeUnit.SECONDS));
		HCPResidentialService.setInstance(service);
		assertEquals("c:\\HCP\\FROM_FP\\", other.getParams().get("PARAM1"));
		assertEquals("c:\\HCP\\TO_FP\\", other.getParams().get("PARAM2"));
		assertEquals("NO", other.getParams().get("PARAM3"));
	}

	static PzDeviceDriver driver(String out, String in, String socket) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM1", out);
		params.put("PARAM2", in);
		params.put("PARAM3", socket);
		PzDeviceDriver d = new PzDeviceDriver();
		assertTrue(d.initDriver(params));
		return d;
	}

	static CashRegisterBill bill(String card, String cash, String name) {
		CashRegisterBill bill = new CashRegisterBill();
		bill.addArticle(article("1001", name, 'D', "89.99", "2"));
		bill.addArticle(article("2002", "Hleb", 'G', "45.50", "1.5"));
		bill.setOperaterCode("7");
		bill.setPaidAmountCard(new BigDecimal(card));
		bill.setPaidAmountCash(new BigDecimal(cash));
		bill.setPaidAmountCustomer(new BigDecimal(cash));
		bill.setPaidAmountCheck(new BigDecimal("0.00"));
		return bill;
	}

	static Article article(String code, String name, char tax, String price, String quantity) {
		Article a = new Article();
		a.setSifra(code);
		a.setName(name);
		a.setTaxRate(tax);
		a.setPrice(new BigDecimal(price));
		a.setQuantity(new BigDecimal(quantity));
		return a;
	}

	static CashRegisterControl control(String code) {
		CashRegisterControl c = new CashRegisterControl();
		c.setControlCode(code);
		c.getParameters().put("UP", "Mleko 1l     2*89.99");
		c.getParameters().put("DOWN", "SUMA          248.23");
		c.getParameters().put("DATE1", "2024-01-01");
		c.getParameters().put("DATE2", "2024-01-31");
		return c;
	}

	static HashMap<String, String> send(PzDeviceDriver driver, Object data) {
		DeviceData d = new DeviceData();
		d.setData(data);
		return driver.runDeviceWithData(d);
	}

	static String last(List<String> journal) {
		return journal.isEmpty() ? "" : journal.get(journal.size() - 1);
	}

	static File folder(String name) {
		File f = new File(dir, name);
		f.mkdirs();
		return f;
	}

	/** Clicks OK on the setup dialog once it shows. */
	static void pressOk() throws Exception {
		for (int i = 0; i < 100; i++) {
			for (Window w : Window.getWindows()) {
				AbstractButton ok = w.isShowing() ? find(w) : null;
				if (ok != null) {
					SwingUtilities.invokeAndWait(ok::doClick);
					return;
				}
			}
			Thread.sleep(100);
		}
		fail("no setup dialog");
	}

	static AbstractButton find(Component c) {
		AbstractButton found = c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()) ? (AbstractButton) c : null;
		for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
			found = found != null ? found : find(child);
		}
		return found;
	}
}
