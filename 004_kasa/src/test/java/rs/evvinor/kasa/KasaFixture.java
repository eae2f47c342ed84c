package rs.evvinor.kasa;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;
import rs.evvinor.core.PzApplication;
import rs.evvinor.db.PzEntityManager;

/** Rows the report and printer tests start from (work unit 01 of the seeded database), and what a shown report says. */
final class KasaFixture {
	private KasaFixture() {
	}

	/** The host, at home under target/ when no other test has started it yet. */
	static PzApplication host() throws Exception {
		if (System.getProperty("pz.home") == null) {
			Files.createDirectories(Path.of("target"));
			System.setProperty("pz.home", Files.createTempDirectory(Path.of("target"), "pz-home").toString());
		}
		return KasaTestHost.get();
	}

	static void sql(String sql, Object... values) {
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			Query q = em.createNativeQuery(sql);
			for (int i = 0; i < values.length; i++)
				q.setParameter(i + 1, values[i]);
			q.executeUpdate();
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	static Object value(String sql, Object... values) {
		EntityManager em = PzEntityManager.getEm();
		try {
			Query q = em.createNativeQuery(sql);
			for (int i = 0; i < values.length; i++)
				q.setParameter(i + 1, values[i]);
			return q.getSingleResult();
		} finally {
			em.close();
		}
	}

	static int newId() {
		return ((Number) value("SELECT nextval('iddok_seq')")).intValue();
	}

	/** Removes the receipts and invoices of a day, with their lines, so a test starts from its own rows only. */
	static void clearDay(Date day) {
		String ids = "(SELECT iddok FROM dokument WHERE datum = ?1)";
		sql("DELETE FROM dokumentlog WHERE iddok IN " + ids, day);
		sql("DELETE FROM artikalfakturaparameter WHERE iddok IN " + ids, day);
		sql("DELETE FROM aftaksa WHERE iddok IN " + ids, day);
		sql("DELETE FROM artikalfaktura WHERE iddok IN " + ids, day);
		sql("DELETE FROM faktura WHERE iddok IN " + ids, day);
		sql("DELETE FROM taksafiskalniracun WHERE iddok IN " + ids, day);
		sql("DELETE FROM proizvodfiskalniracun WHERE iddok IN " + ids, day);
		sql("DELETE FROM fiskalniracun WHERE iddok IN " + ids, day);
		sql("DELETE FROM dokument WHERE datum = ?1", day);
	}

	private static int dokument(String tip, Date day, int arhiviran, int storno, String ozn, int iznos) {
		int id = newId();
		sql("INSERT INTO dokument (iddok, tip, datum, arhiviran, storno, ozndokumenta, iznos, proknjizen, oznrj, oznogranak)"
				+ " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, 1, '01', '01')", id, tip, day, arhiviran, storno, ozn, iznos);
		return id;
	}

	/** An issued (arhiviran 1), reversed (storno 1) or deleted (arhiviran -1) receipt of unit 01, at noon. */
	static int racun(Date day, int arhiviran, int storno, String ozn, int gotovina, int kartice, Integer idFakture) {
		int id = dokument("FISKALNI_RACUN", day, arhiviran, storno, ozn, gotovina + kartice);
		sql("INSERT INTO fiskalniracun (iddok, tip, podtip, arhiviran, storno, vreme, datum, gotovina, cekovi, kartice, virman, iznos,"
				+ " ozndokumenta, oznrj, oznogranak, pzusername, idfakture) VALUES (?1, 'FISKALNI_RACUN', 'Normal-Sale', ?2, ?3, ?4, ?5,"
				+ " ?6, 0, ?7, 0, ?8, ?9, '01', '01', 'admin', cast(?10 as integer))", id, arhiviran, storno,
				Timestamp.valueOf(day.toLocalDate().atTime(12, 0)), day, gotovina, kartice, gotovina + kartice, ozn, idFakture);
		return id;
	}

	/** An issued invoice of unit 01 to partner 7007, with lines {code, name, quantity, price} taxed T1 (20 %). */
	static int faktura(Date day, String ozn, Object[]... lines) {
		sql("INSERT INTO komitent (sfrkomitent, naziv, pib, tip) VALUES (7007, 'Kupac 7007', '100007007', 0) ON CONFLICT DO NOTHING");
		double iznos = 0;
		for (Object[] l : lines)
			iznos += (Double) l[2] * (Double) l[3];
		int id = dokument("FAKTURA", day, 1, 0, ozn, (int) Math.round(iznos));
		sql("INSERT INTO faktura (iddok, dtype, tip, podtip, arhiviran, storno, datum, datprometa, iznos, ozndokumenta, oznrj, oznogranak,"
				+ " sfrkomitent, usernamepoc, usernamekraj) VALUES (?1, 'Faktura', 'FAKTURA', 'FISKALNI_RACUN', 1, 0, ?2, ?2, ?3, ?4, '01', '01',"
				+ " 7007, 'admin', 'admin')", id, day, iznos, ozn);
		int rbr = 0;
		for (Object[] l : lines) {
			sql("INSERT INTO artikal (sfrproizvod, naziv, jedmere) VALUES (?1, ?2, 'kom') ON CONFLICT DO NOTHING", l[0], l[1]);
			sql("INSERT INTO artikalfaktura (iddok, sfrproizvod, rbroj, naziv, jm, kolicina, cena, procrabata, rabat, sort)"
					+ " VALUES (?1, ?2, ?3, ?4, 'kom', ?5, ?6, 0, 0, ?3)", id, l[0], ++rbr, l[1], l[2], l[3]);
			sql("INSERT INTO aftaksa (iddok, sfrproizvod, rbroj, ozntargr, stopa, oznvrstatg, opis) VALUES (?1, ?2, ?3, 'T1', 20.0, 'PDV', '')",
					id, l[0], rbr);
		}
		return id;
	}

	static String money(double v) {
		return new DecimalFormat("#,##0.00").format(v);
	}

	/** Every text of the report shown in the window of that title, in page order; the window is then closed. */
	static List<String> report(String title) throws Exception {
		Window w = Screen.window(title);
		JRViewer viewer = Screen.edt(() -> Screen.find(w, JRViewer.class, v -> true));
		List<String> texts = new ArrayList<String>();
		Field context = JRViewer.class.getDeclaredField("viewerContext");
		context.setAccessible(true);
		for (JRPrintPage page : ((JRViewerController) context.get(viewer)).getJasperPrint().getPages())
			texts(page.getElements(), texts);
		EventQueue.invokeLater(w::dispose);
		return texts;
	}

	private static void texts(List<JRPrintElement> elements, List<String> into) {
		for (JRPrintElement e : elements) {
			if (e instanceof JRPrintText)
				into.add(((JRPrintText) e).getFullText());
			else if (e instanceof JRPrintFrame)
				texts(((JRPrintFrame) e).getElements(), into);
		}
	}

	/** The five amounts after the report's last "UKUPNO:". */
	static List<String> totals(List<String> texts) {
		int i = texts.lastIndexOf("UKUPNO:");
		return texts.subList(i + 1, i + 6);
	}

	/** All components of a type under the root, in layout order. */
	static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** Clicks, through the event queue, the button of that action command. */
	static void click(Container root, String command) throws Exception {
		javax.swing.AbstractButton b = Screen.edt(() -> Screen.find(root, javax.swing.AbstractButton.class, x -> command.equals(x.getActionCommand())));
		org.junit.jupiter.api.Assertions.assertNotNull(b, "no button " + command);
		EventQueue.invokeLater(b::doClick);
	}
}
