/*
 * Drives the cash register's Swing screens in a fixed order against a local L-PFR service object
 * and checks the fiscal results in the database, on a serial display and in that service's
 * counters and reports. start seeds two articles, a customer and a tariff-to-label map that every
 * test relies on. Screens are opened with later, because they are modal, and found again by
 * polling with await. Each test ends by disposing what it opened. The tests share state through
 * their order: issuedId, set by the receipt test, is read by the archive test. Comparing
 * getCounter before and after an action shows whether anything was signed.
 */
package rs.evvinor.kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;
import static rs.evvinor.kasa.KasaFixture.click;
import static rs.evvinor.kasa.KasaFixture.command;
import static rs.evvinor.kasa.KasaFixture.edt;
import static rs.evvinor.kasa.KasaFixture.field;
import static rs.evvinor.kasa.KasaFixture.sql;
import static rs.evvinor.kasa.KasaFixture.value;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzGenericService;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.entity.Aftaksa;
import rs.evvinor.db.entity.Artikal;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;
import rs.evvinor.db.entity.RadnajedinicaPK;
import rs.evvinor.db.entity.Stanjeartikal;
import rs.evvinor.db.entity.StanjeartikalPK;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.kasa.gui.Administracija;
import rs.evvinor.kasa.gui.ArhiviranjeNew;
import rs.evvinor.kasa.gui.PzDialogB2B;
import rs.evvinor.kasa.gui.PzDialogFaktura;
import rs.evvinor.kasa.gui.PzDialogIzradaMaloprodajnogRacunaNew;
import rs.evvinor.kasa.gui.PzDialogPIN;
import rs.evvinor.kasa.gui.PzDialogPorukaZaKupca;
import rs.evvinor.kasa.gui.PzDialogRacunArhiva;
import rs.evvinor.kasa.gui.PzDialogTaxMap;
import rs.evvinor.kasa.gui.administracija.PeriodicniIzvestaj;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.standin.lpfr.LpfrStandIn;
import rs.evvinor.reports.PzDialogJournal;
import rs.evvinor.swing.PzScrollableTable;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.util.PzCacheUtility;

/** Fiscalizing through the L-PFR service, each job through the part's own screens, against the stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LpfrFiscalJobsTest {
	/**
	 * PIN is the one the lpfr service is built with, and openScreen only waits for the receipt
	 * screen when given it. PIB is the tax number of seeded customer 9601.
	 */
	static final String PIN = "4321", PIB = "106000001";
	/**
	 * The process id in the directory name keeps two runs on one machine from sharing
	 * pseudo-terminal links.
	 */
	static final Path PTY = Path.of(System.getProperty("java.io.tmpdir"), "lpfr-pty-" + ProcessHandle.current().pid());
	static final String DISPLAY_END = PTY.resolve("dsp").toString(), READER_END = PTY.resolve("rdr").toString();
	static {
		// RXTX only offers the ports named in this property, and a link path is not a device name
		// it would find by itself. The property has to be set before the serial library first
		// enumerates ports, so it goes in the static initializer.
		System.setProperty("gnu.io.rxtx.SerialPorts", DISPLAY_END);
	}
	static LpfrStandIn lpfr;
	static PzApplication app;
	static Radnajedinica rj;
	/**
	 * Id of the receipt the Order 1 test fiscalizes; the Order 7 test looks it up, so it stays 0
	 * if Order 1 did not get that far.
	 */
	static int issuedId;

	@BeforeAll
	static void start() throws Exception {
		app = KasaTestHost.get();
		// The extension is loaded only when no PzKasaFinalizer is registered yet, because the host
		// from KasaTestHost may already carry it.
		if (app.getDokumentFinalizerRegistry().stream().noneMatch(f -> f instanceof rs.evvinor.kasa.utility.PzKasaFinalizer)) {
			edt(() -> {
				// The workbench is built first, inside the same event-thread task, before the
				// extension is loaded into it.
				app.getWorkbench();
				app.loadExtension(PzExtensionLoader.class.getName());
			});
		}
		lpfr = KasaTestHost.lpfr(PIN);
		// L6A sells at 100 in group T1, and L6B at 50 in group T2 with no barcode; receipt250 adds
		// up to 250 from these prices.
		article("L6A", "Hleb L6", "86000001", "kom", "T1", 100.0);
		article("L6B", "Mleko L6", null, "l", "T2", 50.0);
		// ON CONFLICT DO NOTHING leaves an existing customer 9601 as it is, so the test can run
		// again against the same database.
		sql("INSERT INTO komitent (sfrkomitent, naziv, adresa, grad, pib, matbroj, tip) VALUES (9601, 'Kupac L6 d.o.o.', 'Druga 2', 'Novi Sad', ?1, '96000001', 0)"
				+ " ON CONFLICT DO NOTHING", PIB);
		// Each tariff group code is paired with the single-letter label the fiscal service knows
		// it by. Later tests change single rows and put these values back.
		String[][] map = { { "T0", "\u0410" }, { "T1", "\u0402" }, { "T2", "\u0415" }, { "U0", "\u0413" }, { "U1", "\u0402" }, { "U2", "\u0415" } };
		for (String[] m : map) {
			// The upsert overwrites a label that an earlier, interrupted run may have left
			// changed.
			sql("INSERT INTO taxmap (ozntargr, label) VALUES (?1, ?2) ON CONFLICT (ozntargr) DO UPDATE SET label = ?2", m[0], m[1]);
		}
		// Unit 01 of branch 01 is the unit every stock row here is seeded for, and addLine looks
		// articles up in it.
		rj = PzEntityManager.find(Radnajedinica.class, new RadnajedinicaPK("01", "01"));
	}

	@AfterAll
	static void stop() {
		lpfr.close();
	}


	/** An article of unit 01 (and its product, tariff group and 1000 in stock at the price), unless it is there already. */
	static void article(String sfr, String naziv, String barkod, String jm, String tarifa, double cena) {
		// Each insert skips on conflict by itself, so an article that is only partly present gets
		// completed. The stanje row gives 1000 in stock with the price as prodcena.
		sql("INSERT INTO artikal (sfrproizvod, naziv, barkod, jedmere, bliziopis, dobsifra) VALUES (?1, ?2, ?3, ?4, '', '') ON CONFLICT DO NOTHING", sfr, naziv, barkod, jm);
		sql("INSERT INTO proizvod (sfrproizvod) VALUES (?1) ON CONFLICT DO NOTHING", sfr);
		sql("INSERT INTO tgartikal (sfrproizvod, ozntargr) VALUES (?1, ?2) ON CONFLICT DO NOTHING", sfr, tarifa);
		sql("INSERT INTO stanje (sfrproizvod, oznrj, oznogranak, kolicina, alockolicina, kumizlaza, kumprodaje, prodcena, prosnabcena)"
				+ " VALUES (?1, '01', '01', 1000, 0, 0, 0, ?2, 0) ON CONFLICT DO NOTHING", sfr, cena);
	}

	static Fiskalniracun racun(int idDok) {
		return PzEntityManager.find(Fiskalniracun.class, idDok);
	}

	static double stock(String column, String sfr) {
		// The column name is pasted into the SQL text, so only constant names are passed in.
		return ((Number) value("SELECT " + column + " FROM stanje WHERE sfrproizvod = ?1 AND oznrj = '01'", sfr)).doubleValue();
	}


	/** Runs on the event thread without waiting, for actions that open a modal dialog. */
	static void later(KasaFixture.Action a) {
		// A failure is rethrown on the event thread, not the test thread. The test then sees it
		// only as a window that never appears.
		SwingUtilities.invokeLater(() -> {
			try {
				a.run();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Lists the class of each showing window plus any option-pane message, for failure texts.
	 */
	static String describeWindows() {
		StringBuilder b = new StringBuilder();
		for (Window w : Window.getWindows()) {
			if (w.isShowing()) {
				b.append(w.getClass().getSimpleName());
				JOptionPane p = Screen.find(w, JOptionPane.class, x -> true);
				b.append(p != null ? "[" + p.getMessage() + "]" : "").append("; ");
			}
		}
		return b.toString();
	}

	@SuppressWarnings("unchecked")
	static <W extends Window> W await(Class<W> type, Predicate<W> p) throws Exception {
		// 300 polls 100 ms apart give a window about 30 seconds to appear.
		for (int i = 0; i < 300; i++) {
			// The window list and the predicate are read on the event thread, where Swing state
			// may be touched.
			W found = Screen.edt(() -> {
				for (Window w : Window.getWindows()) {
					if (w.isShowing() && type.isInstance(w) && p.test((W) w)) {
						return (W) w;
					}
				}
				return null;
			});
			if (found != null) {
				// After a match it pauses another 100 ms before returning the window.
				Thread.sleep(100);
				return found;
			}
			Thread.sleep(100);
		}
		// fail throws, so the null return is never reached.
		fail("no " + type.getSimpleName() + " appeared; showing: " + describeWindows());
		return null;
	}

	static <W extends Window> W await(Class<W> type) throws Exception {
		// This matches only the exact class: await(JDialog.class) here would skip any subclass of
		// JDialog.
		return await(type, w -> type == w.getClass());
	}

	static void awaitClosed(Window w) throws Exception {
		// Polls for up to about 30 seconds before asserting the window is gone.
		for (int i = 0; i < 300 && Screen.edt(w::isShowing); i++) {
			Thread.sleep(100);
		}
		assertFalse(Screen.edt(w::isShowing), "still open; showing: " + describeWindows());
	}

	/** Waits for a message box whose text holds the part, closes it with its first button and returns its text. */
	static String message(String part) throws Exception {
		JDialog d = await(JDialog.class, w -> {
			JOptionPane p = Screen.find(w, JOptionPane.class, x -> true);
			return p != null && String.valueOf(p.getMessage()).contains(part);
		});
		String text = Screen.edt(() -> String.valueOf(Screen.find(d, JOptionPane.class, x -> true).getMessage()));
		// The predicate accepts any button, so the first one found closes the box.
		click(d, b -> true);
		return text;
	}

	/** Types an amount into a payment field and releases a key there, as the cashier does. */
	static void pay(Object dialog, String fieldName, double amount) throws Exception {
		edt(() -> {
			PzDoubleField f = field(dialog, fieldName);
			// setVal alone fires no key listener. The synthetic KEY_RELEASED of '0' makes the
			// dialog's key-release handling run on the new amount.
			f.setVal(amount);
			f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_0, '0'));
		});
	}


	/** Opens the main receipt screen as the workbench does; the PIN is typed when the service asks for it. */
	static PzDialogIzradaMaloprodajnogRacunaNew openScreen(String pin) throws Exception {
		// A one-element array lets the event-thread lambda hand the created screen back.
		PzDialogIzradaMaloprodajnogRacunaNew[] s = new PzDialogIzradaMaloprodajnogRacunaNew[1];
		// Tests that close the screen without paying leave receipts at arhiviran 0. Moving them to
		// -1 first means the new screen starts with no receipt at 0.
		sql("UPDATE fiskalniracun SET arhiviran = -1 WHERE arhiviran = 0");
		app.getLocalMachineUserSettings().setProperty(PzDialogIzradaMaloprodajnogRacunaNew.KASA_NACIN, PzDialogIzradaMaloprodajnogRacunaNew.KASA_NACIN_SIFRA);
		// The service is asked before the screen opens: only when it answers "1500" does the test
		// expect a PIN dialog.
		boolean asked = "1500".equals(new rs.evvinor.kasa.lpfr.rest.LPFRClient().attention());
		// The screen is shown only when shouldBeShown is true. Both run on the event thread
		// without blocking the test, as the dialog is modal.
		later(() -> {
			s[0] = new PzDialogIzradaMaloprodajnogRacunaNew(new JFrame());
			if (s[0].shouldBeShown()) {
				s[0].setVisible(true);
			}
		});
		if (asked) {
			PzDialogPIN dlg = await(PzDialogPIN.class);
			edt(() -> ((JTextComponent) field(dlg, "txtPin")).setText(pin));
			click(dlg, b -> "btnOK".equals(b.getName()));
		}
		// With a wrong PIN, null is returned without waiting, and the caller looks for the error
		// message instead.
		if (pin.equals(PIN)) {
			return await(PzDialogIzradaMaloprodajnogRacunaNew.class);
		}
		return null;
	}

	/** Chooses the article as the code field's lookup does, types the quantity and confirms the line. */
	static void addLine(PzDialogIzradaMaloprodajnogRacunaNew screen, String sfr, double qty) throws Exception {
		// The stock-article row for the code in unit rj is what setEntity receives, as a lookup
		// choice would pass it.
		Stanjeartikal sa = PzEntityManager.find(Stanjeartikal.class, new StanjeartikalPK(sfr, rj));
		javax.swing.JTable table = field(screen, "table");
		// The row count is taken first so the loop below can tell when the confirmed line lands in
		// the table.
		int rows = Screen.edt(table::getRowCount);
		later(() -> {
			screen.setEntity(sa, null);
			((PzDoubleField) field(screen, "dfKolicina")).setVal(qty);
			Screen.find(screen, AbstractButton.class, command("potvrdi")).doClick();
		});
		// Waits up to 10 seconds for one new row; the assertion then requires exactly one more.
		for (int i = 0; i < 100 && Screen.edt(table::getRowCount) == rows; i++) {
			Thread.sleep(100);
		}
		assertEquals(rows + 1, Screen.edt(table::getRowCount), "showing: " + describeWindows());
	}

	/** A screen with 2 x L6A (T1, 100) and 1 x L6B (T2, 50), the payment dialog open over it: total 250. */
	static ArhiviranjeNew receipt250(PzDialogIzradaMaloprodajnogRacunaNew screen) throws Exception {
		// 2 × 100 + 1 × 50 = 250, the total every later check relies on.
		addLine(screen, "L6A", 2);
		addLine(screen, "L6B", 1);
		// ArhivaStampa opens the payment dialog that is returned.
		click(screen, command("ArhivaStampa"));
		return await(ArhiviranjeNew.class);
	}

	static int openReceiptId(PzDialogIzradaMaloprodajnogRacunaNew screen) throws Exception {
		// The private field racun holds the open receipt, whose id is known before payment and is
		// used afterwards to read its row.
		return Screen.edt(() -> ((Fiskalniracun) field(screen, "racun")).getIdDok());
	}


	static PzDialogRacunArhiva openArchive(String mode) throws Exception {
		later(() -> {
			PzDialogRacunArhiva a = new PzDialogRacunArhiva(new JFrame(), mode);
			if (a.shouldBeShown()) {
				a.setVisible(true);
			}
		});
		return await(PzDialogRacunArhiva.class);
	}

	/** Searches today's receipts of the type (and L-PFR number) and selects the one with the id. */
	static void select(PzDialogRacunArhiva arhiva, InvoiceTransaction type, String number, int id) throws Exception {
		// The same date is used for both ends of the range, so only today's receipts are searched.
		java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
		edt(() -> {
			((JComboBox<?>) field(arhiva, "cbTip")).setSelectedItem(type);
			((PzDateField) field(arhiva, "dfPocetniDatum")).setVal(today);
			((PzDateField) field(arhiva, "dfKrajnjuDatum")).setVal(today);
			((JTextComponent) field(arhiva, "txtPfrBroj")).setText(number == null ? "" : number);
			// The search and the scan run in one event-thread task, so the scan sees the table as
			// trazi leaves it.
			Screen.find(arhiva, AbstractButton.class, command("trazi")).doClick();
			PzScrollableTable table = field(arhiva, "tabelaRacun");
			int idColumn = field(arhiva, "idDokColumnIndex"), row = -1;
			for (int i = 0; i < table.getModel().getRowCount(); i++) {
				if (((Number) table.getModel().getValueAt(i, idColumn)).intValue() == id) {
					// Rows are matched in the model and converted to a view index before
					// selecting, since the two can differ once the table is sorted. If the id were
					// listed twice, the last match would win.
					row = table.convertRowIndexToView(i);
				}
			}
			assertTrue(row >= 0, "receipt " + id + " not listed");
			table.setRowSelectionInterval(row, row);
		});
	}

	@Test
	@Order(0)
	void wrongPinKeepsTheScreenClosed() throws Exception {
		openScreen("1111");
		assertTrue(message("PIN").contains("Pogrešan PIN"));
		// After the wrong PIN the service still answers "1500" to attention.
		assertEquals("1500", new rs.evvinor.kasa.lpfr.rest.LPFRClient().attention());
	}

	@Test
	@Order(1)
	void receiptIsFiscalizedArchivedAndShown() throws Exception {
		Files.createDirectories(PTY);
		// socat links two pseudo-terminals. The application writes to DISPLAY_END and the test
		// reads what arrives at READER_END; socat must be on the path.
		Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + DISPLAY_END, "pty,raw,echo=0,link=" + READER_END)
				.redirectErrorStream(true).redirectOutput(PTY.resolve("socat.log").toFile()).start();
		// display.properties in the config folder points the customer display at DISPLAY_END; the
		// finally block deletes it again.
		File props = new File(app.getConfigFolder(), "display.properties");
		// Waits up to 5 seconds for socat to create the reader link before opening it.
		for (int i = 0; i < 100 && !Files.exists(Path.of(READER_END)); i++) {
			Thread.sleep(50);
		}
		java.io.ByteArrayOutputStream display = new java.io.ByteArrayOutputStream();
		try (InputStream in = new FileInputStream(READER_END)) {
			// The daemon thread copies every display byte into the buffer until the pair closes;
			// the IOException raised then is expected.
			Thread reader = new Thread(() -> {
				try {
					in.transferTo(display);
				} catch (java.io.IOException e) {
					// the pair is gone
				}
			});
			reader.setDaemon(true);
			reader.start();
			try (FileOutputStream out = new FileOutputStream(props)) {
				// The config asks for a 2 × 20 display at 9600 baud on the linked port.
				out.write(("port=" + DISPLAY_END + "\nbaud=9600\nrows=2\ncolumns=20\n").getBytes());
			}
			// Stock is read before the sale so the assertion below can check a drop of exactly 2.
			double stockA = stock("kolicina", "L6A");
			PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
			int id = openReceiptId(screen);
			ArhiviranjeNew pay = receipt250(screen);
			// 100 of the 250 is entered as card payment, which getKartice must show afterwards.
			pay(pay, "dfPlatnaKartica", 100);
			KasaFixture.mouseClick(field(pay, "cbPoruka"));
			// Choosing identification by PIB is what leads to the B2B dialog after the buyer
			// message.
			edt(() -> ((javax.swing.JComboBox<?>) field(pay, "cbIdentifikacija"))
					.setSelectedItem(rs.evvinor.kasa.lpfr.model.BuyerIdentification.PIB_KUPCA));
			click(pay, command("potvrdi"));

			PzDialogPorukaZaKupca poruka = await(PzDialogPorukaZaKupca.class);
			edt(() -> ((JTextComponent) field(poruka, "txtPoruka")).setText("Hvala na kupovini L6"));
			// OK is clicked through later, because the next modal dialog opens from that click.
			later(((AbstractButton) field(poruka, "btnOK"))::doClick);

			PzDialogB2B b2b = await(PzDialogB2B.class);
			// btnNbs asks for a PIB in an option pane and then fills the customer's name into
			// tfNazivKupca.
			later(((AbstractButton) field(b2b, "btnNbs"))::doClick);
			JDialog ask = await(JDialog.class, w -> Screen.find(w, JOptionPane.class, p -> String.valueOf(p.getMessage()).contains("PIB")) != null);
			edt(() -> Screen.find(ask, JTextField.class, x -> true).setText(PIB));
			click(ask, b -> "OK".equals(b.getText()));
			// Waits up to 5 seconds for the seeded customer's name before confirming.
			for (int i = 0; i < 50 && !"Kupac L6 d.o.o.".equals(Screen.edt(() -> ((JTextComponent) field(b2b, "tfNazivKupca")).getText())); i++) {
				Thread.sleep(100);
			}
			click(b2b, command("potvrdi"));
			// The payment dialog closing marks the end of fiscalization.
			awaitClosed(pay);

			Fiskalniracun r = racun(id);
			issuedId = id;
			assertEquals(1, ((Number) value("SELECT arhiviran FROM fiskalniracun WHERE iddok = ?1", id)).intValue());
			// The L-PFR number is two groups of eight capitals or digits, then a counter.
			assertTrue(r.getLpfrBroj().matches("[A-Z0-9]{8}-[A-Z0-9]{8}-\\d+"), r.getLpfrBroj());
			assertEquals(0, r.getKartice().compareTo(new BigDecimal(100)));
			assertEquals(PIB, r.getPib());
			assertEquals(stockA - 2, stock("kolicina", "L6A"), 1e-9);
			// The receipt image is stored as <number>.png in the journal folder named by the date
			// part of lpfrVreme, before the "T".
			assertTrue(new File(PzCacheUtility.getJournalDir(r.getLpfrVreme().split("T")[0]), r.getLpfrBroj() + ".png").isFile());
			// The display bytes are decoded as IBM852. It waits up to 5 seconds for the closing
			// greeting.
			for (int i = 0; i < 50 && !display.toString("IBM852").contains("Hvala Vam"); i++) {
				Thread.sleep(100);
			}
			String shown = display.toString("IBM852");
			// (?s) lets . span line breaks. The total is shown with a decimal comma, as 250,00.
			assertTrue(shown.matches("(?s).*Suma: +250,00.*Hvala Vam.*"), shown);
			edt(screen::dispose);
		} finally {
			// Deleting the config and calling Display.initialize leaves later tests with no
			// display. Stopping socat then ends the reader thread.
			props.delete();
			rs.evvinor.kasa.display.Display.initialize();
			socat.destroy();
		}
	}

	@Test
	@Order(2)
	void paymentNotCoveringTheTotalIsRefusedBeforeSending() throws Exception {
		PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
		ArhiviranjeNew pay = receipt250(screen);
		// The signing counter before confirming; it must not change.
		int signed = lpfr.getCounter();
		// 200 received against 250 would mean a change of -50, which the dialog refuses.
		pay(pay, "dfPrimljeno", 200);
		click(pay, command("potvrdi"));
		message("Povraćaj ne može biti negativan");
		assertEquals(signed, lpfr.getCounter());
		assertTrue(Screen.edt(pay::isShowing));
		edt(pay::dispose);
		edt(screen::dispose);
	}

	static String awaitReport(int count) throws Exception {
		// Waits up to 10 seconds for the report list to reach count, then returns the newest
		// entry, at index count - 1.
		for (int i = 0; i < 100 && lpfr.getReports().size() < count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, lpfr.getReports().size(), "showing: " + describeWindows());
		return lpfr.getReports().get(count - 1);
	}

	@Test
	@Order(3)
	void administrationReportsAndTaxMap() throws Exception {
		later(() -> new Administracija(new JFrame()).setVisible(true));
		Administracija adm = await(Administracija.class);
		// Counting from the current size makes reports from earlier tests irrelevant.
		int n = lpfr.getReports().size();
		click(adm, command("krajDana"));
		assertTrue(awaitReport(n + 1).contains("KRAJ DANA"));
		click(adm, command("presekStanja"));
		assertTrue(awaitReport(n + 2).contains("PRESEK STANJA"));
		click(adm, command("izvestaj"));
		PeriodicniIzvestaj period = await(PeriodicniIzvestaj.class);
		// The periodic report is requested with the dialog's default range, which must include
		// today and normal sales.
		click(period, b -> "Ok".equals(b.getText()));
		String periodic = awaitReport(n + 3);
		assertTrue(periodic.contains(java.time.LocalDate.now().toString()) && periodic.contains("Normal-Sale"), periodic);

		// T0's stored label is one the L-PFR no longer offers: the dialog offers its first rate instead
		sql("UPDATE taxmap SET label = 'Z' WHERE ozntargr = 'T0'");
		try {
			click(adm, command("stopeporeza"));
			PzDialogTaxMap map = await(PzDialogTaxMap.class);
			edt(() -> {
				// T1's row is found by its label text, and its rate combo by searching the same
				// parent container.
				JLabel t1 = Screen.find(map, JLabel.class, l -> l.getText().startsWith("T1 "));
				JComboBox<?> rates = Screen.find(t1.getParent(), JComboBox.class, x -> true);
				for (int i = 0; i < rates.getItemCount(); i++) {
					// Picks the rate whose text starts with the label T2 is mapped to, followed by
					// "(10", so T1 is saved with that label.
					if (rates.getItemAt(i).toString().startsWith("\u0415 (10")) {
						rates.setSelectedIndex(i);
					}
				}
			});
			click(map, b -> "btnOk".equals(b.getName()));
			awaitClosed(map);
			assertEquals("\u0415", value("SELECT label FROM taxmap WHERE ozntargr = 'T1'"));
			Object t0 = value("SELECT label FROM taxmap WHERE ozntargr = 'T0'");
			// T0's stored label must now be one of the rates the service returns, since 'Z' was
			// not offered.
			assertTrue(new rs.evvinor.kasa.lpfr.rest.LPFRClient().getTaxRates().stream().anyMatch(r -> r.getLabel().equals(t0)), "T0 = " + t0);
		} finally {
			// T1 and T0 go back to their seeded labels even if an assertion failed.
			sql("UPDATE taxmap SET label = ?1 WHERE ozntargr = 'T1'", "\u0402");
			sql("UPDATE taxmap SET label = ?1 WHERE ozntargr = 'T0'", "\u0410");
			edt(adm::dispose);
		}
	}

	@Test
	@Order(4)
	void receiptWithAnUnmappedTariffGroupIsRefused() throws Exception {
		PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
		// The mapping is removed after the screen opens but before the L6B line, which is in group
		// T2, is paid.
		sql("DELETE FROM taxmap WHERE ozntargr = 'T2'");
		try {
			ArhiviranjeNew pay = receipt250(screen);
			int signed = lpfr.getCounter();
			click(pay, command("potvrdi"));
			message("Poreska stopa nije konfigurisana: T2");
			// An unchanged counter shows the refusal came before anything was sent for signing.
			assertEquals(signed, lpfr.getCounter());
			edt(pay::dispose);
		} finally {
			// Restores T2 with its seeded label whatever happened.
			sql("INSERT INTO taxmap (ozntargr, label) VALUES ('T2', ?1)", "\u0415");
			edt(screen::dispose);
		}
	}

	static Object lastInvoice() {
		// Id of the newest invoice for customer 9601, or null when there is none.
		return value("SELECT max(iddok) FROM faktura WHERE tip = 'FAKTURA' AND sfrkomitent = 9601");
	}

	@Test
	@Order(5)
	void invoiceFromTheReceipt() throws Exception {
		PzDialogIzradaMaloprodajnogRacunaNew screen = openScreen(PIN);
		addLine(screen, "L6A", 1);
		int id = openReceiptId(screen), signed = lpfr.getCounter();
		Object before = lastInvoice();
		click(screen, command("izdajfakturu"));
		PzDialogFaktura dlg = await(PzDialogFaktura.class);
		Komitent kupac = PzEntityManager.find(Komitent.class, 9601);
		edt(() -> dlg.setEntity(kupac, null));
		click(dlg, b -> "btnOk".equals(b.getName()));
		awaitClosed(dlg);
		// Issuing the invoice from the open receipt raises the counter by exactly two.
		assertEquals(signed + 2, lpfr.getCounter());
		assertTrue(racun(id).getLpfrBroj().matches("[A-Z0-9]{8}-[A-Z0-9]{8}-\\d+"));
		Object after = lastInvoice();
		assertNotNull(after);
		// A new maximum id shows that a new invoice row was written.
		assertFalse(after.equals(before));
		edt(screen::dispose);
	}

	@Test
	@Order(6)
	void kasaServiceFiscalizesAHostInvoiceFromTheHostMenuAndRefusesAnOldStorno() throws Exception {
		PzGenericService service = app.getGenericServiceRegistry().getService("KASA_SERVICE");
		int signed = lpfr.getCounter();
		// Cumulative sales of L6A before the host invoice, for the finalizer check below.
		double sold = stock("kumprodaje", "L6A");
		// an article with no stock row
		sql("INSERT INTO artikal (sfrproizvod, naziv, jedmere, bliziopis, dobsifra) VALUES ('L6N', 'Bez stanja L6', 'kom', '', '') ON CONFLICT DO NOTHING");
		sql("INSERT INTO proizvod (sfrproizvod) VALUES ('L6N') ON CONFLICT DO NOTHING");
		sql("DELETE FROM stanje WHERE sfrproizvod = 'L6N'");
		Faktura f = new Faktura();
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			f.setTip("FAKTURA");
			f.setPodTip("FAKTURA");
			f.setDatum(new java.sql.Date(System.currentTimeMillis()));
			f.setRadnajedinica(em.find(Radnajedinica.class, rj.getId()));
			f.setKomitent(em.find(Komitent.class, 9601));
			// 350 = 1 × 50 for L6N + 3 × 100 for L6A.
			f.setIznos(new BigDecimal(350));
			Artikalfaktura none = new Artikalfaktura();
			none.setId(0, "L6N", 1);
			none.setArtikal(em.find(Artikal.class, "L6N"));
			none.setKolicina(1);
			none.setCena(50);
			none.setNaziv("Bez stanja L6");
			none.setJm("kom");
			none.setAftaksas(new ArrayList<>(List.of(new Aftaksa(0, "L6N", "T1", 1, 20.0, "PDV", ""))));
			Artikalfaktura line = new Artikalfaktura();
			line.setId(0, "L6A", 2);
			line.setArtikal(em.find(Artikal.class, "L6A"));
			line.setKolicina(3);
			line.setCena(100);
			line.setNaziv("Hleb L6");
			line.setJm("kom");
			line.setAftaksas(new ArrayList<>(List.of(new Aftaksa(0, "L6A", "T1", 2, 20.0, "PDV", ""))));
			f.setArtikalfakturas(new ArrayList<>(List.of(none, line)));
			// The invoice is archived through the document manager inside this transaction, which
			// also assigns oznDokumenta.
			PzDokumentManager.getInstance().arhivirajDokument(f, true, null, em);
			em.getTransaction().commit();
		} finally {
			// Rolls back only when the commit was not reached, then always closes the manager.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
		// The first workbench menu carries the item that asks for an invoice number.
		click(app.getWorkbench().getWorkbenchMenuBar().getMenu(0).getPopupMenu(), b -> "Fiskalizacija fakture".equals(b.getText()));
		JDialog ask = await(JDialog.class, w -> Screen.find(w, JOptionPane.class, p -> "Broj fakture:".equals(p.getMessage())) != null);
		edt(() -> Screen.find(ask, JTextField.class, x -> true).setText(f.getOznDokumenta()));
		click(ask, b -> "OK".equals(b.getText()));
		// The success message ends with ": " and the L-PFR number stored as the invoice's
		// LPFR_BROJ parameter.
		String shown = message("je fiskalizovana");
		Object broj = value("SELECT value FROM fakturaparameter WHERE iddok = ?1 AND name = 'LPFR_BROJ'", f.getIdDok());
		assertTrue(shown.endsWith(": " + broj), shown);
		assertEquals(signed + 1, lpfr.getCounter());
		assertEquals(broj, value("SELECT lpfrbroj FROM fiskalniracun WHERE idfakture = ?1", f.getIdDok()));
		// each loaded copy of the extension has registered its stock finalizer with the host
		long finalizers = app.getDokumentFinalizerRegistry().stream().filter(x -> x instanceof rs.evvinor.kasa.utility.PzKasaFinalizer).count();
		// Each registered finalizer adds the 3 sold units of L6A once, and the L6N line adds
		// nothing. With two copies registered, kumprodaje grows by 6.
		assertEquals(sold + 3 * finalizers, stock("kumprodaje", "L6A"), 1e-9);
		// the receipt's lines come back in no set order: with the line of no stock row first, the next is still counted
		em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			Fiskalniracun r = em.find(Fiskalniracun.class, ((Number) value("SELECT iddok FROM fiskalniracun WHERE idfakture = ?1", f.getIdDok())).intValue());
			// The key is false only for L6N, and false sorts before true, so the line with no
			// stock row comes first.
			r.getDokument().getArtikaldokuments().sort(Comparator.comparing(a -> !"L6N".equals(a.getId().getSfrProizvod())));
			Stanje s = em.find(Stanje.class, new StanjePK("L6A", r.getRadnajedinica()));
			double before = s.getKumProdaje();
			// The finalizer runs inside this transaction, and the rollback below discards its
			// stock change.
			new rs.evvinor.kasa.utility.PzKasaFinalizer().finalize(r, em);
			assertEquals(before + 3, s.getKumProdaje(), 1e-9);
		} finally {
			em.getTransaction().rollback();
			em.close();
		}

		Faktura old = new Faktura();
		// A fresh invoice marked storno is refused with a PzInfoException before anything is
		// signed, as the unchanged counter shows.
		old.setStorno(1);
		Map<Object, Object> in = new HashMap<>();
		in.put("DOKUMENT", old);
		Exception e = assertThrows(PzInfoException.class, () -> service.run(in));
		assertTrue(e.getMessage().contains("pre uvodjenja sistema za e-fiskalizaciju"));
		assertEquals(signed + 1, lpfr.getCounter());
	}

	@Test
	@Order(7)
	void archiveFindsTheReceiptShowsItsImageAndIssuesACopy() throws Exception {
		PzDialogRacunArhiva arhiva = openArchive("arhiva");
		// Searches today's normal receipts by the number issued in the Order 1 test.
		select(arhiva, InvoiceTransaction.NORMAL, racun(issuedId).getLpfrBroj(), issuedId);
		// slika opens the journal image dialog; the test only needs it to appear.
		click(arhiva, command("slika"));
		PzDialogJournal journal = await(PzDialogJournal.class);
		edt(journal::dispose);

		int signed = lpfr.getCounter();
		click(arhiva, command("kopija"));
		// A copy is one more signature; waits up to 10 seconds for the counter to move.
		for (int i = 0; i < 100 && lpfr.getCounter() == signed; i++) {
			Thread.sleep(100);
		}
		assertEquals(signed + 1, lpfr.getCounter());
		edt(arhiva::dispose);
	}
}
