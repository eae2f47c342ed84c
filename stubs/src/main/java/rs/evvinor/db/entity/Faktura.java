/* Stand-in for the host program's class rs.evvinor.db.entity.Faktura (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzTaksaDokument;

/** An invoice with its article lines, tax totals and named values. */
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
public class Faktura extends PzDokument {
	private static final long serialVersionUID = 1L;
	@ManyToOne
	@JoinColumn(name = "idoriginal")
	private Faktura original;
	@OneToMany(mappedBy = "faktura", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Artikalfaktura> artikalfakturas = new ArrayList<>();
	@OneToMany(mappedBy = "faktura", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Taksafaktura> taksafakturas = new ArrayList<>();
	@OneToMany(mappedBy = "faktura", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Fakturaparameter> fakturaparameters = new ArrayList<>();

	@Override
	public List<? extends PzArtikalDokument> getArtikalDocuments() { return artikalfakturas; }

	@Override
	public List<? extends PzTaksaDokument> getTaksaDocuments() {
		return taksafakturas == null ? new ArrayList<Taksafaktura>() : taksafakturas;
	}

	@Override
	public void povezi() {
		for (Artikalfaktura a : artikalfakturas) {
			a.getId().setIdDok(idDok);
			a.setFaktura(this);
		}
		if (taksafakturas != null)
			for (Taksafaktura t : taksafakturas)
				t.setFaktura(this);
		for (Fakturaparameter p : fakturaparameters)
			p.setFaktura(this);
	}

	public Fakturaparameter getFakturaparameter(int idDok, String name) {
		for (Fakturaparameter p : fakturaparameters)
			if (p.getIdDok() == idDok && name.equals(p.getName()))
				return p;
		return null;
	}

	public String getFakturaParameterValue(String name) {
		Fakturaparameter p = getFakturaparameter(idDok, name);
		return p == null ? null : p.getValue();
	}

	public void addFakturaparameter(Fakturaparameter p) {
		p.setFaktura(this);
		fakturaparameters.add(p);
	}

	/** Amount of the invoice's current lines. */
	public java.math.BigDecimal getIznosDokumenta() {
		java.math.BigDecimal s = java.math.BigDecimal.ZERO;
		for (Artikalfaktura a : artikalfakturas)
			s = s.add(a.getIznos());
		return s;
	}
	public Faktura getOriginal() { return original == null ? this : original; }
	public List<Artikalfaktura> getArtikalfakturas() { return artikalfakturas; }
	public void setArtikalfakturas(List<Artikalfaktura> l) { artikalfakturas = l; }
	public List<Taksafaktura> getTaksafakturas() { return taksafakturas; }
	public void setTaksafakturas(List<Taksafaktura> l) { taksafakturas = l; }
	public List<Fakturaparameter> getFakturaparameters() { return fakturaparameters; }
}
