package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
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

import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.data.DeviceData;
import rs.evvinor.standin.link.EiPosLink;
import rs.evvinor.standin.link.Hcp;

class PzDeviceDriverTest {
	@TempDir
	static File dir;
	static File bon, sys, err, archive;
	static EiPosLink program;
	static PzDeviceDriver driver;

	@BeforeAll
	static void start() throws Exception {
		bon = folder("Bon");
		sys = folder("UKasu");
		err = folder("IzKase");
		archive = folder("Arhiva");
		program = new EiPosLink(bon, sys, err, archive).start();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM1", sys.getPath());
		params.put("PARAM2", bon.getPath());
		params.put("PARAM3", err.getPath());
		params.put("PARAM4", "33");
		params.put("PARAM5", archive.getPath());
		driver = new PzDeviceDriver();
		assertTrue(driver.initDriver(params));
		driver.runDriver();
	}


	@Test
	void billIsPrintedAndArchived() {
		HashMap<String, String> r = send(bill("100.00", "150.00", "1001"));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		String[] done = last(program.journal()).split(" ");
		assertEquals("iznos 248.23", done[2] + " " + done[3], program.journal().toString());
		assertTrue(new File(archive, done[1] + ".bon").isFile());
	}

	@ParameterizedTest
	@CsvSource({ "CODE_CLOSE_THE_DAY, DNEVNI IZVESTAJ", "CODE_DAILY_INFO, PRESEK STANJA", "CODE_DELETE_ALL_ART, ARTIKLI OBRISANI",
			"CODE_TEST, TEST KASE" })
	void controlReachesProgram(String code, String done) throws Exception {
		int before = program.journal().size();
		HashMap<String, String> r = send(control(code));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		for (int i = 0; i < 50 && program.journal().size() == before; i++) {
			Thread.sleep(100);
		}
		assertTrue(last(program.journal()).startsWith(done), program.journal().toString());
	}

	@Test
	void controlWithoutCommandFileIsRefused() {
		HashMap<String, String> r = send(control("CODE_PERIODICAL"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").startsWith("Trazena kontrola nije dostupna"));
	}

	@Test
	void refusedBillComesBackWithTheReason() {
		HashMap<String, String> r = send(bill("100.00", "100.00", "1001"));
		assertEquals("ERROR", r.get("CODE"));
		assertEquals("Placeno 200.00 je manje od iznosa racuna 248.23", r.get("MESSAGE"));
	}

	@Test
	void articleCodeLongerThan13FailsTheBill() {
		HashMap<String, String> r = send(bill("100.00", "150.00", "12345678901234"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").contains("duza od 13"));
	}

	@Test
	void preBillIsRefused() {
		CashRegisterBill bill = bill("100.00", "150.00", "1001");
		bill.setPreBill(true);
		HashMap<String, String> r = send(bill);
		assertEquals("ERROR", r.get("CODE"));
		assertEquals("Nije dozvoljeno stampanje predracuna.", r.get("MESSAGE"));
	}

	@Test
	void setupDialogGivesTheParameters() throws Exception {
		PzDeviceDriver other = new PzDeviceDriver();
		CompletableFuture<Boolean> init = CompletableFuture.supplyAsync(() -> other.initDriver(null));
		pressOk();
		assertTrue(init.get(20, TimeUnit.SECONDS));
		PzDeviceDriver.instance = driver;
		assertEquals("c:\\Ipos\\Bon", other.getParams().get("PARAM2"));
		assertEquals("c:\\Ipos\\UKasu", other.getParams().get("PARAM1"));
		assertEquals("c:\\Ipos\\IzKase", other.getParams().get("PARAM3"));
		assertEquals("33", other.getParams().get("PARAM4"));
		assertEquals("c:\\Ipos\\Arhiva", other.getParams().get("PARAM5"));
	}

	@Test
	void clientSendsCommandsToTheSocketProgram() throws Exception {
		try (Hcp hcp = new Hcp().listen()) {
			Client.main(new String[0]);
			SwingUtilities.invokeAndWait(Client.zReport::doClick);
			for (int i = 0; i < 100 && !Client.text.getText().contains("RECEIVED"); i++) {
				Thread.sleep(100);
			}
			assertTrue(Client.text.getText().contains("DESCRIPTION=\"OK\">Dnevni izvestaj br. 1"), Client.text.getText());
		} finally {
			Client.frame.dispose();
		}
	}

	@Test
	void databaseFunctionsMainRuns() {
		new File("c:\\temp\\testBaza\\testBaza.db").delete();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DatabaseFunctions.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("0", printed.toString().trim());
	}

	static CashRegisterBill bill(String card, String cash, String code) {
		CashRegisterBill bill = new CashRegisterBill();
		bill.addArticle(article(code, "Mleko 1l", 'D', "89.99", "2"));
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
		return c;
	}

	static HashMap<String, String> send(Object data) {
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
