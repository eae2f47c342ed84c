/* Stand-in for the host program's class rs.evvinor.db.PzTaksaDokument (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.math.BigDecimal;

import javax.persistence.EmbeddedId;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;

import rs.evvinor.db.entity.TaksaPK;
import rs.evvinor.db.entity.Tarifnagrupa;

/** Tax total of a document per tax kind and tariff group. */
@MappedSuperclass
public abstract class PzTaksaDokument extends PzEntity {
	private static final long serialVersionUID = 1L;
	/** Kind of a tax computed from the lines. */
	public static final String TIP_UKALKULISANI = "U";

	@EmbeddedId
	protected TaksaPK id = new TaksaPK();
	protected BigDecimal iznos = BigDecimal.ZERO;
	protected BigDecimal osnovica = BigDecimal.ZERO;
	protected String vrsta;
	@ManyToOne
	@JoinColumn(name = "ozntargr", insertable = false, updatable = false)
	protected Tarifnagrupa tarifnagrupa;

	public TaksaPK getId() { return id; }
	public void setId(TaksaPK id) { this.id = id; }
	public BigDecimal getIznos() { return iznos; }
	public void setIznos(BigDecimal iznos) { this.iznos = iznos; }
	public BigDecimal getOsnovica() { return osnovica; }
	public void setOsnovica(BigDecimal osnovica) { this.osnovica = osnovica; }
	public String getVrsta() { return vrsta; }
	public void setVrsta(String vrsta) { this.vrsta = vrsta; }
	public Tarifnagrupa getTarifnagrupa() { return tarifnagrupa; }
	public void setTarifnagrupa(Tarifnagrupa tarifnagrupa) {
		this.tarifnagrupa = tarifnagrupa;
		if (tarifnagrupa != null)
			id.setOznTarGr(tarifnagrupa.getOznTarGr());
	}
}
