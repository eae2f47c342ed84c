/* Stand-in for the host program's class rs.evvinor.db.entity.Artikal (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzEntity;

/** An article of the code list, with its tariff groups (table tgartikal). */
@Entity
public class Artikal extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private String sfrProizvod;
	private String naziv;
	private String barKod;
	private String bliziOpis;
	private String dobSifra;
	private String jedMere;
	@OneToMany(mappedBy = "artikal")
	private List<Tgartikal> tgartikals;

	/** The article's tariff group of the given tax kind ("PDV"), or null. */
	public Tarifnagrupa getTarifnaGrupa(String vrsta) {
		if (tgartikals != null)
			for (Tgartikal t : tgartikals)
				if (vrsta.equals(t.getTarifnagrupa().getOznVrstaTG()))
					return t.getTarifnagrupa();
		return null;
	}

	public String getSfrProizvod() { return sfrProizvod; }
	public String getNaziv() { return naziv; }
	public String getBarKod() { return barKod; }
	public String getBliziOpis() { return bliziOpis; }
	public String getDobSifra() { return dobSifra; }
	public String getJedMere() { return jedMere; }
}
