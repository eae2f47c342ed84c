/* Stand-in for the host program's class rs.evvinor.db.entity.Komitent (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzEntity;

/** A business partner. tip 2 is a foreign buyer. */
@Entity
public class Komitent extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private Integer sfrKomitent;
	private String naziv;
	private String adresa;
	private String grad;
	private String pib;
	private String matBroj;
	private int tip;
	@OneToMany(mappedBy = "komitent")
	private List<Komitentparameter> komitentparameters;

	public Komitentparameter getKomitentparameter(String name) {
		if (komitentparameters != null)
			for (Komitentparameter p : komitentparameters)
				if (name.equals(p.getName()))
					return p;
		return null;
	}

	public Integer getSfrKomitent() { return sfrKomitent; }
	public String getNaziv() { return naziv; }
	public String getAdresa() { return adresa; }
	public String getGrad() { return grad; }
	public String getPib() { return pib; }
	public String getMatBroj() { return matBroj; }
	public int getTip() { return tip; }

	@Override
	public String toString() { return sfrKomitent + " " + naziv; }
}
