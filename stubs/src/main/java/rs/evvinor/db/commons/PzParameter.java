/* Stand-in for the host program's class rs.evvinor.db.commons.PzParameter (the host ERP is not part of this repository). */
package rs.evvinor.db.commons;

import javax.persistence.EntityManager;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Parameter;

/** Program parameters from the Parameter table, with the caller's default when one is absent. */
public final class PzParameter {
	private PzParameter() {
	}

	public static String getParameterValue(String name) {
		return getParameterValue(name, null);
	}

	public static String getParameterValue(String name, String def) {
		EntityManager em = PzEntityManager.getEm();
		try {
			return getParameterValue(name, def, em);
		} finally {
			em.close();
		}
	}

	public static String getParameterValue(String name, String def, EntityManager em) {
		Parameter p = em.find(Parameter.class, name);
		return p == null || p.getValue() == null ? def : p.getValue();
	}

	public static boolean getBoolean(String name, boolean def) {
		return toBoolean(getParameterValue(name, null), def);
	}

	public static boolean getBoolean(String name, boolean def, EntityManager em) {
		return toBoolean(getParameterValue(name, null, em), def);
	}

	public static Integer getInteger(String name, Integer def, EntityManager em) {
		String v = getParameterValue(name, null, em);
		return v == null ? def : Integer.valueOf(v.trim());
	}

	private static boolean toBoolean(String v, boolean def) {
		if (v == null)
			return def;
		v = v.trim().toLowerCase();
		return v.equals("true") || v.equals("1") || v.equals("da") || v.equals("yes");
	}
}
