/* Stand-in for the host program's class rs.evvinor.db.entity.Tekuciracun (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** A bank account; the company's accounts point to the company. */
@Entity
public class Tekuciracun extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private String brRacuna;
	private String banka;
	private int podrazumevani;
	@ManyToOne
	@JoinColumn(name = "idfirma")
	private Firma firma;

	public String getBrRacuna() { return brRacuna; }
	public String getBanka() { return banka; }
	public int getPodrazumevani() { return podrazumevani; }
	public Firma getFirma() { return firma; }
}
