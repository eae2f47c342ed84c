/* Stand-in for the host program's class rs.evvinor.db.PzADTaksa (the host ERP is not part of this repository). */
package rs.evvinor.db;

import javax.persistence.EmbeddedId;
import javax.persistence.MappedSuperclass;

import rs.evvinor.db.entity.StavkaTaksaPK;

/** Tax of one document line: tariff group, its kind ("PDV") and rate in percent. */
@MappedSuperclass
public abstract class PzADTaksa extends PzEntity {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	protected StavkaTaksaPK id = new StavkaTaksaPK();
	protected double stopa;
	protected String oznVrstaTG;

	protected PzADTaksa() {
	}

	protected PzADTaksa(PzADTaksa t) {
		id.setOznTarGr(t.getOznTarGr());
		stopa = t.getStopa();
		oznVrstaTG = t.getOznVrstaTG();
	}

	public StavkaTaksaPK getId() { return id; }
	public void setId(StavkaTaksaPK id) { this.id = id; }
	public String getOznTarGr() { return id.getOznTarGr(); }
	public double getStopa() { return stopa; }
	public String getOznVrstaTG() { return oznVrstaTG; }
}
