/* Stand-in for the host program's class rs.evvinor.sifarnici.gui.PzDialogKomintenti (the host ERP is not part of this repository). */
package rs.evvinor.sifarnici.gui;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.swing.PzDialog;

/** Picks a business partner. */
public class PzDialogKomintenti extends PzSifarnikDialog {
	private static final long serialVersionUID = 1L;

	public PzDialogKomintenti(PzDialog parent) {
		super(parent, "Komitenti");
	}

	@SuppressWarnings("unchecked")
	public static Komitent getKomitent(PzDialog parent) {
		PzDialogKomintenti d = new PzDialogKomintenti(parent);
		d.setLista(PzEntityManager.getList("SELECT k FROM Komitent k ORDER BY k.naziv"), new PzEntityFilter() {
			public String[] getColumnNames() { return new String[] { "Šifra", "Naziv", "PIB", "Matični broj", "Mesto" }; }

			public Object[] getValues(PzEntity e) {
				Komitent k = (Komitent) e;
				return new Object[] { k.getSfrKomitent(), k.getNaziv(), k.getPib(), k.getMatBroj(), k.getGrad() };
			}
		});
		return (Komitent) d.izaberiEntitet();
	}
}
