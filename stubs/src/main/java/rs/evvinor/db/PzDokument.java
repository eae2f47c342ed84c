/* Stand-in for the host program's class rs.evvinor.db.PzDokument (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.MappedSuperclass;
import javax.persistence.OneToOne;

import rs.evvinor.db.entity.Dokument;
import rs.evvinor.db.entity.Dokumentlog;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Pzuser;
import rs.evvinor.db.entity.Radnajedinica;

/**
 * Header of every document. Each document shares its id (iddok) with a row of the generic table
 * dokument.
 */
@MappedSuperclass
public abstract class PzDokument extends PzEntity {
	private static final long serialVersionUID = 1L;

	@Id
	@Column(name = "iddok")
	protected int idDok;
	protected String tip;
	protected String podTip;
	protected String oznDokumenta;
	protected String opis;
	protected Date datum;
	protected Date datValute;
	protected Date datPrometa;
	protected short arhiviran;
	protected int storno;
	protected short cvProdajna;
	protected int saPorezom;
	protected BigDecimal iznos = BigDecimal.ZERO;
	protected BigDecimal stornoIznos = BigDecimal.ZERO;
	protected BigDecimal vrednostRobe = BigDecimal.ZERO;
	protected BigDecimal vrednostUsluga = BigDecimal.ZERO;
	@Column(name = "rbroj")
	protected int rBroj;
	protected int rbrDok;
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "oznrj", referencedColumnName = "oznrj"),
			@JoinColumn(name = "oznogranak", referencedColumnName = "oznogranak") })
	protected Radnajedinica radnajedinica;
	@ManyToOne
	@JoinColumn(name = "sfrkomitent")
	protected Komitent komitent;
	@ManyToOne
	@JoinColumn(name = "usernamepoc")
	protected Pzuser userPoc;
	@ManyToOne
	@JoinColumn(name = "usernamekraj")
	protected Pzuser userKraj;
	@OneToOne
	@JoinColumn(name = "iddok", referencedColumnName = "iddok", insertable = false, updatable = false)
	protected Dokument dokument;

	/** Article lines of the document. */
	public abstract List<? extends PzArtikalDokument> getArtikalDocuments();

	/** Service lines of the document (none unless the document has them). */
	public List<? extends PzUslugaDokument> getUslugaDocuments() {
		return new ArrayList<PzUslugaDokument>();
	}

	/** Tax totals of the document (none unless the document has them). */
	public List<? extends PzTaksaDokument> getTaksaDocuments() {
		return new ArrayList<PzTaksaDokument>();
	}

	/** Points the lines and tax rows at this document and gives them its id. */
	public void povezi() {
	}

	/** Builds the document mark from the unit, the yearly number and the year. */
	public void formirajOznaku() {
		if (rBroj == 0)
			return;
		Calendar c = Calendar.getInstance();
		if (getDatum() != null)
			c.setTime(getDatum());
		String rj = radnajedinica == null ? "" : radnajedinica.getId().getOznRj() + "-";
		oznDokumenta = rj + rBroj + "/" + c.get(Calendar.YEAR);
	}

	/** Writes a log entry for the document. */
	public void createLog(int kod, String tekst, Pzuser user, EntityManager em) {
		em.persist(new Dokumentlog(idDok, kod, tekst, user, new Timestamp(System.currentTimeMillis())));
	}

	public int getIdDok() { return idDok; }
	public void setIdDok(int idDok) { this.idDok = idDok; }
	public String getTip() { return tip; }
	public void setTip(String tip) { this.tip = tip; }
	public String getPodTip() { return podTip; }
	public void setPodTip(String podTip) { this.podTip = podTip; }
	public String getOznDokumenta() { return oznDokumenta; }
	public void setOznDokumenta(String oznDokumenta) { this.oznDokumenta = oznDokumenta; }
	public String getOpis() { return opis; }
	public void setOpis(String opis) { this.opis = opis; }
	public Date getDatum() { return datum; }
	public void setDatum(Date datum) { this.datum = datum; }
	public Date getDatValute() { return datValute; }
	public void setDatValute(Date datValute) { this.datValute = datValute; }
	public Date getDatPrometa() { return datPrometa; }
	public void setDatPrometa(Date datPrometa) { this.datPrometa = datPrometa; }
	public short getArhiviran() { return arhiviran; }
	public void setArhiviran(short arhiviran) { this.arhiviran = arhiviran; }
	public int getStorno() { return storno; }
	public void setStorno(int storno) { this.storno = storno; }
	public short getCvProdajna() { return cvProdajna; }
	public void setCvProdajna(short cvProdajna) { this.cvProdajna = cvProdajna; }
	public int getSaPorezom() { return saPorezom; }
	public void setSaPorezom(int saPorezom) { this.saPorezom = saPorezom; }
	public BigDecimal getIznos() { return iznos; }
	public void setIznos(BigDecimal iznos) { this.iznos = iznos; }
	public BigDecimal getStornoIznos() { return stornoIznos == null ? BigDecimal.ZERO : stornoIznos; }
	public void setStornoIznos(BigDecimal stornoIznos) { this.stornoIznos = stornoIznos; }
	public BigDecimal getVrednostRobe() { return vrednostRobe; }
	public void setVrednostRobe(BigDecimal vrednostRobe) { this.vrednostRobe = vrednostRobe; }
	public BigDecimal getVrednostUsluga() { return vrednostUsluga; }
	public void setVrednostUsluga(BigDecimal vrednostUsluga) { this.vrednostUsluga = vrednostUsluga; }
	public int getrBroj() { return rBroj; }
	public void setrBroj(int rBroj) { this.rBroj = rBroj; }
	public int getRbrDok() { return rbrDok; }
	public void setRbrDok(int rbrDok) { this.rbrDok = rbrDok; }
	public Radnajedinica getRadnajedinica() { return radnajedinica; }
	public void setRadnajedinica(Radnajedinica radnajedinica) { this.radnajedinica = radnajedinica; }
	public Komitent getKomitent() { return komitent; }
	public void setKomitent(Komitent komitent) { this.komitent = komitent; }
	public Pzuser getUserKraj() { return userKraj; }
	public void setUserKraj(Pzuser userKraj) { this.userKraj = userKraj; }
	public Dokument getDokument() { return dokument; }
	public void setDokument(Dokument dokument) { this.dokument = dokument; }
}
