/* Stand-in for the host program's class rs.evvinor.db.entity.Fakturaservisa (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzUslugaDokument;

/** A service invoice: an invoice that also has service lines. */
@Entity
public class Fakturaservisa extends Faktura {
	private static final long serialVersionUID = 1L;
	@OneToMany(mappedBy = "faktura", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Uslugafaktura> uslugafakturas = new ArrayList<>();

	@Override
	public List<? extends PzUslugaDokument> getUslugaDocuments() { return uslugafakturas; }

	@Override
	public void povezi() {
		super.povezi();
		for (Uslugafaktura u : uslugafakturas) {
			u.getId().setIdDok(idDok);
			u.setFaktura(this);
		}
	}

	public List<Uslugafaktura> getUslugafakturas() { return uslugafakturas; }
}
