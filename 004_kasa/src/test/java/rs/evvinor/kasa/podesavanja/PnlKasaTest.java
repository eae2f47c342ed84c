package rs.evvinor.kasa.podesavanja;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;

import javax.persistence.EntityManager;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Parameter;
import rs.evvinor.kasa.KasaFixture;
import rs.evvinor.kasa.KasaTestHost;
import rs.evvinor.kasa.gui.PzDialogIzradaMaloprodajnogRacunaNew;
import rs.evvinor.swing.PzRadioGroup;

/** The "Kasa" settings tab stores the discount mode KASA_POPUST, and the receipt screen follows it. */
class PnlKasaTest {

	private String before;

	/** Chooses the mode on a new tab and stores its parameters, as the settings window's "Snimi" does. */
	@SuppressWarnings("unchecked")
	private void store(String choice) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			PnlKasa tab = new PnlKasa();
			for (Component c : tab.getComponents()) {
				if (c instanceof PzRadioGroup) {
					((PzRadioGroup<String>) c).setSelectedValue(choice);
				}
			}
			EntityManager em = PzEntityManager.getEm();
			try {
				em.getTransaction().begin();
				for (Parameter p : tab.getParameters()) {
					em.merge(p);
				}
				em.getTransaction().commit();
			} finally {
				em.close();
			}
		});
	}

	private boolean discountEditable() throws Exception {
		boolean[] enabled = new boolean[1];
		SwingUtilities.invokeAndWait(() -> {
			PzDialogIzradaMaloprodajnogRacunaNew dlg = new PzDialogIzradaMaloprodajnogRacunaNew(new JFrame());
			enabled[0] = KasaFixture.<Component> field(dlg, "dfProcRabata").isEnabled();
			dlg.dispose();
		});
		return enabled[0];
	}

	@Test
	void discountModeIsStoredAndTheReceiptScreenFollowsIt() throws Exception {
		KasaTestHost.get();
		before = PzParameter.getParameterValue("KASA_POPUST", null);

		store(PnlKasa.UKUPNO);
		assertEquals("racun", PzParameter.getParameterValue("KASA_POPUST"));
		assertFalse(discountEditable());

		store(PnlKasa.POJEDINACNO);
		assertEquals("stavka", PzParameter.getParameterValue("KASA_POPUST"));
		assertTrue(discountEditable());
	}

	@AfterEach
	void restore() {
		KasaFixture.restoreParameter("KASA_POPUST", before);
	}
}
