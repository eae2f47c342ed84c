/* Stand-in for the host program's class rs.evvinor.db.entity.Proizvod (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;

import rs.evvinor.db.PzEntity;

/** A product code: an article or a service with the same code. */
@Entity
public class Proizvod extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private String sfrProizvod;
	@OneToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private Artikal artikal;
	@OneToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private Usluga usluga;

	public String getSfrProizvod() { return sfrProizvod; }
	public Artikal getArtikal() { return artikal; }
	public Usluga getUsluga() { return usluga; }
}
