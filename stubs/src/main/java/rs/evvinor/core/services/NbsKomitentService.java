/* Stand-in for the host's NBS_GETKOMITENT service, which looks a partner up by PIB in the public NBS registry; this one searches the database's partners. */
package rs.evvinor.core.services;

import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import rs.evvinor.core.PzGenericService;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Komitent;

/** Parameters PIB and MBR ("0" = not given); answers the partners with that PIB or registration number. */
public class NbsKomitentService implements PzGenericService {
	@Override
	public Object run(Map<Object, Object> parameters) throws Exception {
		String pib = String.valueOf(parameters.get("PIB")).trim(), mbr = String.valueOf(parameters.get("MBR")).trim();
		EntityManager em = PzEntityManager.getEm();
		try {
			boolean poMbr = !mbr.isEmpty() && !mbr.equals("0") && !mbr.equals("null");
			TypedQuery<Komitent> q = em.createQuery("SELECT k FROM Komitent k WHERE k.pib = :pib"
					+ (poMbr ? " OR k.matBroj = :mbr" : "") + " ORDER BY k.sfrKomitent", Komitent.class).setParameter("pib", pib);
			return new Vector<Komitent>((poMbr ? q.setParameter("mbr", mbr) : q).getResultList());
		} finally {
			em.close();
		}
	}
}
