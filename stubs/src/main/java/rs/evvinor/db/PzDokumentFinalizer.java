/* Stand-in for the host program's interface rs.evvinor.db.PzDokumentFinalizer (the host ERP is not part of this repository). */
package rs.evvinor.db;

import javax.persistence.EntityManager;

/** Extra work an extension does when a document is archived (registered with the application). */
public interface PzDokumentFinalizer {
	boolean appliesTo(PzDokument d);

	void finalize(PzDokument d, EntityManager em);
}
