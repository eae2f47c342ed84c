package rs.evvinor.kasa;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.swing.JRViewer;
import net.sf.jasperreports.swing.JRViewerController;
import rs.evvinor.core.PzApplication;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Parameter;
import rs.evvinor.swing.fields.PzDateField;

/**
 * Rows the report and printer tests start from (work unit 01 of the seeded database), what a shown report says,
 * and the SQL and Swing steps the kasa tests share.
 */
public final class KasaFixture {
	private KasaFixture() {
	}

	/** Native SQL with bound values, run in a transaction of its own. */
	static void sql(String sql, Object... values) {
		// Each call has its own EntityManager and transaction, so rows are committed before the
		// screens read them.
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			Query q = em.createNativeQuery(sql);
			for (int i = 0; i < values.length; i++)
				q.setParameter(i + 1, values[i]);
			q.executeUpdate();
			em.getTransaction().commit();
		} finally {
			// When begin, the query or commit throws, the transaction is rolled back before close,
			// so no open transaction is left behind.
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	/** The first column of a query's first row, or null when it has none. */
	static Object value(String sql, Object... values) {
		EntityManager em = PzEntityManager.getEm();
		try {
			Query q = em.createNativeQuery(sql);
			for (int i = 0; i < values.length; i++)
				q.setParameter(i + 1, values[i]);
			List<?> rows = q.getResultList();
			// Null for no rows; callers that cast to Number then throw NullPointerException.
			return rows.isEmpty() ? null : rows.get(0);
		} finally {
			em.close();
		}
	}

	/** Gives a parameter back the value it had before a test; one that had none is removed. */
	public static void restoreParameter(String name, String before) {
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			Parameter p = em.find(Parameter.class, name);
			if (before == null)
				em.remove(p);
			else
				p.setValue(before);
			em.getTransaction().commit();
		} finally {
			em.close();
		}
	}

	static int newId() {
		// Ids come from the sequence iddok_seq, so test rows take ids the same way as other
		// documents.
		return ((Number) value("SELECT nextval('iddok_seq')")).intValue();
	}

	/** Removes the receipts and invoices of a day, with their lines, so a test starts from its own rows only. */
	static void clearDay(Date day) {
		// Every table is cleared through dokument's ids for that day, so dokument goes last;
		// deleted first, it would leave the other rows unfound.
		String ids = "(SELECT iddok FROM dokument WHERE datum = ?1)";
		sql("DELETE FROM dokumentlog WHERE iddok IN " + ids, day);
		sql("DELETE FROM artikalfakturaparameter WHERE iddok IN " + ids, day);
		sql("DELETE FROM aftaksa WHERE iddok IN " + ids, day);
		sql("DELETE FROM fakturaparameter WHERE iddok IN " + ids, day);
		sql("DELETE FROM artikalfaktura WHERE iddok IN " + ids, day);
		sql("DELETE FROM faktura WHERE iddok IN " + ids, day);
		sql("DELETE FROM taksafiskalniracun WHERE iddok IN " + ids, day);
		sql("DELETE FROM proizvodfiskalniracun WHERE iddok IN " + ids, day);
		sql("DELETE FROM fiskalniracun WHERE iddok IN " + ids, day);
		sql("DELETE FROM dokument WHERE datum = ?1", day);
	}

	private static int dokument(String tip, Date day, int arhiviran, int storno, String ozn, int iznos) {
		int id = newId();
		// Always booked (proknjizen 1) and in unit '01', branch '01'.
		sql("INSERT INTO dokument (iddok, tip, datum, arhiviran, storno, ozndokumenta, iznos, proknjizen, oznrj, oznogranak)"
				+ " VALUES (?1, ?2, ?3, ?4, ?5, ?6, ?7, 1, '01', '01')", id, tip, day, arhiviran, storno, ozn, iznos);
		return id;
	}

	/** An issued (arhiviran 1), reversed (storno 1) or deleted (arhiviran -1) receipt of unit 01, at noon. */
	static int racun(Date day, int arhiviran, int storno, String ozn, int gotovina, int kartice, Integer idFakture) {
		// The document's amount is cash plus cards; example: 100 and 50 give 150.
		int id = dokument("FISKALNI_RACUN", day, arhiviran, storno, ozn, gotovina + kartice);
		sql("INSERT INTO fiskalniracun (iddok, tip, podtip, arhiviran, storno, vreme, datum, gotovina, cekovi, kartice, virman, iznos,"
				+ " ozndokumenta, oznrj, oznogranak, pzusername, idfakture) VALUES (?1, 'FISKALNI_RACUN', 'Normal-Sale', ?2, ?3, ?4, ?5,"
				+ " ?6, 0, ?7, 0, ?8, ?9, '01', '01', 'admin', cast(?10 as integer))", id, arhiviran, storno,
				Timestamp.valueOf(day.toLocalDate().atTime(12, 0)), day, gotovina, kartice, gotovina + kartice, ozn, idFakture);
		return id;
	}

	/** An issued invoice of unit 01 to partner 7007, with lines {code, name, quantity, price} taxed T1 (20 %). */
	static int faktura(Date day, String ozn, Object[]... lines) {
		// Partner 7007 is inserted once; ON CONFLICT leaves an existing row as it is.
		sql("INSERT INTO komitent (sfrkomitent, naziv, pib, tip) VALUES (7007, 'Kupac 7007', '100007007', 0) ON CONFLICT DO NOTHING");
		double iznos = 0;
		for (Object[] l : lines)
			iznos += (Double) l[2] * (Double) l[3];
		// dokument keeps the sum rounded to a whole number, faktura the exact one; example: 1.005
		// + 1.005 = 2.01 is stored as 2.
		int id = dokument("FAKTURA", day, 1, 0, ozn, (int) Math.round(iznos));
		sql("INSERT INTO faktura (iddok, dtype, tip, podtip, arhiviran, storno, datum, datprometa, iznos, ozndokumenta, oznrj, oznogranak,"
				+ " sfrkomitent, usernamepoc, usernamekraj) VALUES (?1, 'Faktura', 'FAKTURA', 'FISKALNI_RACUN', 1, 0, ?2, ?2, ?3, ?4, '01', '01',"
				+ " 7007, 'admin', 'admin')", id, day, iznos, ozn);
		int rbr = 0;
		for (Object[] l : lines) {
			sql("INSERT INTO artikal (sfrproizvod, naziv, jedmere) VALUES (?1, ?2, 'kom') ON CONFLICT DO NOTHING", l[0], l[1]);
			// rbroj counts from 1 in the order given and is also the sort order.
			sql("INSERT INTO artikalfaktura (iddok, sfrproizvod, rbroj, naziv, jm, kolicina, cena, procrabata, rabat, sort)"
					+ " VALUES (?1, ?2, ?3, ?4, 'kom', ?5, ?6, 0, 0, ?3)", id, l[0], ++rbr, l[1], l[2], l[3]);
			// Every line gets one tax row, T1 at 20, keyed like its line.
			sql("INSERT INTO aftaksa (iddok, sfrproizvod, rbroj, ozntargr, stopa, oznvrstatg, opis) VALUES (?1, ?2, ?3, 'T1', 20.0, 'PDV', '')",
					id, l[0], rbr);
		}
		return id;
	}

	static String money(double v) {
		// Two decimals with grouping, in the default locale's symbols, so it matches report text
		// only if the report formats the same way; 1234.5 gives 1,234.50 under an English locale.
		return new DecimalFormat("#,##0.00").format(v);
	}

	/** Every text of the report shown in the window of that title, in page order; the window is then closed. */
	static List<String> report(String title) throws Exception {
		Window w = Screen.window(title);
		JRViewer viewer = Screen.edt(() -> Screen.find(w, JRViewer.class, v -> true));
		List<String> texts = new ArrayList<String>();
		// The filled report is reached through the viewer's private field viewerContext.
		Field context = JRViewer.class.getDeclaredField("viewerContext");
		context.setAccessible(true);
		for (JRPrintPage page : ((JRViewerController) context.get(viewer)).getJasperPrint().getPages())
			texts(page.getElements(), texts);
		// Disposal is queued on the event thread; the texts are returned without waiting for it.
		EventQueue.invokeLater(w::dispose);
		return texts;
	}

	private static void texts(List<JRPrintElement> elements, List<String> into) {
		for (JRPrintElement e : elements) {
			// Frames are searched recursively; elements that are neither text nor frame add
			// nothing.
			if (e instanceof JRPrintText)
				into.add(((JRPrintText) e).getFullText());
			else if (e instanceof JRPrintFrame)
				texts(((JRPrintFrame) e).getElements(), into);
		}
	}

	/** The five amounts after the report's last "UKUPNO:". */
	static List<String> totals(List<String> texts) {
		// Last "UKUPNO:" so an earlier one in the report is skipped; fewer than five texts after
		// it throws IndexOutOfBoundsException.
		int i = texts.lastIndexOf("UKUPNO:");
		return texts.subList(i + 1, i + 6);
	}

	/** All components of a type under the root, in layout order. */
	static <T> List<T> all(Container root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Depth first: a matching container comes before its own children.
		for (Component c : root.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof Container)
				found.addAll(all((Container) c, type));
		}
		return found;
	}

	/** Opens a screen as the menu does and asks for the period day..day. */
	static Window open(Class<?> dialog, String parameter, String title, Date day) throws Exception {
		PzApplication app = KasaTestHost.get();
		// Opened through the event queue without waiting; Screen.window waits for the title to
		// show.
		EventQueue.invokeLater(() -> app.openDialog(dialog.getName(), parameter, dialog.getClassLoader()));
		Window w = Screen.window(title);
		edt(() -> {
			// Every date field gets the day, so both ends of the period are that day.
			for (PzDateField f : all(w, PzDateField.class))
				f.setVal(day);
		});
		return w;
	}

	/** Clicks, through the event queue, the button of that action command. */
	static void click(Container root, String command) throws Exception {
		click(root, command(command));
	}

	/** Clicks, through the event queue, the first button that matches. */
	static void click(Container root, Predicate<AbstractButton> p) throws Exception {
		AbstractButton b = Screen.edt(() -> Screen.find(root, AbstractButton.class, p));
		org.junit.jupiter.api.Assertions.assertNotNull(b, "no such button in " + root.getClass().getSimpleName());
		// invokeLater, so a modal dialog opened by the button does not block the test thread.
		EventQueue.invokeLater(b::doClick);
	}

	/** A left mouse click at the component's centre, given to its window, which routes it as it routes the user's. */
	static void mouseClick(Component c) throws Exception {
		edt(() -> {
			Window w = SwingUtilities.getWindowAncestor(c);
			Point p = SwingUtilities.convertPoint(c, c.getWidth() / 2, c.getHeight() / 2, w);
			for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED })
				w.dispatchEvent(new MouseEvent(w, id, System.currentTimeMillis(), id == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
						p.x, p.y, 1, false, MouseEvent.BUTTON1));
		});
	}

	static Predicate<AbstractButton> command(String actionCommand) {
		return b -> actionCommand.equals(b.getActionCommand());
	}

	/** A private field of one of the part's dialogs, as its own code sees it. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) {
		try {
			// Looks only in the object's own class: a field declared in a superclass is not found
			// and ends in IllegalStateException.
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public interface Action {
		void run() throws Exception;
	}

	/** Runs on the event thread and waits for it. */
	public static void edt(Action a) throws Exception {
		// Exceptions thrown in the action are passed on as Screen.edt passes them.
		Screen.edt(() -> {
			a.run();
			return null;
		});
	}
}
