/* Stand-in for the host program's class rs.evvinor.db.PzProizvodDokument (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;

import rs.evvinor.db.entity.StavkaPK;

/** A document line (article or service). Prices include the taxes. */
@MappedSuperclass
public abstract class PzProizvodDokument extends PzEntity {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	protected StavkaPK id = new StavkaPK();
	protected int sort;
	protected String naziv;
	protected String jm;
	protected String bliziOpis;
	protected double kolicina;
	protected double cena;
	protected double procRabata;
	protected double rabat;

	/** Per-line taxes. */
	public abstract List<? extends PzADTaksa> getTaksas();

	/** The line tax of the given kind ("PDV"), null when the line has none. */
	public PzADTaksa getTaksa(String vrsta) {
		if (getTaksas() == null)
			return null;
		for (PzADTaksa t : getTaksas())
			if (vrsta.equals(t.getOznVrstaTG()))
				return t;
		return null;
	}

	/** Amount of the line: price times quantity, rounded to two places. */
	public BigDecimal getIznos() {
		return BigDecimal.valueOf(cena * kolicina).setScale(2, RoundingMode.HALF_UP);
	}

	/** Tax of the given kind contained in the line amount. */
	public BigDecimal calculateTaksa(String vrsta) {
		PzADTaksa t = getTaksa(vrsta);
		if (t == null)
			return BigDecimal.ZERO;
		BigDecimal stopa = BigDecimal.valueOf(t.getStopa());
		return getIznos().multiply(stopa).divide(stopa.add(BigDecimal.valueOf(100)), 2, RoundingMode.HALF_UP);
	}

	/** Line amount without the tax of the given kind. */
	public BigDecimal calculateOsnovica(String vrsta) {
		return getIznos().subtract(calculateTaksa(vrsta));
	}

	public StavkaPK getId() { return id; }
	public void setId(StavkaPK id) { this.id = id; }
	public String getSifra() { return id == null ? null : id.getSfrProizvod(); }
	public int getSort() { return sort; }
	public void setSort(int sort) { this.sort = sort; }
	public String getNaziv() { return naziv; }
	public void setNaziv(String naziv) { this.naziv = naziv; }
	public String getJm() { return jm; }
	public void setJm(String jm) { this.jm = jm; }
	public String getBliziOpis() { return bliziOpis; }
	public void setBliziOpis(String bliziOpis) { this.bliziOpis = bliziOpis; }
	public double getKolicina() { return kolicina; }
	public void setKolicina(double kolicina) { this.kolicina = kolicina; }
	public double getCena() { return cena; }
	public void setCena(double cena) { this.cena = cena; }
	public double getProcRabata() { return procRabata; }
	public void setProcRabata(double procRabata) { this.procRabata = procRabata; }
	public double getRabat() { return rabat; }
	public void setRabat(double rabat) { this.rabat = rabat; }
}
