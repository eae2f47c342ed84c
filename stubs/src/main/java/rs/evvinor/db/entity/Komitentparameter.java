/* Stand-in for the host program's class rs.evvinor.db.entity.Komitentparameter (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

import rs.evvinor.db.PzEntity;

/** A named value kept for a business partner. */
@Entity
public class Komitentparameter extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private int id;
	@ManyToOne
	@JoinColumn(name = "sfrkomitent")
	private Komitent komitent;
	private String name;
	private String value;

	public String getName() { return name; }
	public String getValue() { return value; }
}
