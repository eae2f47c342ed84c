/* Stand-in for the host program's class rs.evvinor.db.entity.Parameter (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import javax.persistence.Entity;
import javax.persistence.Id;

import rs.evvinor.db.PzEntity;

/** A named program parameter. */
@Entity
public class Parameter extends PzEntity {
	private static final long serialVersionUID = 1L;
	@Id
	private String name;
	private String value;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
}
