/* Stand-in for the host program's class rs.evvinor.reports.PzReportManager (the host ERP is not part of this repository). */
package rs.evvinor.reports;

import java.awt.Component;
import java.awt.Window;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;
import net.sf.jasperreports.swing.JRViewer;
import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzProizvodDokument;
import rs.evvinor.db.commons.PzFirma;

/** Fills compiled JasperReports reports and shows them in a viewer window. */
public class PzReportManager {
	public static final int REPORT_TYPE_JASPER = 1;
	private static final String KOMPAJLIRANI = "rs/evvinor/reports/compiled/";

	public static void createAndShowReport(Component parent, JRDataSource ds, URL report, Map<String, Object> params, String title)
			throws JRException {
		createAndShowReport(parent, ds, report, params, title, REPORT_TYPE_JASPER);
	}

	/** Fills the compiled report (.jasper) at the URL with the data and parameters and shows it. */
	public static void createAndShowReport(Component parent, JRDataSource ds, URL report, Map<String, Object> params, String title,
			int type) throws JRException {
		if (report == null)
			throw new JRException("Izveštaj " + title + " nije pronađen");
		JasperPrint print = JasperFillManager.fillReport((JasperReport) JRLoader.loadObject(report), params, ds);
		Window owner = parent == null ? null : parent instanceof Window w ? w : SwingUtilities.getWindowAncestor(parent);
		JDialog d = new JDialog(owner, title);
		d.getContentPane().add(new JRViewer(print));
		d.setSize(800, 900);
		d.setLocationRelativeTo(parent);
		d.setVisible(true);
	}

	/** The standard print-out of a document: its lines, total and tax totals. */
	public static void createAndShowReport(Component parent, PzDokument d) throws JRException {
		ClassLoader cl = PzReportManager.class.getClassLoader();
		List<PzProizvodDokument> stavke = new ArrayList<>(d.getArtikalDocuments());
		stavke.addAll(d.getUslugaDocuments());
		String naslov = (d.getStorno() == 0 ? "" : "Storno ") + (d.getTip() == null ? "Dokument" : d.getTip().replace('_', ' '))
				+ " br. " + (d.getOznDokumenta() == null ? "" : d.getOznDokumenta());
		Map<String, Object> params = new HashMap<>();
		params.put("title", naslov);
		params.put("firma", PzFirma.getFirma() == null ? "" : PzFirma.getFirma().getNaziv());
		params.put("ukupno", d.getIznos() == null ? BigDecimal.ZERO : d.getIznos());
		params.put("porezSubreport", JRLoader.loadObject(cl.getResource(KOMPAJLIRANI + "subreport.porez.jasper")));
		params.put("porezDS", new PzSingleListDataSource(d.getTaksaDocuments()));
		createAndShowReport(parent, new PzSingleListDataSource(stavke), cl.getResource(KOMPAJLIRANI + "dokument.jasper"), params, naslov);
	}
}
