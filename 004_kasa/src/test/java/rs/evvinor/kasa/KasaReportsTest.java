/*
 * Checks two reports built from rows that the tests write themselves. Each test clears its day,
 * seeds receipts and invoices through KasaFixture, opens the dialog as the menu does and reads the
 * report's texts. The five amounts after the last "UKUPNO:" are compared with money(), so they
 * must be in the same #,##0.00 format as the report.
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.KasaFixture.money;

import java.awt.Window;
import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.evvinor.kasa.gui.PzDialogRacunArhiva;
import rs.evvinor.kasa.gui.PzDialogTotaliProdaje;

/** The kasa reports, filled from archived receipts and invoices in the database. */
class KasaReportsTest {

	@AfterEach
	void closeWindows() throws Exception {
		Screen.disposeAll();
	}

	@Test
	void salesTotalsSumTheArchivedReceiptsAndInvoicesAndTheDeletedOnesApart() throws Exception {
		KasaTestHost.get();
		Date day = Date.valueOf("2001-02-03");
		KasaFixture.clearDay(day);
		KasaFixture.racun(day, 1, 0, "T7-1", 100, 50, null);
		KasaFixture.racun(day, 1, 1, "T7-2", 30, 0, null);
		// a deleted receipt has no number
		KasaFixture.sql("UPDATE fiskalniracun SET ozndokumenta = NULL WHERE iddok = ?1", KasaFixture.racun(day, -1, 0, "T7-3", 77, 0, null));
		int faktura = KasaFixture.faktura(day, "T7-F", new Object[] { "T7A", "Roba", 4.0, 50.0 });
		// the receipt that fiscalized the invoice counts once, as the invoice's wire transfer
		KasaFixture.racun(day, 1, 0, "T7-4", 200, 0, faktura);

		Window w = KasaFixture.open(PzDialogTotaliProdaje.class, null, "Totali prodaje", day);
		KasaFixture.click(w, "potvrdi");
		List<String> texts = KasaFixture.report("TOTALI PRODAJE U PERIODU OD 03.02.2001 DO 03.02.2001");

		assertTrue(texts.containsAll(List.of("T7-1", "Storno T7-2", "T7-F", "Prodavnica d.o.o.", "Maloprodaja")), texts::toString);
		assertFalse(texts.contains("T7-4"), texts::toString);
		// 70 = 100 − 30, because the reversed receipt is subtracted; 50 is the card part of T7-1;
		// 200 = 4 × 50 is the invoice; 320 is their sum. The invoice's receipt T7-4 adds nothing
		// here, and the deleted 77 stays out.
		assertEquals(List.of(money(70), money(0), money(50), money(200), money(320)), KasaFixture.totals(texts));

		w = KasaFixture.open(PzDialogTotaliProdaje.class, "totaliObrisano", "Totali prodaje - obrisano", day);
		KasaFixture.click(w, "potvrdi");
		texts = KasaFixture.report("TOTALI PRODAJE U PERIODU OD 03.02.2001 DO 03.02.2001");

		// The deleted receipt's missing number must not appear as the text "null".
		assertTrue(!texts.contains("null") && !texts.contains("T7-1"), texts::toString);
		// Only the deleted receipt, 77 in cash, is counted in this report.
		assertEquals(List.of(money(77), money(0), money(0), money(0), money(77)), KasaFixture.totals(texts));
	}

	@Test
	void theArchivePrintsItsListOfReceipts() throws Exception {
		KasaTestHost.get();
		Date day = Date.valueOf("2001-02-04");
		KasaFixture.clearDay(day);
		KasaFixture.racun(day, 1, 0, "T7-5", 120, 0, null);
		KasaFixture.racun(day, 1, 0, "T7-6", 0, 80, null);
		KasaFixture.racun(day, 1, 1, "T7-7", 20, 0, null);

		Window w = KasaFixture.open(PzDialogRacunArhiva.class, "arhiva", "PREGLED IZDATIH RAČUNA MALOPRODAJE U: Maloprodaja", day);
		KasaFixture.click(w, "trazi");
		KasaFixture.click(w, "priprema");
		List<String> texts = KasaFixture.report("PREGLED REGISTROVANIH RAČUNA MALOPRODAJE");

		assertTrue(texts.containsAll(List.of("T7-5", "T7-6", "Storno T7-7", "Od 04.02.2001 do 04.02.2001", "Maloprodaja")), texts::toString);
		// 100 = 120 − 20 after the reversed receipt, 80 in cards, and 180 in all.
		assertEquals(List.of(money(100), money(0), money(80), money(0), money(180)), KasaFixture.totals(texts));
	}
}
