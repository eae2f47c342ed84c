/* Stand-in for the host program's class rs.evvinor.db.entity.StavkaPK, the id of document lines (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Id of a document line: document, product code and line number. */
@Embeddable
public class StavkaPK implements Serializable {
	private static final long serialVersionUID = 1L;
	@Column(name = "iddok")
	private int idDok;
	private String sfrProizvod;
	@Column(name = "rbroj")
	private int rBroj;

	public StavkaPK() {
	}

	public StavkaPK(int idDok, String sfrProizvod, int rBroj) {
		this.idDok = idDok;
		this.sfrProizvod = sfrProizvod;
		this.rBroj = rBroj;
	}

	public int getIdDok() { return idDok; }
	public void setIdDok(int idDok) { this.idDok = idDok; }
	public String getSfrProizvod() { return sfrProizvod; }
	public void setSfrProizvod(String sfrProizvod) { this.sfrProizvod = sfrProizvod; }
	public int getrBroj() { return rBroj; }
	public void setrBroj(int rBroj) { this.rBroj = rBroj; }

	@Override
	public boolean equals(Object o) {
		return o instanceof StavkaPK p && p.idDok == idDok && p.rBroj == rBroj && Objects.equals(p.sfrProizvod, sfrProizvod);
	}

	@Override
	public int hashCode() { return Objects.hash(idDok, sfrProizvod, rBroj); }
}
