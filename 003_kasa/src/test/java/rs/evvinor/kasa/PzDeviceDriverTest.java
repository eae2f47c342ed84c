/*
 * Runs the HCP-link PzDeviceDriver in its two modes. In file mode, bills and controls are written
 * into TO_FP for an Hcp program, and answers come back through FROM_FP. In socket mode, the driver
 * talks to an Hcp listener. One file-mode driver and program, made in @BeforeAll, are shared by
 * all tests, so the journal and the driver's article database carry over from test to test. Tests
 * that need a known article send the same bill first. Further tests check DataPutter's file
 * encoding and the setup dialog's defaults.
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import rs.evvinor.kasa.putGetEngine.filesystem.DataPutter;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.standin.link.Hcp;

class PzDeviceDriverTest {
	@TempDir
	static File dir;
	static Hcp program;
	static PzDeviceDriver driver;
	/** Display lines and period for the controls that use them. */
	static final String[] PARAMETERS = { "UP", "Mleko 1l     2*89.99", "DOWN", "SUMA          248.23", "DATE1", "2024-01-01", "DATE2",
			"2024-01-31" };

	@BeforeAll
	static void start() throws Exception {
		// TO_FP and FROM_FP are the two folders the Hcp program watches and answers through.
		File toFp = folder(dir, "TO_FP"), fromFp = folder(dir, "FROM_FP");
		program = new Hcp().folders(toFp, fromFp);
		// The driver gets FROM_FP as PARAM1 and TO_FP as PARAM2, the same order as the setup
		// defaults; "NO" selects file mode.
		driver = driver(fromFp.getPath(), toFp.getPath(), "NO");
	}


	@Test
	void billIsPrinted() {
		HashMap<String, String> r = send(driver, bill("100.00", "150.00", "1001", "Mleko 1l"));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		List<String> journal = program.journal();
		// The entry before the receipt line is the article definition count, here 2, and the
		// receipt line itself must carry the total and the change.
		assertEquals("Definisano artikala: 2", journal.get(journal.size() - 2));
		assertTrue(last(journal).matches("Racun br. \\d+ iznos 248.23 kusur 1.77"), journal.toString());
	}

	@ParameterizedTest
	@CsvSource({ "CODE_CLOSE_THE_DAY, Dnevni izvestaj", "CODE_DAILY_INFO, Presek stanja", "CODE_TEST, Stanje kase",
			"CODE_TO_DISPLAY, Displej: [Mleko 1l     2*89.99][SUMA          248.23]",
			"CODE_PERIODICAL, Periodicni izvestaj od 2024-01-01 do 2024-01-31", "CODE_DELETE_ALL_ART, Obrisano artikala" })
	void controlIsCarriedOut(String code, String done) {
		// A bill is sent first in every case, so articles and takings exist before the control
		// runs.
		send(driver, bill("100.00", "150.00", "1001", "Mleko 1l"));
		HashMap<String, String> r = send(driver, control(code, PARAMETERS));
		assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
		assertTrue(last(program.journal()).startsWith(done), program.journal().toString());
		if (code.equals("CODE_DELETE_ALL_ART")) {
			List<String> journal = program.journal();
			assertEquals("Definisano artikala: 1", journal.get(journal.size() - 2)); // the temporary article, first
			// After the delete, the same bill with the same article must still print.
			assertEquals("SUCCESS", send(driver, bill("100.00", "150.00", "1001", "Mleko 1l")).get("CODE"));
		}
	}

	@Test
	void unknownControlIsRefused() {
		// CODE_INFO has no HCP command, so it is refused with the driver's standard text.
		HashMap<String, String> r = send(driver, control("CODE_INFO", PARAMETERS));
		assertEquals("ERROR", r.get("CODE"));
		assertEquals("Trazena kontrola nije dostupna na trenutnoj verziji drajvera", r.get("MESSAGE"));
	}

	@Test
	void refusedBillComesBackWithTheReason() {
		HashMap<String, String> r = send(driver, bill("100.00", "100.00", "1001", "Mleko 1l"));
		assertEquals("ERROR", r.get("CODE"));
		// The message wraps the name of the refused file, RAC_ followed by its number and .err,
		// together with the file's content, in the numbered form the pattern spells out.
		assertTrue(r.get("MESSAGE").matches("\\.<\\d+>Greska sa RAC_\\d+\\.err :greska:Nedovoljno placeno: 200.00 od 248.23</\\d+>"),
				r.get("MESSAGE"));
	}

	@Test
	void renamedArticleIsRefused() {
		send(driver, bill("100.00", "150.00", "1001", "Mleko 1l"));
		// Code 1001 was stored under "Mleko 1l" by the first bill, so the same code with another
		// name is refused.
		HashMap<String, String> r = send(driver, bill("100.00", "150.00", "1001", "Kafa"));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").startsWith("U bazi postoji artikal sa razlicitim nazivom"));
	}

	@Test
	void preBillIsRefused() {
		CashRegisterBill bill = bill("100.00", "150.00", "1001", "Mleko 1l");
		bill.setPreBill(true);
		assertEquals("Greska! Ova funkcija jos uvek nije implementirana.", send(driver, bill).get("MESSAGE"));
	}

	@Test
	void socketMode() throws Exception {
		// socket is declared outside the try, so it can still be used after the listener closes.
		PzDeviceDriver socket;
		try (Hcp server = new Hcp().listen()) {
			// The folders are left empty because "YES" makes the driver use the socket.
			socket = driver("", "", "YES");
			HashMap<String, String> r = send(socket, bill("100.00", "150.00", "1001", "Mleko 1l"));
			assertEquals("SUCCESS", r.get("CODE"), r.get("MESSAGE"));
			assertTrue(last(server.journal()).matches("Racun br. 1 iznos 248.23 kusur 1.77"), server.journal().toString());
			r = send(socket, bill("100.00", "100.00", "1001", "Mleko 1l"));
			assertEquals("ERROR", r.get("CODE"));
			assertTrue(r.get("MESSAGE").contains("DESCRIPTION=\"Nedovoljno placeno: 200.00 od 248.23\""), r.get("MESSAGE"));
			assertEquals("SUCCESS", send(socket, control("CODE_CLOSE_THE_DAY", PARAMETERS)).get("CODE"));
			// The refused bill is not counted: the day report shows one receipt and takings of
			// 248.23.
			assertTrue(last(server.journal()).startsWith("Dnevni izvestaj br. 1: racuna 1, promet 248.23"));
		}
		// Once the listener is closed, a control fails, and the message starts with the H| error
		// text.
		HashMap<String, String> r = send(socket, control("CODE_DAILY_INFO", PARAMETERS));
		assertEquals("ERROR", r.get("CODE"));
		assertTrue(r.get("MESSAGE").startsWith("H|Nije moguce snimiti fajl"));
	}

	@Test
	void billFileIsWrittenInTheUtf8ItsXmlDeclares() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><RACUN><ARTIKAL NAZIV=\"\u010caj \u0161e\u0107er\"/></RACUN>";
		File in = folder(dir, "UTF8_IN");

		// With number 7, the file lands in the in-folder as RAC_7.xml, and its bytes decoded as
		// UTF-8 must equal the XML string exactly.
		new DataPutter().put(folder(dir, "UTF8_WORK").getPath(), "sub", in.getPath(), 7, xml, "BILL_TYPE");

		assertEquals(xml, new String(Files.readAllBytes(new File(in, "RAC_7.xml").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	void setupDialogGivesTheParameters() throws Exception {
		// setUp replaces the HCPResidentialService instance, so the original is saved here and put
		// back after the dialog.
		HCPResidentialService service = HCPResidentialService.getInstance();
		HashMap<String, String> params = setUp(new PzDeviceDriver());
		HCPResidentialService.setInstance(service);
		// The default folder paths end with a backslash.
		assertEquals("c:\\HCP\\FROM_FP\\", params.get("PARAM1"));
		assertEquals("c:\\HCP\\TO_FP\\", params.get("PARAM2"));
		assertEquals("NO", params.get("PARAM3"));
	}

	/**
	 * PARAM1 is the output folder, PARAM2 the input folder and PARAM3 the socket flag ("YES" or
	 * "NO").
	 */
	static PzDeviceDriver driver(String out, String in, String socket) {
		return init(new PzDeviceDriver(), "PARAM1", out, "PARAM2", in, "PARAM3", socket);
	}
}
