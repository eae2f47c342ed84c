/* Stand-in for the host program's rs.evvinor.swing.event.PzStanjeartikalChecker (the host ERP is not part of this repository). */
package rs.evvinor.swing.event;

import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.Stanjeartikal;
import rs.evvinor.db.entity.StanjeartikalPK;
import rs.evvinor.swing.fields.PzTextField;

/** Finds the stock row of the article whose code is in the field, in the given work unit. */
public class PzStanjeartikalChecker implements PzEntityChecker {
	private final PzTextField field;
	private final Radnajedinica rj;

	public PzStanjeartikalChecker(PzTextField field, Radnajedinica rj) {
		this.field = field;
		this.rj = rj;
	}

	public PzEntity getEntity() {
		String sifra = field.getVal().trim();
		if (sifra.length() == 0 || rj == null) {
			return null;
		}
		return PzEntityManager.find(Stanjeartikal.class, new StanjeartikalPK(sifra, rj));
	}
}
