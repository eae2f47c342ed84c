/* Stand-in for the host program's class rs.evvinor.db.entity.Artikalnivelacija, a line of a price-levelling document (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** Old and new selling price of an article and the quantity in stock. */
@Entity
public class Artikalnivelacija extends PzEntity {
	private static final long serialVersionUID = 1L;
	@EmbeddedId
	private StavkaPK id;
	private double kolicina;
	private double staraCena;
	private double novaCena;
	@ManyToOne
	@JoinColumn(name = "iddok", insertable = false, updatable = false)
	private Nivelacija nivelacija;

	public Artikalnivelacija() {
	}

	public Artikalnivelacija(String sfrProizvod, int rBroj, double kolicina, double staraCena, double novaCena) {
		id = new StavkaPK(0, sfrProizvod, rBroj);
		this.kolicina = kolicina;
		this.staraCena = staraCena;
		this.novaCena = novaCena;
	}

	void setNivelacija(Nivelacija n) {
		nivelacija = n;
		id.setIdDok(n.getIdDok());
	}

	public StavkaPK getId() { return id; }
	public double getNovaCena() { return novaCena; }
}
