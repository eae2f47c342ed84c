/* Stand-in for the host program's class rs.evvinor.db.PzUslugaDokument (the host ERP is not part of this repository). */
package rs.evvinor.db;

import javax.persistence.MappedSuperclass;

/** A service line of a document. */
@MappedSuperclass
public abstract class PzUslugaDokument extends PzProizvodDokument {
	private static final long serialVersionUID = 1L;
}
