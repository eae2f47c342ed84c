/* Stand-in for the host program's class rs.evvinor.db.PzArtikalDokument (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javax.persistence.MappedSuperclass;

import rs.evvinor.db.entity.Artikal;

/** An article line of a document. */
@MappedSuperclass
public abstract class PzArtikalDokument extends PzProizvodDokument {
	private static final long serialVersionUID = 1L;

	protected double nabCena;
	protected BigDecimal prosNabCena;

	public abstract Artikal getArtikal();

	/** Selling price before the discount: the price plus the discount per unit. */
	public BigDecimal getProdCena() {
		double bruto = kolicina == 0 ? cena : cena + rabat / kolicina;
		return BigDecimal.valueOf(bruto).setScale(2, RoundingMode.HALF_UP);
	}

	public double getNabCena() { return nabCena; }
	public void setNabCena(double nabCena) { this.nabCena = nabCena; }
	public BigDecimal getProsNabCena() { return prosNabCena; }
	public void setProsNabCena(BigDecimal prosNabCena) { this.prosNabCena = prosNabCena; }
}
