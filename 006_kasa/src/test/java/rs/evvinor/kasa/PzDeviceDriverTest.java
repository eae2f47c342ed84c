/*
 * Runs PzDeviceDriver against Fiscal28 from the test link package, which keeps a journal of each
 * job it has carried out. start() starts one Fiscal28 and one driver on the CT folder for the
 * whole class; each test sends a bill or a control code with send and checks the result's CODE and
 * MESSAGE and the journal's last entries. Tests that make another driver or change the service put
 * PzDeviceDriver.instance and CTResidentialService's instance back in finally, so the later tests
 * keep using the shared driver.
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.standin.link.DriverCalls.bill;
import static rs.evvinor.standin.link.DriverCalls.control;
import static rs.evvinor.standin.link.DriverCalls.folder;
import static rs.evvinor.standin.link.DriverCalls.init;
import static rs.evvinor.standin.link.DriverCalls.last;
import static rs.evvinor.standin.link.DriverCalls.send;
import static rs.evvinor.standin.link.DriverCalls.setUp;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.standin.link.Fiscal28;

class PzDeviceDriverTest {
	/**
	 * One folder for the whole class, since it is static; each driver gets its own subfolder
	 * through folder.
	 */
	@TempDir
	static File dir;
	static Fiscal28 program;
	static PzDeviceDriver driver;
	/**
	 * Key and value pairs for the report period; only the CODE_PERIODICAL entry in the journal
	 * shows them.
	 */
	static final String[] PERIOD = { "DATE1", "2024-01-01", "DATE2", "2024-01-31" };

	@BeforeAll
	static void start() throws Exception {
		File ct = folder(dir, "CT");
		program = new Fiscal28(ct, ct).start();
		driver = driver(ct);
		driver.runDriver();
		// Starting the driver already runs a test job, so the journal ends with the same entry as
		// CODE_TEST.
		assertEquals("0_1_2 -> 0", last(program.journal()));
	}


	@ParameterizedTest
	@ValueSource(strings = { "1001", "a00a" }) // a00a's letters give 2002, bread's code
	void billIsPrinted(String code) {
		// Both codes must give the same receipt, so the journal's second-to-last entry is checked
		// for each.
		HashMap<String, String> r = send(driver, bill("100.00", "150.00", code, "Mleko 1l"));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		List<String> journal = program.journal();
		assertEquals("RACUN iznos 248.23", journal.get(journal.size() - 2));
	}

	@ParameterizedTest
	@CsvSource({ "CODE_CLOSE_THE_DAY, 3 -> 0", "CODE_DAILY_INFO, 4 -> 0", "CODE_TEST, 0_1_2 -> 0",
			"CODE_PERIODICAL, d_2024-01-01_2024-01-31 -> 0", "CODE_DELETE_ALL_ART, 7 -> 0" })
	void controlIsCarriedOut(String code, String done) {
		// Each control code must leave its own entry as the journal's last line.
		HashMap<String, String> r = send(driver, control(code, PERIOD));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		assertEquals(done, last(program.journal()));
	}

	@Test
	void refusedBillComesBackWithTheReason() {
		// The same bill with 100.00 in place of 150.00 is refused, and Fiscal28's reason comes
		// back as MESSAGE.
		HashMap<String, String> r = send(driver, bill("100.00", "100.00", "1001", "Mleko 1l"));
		assertEquals("ERROR", r.get("CODE"));
		assertEquals(".nemogucnost izvrsenja operacije", r.get("MESSAGE"));
	}

	@Test
	void preBillIsRefused() {
		CashRegisterBill bill = bill("100.00", "150.00", "1001", "Mleko 1l");
		bill.setPreBill(true);
		assertEquals("Nije dozvoljeno stampanje predracuna.", send(driver, bill).get("MESSAGE"));
	}

	@Test
	void withoutFiscal28TheStatusSaysItIsNotRunning() throws Exception {
		// Keeps the service so it can be put back after this driver replaces it.
		CTResidentialService service = CTResidentialService.getInstance();
		try {
			// No Fiscal28 runs on this folder, so the daily report gets no answer and ends in
			// ERROR.
			PzDeviceDriver alone = driver(folder(dir, "alone"));
			alone.runDriver();
			HashMap<String, String> r = send(alone, control("CODE_DAILY_INFO", PERIOD));
			assertEquals("ERROR", r.get("CODE"));
			assertTrue(r.get("MESSAGE").startsWith("CT Middleware (Fiscal28.jar) ne vraca podatke"), r.get("MESSAGE"));
		} finally {
			PzDeviceDriver.instance = driver;
			CTResidentialService.setInstance(service);
		}
	}

	@Test
	void anAnswerLaterThanTwoSecondsIsAwaited() throws Exception {
		CTResidentialService service = CTResidentialService.getInstance();
		File late = folder(dir, "late");
		try (Fiscal28 slow = new Fiscal28(late, late)) {
			// Fiscal28 starts only 3 seconds later, on another thread, while the driver already
			// waits for its answer; try-with-resources closes it.
			CompletableFuture.runAsync(slow::start, CompletableFuture.delayedExecutor(3, TimeUnit.SECONDS));
			PzDeviceDriver lateDriver = driver(late);
			lateDriver.runDriver();
			HashMap<String, String> r = send(lateDriver, control("CODE_DAILY_INFO", PERIOD));
			assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		} finally {
			PzDeviceDriver.instance = driver;
			CTResidentialService.setInstance(service);
		}
	}

	@Test
	void setupDialogGivesTheParameters() throws Exception {
		CTResidentialService service = CTResidentialService.getInstance();
		try {
			// setUp on a driver without init must return these defaults: both folders c:\CT\, PORT
			// 1 and BAUD 1.
			HashMap<String, String> params = setUp(new PzDeviceDriver());
			assertEquals("c:\\CT\\", params.get("PARAM1"));
			assertEquals("c:\\CT\\", params.get("PARAM2"));
			assertEquals("1", params.get("PORT"));
			assertEquals("1", params.get("BAUD"));
		} finally {
			PzDeviceDriver.instance = driver;
			CTResidentialService.setInstance(service);
		}
	}

	@Test
	void databaseFunctionsMainRuns() throws Exception {
		// The old database file is deleted first, so main creates a new one whose TESTBAZA table
		// is empty.
		File db = new File("c:\\temp\\testBaza\\testBaza.db");
		db.delete();
		DatabaseFunctions.main(new String[0]);
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db.getPath())) {
			assertEquals(0, c.createStatement().executeQuery("select count(*) from TESTBAZA").getInt(1));
		}
	}

	/**
	 * Gives the driver the folder as both PARAM1 and PARAM2, with PORT 1 and BAUD 2.
	 */
	static PzDeviceDriver driver(File folder) {
		return init(new PzDeviceDriver(), "PARAM1", folder.getPath(), "PARAM2", folder.getPath(), "PORT", "1", "BAUD", "2");
	}
}
