/* Stand-in for the host program's class rs.evvinor.db.entity.Uslugafaktura (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzUslugaDokument;

/** A service line of a service invoice; its tax is the service's tariff group. */
@Entity
public class Uslugafaktura extends PzUslugaDokument {
	private static final long serialVersionUID = 1L;
	@ManyToOne
	@JoinColumn(name = "iddok", insertable = false, updatable = false)
	private Fakturaservisa faktura;
	@ManyToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false)
	private Usluga usluga;

	@Override
	public List<? extends PzADTaksa> getTaksas() {
		List<PzADTaksa> l = new ArrayList<>();
		if (usluga != null && usluga.getTarifnagrupa() != null) {
			Tarifnagrupa tg = usluga.getTarifnagrupa();
			l.add(new Aftaksa(id.getIdDok(), id.getSfrProizvod(), tg.getOznTarGr(), id.getrBroj(), tg.getStopa(), tg.getOznVrstaTG(), ""));
		}
		return l;
	}

	public Usluga getUsluga() { return usluga; }
	public void setFaktura(Fakturaservisa faktura) { this.faktura = faktura; }
}
