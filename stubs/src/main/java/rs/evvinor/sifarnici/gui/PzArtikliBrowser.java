/* Stand-in for the host program's class rs.evvinor.sifarnici.gui.PzArtikliBrowser (the host ERP is not part of this repository). */
package rs.evvinor.sifarnici.gui;

import javax.persistence.EntityManager;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.Stanjeartikal;
import rs.evvinor.swing.PzDialog;

/** Picks an article in stock of a work unit. */
public class PzArtikliBrowser extends PzSifarnikDialog {
	private static final long serialVersionUID = 1L;

	public PzArtikliBrowser(PzDialog parent) {
		super(parent, "Artikli");
	}

	public static Stanjeartikal getStanjeArtikal(PzDialog parent, Radnajedinica rj) {
		PzArtikliBrowser d = new PzArtikliBrowser(parent);
		EntityManager em = PzEntityManager.getEm();
		try {
			d.setLista(em.createQuery("SELECT a FROM Stanjeartikal a WHERE a.id.oznRj = :rj AND a.id.oznOgranak = :ogranak ORDER BY a.naziv",
					Stanjeartikal.class).setParameter("rj", rj.getId().getOznRj()).setParameter("ogranak", rj.getId().getOznOgranak())
					.getResultList(), new PzEntityFilter() {
						public String[] getColumnNames() { return new String[] { "Šifra", "Naziv", "Bar kod", "JM", "Cena", "Raspoloživo" }; }

						public Object[] getValues(PzEntity e) {
							Stanjeartikal s = (Stanjeartikal) e;
							return new Object[] { s.getId().getSfrProizvod(), s.getNaziv(), s.getBarKod(), s.getJedMere(), s.getProdCena(),
									s.getRaspKolicina() };
						}
					});
		} finally {
			em.close();
		}
		return (Stanjeartikal) d.izaberiEntitet();
	}
}
