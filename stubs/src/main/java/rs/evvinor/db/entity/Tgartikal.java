/* Stand-in for the host program's class rs.evvinor.db.entity.Tgartikal, the tariff groups of an article (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** Links an article to a tariff group. */
@Entity
public class Tgartikal extends PzEntity {
	private static final long serialVersionUID = 1L;
	@EmbeddedId
	private Id id;
	@ManyToOne
	@JoinColumn(name = "sfrproizvod", insertable = false, updatable = false)
	private Artikal artikal;
	@ManyToOne
	@JoinColumn(name = "ozntargr", insertable = false, updatable = false)
	private Tarifnagrupa tarifnagrupa;

	public Tarifnagrupa getTarifnagrupa() { return tarifnagrupa; }

	@Embeddable
	public static class Id implements Serializable {
		private static final long serialVersionUID = 1L;
		private String sfrProizvod;
		private String oznTarGr;

		@Override
		public boolean equals(Object o) {
			return o instanceof Id i && Objects.equals(i.sfrProizvod, sfrProizvod) && Objects.equals(i.oznTarGr, oznTarGr);
		}

		@Override
		public int hashCode() { return Objects.hash(sfrProizvod, oznTarGr); }
	}
}
