/* Stand-in for the host program's class rs.evvinor.db.entity.Nivelacija (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDokument;

/** A price-levelling document: new selling prices of articles in a work unit. */
@Entity
public class Nivelacija extends PzDokument {
	private static final long serialVersionUID = 1L;
	@OneToMany(mappedBy = "nivelacija", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Artikalnivelacija> artikalnivelacijas = new ArrayList<>();

	@Override
	public List<? extends PzArtikalDokument> getArtikalDocuments() { return new ArrayList<PzArtikalDokument>(); }

	@Override
	public void povezi() {
		for (Artikalnivelacija a : artikalnivelacijas)
			a.setNivelacija(this);
	}

	public List<Artikalnivelacija> getArtikalnivelacijas() { return artikalnivelacijas; }
}
