/* Stand-in for the host program's class rs.evvinor.db.entity.TaxMap (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import rs.evvinor.db.PzEntity;

/** Maps a tariff group to the tax label of the fiscal service. */
@Entity
public class TaxMap extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private String oznTarGr;
	private String label;

	public TaxMap() {
	}

	public TaxMap(String oznTarGr, String label) {
		this.oznTarGr = oznTarGr;
		this.label = label;
	}

	public String getOznTarGr() { return oznTarGr; }
	public String getLabel() { return label; }
}
