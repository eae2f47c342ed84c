/*
 * Runs the cash-register PzDeviceDriver and FP600Driver against a PrinterRig whose printer answers
 * as an FP600, at 57600 baud. Each test starts a fresh rig, sends bills or control codes through
 * rig.send and rig.control, and checks the result with the frames received, the printed paper and
 * the printer's counters. The last two tests drive the setup dialog and the test console through
 * the Screen helpers, and stopRig disposes every window before the rig closes.
 */
package rs.evvinor.kasa.cashregister;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.PrinterRig.DRIVER_END;
import static rs.evvinor.kasa.PrinterRig.article;
import static rs.evvinor.kasa.PrinterRig.assertSuccess;
import static rs.evvinor.kasa.PrinterRig.bill;
import static rs.evvinor.kasa.PrinterRig.twoArticles;
import static rs.evvinor.kasa.PrinterRig.weighedUnderpaid;
import static rs.evvinor.kasa.Screen.later;
import static rs.evvinor.kasa.Screen.click;
import static rs.evvinor.kasa.Screen.edt;
import static rs.evvinor.kasa.Screen.message;
import static rs.evvinor.kasa.Screen.window;

import java.awt.Window;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JTextArea;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.kasa.PrinterRig;
import rs.evvinor.kasa.Screen;
import rs.evvinor.kasa.cashregister.intraster.fp600.FP600Driver;
import rs.evvinor.kasa.cashregister.intraster.fp600.gui.PzSetupPanelFP600;
import rs.evvinor.kasa.cashregister.test.TestPanel;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.DeviceData;

/** The FP600 driver's jobs as the host calls them, its windows, against the printer stand-in answering as an FP600. */
class FP600DriverTest {

	@TempDir
	Path work;
	PrinterRig rig;

	@BeforeEach
	void startRig() throws Exception {
		rig = new PrinterRig();
		// The model is set before the driver starts, so each answer, the startup ones included,
		// comes as from an FP600.
		rig.printer.setModel("FP600");
	}

	@AfterEach
	void stopRig() throws Exception {
		// Windows are disposed before the rig closes, so none is still talking to the printer.
		Screen.disposeAll();
		rig.close();
	}

	/**
	 * Can be called more than once in a test; each call starts a new driver on the same work
	 * folder and port.
	 */
	private PzDeviceDriver start() throws Exception {
		return rig.start(new PzDeviceDriver(), work, "57600");
	}

	@Test
	void startChecksFirmwareDayAndPluTable() throws Exception {
		PzDeviceDriver driver = start();

		// The startup frames must come in exactly this order, with nothing else in between.
		assertEquals(List.of("5A 1", "4C T", "5A 1", "43 ", "6B I", "4C T", "5A 1"), rig.printer.received());
		// The device id comes from the printer's answer during startup, and this driver offers no
		// configuration panel.
		assertEquals("600123", driver.getDeviceId());
		assertNull(driver.getConfPanel());
	}

	@Test
	void fiscalBillSellsWithTheFp600SaleCommand() throws Exception {
		start();
		assertSuccess(rig.send(twoArticles()));

		// The supplier builds the failure message only when the check fails.
		assertTrue(rig.printer.received().containsAll(List.of("34 S+1*2.000", "34 S+2*1.000", "35 P+300.00", "38 ")), rig.printer.received()::toString);
		assertEquals(1, rig.printer.fiscalReceiptCount());
		// Article 2 is stored on the printer as sold in the bill.
		assertEquals("P,2,G,120.50,1.000,120.50,Mleko/kom", rig.printer.article(2));

		// An underpaid bill with a weighed article is refused and leaves no fiscal receipt open.
		assertEquals("ERROR", rig.send(weighedUnderpaid()).get("CODE"));
		assertFalse(rig.printer.isFiscalReceiptOpen());
	}

	@Test
	void preBillPrintsATextReceiptOnly() throws Exception {
		start();
		CashRegisterBill preBill = twoArticles();
		preBill.setPreBill(true);

		assertSuccess(rig.send(preBill));
		// A pre-bill prints PREDRACUN and the article names on a text receipt, opens no fiscal
		// receipt and closes the text receipt when done.
		assertTrue(rig.printer.paper().containsAll(List.of("PREDRACUN", "Hleb", "Mleko")), rig.printer.paper()::toString);
		assertEquals(0, rig.printer.fiscalReceiptCount());
		assertFalse(rig.printer.isTextReceiptOpen());
	}

	@Test
	void zReportClosesTheDay() throws Exception {
		start();
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));
		// The Z report is sent as "45 0" and counted; the X report below is "45 1" and adds no Z
		// report.
		assertTrue(rig.printer.received().contains("45 0"));
		assertEquals(1, rig.printer.zReportCount());
	}

	@Test
	void xReportLeavesTheDayOpen() throws Exception {
		start();
		assertSuccess(rig.control("CODE_DAILY_INFO"));
		assertTrue(rig.printer.received().contains("45 1"));
		assertEquals(0, rig.printer.zReportCount());
	}

	@Test
	void periodicReportCountsTheClosures() throws Exception {
		start();
		// Both period bounds are today, in ddMMyy form, so the period covers the Z report made
		// just before.
		String today = new SimpleDateFormat("ddMMyy").format(new Date());
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));
		HashMap<String, String> periodical = rig.control("CODE_PERIODICAL", "DATE1", today, "DATE2", today);
		assertSuccess(periodical);
		// MESSAGE holds the count of day closures in the period, here the single Z report.
		assertEquals("1", periodical.get("MESSAGE"));
	}

	@Test
	void deleteAllArticlesEmptiesPrinterAndDatabase() throws Exception {
		start();
		assertSuccess(rig.send(bill("0", "100", "0", article("001", "Hleb", "50.00", "2", 'A'))));
		// The second start finds the article written by the first run's bill and must not report
		// the two out of step.
		start();
		assertFalse(rig.printer.paper().contains("Detektovana desinhronizacija!"), "a restart finds printer and database in step");
		// The day is closed before deleting the articles.
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));

		assertSuccess(rig.control("CODE_DELETE_ALL_ART"));
		assertEquals(0, rig.printer.articleCount());
		assertEquals("0;1", rig.control("CODE_INFO_ART").get("MESSAGE"));
	}

	@Test
	void deleteAllArticlesNamesEachErasedArticle() throws Exception {
		start();
		assertSuccess(rig.send(twoArticles()));
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));

		HashMap<String, String> deleted = rig.control("CODE_DELETE_ALL_ART");

		assertSuccess(deleted);
		// MESSAGE names each erased article as the printer held it, each followed by a comma, with
		// quantity and total at 0.
		assertEquals("P,1,A,50.00,0,0.00,Hleb/kom,P,2,G,120.50,0,0.00,Mleko/kom,", deleted.get("MESSAGE"));
	}

	@Test
	void dayIsClosedOnlyWithoutFiscalReceiptsSinceTheZReport() throws Exception {
		// Map.of gives an immutable map, so it is copied into a HashMap for the driver's
		// parameters.
		HashMap<String, String> params = new HashMap<String, String>(Map.of("PORT", DRIVER_END, "BAUD", "57600"));
		FP600Driver driver = new FP600Driver(params, null);
		driver.setDatabasePath(work.toString());
		driver.runDriver();
		try {
			// The day counts as closed before any bill, as open after a fiscal bill, and as closed
			// again after CloseTheDay.
			assertTrue(driver.isDayClosed());
			DeviceData data = new DeviceData();
			data.setData(twoArticles());
			assertSuccess(driver.runWithTheBill(data));
			assertFalse(driver.isDayClosed());
			driver.CloseTheDay();
			assertTrue(driver.isDayClosed());
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			driver.stopDriver();
		}
	}

	@Test
	void setupDialogDetectsThePortAndGivesTheParameters() throws Exception {
		// getParams blocks while the dialog is open, so it runs through later and its map is read
		// from the FutureTask.
		FutureTask<HashMap<String, String>> params = later(() -> PzSetupPanelFP600.getParams((JDialog) null));
		var setup = window("Evvinor FP550 sprega");
		click(setup, "Detektuj!");
		assertEquals("Printer detektovan na portu: " + DRIVER_END, message());
		click(setup, "Podesi");
		assertEquals(Map.of("PORT", DRIVER_END, "BAUD", "57600"), params.get(30, TimeUnit.SECONDS));
	}

	@Test
	void testConsoleStartsTheDriverAndRunsAnXReport() throws Exception {
		try {
			TestPanel.main(new String[0]);
			Window console = window("Fp600 test");
			click(console, "Init");
			message(); // no lib/ext to install the serial library into on Java 9+
			Window setup = window("Evvinor FP550 sprega");
			click(setup, "Detektuj!");
			assertEquals("Printer detektovan na portu: " + DRIVER_END, message());
			click(setup, "Podesi");
			// Polls every 100 ms, up to 30 seconds, until the setup dialog is disposed, which
			// happens once the driver has started.
			for (int i = 0; i < 300 && setup.isDisplayable(); i++)
				Thread.sleep(100);

			click(console, "Presek stanja");
			// An empty task on the event thread returns only after the click's work there is done,
			// so the X report frame can be checked.
			edt(() -> null); // waits until the click has run
			assertTrue(rig.printer.received().contains("45 1"), rig.printer.received()::toString);
			JTextArea infos = edt(() -> Screen.find(console, JTextArea.class,
					a -> a.getBorder() instanceof TitledBorder b && "Infos".equals(b.getTitle())));
			assertFalse(edt(infos::getText).isEmpty(), "the printer's status is not in Infos");
			click(console, "Close port");
			edt(() -> null);
		} finally {
			// Removes the folder the console created, even when the test fails.
			PrinterRig.deleteConsoleFolder();
		}
	}
}
