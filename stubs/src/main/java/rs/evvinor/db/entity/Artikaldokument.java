/* Stand-in for the host program's class rs.evvinor.db.entity.Artikaldokument, an article movement of a document (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.ConstraintMode;
import javax.persistence.Entity;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzArtikalDokument;

/** An article movement of the generic document row ("P" sale, "PS" sale reversal). */
@Entity
public class Artikaldokument extends PzArtikalDokument {
	private static final long serialVersionUID = 1L;
	private String vrstaPromene;
	@ManyToOne
	@JoinColumn(name = "iddok", insertable = false, updatable = false)
	private Dokument dokument;
	@ManyToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false, foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	private Artikal artikal;

	public Artikaldokument() {
	}

	public Artikaldokument(Dokument dokument, PzArtikalDokument a) {
		this.dokument = dokument;
		id = new StavkaPK(dokument.getIdDok(), a.getId().getSfrProizvod(), a.getId().getrBroj());
		artikal = a.getArtikal();
		sort = a.getSort();
		naziv = a.getNaziv();
		jm = a.getJm();
		kolicina = a.getKolicina();
		cena = a.getCena();
		procRabata = a.getProcRabata();
		rabat = a.getRabat();
		nabCena = a.getNabCena();
		prosNabCena = a.getProsNabCena();
	}

	@Override
	public List<? extends PzADTaksa> getTaksas() { return new ArrayList<PzADTaksa>(); }
	@Override
	public Artikal getArtikal() { return artikal; }
	public void setVrstaPromene(String vrstaPromene) { this.vrstaPromene = vrstaPromene; }
}
