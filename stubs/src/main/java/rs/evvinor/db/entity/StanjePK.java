/* Stand-in for the host program's class rs.evvinor.db.entity.StanjePK (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Embeddable;

/** Id of a stock row: product code in a work unit. */
@Embeddable
public class StanjePK extends ProizvodRjPK {
	private static final long serialVersionUID = 1L;

	public StanjePK() {
	}

	public StanjePK(String sfrProizvod, String oznOgranak, String oznRj) {
		super(sfrProizvod, oznOgranak, oznRj);
	}

	public StanjePK(String sfrProizvod, Radnajedinica rj) {
		super(sfrProizvod, rj);
	}
}
