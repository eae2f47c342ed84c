/* Stand-in for the host program's class rs.evvinor.db.entity.Dokument, the generic row of every document (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinColumns;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzEntity;

/** The generic row of a document (same iddok as the document) with its article movements. */
@Entity
public class Dokument extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	@Column(name = "iddok")
	private int idDok;
	private String tip;
	private String podTip;
	private String oznDokumenta;
	private String opis;
	private Date datum;
	private short arhiviran;
	private int storno;
	private short proknjizen;
	private BigDecimal iznos = BigDecimal.ZERO;
	private BigDecimal stornoIznos = BigDecimal.ZERO;
	@Column(name = "rbroj")
	private int rBroj;
	@ManyToOne
	@JoinColumns({ @JoinColumn(name = "oznrj", referencedColumnName = "oznrj"),
			@JoinColumn(name = "oznogranak", referencedColumnName = "oznogranak") })
	private Radnajedinica radnajedinica;
	@ManyToOne
	@JoinColumn(name = "sfrkomitent")
	private Komitent komitent;
	@OneToMany(mappedBy = "dokument", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Artikaldokument> artikaldokuments = new ArrayList<>();

	public Dokument() {
	}

	public Dokument(int idDok) {
		this.idDok = idDok;
	}

	public List<? extends PzArtikalDokument> getArtikalDocuments() { return artikaldokuments; }
	public List<Artikaldokument> getArtikaldokuments() { return artikaldokuments; }
	public int getIdDok() { return idDok; }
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
	public short getArhiviran() { return arhiviran; }
	public void setArhiviran(short arhiviran) { this.arhiviran = arhiviran; }
	public int getStorno() { return storno; }
	public void setStorno(int storno) { this.storno = storno; }
	public BigDecimal getIznos() { return iznos; }
	public void setIznos(BigDecimal iznos) { this.iznos = iznos; }
	public BigDecimal getStornoIznos() { return stornoIznos; }
	public void setStornoIznos(BigDecimal stornoIznos) { this.stornoIznos = stornoIznos; }
	public int getrBroj() { return rBroj; }
	public void setrBroj(int rBroj) { this.rBroj = rBroj; }
	public Radnajedinica getRadnajedinica() { return radnajedinica; }
	public void setRadnajedinica(Radnajedinica radnajedinica) { this.radnajedinica = radnajedinica; }
	public Komitent getKomitent() { return komitent; }
	public void setKomitent(Komitent komitent) { this.komitent = komitent; }
}
