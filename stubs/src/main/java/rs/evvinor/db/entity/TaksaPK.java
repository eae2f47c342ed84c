/* Stand-in for the host program's class rs.evvinor.db.entity.TaksaPK, the id of document tax totals (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Id of a document tax total: document, tax kind and tariff group. */
@Embeddable
public class TaksaPK implements Serializable {
	private static final long serialVersionUID = 1L;
	@Column(name = "iddok")
	private int idDok;
	private String tip;
	private String oznTarGr;

	public TaksaPK() {
	}

	public TaksaPK(int idDok, String tip, String oznTarGr) {
		this.idDok = idDok;
		this.tip = tip;
		this.oznTarGr = oznTarGr;
	}

	public int getIdDok() { return idDok; }
	public void setIdDok(int idDok) { this.idDok = idDok; }
	public String getTip() { return tip; }
	public void setTip(String tip) { this.tip = tip; }
	public String getOznTarGr() { return oznTarGr; }
	public void setOznTarGr(String oznTarGr) { this.oznTarGr = oznTarGr; }

	@Override
	public boolean equals(Object o) {
		return o instanceof TaksaPK p && p.idDok == idDok && Objects.equals(p.tip, tip) && Objects.equals(p.oznTarGr, oznTarGr);
	}

	@Override
	public int hashCode() { return Objects.hash(idDok, tip, oznTarGr); }
}
