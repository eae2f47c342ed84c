/* Stand-in for the host program's class rs.evvinor.db.entity.Stanje (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.math.BigDecimal;
import java.util.Date;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import rs.evvinor.db.PzEntity;

/** Stock of a product in a work unit. */
@Entity
public class Stanje extends PzEntity {
	private static final long serialVersionUID = 1L;
	@EmbeddedId
	private StanjePK id;
	private double kolicina;
	private double alocKolicina;
	private double kumIzlaza;
	private double kumProdaje;
	private double prodCena;
	private BigDecimal prosNabCena = BigDecimal.ZERO;
	@Temporal(TemporalType.DATE)
	private Date datZadIzlaza;
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "oznrj", referencedColumnName = "oznrj", insertable = false, updatable = false),
			@JoinColumn(name = "oznogranak", referencedColumnName = "oznogranak", insertable = false, updatable = false) })
	private Radnajedinica radnajedinica;
	@ManyToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false)
	private Artikal artikal;

	/** Quantity not yet allocated to open receipts. */
	public double getRaspolozivaKolicina() { return kolicina - alocKolicina; }

	public StanjePK getId() { return id; }
	public void setId(StanjePK id) { this.id = id; }
	public double getKolicina() { return kolicina; }
	public void setKolicina(double kolicina) { this.kolicina = kolicina; }
	public double getAlocKolicina() { return alocKolicina; }
	public void setAlocKolicina(double alocKolicina) { this.alocKolicina = alocKolicina; }
	public double getKumIzlaza() { return kumIzlaza; }
	public void setKumIzlaza(double kumIzlaza) { this.kumIzlaza = kumIzlaza; }
	public double getKumProdaje() { return kumProdaje; }
	public void setKumProdaje(double kumProdaje) { this.kumProdaje = kumProdaje; }
	public double getProdCena() { return prodCena; }
	public void setProdCena(double prodCena) { this.prodCena = prodCena; }
	public BigDecimal getProsNabCena() { return prosNabCena; }
	public void setDatZadIzlaza(Date datZadIzlaza) { this.datZadIzlaza = datZadIzlaza; }
	public Radnajedinica getRadnajedinica() { return radnajedinica; }
	public Artikal getArtikal() { return artikal; }
	public void setArtikal(Artikal artikal) { this.artikal = artikal; }
}
