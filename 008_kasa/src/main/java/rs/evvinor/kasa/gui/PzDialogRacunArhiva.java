/*
 * Lists archived sales documents for one chosen unit over a date range, and runs report, print,
 * reversal and NZK actions on the selected row. The constructor string picks the mode:
 * "fiskalniPrekoFakture" lists Faktura rows joined with Komitent, "racunIzArhiveObrisano" lists
 * Fiskalniracun rows with arhiviran -1, and any other value lists Fiskalniracun rows with
 * arhiviran 1. shouldBeShown must run before a search because it sets rj, which every query reads.
 * The "trazi" action builds a native SQL string, opens a scrollable cursor kept in a field, fills
 * the table and records the index of the hidden iddok column. Row actions then reload the entity
 * by that id through getSelectedEntity.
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import org.eclipse.persistence.queries.ScrollableCursor;
import org.jdesktop.application.Application;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzGenericService;
import rs.evvinor.core.format.BDConverter;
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
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.kasa.gui.util.KasaGradientUtil;
import rs.evvinor.kasa.gui.util.PzArtikalfakturaCheckboxDialog;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.reports.PzReportManager;
import rs.evvinor.reports.PzTableDataSource;
import rs.evvinor.sifarnici.gui.PzDialogKomintenti;
import rs.evvinor.sifarnici.gui.PzDialogRJ;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzRadioGroup;
import rs.evvinor.swing.PzScrollableTable;
import rs.evvinor.swing.PzStatusBar;
import rs.evvinor.swing.PzToolBarIcon;
import rs.evvinor.swing.data.models.PzScrollableTableModel;
import rs.evvinor.swing.event.PzRadioGroupEvent;
import rs.evvinor.swing.event.PzRadioGroupListener;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzCalculatedField;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.swing.renderers.PzTableCellRenderer;
import rs.evvinor.swing.util.PzSwingUtility;

public class PzDialogRacunArhiva extends PzDialog {

	private static final long serialVersionUID = -9120569199511467681L;
	/**
	 * Mode value that switches the dialog to invoices: a different query, column set and entity
	 * type, and a visible client filter.
	 */
	private static final String FISKALNI_PREKO_FAKTURE = "fiskalniPrekoFakture";
	private static final String RESTORAN = "restoran";
	/**
	 * The three radio labels are also compared by value in the listener and in the search, so
	 * changing a label changes which query runs.
	 */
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
	 * Stays open after a search because the table reads from it; it is closed only before the next
	 * search or when the window closes.
	 */
	private ScrollableCursor cursor = null;
	/**
	 * Stays -1 until the first search. The table is empty until then, so the row actions, which
	 * require a selected row, do not read it earlier.
	 */
	private int idDokColumnIndex = -1;
	private String izvestaj;
	private PzToolBarIcon icnStampa;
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
	private PzRadioGroup<String> panelIzbor;
	/**
	 * These two values are spliced into the storno condition of the query used when the selection
	 * is not "Sve". The defaults match "Sve", which uses the UNION query instead.
	 */
	private String op = "<";
	private String izbor = "2";
	private PzToolBarIcon icnUpitNZK;
	private int porukaColumnIndex;
	/**
	 * Set in shouldBeShown from the unit type and passed on only when a receipt from the deleted
	 * archive is printed.
	 */
	private boolean updateKolicine;
	
	/**
	 * postInit must follow initGUI because it changes components that initGUI creates.
	 */
	public PzDialogRacunArhiva(JFrame frame,String paremetar) {
		super(frame);
		this.paremetar = paremetar;
		initGUI();
		postInit();
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				// Releases the last search cursor when the dialog closes, since nothing else
				// closes it.
				if (cursor != null && !cursor.isClosed())
					cursor.close();
			}
		});
	}
	
	private void postInit() {
		// In invoice mode, print preparation and reversal are turned off and the client filter
		// panel, created hidden, is shown.
		if(paremetar.equals(FISKALNI_PREKO_FAKTURE)){
			icnPriprema.setEnabled(false);
			icnStorniraj.setEnabled(false);
			pnlKomitent.setVisible(true);
		}
	}
	
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.getContentPane().setLayout(thisLayout);
			{
				pnlContent = new PzPanel();
				pnlContent.setPaintGradient(true);
				GridBagLayout gnlGlavniLayout = new GridBagLayout();
				this.getContentPane().add(pnlContent, BorderLayout.CENTER);
				// Seven rows: the toolbar in row 0, the search panel in row 1, the table spanning
				// rows 2 to 5, and the totals panel in row 6. Only rows 2 and 3 carry weight, so
				// extra height goes to the table.
				gnlGlavniLayout.rowWeights = new double[] {0.0, 0.0, 0.1, 0.1, 0.0, 0.0, 0.0};
				gnlGlavniLayout.rowHeights = new int[] {111, 73, 82, 102, 89, 47, 46};
				gnlGlavniLayout.columnWeights = new double[] {0.1, 0.1, 0.1, 0.1};
				gnlGlavniLayout.columnWidths = new int[] {7, 7, 7, 7};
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
					panelPoljaLayout.rowWeights = new double[] {0.0, 0.0};
					panelPoljaLayout.rowHeights = new int[] {25, 3};
					panelPoljaLayout.columnWeights = new double[] {0.0, 0.0, 0.1, 0.1, 0.1};
					panelPoljaLayout.columnWidths = new int[] {92, 130, 7, 7, 7};
					panelPolja.setLayout(panelPoljaLayout);
					panelPolja.setOpaque(false);
					{
						lblUkupanPazar = new JLabel();
						panelPolja.add(lblUkupanPazar, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 7, 0, 0), 0, 0));
						lblUkupanPazar.setName("lblUkupanPazar");
					}
					{
						dfUkupanPazar = tabelaRacun.createExpresionField("$7$");
						panelPolja.add(dfUkupanPazar, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						dfUkupanPazar.setFocusable(false);
					}
				}
				{
					panelPretraga = new PzPanel();
					GridBagLayout panelPretragaLayout = new GridBagLayout();
					pnlContent.add(panelPretraga, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					panelPretragaLayout.rowWeights = new double[] {0.0, 0.0, 0.0};
					panelPretragaLayout.rowHeights = new int[] {19, 25, 6};
					panelPretragaLayout.columnWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0,0.0, 0.1, 0.1};
					panelPretragaLayout.columnWidths = new int[] {100, 110, 111, 110, 18, 90, 20, 7};
					panelPretraga.setLayout(panelPretragaLayout);
					panelPretraga.setBorder(BorderFactory.createTitledBorder("Pretraga"));
					panelPretraga.setOpaque(false);
					
					// The radio group starts on "Sve", which matches the initial op and izbor
					// values.
					panelIzbor = new PzRadioGroup<String>(new String[]{SVE,RACUN,STORNO});
					panelPretraga.add(panelIzbor, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					panelIzbor.setSelectedValue(SVE);
					panelIzbor.setOpaque(false);
					panelIzbor.addRadioGroupListener(new PzRadioGroupListener() {
						public void selectionChanged(PzRadioGroupEvent evt) {
							// Only SELECTED events are handled, so the deselection event for the
							// old choice leaves op and izbor alone. "Storno" gives op "=" and
							// izbor "1", which becomes racun.storno=1, and it turns off reversal
							// and printing because a reversal row cannot be reversed or reprinted
							// again.
							if (evt.getStateChange() == ItemEvent.SELECTED) {
								if(evt.getValue().equals(RACUN)){
									icnStorniraj.setEnabled(true);
									icnStampa.setEnabled(true);
									op = "=";
									izbor = "0";
								}else if(evt.getValue().equals(STORNO)){
									icnStorniraj.setEnabled(false);
									icnStampa.setEnabled(false);
									op = "=";
									izbor = "1";
								}else {
									icnStorniraj.setEnabled(true);
									icnStampa.setEnabled(true);
									op = "<";
									izbor = "2";
								}
							}
						}
					});
					
					{
						lblPocetniDatum = new JLabel();
						panelPretraga.add(lblPocetniDatum, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 20, 0, 0), 0, 0));
						lblPocetniDatum.setName("lblPocetniDatum");
					}
					{
						dfPocetniDatum = new PzDateField();
						panelPretraga.add(dfPocetniDatum, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						lblKrajnjuDatum = new JLabel();
						panelPretraga.add(lblKrajnjuDatum, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 30, 0, 0), 0, 0));
						lblKrajnjuDatum.setName("lblKrajnjuDatum");
					}
					{
						dfKrajnjuDatum = new PzDateField();
						panelPretraga.add(dfKrajnjuDatum, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					}
					{
						btnTrazi = new PzButton();
						panelPretraga.add(btnTrazi, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));
						btnTrazi.setName("btnTrazi");
						btnTrazi.setActionCommand("trazi");
						btnTrazi.addActionListener(this);
					}
					{
						pnlKomitent = new JPanel();
						// Hidden here; postInit shows it only in invoice mode.
						pnlKomitent.setVisible(false);
						FlowLayout pnlKomitentLayout = new FlowLayout();
						pnlKomitentLayout.setAlignment(FlowLayout.LEFT);
						pnlKomitent.setLayout(pnlKomitentLayout);
						pnlKomitent.setOpaque(false);
						panelPretraga.add(pnlKomitent, new GridBagConstraints(2, 0, 6, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						{
							lblKomitent = new JLabel("Komitent:");
							pnlKomitent.add(lblKomitent);
						}
						{
							txtSfrKomitent = new PzTextField();
							txtSfrKomitent.setColumns(5);
							// The code field is a foreign-key field for Komitent with its lookup
							// dialog. setEntity below fills both the code and the read-only name
							// field when a Komitent entity is passed in.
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
						icnSlika.setText("Slika|dokumenta|(F2)");
						icnSlika.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/presentation_chart.png")));
						icnSlika.setActionCommand("slika");
						icnSlika.addActionListener(this);
						icnSlika.setShortcut("F2");
					}
					{
						icnPriprema = new PzToolBarIcon();
						toolbar.add(icnPriprema);
						icnPriprema.setText("Priprema za|štampu|(ALT+S)");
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
						icnStampa.setText("Izdaj fisk.| račun|(CTRL+W)");
						icnStampa.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/cashier1.png")));
						icnStampa.setActionCommand("stampa");
						icnStampa.addActionListener(this);
						icnStampa.setShortcut("CTRL+W");
					}
					{
						jSeparator = new JSeparator();
						toolbar.add(jSeparator);
						jSeparator.setOrientation(SwingConstants.VERTICAL);
						jSeparator.setPreferredSize(new java.awt.Dimension(8, 75));
					}
					{
						icnStorniraj = new PzToolBarIcon();
						// The reversal icon is left off the toolbar for receipts deleted from the
						// archive, but it is still built so that other code can call its
						// setEnabled.
						if(!"racunIzArhiveObrisano".equals(paremetar)) {
							toolbar.add(icnStorniraj);
						}
						icnStorniraj.setText("Storniranje|dokumenta|(F10)");
						icnStorniraj.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/document_edit.png")));
						icnStorniraj.setActionCommand("storno");
						icnStorniraj.addActionListener(this);
						icnStorniraj.setShortcut("f10");
					}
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
			// The fixed size is applied after pack and overrides the packed size. The same value
			// is the minimum, so the dialog cannot be shrunk below it.
			this.setSize(766, 740);
			this.setMinimumSize(new java.awt.Dimension(766, 740));
			// Injects resource values into the components of the content pane by component name.
			// This is why labels and the search button get names through setName instead of text.
			Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(this.getContentPane());			
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}
	
	/**
	 * Entities that are not Komitent are ignored.
	 */
	public void setEntity(PzEntity entity, Component component) {
		if (entity instanceof Komitent) {
			txtSfrKomitent.setVal(((Komitent) entity).getSfrKomitent());
			txtNazKomitent.setVal(((Komitent) entity).getNaziv());
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void actionPerformed(ActionEvent e) {
		PzButton button = (PzButton)e.getSource();
		String actionCommand = button.getActionCommand();
		// One EntityManager per action. It is closed in the finally block for every command, even
		// those that do not use it.
		EntityManager em = PzEntityManager.getEm();
		try{
			if(actionCommand.equals("trazi")) {
				// Closes the previous cursor before a new search replaces the field, so only one
				// cursor is open at a time.
				if (cursor != null && !cursor.isClosed())
					cursor.close();
				String upit = null;
				boolean filterKomitent = false;
				Object sfrKomitent = null;
				if(paremetar.equals(FISKALNI_PREKO_FAKTURE)){
					// The placeholders are quoted inside the SQL and replaced as plain text below,
					// so the values become string literals. The client code is the only value
					// bound as a real parameter.
					upit="SELECT f.usernamepoc, k.sfrKomitent, k.naziv, f.oznDokumenta, d.proknjizen, f.datum, f.iznos, f.iddok FROM " +
							"Faktura f, Komitent k, Radnajedinica rj, Dokument d " +
							"WHERE d.iddok = f.iddok and f.arhiviran=1 and f.datum>=':datumOD' and f.datum<=':datumDO' and f.oznRj=rj.oznRj " +
							"and f.oznOgranak=rj.oznOgranak and rj.oznrj=':rj' and rj.oznogranak=':ogranak' and f.storno=0 and " +
							"f.tip = 'FAKTURA' and f.sfrKomitent=k.sfrKomitent ";
					// String.replace changes every occurrence, so a placeholder used twice, as in
					// the UNION query, is filled in both places.
					upit = upit.replace(":datumOD", dfPocetniDatum.getVal().toString());
					upit = upit.replace(":datumDO", dfKrajnjuDatum.getVal().toString());
					upit = upit.replace(":rj", rj.getId().getOznRj());
					upit = upit.replace(":ogranak", rj.getId().getOznOgranak());
				
					// An empty code field means no client filter. Otherwise the condition uses
					// positional parameter 1, which is bound after the query is created.
					if(!txtSfrKomitent.getText().equals("")){
						// sifra komitenta se prosledjuje kao parametar upita
						filterKomitent = true;
						sfrKomitent = txtSfrKomitent.getVal();
						upit += " and f.sfrKomitent=?1";
					}
				}else{
					// The search covers whole days. The start date becomes its 00:00:00 and the
					// end date becomes its 23:59:59, so choosing the same day twice returns that
					// day's receipts.
					Timestamp datumOd = getDatum(dfPocetniDatum.getVal(), 0, 0, 0);
					Timestamp datumDo = getDatum(dfKrajnjuDatum.getVal(), 23, 59, 59);
					if(panelIzbor.getSelectedValue().equals(SVE)){
						// The first SELECT returns normal receipts. The second returns reversals
						// with the label prefixed "Storno " and every amount negated, so column
						// sums net the two. The result is sorted by user, label and time, the
						// first, second and fourth columns.
						upit = "SELECT racun.pzusername, racun.oznDokumenta, d.proknjizen, racun.vreme, racun.gotovina, " +
							"racun.cekovi, racun.kartice, racun.iznos, racun.iddok,racun.poruka FROM Fiskalniracun " +
							"racun, Dokument d WHERE d.iddok = racun.iddok and racun.arhiviran = :arhiviran and " +
							"racun.storno=0 and racun.vreme>=':datumOD' and racun.vreme<=':datumDO' and " +
							"racun.oznrj=':rj' and racun.oznogranak=':ogranak' " +
							"UNION " +
							"SELECT racun.pzusername, 'Storno ' || racun.oznDokumenta, d.proknjizen, racun.vreme, -racun.gotovina, " +
							"-racun.cekovi, -racun.kartice, -racun.iznos, racun.iddok,racun.poruka FROM Fiskalniracun racun, Dokument d " +
							"WHERE d.iddok = racun.iddok and racun.arhiviran = :arhiviran and racun.storno = 1 and " +
							"racun.vreme>=':datumOD' and " +
							"racun.vreme<=':datumDO' and racun.oznrj=':rj' and racun.oznogranak=':ogranak' " +
							"ORDER BY 1, 2, 4";
					}else{
						// Used for "Račun" and "Storno". The condition becomes storno=0 or
						// storno=1, and the CASE still prefixes reversal labels, although the sign
						// of the amounts is kept here.
						upit = "SELECT racun.pzusername, " +
								"CASE WHEN (racun.storno = 1 ) THEN 'Storno ' || racun.oznDokumenta " + 
								" ELSE racun.oznDokumenta END," +
								"d.proknjizen, racun.vreme, racun.gotovina, " +
								"racun.cekovi, racun.kartice, racun.iznos, racun.iddok,racun.poruka FROM Fiskalniracun " +
								"racun, Dokument d WHERE d.iddok = racun.iddok and racun.arhiviran = :arhiviran and " +
								"racun.storno"+op+":storno and racun.vreme>=':datumOD' and racun.vreme<=':datumDO'" +
								" and racun.oznrj=':rj' and racun.oznogranak=':ogranak' ORDER BY racun.vreme";
						upit=upit.replace(":storno", izbor);
					}
					
					upit = upit.replace(":datumOD", datumOd.toString());
					upit = upit.replace(":datumDO", datumDo.toString());
					upit = upit.replace(":rj", rj.getId().getOznRj());
					upit = upit.replace(":ogranak", rj.getId().getOznOgranak());
					// Deleted receipts are stored with arhiviran -1 and normal archived ones with
					// 1.
					if(paremetar.equals("racunIzArhiveObrisano")) {
						upit = upit.replace(":arhiviran", "-1");
					} else {
						upit = upit.replace(":arhiviran", "1");
					}
				}
				Query q = em.createNativeQuery(upit);
				if (filterKomitent)
					q.setParameter(1, sfrKomitent);
				// With this EclipseLink hint, getSingleResult returns a ScrollableCursor over the
				// rows instead of a list, which the cast relies on.
				q.setHint("eclipselink.cursor.scrollable", "True");
				cursor = (ScrollableCursor)q.getSingleResult();
				// The status bar shows the cursor's row count.
				brDok.setText(Integer.toString(cursor.size()));
				tabelaRacun.read(cursor, getColumnNames());
				scpFiskalniracun.setViewportView(tabelaRacun);
			
				// The index is looked up by the name that getColumnNames gives the id column. The
				// column is then hidden only in the view, so the model keeps the id that
				// getSelectedEntity reads.
				idDokColumnIndex = ((PzScrollableTableModel)tabelaRacun.getModel()).getColumnIndexByName("iddok");
				if (tabelaRacun.convertColumnIndexToView(idDokColumnIndex) != -1)
					tabelaRacun.getColumnExt(idDokColumnIndex).setVisible(false);
				// After a search that finds rows, the first row is selected and focused so that
				// the keyboard shortcuts act on it at once.
				if (cursor.size()>0) {
					tabelaRacun.setRowSelectionInterval(0, 0);
					tabelaRacun.requestFocusInWindow();
				}
				// Shows the posted flag as "DA" when its text is "1" and as "NE" for any other
				// value.
				tabelaRacun.getColumn("Proknježen").setCellRenderer(new PzTableCellRenderer(){

					public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
							boolean hasFocus, int row, int column) {
						return table.getDefaultRenderer(Object.class).getTableCellRendererComponent(table, value.toString().equals("1") ? "DA" : "NE", isSelected, hasFocus, row, column);
					}
					
				});
			} else if(actionCommand.equals("slika")) {
				if (tabelaRacun.getSelectedRow() != -1) {
					// The report is built from the entity reloaded by id, a Faktura in invoice
					// mode and a Fiskalniracun otherwise.
					if(paremetar.equals(FISKALNI_PREKO_FAKTURE)){
						PzReportManager.createAndShowReport(this, (Faktura)getSelectedEntity());
					} else
						PzReportManager.createAndShowReport(this, (Fiskalniracun)getSelectedEntity());
				}
			} else if (actionCommand.equals("priprema")) {
				if (tabelaRacun.getSelectedRow() != -1) {
					showReports();
				}
			} else if (actionCommand.equals("stampa")) {
				if (tabelaRacun.getSelectedRow() != -1) {
					// Fiscal printing happens only when the user answers the yes/no dialog with 0.
					// Any other answer leaves the dialog without printing.
					int izbor = PzSwingUtility.daNeDijalog(this, "OVA AKCIJA ŠTAMPA IZABRANI RAČUN NA FISKALNOM ŠTAMPAČU!\nDA LI STE SIGURNI DA TO ŽELITE?", "Štampanje", null, true);
                    if (izbor != 0) return;
                    if(paremetar.equals(FISKALNI_PREKO_FAKTURE)){
                    	// The user picks invoice lines to print. An empty choice, including a
                    	// cancelled picker, stops here.
                    	List<Artikalfaktura> stavke = filtrirajStavke(getSelectedEntity());
                    	if(stavke.size()==0){
                    		PzSwingUtility.showInformationMessage(this, "Nema stavki za stampanje!");
                    		return;
                    	}
                		// The chosen lines replace the line list on a freshly loaded Faktura,
                		// which is then passed through the session to the Arhiviranje dialog
                		// together with the mode.
                		Faktura f = (Faktura)getSelectedEntity();
                		f.setArtikalfakturas(stavke);
                		getSession().putParameter("racun", f);
                		getSession().putParameter("parameter", FISKALNI_PREKO_FAKTURE);
                		showDialog(Arhiviranje.class);
                		return;
                	}else if("racunIzArhiveObrisano".equals(paremetar)){
						// For deleted receipts, the receipt, the print mode, the quantity flag and
						// the deleted-archive marker are passed through the session to
						// ArhiviranjeNew.
						getSession().putParameter("racun", getSelectedEntity());
						getSession().putParameter("parameter", "izradaRacuna");
						getSession().putParameter("updateKolicine", updateKolicine);
						getSession().putParameter("izArhiveObrisanih", Boolean.TRUE);
						showDialog(ArhiviranjeNew.class);						
					}else {
						PzKasaUtil.stampajRacun((Fiskalniracun)getSelectedEntity(), false, null);
					}
				}
			}else if (actionCommand.equals("nzk")) {
				// The NZK service is called only when the table has rows. It gets the selected
				// entity, which is null if no row is selected, and this dialog as its parent.
				if (tabelaRacun.getRowCount() == 0)	return;
				PzGenericService gs = PzApplication.getApplication().getGenericServiceRegistry().getService("NZK_SERVICE");
				HashMap<Object, Object> params = new HashMap<Object, Object>();
				params.put("NZK_DOKUMENT", getSelectedEntity());
				params.put("NZK_PARENT_DIALOG", this);
				gs.run(params);
			}else if (actionCommand.equals("storno")) {
				if (tabelaRacun.getSelectedRow() != -1) {
					Fiskalniracun racun = (Fiskalniracun)getSelectedEntity();
					// Reversal rows themselves cannot be reversed.
					if (racun.getStorno() == 1) {
						JOptionPane.showMessageDialog(this, "Storno dokument! Storniranje nije moguće!", "Informacija", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					// Reloaded through PzEntityManager to compare iznos with stornoIznos. When
					// they are equal, the document has already been fully reversed.
					Fiskalniracun dok = PzEntityManager.find(Fiskalniracun.class, racun.getIdDok());
					if (dok.getIznos().equals(dok.getStornoIznos())) {
						JOptionPane.showMessageDialog(this, "Dokument je u potpunosti storniran! Storniranje nije moguće!", "Informacija", JOptionPane.INFORMATION_MESSAGE);
						return;
					}
					// A reversal with no product lines also means nothing is left to reverse.
					// Otherwise the reversal dialog opens, and a new search then runs so that the
					// list shows the result.
					Fiskalniracun stornoRacun = (Fiskalniracun) PzEntityUtil.createStorno(dok);
					if (stornoRacun.getProizvodfiskalniracuns().size() == 0) {
						JOptionPane.showMessageDialog(this, "Dokument je u potpunosti storniran! Storniranje nije moguće!", "Informacija", JOptionPane.INFORMATION_MESSAGE);
					} else {
						getSession().putParameter("stornoRacun", stornoRacun);
						showDialog(PzDialogStorno.class);
						btnTrazi.doClick();
					}
				}
			}
			
		} catch (Exception e1) {
			// Any open transaction is rolled back before the error is reported, so a failed action
			// leaves nothing half-written in this EntityManager.
			if (em.getTransaction().isActive()) em.getTransaction().rollback();
			PzMysqlExceptionHandler.handle(this, e1);
		} finally {
			em.close();
		}
		
	}
	
	/**
	 * Always returns a list and never null. It holds the lines ticked in the picker, or nothing if
	 * the picker returns null, so the caller needs only a size check.
	 */
	private List<Artikalfaktura> filtrirajStavke(PzEntity selectedEntity) {
		Faktura f = (Faktura)selectedEntity;
		List<Artikalfaktura> stavke = new Vector<Artikalfaktura>();
		PzEntityFilter filter = new PzEntityFilter() {
			
			public Object[] getValues(PzEntity entity) {
				Artikalfaktura af = (Artikalfaktura)entity;
				// The value column is the product of quantity and price passed through
				// BDConverter.getIznos. For example, quantity 3 at price 2.5 gives 7.5 before
				// conversion.
				return new Object[]{af.getSifra(),af.getNaziv(),af.getKolicina(),af.getCena(),BDConverter.getIznos(af.getKolicina() * af.getCena())};
			}
			
			public String[] getColumnNames() {
				return new String[]{"Šifra","Naziv","Količina","Cena","Vrednost"};
			}
		};
		List<PzEntity> stavkeFilter = PzArtikalfakturaCheckboxDialog.showDialog(this, Artikalfaktura.class, 
				f.getArtikalfakturas(), "Stampanje fiskalnog racuna", "Izaberite stavke za stampanje na fiskalnom stampacu",
				0,filter);
		if(stavkeFilter!=null){
			for(PzEntity e : stavkeFilter){
				stavke.add((Artikalfaktura)e);
			}
			return stavke;
		}
		return stavke;
	}
	
	/**
	 * Keeps the calendar day of the date and sets the given time with milliseconds zeroed, in the
	 * default time zone.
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
	 * Puts the current wall-clock hour, minute and second onto the given date. The time is read
	 * before setTime replaces the calendar's value.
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
	 * Applies and stores the receipt gradient, then asks for a unit. The allowed unit types depend
	 * on the mode, and a null result means the user cancelled, so false is returned.
	 */
	public boolean shouldBeShown() {		
		pnlContent.setPaintGradient(true);		
		pnlContent.setGradient(KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
		getSession().putParameter("gradient", KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
		if(paremetar.equals(FISKALNI_PREKO_FAKTURE))
			rj = PzDialogRJ.getRJ(this, new String[]{"E","EV","ET","EL","VS"});
		else if(paremetar.equals(RESTORAN))
			rj = PzDialogRJ.getRJ(this, new String[]{"ELR"});
		else
			rj = PzDialogRJ.getRJ(this, new Character[]{Character.valueOf('E')} );
		if (rj != null) {
			// Unit type "L" and any type other than "V" update quantities. For "V", quantities are
			// updated only when parameter KOLICINE_U_VRED_PROD is true, and the default is false.
			if (rj.getpTip().equals("L"))
				updateKolicine = true;
			else if (rj.getpTip().equals("V")) {
				if (!PzParameter.getBoolean("KOLICINE_U_VRED_PROD", false))
					updateKolicine = false;
				else
					updateKolicine = true;
			} else 
				updateKolicine = true;
			// The dialog is hidden before returning, so the caller decides when to show it.
			setVisible(false);
			if(paremetar.equals(FISKALNI_PREKO_FAKTURE))
				setTitle("FISKALNI PREKO FAKTURA IZ: " + rj.getPunNaziv());
			else if(paremetar.equals("racunIzArhiveObrisano"))
				setTitle("PREGLED RAČUNA OBRISANIH IZ PRIPREME U MALOPRODAJI: " + rj.getPunNaziv());
			else
				setTitle("PREGLED IZDATIH RAČUNA MALOPRODAJE U: " + rj.getPunNaziv());
			return true;
		}
		setVisible(false);
		return false;
	}

	/**
	 * The names must match the SELECT column order: eight columns for invoices and ten for
	 * receipts. "iddok" must keep that exact name for the index lookup, and "Proknježen" for the
	 * renderer lookup.
	 */
	public String[] getColumnNames() {
		if(paremetar.equals(FISKALNI_PREKO_FAKTURE))
			return new String[] {"Korisnik","Šifra komitenta","Naziv komitenta","Oznaka fakture", "Proknježen", "Datum", "Iznos fakture", "iddok"};
		else
			return new String[] {"Korisnik","Broj računa", "Proknježen", "Datum", "Gotovina", "Čekovi", "Platne kartice", "Ukupan pazar", "iddok","Poruka"};
	}
	
	@SuppressWarnings("unchecked")
	private PzEntity getSelectedEntity() {
		// Converts the view selection to a model row, reads the id from the hidden column and
		// loads the entity with a JPQL query in a new EntityManager, which is closed before
		// returning. Returns null when no row is selected. The cast expects the id column to hold
		// an Integer.
		int selectedRow = tabelaRacun.getRealSelectedRowIndex();
		if (selectedRow == -1)
			return null;
		int sifra = (Integer)tabelaRacun.getModel().getValueAt(selectedRow, idDokColumnIndex);
		EntityManager em = PzEntityManager.getEm();
		if(paremetar.equals(FISKALNI_PREKO_FAKTURE)){
			Faktura fak = (Faktura)em.createQuery("select f from Faktura f where f.idDok="+sifra).getSingleResult();
			em.close();
			return fak;
		}else {
			Fiskalniracun f = (Fiskalniracun)em.createQuery("select f from Fiskalniracun f where f.idDok="+sifra).getSingleResult();
			em.close();
			return f;
		}
	}
	
	
	@SuppressWarnings("deprecation")
	public void showReports() {
		try {
			Vector<PzEntity> data = new Vector<PzEntity>();
			data.add(PzFirma.getFirma());
			data.add(rj);
			PzTableDataSource ds = new PzTableDataSource(tabelaRacun, data);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("datumOd", dfPocetniDatum.getVal());
			params.put("datumDo", dfKrajnjuDatum.getVal());
			params.put("datum", new Date(new java.util.Date().getTime()));
			params.put("reklama", "");
			params.put("title", "PREGLED REGISTROVANIH RAČUNA MALOPRODAJE");
			PzReportManager.createAndShowReport(this, ds, getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/reports/compiled/fiskalniracun.stampa.jasper"),params, "PREGLED REGISTROVANIH RAČUNA MALOPRODAJE");
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(this, e);
		}
	}

	/**
	 * Uses the constructor that builds nothing, so a GUI builder gets an instance without the
	 * layout or the unit prompt.
	 */
	public static Object getGUIBuilderInstance() {
        return new PzDialogRacunArhiva(false);
    }

	/**
	 * Leaves every component null, so this instance supports none of the dialog's methods.
	 */
	public PzDialogRacunArhiva(Boolean initGUI) {}
}
