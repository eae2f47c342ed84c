/* Stand-in for the host program's class rs.evvinor.db.PzDokumentManager (the host ERP is not part of this repository). */
package rs.evvinor.db;

import javax.persistence.EntityManager;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.entity.Artikalnivelacija;
import rs.evvinor.db.entity.Nivelacija;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;

/**
 * Life cycle of documents: saving a draft, archiving (numbering, mark, taxes, the generic document
 * row, the registered finalizers), archiving a storno with its stock policy, and the document log.
 * All work runs in the caller's entity manager and transaction unless the method opens its own.
 */
public class PzDokumentManager {
	private static final PzDokumentManager INSTANCE = new PzDokumentManager();

	public static PzDokumentManager getInstance() {
		return INSTANCE;
	}

	/** Saves the document; a document with id 0 gets a new id and its generic row. */
	public void snimiDokument(PzDokument d, boolean saStavkama, PzDokumentCustomizer c, EntityManager em) {
		sacuvaj(d, saStavkama, c == null ? new PzDefaultDokumentCustomizer() : c, em);
	}

	/** Numbers, marks and saves the document; when archiving, sets it archived and runs the finalizers. */
	public void arhivirajDokument(PzDokument d, boolean arhiviraj, PzDokumentCustomizer c, EntityManager em) {
		if (c == null)
			c = new PzDefaultDokumentCustomizer();
		if (d.getrBroj() == 0)
			d.setrBroj(c.getRBroj(d, em));
		if (d.getRbrDok() == 0)
			d.setRbrDok(c.getRbrDok(d, em));
		if (arhiviraj)
			d.setArhiviran((short) 1);
		if (arhiviraj && d.getUserKraj() == null)
			d.setUserKraj(PzApplication.getApplication().getSession().getLoggedUser());
		if (d.getOznDokumenta() == null)
			d.formirajOznaku();
		if (d.getTaksaDocuments().isEmpty())
			c.addTaksas(d, em);
		sacuvaj(d, true, c, em);
		if (!arhiviraj)
			return;
		if (d instanceof Nivelacija n)
			for (Artikalnivelacija a : n.getArtikalnivelacijas()) {
				Stanje s = em.find(Stanje.class, new StanjePK(a.getId().getSfrProizvod(), n.getRadnajedinica()));
				if (s != null)
					s.setProdCena(a.getNovaCena());
			}
		for (PzDokumentFinalizer f : PzApplication.getApplication().getDokumentFinalizerRegistry())
			if (f.appliesTo(d))
				f.finalize(d, em);
	}

	/** Archives a storno in its own transaction. */
	public void arhivirajStorno(PzDokument d, int kolicine, int kolicina, boolean arhiviraj, PzDokumentCustomizer c)
			throws Exception {
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			arhivirajStorno(d, kolicine, kolicina, arhiviraj, c, em);
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	/**
	 * Archives a storno; with KOLICINE_UVECANJE each article line's whole quantity (KOLICINA_UKUPNA)
	 * goes back to stock and out of the issued total. Lines of tariff groups "U..." hold no stock.
	 */
	public void arhivirajStorno(PzDokument d, int kolicine, int kolicina, boolean arhiviraj, PzDokumentCustomizer c,
			EntityManager em) {
		d.setStorno(1);
		// its amount is that of the lines it returns (a storno of chosen lines holds fewer than it was made with)
		(c == null ? new PzDefaultDokumentCustomizer() : c).adjust(d, em);
		arhivirajDokument(d, arhiviraj, c, em);
		if (kolicine != PzEntityManager.KOLICINE_UVECANJE)
			return;
		for (PzArtikalDokument a : d.getArtikalDocuments()) {
			PzADTaksa t = a.getTaksa("PDV");
			if (t != null && t.getOznTarGr().startsWith("U"))
				continue;
			Stanje s = em.find(Stanje.class, new StanjePK(a.getId().getSfrProizvod(), d.getRadnajedinica()));
			if (s != null) {
				s.setKolicina(s.getKolicina() + a.getKolicina());
				s.setKumIzlaza(s.getKumIzlaza() - a.getKolicina());
			}
		}
	}

	/** Writes a log entry for the document in its own transaction. */
	public void log(PzDokument d, int kod, String tekst) {
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			d.createLog(kod, tekst, PzApplication.getApplication().getSession().getLoggedUser(), em);
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	private void sacuvaj(PzDokument d, boolean saStavkama, PzDokumentCustomizer c, EntityManager em) {
		boolean nov = d.getIdDok() == 0;
		if (nov)
			d.setIdDok(((Number) em.createNativeQuery("SELECT nextval('iddok_seq')").getSingleResult()).intValue());
		d.povezi();
		c.updateDokumentInstance(d, saStavkama, em);
		if (nov)
			em.persist(d);
		else if (!em.contains(d))
			em.merge(d);
	}
}
