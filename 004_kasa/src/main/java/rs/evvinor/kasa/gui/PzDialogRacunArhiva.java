/*
 * Lists archived retail fiscal receipts (or archived invoices, or receipts deleted from
 * preparation) for one business unit and a date range, and runs commands on the selected row.
 * shouldBeShown asks for the unit and sets updateKolicine. The search command builds native SQL by
 * text substitution, opens it as a scrollable EclipseLink cursor and loads the table from it. The
 * other commands read the hidden iddok column of the selected row, reload that document and then
 * show an image or report, print, issue a copy, call the NZK service or start a refund. The
 * paremetar string passed to the constructor fixes the mode for the dialog's lifetime, and the
 * cursor field is shared by successive searches.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;

import org.eclipse.persistence.queries.ScrollableCursor;
import org.jdesktop.application.Application;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzGenericService;
import rs.evvinor.core.format.BDConverter;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzEntityUtil;
import rs.evvinor.db.commons.PzFirma;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.kasa.gui.util.KasaGradientUtil;
import rs.evvinor.kasa.gui.util.PzArtikalfakturaCheckboxDialog;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.model.InvoiceResponse;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.kasa.lpfr.model.RequestParams;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.reports.PzDialogJournal;
import rs.evvinor.reports.PzReportManager;
import rs.evvinor.reports.PzTableDataSource;
import rs.evvinor.sifarnici.gui.PzDialogKomintenti;
import rs.evvinor.sifarnici.gui.PzDialogRJ;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzScrollableTable;
import rs.evvinor.swing.PzStatusBar;
import rs.evvinor.swing.PzToolBarIcon;
import rs.evvinor.swing.data.models.PzScrollableTableModel;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzCalculatedField;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.swing.util.PzSwingUtility;
import rs.evvinor.util.PzCacheUtility;

/**
 * Mode constants below are compared against paremetar. getSession and showDialog are inherited and
 * carry selected entities to the next dialog as session parameters.
 */
public class PzDialogRacunArhiva extends PzDialog {

	private static final long serialVersionUID = -9120569199511467681L;
	/**
	 * In this mode rows are Faktura documents with eight columns instead of receipts with eleven,
	 * and the komitent filter is shown.
	 */
	private static final String FISKALNI_PREKO_FAKTURE = "fiskalniPrekoFakture";
	private static final String RESTORAN = "restoran";
	private static final String SVE = "Sve";
	private static final String RACUN = "Račun";
	private static final String STORNO = "Storno";
	private PzPanel pnlContent;
	private PzButton btnTrazi;
	private PzDateField dfKrajnjuDatum;
	private JLabel lblKrajnjuDatum;
	private PzDateField dfPocetniDatum;
	private JLabel lblUkupanPazar;
	private PzCalculatedField dfUkupanPazar;
	private JLabel lblPocetniDatum;
	private PzPanel panelPretraga;
	private JPanel panelPolja;
	private PzScrollableTable tabelaRacun;
	private JToolBar toolbar;
	private PzToolBarIcon icnSlika;
	private PzToolBarIcon icnPriprema;
	private JScrollPane scpFiskalniracun;
	private Radnajedinica rj;
	/**
	 * Result of the last search. The table reads rows from it, so it stays open while rows are
	 * shown. It is closed before a new search replaces it and when the window closes.
	 */
	private ScrollableCursor cursor = null;
	private PzTextField txtPfrBroj;
	private JLabel lblPfrBroj;
	/**
	 * Items come from InvoiceTransaction.getExtended(). The selected item decides which query
	 * shape the search uses and which toolbar buttons are enabled.
	 */
	private JComboBox cbTip;
	/**
	 * Model index of the iddok column, found by name after each search. It stays -1 until the
	 * first search, and stampajRacun, stampajKopiju and getSelectedEntity all read the document id
	 * through it.
	 */
	private int idDokColumnIndex = -1;
	private String izvestaj;
	private PzToolBarIcon icnStampa;
	/**
	 * Mode string: FISKALNI_PREKO_FAKTURE, RESTORAN, "racunIzArhiveObrisano", or any other value
	 * for the plain receipt archive.
	 */
	private String paremetar;
	private PzTextField txtNazKomitent;
	private PzTextField txtSfrKomitent;
	private JLabel lblKomitent;
	private JPanel pnlKomitent;
	private PzStatusBar statusBar;
	private final JLabel jlStatusBar = new JLabel();
	private final JLabel brDok = new JLabel();
	private PzToolBarIcon icnStorniraj;
	private JSeparator jSeparator;
	/**
	 * op and izbor are spliced into the non-NORMAL query as "racun.storno" + op + izbor, which
	 * gives racun.storno<2, so both storno 0 and storno 1 rows pass.
	 */
	private String op = "<";
	private String izbor = "2";
	private PzToolBarIcon icnUpitNZK;
	private int porukaColumnIndex;
	/**
	 * Set by shouldBeShown from the unit type and handed to ArhiviranjeNew when a deleted receipt
	 * is reissued.
	 */
	private boolean updateKolicine;
	private PzToolBarIcon icnKopija;

	/**
	 * initGUI must run before postInit, because postInit changes icons and the komitent panel that
	 * initGUI creates.
	 */
	public PzDialogRacunArhiva(JFrame parent, String paremetar) {
		super(parent);
		this.paremetar = paremetar;
		initGUI();
		postInit();
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				// Closing here releases the database cursor held by the last search when the
				// dialog is disposed.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		});
	}

	/**
	 * Invoice mode disables the list-print and refund buttons and reveals the komitent filter,
	 * which initGUI builds hidden.
	 */
	private void postInit() {
		if (paremetar.equals(FISKALNI_PREKO_FAKTURE)) {
			icnPriprema.setEnabled(false);
			icnStorniraj.setEnabled(false);
			pnlKomitent.setVisible(true);
		}
	}

	/**
	 * Builds the whole component tree. Order matters: tabelaRacun must exist before dfUkupanPazar
	 * is derived from it, and cbTip's listener is attached between the two setSelectedIndex calls.
	 * Any exception is routed to PzMysqlExceptionHandler, leaving a partly built dialog.
	 */
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.getContentPane().setLayout(thisLayout);
			{
				pnlContent = new PzPanel();
				pnlContent.setPaintGradient(true);
				GridBagLayout gnlGlavniLayout = new GridBagLayout();
				getContentPane().add(pnlContent, BorderLayout.CENTER);
				// Row 0 holds the toolbar, row 1 the search panel, rows 2 to 5 the table (gridy 2,
				// height 4) and row 6 the total. Only rows 2 and 3 carry weight, so extra height
				// goes to the table.
				gnlGlavniLayout.rowWeights = new double[] { 0.0, 0.0, 0.1, 0.1, 0.0, 0.0, 0.0 };
				gnlGlavniLayout.rowHeights = new int[] { 111, 73, 82, 102, 89, 47, 46 };
				gnlGlavniLayout.columnWeights = new double[] { 0.1, 0.1, 0.1, 0.1 };
				gnlGlavniLayout.columnWidths = new int[] { 7, 7, 7, 7 };
				pnlContent.setLayout(gnlGlavniLayout);
				pnlContent.setPreferredSize(new java.awt.Dimension(662, 424));
				{
					scpFiskalniracun = new JScrollPane();
					pnlContent.add(scpFiskalniracun, new GridBagConstraints(0, 2, 4, 4, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));
					{
						tabelaRacun = new PzScrollableTable();
						scpFiskalniracun.setViewportView(tabelaRacun);
					}
				}
				{
					panelPolja = new JPanel();
					GridBagLayout panelPoljaLayout = new GridBagLayout();
					pnlContent.add(panelPolja, new GridBagConstraints(0, 6, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					panelPoljaLayout.rowWeights = new double[] { 0.0, 0.0 };
					panelPoljaLayout.rowHeights = new int[] { 25, 3 };
					panelPoljaLayout.columnWeights = new double[] { 0.0, 0.0, 0.1, 0.1, 0.1 };
					panelPoljaLayout.columnWidths = new int[] { 92, 130, 7, 7, 7 };
					panelPolja.setLayout(panelPoljaLayout);
					panelPolja.setOpaque(false);
					{
						lblUkupanPazar = new JLabel();
						panelPolja.add(lblUkupanPazar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 7, 0, 0), 0, 0));
						lblUkupanPazar.setName("lblUkupanPazar");
					}
					{
						// Created from tabelaRacun, so the table must already exist. In the
						// receipt column list, position 8 counting from zero is "Ukupan pazar".
						dfUkupanPazar = tabelaRacun.createExpresionField("$8$");
						panelPolja.add(dfUkupanPazar, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						dfUkupanPazar.setFocusable(false);
					}
				}
				{
					panelPretraga = new PzPanel();
					GridBagLayout panelPretragaLayout = new GridBagLayout();
					pnlContent.add(panelPretraga, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					panelPretragaLayout.rowWeights = new double[] { 0.0, 0.0, 0.1, 0.0 };
					panelPretragaLayout.rowHeights = new int[] { 19, 25, 20, 6 };
					panelPretragaLayout.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.1 };
					panelPretragaLayout.columnWidths = new int[] { 100, 110, 111, 110, 18, 90, 20, 7 };
					panelPretraga.setLayout(panelPretragaLayout);
					panelPretraga.setBorder(BorderFactory.createTitledBorder("Pretraga"));
					panelPretraga.setOpaque(false);
					{
						lblPocetniDatum = new JLabel();
						panelPretraga.add(lblPocetniDatum, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 20, 0, 5), 0, 0));
						lblPocetniDatum.setName("lblPocetniDatum");
					}
					{
						dfPocetniDatum = new PzDateField();
						panelPretraga.add(dfPocetniDatum, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
					}
					{
						lblKrajnjuDatum = new JLabel();
						panelPretraga.add(lblKrajnjuDatum, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 30, 0, 0), 0, 0));
						lblKrajnjuDatum.setName("lblKrajnjuDatum");
					}
					{
						dfKrajnjuDatum = new PzDateField();
						panelPretraga.add(dfKrajnjuDatum, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
					}
					{
						btnTrazi = new PzButton();
						panelPretraga.add(btnTrazi, new GridBagConstraints(3, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						btnTrazi.setName("btnTrazi");
						btnTrazi.setActionCommand("trazi");
						btnTrazi.addActionListener(this);
					}
					pnlKomitent = new JPanel();
					pnlKomitent.setVisible(false);
					FlowLayout pnlKomitentLayout = new FlowLayout();
					pnlKomitentLayout.setAlignment(FlowLayout.LEFT);
					pnlKomitent.setLayout(pnlKomitentLayout);
					pnlKomitent.setOpaque(false);
					// The komitent panel sits in row 0 across columns 2 to 7, beside cbTip in
					// columns 0 and 1.
					panelPretraga.add(pnlKomitent, new GridBagConstraints(2, 0, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					{
						lblKomitent = new JLabel("Komitent:");
						pnlKomitent.add(lblKomitent);
					}
					{
						txtSfrKomitent = new PzTextField();
						txtSfrKomitent.setColumns(5);
						// Makes the field a foreign-key field for Komitent with PzDialogKomintenti
						// as its picker; setEntity fills both komitent fields from a chosen
						// Komitent.
						txtSfrKomitent.setFKField(Komitent.class, PzDialogKomintenti.class, true, null);
						pnlKomitent.add(txtSfrKomitent);
					}
					{
						txtNazKomitent = new PzTextField();
						txtNazKomitent.setColumns(25);
						txtNazKomitent.setEnabled(false);
						txtNazKomitent.setOpaque(false);
						pnlKomitent.add(txtNazKomitent);
					}
					{
						cbTip = new JComboBox(InvoiceTransaction.getExtended());
						panelPretraga.add(cbTip, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 5, 0), 0, 0));
						cbTip.setName("cbTip");
						cbTip.setPreferredSize(new java.awt.Dimension(177, 30));
					}
				}
				{
					toolbar = new JToolBar();
					pnlContent.add(toolbar, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					FlowLayout toolbarLayout = new FlowLayout();
					toolbar.setLayout(toolbarLayout);
					toolbar.setPreferredSize(new java.awt.Dimension(662, 104));
					toolbarLayout.setAlignment(FlowLayout.LEFT);
					toolbarLayout.setHgap(10);
					toolbar.setOpaque(false);
					{
						icnSlika = new PzToolBarIcon();
						toolbar.add(icnSlika);
						icnSlika.setText("Slika|računa|(F2)");
						icnSlika.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/presentation_chart.png")));
						icnSlika.setActionCommand("slika");
						icnSlika.addActionListener(this);
						icnSlika.setShortcut("F2");
					}
					{
						icnPriprema = new PzToolBarIcon();
						toolbar.add(icnPriprema);
						icnPriprema.setText("Štampaj|listu|(ALT+S)");
						icnPriprema.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/printer_preferences.png")));
						icnPriprema.setActionCommand("priprema");
						icnPriprema.addActionListener(this);
						icnPriprema.setShortcut("ALT+S");
					}
					{
						icnUpitNZK = new PzToolBarIcon();
						icnUpitNZK.setText("Upit|u NZK|(F5)");
						icnUpitNZK.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/nzk.png")));
						icnUpitNZK.setActionCommand("nzk");
						icnUpitNZK.setBounds(-30, 0, 58, 84);
						icnUpitNZK.addActionListener(this);
						icnUpitNZK.setShortcut("f5");
					}
					{
						icnStampa = new PzToolBarIcon();
						toolbar.add(icnStampa);
						icnStampa.setText("Izdaj | račun | (CTRL+W)");
						icnStampa.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/cashier1.png")));
						icnStampa.setActionCommand("stampa");
						icnStampa.addActionListener(this);
						icnStampa.setShortcut("CTRL+W");
					}
					{
						icnKopija = new PzToolBarIcon();
						toolbar.add(icnKopija);
						icnKopija.setText("Izdaj | kopiju | (CTRL+K)");
						icnKopija.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/document_exchange.png")));
						icnKopija.setActionCommand("kopija");
						icnKopija.addActionListener(this);
						icnKopija.setShortcut("CTRL+K");
					}
					{
						icnStorniraj = new PzToolBarIcon();

						// In deleted-receipt mode the refund icon is never placed on the toolbar,
						// though it is still configured and wired to this listener.
						if (!"racunIzArhiveObrisano".equals(paremetar)) {
							toolbar.add(icnStorniraj);
						}
						icnStorniraj.setText("Storniraj|račun|(F10)");
						icnStorniraj.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/document_edit.png")));
						icnStorniraj.setActionCommand("storno");
						icnStorniraj.addActionListener(this);
						icnStorniraj.setShortcut("f10");
					}
				}

				// Cleared before the listener is attached, so this reset fires nothing.
				cbTip.setSelectedIndex(-1);
				cbTip.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						// A change of selection fires twice, first DESELECTED with the old item
						// and then SELECTED with the new one. The button states left in place come
						// from the second call.
						InvoiceTransaction it = (InvoiceTransaction) e.getItem();
						// Refund is off for refund-type transactions, issuing is on only for
						// PROFORMA_SALE, and copying only for invoice type "Normal".
						icnStorniraj.setEnabled(!"Refund".equals(it.getTransactionType()));
						icnStampa.setEnabled(it.equals(InvoiceTransaction.PROFORMA_SALE));
						icnKopija.setEnabled("Normal".equals(it.getInvoiceType()));
						// Empties the table so rows of the previous type are not shown under
						// button states meant for the new one.
						tabelaRacun.read(null, new String[] {});
					}
				});

				// Fires the listener for item 0, which sets the first button states and clears the
				// table.
				cbTip.setSelectedIndex(0);
				{
					lblPfrBroj = new JLabel();
					panelPretraga.add(lblPfrBroj, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 5), 0, 0));
					lblPfrBroj.setName("lblPfrBroj");
				}
				{
					txtPfrBroj = new PzTextField();
					txtPfrBroj.setToUpperCase(true);
					panelPretraga.add(txtPfrBroj, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
				}
			}

			statusBar = new PzStatusBar();
			this.getContentPane().add(statusBar, BorderLayout.SOUTH);

			statusBar.add(jlStatusBar);
			jlStatusBar.setText("Broj dokumenata");
			jlStatusBar.setPreferredSize(new Dimension(82, 14));
			statusBar.add(brDok);
			brDok.setFocusable(false);
			brDok.setOpaque(false);
			// Runs after the listener has fired. For deleted receipts, and for invoices printed on the
			// fiscal printer, it enables issuing whatever type is selected; otherwise it disables it
			// until another type is chosen.
			icnStampa.setEnabled(paremetar.equals("racunIzArhiveObrisano") || paremetar.equals(FISKALNI_PREKO_FAKTURE));
			// The fixed size after pack overrides the packed size, and the minimum size keeps the
			// layout from being shrunk below it.
			pack();
			this.setSize(766, 740);
			this.setMinimumSize(new java.awt.Dimension(766, 740));
			// Label and button texts are not set in code. injectComponents fills them from this
			// class's resource map by the names given with setName, so renaming a component loses
			// its text.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	/**
	 * Copies the code and name of a chosen Komitent into the two filter fields; other entity types
	 * are ignored.
	 */
	public void setEntity(PzEntity entity, Component component) {
		if (entity instanceof Komitent) {
			txtSfrKomitent.setVal(((Komitent) entity).getSfrKomitent());
			txtNazKomitent.setVal(((Komitent) entity).getNaziv());
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		PzButton button = (PzButton) e.getSource();
		String actionCommand = button.getActionCommand();
		EntityManager em = PzEntityManager.getEm();
		try {
			if (actionCommand.equals("trazi")) {
				// The previous cursor is released before its replacement is opened; the table is
				// then reloaded from the new one.
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				String upit = null;
				if (paremetar.equals(FISKALNI_PREKO_FAKTURE)) {
					// Placeholders sit inside quoted literals in the SQL text and are replaced
					// with raw strings. Date bounds come from the two date fields' toString
					// values. Only archived, non-storno FAKTURA rows of the chosen unit and branch
					// are selected.
					upit = "SELECT f.usernamepoc, k.sfrKomitent, k.naziv, f.oznDokumenta, d.proknjizen, f.datum, f.iznos, f.iddok FROM Faktura f, Komitent k, Radnajedinica rj, Dokument d WHERE d.iddok = f.iddok and f.arhiviran=1 and f.datum>=':datumOD' and f.datum<=':datumDO' and f.oznRj=rj.oznRj and f.oznOgranak=rj.oznOgranak and rj.oznrj=':rj' and rj.oznogranak=':ogranak' and f.storno=0 and f.tip = 'FAKTURA' and f.sfrKomitent=k.sfrKomitent ";
					upit = upit.replace(":datumOD", dfPocetniDatum.getVal().toString());
					upit = upit.replace(":datumDO", dfKrajnjuDatum.getVal().toString());
					upit = upit.replace(":rj", rj.getId().getOznRj());
					upit = upit.replace(":ogranak", rj.getId().getOznOgranak());
					// The komitent condition is added only when the code field is not empty; the
					// value is escaped because it lands inside quotes.
					if (!txtSfrKomitent.getText().equals("")) {
						upit += " and f.sfrKomitent='" + escapeSql(String.valueOf(txtSfrKomitent.getVal())) + "'";
					}
				} else {
					// Turns the two dates into whole-day bounds in the local time zone: the start
					// date at 00:00:00.000 and the end date at 23:59:59.000.
					Timestamp datumOd = getDatum((java.sql.Date) dfPocetniDatum.getVal(), 0, 0, 0);
					Timestamp datumDo = getDatum((java.sql.Date) dfKrajnjuDatum.getVal(), 23, 59, 59);
					InvoiceTransaction it = (InvoiceTransaction) cbTip.getSelectedItem();
					// The NORMAL query is a UNION. Plain receipts are listed as they are, while
					// storno receipts get "Storno " before their number and every amount negated,
					// so a column total nets refunds out. For example, a 1000 receipt and its 1000
					// refund contribute +1000 and -1000. Rows are ordered by user, number and
					// time.
					if (it.equals(InvoiceTransaction.NORMAL)) {
						upit = "SELECT racun.pzusername, racun.oznDokumenta, racun.lpfrBroj, racun.vreme, racun.gotovina, racun.cekovi, racun.kartice, racun.virman, racun.iznos, racun.iddok,racun.poruka FROM Fiskalniracun racun WHERE racun.arhiviran = :arhiviran and racun.storno=0 and racun.vreme>=':datumOD' and racun.vreme<=':datumDO' and racun.oznrj=':rj' and racun.oznogranak=':ogranak' and racun.tip='FISKALNI_RACUN'  <lpfrBroj> UNION SELECT racun.pzusername, 'Storno ' || racun.oznDokumenta, racun.lpfrBroj, racun.vreme, -racun.gotovina, -racun.cekovi, -racun.kartice, -racun.virman, -racun.iznos, racun.iddok,racun.poruka FROM Fiskalniracun racun WHERE racun.arhiviran = :arhiviran and racun.storno = 1 and racun.vreme>=':datumOD' and racun.vreme<=':datumDO' and racun.oznrj=':rj' and racun.oznogranak=':ogranak' and racun.tip='FISKALNI_RACUN' <lpfrBroj> ORDER BY 1, 2, 4";
					} else {
						// Other types select one table joined with Dokument, mark storno rows with
						// the "Storno " prefix through CASE without negating amounts, and filter
						// on podTip equal to the selected transaction's value.
						upit = "SELECT racun.pzusername, CASE WHEN (racun.storno = 1 ) THEN 'Storno ' || racun.oznDokumenta  ELSE racun.oznDokumenta END,"
								+ "racun.lpfrBroj, racun.vreme, racun.gotovina, racun.cekovi, racun.kartice, racun.virman, racun.iznos, racun.iddok,racun.poruka "
								+ "FROM Fiskalniracun racun, Dokument d WHERE d.iddok = racun.iddok and racun.arhiviran = :arhiviran and racun.storno" + op + ":storno and racun.vreme>=':datumOD'"
								+ " and racun.vreme<=':datumDO'" + " and racun.oznrj=':rj' and racun.oznogranak=':ogranak' and racun.podTip = ':podTip' <lpfrBroj> ORDER BY racun.vreme";

						upit = upit.replace(":storno", izbor);
						upit = upit.replace(":podTip", it.getValue());
					}
					// String.replace swaps every occurrence, so both halves of the NORMAL UNION
					// receive the same dates, unit, branch, arhiviran value and PFR filter.
					upit = upit.replace(":datumOD", datumOd.toString());
					upit = upit.replace(":datumDO", datumDo.toString());
					upit = upit.replace(":rj", rj.getId().getOznRj());
					upit = upit.replace(":ogranak", rj.getId().getOznOgranak());
					// An empty PFR field removes the token; otherwise it becomes a substring match
					// on the upper-cased, escaped text.
					upit = upit.replace("<lpfrBroj>", txtPfrBroj.getText().equals("") ? "" : "and racun.lpfrBroj LIKE '%" + escapeSql(txtPfrBroj.getText()) + "%' ");
					// Receipts deleted from preparation are stored with arhiviran -1, while issued
					// ones have 1.
					if (paremetar.equals("racunIzArhiveObrisano")) {
						upit = upit.replace(":arhiviran", "-1");
					} else {
						upit = upit.replace(":arhiviran", "1");
					}
				}
				Query q = em.createNativeQuery(upit);
				// With this hint EclipseLink returns a ScrollableCursor as the single result
				// instead of a list, and size() gives the row count shown in the status bar.
				q.setHint("eclipselink.cursor.scrollable", "True");
				cursor = (ScrollableCursor) q.getSingleResult();
				brDok.setText(Integer.toString(cursor.size()));
				// The column names must match the select list in count and order, 11 for receipts
				// and 8 for invoices, because the model looks up iddok by name.
				tabelaRacun.read(cursor, getColumnNames());

				scpFiskalniracun.setViewportView(tabelaRacun);
				idDokColumnIndex = ((PzScrollableTableModel) tabelaRacun.getModel()).getColumnIndexByName("iddok");

				// A column that is already hidden has no view index (-1), so this check keeps a
				// repeated search from hiding it twice.
				if (tabelaRacun.convertColumnIndexToView(idDokColumnIndex) != -1) {
					tabelaRacun.getColumnExt(idDokColumnIndex).setVisible(false);
				}
				// Selecting and focusing the first row lets commands that need a selection act at
				// once.
				if (cursor.size() > 0) {
					tabelaRacun.setRowSelectionInterval(0, 0);
					tabelaRacun.requestFocusInWindow();
				}
			} else if (actionCommand.equals("slika")) {
				if (tabelaRacun.getSelectedRow() != -1) {
					// Invoices are always shown as a report. A receipt without a PFR number is
					// shown as a report too.
					if (paremetar.equals(FISKALNI_PREKO_FAKTURE)) {
						PzReportManager.createAndShowReport(this, (Faktura) getSelectedEntity());
					} else {
						Fiskalniracun racun = (Fiskalniracun) getSelectedEntity();
						String pfrBroj = racun.getLpfrBroj();
						if (pfrBroj == null) {
							PzReportManager.createAndShowReport(this, racun);
						} else {
							// The journal folder is chosen by the text of lpfrVreme before "T",
							// and the image file is named after the PFR number with a .png
							// extension. If that file is absent the report is shown instead.
							File dir = PzCacheUtility.getJournalDir(racun.getLpfrVreme().split("T")[0]);
							File file = new File(dir.getAbsolutePath() + File.separator + pfrBroj + ".png");
							if (!file.exists()) {
								PzReportManager.createAndShowReport(this, racun);
								return;
							}

							BufferedImage receipt = ImageIO.read(file);
							// The image and its number go to PzDialogJournal through the session
							// rather than through a constructor.
							getSession().putParameter("RECEIPT", receipt);
							getSession().putParameter("PFR-BROJ", pfrBroj);
							showDialog(PzDialogJournal.class);
						}
					}
				}
			} else if (actionCommand.equals("priprema")) {
				if (tabelaRacun.getSelectedRow() != -1) {
					showReports();
				}
			} else if (actionCommand.equals("stampa")) {
				if (tabelaRacun.getSelectedRow() != -1) {
					// Printing on the fiscal device needs confirmation; any answer other than 0
					// cancels.
					int izbor = PzSwingUtility.daNeDijalog(this, "OVA AKCIJA ŠTAMPA IZABRANI RAČUN NA FISKALNOM ŠTAMPAČU!\nDA LI STE SIGURNI DA TO ŽELITE?", "Štampanje", null, true);
					if (izbor != 0) {
						return;
					}
					if (paremetar.equals(FISKALNI_PREKO_FAKTURE)) {
						// The user ticks the invoice items to print. An empty result, which
						// includes a cancelled picker, stops here.
						List<Artikalfaktura> stavke = filtrirajStavke(getSelectedEntity());
						if (stavke.size() == 0) {
							PzSwingUtility.showInformationMessage(this, "Nema stavki za stampanje!");
							return;
						}
						Faktura f = (Faktura) getSelectedEntity();
						// Replaces the loaded invoice's item list with only the chosen items
						// before handing it to Arhiviranje.
						f.setArtikalfakturas(stavke);
						getSession().putParameter("racun", f);
						getSession().putParameter("parameter", FISKALNI_PREKO_FAKTURE);
						showDialog(Arhiviranje.class);
					} else {
						// A deleted receipt is reissued through ArhiviranjeNew with the
						// stock-update flag set by shouldBeShown.
						if ("racunIzArhiveObrisano".equals(paremetar)) {
							getSession().putParameter("racun", getSelectedEntity());
							getSession().putParameter("parameter", "izradaRacuna");
							getSession().putParameter("updateKolicine", updateKolicine);
							getSession().putParameter("izArhiveObrisanih", true);
							showDialog(ArhiviranjeNew.class);
						} else {
							// In the plain archive, icnStampa is disabled at startup and
							// re-enabled by the cbTip listener only for PROFORMA_SALE, so this
							// path turns a proforma into a normal sale.
							stampajRacun();
						}
					}
				}
			} else if (actionCommand.equals("nzk")) {
				// Needs rows but checks no selection. The selected document and this dialog go to
				// the service registered as NZK_SERVICE in a parameter map.
				if (tabelaRacun.getRowCount() == 0) {
					return;
				}
				PzGenericService gs = PzApplication.getApplication().getGenericServiceRegistry().getService("NZK_SERVICE");
				Map<Object, Object> params = new HashMap<Object, Object>();
				params.put("NZK_DOKUMENT", getSelectedEntity());
				params.put("NZK_PARENT_DIALOG", this);
				gs.run(params);
			} else if (actionCommand.equals("storno")) {
				if (tabelaRacun.getSelectedRow() == -1) {
					return;
				}
				Fiskalniracun racun = (Fiskalniracun) getSelectedEntity();
				// A storno row cannot itself be refunded.
				if (racun.getStorno() == 1) {
					JOptionPane.showMessageDialog(this, "Storno dokument! Storniranje nije moguće!", "Informacija", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// Reloaded by id so the check uses current totals. For example, an amount of 500
				// with a storno amount of 500 is refused, while 500 against 200 goes on.
				Fiskalniracun dok = (Fiskalniracun) PzEntityManager.find(Fiskalniracun.class, racun.getIdDok());
				if (dok.getIznos().equals(dok.getStornoIznos())) {
					JOptionPane.showMessageDialog(this, "Dokument je u potpunosti storniran! Storniranje nije moguće!", "Informacija", JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				// A refund with no item lines left is treated as fully refunded. Otherwise
				// PzDialogStorno handles it, and the search is run again to refresh the list.
				Fiskalniracun stornoRacun = (Fiskalniracun) PzEntityUtil.createStorno(dok);
				if (stornoRacun.getProizvodfiskalniracuns().size() != 0) {
					getSession().putParameter("stornoRacun", stornoRacun);
					showDialog(PzDialogStorno.class);
					btnTrazi.doClick();
				} else {
					JOptionPane.showMessageDialog(this, "Dokument je u potpunosti storniran! Storniranje nije moguće!", "Informacija", JOptionPane.INFORMATION_MESSAGE);
				}
			} else if (actionCommand.equals("kopija")) {
				if (tabelaRacun.getSelectedRow() != -1) {
					stampajKopiju();
				}
			}
		} catch (Exception e1) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			PzMysqlExceptionHandler.handle(this, e1);
		} finally {
			em.close();
		}
	}

	// Escapes user input placed inside a single-quoted SQL literal.
	private static String escapeSql(String value) {
		// Backslashes are doubled and single quotes are doubled, so ab'c\d becomes ab''c\\d.
		return value.replace("\\", "\\\\").replace("'", "''");
	}

	/**
	 * Shows the invoice items in a checkbox picker with code, name, quantity, price and value.
	 * Value is quantity times price passed through BDConverter.getIznos, so 2 at 150 gives
	 * getIznos(300). Returns the picked items, or an empty list when the picker returns null.
	 */
	private List<Artikalfaktura> filtrirajStavke(PzEntity selectedEntity) {
		Faktura f = (Faktura) selectedEntity;
		List<Artikalfaktura> stavke = new Vector<Artikalfaktura>();
		PzEntityFilter filter = new PzEntityFilter() {

			public Object[] getValues(PzEntity entity) {
				Artikalfaktura af = (Artikalfaktura) entity;
				return new Object[] { af.getSifra(), af.getNaziv(), af.getKolicina(), af.getCena(), BDConverter.getIznos(af.getKolicina() * af.getCena()) };
			}

			public String[] getColumnNames() {
				return new String[] { "Šifra", "Naziv", "Količina", "Cena", "Vrednost" };
			}
		};
		List<PzEntity> stavkeFilter = PzArtikalfakturaCheckboxDialog.showDialog(this, Artikalfaktura.class, f.getArtikalfakturas(), "Stampanje fiskalnog racuna",
				"Izaberite stavke za stampanje na fiskalnom stampacu", 0, filter);
		if (stavkeFilter != null) {
			for (PzEntity e : stavkeFilter) {
				stavke.add((Artikalfaktura) e);
			}
			return stavke;
		}
		return stavke;
	}

	/**
	 * Turns the selected proforma into a new normal-sale receipt. The proforma is loaded, detached
	 * and its manager closed before being rewritten by copy. The invoice is then sent to the
	 * fiscal device, archived and applied to stock in one transaction; a device error or any other
	 * failure rolls it back.
	 */
	private void stampajRacun() {
		int selectedRow = tabelaRacun.getRealSelectedRowIndex();
		int sifra = (Integer) tabelaRacun.getModel().getValueAt(selectedRow, idDokColumnIndex);
		EntityManager em = PzEntityManager.getEm();
		Fiskalniracun predracun = (Fiskalniracun) em.find(Fiskalniracun.class, sifra);
		em.detach(predracun);
		em.close();
		// copy rewrites and returns the same instance, so r and predracun are one object from here
		// on.
		Fiskalniracun r = copy(predracun);
		InvoiceTransaction normalSale = InvoiceTransaction.NORMAL_SALE;
		r.setTip("FISKALNI_RACUN");
		r.setArhiviran((short) 1);
		r.setPodTip(normalSale.getValue());
		// The reference number and time must be read before the next two lines clear them on that
		// same object.
		r.setRefBroj(predracun.getLpfrBroj());
		r.setRefVreme(predracun.getLpfrVreme());

		r.setLpfrBroj(null);
		r.setLpfrVreme(null);
		r.setVreme(new Timestamp(new Date().getTime()));
		// Payments are sent per method: cash, card, check, wire transfer, voucher, mobile money
		// and other, each taken from the receipt's matching amount.
		RequestParams params = RequestParams.getBuilder().withBuyerCostCenterId(predracun.getOpcionoPolje()).withBuyerId(predracun.getIdKupca()).withInvoiceType(normalSale.getInvoiceType())
				.withTransactionType(normalSale.getTransactionType()).withReferentDocumentDT(r.getRefVreme()).withReferentDocumentNumber(r.getRefBroj())
				.withPayment("Cash", r.getGotovina()).withPayment("Card", r.getKartice()).withPayment("Check", r.getCekovi())
				.withPayment("WireTransfer", r.getVirman()).withPayment("Voucher", r.getVaucer()).withPayment("MobileMoney", r.getIps())
				.withPayment("Other", r.getOstalo()).build();

		em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			LPFRClient client = new LPFRClient();
			// The tax mapping is loaded inside the transaction before the device is contacted.
			client.setTaxMap(em.createQuery("SELECT t FROM TaxMap t").getResultList());
			client.attention();
			InvoiceResponse response = client.createInvoice(r, params);
			// The receipt's PFR number and time come only from the device response and are stored
			// before archiving and commit.
			r.setLpfrBroj(response.getInvoiceNumber());
			r.setLpfrVreme(response.getSdcDateTime());
			PzDokumentManager.getInstance().arhivirajDokument(r, true, null, em);
			PzKasaUtil.updateStanje(r, em);
			em.getTransaction().commit();
		} catch (LPFRException e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			JOptionPane.showMessageDialog(this, e.getFullMessage(), "L-PFR greska", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			PzMysqlExceptionHandler.handle(e);
		} finally {
			if (em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Sends a "Copy" invoice for the selected receipt that refers to its own PFR number and time.
	 * The transaction type is Sale when storno is 0 and Refund otherwise. Nothing is stored; a
	 * device error is shown, and other errors are only printed.
	 */
	private void stampajKopiju() {
		int selectedRow = tabelaRacun.getRealSelectedRowIndex();
		int sifra = (Integer) tabelaRacun.getModel().getValueAt(selectedRow, idDokColumnIndex);
		EntityManager em = PzEntityManager.getEm();
		Fiskalniracun r = (Fiskalniracun) em.find(Fiskalniracun.class, sifra);
		RequestParams params = RequestParams.getBuilder().withBuyerCostCenterId(r.getOpcionoPolje()).withBuyerId(r.getIdKupca()).withInvoiceType("Copy")
				.withTransactionType(r.getStorno() == 0 ? "Sale" : "Refund").withReferentDocumentDT(r.getLpfrVreme()).withReferentDocumentNumber(r.getLpfrBroj())
				.withPayment("Cash", r.getGotovina()).withPayment("Card", r.getKartice()).withPayment("Check", r.getCekovi())
				.withPayment("WireTransfer", r.getVirman()).withPayment("Voucher", r.getVaucer()).withPayment("MobileMoney", r.getIps())
				.withPayment("Other", r.getOstalo()).build();
		LPFRClient client = new LPFRClient();
		try {
			client.setTaxMap(em.createQuery("SELECT t FROM TaxMap t").getResultList());
			client.attention();
			client.createInvoice(r, params);
		} catch (LPFRException e) {
			JOptionPane.showMessageDialog(this, e.getFullMessage(), "L-PFR greska", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			em.close();
		}

	}

	/**
	 * Prepares an entity to be saved as a new document: ids, number and document link are reset,
	 * item lines get document id 0 and are re-linked to r, tax lines are dropped and the logged-in
	 * user is set.
	 */
	private Fiskalniracun copy(Fiskalniracun r) {
		r.setIdDok(0);
		r.setRbrDok(0);
		r.setrBroj(0);
		r.setDokument(null);
		r.setOznDokumenta(null);
		for (Proizvodfiskalniracun p : r.getProizvodfiskalniracuns()) {
			p.getId().setIdDok(0);
			p.setFiskalniracun(r);
		}
		r.setTaksafiskalniracuns(null);
		r.setPzuser(PzApplication.getApplication().getSession().getLoggedUser());
		return r;
	}

	/**
	 * Keeps the calendar day and sets the given time with zero milliseconds in the default time
	 * zone, so (day, 23, 59, 59) gives that day at 23:59:59.000.
	 */
	private Timestamp getDatum(java.sql.Date datum, int sat, int min, int sec) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(datum);
		cal.set(Calendar.HOUR_OF_DAY, sat);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Keeps the calendar day but takes hour, minute and second from the current clock, read before
	 * setTime overwrites the calendar.
	 */
	private Timestamp getDatum(java.sql.Date datum) {
		Calendar cal = Calendar.getInstance();
		int sat = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		cal.setTime(datum);
		cal.set(Calendar.HOUR_OF_DAY, sat);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		return new Timestamp(cal.getTimeInMillis());
	}

	/**
	 * Sets the gradient and asks for a business unit from the list allowed by the mode. Returns
	 * false when none is picked. updateKolicine is true for unit type "L" and for types other than
	 * L and V; for "V" it follows the KOLICINE_U_VRED_PROD parameter, defaulting to false. The
	 * title names the mode and the unit.
	 */
	public boolean shouldBeShown() {
		pnlContent.setPaintGradient(true);
		pnlContent.setGradient(KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
		getSession().putParameter("gradient", KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
		if (paremetar.equals(FISKALNI_PREKO_FAKTURE)) {
			rj = PzDialogRJ.getRJ(this, new String[] { "E", "EV", "ET", "EL", "VS" });
		} else if (paremetar.equals(RESTORAN)) {
			rj = PzDialogRJ.getRJ(this, new String[] { "ELR" });
		} else {
			rj = PzDialogRJ.getRJ(this, new Character[] { 'E' });
		}
		if (rj != null) {
			if (rj.getpTip().equals("L")) {
				updateKolicine = true;
			} else if (rj.getpTip().equals("V")) {
				if (!PzParameter.getBoolean("KOLICINE_U_VRED_PROD", false)) {
					updateKolicine = false;
				} else {
					updateKolicine = true;
				}
			} else {
				updateKolicine = true;
			}
			setVisible(false);
			if (paremetar.equals(FISKALNI_PREKO_FAKTURE)) {
				this.setTitle("FISKALNI PREKO FAKTURA IZ: " + rj.getPunNaziv());
			} else if (paremetar.equals("racunIzArhiveObrisano")) {
				this.setTitle("PREGLED RAČUNA OBRISANIH IZ PRIPREME U MALOPRODAJI: " + rj.getPunNaziv());
			} else {
				this.setTitle("PREGLED IZDATIH RAČUNA MALOPRODAJE U: " + rj.getPunNaziv());
			}
			return true;
		} else {
			setVisible(false);
			return false;
		}
	}

	/**
	 * The two lists must stay aligned with the SELECT lists in actionPerformed, and "iddok" must
	 * keep that exact name for the column lookup.
	 */
	public String[] getColumnNames() {
		if (paremetar.equals(FISKALNI_PREKO_FAKTURE)) {
			return new String[] { "Korisnik", "Šifra komitenta", "Naziv komitenta", "Oznaka fakture", "Proknjižen", "Datum", "Iznos fakture", "iddok" };
		} else {
			return new String[] { "Korisnik", "Broj računa", "PFR broj", "Datum", "Gotovina", "Čekovi", "Platne kartice", "Virman", "Ukupan pazar", "iddok", "Poruka" };
		}
	}

	/**
	 * Reads the document id from the hidden iddok column of the selected model row and loads that
	 * Faktura or Fiskalniracun by JPQL. The manager is closed before the entity is returned.
	 * Returns null when nothing is selected.
	 */
	private PzEntity getSelectedEntity() {
		int selectedRow = tabelaRacun.getRealSelectedRowIndex();
		if (selectedRow == -1) {
			return null;
		}
		int sifra = (Integer) tabelaRacun.getModel().getValueAt(selectedRow, idDokColumnIndex);
		EntityManager em = PzEntityManager.getEm();
		if (paremetar.equals(FISKALNI_PREKO_FAKTURE)) {
			Faktura fak = (Faktura) em.createQuery("select f from Faktura f where f.idDok=" + sifra).getSingleResult();
			em.close();
			return fak;
		} else {
			Fiskalniracun f = (Fiskalniracun) em.createQuery("select f from Fiskalniracun f where f.idDok=" + sifra).getSingleResult();
			em.close();
			return f;
		}
	}

	/**
	 * Reads the "PFR broj" column by name; that column exists only in the receipt column list.
	 */
	private String getPFRBroj() {
		int selectedRow = tabelaRacun.getRealSelectedRowIndex();
		if (selectedRow == -1) {
			return null;
		}
		int index = ((PzScrollableTableModel) tabelaRacun.getModel()).getColumnIndexByName("PFR broj");
		return (String) tabelaRacun.getModel().getValueAt(selectedRow, index);
	}

	/**
	 * Prints the rows currently in the table through the compiled fiskalniracun.stampa report. The
	 * company and unit entities are passed as extra data, and the search dates, today's date, an
	 * empty "reklama" and a fixed title are passed as parameters.
	 */
	public void showReports() {
		try {
			Vector<PzEntity> data = new Vector<PzEntity>();
			data.add(PzFirma.getFirma());
			data.add(rj);
			PzTableDataSource ds = new PzTableDataSource(tabelaRacun, data);

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("datumOd", dfPocetniDatum.getVal());
			params.put("datumDo", dfKrajnjuDatum.getVal());
			params.put("datum", new java.sql.Date(new java.util.Date().getTime()));
			params.put("reklama", "");
			params.put("title", "PREGLED REGISTROVANIH RAČUNA MALOPRODAJE");

			PzReportManager.createAndShowReport(this, ds,
					getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/reports/compiled/fiskalniracun.stampa.jasper"), params, "PREGLED REGISTROVANIH RAČUNA MALOPRODAJE");

		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	// Instance for the GUI builder, without building the components.
	public static Object getGUIBuilderInstance() {
		return new PzDialogRacunArhiva(Boolean.FALSE);
	}

	/**
	 * Builds nothing, so every component field stays null and no method that touches them can run
	 * on such an instance.
	 */
	public PzDialogRacunArhiva(Boolean initGUI) {
	}

}
