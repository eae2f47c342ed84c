/* Stand-in for the host program's class rs.evvinor.db.entity.Artikalfaktura (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzArtikalDokument;

/** An article line of an invoice with its taxes and named values ("STAMPANO"). */
@Entity
public class Artikalfaktura extends PzArtikalDokument {
	private static final long serialVersionUID = 1L;
	@ManyToOne
	@JoinColumn(name = "iddok", insertable = false, updatable = false)
	private Faktura faktura;
	@ManyToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false)
	private Artikal artikal;
	@OneToMany(mappedBy = "artikalfaktura", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Aftaksa> aftaksas = new ArrayList<>();
	@OneToMany(mappedBy = "artikalfaktura", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Artikalfakturaparameter> artikalfakturaparameters = new ArrayList<>();

	public void setId(int idDok, String sfrProizvod, int rBroj) {
		id = new StavkaPK(idDok, sfrProizvod, rBroj);
		sort = rBroj;
	}

	public Artikalfakturaparameter getArtikalfakturaparameter(String name) {
		for (Artikalfakturaparameter p : artikalfakturaparameters)
			if (name.equals(p.getName()))
				return p;
		return null;
	}

	public void addArtikalFakturaparameter(Artikalfakturaparameter p) {
		if (!artikalfakturaparameters.contains(p))
			artikalfakturaparameters.add(p);
	}

	/** Gives the taxes and named values this line's id (after the invoice got its id). */
	void setFaktura(Faktura faktura) {
		this.faktura = faktura;
		if (aftaksas != null)
			for (Aftaksa t : aftaksas)
				t.setArtikalfaktura(this);
	}

	@Override
	public List<? extends PzADTaksa> getTaksas() { return aftaksas; }
	public List<Aftaksa> getAftaksas() { return aftaksas; }
	public void setAftaksas(List<Aftaksa> aftaksas) { this.aftaksas = aftaksas; }
	public Faktura getFaktura() { return faktura; }
	@Override
	public Artikal getArtikal() { return artikal; }
	public void setArtikal(Artikal artikal) { this.artikal = artikal; }
}
