/* Stand-in for the host program's class rs.evvinor.db.entity.Dtaksa, the tax totals of the generic document row (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;

import rs.evvinor.db.PzTaksaDokument;

/** Tax total kept with the generic document row. */
@Entity
public class Dtaksa extends PzTaksaDokument {
	private static final long serialVersionUID = 1L;

	public Dtaksa() {
	}

	public Dtaksa(int idDok, PzTaksaDokument t) {
		id = new TaksaPK(idDok, t.getId().getTip(), t.getId().getOznTarGr());
		iznos = t.getIznos();
		osnovica = t.getOsnovica();
		vrsta = t.getVrsta();
	}
}
