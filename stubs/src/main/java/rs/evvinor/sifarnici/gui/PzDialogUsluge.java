/* Stand-in for the host program's class rs.evvinor.sifarnici.gui.PzDialogUsluge (the host ERP is not part of this repository). */
package rs.evvinor.sifarnici.gui;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Usluga;
import rs.evvinor.swing.PzDialog;

/** Picks a service; the choice (or null) is left in the session under "usluga". */
public class PzDialogUsluge extends PzSifarnikDialog {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("unchecked")
	public PzDialogUsluge(PzDialog parent) {
		super(parent, "Usluge");
		setLista(PzEntityManager.getList("SELECT u FROM Usluga u ORDER BY u.naziv"), new PzEntityFilter() {
			public String[] getColumnNames() { return new String[] { "Šifra", "Naziv", "Cena" }; }

			public Object[] getValues(PzEntity e) {
				Usluga u = (Usluga) e;
				return new Object[] { u.getSfrProizvod(), u.getNaziv(), u.getCena() };
			}
		});
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				getSession().putParameter("usluga", getIzabran());
			}
		});
	}
}
