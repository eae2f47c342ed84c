/* Stand-in for the host program's class rs.evvinor.db.entity.Radnajedinica (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** A work unit (shop, store). tip: unit kind ("E", "EL", ...); pTip: "L", "V", "M", "S". */
@Entity
public class Radnajedinica extends PzEntity {
	private static final long serialVersionUID = 1L;
	@EmbeddedId
	private RadnajedinicaPK id;
	private String punNaziv;
	private String mesto;
	private String tip;
	private String pTip;
	private String minusKolicine;
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "refoznrj", referencedColumnName = "oznrj"),
			@JoinColumn(name = "refoznogranak", referencedColumnName = "oznogranak") })
	private Radnajedinica refRadnajedinica;

	public RadnajedinicaPK getId() { return id; }
	public String getPunNaziv() { return punNaziv; }
	public String getMesto() { return mesto; }
	public String getTip() { return tip; }
	public String getpTip() { return pTip; }
	public String getMinusKolicine() { return minusKolicine; }
	public Radnajedinica getRefRadnajedinica() { return refRadnajedinica; }

	@Override
	public String toString() { return id.getOznRj() + " " + punNaziv; }
}
