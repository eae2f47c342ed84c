package rs.evvinor.kasa.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rs.evvinor.kasa.KasaFixture.edt;
import static rs.evvinor.kasa.KasaFixture.field;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Aftaksa;
import rs.evvinor.db.entity.Artikal;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Parameter;
import rs.evvinor.db.entity.Proizvod;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.db.entity.Pzuser;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;
import rs.evvinor.db.entity.Tarifnagrupa;
import rs.evvinor.db.entity.TaxMap;
import rs.evvinor.kasa.KasaFixture;
import rs.evvinor.kasa.KasaTestHost;
import rs.evvinor.kasa.Screen;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.standin.lpfr.LpfrStandIn;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.fields.PzTextField;

/**
 * The main receipt screen, opened as the kasa menu opens it, against the L-PFR stand-in: lines by
 * code, by bar code and by scale bar code, editing and deleting them, resuming the open receipt
 * (job 1), and taking the lines of a proforma invoice or of a pre-bill (job 2). Articles get codes
 * of their own.
 */
class PzDialogIzradaMaloprodajnogRacunaNewTest {
	/**
	 * 2176782336 is 36^6, so the suffix has at most six base-36 characters, e.g. "K5A" plus up to
	 * six gives at most nine. Each run gets codes of its own.
	 */
	private static final String SFX = Long.toString(System.currentTimeMillis() % 2176782336L, 36).toUpperCase();
	private static final String SIFRA_A = "K5A" + SFX, SIFRA_B = "K5B" + SFX, SIFRA_V = "K5V" + SFX;
	/**
	 * Three fixed digits plus ten zero-padded digits of the clock give a 13-digit bar code that
	 * differs from run to run.
	 */
	private static final String BARKOD_B = "860" + String.format("%010d", System.currentTimeMillis() % 10000000000L);
	private static final List<String> dodateStope = new ArrayList<>();
	private static String vaga, popustPre;
	private static LpfrStandIn lpfr;
	private static PzApplication app;
	private static Radnajedinica rj;

	@BeforeAll
	static void pripremi() throws Exception {
		app = KasaTestHost.get();
		lpfr = KasaTestHost.lpfr("1234");
		app.getLocalMachineUserSettings().setProperty("LPFR_PIN", "1234");
		// The earlier discount mode is kept so that ukloni can put it back.
		popustPre = PzParameter.getParameterValue("KASA_POPUST", null);
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			// The first unit whose tip starts with E; the receipts and stock of this test belong
			// to it.
			rj = (Radnajedinica) em.createQuery("SELECT r FROM Radnajedinica r WHERE r.tip LIKE 'E%'").getResultList().get(0);
			// a scale bar code carries the article's bar code in its five code digits
			do {
				// Five digits from 90000 to 99999. A new draw is made while an article already has
				// that bar code, so the scale code finds only the test's article.
				vaga = String.valueOf(90000 + (int) (Math.random() * 10000));
			} while (!em.createQuery("SELECT a FROM Artikal a WHERE a.barKod = :b").setParameter("b", vaga).getResultList().isEmpty());
			artikal(em, SIFRA_A, "Mleko " + SFX, null, 150);
			artikal(em, SIFRA_B, "Sok " + SFX, BARKOD_B, 50);
			artikal(em, SIFRA_V, "Sir " + SFX, vaga, 80);
			// the tax map the screen requires before it opens (PzDialogTaxMap.checkRates)
			for (Object o : em.createQuery("SELECT t FROM Tarifnagrupa t").getResultList()) {
				Tarifnagrupa t = (Tarifnagrupa) o;
				if (em.find(TaxMap.class, t.getOznTarGr()) == null) {
					// Only groups without a map get one, with a label chosen by rate. Each added
					// group is recorded so that ukloni removes exactly these.
					em.persist(new TaxMap(t.getOznTarGr(), t.getStopa() == 20 ? "\u0402" : t.getStopa() == 10 ? "\u0415" : "\u0410"));
					dodateStope.add(t.getOznTarGr());
				}
			}
			// "stavka" turns on per-line discounts, which the first test types into dfProcRabata.
			Parameter p = new Parameter();
			p.setName("KASA_POPUST");
			p.setValue("stavka");
			em.merge(p);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}

	/**
	 * The article's code goes into artikal, proizvod and tgartikal with tax group T1. Its stock is
	 * 100 at the given sale price in the test's unit.
	 */
	private static void artikal(EntityManager em, String sifra, String naziv, String barKod, double cena) {
		em.createNativeQuery("INSERT INTO artikal (sfrproizvod, naziv, barkod, jedmere) VALUES (?1, ?2, ?3, 'kom')")
				.setParameter(1, sifra).setParameter(2, naziv).setParameter(3, barKod).executeUpdate();
		em.createNativeQuery("INSERT INTO proizvod (sfrproizvod) VALUES (?1)").setParameter(1, sifra).executeUpdate();
		em.createNativeQuery("INSERT INTO tgartikal (sfrproizvod, ozntargr) VALUES (?1, 'T1')").setParameter(1, sifra).executeUpdate();
		Stanje st = new Stanje();
		st.setId(new StanjePK(sifra, rj));
		st.setKolicina(100);
		st.setProdCena(cena);
		em.persist(st);
	}

	/** A failed step leaves its dialogs open; they are closed so that the next test starts clean. */
	@AfterEach
	void zatvori() throws Exception {
		Screen.disposeAll();
	}

	@AfterAll
	static void ukloni() throws Exception {
		lpfr.close();
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			for (String g : dodateStope)
				em.remove(em.find(TaxMap.class, g));
			em.getTransaction().commit();
		} finally {
			em.close();
		}
		KasaFixture.restoreParameter("KASA_POPUST", popustPre);
	}

	@Test
	void receiptLinesByCodeBarcodeAndScaleAreEditedDeletedAndTheOpenReceiptIsResumed() throws Exception {
		// In code mode, Enter in the code field looks the text up as an article code.
		app.getLocalMachineUserSettings().setProperty(PzDialogIzradaMaloprodajnogRacunaNew.KASA_NACIN, "SIFRA");
		PzDialogIzradaMaloprodajnogRacunaNew dlg = otvori();
		assertEquals(rj.getId(), ((Radnajedinica) dlg.getSession().getParameter("kasa_rj")).getId());
		assertTrue(dlg.getTitle().endsWith(rj.getPunNaziv()));
		prazan(dlg);
		// with no item chosen, the quantity field's verifier lets the focus go
		edt(() -> {
			PzDoubleField kolicina = field(dlg, "dfKolicina");
			assertTrue(kolicina.getInputVerifier().verify(kolicina));
		});
		// Allocation before any line is added; every later check is relative to it.
		double aloc = alokacija();
		PzTextField sifra = field(dlg, "tfSifraProizvoda");

		// by code: the stock price is offered; quantity, price and discount are typed
		unesi(sifra, SIFRA_A);
		edt(() -> {
			assertEquals("Mleko " + SFX, ((PzTextField) field(dlg, "tfNaziv")).getText());
			assertEquals(150.0, ((PzDoubleField) field(dlg, "dfCena")).getVal());
			((PzDoubleField) field(dlg, "dfKolicina")).setVal(2);
			((PzDoubleField) field(dlg, "dfCena")).setVal(100);
			((PzDoubleField) field(dlg, "dfProcRabata")).setVal(10);
			((JButton) field(dlg, "btnDodaj")).doClick();
		});
		Proizvodfiskalniracun a = stavka(dlg, SIFRA_A);
		assertEquals(2.0, a.getKolicina());
		// The price is 100 less 10 %, so 90. The discount is 2 × 10 = 20, and the total is 2 × 90
		// = 180.
		assertEquals(90.0, a.getCena());
		assertEquals(20.0, a.getRabat());
		assertEquals(new BigDecimal("180.00"), ukupno(dlg));

		// an unknown code is refused with a message
		EventQueue.invokeLater(() -> unesiNaEdt(sifra, "NEMA" + SFX));
		assertTrue(odgovori(JOptionPane.OK_OPTION).contains("NEMA" + SFX));
		assertEquals(1, redova(dlg));

		// by bar code (F12), then a scale bar code: prefix 28, the code digits, quantity 01.250
		edt(() -> ((JButton) field(dlg, "btnPrekoBarkoda")).doClick());
		// The chosen mode is stored in the machine's settings, so it is also what the next opening
		// starts with.
		assertEquals("BARKOD", app.getLocalMachineUserSettings().getString(PzDialogIzradaMaloprodajnogRacunaNew.KASA_NACIN));
		unesi(sifra, BARKOD_B);
		cekaj(() -> redova(dlg) == 2);
		// "28", the five code digits, then "01250" read as quantity 1.250, then a final digit.
		unesi(sifra, "28" + vaga + "012505");
		cekaj(() -> redova(dlg) == 3);
		Proizvodfiskalniracun b = stavka(dlg, SIFRA_B), v = stavka(dlg, SIFRA_V);
		assertEquals(1.0, b.getKolicina());
		assertEquals(50.0, b.getCena());
		assertEquals(1.25, v.getKolicina());
		assertEquals(80.0, v.getCena());
		// 180 + 1 × 50 + 1.25 × 80 = 330.
		assertEquals(new BigDecimal("330.00"), ukupno(dlg));
		// Lines of 2, 1 and 1.25 allocate 4.25 more.
		assertEquals(aloc + 4.25, alokacija(), 1e-9);
		// a price code with a comma in the price is no price code, just an unknown bar code
		String zarez = "S" + BARKOD_B + "C1,5";
		EventQueue.invokeLater(() -> unesiNaEdt(sifra, zarez));
		assertEquals("Nepostoje\u0107a \u0161ifra: " + zarez, odgovori(JOptionPane.OK_OPTION));
		assertEquals(3, redova(dlg));

		// F3 edits the selected line: quantity 3, price 100, 5 % discount
		izaberi(dlg, a);
		EventQueue.invokeLater(() -> pritisni(sifra, JComponent.WHEN_FOCUSED, "F3"));
		IzmenaStavke izmena = prozor(IzmenaStavke.class);
		edt(() -> {
			((PzDoubleField) field(izmena, "dblKolicina")).setVal(3);
			((PzDoubleField) field(izmena, "dblCena")).setVal(100);
			((PzDoubleField) field(izmena, "dfPopust")).setVal(5);
			((JButton) field(izmena, "btnOK")).doClick();
		});
		cekaj(() -> !izmena.isShowing());
		a = stavka(dlg, SIFRA_A);
		assertEquals(3.0, a.getKolicina());
		// The price is 100 less 5 %, so 95. The total is 3 × 95 + 50 + 100 = 435.
		assertEquals(95.0, a.getCena());
		assertEquals(new BigDecimal("435.00"), ukupno(dlg));

		// CTRL+DEL deletes the selected line once the question is answered
		izaberi(dlg, b);
		EventQueue.invokeLater(() -> pritisni(field(dlg, "btnBrisanje"), JComponent.WHEN_IN_FOCUSED_WINDOW, "ctrl DELETE"));
		odgovori(JOptionPane.YES_OPTION);
		cekaj(() -> redova(dlg) == 2);
		// Deleting the 50 line leaves 435 − 50 = 385.
		assertEquals(new BigDecimal("385.00"), ukupno(dlg));
		int id = racun(dlg).getIdDok();
		assertEquals(2, izBaze(id).getProizvodfiskalniracuns().size());

		// closing and reopening resumes the user's open receipt with its lines
		edt(dlg::dispose);
		PzDialogIzradaMaloprodajnogRacunaNew ponovo = otvori();
		assertEquals(id, racun(ponovo).getIdDok());
		assertEquals(2, redova(ponovo));
		assertEquals(new BigDecimal("385.00"), ukupno(ponovo));

		// CTRL+Q deletes everything: the receipt is kept as deleted, its stock released, a new one begun
		obrisiSve(ponovo);
		assertNotEquals(id, racun(ponovo).getIdDok());
		// -1 in arhiviran marks the receipt and its document as deleted rather than removing their
		// rows.
		assertEquals(-1, izBaze(id).getArhiviran());
		assertEquals(-1, izBaze(id).getDokument().getArhiviran());
		assertEquals(aloc, alokacija(), 1e-9);
		edt(ponovo::dispose);
	}

	@Test
	void proformaInvoiceAndPreBillLinesAreCopiedIntoTheReceipt() throws Exception {
		// A buyer code from 500000 to 899999 that changes with the clock, so runs do not collide.
		int sfrKomitent = 500000 + (int) (System.currentTimeMillis() % 400000);
		int predracun;
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			em.createNativeQuery("INSERT INTO komitent (sfrkomitent, naziv, pib, matbroj, tip) VALUES (?1, ?2, '100000002', '12345679', 0)")
					.setParameter(1, sfrKomitent).setParameter(2, "Kupac " + SFX).executeUpdate();
			Pzuser user = em.find(Pzuser.class, app.getSession().getLoggedUser().getPzusername());
			// the buyer's proforma invoice: 4 x 120 of article A
			Faktura f = new Faktura();
			f.setTip(UzmiDokument.PROFAKTURA);
			f.setKomitent(em.find(Komitent.class, sfrKomitent));
			f.setRadnajedinica(rj);
			f.setDatum(new Date(System.currentTimeMillis()));
			Artikalfaktura af = new Artikalfaktura();
			af.setId(0, SIFRA_A, 1);
			af.setArtikal(em.find(Artikal.class, SIFRA_A));
			af.setNaziv("Mleko " + SFX);
			af.setJm("kom");
			af.setKolicina(4);
			af.setCena(120);
			af.getAftaksas().add(new Aftaksa(0, SIFRA_A, "T1", 1, 20.0, "PDV", ""));
			f.getArtikalfakturas().add(af);
			// Archived inside this transaction, so both documents are committed together below.
			PzDokumentManager.getInstance().arhivirajDokument(f, true, null, em);
			// today's pre-bill of the unit: 3 x 50 of article B
			Fiskalniracun r = new Fiskalniracun();
			r.setTip("ISECAK");
			r.setPodTip(InvoiceTransaction.PROFORMA_SALE.getValue());
			r.setRadnajedinica(rj);
			r.setVreme(new Timestamp(System.currentTimeMillis()));
			r.setPzuser(user);
			Proizvodfiskalniracun p = new Proizvodfiskalniracun();
			p.init(r, em.find(Proizvod.class, SIFRA_B));
			p.setNaziv("Sok " + SFX);
			p.setJm("kom");
			p.setKolicina(3);
			p.setCena(50);
			r.getProizvodfiskalniracuns().add(p);
			PzDokumentManager.getInstance().arhivirajDokument(r, true, null, em);
			predracun = r.getIdDok();
			em.getTransaction().commit();
		} finally {
			em.close();
		}
		PzDialogIzradaMaloprodajnogRacunaNew dlg = otvori();
		prazan(dlg);
		double aloc = alokacija();

		// F10 "Uzmi profakturu": the buyer by his code, then his proforma invoice (Enter)
		EventQueue.invokeLater(() -> pritisni(field(dlg, "btnProfaktura"), JComponent.WHEN_IN_FOCUSED_WINDOW, "F10"));
		IzborKomitenta kupac = prozor(IzborKomitenta.class);
		edt(() -> {
			unesiNaEdt(field(kupac, "tfSifraKom"), String.valueOf(sfrKomitent));
			((JButton) field(kupac, "btnPotvrdi")).doClick();
		});
		PzTable fakture = field(prozor(UzmiDokument.class), "tabela");
		edt(() -> {
			assertEquals(1, fakture.getDataSize());
			fakture.setRowSelectionInterval(0, 0);
			pritisni(fakture, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "ENTER");
		});
		cekaj(() -> redova(dlg) == 1);
		assertEquals(4.0, stavka(dlg, SIFRA_A).getKolicina());
		// 4 × 120 = 480.
		assertEquals(new BigDecimal("480.00"), ukupno(dlg));

		// CTRL+P "Uzmi predra\u010dun": the unit's pre-bills of today, one picked with Enter
		EventQueue.invokeLater(() -> pritisni(field(dlg, "btnPredracun"), JComponent.WHEN_IN_FOCUSED_WINDOW, "ctrl P"));
		IzborDokumenta izbor = prozor(IzborDokumenta.class);
		PzTable racuni = field(izbor, "tabelaRacun");
		// Polled because the picker may fill its table after the window shows.
		cekaj(() -> Screen.edt(() -> red(racuni, predracun) >= 0));
		// a search of days with no receipts empties the table; today's search lists the pre-bill again
		trazi(izbor, Date.valueOf("2001-01-01"));
		cekaj(() -> Screen.edt(() -> racuni.getRowCount() == 0));
		trazi(izbor, new Date(System.currentTimeMillis()));
		cekaj(() -> Screen.edt(() -> red(racuni, predracun) >= 0));
		edt(() -> {
			racuni.setRowSelectionInterval(red(racuni, predracun), red(racuni, predracun));
			pritisni(racuni, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, "ENTER");
		});
		cekaj(() -> redova(dlg) == 2);
		assertEquals(3.0, stavka(dlg, SIFRA_B).getKolicina());
		// 480 + 3 × 50 = 630.
		assertEquals(new BigDecimal("630.00"), ukupno(dlg));
		assertEquals(2, izBaze(racun(dlg).getIdDok()).getProizvodfiskalniracuns().size());
		// the copied lines are allocated as typed ones, and "delete all" releases them
		assertEquals(aloc + 7, alokacija(), 1e-9);

		obrisiSve(dlg);
		assertEquals(aloc, alokacija(), 1e-9);
		edt(dlg::dispose);
	}

	// ---- driving the screen

	/** Opens the screen as its kasa menu item does, answering the L-PFR PIN question when it comes. */
	private static PzDialogIzradaMaloprodajnogRacunaNew otvori() throws Exception {
		Class<?> c = PzDialogIzradaMaloprodajnogRacunaNew.class;
		EventQueue.invokeLater(() -> app.openDialog(c.getName(), null, c.getClassLoader()));
		// The PIN question comes first only when the L-PFR asks for it, so either window is
		// accepted.
		Window w = Screen.window(x -> x instanceof PzDialogIzradaMaloprodajnogRacunaNew || x instanceof PzDialogPIN);
		if (w instanceof PzDialogPIN pin)
			edt(() -> ((JButton) field(pin, "btnOK")).doClick());
		PzDialogIzradaMaloprodajnogRacunaNew d = prozor(PzDialogIzradaMaloprodajnogRacunaNew.class);
		// The screen is ready once the code field holds the focus.
		cekaj(() -> Screen.edt(() -> ((PzTextField) field(d, "tfSifraProizvoda")).isFocusOwner()));
		return d;
	}

	/** Starts from an empty receipt when an earlier run left lines in the open one. */
	private static void prazan(PzDialogIzradaMaloprodajnogRacunaNew dlg) throws Exception {
		if (redova(dlg) > 0)
			obrisiSve(dlg);
	}

	private static void obrisiSve(PzDialogIzradaMaloprodajnogRacunaNew dlg) throws Exception {
		int id = racun(dlg).getIdDok();
		EventQueue.invokeLater(() -> pritisni(field(dlg, "tfSifraProizvoda"), JComponent.WHEN_FOCUSED, "control Q"));
		odgovori(JOptionPane.YES_OPTION);
		// Done only when a new receipt id has replaced the old one and the table is empty.
		cekaj(() -> racun(dlg).getIdDok() != id && redova(dlg) == 0);
	}

	/** Types a code in the code field (its focus asked for when elsewhere) and presses Enter there. */
	private static void unesi(PzTextField field, String text) throws Exception {
		cekaj(() -> Screen.edt(() -> {
			if (!field.isFocusOwner()) {
				// after a message box closes, the dialog may be left without window focus (no window manager)
				SwingUtilities.getWindowAncestor(field).toFront();
				field.requestFocus();
			}
			return field.isFocusOwner();
		}));
		edt(() -> unesiNaEdt(field, text));
	}

	private static void unesiNaEdt(PzTextField field, String text) {
		field.setText(text);
		pritisni(field, JComponent.WHEN_FOCUSED, "ENTER");
	}

	/** Runs the action the key is bound to in the component's input and action maps. */
	private static void pritisni(JComponent c, int uslov, String taster) {
		Object kljuc = c.getInputMap(uslov).get(KeyStroke.getKeyStroke(taster));
		c.getActionMap().get(kljuc).actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, taster));
	}

	/** Answers the message box or question that comes up and returns its text. */
	private static String odgovori(int odgovor) throws Exception {
		// The window holding a JOptionPane. Setting its value closes the dialog that JOptionPane
		// built, which the wait below sees.
		Window w = Screen.window(x -> Screen.find(x, JOptionPane.class, o -> true) != null);
		String tekst = Screen.edt(() -> {
			JOptionPane pane = Screen.find(w, JOptionPane.class, o -> true);
			pane.setValue(odgovor);
			return String.valueOf(pane.getMessage());
		});
		cekaj(() -> !w.isShowing());
		return tekst;
	}

	private static void izaberi(PzDialogIzradaMaloprodajnogRacunaNew dlg, Proizvodfiskalniracun p) throws Exception {
		edt(() -> {
			PzTable t = field(dlg, "table");
			for (int i = 0; i < t.getRowCount(); i++)
				if (t.getEntity(t.convertRowIndexToModel(i)) == p)
					t.setRowSelectionInterval(i, i);
		});
	}

	/** Searches the picker's receipts of one day with its "Prika\u017ei" button. */
	private static void trazi(IzborDokumenta izbor, Date dan) throws Exception {
		edt(() -> {
			((PzDateField) field(izbor, "dfStart")).setVal(dan);
			((PzDateField) field(izbor, "dfEnd")).setVal(dan);
			((JButton) field(izbor, "btnSearch")).doClick();
		});
	}

	private static int red(PzTable t, int idDok) {
		// View rows are turned into model rows so that sorting cannot pick the wrong receipt.
		for (int i = 0; i < t.getRowCount(); i++)
			if (((Fiskalniracun) t.getEntity(t.convertRowIndexToModel(i))).getIdDok() == idDok)
				return i;
		return -1;
	}

	private static Fiskalniracun racun(PzDialogIzradaMaloprodajnogRacunaNew dlg) throws Exception {
		return Screen.edt(() -> field(dlg, "racun"));
	}

	private static int redova(PzDialogIzradaMaloprodajnogRacunaNew dlg) throws Exception {
		return Screen.edt(() -> ((PzTable) field(dlg, "table")).getDataSize());
	}

	private static Proizvodfiskalniracun stavka(PzDialogIzradaMaloprodajnogRacunaNew dlg, String sifra) throws Exception {
		return Screen.edt(() -> ((Fiskalniracun) field(dlg, "racun")).getProizvodfiskalniracuns().stream()
				.filter(p -> p.getId().getSfrProizvod().equals(sifra)).findFirst().orElseThrow());
	}

	/** The total shown, once the screen has refreshed it. */
	private static BigDecimal ukupno(PzDialogIzradaMaloprodajnogRacunaNew dlg) throws Exception {
		// An empty task on the event thread runs only after the events queued before it, so the
		// refresh of the total has been done.
		edt(() -> {
		});
		return Screen.edt(() -> ((PzDoubleField) field(dlg, "dfUkupno")).getBigDecimal());
	}

	/** Stock of the test's articles allocated to open receipts. */
	private static double alokacija() {
		double s = 0;
		for (String sifra : new String[] { SIFRA_A, SIFRA_B, SIFRA_V })
			s += PzEntityManager.find(Stanje.class, new StanjePK(sifra, rj)).getAlocKolicina();
		return s;
	}

	private static Fiskalniracun izBaze(int idDok) {
		EntityManager em = PzEntityManager.getEm();
		try {
			Fiskalniracun f = em.find(Fiskalniracun.class, idDok);
			// Refreshed so the values come from the database, not from a cached copy. The lines
			// are loaded before the manager is closed.
			em.refresh(f);
			f.getProizvodfiskalniracuns().size();
			return f;
		} finally {
			em.close();
		}
	}

	// ---- windows, fields, waiting

	private static <T extends Window> T prozor(Class<T> type) throws Exception {
		return type.cast(Screen.window(type::isInstance));
	}

	private static void cekaj(Callable<Boolean> uslov) throws Exception {
		// Polls every 100 ms and fails with "timed out" after 30 s.
		for (long kraj = System.currentTimeMillis() + 30000; !uslov.call(); Thread.sleep(100))
			assertTrue(System.currentTimeMillis() < kraj, "timed out");
	}
}
