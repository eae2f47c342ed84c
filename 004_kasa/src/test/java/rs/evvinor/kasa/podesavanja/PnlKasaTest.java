/*
 * Stores each discount mode through a freshly built PnlKasa tab, then checks the stored
 * KASA_POPUST value and which discount field is enabled on a newly built receipt screen and on the
 * payment dialog. store selects the choice in the tab's radio group and merges all of the tab's
 * parameters in one transaction. enabled builds a dialog, reads one field's state and disposes it.
 * The old value is read before the first store and written back after the test.
 */
package rs.evvinor.kasa.podesavanja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Parameter;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.RadnajedinicaPK;
import rs.evvinor.kasa.KasaFixture;
import rs.evvinor.kasa.KasaTestHost;
import rs.evvinor.kasa.Screen;
import rs.evvinor.kasa.gui.ArhiviranjeNew;
import rs.evvinor.kasa.gui.PzDialogIzradaMaloprodajnogRacunaNew;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzRadioGroup;

/** The "Kasa" settings tab stores the discount mode KASA_POPUST; the receipt screen and the payment dialog follow it. */
class PnlKasaTest {

	/**
	 * May be null when the parameter did not exist; restore writes back whatever was read.
	 */
	private String before;

	/** Chooses the mode on a new tab and stores its parameters, as the settings window's "Snimi" does. */
	@SuppressWarnings("unchecked")
	private void store(String choice) throws Exception {
		// invokeAndWait blocks until the parameters are committed, so the parameter reads right
		// after store see the new value.
		SwingUtilities.invokeAndWait(() -> {
			PnlKasa tab = new PnlKasa();
			// Only direct children are searched; a PzRadioGroup nested deeper would keep its old
			// selection.
			for (Component c : tab.getComponents()) {
				if (c instanceof PzRadioGroup) {
					((PzRadioGroup<String>) c).setSelectedValue(choice);
				}
			}
			EntityManager em = PzEntityManager.getEm();
			try {
				em.getTransaction().begin();
				// merge updates the parameter row with the same key or adds it, so storing twice
				// does not duplicate it.
				for (Parameter p : tab.getParameters()) {
					em.merge(p);
				}
				em.getTransaction().commit();
			} finally {
				em.close();
			}
		});
	}

	/** Whether the field of the dialog is enabled once the dialog is built. */
	private boolean enabled(Callable<PzDialog> open, String field) throws Exception {
		// Building, reading and disposing all happen in one event-thread call, so the state read
		// is the one the constructor left.
		return Screen.edt(() -> {
			PzDialog dlg = open.call();
			boolean enabled = KasaFixture.<Component> field(dlg, field).isEnabled();
			dlg.dispose();
			return enabled;
		});
	}

	/** The payment dialog, as the receipt screen opens it for its receipt of unit 01. */
	private static PzDialog payment() {
		PzDialog screen = new PzDialog();
		Fiskalniracun racun = new Fiskalniracun();
		// The unit with key ("01", "01") must exist in the database, or the receipt gets no unit.
		racun.setRadnajedinica(PzEntityManager.find(Radnajedinica.class, new RadnajedinicaPK("01", "01")));
		screen.getSession().putParameter("parameter", "izradaRacuna");
		screen.getSession().putParameter("racun", racun);
		screen.getSession().putParameter("updateKolicine", true);
		return new ArhiviranjeNew(screen);
	}

	@Test
	void discountModeIsStoredAndTheReceiptScreenAndPaymentFollowIt() throws Exception {
		// Called for its side effect of starting the shared host before any parameter is read.
		KasaTestHost.get();
		before = PzParameter.getParameterValue("KASA_POPUST", null);
		Callable<PzDialog> screen = () -> new PzDialogIzradaMaloprodajnogRacunaNew(new JFrame());

		// UKUPNO stores "racun": the per-line discount is off and the payment discount is on;
		// POJEDINACNO stores "stavka" and flips both.
		store(PnlKasa.UKUPNO);
		assertEquals("racun", PzParameter.getParameterValue("KASA_POPUST"));
		assertFalse(enabled(screen, "dfProcRabata"));
		assertTrue(enabled(PnlKasaTest::payment, "dfPopust"));

		store(PnlKasa.POJEDINACNO);
		assertEquals("stavka", PzParameter.getParameterValue("KASA_POPUST"));
		assertTrue(enabled(screen, "dfProcRabata"));
		assertFalse(enabled(PnlKasaTest::payment, "dfPopust"));
	}

	@AfterEach
	void restore() {
		// Runs even after a failed assertion, so a half-switched mode does not leak into other
		// tests.
		KasaFixture.restoreParameter("KASA_POPUST", before);
	}
}
