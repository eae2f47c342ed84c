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
import rs.evvinor.standin.link.Metalink;

class PzDeviceDriverTest {
	@TempDir
	static File dir;
	static Metalink program;
	static PzDeviceDriver driver;

	@BeforeAll
	static void start() {
		program = new Metalink(folder("To_FP"), folder("From_Fp"), 10000).start();
		driver = driver(folder("From_Fp"), folder("To_FP"));
	}


	@Test
	void billIsPrinted() {
		HashMap<String, String> r = send(driver, bill("100.00", "150.00"));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		assertTrue(r.get("MESSAGE").matches("<\\d+><ABC_\\d+\\.ok> :Racun br\\. \\d+ iznos 248\\.23</\\d+>"), r.get("MESSAGE"));
	}

	@ParameterizedTest
	@CsvSource({ "CODE_CLOSE_THE_DAY, Dnevni izvestaj", "CODE_DAILY_INFO, Presek stanja", "CODE_TEST, Test stampaca: OK",
			"CODE_DELETE_ALL_ART, Artikli obrisani" })
	void controlIsCarriedOut(String code, String done) {
		HashMap<String, String> r = send(driver, control(code));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		assertTrue(r.get("MESSAGE").contains("<CMD_"), r.get("MESSAGE"));
		assertTrue(r.get("MESSAGE").contains(".ok> :" + done), r.get("MESSAGE"));
	}

	@Test
	void unknownControlIsRefused() {
		HashMap<String, String> r = send(driver, control("CODE_PERIODICAL"));
		assertEquals("ERROR", r.get("CODE"));
		assertEquals("Trazena kontrola nije dostupna na trenutnoj veriji drajvera", r.get("MESSAGE"));
	}

	@Test
	void refusedBillComesBackWithTheReason() {
		HashMap<String, String> r = send(driver, bill("100.00", "100.00"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").matches("\\.<\\d+>Greska sa ABC_\\d+\\.err :Nedovoljno placeno: 200\\.00 od 248\\.23</\\d+>"),
				r.get("MESSAGE"));
	}

	@Test
	void endOfPaperIsReported() {
		try (Metalink shortRoll = new Metalink(folder("To_FP2"), folder("From_Fp2"), 5).start()) {
			HashMap<String, String> r = send(driver(folder("From_Fp2"), folder("To_FP2")), bill("100.00", "150.00"));
			assertEquals("ERROR", r.get("CODE"));
			assertTrue(r.get("MESSAGE").contains(".err :Kraj papira"), r.get("MESSAGE"));
			assertTrue(r.get("INFO").matches("L\\|;<\\d+>Kraj papira, proverite rolne!</\\d+>"), r.get("INFO"));
		}
	}

	@Test
	void preBillIsRefused() {
		CashRegisterBill bill = bill("100.00", "150.00");
		bill.setPreBill(true);
		assertEquals("Nije dozvoljeno stampanje predracuna.", send(driver, bill).get("MESSAGE"));
	}

	@Test
	void setupDialogGivesTheParameters() throws Exception {
		PzDeviceDriver other = new PzDeviceDriver();
		CompletableFuture<Boolean> init = CompletableFuture.supplyAsync(() -> other.initDriver(null));
		pressOk();
		assertTrue(init.get(20, TimeUnit.SECONDS));
		assertEquals("c:\\MetaLINE\\Exch\\Lnk\\From_Fp\\", other.getParams().get("PARAM1"));
		assertEquals("c:\\MetaLINE\\Exch\\Lnk\\To_FP\\", other.getParams().get("PARAM2"));
	}

	static PzDeviceDriver driver(File out, File in) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("PARAM1", out.getPath());
		params.put("PARAM2", in.getPath());
		PzDeviceDriver d = new PzDeviceDriver();
		assertTrue(d.initDriver(params));
		return d;
	}

	static CashRegisterBill bill(String card, String cash) {
		CashRegisterBill bill = new CashRegisterBill();
		bill.addArticle(article("1001", "Mleko & kakao <1l>", 'D', "89.99", "2"));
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

	static HashMap<String, String> send(PzDeviceDriver driver, Object data) {
		DeviceData d = new DeviceData();
		d.setData(data);
		return driver.runDeviceWithData(d);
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
