/* Stand-in for the host program's class rs.evvinor.db.entity.Stanjeartikal, a read-only view of stock with its article (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;

import rs.evvinor.db.PzEntity;

/** Stock of an article in a work unit together with the article's data (view stanjeartikal). */
@Entity
public class Stanjeartikal extends PzEntity {
	private static final long serialVersionUID = 1L;
	@EmbeddedId
	private StanjeartikalPK id;
	private String naziv;
	private String barKod;
	private String bliziOpis;
	private String dobSifra;
	private String jedMere;
	private Double prodCena;
	private double raspKolicina;

	public StanjeartikalPK getId() { return id; }
	public String getNaziv() { return naziv; }
	public String getBarKod() { return barKod; }
	public String getBliziOpis() { return bliziOpis; }
	public String getDobSifra() { return dobSifra; }
	public String getJedMere() { return jedMere; }
	public Double getProdCena() { return prodCena; }
	public void setProdCena(Double prodCena) { this.prodCena = prodCena; }
	public double getRaspKolicina() { return raspKolicina; }
}
