/* Stand-in for the host program's interface rs.evvinor.db.PzDokumentCustomizer (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.util.List;

import javax.persistence.EntityManager;

/** Numbering, taxes and the generic document row of a document being saved or archived. */
public interface PzDokumentCustomizer {
	int getRBroj(PzDokument d, EntityManager em);

	int getRbrDok(PzDokument d, EntityManager em);

	void addTaksas(PzDokument d, EntityManager em);

	void adjust(PzDokument d, EntityManager em);

	void sort(List<? extends PzProizvodDokument> stavke);

	void updateDokumentInstance(PzDokument d, boolean saStavkama, EntityManager em);
}
