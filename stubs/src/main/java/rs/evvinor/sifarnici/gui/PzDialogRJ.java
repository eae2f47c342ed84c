/* Stand-in for the host program's class rs.evvinor.sifarnici.gui.PzDialogRJ (the host ERP is not part of this repository). */
package rs.evvinor.sifarnici.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.swing.PzDialog;

/** Picks a work unit of the allowed kinds; with one such unit it is returned without asking. */
public class PzDialogRJ extends PzSifarnikDialog {
	private static final long serialVersionUID = 1L;

	public PzDialogRJ(PzDialog parent) {
		super(parent, "Radne jedinice");
	}

	/** Units whose kind starts with one of the letters. */
	public static Radnajedinica getRJ(PzDialog parent, Character[] tipovi) {
		List<Character> t = Arrays.asList(tipovi);
		return izaberi(parent, rj -> rj.getTip() != null && !rj.getTip().isEmpty() && t.contains(rj.getTip().charAt(0)));
	}

	/** Units of exactly one of the kinds. */
	public static Radnajedinica getRJ(PzDialog parent, String[] tipovi) {
		List<String> t = Arrays.asList(tipovi);
		return izaberi(parent, rj -> t.contains(rj.getTip()));
	}

	private static Radnajedinica izaberi(PzDialog parent, java.util.function.Predicate<Radnajedinica> dozvoljena) {
		List<Radnajedinica> lista = new ArrayList<>();
		for (Object o : PzEntityManager.getList("SELECT r FROM Radnajedinica r ORDER BY r.id.oznRj, r.id.oznOgranak"))
			if (dozvoljena.test((Radnajedinica) o))
				lista.add((Radnajedinica) o);
		if (lista.size() == 1)
			return lista.get(0);
		PzDialogRJ d = new PzDialogRJ(parent);
		d.setLista(lista, new rs.evvinor.db.PzEntityFilter() {
			public String[] getColumnNames() { return new String[] { "Oznaka", "Ogranak", "Naziv", "Mesto", "Tip" }; }

			public Object[] getValues(PzEntity e) {
				Radnajedinica r = (Radnajedinica) e;
				return new Object[] { r.getId().getOznRj(), r.getId().getOznOgranak(), r.getPunNaziv(), r.getMesto(), r.getTip() };
			}
		});
		return (Radnajedinica) d.izaberiEntitet();
	}
}
