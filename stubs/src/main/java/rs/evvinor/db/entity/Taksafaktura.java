/* Stand-in for the host program's class rs.evvinor.db.entity.Taksafaktura (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzTaksaDokument;

/** Tax total of an invoice. */
@Entity
public class Taksafaktura extends PzTaksaDokument {
	private static final long serialVersionUID = 1L;
	@ManyToOne
	@JoinColumn(name = "iddok", insertable = false, updatable = false)
	private Faktura faktura;

	public Taksafaktura() {
	}

	public Taksafaktura(int idDok, String tip, String oznTarGr) {
		id = new TaksaPK(idDok, tip, oznTarGr);
	}

	public void setFaktura(Faktura f) {
		faktura = f;
		id.setIdDok(f.getIdDok());
	}
}
