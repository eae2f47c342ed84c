/* Stand-in for the host program's class rs.evvinor.db.entity.Tarifnagrupa (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import rs.evvinor.db.PzEntity;

/** A tariff group: code ("T1", "U0", ...), tax kind ("PDV") and rate in percent. */
@Entity
public class Tarifnagrupa extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private String oznTarGr;
	private int sfrTarGr;
	private String naziv;
	private String oznVrstaTG;
	private double stopa;

	public String getOznTarGr() { return oznTarGr; }
	public int getSfrTarGr() { return sfrTarGr; }
	public String getNaziv() { return naziv; }
	public String getOznVrstaTG() { return oznVrstaTG; }
	public double getStopa() { return stopa; }

	@Override
	public String toString() { return oznTarGr + " " + naziv; }
}
