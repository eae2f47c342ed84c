package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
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

import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.data.DeviceData;
import rs.evvinor.standin.link.Fiscal28;

class PzDeviceDriverTest {
	@TempDir
	static File dir;
	static Fiscal28 program;
	static PzDeviceDriver driver;

	@BeforeAll
	static void start() throws Exception {
		File ct = folder("CT");
		program = new Fiscal28(ct, ct).start();
		driver = driver(ct);
		driver.runDriver();
		Thread.sleep(1000);
		assertEquals("0_1_2 -> 0", last(program.journal()));
	}


	@Test
	void billIsPrinted() {
		HashMap<String, String> r = send(bill("100.00", "150.00"));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		List<String> journal = program.journal();
		assertEquals("RACUN iznos 248.23", journal.get(journal.size() - 2));
	}

	@ParameterizedTest
	@CsvSource({ "CODE_CLOSE_THE_DAY, 3 -> 0", "CODE_DAILY_INFO, 4 -> 0", "CODE_TEST, 0_1_2 -> 0",
			"CODE_PERIODICAL, d_2024-01-01_2024-01-01 -> 0", "CODE_DELETE_ALL_ART, 7 -> 0" })
	void controlIsCarriedOut(String code, String done) {
		HashMap<String, String> r = send(control(code));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		assertEquals(done, last(program.journal()));
	}

	@Test
	void refusedBillComesBackWithTheReason() {
		HashMap<String, String> r = send(bill("100.00", "100.00"));
		assertEquals("ERROR", r.get("CODE"));
		assertEquals(".nemogucnost izvrsenja operacije", r.get("MESSAGE"));
	}

	@Test
	void preBillIsRefused() {
		CashRegisterBill bill = bill("100.00", "150.00");
		bill.setPreBill(true);
		assertEquals("Nije dozvoljeno stampanje predracuna.", send(bill).get("MESSAGE"));
	}

	@Test
	void withoutFiscal28TheStatusSaysItIsNotRunning() throws Exception {
		CTResidentialService service = CTResidentialService.getInstance();
		try {
			PzDeviceDriver alone = driver(folder("alone"));
			alone.runDriver();
			HashMap<String, String> r = alone.runDeviceWithData(data(control("CODE_DAILY_INFO")));
			assertEquals("ERROR", r.get("CODE"));
			assertEquals(".Fiscal28 nije upaljen", r.get("MESSAGE"));
		} finally {
			PzDeviceDriver.instance = driver;
			CTResidentialService.setInstance(service);
		}
	}

	@Test
	void setupDialogGivesTheParameters() throws Exception {
		CTResidentialService service = CTResidentialService.getInstance();
		try {
			PzDeviceDriver other = new PzDeviceDriver();
			CompletableFuture<Boolean> init = CompletableFuture.supplyAsync(() -> other.initDriver(null));
			pressOk();
			assertTrue(init.get(20, TimeUnit.SECONDS));
			assertEquals("c:\\CT\\", other.getParams().get("PARAM1"));
			assertEquals("c:\\CT\\", other.getParams().get("PARAM2"));
			assertEquals("1", other.getParams().get("PORT"));
			assertEquals("1", other.getParams().get("BAUD"));
		} finally {
			PzDeviceDriver.instance = driver;
			CTResidentialService.setInstance(service);
		}
	}

	@Test
	void databaseFunctionsMainRuns() throws Exception {
		File db = new File("c:\\temp\\testBaza\\testBaza.db");
		db.delete();
		DatabaseFunctions.main(new String[0]);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			assertEquals(0, c.createStatement().executeQuery("select count(*) from TESTBAZA").getInt(1));
		}
	}

	static PzDeviceDriver driver(File folder) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM1", folder.getPath());
		params.put("PARAM2", folder.getPath());
		params.put("PORT", "1");
		params.put("BAUD", "2");
		PzDeviceDriver d = new PzDeviceDriver();
		assertTrue(d.initDriver(params));
		return d;
	}

	static CashRegisterBill bill(String card, String cash) {
		CashRegisterBill bill = new CashRegisterBill();
		bill.addArticle(article("1001", "Mleko 1l", 'D', "89.99", "2"));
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
		c.getParameters().put("DATE1", "2024-01-01");
		c.getParameters().put("DATE2", "2024-01-31");
		return c;
	}

	static DeviceData data(Object data) {
		DeviceData d = new DeviceData();
		d.setData(data);
		return d;
	}

	static HashMap<String, String> send(Object data) {
		return driver.runDeviceWithData(data(data));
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
