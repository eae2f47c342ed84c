/* Stand-in for the host program's class rs.evvinor.db.entity.StavkaTaksaPK, the id of line taxes (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/** Id of a line tax: the line's id and the tariff group. */
@Embeddable
public class StavkaTaksaPK implements Serializable {
	private static final long serialVersionUID = 1L;
	@Column(name = "iddok")
	private int idDok;
	private String sfrProizvod;
	@Column(name = "rbroj")
	private int rBroj;
	private String oznTarGr;

	public void setStavka(StavkaPK s) {
		idDok = s.getIdDok();
		sfrProizvod = s.getSfrProizvod();
		rBroj = s.getrBroj();
	}

	public int getIdDok() { return idDok; }
	public void setIdDok(int idDok) { this.idDok = idDok; }
	public String getSfrProizvod() { return sfrProizvod; }
	public void setSfrProizvod(String sfrProizvod) { this.sfrProizvod = sfrProizvod; }
	public int getrBroj() { return rBroj; }
	public void setrBroj(int rBroj) { this.rBroj = rBroj; }
	public String getOznTarGr() { return oznTarGr; }
	public void setOznTarGr(String oznTarGr) { this.oznTarGr = oznTarGr; }

	@Override
	public boolean equals(Object o) {
		return o instanceof StavkaTaksaPK p && p.idDok == idDok && p.rBroj == rBroj && Objects.equals(p.sfrProizvod, sfrProizvod)
				&& Objects.equals(p.oznTarGr, oznTarGr);
	}

	@Override
	public int hashCode() { return Objects.hash(idDok, sfrProizvod, rBroj, oznTarGr); }
}
