/*
 * Administration dialog of the cash register. It has buttons for the krajDana, presekStanja and
 * izvestaj reports, for tax rates and for the external display. actionPerformed routes each click
 * by its action command: tax rates and the display open their own dialogs, and the three report
 * commands go to execute. execute shows a wait message, talks to the device through LPFRClient on
 * a SwingWorker thread and reports any failure back on the event thread. izvestaj first asks the
 * user for a date range.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.jdesktop.application.Application;

import rs.evvinor.core.PzApplication;
import rs.evvinor.kasa.gui.administracija.EksterniDisplej;
import rs.evvinor.kasa.gui.administracija.PeriodicniIzvestaj;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzWorkerDialog;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;

public class Administracija extends PzDialog {
	private PzPanel pnlGlavni;
	private PzButton btnPresekStanja;
	private PzButton btnPeriodicniIzvestaj;
	private JButton btnDisplay;
	private PzButton btnStopePoreza;
	private PzButton btnKrajDana;

	public Administracija(JFrame frame) {

		initGUI();


	}

	public Administracija(PzDialog dialog) {
		super(dialog);

		initGUI();

	}

	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			getContentPane().setLayout(thisLayout);
			setTitle("ADMINISTRACIJA");
			{
				pnlGlavni = new PzPanel();
				getContentPane().add(pnlGlavni, BorderLayout.CENTER);
				GridBagLayout pnlGlavniLayout = new GridBagLayout();
				// The buttons sit in rows 1, 3, 5, 7 and 9 and span columns 1-2; rows 2, 4, 6 and
				// 8 are 5 px gaps, and only the last row has weight, so any extra height collects
				// below the buttons.
				pnlGlavniLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1 };
				pnlGlavniLayout.rowHeights = new int[] { 31, 35, 5, 35, 5,
						34, 5, 34, 5, 34, 7 };
				pnlGlavniLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
				pnlGlavniLayout.columnWidths = new int[] { 56, 90, 90, 55 };
				pnlGlavni.setLayout(pnlGlavniLayout);
				pnlGlavni.setPreferredSize(new Dimension(291, 273));
				{
					btnKrajDana = new PzButton();
					pnlGlavni.add(btnKrajDana,
							new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));
					// injectComponents finds each button's resources, such as its text, by this
					// component name, so renaming a button needs matching resource entries.
					btnKrajDana.setName("btnKrajDana");
					btnKrajDana.setActionCommand("krajDana");
					btnKrajDana.addActionListener(this);
				}
				{
					btnPresekStanja = new PzButton();
					pnlGlavni.add(btnPresekStanja,
							new GridBagConstraints(1, 3, 2, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));
					btnPresekStanja.setName("btnPresekStanja");
					btnPresekStanja.setActionCommand("presekStanja");
					btnPresekStanja.addActionListener(this);
				}
				{
					btnPeriodicniIzvestaj = new PzButton();
					pnlGlavni.add(btnPeriodicniIzvestaj,
							new GridBagConstraints(1, 5, 2, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));
					btnPeriodicniIzvestaj.setName("btnPeriodicniIzvestaj");
					btnPeriodicniIzvestaj.setActionCommand("izvestaj");
					btnPeriodicniIzvestaj.addActionListener(this);
				}
				{
					btnStopePoreza = new PzButton();
					pnlGlavni.add(btnStopePoreza,
							new GridBagConstraints(1, 7, 2, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));
					btnStopePoreza.setName("btnStopePoreza");
					btnStopePoreza.setActionCommand("stopeporeza");
					btnStopePoreza.addActionListener(this);
					// The administrator check runs once, when the dialog is built.
					if (!PzApplication.getApplication().getSession().getLoggedUser().isAdministrator())
						btnStopePoreza.setEnabled(false);
				}
				{
					btnDisplay = new PzButton();
					btnDisplay.addActionListener(this);
					btnDisplay.setActionCommand("display");
					pnlGlavni.add(btnDisplay,
							new GridBagConstraints(1, 9, 2, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.BOTH,
									new Insets(0, 0, 0, 0), 0, 0));
					btnDisplay.setName("btnDisplay");
				}
			}
			pack();
			// This fixed size replaces the size computed by pack().
			this.setSize(307, 295);
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The cast assumes every event comes from a PzButton; btnDisplay is declared as JButton
		// but is created as a PzButton.
		PzButton button = (PzButton) e.getSource();
		final String actionCommand = button.getActionCommand();

		HashMap<String,String> dates = null;

		// stopeporeza and display only open dialogs; krajDana, presekStanja and izvestaj reach the
		// device through execute.
		if (actionCommand.equals("stopeporeza")) {

			showDialog(PzDialogTaxMap.class);

			return;
		} else if (actionCommand.equals("display")) {
			showDialog(EksterniDisplej.class);
		} else {
			if (actionCommand.equals("izvestaj")) {
				// Gives the chosen range under DATE1 and DATE2; if it yields null, execute still
				// runs and calls attention() but requests no report.
				dates = PeriodicniIzvestaj.showPeriodicniIzvestaj(Administracija.this);
			}
			execute(actionCommand, dates);
		}

	}

	public static Object getGUIBuilderInstance() {
		// Uses the Boolean constructor, which never calls initGUI, so the returned dialog has no
		// components.
		return new Administracija(Boolean.FALSE);
	}

	public Administracija(Boolean initGUI) {

	}

	private void execute(final String actionCommand, final HashMap<String,String> dates) {
		// The status message appears before the worker starts and is hidden only in done(), so it
		// stays up for the whole device exchange, failures included.
		PzWorkerDialog.showStatus("Komunikacija sa uredjajem je u toku. Molim sacekajte.", this);
		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

			@Override
			protected Object doInBackground() throws Exception {

				// A new client is made for each run; attention() comes first, then one report:
				// getDailyReport(true) for krajDana, getDailyReport(false) for presekStanja, or
				// the periodic report between DATE1 and DATE2.
				LPFRClient client = new LPFRClient();
				client.attention();

				if (actionCommand.equals("krajDana")) {
					client.getDailyReport(true);
				} else if (actionCommand.equals("presekStanja")) {
					client.getDailyReport(false);
				} else if (actionCommand.equals("izvestaj")) {
					if (dates != null) {
						client.getPeriodicReport(dates.get("DATE1"), dates.get("DATE2"));
					}
				}

				return null;

			}

			@Override
			protected void done() {
				// done() runs on the event thread; get() rethrows whatever doInBackground threw,
				// wrapped in ExecutionException, so device errors surface here instead of staying
				// on the worker thread.
				try {

					get();
					
				}catch (InterruptedException e2) {
					PzMysqlExceptionHandler.handle(Administracija.this, e2);
				} catch (ExecutionException e2) {
					// An LPFRException is shown with its full message in an error dialog; any
					// other cause goes to the generic handler.
					if (e2.getCause() instanceof LPFRException) {
						LPFRException razmenaExcept = (LPFRException) e2.getCause();
						JOptionPane.showMessageDialog(Administracija.this, razmenaExcept.getFullMessage(), "L-PFR greska", JOptionPane.ERROR_MESSAGE);
					}
					else {
						PzMysqlExceptionHandler.handle(Administracija.this, e2);	
					}
				}finally {
					PzWorkerDialog.hideStatus();
				}

			
			}
		};

		// Returns at once, so the event thread is not blocked while the device is contacted.
		worker.execute();

	}

	private void executeOperation(final String code, final HashMap<String, String> dates) {
		PzWorkerDialog.showStatus("Komunikacija sa uredjajem je u toku. Molim sacekajte.", this);

		SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

			@Override
			protected Object doInBackground() throws Exception {
				if ("CODE_PERIODICAL".equals(code)) {
					PzKasaUtil.control(Administracija.this, code, dates);
				} else {
					PzKasaUtil.control(Administracija.this, code);
				}

				return null;
			}

			@Override
			protected void done() {
				try {

					get();
					
				}  catch (Exception e2) {
					PzMysqlExceptionHandler.handle(Administracija.this, e2);
				} finally {
					PzWorkerDialog.hideStatus();
				}
				
			}
		};

	}
}
