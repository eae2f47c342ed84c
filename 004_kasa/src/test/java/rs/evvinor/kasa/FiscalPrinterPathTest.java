/*
 * Drives the fiscal printer path from start to finish: an archived invoice is issued, its lines
 * are confirmed and its payment is confirmed, and the test then reads what the printer printed and
 * counted. printerOfTheSettings runs once and writes the driver class, its jars and the serial
 * port into the host's local settings, which the host's CashRegisterHandler reads. The two tests
 * run in the order @Order sets and share the one rig, so each test first reads the printer's
 * receipt count and asserts only the change. Each test clears its own day, so invoices from other
 * runs do not show in its archive.
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.File;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rs.evvinor.kasa.gui.Arhiviranje;
import rs.evvinor.kasa.gui.PzDialogRacunArhiva;
import rs.evvinor.kasa.gui.util.PzArtikalfakturaCheckboxDialog;
import rs.evvinor.msg.device.cashregister.CashRegisterHandler;
import rs.evvinor.swing.fields.PzDoubleField;

/**
 * Fiscalizing an archived invoice on the fiscal printer the settings name: the FP550 driver (005's
 * classes, loaded by the host's CashRegisterHandler) and the printer stand-in on a socat pair.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FiscalPrinterPathTest {

	private static PrinterRig rig;

	@BeforeAll
	static void printerOfTheSettings() throws Exception {
		// The driver's port name is put in front of RXTX's list of serial ports only when a list
		// is already set and does not contain it; an unset property is left unset.
		String ports = System.getProperty("gnu.io.rxtx.SerialPorts");
		rig = new PrinterRig();
		if (ports != null && !ports.contains(PrinterRig.DRIVER_END))
			System.setProperty("gnu.io.rxtx.SerialPorts", PrinterRig.DRIVER_END + File.pathSeparator + ports);
		List<String> jars = new ArrayList<String>();
		jars.add(new File("../005_kasa/target/classes").getAbsolutePath());
		// Besides 005's classes, only the sqlite-jdbc, nrjavaserial and commons-lang jars on the
		// test class path are passed on, picked by name. The pattern needs a hyphen right after
		// the library name, then no slash before the ".jar" ending, as in a name like
		// nrjavaserial-<version>.jar.
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (entry.matches(".*(sqlite-jdbc|nrjavaserial|commons-lang)-[^/]*\\.jar"))
				jars.add(entry);
		PropertiesConfiguration settings = KasaTestHost.get().getLocalMachineUserSettings();
		settings.setProperty(CashRegisterHandler.DRIVER, "rs.evvinor.kasa.PzDeviceDriver");
		settings.setProperty(CashRegisterHandler.JARS, String.join(File.pathSeparator, jars));
		settings.setProperty(CashRegisterHandler.PARAM + "PORT", PrinterRig.DRIVER_END);
		settings.setProperty(CashRegisterHandler.PARAM + "BAUD", "19200");
	}

	@AfterAll
	static void stopPrinter() throws Exception {
		rig.close();
	}

	@AfterEach
	void closeWindows() throws Exception {
		Screen.disposeAll();
	}

	/** The invoice archive for that day, searched; its first invoice is selected. */
	private static Window archive(Date day) throws Exception {
		Window w = KasaFixture.open(PzDialogRacunArhiva.class, "fiskalniPrekoFakture", "FISKALNI PREKO FAKTURA IZ: Maloprodaja", day);
		KasaFixture.click(w, "trazi");
		return w;
	}

	/** "Izdaj račun", confirmed, and the invoice's lines as the line dialog offers them. */
	private static void issueAndConfirmLines(Window archive) throws Exception {
		KasaFixture.click(archive, "stampa");
		Screen.click(Screen.window("Štampanje"), "Da");
		Screen.click(Screen.window(w -> w instanceof PzArtikalfakturaCheckboxDialog), "Potvrdi");
	}

	private static Arhiviranje payment() throws Exception {
		return (Arhiviranje) Screen.window(w -> w instanceof Arhiviranje);
	}

	/**
	 * Each printed line of the invoice gets a STAMPANO parameter, so this count is the number of
	 * lines already on paper.
	 */
	private static long printedLines(int faktura) {
		return ((Number) KasaFixture.value("SELECT count(*) FROM artikalfakturaparameter WHERE iddok = ?1 AND name = 'STAMPANO'", faktura)).longValue();
	}

	@Test
	@Order(1)
	void anInvoicePrintsOnTheFiscalPrinterAndItsPrintedLinesCannotBePrintedAgain() throws Exception {
		Date day = Date.valueOf("2001-02-05");
		KasaFixture.clearDay(day);
		int receipts = rig.printer.fiscalReceiptCount();
		int faktura = KasaFixture.faktura(day, "T7-P", new Object[] { "T7P1", "Sok", 2.0, 60.0 }, new Object[] { "T7P2", "Voda", 1.0, 40.0 });

		Window archive = archive(day);
		issueAndConfirmLines(archive);
		Arhiviranje payment = payment();
		KasaFixture.click(payment, "potvrdi");
		// Waits up to 600 × 100 ms, one minute, for the payment dialog to close after printing. On
		// timeout it simply goes on, and the asserts below fail.
		for (int i = 0; i < 600 && payment.isDisplayable(); i++)
			Thread.sleep(100);

		List<String> paper = rig.printer.paper();
		// Sok 2 × 60 = 120 and Voda 1 × 40 = 40 make 160, all paid in cash, so the change is 0.
		assertTrue(paper.containsAll(List.of("Sok/kom 2.000 x 60.00 = 120.00 d", "GOTOVINA 160.00", "UKUPNO 160.00, POVRACAJ 0.00")), paper::toString);
		assertEquals(receipts + 1, rig.printer.fiscalReceiptCount());
		assertEquals(2, printedLines(faktura));

		// A second issue of the same invoice finds both lines already marked, shows the message
		// and prints no receipt.
		issueAndConfirmLines(archive);
		assertEquals("Nema stavki za stampanje!", Screen.message());
		assertEquals(receipts + 1, rig.printer.fiscalReceiptCount());
	}

	@Test
	@Order(2)
	void aPrinterErrorIsShownAndLeavesTheLinesUnmarked() throws Exception {
		Date day = Date.valueOf("2001-02-07");
		KasaFixture.clearDay(day);
		int receipts = rig.printer.fiscalReceiptCount();
		int faktura = KasaFixture.faktura(day, "T7-Q", new Object[] { "T7P3", "Kafa", 1.005, 1.0 }, new Object[] { "T7P4", "Caj", 1.005, 1.0 });

		issueAndConfirmLines(archive(day));
		Arhiviranje payment = payment();
		// 2.01 in cash covers the lines' exact sum, but not the lines as the printer rounds them
		// (1.01 + 1.01): the driver refuses the bill and opens no receipt
		KasaFixture.edt(() -> ((PzDoubleField) KasaFixture.field(payment, "dfGotovina")).setVal(2.01));
		KasaFixture.click(payment, "potvrdi");

		assertEquals("Greška prilikom štampanja na fiskalnom štampaču.", Screen.message());
		// After the refusal neither line is marked, no receipt is counted and none is left open.
		assertEquals(0, printedLines(faktura));
		assertEquals(receipts, rig.printer.fiscalReceiptCount());
		assertFalse(rig.printer.isFiscalReceiptOpen());
	}
}
