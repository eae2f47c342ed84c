/*
 * Runs a PzDeviceDriver against an EiPosLink program that watches four temporary folders: bills,
 * system commands, errors and archive. This checks the driver's file exchange end to end. The
 * folders, program and driver are static and made once in @BeforeAll, so all tests share one
 * driver, and the program's journal grows across them. Tests therefore read only the journal's
 * last entry or wait for it to grow. Other tests cover the setup dialog's defaults, the socket
 * Client against an Hcp listener, and DatabaseFunctions.main.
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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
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
		bon = folder(dir, "Bon");
		sys = folder(dir, "UKasu");
		err = folder(dir, "IzKase");
		archive = folder(dir, "Arhiva");
		program = new EiPosLink(bon, sys, err, archive).start();
		// PARAM1 is the system command folder, PARAM2 the bill folder, PARAM3 the error folder and
		// PARAM5 the archive; PARAM4 is passed as "33", the same value the setup dialog gives.
		driver = init(new PzDeviceDriver(), "PARAM1", sys.getPath(), "PARAM2", bon.getPath(), "PARAM3", err.getPath(), "PARAM4", "33",
				"PARAM5", archive.getPath());
		// runDriver is called once, after init and before any test sends a job.
		driver.runDriver();
	}


	@Test
	void billIsPrintedAndArchived() {
		HashMap<String, String> r = send(driver, bill("100.00", "150.00", "1001", "Mleko 1l"));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		// The last journal entry is split on spaces: element 1 is the bill's number, which is also
		// its archived file name, and elements 2 and 3 are the word and the total.
		String[] done = last(program.journal()).split(" ");
		assertEquals("iznos 248.23", done[2] + " " + done[3], program.journal().toString());
		assertTrue(new File(archive, done[1] + ".bon").isFile());
	}

	@ParameterizedTest
	@CsvSource({ "CODE_CLOSE_THE_DAY, DNEVNI IZVESTAJ", "CODE_DAILY_INFO, PRESEK STANJA", "CODE_DELETE_ALL_ART, ARTIKLI OBRISANI",
			"CODE_TEST, TEST KASE" })
	void controlReachesProgram(String code, String done) throws Exception {
		// The driver reports success before the program acts on the command file, so the test
		// polls the journal up to 50 times at 100 ms, about 5 seconds, for a new entry.
		int before = program.journal().size();
		HashMap<String, String> r = send(driver, control(code));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		for (int i = 0; i < 50 && program.journal().size() == before; i++) {
			Thread.sleep(100);
		}
		assertTrue(last(program.journal()).startsWith(done), program.journal().toString());
	}

	@Test
	void controlWithoutCommandFileIsRefused() {
		// The driver has no command file for CODE_PERIODICAL, so it refuses it.
		HashMap<String, String> r = send(driver, control("CODE_PERIODICAL"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").startsWith("Trazena kontrola nije dostupna"));
	}

	@Test
	void refusedBillComesBackWithTheReason() throws Exception {
		// an earlier bill's answer left in the archive under the number this bill gets
		int taken = Integer.parseInt(Sequencer.getName(PosLink.getInstance().getDatabaseEngine()));
		// The next bill takes the number after the last one, modulo 100000, as five digits: last
		// 42 gives "00043.bon", and last 99999 gives "00000.bon". The file's modified time of 0 is
		// older than the driver's copy of the bill, so DataGetter's time check must skip it, and
		// the .err reason must be returned instead of success.
		File stale = new File(archive, String.format("%05d.bon", (taken + 1) % 100000));
		assertTrue(stale.createNewFile() && stale.setLastModified(0));
		HashMap<String, String> r = send(driver, bill("100.00", "100.00", "1001", "Mleko 1l"));
		assertEquals("ERROR", r.get("CODE"));
		// MESSAGE is the trimmed content of the .err file the program wrote.
		assertEquals("Placeno 200.00 je manje od iznosa racuna 248.23", r.get("MESSAGE"));
	}

	@Test
	void articleCodeLongerThan13FailsTheBill() {
		// The code has 14 digits, one over the limit of 13.
		HashMap<String, String> r = send(driver, bill("100.00", "150.00", "12345678901234", "Mleko 1l"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").contains("duza od 13"));
	}

	@Test
	void preBillIsRefused() {
		CashRegisterBill bill = bill("100.00", "150.00", "1001", "Mleko 1l");
		bill.setPreBill(true);
		HashMap<String, String> r = send(driver, bill);
		assertEquals("ERROR", r.get("CODE"));
		assertEquals("Nije dozvoljeno stampanje predracuna.", r.get("MESSAGE"));
	}

	@Test
	void setupDialogGivesTheParameters() throws Exception {
		HashMap<String, String> params = setUp(new PzDeviceDriver());
		// The setup dialog's driver replaces the static instance, so the shared driver is put back
		// for the other tests.
		PzDeviceDriver.instance = driver;
		// These are the dialog's default folders, not the test's temporary ones.
		assertEquals("c:\\Ipos\\Bon", params.get("PARAM2"));
		assertEquals("c:\\Ipos\\UKasu", params.get("PARAM1"));
		assertEquals("c:\\Ipos\\IzKase", params.get("PARAM3"));
		assertEquals("33", params.get("PARAM4"));
		assertEquals("c:\\Ipos\\Arhiva", params.get("PARAM5"));
	}

	@Test
	void clientSendsCommandsToTheSocketProgram() throws Exception {
		// The Hcp listener is closed by try-with-resources. The zReport click runs on the Swing
		// thread, and the answer is polled for up to 100 times at 100 ms.
		try (Hcp hcp = new Hcp().listen()) {
			Client.main(new String[0]);
			SwingUtilities.invokeAndWait(Client.zReport::doClick);
			for (int i = 0; i < 100 && !Client.text.getText().contains("RECEIVED"); i++) {
				Thread.sleep(100);
			}
			assertTrue(Client.text.getText().contains("DESCRIPTION=\"OK\">Dnevni izvestaj br. 1"), Client.text.getText());
		} finally {
			// The Client frame is disposed even when an assertion fails, so it does not outlive
			// the test.
			Client.frame.dispose();
		}
	}

	@Test
	void databaseFunctionsMainRuns() {
		// The database file is deleted first, so main starts on an empty database and prints 0.
		new File("c:\\temp\\testBaza\\testBaza.db").delete();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			DatabaseFunctions.main(new String[0]);
		} finally {
			// System.out is restored in finally, so an exception in main cannot leave the capture
			// in place for later tests.
			System.setOut(out);
		}
		assertEquals("0", printed.toString().trim());
	}
}
