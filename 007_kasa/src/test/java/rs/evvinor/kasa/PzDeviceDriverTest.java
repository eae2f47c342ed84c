/*
 * The 007 PzDeviceDriver is run against a Metalink program that exchanges files through two
 * folders, with no serial port involved. One Metalink and one driver, both static, are set up once
 * and shared by all tests in the class. Each test sends a bill or control through DriverCalls and
 * checks the CODE, MESSAGE or INFO of the answer. The parameters the driver needs are PARAM1 and
 * PARAM2, which the setup dialog also supplies.
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.standin.link.DriverCalls.bill;
import static rs.evvinor.standin.link.DriverCalls.control;
import static rs.evvinor.standin.link.DriverCalls.folder;
import static rs.evvinor.standin.link.DriverCalls.init;
import static rs.evvinor.standin.link.DriverCalls.send;
import static rs.evvinor.standin.link.DriverCalls.setUp;

import java.io.File;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.standin.link.Metalink;

class PzDeviceDriverTest {
	@TempDir
	static File dir;
	static Metalink program;
	static PzDeviceDriver driver;

	@BeforeAll
	static void start() {
		// One program and one driver serve every test, so the tests share the folder pair under
		// the static temporary folder.
		program = new Metalink(folder(dir, "To_FP"), folder(dir, "From_Fp"), 10000).start();
		driver = driver(folder(dir, "From_Fp"), folder(dir, "To_FP"));
	}


	@Test
	void billIsPrinted() {
		// The first two amounts add up to 250.00, covering the 248.23 total. The name carries &, <
		// and >, the characters the reply's markup also uses.
		HashMap<String, String> r = send(driver, bill("100.00", "150.00", "1001", "Mleko & kakao <1l>"));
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
		// This driver supports no periodical report and answers with this fixed message.
		HashMap<String, String> r = send(driver, control("CODE_PERIODICAL"));
		assertEquals("ERROR", r.get("CODE"));
		assertEquals("Trazena kontrola nije dostupna na trenutnoj veriji drajvera", r.get("MESSAGE"));
	}

	@Test
	void refusedBillComesBackWithTheReason() {
		// Only 200.00 is paid against 248.23, so the reply carries the shortfall.
		HashMap<String, String> r = send(driver, bill("100.00", "100.00", "1001", "Mleko & kakao <1l>"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").matches("\\.<\\d+>Greska sa ABC_\\d+\\.err :Nedovoljno placeno: 200\\.00 od 248\\.23</\\d+>"),
				r.get("MESSAGE"));
	}

	@Test
	void endOfPaperIsReported() {
		// A second program on its own folder pair, with 5 instead of 10000 as its last argument,
		// makes the bill end in the end-of-paper error. Try-with-resources closes it without
		// touching the shared program.
		try (Metalink shortRoll = new Metalink(folder(dir, "To_FP2"), folder(dir, "From_Fp2"), 5).start()) {
			HashMap<String, String> r = send(driver(folder(dir, "From_Fp2"), folder(dir, "To_FP2")),
					bill("100.00", "150.00", "1001", "Mleko & kakao <1l>"));
			assertEquals("ERROR", r.get("CODE"));
			assertTrue(r.get("MESSAGE").contains(".err :Kraj papira"), r.get("MESSAGE"));
			// The paper notice comes in INFO as well as in MESSAGE.
			assertTrue(r.get("INFO").matches("L\\|;<\\d+>Kraj papira, proverite rolne!</\\d+>"), r.get("INFO"));
		}
	}

	@Test
	void preBillIsRefused() {
		CashRegisterBill bill = bill("100.00", "150.00", "1001", "Mleko & kakao <1l>");
		bill.setPreBill(true);
		assertEquals("Nije dozvoljeno stampanje predracuna.", send(driver, bill).get("MESSAGE"));
	}

	@Test
	void setupDialogGivesTheParameters() throws Exception {
		// setUp runs the driver's setup dialog and returns the parameters it yields, here the
		// defaults.
		HashMap<String, String> params = setUp(new PzDeviceDriver());
		assertEquals("c:\\MetaLINE\\Exch\\Lnk\\From_Fp\\", params.get("PARAM1"));
		assertEquals("c:\\MetaLINE\\Exch\\Lnk\\To_FP\\", params.get("PARAM2"));
	}

	/**
	 * PARAM1 gets the From_Fp folder and PARAM2 the To_FP folder, the same roles as the dialog
	 * defaults checked above.
	 */
	static PzDeviceDriver driver(File out, File in) {
		return init(new PzDeviceDriver(), "PARAM1", out.getPath(), "PARAM2", in.getPath());
	}
}
