/* Stand-in for the host program's class rs.evvinor.db.PzEntity (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.io.Serializable;

import javax.persistence.MappedSuperclass;

/** Root of all entities of the data layer. */
@MappedSuperclass
public abstract class PzEntity implements Serializable {
	private static final long serialVersionUID = 1L;
}
