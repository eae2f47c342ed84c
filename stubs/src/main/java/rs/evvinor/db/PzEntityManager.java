/* Stand-in for the host program's class rs.evvinor.db.PzEntityManager (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.util.List;

import javax.persistence.EntityManager;

/** Static access to the database: a new entity manager per call and short read/update helpers. */
public final class PzEntityManager {
	/** Storno stock policy: the stock quantities stay as they are. */
	public static final int KOLICINE_NEPROMENJENE = 0;
	/** Storno stock policy: the returned quantities go back to stock. */
	public static final int KOLICINE_UVECANJE = 1;
	/** Storno quantity basis: each line's whole quantity. */
	public static final int KOLICINA_UKUPNA = 2;

	private PzEntityManager() {
	}

	/** A new entity manager; the caller closes it. */
	public static EntityManager getEm() {
		return PzEntityManagerFactory.getInstance().createEm();
	}

	public static <T> T find(Class<T> c, Object id) {
		EntityManager em = getEm();
		try {
			return em.find(c, id);
		} finally {
			em.close();
		}
	}

	public static PzEntity findEntity(Class<?> c, Object id) {
		return (PzEntity) find(c, id);
	}

	@SuppressWarnings("rawtypes")
	public static List getList(String jpql) {
		EntityManager em = getEm();
		try {
			return em.createQuery(jpql).getResultList();
		} finally {
			em.close();
		}
	}

	@SuppressWarnings("unchecked")
	public static List<PzEntity> selectAll(String entityName) {
		return getList("SELECT e FROM " + entityName + " e");
	}

	/** Stores the entity's state in its own transaction and returns the stored instance. */
	public static <T> T update(T entity) {
		EntityManager em = getEm();
		try {
			em.getTransaction().begin();
			T t = em.merge(entity);
			em.getTransaction().commit();
			return t;
		} finally {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}
}
