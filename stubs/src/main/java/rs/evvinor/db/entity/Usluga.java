/* Stand-in for the host program's class rs.evvinor.db.entity.Usluga (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** A service of the code list with its price and tariff group. */
@Entity
public class Usluga extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private String sfrProizvod;
	private String naziv;
	private double cena;
	@ManyToOne
	@JoinColumn(name = "ozntargr")
	private Tarifnagrupa tarifnagrupa;

	public String getSfrProizvod() { return sfrProizvod; }
	public String getNaziv() { return naziv; }
	public double getCena() { return cena; }
	public Tarifnagrupa getTarifnagrupa() { return tarifnagrupa; }
}
