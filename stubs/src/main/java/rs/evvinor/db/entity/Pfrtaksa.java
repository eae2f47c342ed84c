/* Stand-in for the host program's class rs.evvinor.db.entity.Pfrtaksa, the tax of a receipt line (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzADTaksa;

/** Tax of a fiscal receipt line. */
@Entity
public class Pfrtaksa extends PzADTaksa {
	private static final long serialVersionUID = 1L;
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "iddok", referencedColumnName = "iddok", insertable = false, updatable = false),
			@JoinColumn(name = "sfrproizvod", referencedColumnName = "sfrproizvod", insertable = false, updatable = false),
			@JoinColumn(name = "rbroj", referencedColumnName = "rbroj", insertable = false, updatable = false) })
	private Proizvodfiskalniracun proizvodfiskalniracun;

	public Pfrtaksa() {
	}

	public Pfrtaksa(PzADTaksa t) {
		super(t);
	}

	public Pfrtaksa(Tarifnagrupa tg) {
		id.setOznTarGr(tg.getOznTarGr());
		stopa = tg.getStopa();
		oznVrstaTG = tg.getOznVrstaTG();
	}

	public void setProizvodfiskalniracun(Proizvodfiskalniracun p) {
		proizvodfiskalniracun = p;
		id.setStavka(p.getId());
	}
}
