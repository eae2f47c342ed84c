/* Stand-in for the host program's class rs.evvinor.db.entity.Dozvola, a user's permission (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** A permission (group and name) granted to a user. */
@Entity
public class Dozvola extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer id;
	@ManyToOne
	@JoinColumn(name = "pzusername")
	private Pzuser pzuser;
	private String grupa;
	private String naziv;

	public Dozvola() {
	}

	Dozvola(Pzuser pzuser, String grupa, String naziv) {
		this.pzuser = pzuser;
		this.grupa = grupa;
		this.naziv = naziv;
	}

	public String getGrupa() { return grupa; }
	public String getNaziv() { return naziv; }
}
