/* Stand-in for the host program's class rs.evvinor.db.entity.Proizvodfiskalniracun (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzArtikalDokument;

/** A line of a fiscal receipt; cena is the unit price after the discount, rabat the discount amount. */
@Entity
public class Proizvodfiskalniracun extends PzArtikalDokument {
	private static final long serialVersionUID = 1L;
	private String dobSifra;
	@ManyToOne
	@JoinColumn(name = "iddok", insertable = false, updatable = false)
	private Fiskalniracun fiskalniracun;
	@ManyToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private Artikal artikal;
	@ManyToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private Proizvod proizvod;
	@OneToMany(mappedBy = "proizvodfiskalniracun", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Pfrtaksa> pfrtaksas = new ArrayList<>();

	public Proizvodfiskalniracun() {
	}

	public Proizvodfiskalniracun(int idDok, String sfrProizvod, int rBroj, String bliziOpis, double cena, String jm,
			double kolicina, String naziv, double procRabata, String dobSifra) {
		id = new StavkaPK(idDok, sfrProizvod, rBroj);
		sort = rBroj;
		this.bliziOpis = bliziOpis;
		this.cena = cena;
		this.jm = jm;
		this.kolicina = kolicina;
		this.naziv = naziv;
		this.procRabata = procRabata;
		this.dobSifra = dobSifra;
	}

	/** Makes this the next line of the receipt for the product, with the article's taxes. */
	public void init(Fiskalniracun racun, Proizvod p) {
		int rbr = racun.nextRBroj();
		id = new StavkaPK(racun.getIdDok(), p.getSfrProizvod(), rbr);
		sort = rbr;
		fiskalniracun = racun;
		proizvod = p;
		artikal = p.getArtikal();
		pfrtaksas = new ArrayList<>();
		Tarifnagrupa tg = artikal != null ? artikal.getTarifnaGrupa("PDV")
				: p.getUsluga() != null ? p.getUsluga().getTarifnagrupa() : null;
		if (tg != null) {
			Pfrtaksa t = new Pfrtaksa(tg);
			t.setProizvodfiskalniracun(this);
			pfrtaksas.add(t);
		}
	}

	/** Gives the taxes this line's id; taxes stored under another id are replaced by copies. */
	public void povezi() {
		List<Pfrtaksa> nove = new ArrayList<>();
		boolean promena = false;
		for (Pfrtaksa t : pfrtaksas == null ? new ArrayList<Pfrtaksa>() : pfrtaksas) {
			Pfrtaksa n = t;
			if (t.getId().getIdDok() != id.getIdDok() || t.getId().getrBroj() != id.getrBroj()) {
				n = new Pfrtaksa(t);
				promena = true;
			}
			n.setProizvodfiskalniracun(this);
			nove.add(n);
		}
		if (promena)
			pfrtaksas = nove;
	}

	/** Discount amount of the line. */
	public BigDecimal getPopust() { return BigDecimal.valueOf(rabat).setScale(2, RoundingMode.HALF_UP); }

	@Override
	public List<? extends PzADTaksa> getTaksas() { return pfrtaksas; }
	public List<Pfrtaksa> getPfrtaksas() { return pfrtaksas; }
	public void setPfrtaksas(List<Pfrtaksa> pfrtaksas) { this.pfrtaksas = pfrtaksas; }
	public String getDobSifra() { return dobSifra; }
	public void setDobSifra(String dobSifra) { this.dobSifra = dobSifra; }
	public Fiskalniracun getFiskalniracun() { return fiskalniracun; }
	public void setFiskalniracun(Fiskalniracun fiskalniracun) { this.fiskalniracun = fiskalniracun; }
	@Override
	public Artikal getArtikal() { return artikal; }
	public void setArtikal(Artikal artikal) { this.artikal = artikal; }
	public Proizvod getProizvod() { return proizvod; }
	public void setProizvod(Proizvod proizvod) { this.proizvod = proizvod; }
}
