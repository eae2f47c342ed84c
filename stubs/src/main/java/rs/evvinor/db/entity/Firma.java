/* Stand-in for the host program's class rs.evvinor.db.entity.Firma (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import rs.evvinor.db.PzEntity;

/** The company using the program. */
@Entity
public class Firma extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private int id;
	private String naziv;
	private String adresa;
	private String grad;
	private String matBroj;
	private String pib;
	private int pdvObveznik;

	public String getNaziv() { return naziv; }
	public String getAdresa() { return adresa; }
	public String getGrad() { return grad; }
	public String getMatBroj() { return matBroj; }
	public String getPib() { return pib; }
	public int getPdvObveznik() { return pdvObveznik; }
}
