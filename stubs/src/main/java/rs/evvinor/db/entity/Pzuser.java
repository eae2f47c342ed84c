/* Stand-in for the host program's class rs.evvinor.db.entity.Pzuser (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.util.List;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzEntity;

/** A user of the program with the permissions granted to him. */
@Entity
public class Pzuser extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private String pzusername;
	private String imePrezime;
	private boolean administrator;
	@OneToMany(mappedBy = "pzuser")
	private List<Dozvola> dozvolas;

	/** The permission of the given group and name, or null; an administrator holds every one. */
	public Dozvola getDozvola(String grupa, String naziv) {
		if (dozvolas != null)
			for (Dozvola d : dozvolas)
				if (grupa.equals(d.getGrupa()) && naziv.equals(d.getNaziv()))
					return d;
		return administrator ? new Dozvola(this, grupa, naziv) : null;
	}

	public String getPzusername() { return pzusername; }
	public boolean isAdministrator() { return administrator; }

	@Override
	public boolean equals(Object o) { return o instanceof Pzuser u && pzusername != null && pzusername.equals(u.pzusername); }

	@Override
	public int hashCode() { return pzusername == null ? 0 : pzusername.hashCode(); }

	@Override
	public String toString() { return pzusername; }
}
