/* Stand-in for the host program's data layer: the id shared by StanjePK and StanjeartikalPK (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.MappedSuperclass;

/** Id of a stock row: product code in a work unit. Ids of different classes are never equal. */
@MappedSuperclass
public abstract class ProizvodRjPK implements Serializable {
	private static final long serialVersionUID = 1L;
	private String sfrProizvod;
	private String oznOgranak;
	private String oznRj;

	protected ProizvodRjPK() {
	}

	protected ProizvodRjPK(String sfrProizvod, String oznOgranak, String oznRj) {
		this.sfrProizvod = sfrProizvod;
		this.oznOgranak = oznOgranak;
		this.oznRj = oznRj;
	}

	protected ProizvodRjPK(String sfrProizvod, Radnajedinica rj) {
		this(sfrProizvod, rj.getId().getOznOgranak(), rj.getId().getOznRj());
	}

	public String getSfrProizvod() { return sfrProizvod; }
	public String getOznOgranak() { return oznOgranak; }
	public String getOznRj() { return oznRj; }

	@Override
	public boolean equals(Object o) {
		return o instanceof ProizvodRjPK p && p.getClass() == getClass() && Objects.equals(p.sfrProizvod, sfrProizvod)
				&& Objects.equals(p.oznOgranak, oznOgranak) && Objects.equals(p.oznRj, oznRj);
	}

	@Override
	public int hashCode() { return Objects.hash(sfrProizvod, oznOgranak, oznRj); }
}
