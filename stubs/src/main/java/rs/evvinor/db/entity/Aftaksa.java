/* Stand-in for the host program's class rs.evvinor.db.entity.Aftaksa, the tax of an invoice line (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzADTaksa;

/** Tax of an invoice line. */
@Entity
public class Aftaksa extends PzADTaksa {
	private static final long serialVersionUID = 1L;
	private String opis;
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "iddok", referencedColumnName = "iddok", insertable = false, updatable = false),
			@JoinColumn(name = "sfrproizvod", referencedColumnName = "sfrproizvod", insertable = false, updatable = false),
			@JoinColumn(name = "rbroj", referencedColumnName = "rbroj", insertable = false, updatable = false) })
	private Artikalfaktura artikalfaktura;

	public Aftaksa() {
	}

	public Aftaksa(int idDok, String sfrProizvod, String oznTarGr, int rBroj, double stopa, String oznVrstaTG, String opis) {
		id.setIdDok(idDok);
		id.setSfrProizvod(sfrProizvod);
		id.setOznTarGr(oznTarGr);
		id.setrBroj(rBroj);
		this.stopa = stopa;
		this.oznVrstaTG = oznVrstaTG;
		this.opis = opis;
	}

	public Aftaksa(PzADTaksa t) {
		super(t);
	}

	public void setArtikalfaktura(Artikalfaktura a) {
		artikalfaktura = a;
		id.setStavka(a.getId());
	}
}
