/* Stand-in for the host program's rs.evvinor.util.PzDateUtility (the host ERP is not part of this repository). */
package rs.evvinor.util;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;

import javax.persistence.EntityManager;

import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.db.PzEntityManager;

/** Dates of the host; "server" time is the database's clock. */
public final class PzDateUtility {
	private PzDateUtility() {
	}

	public static Timestamp getServerTime(EntityManager em) {
		Object now = em.createNativeQuery("SELECT CAST(now() AS timestamp)").getSingleResult();
		return now instanceof Timestamp ? (Timestamp) now : new Timestamp(((Date) now).getTime());
	}

	public static Timestamp getServerTime() {
		EntityManager em = PzEntityManager.getEm();
		try {
			return getServerTime(em);
		} finally {
			em.close();
		}
	}

	/** Today by the database's clock. */
	public static java.sql.Date getServerDate(EntityManager em) {
		Calendar c = Calendar.getInstance();
		c.setTime(getServerTime(em));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new java.sql.Date(c.getTimeInMillis());
	}

	/** Now by this machine's clock. */
	public static Date getCurrentDate() {
		return new Date();
	}

	/** dd.MM.yyyy; empty for null. */
	public static String formatDate(Date date) {
		return date == null ? "" : PzFormatFactory.getDateFormat().format(date);
	}
}
