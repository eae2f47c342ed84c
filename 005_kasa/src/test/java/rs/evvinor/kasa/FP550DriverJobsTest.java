/*
 * Each test gets a new PrinterRig, closed after it, and starts the FP550 driver through
 * PzDeviceDriver on a fresh temporary working folder. Bills and control codes go in through the
 * rig, as the host sends them. Each test then checks the CODE and MESSAGE of the result map. It
 * also checks what the simulated printer recorded: the commands it received, its paper lines, its
 * article table, and its counts of Z reports and fiscal receipts.
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.PrinterRig.article;
import static rs.evvinor.kasa.PrinterRig.assertSuccess;
import static rs.evvinor.kasa.PrinterRig.bill;
import static rs.evvinor.kasa.PrinterRig.twoArticles;
import static rs.evvinor.kasa.PrinterRig.weighedUnderpaid;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import rs.evvinor.kasa.fsm.CashRegisterFSM;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;

/** The FP550 driver's jobs, through PzDeviceDriver as the host calls it, against the printer stand-in. */
class FP550DriverJobsTest {

	/**
	 * JUnit gives each test its own folder, and PrinterRig.start puts the driver's working folder
	 * under it, so nothing the driver stores there carries over between tests.
	 */
	@TempDir
	Path work;
	PrinterRig rig;

	/**
	 * A new rig per test means a new socat pair and a new printer with empty records, so counts
	 * such as zReportCount start from zero.
	 */
	@BeforeEach
	void startRig() throws Exception {
		rig = new PrinterRig();
	}

	@AfterEach
	void stopRig() throws Exception {
		rig.close();
	}

	@Test
	void startDiagnosesChecksFirmwareAndPluTableThenBeeps() throws Exception {
		PzDeviceDriver driver = rig.start(work);

		// The list is compared whole and in order, so any extra, missing or reordered startup
		// command fails the test; the last entry is the one the refused-start test treats as the
		// beep.
		assertEquals(List.of("5A 1", "4C T", "5A 1", "6B I", "4C T", "5A 1", "50 "), rig.printer.received());
		assertEquals("550123", driver.getDeviceId());
		// Starting alone must not close the day.
		assertEquals(0, rig.printer.zReportCount());
	}

	@Test
	void startRefusesAPrinterWithOtherFirmware() throws Exception {
		// The identity reports firmware 3.00SR, while CODE_INFO on the default printer shows
		// 1.50SR; start must throw and name the firmware it found.
		rig.printer.setIdentity("3.00SR 01JAN20 1200,7C3A,00000000,0,IB550123,FP550123");

		Exception e = assertThrows(Exception.class, () -> rig.start(work));
		assertTrue(e.getMessage().contains("3.00SR"), e.getMessage());
		assertFalse(rig.printer.received().contains("50 "), "no beep after a refused start");
	}

	@Test
	void restartKeepsTheArticlesAndOnlyAnUnknownPluTableResynchronizes() throws Exception {
		// Starting again on the same working folder "first" finds the printer's two articles
		// known, so nothing is reset: no Z report, and both articles stay.
		rig.start(work.resolve("first"));
		assertSuccess(rig.send(twoArticles()));
		rig.start(work.resolve("first"));
		assertEquals(0, rig.printer.zReportCount());
		assertEquals(2, rig.printer.articleCount());

		// A fresh working folder "second" has no record of the two articles on the printer. The
		// driver then closes the day, leaving one Z report, empties the article table and prints
		// the desynchronization notice.
		rig.start(work.resolve("second"));

		assertEquals(1, rig.printer.zReportCount());
		assertEquals(0, rig.printer.articleCount());
		assertTrue(rig.printer.paper().contains("Detektovana desinhronizacija"));
		// The second number is one more than the first in every case shown: "0;1" with no
		// articles, "1;2" after one and "2;3" after two.
		assertEquals("0;1", rig.control("CODE_INFO_ART").get("MESSAGE"));
	}

	@Test
	void fiscalBillProgramsNewArticlesAndPaysByCardCashAndCheque() throws Exception {
		rig.start(work);
		// Paid 100 + 100 + 100 = 300 against 2 x 50.00 + 1.5 x 120.50 = 100.00 + 180.75 = 280.75,
		// so the change is 300 - 280.75 = 19.25, as the paper check below expects.
		CashRegisterBill first = bill("100", "100", "100", article("001", "Hleb", "50.00", "2", 'A'), article("002", "Mleko", "120.50", "1.5", 'G'));
		first.setBillIdString("R-17");

		HashMap<String, String> result = rig.send(first);

		assertSuccess(result);
		assertEquals("1,1", result.get("MESSAGE"));
		// Each article record is written out with its quantity to three decimals and its turnover,
		// e.g. 2 x 50.00 = 100.00.
		assertEquals("P,1,A,50.00,2.000,100.00,Hleb/kom", rig.printer.article(1));
		assertEquals("P,2,G,120.50,1.500,180.75,Mleko/kom", rig.printer.article(2));
		assertEquals("2;3", rig.control("CODE_INFO_ART").get("MESSAGE"));
		List<String> paper = rig.printer.paper();
		assertTrue(paper.containsAll(List.of("KARTICA 100.00", "GOTOVINA 100.00", "CEK 100.00", "UKUPNO 280.75, POVRACAJ 19.25", "R-17")), paper::toString);
		// Paying must also close the fiscal receipt.
		assertFalse(rig.printer.isFiscalReceiptOpen());

		// The same article code again, at a new price: the driver finds its PLU and reprices it.
		HashMap<String, String> second = rig.send(bill("0", "55", "0", article("001", "Hleb", "55.00", "1", 'A')));

		assertSuccess(second);
		assertEquals("2,2", second.get("MESSAGE"));
		// Code "001" maps back to PLU 1. The price becomes 55.00, and the counters add up:
		// quantity 2 + 1 = 3 and turnover 100.00 + 55.00 = 155.00.
		assertEquals("P,1,A,55.00,3.000,155.00,Hleb/kom", rig.printer.article(1));
		// No third article is programmed for the repeated code.
		assertEquals(2, rig.printer.articleCount());
	}

	@Test
	void preBillPrintsATextReceiptOnly() throws Exception {
		rig.start(work);
		CashRegisterBill preBill = bill("0", "0", "0", article("001", "Hleb", "50.00", "2", 'A'), article("002", "Mleko", "120.50", "1", 'G'));
		preBill.setPreBill(true);

		assertSuccess(rig.send(preBill));

		List<String> paper = rig.printer.paper();
		// The total is 2 x 50.00 + 1 x 120.50 = 220.50, printed right-aligned on a text receipt
		// with the notice that it is not fiscal.
		assertTrue(paper.containsAll(List.of("Ovo nije fiskalni racun!", "PREDRACUN", "Hleb", "Mleko", "                  Total:220.50")), paper::toString);
		// A pre-bill programs no articles and opens no fiscal receipt.
		assertEquals(0, rig.printer.fiscalReceiptCount());
		assertEquals(0, rig.printer.articleCount());
		assertFalse(rig.printer.isTextReceiptOpen());
	}

	@Test
	void controlsReachThePrinter() throws Exception {
		rig.start(work);
		// Today in ddMMyy, the form the driver sends. It serves as both ends of the periodical
		// range and is checked among the received commands below.
		String today = new SimpleDateFormat("ddMMyy").format(new Date());

		assertSuccess(rig.control("CODE_DAILY_INFO"));
		// CODE_DAILY_INFO must not count as a closure; CODE_CLOSE_THE_DAY right after it adds
		// exactly one.
		assertEquals(0, rig.printer.zReportCount());
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));
		assertEquals(1, rig.printer.zReportCount());
		HashMap<String, String> periodical = rig.control("CODE_PERIODICAL", "DATE1", today, "DATE2", today);
		assertSuccess(periodical);
		// The periodical report over today counts the one closure made just above.
		assertEquals("1", periodical.get("MESSAGE"), "closures in the period");
		assertSuccess(rig.control("CODE_DIAGNOSE"));
		assertTrue(rig.control("CODE_INFO").get("MESSAGE").contains("Verzija firmware-a:1.50SR"));
		assertSuccess(rig.control("CODE_TEST", "USER", "pera"));
		assertSuccess(rig.control("CODE_TO_DISPLAY", "UP", "Dobar dan", "DOWN", "Kasa 1"));
		assertEquals(List.of("Dobar dan", "Kasa 1"), List.of(rig.printer.display()));
		// The "#crlf" marker splits the text, so "Dodjite opet" reaches the paper as its own line.
		assertSuccess(rig.control("CODE_PRINT_TEXT", "TEXT", "Hvala na poseti#crlfDodjite opet"));
		assertEquals("0;1", rig.control("CODE_INFO_ART").get("MESSAGE"));
		// The day was closed above, so deleting all articles is allowed here, unlike in the test
		// below.
		assertSuccess(rig.control("CODE_DELETE_ALL_ART"));

		List<String> received = rig.printer.received();
		assertTrue(received.containsAll(List.of("45 1A", "45 0A", "4F " + today + "," + today, "47 ")), received::toString);
		List<String> paper = rig.printer.paper();
		assertTrue(paper.containsAll(List.of("Ovo je test printera", "pera", "Dodjite opet")), paper::toString);
		assertFalse(rig.printer.isTextReceiptOpen());
	}

	@Test
	void deleteAllArticlesNeedsTheDayClosed() throws Exception {
		rig.start(work);
		assertSuccess(rig.send(bill("0", "100", "0", article("001", "Hleb", "50.00", "2", 'A'))));

		// A bill was sold and the day is still open, so the driver refuses the deletion.
		HashMap<String, String> refused = rig.control("CODE_DELETE_ALL_ART");
		assertEquals("ERROR", refused.get("CODE"));
		assertEquals("1;2", rig.control("CODE_INFO_ART").get("MESSAGE"), "database and printer both keep the articles");

		// Once the day is closed, the same deletion succeeds and the table reads as empty.
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));
		assertSuccess(rig.control("CODE_DELETE_ALL_ART"));
		assertEquals("0;1", rig.control("CODE_INFO_ART").get("MESSAGE"));
	}

	@Test
	void deleteAllArticlesNamesEachErasedArticle() throws Exception {
		rig.start(work);
		assertSuccess(rig.send(twoArticles()));
		assertSuccess(rig.control("CODE_CLOSE_THE_DAY"));

		HashMap<String, String> deleted = rig.control("CODE_DELETE_ALL_ART");

		assertSuccess(deleted);
		// Each erased record is followed by a comma. Quantity and turnover read 0 and 0.00,
		// because the day was closed before the deletion.
		assertEquals("P,1,A,50.00,0,0.00,Hleb/kom,P,2,G,120.50,0,0.00,Mleko/kom,", deleted.get("MESSAGE"));
	}

	@Test
	void aBillBuiltArticleByArticleIsPrinted() throws Exception {
		// The driver field exposes the FP550Driver, so the bill can be built by direct calls
		// instead of through a CashRegisterBill.
		FP550Driver driver = rig.start(work).driver;

		driver.NewBill();
		driver.AddArticle(null, "Hleb", new BigDecimal("50.00"), new BigDecimal("2"), "001", 'A', "kom");
		driver.AddArticle(null, "Mleko", new BigDecimal("120.50"), new BigDecimal("1"), "002", 'G', "kom");

		// With payments of zero, 300 and zero, the change is 300 - 220.50 = 79.50, which the paper
		// check expects.
		assertEquals(List.of("1,1"), driver.PrintBill("1", "1", "0000", BigDecimal.ZERO, new BigDecimal("300"), BigDecimal.ZERO));
		assertTrue(rig.printer.paper().containsAll(List.of("Hleb/kom 2.000 x 50.00 = 100.00 A", "Mleko/kom 1.000 x 120.50 = 120.50 G", "UKUPNO 220.50, POVRACAJ 79.50")), rig.printer.paper()::toString);
		assertEquals(1, rig.printer.fiscalReceiptCount());
	}

	@Test
	void stopDuringACommandAnswersTheCallerAndEndsTheDriverThread() throws Exception {
		FP550Driver driver = rig.start(work).driver;
		// Once the printer end is closed, nothing answers on the driver's port, so PrintDiagnose
		// blocks waiting for a reply.
		rig.printer.close(); // a silent printer: the command waits in the receive step
		// The blocking call runs on its own thread. Its exception message becomes the task's
		// result, so the test can read what the caller was told.
		FutureTask<String> diagnose = new FutureTask<String>(() -> {
			try {
				driver.PrintDiagnose();
				return "answered";
			} catch (Exception e) {
				return e.getMessage();
			}
		});
		new Thread(diagnose).start();
		// This gives the command time to be waiting before stop arrives.
		Thread.sleep(500);

		// Stopping must release the waiting caller with the no-answer error within the 10 seconds
		// allowed below.
		rig.stopDriver();

		String answer = diagnose.get(10, TimeUnit.SECONDS);
		assertTrue(answer.contains("Printer ne vraca odgovor"), answer);
		// The driver's static CashRegisterFSM thread must end after stopDriver.
		CashRegisterFSM.automate.join(10000);
		assertFalse(CashRegisterFSM.automate.isAlive(), "the driver thread still runs after stop");
	}

	@Test
	void billsTheDriverMustRefuseLeaveNoReceiptOpen() throws Exception {
		rig.start(work);
		// One bill has a zero-priced article and the other a tax group 'X', which no other test
		// uses. Both must be refused without programming an article or leaving a receipt open.
		CashRegisterBill zeroPrice = bill("0", "100", "0", article("001", "Hleb", "50.00", "1", 'A'), article("003", "Poklon", "0", "1", 'A'));
		CashRegisterBill unknownTax = bill("0", "100", "0", article("001", "Hleb", "50.00", "1", 'X'));

		for (CashRegisterBill refused : List.of(zeroPrice, unknownTax)) {
			HashMap<String, String> result = rig.send(refused);
			assertEquals("ERROR", result.get("CODE"), () -> String.valueOf(result));
			assertFalse(rig.printer.isFiscalReceiptOpen());
		}
		assertEquals(0, rig.printer.articleCount());
		assertNull(rig.printer.article(1));
		assertEquals(0, rig.printer.fiscalReceiptCount());

		// A valid bill right after the refusals prints normally, so the refusals left the printer
		// usable.
		assertSuccess(rig.send(bill("0", "50", "0", article("001", "Hleb", "50.00", "1", 'A'))));
		assertEquals(1, rig.printer.fiscalReceiptCount());

		// Each line is 0.5 x 0.33 = 0.165; per the helper's comment the printer rounds each line,
		// so 0.34 is due against 0.33 paid, and the bill must be refused with no receipt open.
		assertEquals("ERROR", rig.send(weighedUnderpaid()).get("CODE"));
		assertFalse(rig.printer.isFiscalReceiptOpen());
	}

	@Test
	void aPrinterRefusalComesBackAsError() throws Exception {
		rig.start(work);

		// The printer refuses this range, and its error code must reach MESSAGE in the form
		// [code=0x0017] with no periodical report printed.
		HashMap<String, String> result = rig.control("CODE_PERIODICAL", "DATE1", "310224", "DATE2", "010324");

		assertEquals("ERROR", result.get("CODE"));
		assertTrue(result.get("MESSAGE").contains("[code=0x0017]"), result.get("MESSAGE"));
		assertFalse(rig.printer.paper().stream().anyMatch(line -> line.startsWith("PERIODICNI")));
	}
}
