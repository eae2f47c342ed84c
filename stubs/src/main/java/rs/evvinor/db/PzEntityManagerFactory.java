/* Stand-in for the host program's class rs.evvinor.db.PzEntityManagerFactory (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.apache.commons.configuration.Configuration;

import rs.evvinor.core.PzApplication;

/**
 * Opens the persistence unit on the PostgreSQL database the local settings name (DB_URL, DB_USER,
 * DB_PASSWORD). On the first start EclipseLink creates the tables from the entities; the start then adds what it cannot
 * make (the stanjeartikal view, the document id sequence) and, in an empty
 * database, the starting rows. The sequence is made last, in the same transaction: a database that
 * has it is ready, and later starts leave it as it is.
 */
public class PzEntityManagerFactory {
	public static final String DEFAULT_URL = "jdbc:postgresql://127.0.0.1:5432/kasa";
	private static PzEntityManagerFactory instance;
	private final EntityManagerFactory emf;

	private PzEntityManagerFactory() {
		Configuration c = PzApplication.getApplication().getLocalMachineUserSettings();
		Map<String, String> p = new HashMap<>();
		String url = c.getString("DB_URL", DEFAULT_URL), user = c.getString("DB_USER", "kasa"), password = c.getString("DB_PASSWORD", "kasa");
		p.put("javax.persistence.jdbc.url", url);
		p.put("javax.persistence.jdbc.user", user);
		p.put("javax.persistence.jdbc.password", password);
		boolean postoji = imaSemu(url, user, password);
		if (postoji)
			p.put("eclipselink.ddl-generation", "none");
		emf = Persistence.createEntityManagerFactory("kasa", p);
		if (postoji)
			return;
		EntityManager em = emf.createEntityManager();
		try {
			em.getTransaction().begin();
			pripremiSemu(em);
			if (((Number) em.createNativeQuery("SELECT count(*) FROM pzuser").getSingleResult()).intValue() == 0)
				upisiPocetnePodatke(em);
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	public static synchronized PzEntityManagerFactory getInstance() {
		if (instance == null)
			instance = new PzEntityManagerFactory();
		return instance;
	}

	/** A new entity manager; the caller closes it. */
	public EntityManager createEm() {
		return emf.createEntityManager();
	}

	/** Whether an earlier start made the schema (its last step makes the document id sequence). */
	private static boolean imaSemu(String url, String user, String password) {
		try (Connection con = DriverManager.getConnection(url, user, password);
				ResultSet rs = con.createStatement().executeQuery("SELECT to_regclass('iddok_seq') IS NOT NULL")) {
			return rs.next() && rs.getBoolean(1);
		} catch (SQLException e) {
			throw new IllegalStateException("Baza " + url + " nije dostupna", e);
		}
	}

	private static void pripremiSemu(EntityManager em) {
		List<?> vrsta = em.createNativeQuery("SELECT relkind FROM pg_class WHERE relname = 'stanjeartikal'").getResultList();
		if (!vrsta.isEmpty() && !"v".equals(String.valueOf(vrsta.get(0))))
			em.createNativeQuery("DROP TABLE stanjeartikal").executeUpdate();
		// EclipseLink makes the amounts (BigDecimal) numeric(38,0) on PostgreSQL, whole numbers only:
		// they become plain numeric, keeping their decimals, before the view over them is made below.
		List<?> iznosi = em.createNativeQuery("SELECT c.table_name || ' ALTER COLUMN ' || c.column_name FROM information_schema.columns c"
				+ " JOIN information_schema.tables t ON t.table_schema = c.table_schema AND t.table_name = c.table_name"
				+ " WHERE c.table_schema = current_schema() AND t.table_type = 'BASE TABLE' AND c.data_type = 'numeric' AND c.numeric_scale = 0")
				.getResultList();
		for (Object kolona : iznosi)
			em.createNativeQuery("ALTER TABLE " + kolona + " TYPE numeric").executeUpdate();
		em.createNativeQuery("CREATE OR REPLACE VIEW stanjeartikal AS SELECT s.sfrproizvod, s.oznrj, s.oznogranak, a.naziv, a.barkod,"
				+ " a.bliziopis, a.dobsifra, a.jedmere, s.prodcena, s.kolicina - s.alockolicina AS raspkolicina"
				+ " FROM stanje s JOIN artikal a ON a.sfrproizvod = s.sfrproizvod").executeUpdate();
		em.createNativeQuery("CREATE SEQUENCE IF NOT EXISTS iddok_seq").executeUpdate();
	}

	private static void upisiPocetnePodatke(EntityManager em) {
		upisi(em, "INSERT INTO firma (id, naziv, adresa, grad, matbroj, pib, pdvobveznik) VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)",
				1, "Prodavnica d.o.o.", "Glavna 1", "Beograd", "12345678", "100000001", 1);
		upisi(em, "INSERT INTO tekuciracun (brracuna, banka, podrazumevani, idfirma) VALUES (?1, ?2, ?3, ?4)",
				"160-0000000000001-01", "Banka", 1, 1);
		upisi(em, "INSERT INTO radnajedinica (oznrj, oznogranak, punnaziv, mesto, tip, ptip, minuskolicine)"
				+ " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7)", "01", "01", "Maloprodaja", "Beograd", "E", "M", "DOZVOLJEN");
		upisi(em, "INSERT INTO pzuser (pzusername, imeprezime, administrator) VALUES (?1, ?2, ?3)", "admin", "Administrator", true);
		Object[][] grupe = { { "T0", 1, "Oslobođeno poreza", 0.0 }, { "T1", 2, "Opšta stopa", 20.0 }, { "T2", 3, "Posebna stopa", 10.0 },
				{ "U0", 4, "Usluge bez poreza", 0.0 }, { "U1", 5, "Usluge, opšta stopa", 20.0 }, { "U2", 6, "Usluge, posebna stopa", 10.0 } };
		for (Object[] g : grupe)
			upisi(em, "INSERT INTO tarifnagrupa (ozntargr, sfrtargr, naziv, oznvrstatg, stopa) VALUES (?1, ?2, ?3, ?4, ?5)",
					g[0], g[1], g[2], "PDV", g[3]);
	}

	private static void upisi(EntityManager em, String sql, Object... vrednosti) {
		javax.persistence.Query q = em.createNativeQuery(sql);
		for (int i = 0; i < vrednosti.length; i++)
			q.setParameter(i + 1, vrednosti[i]);
		q.executeUpdate();
	}
}
