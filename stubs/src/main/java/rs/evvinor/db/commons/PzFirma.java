/* Stand-in for the host program's class rs.evvinor.db.commons.PzFirma (the host ERP is not part of this repository). */
package rs.evvinor.db.commons;

import java.util.List;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Firma;

/** The company row, read once. */
public final class PzFirma {
	private static Firma firma;

	private PzFirma() {
	}

	public static synchronized Firma getFirma() {
		if (firma == null) {
			List<?> l = PzEntityManager.getList("SELECT f FROM Firma f ORDER BY f.id");
			firma = l.isEmpty() ? null : (Firma) l.get(0);
		}
		return firma;
	}
}
