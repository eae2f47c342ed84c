/* Stand-in for the host program's class rs.evvinor.db.entity.RadnajedinicaPK (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Embeddable;

/** Id of a work unit: unit code and branch code. */
@Embeddable
public class RadnajedinicaPK implements Serializable {
	private static final long serialVersionUID = 1L;
	private String oznRj;
	private String oznOgranak;

	public RadnajedinicaPK() {
	}

	public RadnajedinicaPK(String oznRj, String oznOgranak) {
		this.oznRj = oznRj;
		this.oznOgranak = oznOgranak;
	}

	public String getOznRj() { return oznRj; }
	public String getOznOgranak() { return oznOgranak; }

	@Override
	public boolean equals(Object o) {
		return o instanceof RadnajedinicaPK p && Objects.equals(p.oznRj, oznRj) && Objects.equals(p.oznOgranak, oznOgranak);
	}

	@Override
	public int hashCode() { return Objects.hash(oznRj, oznOgranak); }
}
