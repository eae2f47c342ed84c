/*
 * Shows a dialog that lists archived fiscal receipts (`Fiskalniracun`) of one work unit within a
 * chosen date range and returns the one the user picks. The static `getFiskalniracun` overloads
 * set the shared static unit, the optional type filter and the result, then open the dialog
 * through the parent. `postInit` runs the JPA query in a `SwingWorker` and loads the table when it
 * finishes; the search button repeats it. Pressing Enter in the table stores the selected row in
 * the static `racun` and disposes the dialog, and `getFiskalniracun` returns whatever `racun`
 * holds once `showDialog` returns.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzStatusBar;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.util.PzGradient;

public class IzborDokumenta extends PzDialog {
	private PzPanel pnlGlavni;
	private PzTable tabelaRacun;
	private JScrollPane scrollPaneRacun;
	private PzButton btnSearch;
	private PzDateField dfEnd;
	private PzDateField dfStart;
	private JLabel lblKrajDatum;
	private JLabel lblPocDatum;
	/**
	 * Static so the static entry points can pass these values to the instance that `showDialog`
	 * creates, which then reads them in its query and Enter action.
	 */
	private static Radnajedinica rj;
	private static Fiskalniracun racun = null;
	private static List<InvoiceTransaction> TYPES;
	private PzStatusBar statusBar;
    private JLabel jlStatusBar = new JLabel();
    private JLabel brDok = new JLabel();

	public IzborDokumenta(PzDialog parent) {
		super(parent);
		initGUI();
		postInit();
		paintPanel();
	}
	
	private void postInit() {
		SwingWorker<List<Fiskalniracun>, Object> worker = new SwingWorker<List<Fiskalniracun>, Object>() {
			protected List<Fiskalniracun> doInBackground() throws Exception {
				EntityManager em = PzEntityManager.getEm();
				Query q = null;
				// Only archived receipts (arhiviran=1) of the current unit are selected; the range
				// is inclusive at both ends.
				String query = "SELECT f FROM Fiskalniracun f where f.arhiviran=1 and f.radnajedinica=:rj and f.vreme >= :startDate and f.vreme <= :endDate";
				// With `TYPES` null no type condition is added, so every subtype matches; the same
				// null check below decides whether the `types` parameter is bound, keeping query
				// text and parameters in step.
				if(TYPES != null)
					query += " AND f.podTip in :types";
				query += " ORDER BY f.oznDokumenta";
				q = em.createQuery(query);
				q.setParameter("rj", rj);
				// The start day is widened to its first second and the end day to 23:59:59, so
				// choosing the same day in both fields returns that whole day.
				q.setParameter("startDate", getTimeStamp(dfStart.getVal(), 0, 0, 0));
				q.setParameter("endDate", getTimeStamp(dfEnd.getVal(), 23, 59, 59));
				
				if(TYPES != null){
					List<String> types = new ArrayList<String>();
					// The query compares `podTip` to strings, so each `InvoiceTransaction` is
					// reduced to its `getValue()` text.
					for(InvoiceTransaction type : TYPES)
						types.add(type.getValue());
					q.setParameter("types", types);
				}
				final List<Fiskalniracun> data = (List<Fiskalniracun>) q.getResultList();
				brDok.setText(Integer.toString(data.size()));
				return data;
			}
			protected void done() {
				super.done();
				try {
					final List<Fiskalniracun> data = get();
					// The table is always given the new result, even an empty one, so rows from
					// an earlier search do not stay visible.
					if (data != null)
						tabelaRacun.setData(data, Fiskalniracun.class);
					// Focus is requested on a later event-queue pass so the table holds the
					// keyboard and Enter selects a row at once.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							tabelaRacun.requestFocusInWindow();
						}
					});
				} catch (Exception e1) {
					// An exception thrown in `doInBackground` comes out of `get()` wrapped, and it
					// reaches the handler here instead of filling the table.
					PzMysqlExceptionHandler.handle(e1);
				}
			}
		};

		worker.execute();
	}
	
	private void paintPanel() {
		pnlGlavni.setPaintGradient(true);
		if (getSession().getParameter("gradient") != null)
			pnlGlavni.setGradient((PzGradient) getSession().getParameter("gradient"));
		else
			pnlGlavni.setGradient(PzGradient.DEFAULT_GRADIENT);
	}

	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			getContentPane().setLayout(thisLayout);
			{
				pnlGlavni = new PzPanel();
				GridBagLayout pnlGlavniLayout = new GridBagLayout();
				getContentPane().add(pnlGlavni, BorderLayout.CENTER);
				// Row 0 holds the two labels, the two date fields and the search button; rows 1 to
				// 4 are taken by the table's scroll pane, which spans all five columns.
				pnlGlavniLayout.rowWeights = new double[] {0.0, 0.1, 0.1, 0.1, 0.1};
				pnlGlavniLayout.rowHeights = new int[] {20, 7, 7, 7, 7};
				pnlGlavniLayout.columnWeights = new double[] {0.1, 0.0, 0.1, 0.0, 0.1};
				pnlGlavniLayout.columnWidths = new int[] {7, 117, 7, 117, 20};
				pnlGlavni.setLayout(pnlGlavniLayout);
				{
					scrollPaneRacun = new JScrollPane();
					pnlGlavni.add(scrollPaneRacun,
							new GridBagConstraints(0, 1, 5, 4, 0.0, 0.0, GridBagConstraints.CENTER, 
									GridBagConstraints.BOTH, new Insets(10, 20, 20, 20), 0, 0));
					scrollPaneRacun.setPreferredSize(new java.awt.Dimension(418, 266));
					{
						tabelaRacun = new PzTable();
						scrollPaneRacun.setViewportView(tabelaRacun);
						// The only place that sets `racun` to a row; if the dialog is closed
						// another way, `racun` stays null because the entry points clear it first.
						tabelaRacun.setEnterAction(new AbstractAction() {

							@Override
							public void actionPerformed(ActionEvent event) {
								racun = (Fiskalniracun) tabelaRacun.getSelectedEntity();
								dispose();
							}
						});
					}
				}
				{
					lblPocDatum = new JLabel("Od dana:");
					pnlGlavni.add(lblPocDatum, new GridBagConstraints(0, 0, 1,  1,  0.0,  0.0, 
							GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(
									10, 5, 0, 5), 0, 0));
				}
				{
					lblKrajDatum = new JLabel("Do dana:");
					pnlGlavni.add(lblKrajDatum, new GridBagConstraints(2, 0, 1,  1,  0.0, 0.0, 
							GridBagConstraints.CENTER, GridBagConstraints.NONE, 
							new Insets(10, 5, 0, 5), 0, 0));
				}
				{
					dfStart = new PzDateField();
					pnlGlavni.add(dfStart, new GridBagConstraints(1, 0, 1,  1,  0.0,  0.0,
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
				}
				{
					dfEnd = new PzDateField();
					pnlGlavni.add(dfEnd, new GridBagConstraints(3, 0, 1,  1,  0.0, 0.0, 
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
							new Insets(10, 5, 0, 5), 0, 0));
				}
				{
					btnSearch = new PzButton("Prikaži");
					btnSearch.addActionListener(new ActionListener() {
						
						public void actionPerformed(ActionEvent event) {
							// Each click starts a new worker with the dates currently in the
							// fields and replaces the table contents when it finishes.
							postInit();
						}
					});
					pnlGlavni.add(btnSearch, new GridBagConstraints(4, 0, 1,  1,  0.0,  0.0, 
							GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
							new Insets(10, 5, 0, 5), 0, 0));
				}
			}
			statusBar = new PzStatusBar();
			getContentPane().add(statusBar, BorderLayout.SOUTH);
			statusBar.add(jlStatusBar);
			jlStatusBar.setText("Broj dokumenata");
			jlStatusBar.setPreferredSize(new java.awt.Dimension(82, 14));
			statusBar.add(brDok);
			brDok.setFocusable(false);
			brDok.setOpaque(false);
			
			pack();
			this.setSize(609, 357);
            setMinimumSize(new Dimension(609, 357));
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}
	
	public static Fiskalniracun getFiskalniracun(PzDialog parent, Radnajedinica rj){
		setRadnajedinica(rj);
		// `TYPES` is cleared because it is static and a filter left by an earlier call of the
		// other overload would otherwise still apply.
		TYPES = null;
		racun = null;
		parent.showDialog(IzborDokumenta.class);
		return racun;
	}
	
	/**
	 * Same as the overload above, but only receipts whose `podTip` equals one of the given types'
	 * values are listed.
	 */
	public static Fiskalniracun getFiskalniracun(PzDialog parent, Radnajedinica rj, List<InvoiceTransaction> types){
		setRadnajedinica(rj);
		TYPES = types;
		racun = null;
		parent.showDialog(IzborDokumenta.class);
		return racun;
	}

	public void actionPerformed(ActionEvent e) {}

	public static void setRadnajedinica(Radnajedinica rj) {
		IzborDokumenta.rj = rj;
	}
	
	/**
	 *  Funkcija poziva se u cilju ucitavanja komponenti u visual editoru
	 */
	public static Object getGUIBuilderInstance() {
		return new IzborDokumenta(Boolean.FALSE);
	}

	/**
	 * Builds no components, so every GUI field stays null; it is only for `getGUIBuilderInstance`.
	 */
	public IzborDokumenta(Boolean initGUI) {
		
	}
	
	/**
	 * Keeps the calendar day of `datum` in the default time zone and sets the clock to the given
	 * hour, minute and second with zero milliseconds. For example, `(day, 23, 59, 59)` gives that
	 * day at 23:59:59.000.
	 */
	private Timestamp getTimeStamp(java.sql.Date datum, int sat, int min, int sec){
		Calendar cal = Calendar.getInstance();
		cal.setTime(datum);
		cal.set(Calendar.HOUR_OF_DAY, sat);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		
		return new Timestamp(cal.getTimeInMillis());
	}
}
