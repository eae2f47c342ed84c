/*
 * Checks the GP100 PzDeviceDriver through a PrinterRig. Each test starts the driver on a fresh rig
 * whose printer is set to the GP100 model, then sends bills or control codes the way the host
 * does. It checks both the driver's result map and what the rig's printer recorded: commands
 * received, printed paper, fiscal receipt count, Z-report count and article count. The rig lives
 * for one test only, and all Screen windows are disposed before it closes. The last test runs the
 * setup dialog on another thread and clicks through it while the printer's model is switched.
 */
package rs.evvinor.cashregister.galeb.gp100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.PrinterRig.DRIVER_END;
import static rs.evvinor.kasa.PrinterRig.article;
import static rs.evvinor.kasa.PrinterRig.assertSuccess;
import static rs.evvinor.kasa.PrinterRig.bill;
import static rs.evvinor.kasa.PrinterRig.twoArticles;
import static rs.evvinor.kasa.PrinterRig.weighedUnderpaid;
import static rs.evvinor.kasa.Screen.later;
import static rs.evvinor.kasa.Screen.click;
import static rs.evvinor.kasa.Screen.message;
import static rs.evvinor.kasa.Screen.window;

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.cashregister.galeb.gp100.gui.PzSetupPanelGP100;
import rs.evvinor.kasa.PrinterRig;
import rs.evvinor.kasa.Screen;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;

/** The GP100 driver's jobs as the host calls them, its windows, against the printer stand-in answering as a Galeb printer. */
class GP100DriverTest {

	/**
	 * JUnit gives each test a new temporary folder, and the driver is started with it as its
	 * working folder, so driver files never carry over from one test to the next.
	 */
	@TempDir
	Path work;
	PrinterRig rig;

	@BeforeEach
	void startRig() throws Exception {
		rig = new PrinterRig();
		// Every test starts from the GP100 model, so the driver's startup checks pass; only the
		// setup dialog test changes it, and only for a while.
		rig.printer.setModel("GP100");
	}

	@AfterEach
	void stopRig() throws Exception {
		// Windows are disposed before the rig closes, so no dialog is still open when its printer
		// goes away.
		Screen.disposeAll();
		rig.close();
	}

	private PzDeviceDriver start() throws Exception {
		// Each call starts a new driver on the same rig and folder at 9600 baud; the article
		// deletion test calls it twice to start over on the same data.
		return rig.start(new PzDeviceDriver(), work, "9600");
	}

	@Test
	void startChecksFirmwareAndPluTableThenBeeps() throws Exception {
		PzDeviceDriver driver = start();

		// The startup commands are compared as a whole list, order included, so any command added,
		// dropped or moved at start fails this test; the expected id is the one the rig's printer
		// reports.
		assertEquals(List.of("5A 1", "4C T", "5A 1", "6B I", "4C T", "5A 1", "50 "), rig.printer.received());
		assertEquals("100123", driver.getDeviceId());
	}

	@Test
	void fiscalBillPaysOnlyWhatIsGiven() throws Exception {
		start();
		assertSuccess(rig.send(twoArticles()));

		List<String> received = rig.printer.received();
		// containsAll checks only that these commands were sent, not their order; the next line
		// checks that no payment line with a zero amount is sent.
		assertTrue(received.containsAll(List.of("3A S+1*2.000", "3A S+2*1.000", "35 P+300.00", "38 ")), received::toString);
		assertFalse(received.contains("35 D+0.00"), received::toString);
		assertEquals(1, rig.printer.fiscalReceiptCount());

		// An underpaid weighed bill must fail and must leave no fiscal receipt open on the
		// printer, so the next bill can still start one.
		assertEquals("ERROR", rig.send(weighedUnderpaid()).get("CODE"));
		assertFalse(rig.printer.isFiscalReceiptOpen());
	}

	@Test
	void preBillPrintsATextReceiptOnly() throws Exception {
		start();
		CashRegisterBill preBill = twoArticles();
		preBill.setPreBill(true);

		assertSuccess(rig.send(preBill));
		// A pre-bill shows up only as printed text lines, and the fiscal receipt count stays at
		// zero.
		assertTrue(rig.printer.paper().containsAll(List.of("PREDRACUN", "Hleb", "Mleko")), rig.printer.paper()::toString);
		assertEquals(0, rig.printer.fiscalReceiptCount());
	}

	@Test
	void zReportClosesTheDay() throws Exception {
		start();
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));
		// Closing the day and the daily info send different commands; only the close raises the
		// printer's Z-report count.
		assertTrue(rig.printer.received().contains("45 0A"));
		assertEquals(1, rig.printer.zReportCount());
	}

	@Test
	void xReportLeavesTheDayOpen() throws Exception {
		start();
		assertSuccess(rig.control("CODE_DAILY_INFO"));
		assertTrue(rig.printer.received().contains("45 1A"));
		assertEquals(0, rig.printer.zReportCount());
	}

	@Test
	void periodicReportCountsTheClosures() throws Exception {
		start();
		// Today in ddMMyy form is both DATE1 and DATE2, so the range covers only the Z report made
		// just before it; MESSAGE "1" is that single closure.
		String today = new SimpleDateFormat("ddMMyy").format(new Date());
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));
		HashMap<String, String> periodical = rig.control("CODE_PERIODICAL", "DATE1", today, "DATE2", today);
		assertSuccess(periodical);
		assertEquals("1", periodical.get("MESSAGE"));
	}

	@Test
	void deleteAllArticlesEmptiesPrinterAndDatabase() throws Exception {
		start();
		assertSuccess(rig.send(bill("0", "100", "0", article("001", "Hleb", "50.00", "2", 'A'))));
		// The second start restarts the driver over the same working folder after a bill; the
		// desync message must not appear on paper.
		start();
		assertFalse(rig.printer.paper().contains("Detektovana desinhronizacija!"), "a restart finds printer and database in step");
		// The day is closed before the delete is sent.
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));

		assertSuccess(rig.control("CODE_DELETE_ALL_ART"));
		assertEquals(0, rig.printer.articleCount());
		// After the delete, both the printer's article count and the driver's own article info
		// must match the empty state.
		assertEquals("0;1", rig.control("CODE_INFO_ART").get("MESSAGE"));
	}

	@Test
	void lastBillNumberFollowsTheFiscalReceipts() throws Exception {
		start();
		assertSuccess(rig.send(twoArticles()));
		assertSuccess(rig.send(bill("0", "50", "0", article("001", "Hleb", "50.00", "1", 'A'))));

		HashMap<String, String> last = rig.control("CODE_LAST_BILL_NO");
		assertSuccess(last);
		// Two fiscal bills were printed, so the last bill number is 2.
		assertEquals("2", last.get("MESSAGE"));
	}

	@Test
	void setupDialogDetectsPortAndBaud() throws Exception {
		// getParams blocks until the dialog closes, so it runs through Screen.later, and its
		// result is read only after "Podesi", with a 60 second limit.
		FutureTask<HashMap<String, String>> params = later(() -> PzSetupPanelGP100.getParams((JDialog) null));
		var setup = window("Evvinor GP100 sprega");
		// With another model's answer, detection must fail; the model is switched back before the
		// second try.
		rig.printer.setModel("FP550"); // another maker's firmware
		click(setup, "Detektuj!");
		assertEquals("Printer nije detektovan", message());
		rig.printer.setModel("GP100");
		click(setup, "Detektuj!");
		assertEquals("Printer detektovan na portu: " + DRIVER_END, message());
		click(setup, "Podesi");
		// The returned map holds the port found by detection, a baud of 115200 and the ERRORS log
		// level.
		assertEquals(Map.of("PORT", DRIVER_END, "BAUD", "115200", "LOG", "ERRORS"), params.get(60, TimeUnit.SECONDS));
	}
}
