/*
 * Runs each L-PFR job through the part's own dialogs: buttons are clicked through the event queue,
 * private fields are set on the event thread, and the test then checks the database rows and the
 * L-PFR's counter. setUp starts the L-PFR it shares with LpfrFiscalJobsTest and writes the two
 * articles and the buyer that every test uses; tearDown stops it. Each test reads the counter
 * before its job, so the difference counts what that job sent, and iddok values above a saved
 * maximum pick out the rows the job added. Tests that change parameters, stock or files write the
 * old values back in finally blocks.
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.KasaFixture.click;
import static rs.evvinor.kasa.KasaFixture.command;
import static rs.evvinor.kasa.KasaFixture.edt;
import static rs.evvinor.kasa.KasaFixture.field;
import static rs.evvinor.kasa.KasaFixture.sql;
import static rs.evvinor.kasa.KasaFixture.value;
import static rs.evvinor.kasa.LpfrFiscalJobsTest.*;

import java.awt.Component;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.kasa.display.Display;
import rs.evvinor.kasa.gui.Administracija;
import rs.evvinor.kasa.gui.Arhiviranje;
import rs.evvinor.kasa.gui.ArhiviranjeNew;
import rs.evvinor.kasa.gui.IzborKomitenta;
import rs.evvinor.kasa.gui.Kolicina;
import rs.evvinor.kasa.gui.PzDialogIzradaMaloprodajnogRacunaNew;
import rs.evvinor.kasa.gui.PzDialogKonacniRacun;
import rs.evvinor.kasa.gui.PzDialogRacunArhiva;
import rs.evvinor.kasa.gui.PzDialogStorno;
import rs.evvinor.kasa.gui.administracija.EksterniDisplej;
import rs.evvinor.kasa.gui.util.PzArtikalfakturaCheckboxDialog;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.swing.PzBusyPainterUI;
import rs.evvinor.swing.PzComboBox;
import rs.evvinor.swing.PzManageableTable;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.fields.PzDoubleField;

/**
 * The L-PFR jobs LpfrFiscalJobsTest leaves out: the final invoice that closes advances, the archive's
 * proforma issue, storno of chosen lines and deleted receipts, the amount of the invoice lines chosen for
 * the fiscal printer, the external display settings, and a
 * refund refused without its reference; through the part's own screens, against the L-PFR stand-in.
 */
@Timeout(120)
class LpfrArchiveJobsTest {
	/**
	 * NUMBER matches an L-PFR invoice number: two groups of eight capital letters or digits, then
	 * a counter, for example AB12CD34-EF56GH78-9.
	 */
	static final String A = "L6RA", B = "L6RB", NUMBER = "[A-Z0-9]{8}-[A-Z0-9]{8}-\\d+";
	/**
	 * Partner code of the buyer that advance and final invoices are issued to; chooseBuyer picks
	 * this buyer.
	 */
	static final int BUYER = 9611;

	@BeforeAll
	static void setUp() throws Exception {
		LpfrFiscalJobsTest.start();
		// A costs 100 with label T1 and B costs 50 with label T2. The storno test's refund of 100
		// depends on A's price.
		article(A, "Hleb arhiva", null, "kom", "T1", 100.0);
		article(B, "Mleko arhiva", null, "l", "T2", 50.0);
		// ON CONFLICT keeps a rerun from failing on the partner row an earlier run left behind.
		sql("INSERT INTO komitent (sfrkomitent, naziv, adresa, grad, pib, matbroj, tip) VALUES (?1, 'Kupac avansa L6', 'Treca 3', 'Nis', '106000011', '96000011', 0)"
				+ " ON CONFLICT DO NOTHING", BUYER);
		// advances a broken earlier run left open would be offered again
		sql("UPDATE fiskalniracun SET stornoiznos = iznos WHERE sfrkomitent = ?1 AND podtip = 'Advance-Sale'", BUYER);
	}

	@AfterAll
	static void tearDown() {
		LpfrFiscalJobsTest.stop();
	}

	@AfterEach
	void closeWindows() throws Exception {
		Screen.disposeAll();
	}

	/**
	 * Reads the first column as a number. A query that finds no row makes value return null, and
	 * this method then throws NullPointerException.
	 */
	static int number(String sql, Object... values) {
		return ((Number) value(sql, values)).intValue();
	}

	/**
	 * Polls up to 100 times, 100 ms apart, for about ten seconds in all, then checks once more and
	 * names the open windows on failure.
	 */
	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 100 && !done.call(); i++) {
			Thread.sleep(100);
		}
		assertTrue(done.call(), "showing: " + describeWindows());
	}

	/** Picks the buyer in the part's partner dialog, as its code field's lookup does. */
	static void chooseBuyer() throws Exception {
		IzborKomitenta izbor = await(IzborKomitenta.class);
		Komitent k = PzEntityManager.find(Komitent.class, BUYER);
		edt(() -> izbor.setEntity(k, null));
		click(izbor, command("potvrdi"));
		awaitClosed(izbor);
	}

	/** Issues the screen's open receipt as the given type, paid in cash. */
	static int issue(PzDialogIzradaMaloprodajnogRacunaNew screen, InvoiceTransaction type) throws Exception {
		// The id is read before issuing, while the screen still holds this receipt.
		int id = openReceiptId(screen);
		click(screen, command("ArhivaStampa"));
		ArhiviranjeNew pay = await(ArhiviranjeNew.class);
		// The type is chosen directly in the payment dialog's combo box rather than with the
		// user's keys.
		edt(() -> ((JComboBox<?>) field(pay, "cbTip")).setSelectedItem(type));
		click(pay, command("potvrdi"));
		// Advance types ask for a buyer before the payment dialog closes.
		if (InvoiceTransaction.isAdvance(type)) {
			chooseBuyer();
		}
		awaitClosed(pay);
		return id;
	}

	/** In the final receipt's dialog, checks the advance and issues the receipt. */
	static PzDialogKonacniRacun closeWithAdvance(int advance) throws Exception {
		PzDialogKonacniRacun konacni = await(PzDialogKonacniRacun.class);
		edt(() -> {
			PzTable advances = field(konacni, "tblTabela");
			for (int i = 0; i < advances.getModel().getRowCount(); i++) {
				// Rows are matched by iddok rather than by position, since the buyer may have
				// other open advances, such as the one the stock test leaves open.
				if (((Fiskalniracun) advances.getEntity(i)).getIdDok() == advance) {
					advances.setRowChecked(i, true);
				}
			}
		});
		click(konacni, command("preuzmi"));
		return konacni;
	}

	/** Runs the steps with stock checks enforced in unit 01 and article A allocated beyond its stock; both are restored after. */
	static void shortOfStock(KasaFixture.Action steps) throws Exception {
		// Both old values are read before the change, and the finally block writes them back even
		// when a step fails.
		Object minus = value("SELECT minuskolicine FROM radnajedinica WHERE oznrj = '01' AND oznogranak = '01'");
		double aloc = stock("alockolicina", A);
		sql("UPDATE radnajedinica SET minuskolicine = 'ZABRANJEN' WHERE oznrj = '01' AND oznogranak = '01'");
		// Allocated stock is set ten above the quantity held, so even one unit of A is short,
		// which the SHORT + A message then shows.
		sql("UPDATE stanje SET alockolicina = kolicina + 10 WHERE sfrproizvod = ?1 AND oznrj = '01'", A);
		try {
			steps.run();
		} finally {
			sql("UPDATE radnajedinica SET minuskolicine = ?1 WHERE oznrj = '01' AND oznogranak = '01'", minus);
			sql("UPDATE stanje SET alockolicina = ?1 WHERE sfrproizvod = ?2 AND oznrj = '01'", aloc, A);
		}
	}

	/**
	 * The message starts with this text and ends with the article's code, as SHORT + A shows.
	 */
	static final String SHORT = "Nema dovoljno raspolo\u017eive koli\u010dine artikla ";

	@Test
	void finalInvoiceShortOfStockRefundsNoAdvance() throws Exception {
		shortOfStock(() -> {
			PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
			addLine(screen, A, 1);
			// signed is read after the advance is issued, so only sends made for the final invoice
			// would raise the counter.
			int advance = issue(screen, InvoiceTransaction.ADVANCE_SALE), signed = lpfr.getCounter();
			addLine(screen, A, 1);
			click(screen, command("konacniracun"));
			chooseBuyer();
			closeWithAdvance(advance);
			message(SHORT + A);
			assertEquals(signed, lpfr.getCounter(), "no refund is sent");
			// The advance is still open: its issued amount is greater than the amount reversed.
			assertTrue(((BigDecimal) value("SELECT iznos - stornoiznos FROM fiskalniracun WHERE iddok = ?1", advance)).signum() > 0);
		});
	}

	@Test
	void receiptWithoutTheTillShortOfStockIsNotArchived() throws Exception {
		shortOfStock(() -> {
			PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
			addLine(screen, A, 1);
			int id = openReceiptId(screen);
			screen.getSession().putParameter("bez_kase", true);
			click(screen, command("ArhivaStampa"));
			ArhiviranjeNew pay = await(ArhiviranjeNew.class);
			click(pay, command("potvrdi"));
			message(SHORT + A);
			PzBusyPainterUI layer = field(pay, "layerUI");
			// The dialog is checked only after its busy layer unlocks, so the check does not catch
			// the dialog while it is still working.
			until(() -> !Screen.edt(layer::isLocked));
			assertTrue(Screen.edt(pay::isShowing));
			// arhiviran 0 means the receipt is neither issued (1) nor deleted (-1).
			assertEquals(0, number("SELECT arhiviran FROM fiskalniracun WHERE iddok = ?1", id));
		});
	}

	@Test
	void paymentFieldsTakeTheConfiguredFocusOrder() throws Exception {
		// The old value is null when the row is absent. restoreParameter gives the value back, or
		// removes the row if the test added it.
		String before = (String) value("SELECT value FROM parameter WHERE name = 'KASA_ARHIVA_FOCUS'");
		// The parameter lists field names, separated by a space, in the order focus should take
		// them.
		sql("INSERT INTO parameter (name, value) VALUES ('KASA_ARHIVA_FOCUS', ?1) ON CONFLICT (name) DO UPDATE SET value = ?1",
				"dfPlatneKartice dfPrimljeno");
		try {
			PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
			addLine(screen, A, 1);
			click(screen, command("ArhivaStampa"));
			ArhiviranjeNew pay = await(ArhiviranjeNew.class);
			List<String> order = Screen.edt(() -> {
				JPanel p = field(pay, "pnlDesno");
				Component first = p.getFocusTraversalPolicy().getFirstComponent(p);
				// Only the first component and the one after it are compared.
				return Arrays.asList(first.getName(), p.getFocusTraversalPolicy().getComponentAfter(p, first).getName());
			});
			assertEquals(List.of("dfPlatneKartice", "dfPrimljeno"), order);
		} finally {
			KasaFixture.restoreParameter("KASA_ARHIVA_FOCUS", before);
		}
	}

	@Test
	void finalInvoiceRefundsTheChosenAdvanceAndClosesIt() throws Exception {
		PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
		addLine(screen, A, 1);
		int advance = issue(screen, InvoiceTransaction.ADVANCE_SALE);
		String advanceNumber = (String) value("SELECT lpfrbroj FROM fiskalniracun WHERE iddok = ?1 AND podtip = 'Advance-Sale'", advance);
		assertTrue(advanceNumber.matches(NUMBER), advanceNumber);
		// last is the highest receipt id at this point, so the rows this job adds are those with a
		// greater iddok.
		int signed = lpfr.getCounter(), last = number("SELECT max(iddok) FROM fiskalniracun");

		addLine(screen, A, 1);
		int id = openReceiptId(screen);
		click(screen, command("konacniracun"));
		chooseBuyer();
		PzDialogKonacniRacun konacni = closeWithAdvance(advance);
		awaitClosed(konacni);

		// Two sends: the refund of the advance and the final receipt.
		assertEquals(signed + 2, lpfr.getCounter());
		// iznos − stornoiznos of zero means the advance is fully closed.
		assertEquals(0, ((BigDecimal) value("SELECT iznos - stornoiznos FROM fiskalniracun WHERE iddok = ?1", advance)).signum());
		// The refund refers to the advance by its L-PFR number.
		assertEquals(1, number("SELECT count(*) FROM fiskalniracun WHERE iddok > ?1 AND podtip = 'Advance-Refund' AND refbroj = ?2", last, advanceNumber));
		String broj = (String) value("SELECT lpfrbroj FROM fiskalniracun WHERE iddok = ?1 AND arhiviran = 1 AND podtip = 'Normal-Sale'", id);
		assertTrue(broj.matches(NUMBER), broj);
		// The final receipt also leaves an invoice, marked with the receipt's L-PFR number and
		// made out to the buyer.
		assertEquals(BUYER, number("SELECT sfrkomitent FROM faktura WHERE ozndokumenta = ?1 AND tip = 'FAKTURA'", broj));
	}

	@Test
	void proformaFromTheArchiveIsIssuedAsAReceiptReferringToIt() throws Exception {
		PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
		addLine(screen, A, 1);
		int proforma = issue(screen, InvoiceTransaction.PROFORMA_SALE);
		String proformaNumber = (String) value("SELECT lpfrbroj FROM fiskalniracun WHERE iddok = ?1 AND podtip = 'Proforma-Sale'", proforma);
		PzDialogRacunArhiva arhiva = openArchive("arhiva");
		select(arhiva, InvoiceTransaction.PROFORMA_SALE, proformaNumber, proforma);
		// Read just before the click, so the count and the iddok bound cover only the receipt made
		// from the proforma.
		int signed = lpfr.getCounter(), last = number("SELECT max(iddok) FROM fiskalniracun");
		click(arhiva, command("stampa"));
		message("FISKALNOM");
		// Polled because the receipt row appears after the click has returned.
		until(() -> number("SELECT count(*) FROM fiskalniracun WHERE iddok > ?1 AND refbroj = ?2 AND podtip = 'Normal-Sale' AND arhiviran = 1"
				+ " AND lpfrbroj IS NOT NULL", last, proformaNumber) == 1);
		assertEquals(signed + 1, lpfr.getCounter());
	}

	@Test
	void stornoRefundsTheChosenQuantityOfTheChosenLine() throws Exception {
		PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
		// Two of A and one of B make a receipt of 2 × 100 + 50 = 250.
		addLine(screen, A, 2);
		addLine(screen, B, 1);
		int id = issue(screen, InvoiceTransaction.NORMAL_SALE);
		String broj = (String) value("SELECT lpfrbroj FROM fiskalniracun WHERE iddok = ?1", id);
		double stockA = stock("kolicina", A);
		PzDialogRacunArhiva arhiva = openArchive("arhiva");
		select(arhiva, InvoiceTransaction.NORMAL, broj, id);
		int signed = lpfr.getCounter();
		click(arhiva, command("storno"));

		PzDialogStorno storno = await(PzDialogStorno.class);
		PzTable lines = field(storno, "table");
		edt(() -> {
			// The row is found by its model index and selected at its view index; the two differ
			// when the table is sorted.
			for (int i = 0; i < lines.getModel().getRowCount(); i++) {
				if (((Proizvodfiskalniracun) lines.getEntity(i)).getId().getSfrProizvod().equals(A)) {
					lines.setRowSelectionInterval(lines.convertRowIndexToView(i), lines.convertRowIndexToView(i));
				}
			}
		});
		click(storno, command("Kolicina"));
		Kolicina kolicina = await(Kolicina.class);
		// Only one of the two units of A is refunded.
		edt(() -> ((PzDoubleField) field(kolicina, "dfKolicina")).setVal(1.0));
		click(kolicina, b -> "Potvrdi".equals(b.getText()));
		awaitClosed(kolicina);
		// On the event thread, the current line is marked and the reason at index 1 is chosen.
		edt(() -> {
			Screen.find(storno, AbstractButton.class, b -> "Selektuj trenutni (f2)".equals(b.getText())).doClick();
			((PzComboBox) field(storno, "razlog")).setSelectedIndex(1);
		});
		click(storno, command("dalje"));
		Arhiviranje payments = await(Arhiviranje.class);
		click(payments, command("potvrdi"));
		awaitClosed(storno);

		assertEquals(signed + 2, lpfr.getCounter(), "the refund and its copy");
		String refunded = "FROM proizvodfiskalniracun p JOIN fiskalniracun f ON f.iddok = p.iddok WHERE f.storno = 1 AND f.refbroj = ?1";
		assertEquals(1, number("SELECT count(*) " + refunded, broj));
		// The refund is 1 × 100. compareTo ignores scale, so 100.00 equals 100.
		assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) value("SELECT f.iznos " + refunded, broj)));
		assertEquals(1.0, ((Number) value("SELECT sum(p.kolicina) " + refunded + " AND p.sfrproizvod = ?2", broj, A)).doubleValue(), 1e-9);
		// The refunded unit goes back into stock.
		assertEquals(stockA + 1, stock("kolicina", A), 1e-9);
	}

	@Test
	void invoiceOnTheFiscalPrinterAsksForTheChosenLinesOnly() throws Exception {
		// The test uses a day of its own and clears it first, so the archive shows only this
		// invoice.
		java.sql.Date day = java.sql.Date.valueOf("2001-02-08");
		KasaFixture.clearDay(day);
		KasaFixture.faktura(day, "T7-R", new Object[] { "T7R1", "Sok", 2.0, 60.0 }, new Object[] { "T7R2", "Voda", 1.0, 40.0 });
		java.awt.Window arhiva = KasaFixture.open(PzDialogRacunArhiva.class, "fiskalniPrekoFakture", "FISKALNI PREKO FAKTURA IZ: Maloprodaja", day);
		click(arhiva, command("trazi"));
		click(arhiva, command("stampa"));
		message("FISKALNOM");
		PzArtikalfakturaCheckboxDialog lines = await(PzArtikalfakturaCheckboxDialog.class);
		edt(() -> {
			PzManageableTable t = field(lines, "table");
			// Only Sok is checked, so the amount is 2 × 60 = 120, without Voda's 40.
			for (int i = 0; i < t.getRowCount(); i++)
				t.setRowChecked(i, "Sok".equals(((Artikalfaktura) t.getEntity(i)).getNaziv()));
		});
		Screen.click(lines, "Potvrdi");
		Arhiviranje payment = await(Arhiviranje.class);
		assertEquals(120.0, Screen.edt(((PzDoubleField) field(payment, "dfIznosRacuna"))::getVal), 1e-9);
	}

	@Test
	void deletedReceiptIsReissuedFromItsArchive() throws Exception {
		PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
		addLine(screen, A, 1);
		int id = openReceiptId(screen);
		click(screen, command("brisanjeSvega"));
		message("sigurni");
		// Deleting the whole open receipt sets arhiviran to -1; the test polls because this
		// happens after the confirmation.
		until(() -> number("SELECT arhiviran FROM fiskalniracun WHERE iddok = ?1", id) == -1);
		edt(screen::dispose);

		PzDialogRacunArhiva arhiva = openArchive("racunIzArhiveObrisano");
		// No number is given, because a deleted receipt has none.
		select(arhiva, InvoiceTransaction.NORMAL, null, id);
		int signed = lpfr.getCounter();
		click(arhiva, command("stampa"));
		message("FISKALNOM");
		ArhiviranjeNew pay = await(ArhiviranjeNew.class);
		click(pay, command("potvrdi"));
		awaitClosed(pay);
		assertEquals(signed + 1, lpfr.getCounter());
		// The same row is issued again: arhiviran goes back to 1 and the row gets an L-PFR number.
		assertEquals(1, number("SELECT arhiviran FROM fiskalniracun WHERE iddok = ?1", id));
		assertTrue(((String) value("SELECT lpfrbroj FROM fiskalniracun WHERE iddok = ?1", id)).matches(NUMBER));
	}

	@Test
	void externalDisplaySettingsAreSavedAndTakenUp() throws Exception {
		later(() -> new Administracija(new JFrame()).setVisible(true));
		Administracija adm = await(Administracija.class);
		click(adm, command("display"));
		EksterniDisplej dlg = await(EksterniDisplej.class);
		// The settings file is in the application's config folder. Deleting it and calling
		// Display.initialize in the finally block keeps later tests from finding a configured
		// display.
		File file = new File(app.getConfigFolder(), "display.properties");
		try {
			edt(() -> {
				((JComboBox<?>) field(dlg, "cbPort")).setSelectedItem(DISPLAY_END);
				((JComboBox<?>) field(dlg, "cbBaud")).setSelectedItem(19200);
				((JSpinner) field(dlg, "spRows")).setValue(4);
				((JSpinner) field(dlg, "spColumns")).setValue(40);
			});
			click(dlg, b -> "Sa\u010duvaj".equals(b.getText()));
			awaitClosed(dlg);
			Properties saved = new Properties();
			try (InputStream in = new FileInputStream(file)) {
				saved.load(in);
			}
			// Properties hold strings, so the baud rate and the sizes are compared as text.
			assertEquals(List.of(DISPLAY_END, "19200", "4", "40"), List.of(saved.getProperty("port"), saved.getProperty("baud"),
					saved.getProperty("rows"), saved.getProperty("columns")));
			// The running display takes up the saved settings as soon as they are saved.
			assertTrue(Display.instance().isConfigured());
		} finally {
			file.delete();
			Display.initialize();
		}
	}

	@Test
	void refundWithoutItsReferenceIsRefusedBeforeSending() throws Exception {
		PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
		addLine(screen, A, 1);
		click(screen, command("ArhivaStampa"));
		ArhiviranjeNew pay = await(ArhiviranjeNew.class);
		int signed = lpfr.getCounter();
		edt(() -> ((JComboBox<?>) field(pay, "cbTip")).setSelectedItem(InvoiceTransaction.NORMAL_REFUND));
		click(pay, command("potvrdi"));
		// The refusal message must contain PROMET - REFUNDACIJA, and the unchanged counter shows
		// that nothing was sent.
		assertTrue(message("morate uneti referentni broj").contains("PROMET - REFUNDACIJA"));
		assertEquals(signed, lpfr.getCounter());
	}
}
