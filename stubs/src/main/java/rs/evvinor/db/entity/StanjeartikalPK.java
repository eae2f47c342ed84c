/* Stand-in for the host program's class rs.evvinor.db.entity.StanjeartikalPK (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Embeddable;

/** Id of a stock row: product code in a work unit. */
@Embeddable
public class StanjeartikalPK extends ProizvodRjPK {
	private static final long serialVersionUID = 1L;

	public StanjeartikalPK() {
	}

	public StanjeartikalPK(String sfrProizvod, String oznOgranak, String oznRj) {
		super(sfrProizvod, oznOgranak, oznRj);
	}

	public StanjeartikalPK(String sfrProizvod, Radnajedinica rj) {
		super(sfrProizvod, rj);
	}
}
