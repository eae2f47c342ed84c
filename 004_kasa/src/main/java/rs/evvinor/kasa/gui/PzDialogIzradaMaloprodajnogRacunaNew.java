/*
 * Builds the cash-register screen on which a logged-in user fills one open retail receipt (a
 * Fiskalniracun) for a chosen work unit, line by line, and then passes it on to the dialogs that
 * issue it. shouldBeShown must run first: it picks the work unit and checks the L-PFR client, then
 * loads that user's unarchived receipt or creates a new one. Items are found by code or by barcode
 * through the entity checker on the code field, which leads to setEntity and setArtikalData.
 * dodajArtikal then saves each line and, when updateKolicine is set, adds its quantity to the
 * allocated stock in one transaction. Toolbar buttons, shortcuts and Enter all route into
 * actionPerformed or dodajArtikal, sharing the racun, rj and field state held on the instance.
 */
package rs.evvinor.kasa.gui;

import com.swtdesigner.FocusTraversalOnArray;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.InputVerifier;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.html.HTMLEditorKit;

import org.jdesktop.swingx.JXStatusBar;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.format.BDConverter;
import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzEntityManagerFactory;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Artikal;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Proizvod;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;
import rs.evvinor.db.entity.Stanjeartikal;
import rs.evvinor.kasa.display.Display;
import rs.evvinor.kasa.gui.util.KasaGradientUtil;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.kasa.utility.BarcodeParser;
import rs.evvinor.sifarnici.gui.PzArtikliBrowser;
import rs.evvinor.sifarnici.gui.PzDialogRJ;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.event.PzEntityChecker;
import rs.evvinor.swing.event.PzShortcutListener;
import rs.evvinor.swing.event.PzStanjeartikalChecker;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.fields.PzFieldImpl;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.swing.renderers.PzTableCellRenderer;
import rs.evvinor.swing.util.PzSwingUtility;
import rs.evvinor.util.PzDateUtility;

/**
 * Dialog whose fields hold the current receipt, work unit and selected item between events; each
 * event opens its own EntityManager and closes it when done.
 */
public class PzDialogIzradaMaloprodajnogRacunaNew extends PzDialog {

	private static final long serialVersionUID = 1619875502080924638L;
	private PzPanel pnlContent;
	private JToolBar toolBar;
	private PzButton btnBrisanje;

	private PzButton btnBrisanjeSvega;
	private PzButton btnArhiva;
	private PzPanel pnlTable;
	private JScrollPane scp;
	private PzDateField dfDatum;
	private PzPanel pnlIznos;
	private JLabel lblStatus;
	private JXStatusBar statusBar;
	private PzTable table;
	private PzPanel pnlFields;
	private JLabel lblSifra;
	private PzTextField tfSifraProizvoda;
	private PzTextField tfNaziv;
	private PzDoubleField dfKolicina;
	private PzDoubleField dfCena;
	private JLabel lblNewLabel_1;
	private JLabel lblKolicina;
	private JLabel lblCena;
	private JLabel lblNewLabel_4;
	private JLabel lblNewLabel_5;
	private PzDoubleField dfProcRabata;
	private PzDoubleField dfIznosStavke;
	private PzButton btnDodaj;
	private JLabel lblBrojArtikala;
	private JLabel lblNewLabel_6;
	private PzDoubleField dfUkupno;
	private JEditorPane editorPane;
	private PzDialogIzradaMaloprodajnogRacunaNew thisDialog;
	/**
	 * Work unit chosen in shouldBeShown; used for stock lookups, the quantity check and the
	 * barcode queries.
	 */
	private Radnajedinica rj;
	private boolean first;
	/**
	 * Open receipt being edited; createFiskalniRacun replaces it, after which refreshDataTable
	 * must run so the table shows the new line list.
	 */
	private Fiskalniracun racun;
	/**
	 * Stock row last delivered through setEntity; read by the quantity verifier and by
	 * dodajArtikal for description, unit and supplier code.
	 */
	private Stanjeartikal stanjeArtikal;

	private PzDoubleField dfRaspKol;
	private PzDoubleField dfCenaStanje;
	private JScrollPane scpEditor;
	private PzButton btnIzmena;
	private PzTableCellRenderer renderer;
	/**
	 * Entry mode, either KASA_NACIN_SIFRA or KASA_NACIN_BARKOD; it decides which entity checker
	 * the code field gets and what setArtikalData writes back into it.
	 */
	private String nacin;
	/**
	 * Same stock row as stanjeArtikal, set in setArtikalData; its product code keys the new line
	 * and the Stanje row.
	 */
	private Stanjeartikal artikal;
	/**
	 * Article matching the selected stock row; null means no item is chosen, which makes the
	 * quantity verifier accept anything.
	 */
	private Artikal art;
	private PzButton btnPrekoSifre;
	private PzButton btnPrekoBarkoda;
	private PzButton btnPredracun;
	private BarcodeParser barcodeParser;
	private Komitent komitent;
	/**
	 * When true, adding or removing lines moves allocated quantities in Stanje; set from the work
	 * unit's pTip in shouldBeShown.
	 */
	private boolean updateKolicine;
	/**
	 * Field names parsed from the KASA_FOCUS parameter; their order sets the grid columns, the
	 * Enter/focus order and which field gets focus after an item is chosen.
	 */
	private List<String> kolicinaCenaOrder;
	private Boolean eksterniDisplej;
	private PzButton btnTaxMap;

	/**
	 * Values stored under the local machine setting KASA_NACIN to remember the entry mode between
	 * runs.
	 */
	public static String KASA_NACIN_SIFRA="SIFRA";
	public static String KASA_NACIN_BARKOD="BARKOD";
	public static String KASA_NACIN="KASA_NACIN";
	private PzButton btnFaktura;
	private PzButton btnProfaktura;
	private PzButton btnKonacniRacun;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// Opens the dialog on the Swing event thread with a new JFrame as its owner.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				PzDialogIzradaMaloprodajnogRacunaNew inst = new PzDialogIzradaMaloprodajnogRacunaNew(frame);
				inst.setVisible(true);
			}
		});
	}

	/**
	 * Create the dialog.
	 */
	public PzDialogIzradaMaloprodajnogRacunaNew() {
		// Only builds the components; unlike the frame constructor it sets no entry mode, no
		// barcode parser and no Enter handling.
		initGUI();
	}

	public PzDialogIzradaMaloprodajnogRacunaNew(JFrame frame) {
		super(frame);
		thisDialog = this;
		initGUI();
		// Entry mode remembered on this machine; it can be null or empty on first use.
		nacin = (String) PzApplication.getApplication().
				getLocalMachineUserSettings().getProperty(KASA_NACIN);
		// A BARCODE code form forces barcode mode and disables the switch to code entry; this
		// check runs before the empty default, so it wins over any stored mode.
		if (PzParameter.getParameterValue("OBLIK_SIFRE", "NUMERIK").equals("BARCODE")){
			nacin=KASA_NACIN_BARKOD;
			btnPrekoSifre.setEnabled(false);
		}
		if(nacin==null||nacin.length()==0){
			nacin = KASA_NACIN_SIFRA;
		}
		// The discount field stays editable only when KASA_POPUST is "stavka" and the user has the
		// FAKTURA_PROMENA_RABATA permission.
		if(!"stavka".equals(PzParameter.getParameterValue("KASA_POPUST", ""))||
				PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA", "FAKTURA_PROMENA_RABATA")==null){
			dfProcRabata.setEnabled(false);
		}
		// Without the price permission the price field is disabled, but it still gets an Enter
		// listener, so if dfKolicinaFocusGained enables it for a zero price, Enter there still
		// adds the line.
		if(PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA", "FAKTURA_PROMENA_CENE")==null){
			dfCena.setEnabled(false);
			dfCena.addKeyListener(createEnterKeyListener());
		}

		eksterniDisplej = PzParameter.getBoolean("KASA_EKSTERNI_DISPLEJ", true);
		barcodeParser = new BarcodeParser();
		barcodeParser.loadSettingsFromDB();
		// Must follow the enabling above and initGUI: setEnterAction keeps only enabled fields and
		// reads kolicinaCenaOrder, which addKolicinaCenaFields fills.
		setEnterAction();
		// Runs after setEnterAction, so KASA_ARHIVA_SHORTCUT, when set, overrides the
		// issue-receipt button shortcut chosen from KASA_btnArhiva.
		setShortcuts();
	}

	private void setShortcuts() {
		// The label text is changed only if it still contains "CTRL+W", which holds when
		// KASA_btnArhiva was left at its default.
		final String arhivaShortcut = PzParameter.getParameterValue("KASA_ARHIVA_SHORTCUT");
		if (arhivaShortcut != null && 
			!"".equals(arhivaShortcut)) {
			btnArhiva.setText(btnArhiva.getText().replace("CTRL+W", arhivaShortcut));
			btnArhiva.setShortcut(arhivaShortcut);
		}
	}

	/**
	 * Lays out six grid rows in pnlContent: toolbar, version and total, item table, entry fields,
	 * message pane and status bar.
	 */
	private void initGUI() {
		try {
			this.setTitle("Izrada maloprodajnog ra\u010duna u radnoj jedinici ");
			Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
			// Window is 50 pixels smaller than the screen each way, but never smaller than
			// 1024x600.
			this.setSize((int)scrSize.getSize().getWidth()-50, (int)scrSize.getSize().getHeight()-50);
			this.setMinimumSize(new Dimension(1024,600));
		} catch (Exception e) {
			e.printStackTrace();
		}
		{
			pnlContent = new PzPanel();
			GridBagLayout gbl_pnlContent = new GridBagLayout();
			getContentPane().add(pnlContent, BorderLayout.CENTER);
			gbl_pnlContent.columnWeights = new double[] { 1.0 };
			// Only row 2, the item table, has weight, so it takes all extra height.
			gbl_pnlContent.rowWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, 0.0 };
			pnlContent.setLayout(gbl_pnlContent);

			{
				// Each toolbar button sends its action command to actionPerformed; none is
				// focusable, so clicks leave focus in the entry fields.
				toolBar = new JToolBar();
				toolBar.setOpaque(false);
				toolBar.setLayout(new FlowLayout(FlowLayout.LEFT,5,5));
				GridBagConstraints gbc_toolBar = new GridBagConstraints();
				gbc_toolBar.insets = new Insets(0, 0, 0, 0);
				gbc_toolBar.fill = GridBagConstraints.HORIZONTAL;
				gbc_toolBar.gridx = 0;
				gbc_toolBar.gridy = 0;
				pnlContent.add(toolBar, gbc_toolBar);
				{
					btnIzmena = new PzButton();
					btnIzmena.setName("btnIzmena");
					btnIzmena.setOpaque(false);
					btnIzmena.setActionCommand("izmena");
					btnIzmena.addActionListener(this);
					btnIzmena.setShortcut("F3");
					btnIzmena.setFocusable(false);
					btnIzmena.setText("A\u017euriranje reda");
					btnIzmena.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
							"/rs/evvinor/kasa/resource/img/row_preferences.png")));
					toolBar.add(btnIzmena);
				}
				{
					btnBrisanje = new PzButton();
					btnBrisanje.setName("btnBrisanje");
					btnBrisanje.setOpaque(false);
					btnBrisanje.setActionCommand("brisanje");
					btnBrisanje.addActionListener(this);
					btnBrisanje.setShortcut("ctrl+delete");
					btnBrisanje.setFocusable(false);
					btnBrisanje.setText("Brisanje reda");
					btnBrisanje.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
							"/rs/evvinor/kasa/resource/img/row_delete.png")));
					toolBar.add(btnBrisanje);
				}
				{
					btnBrisanjeSvega = new PzButton();
					btnBrisanjeSvega.setName("btnBrisanjeSvega");
					btnBrisanjeSvega.setOpaque(false);
					btnBrisanjeSvega.setActionCommand("brisanjeSvega");
					btnBrisanjeSvega.addActionListener(this);
					btnBrisanjeSvega.setShortcut("CTRL+Q");
					btnBrisanjeSvega.setFocusable(false);
					btnBrisanjeSvega.setText("Brisanje svega");
					btnBrisanjeSvega.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
							"/rs/evvinor/kasa/resource/img/delete2.png")));
					toolBar.add(btnBrisanjeSvega);
				}
				{
					btnArhiva = new PzButton();
					btnArhiva.setName("btnArhiva");
					btnArhiva.setOpaque(false);
					btnArhiva.setActionCommand("ArhivaStampa");
					btnArhiva.addActionListener(this);
					btnArhiva.setShortcut("CTRL+W");
					btnArhiva.setFocusable(false);
					btnArhiva.setText("Izdaj ra\u010dun");
					btnArhiva.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
							"/rs/evvinor/kasa/resource/img/cashier.png")));
					toolBar.add(btnArhiva);
				}
				{
					btnPrekoSifre = new PzButton();
					btnPrekoSifre.setOpaque(false);
					btnPrekoSifre.setActionCommand("prekosifre");
					btnPrekoSifre.addActionListener(this);
					btnPrekoSifre.setShortcut("F11");
					btnPrekoSifre.setFocusable(false);
					btnPrekoSifre.setText("Unos preko|\u0161ifre(F11)");
					btnPrekoSifre.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
							"/rs/evvinor/kasa/resource/img/sifra.png")));
					toolBar.add(btnPrekoSifre);
				}
				{
					btnPrekoBarkoda = new PzButton();
					btnPrekoBarkoda.setOpaque(false);
					btnPrekoBarkoda.setActionCommand("prekobarkoda");
					btnPrekoBarkoda.addActionListener(this);
					btnPrekoBarkoda.setShortcut("F12");
					btnPrekoBarkoda.setFocusable(false);
					btnPrekoBarkoda.setText("Unos preko|bar koda(F12)");
					btnPrekoBarkoda.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
							"/rs/evvinor/kasa/resource/img/barcode.png")));
					toolBar.add(btnPrekoBarkoda);
				}
				{
					btnPredracun = new PzButton();
					btnPredracun.setOpaque(false);
					btnPredracun.setActionCommand("uzmipredracun");
					btnPredracun.addActionListener(this);
					btnPredracun.setShortcut("CTRL+P");
					btnPredracun.setFocusable(false);
					btnPredracun.setText("Uzmi predra\u010dun|(CTRL+P)");
					btnPredracun.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
							"/rs/evvinor/kasa/resource/img/index_up.png")));
					toolBar.add(btnPredracun);
				}
				btnProfaktura = new PzButton();
				btnProfaktura.setOpaque(false);
				btnProfaktura.setActionCommand("uzmiprofakturu");
				btnProfaktura.addActionListener(this);
				btnProfaktura.setShortcut("f10");
				btnProfaktura.setFocusable(false);
				btnProfaktura.setText("Uzmi profakturu|(f10)");
				btnProfaktura.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
						"/rs/evvinor/kasa/resource/img/index_up.png")));
				toolBar.add(btnProfaktura);

				btnFaktura = new PzButton();
				btnFaktura.setOpaque(false);
				btnFaktura.setActionCommand("izdajfakturu");
				btnFaktura.addActionListener(this);
				btnFaktura.setShortcut("CTRL+F");
				btnFaktura.setFocusable(false);
				btnFaktura.setText("Izdaj fakturu|(CTRL+F)");
				btnFaktura.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
						"/rs/evvinor/kasa/resource/img/printer_preferences_small.png")));
				toolBar.add(btnFaktura);

				btnKonacniRacun = new PzButton();
				btnKonacniRacun.setOpaque(false);
				btnKonacniRacun.setActionCommand("konacniracun");
				btnKonacniRacun.addActionListener(this);
				btnKonacniRacun.setShortcut("CTRL+K");
				btnKonacniRacun.setFocusable(false);
				btnKonacniRacun.setText("Konacni racun|(CTRL+K)");
				btnKonacniRacun.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
						"/rs/evvinor/kasa/resource/img/printer_preferences_small.png")));
				toolBar.add(btnKonacniRacun);


			}

			{
				pnlTable = new PzPanel();
				pnlTable.setOpaque(false);
				GridBagConstraints gbc_pnlTable = new GridBagConstraints();
				gbc_pnlTable.insets = new Insets(10, 10, 10, 10);
				gbc_pnlTable.fill = GridBagConstraints.BOTH;
				gbc_pnlTable.gridx = 0;
				gbc_pnlTable.gridy = 1;
				pnlContent.add(pnlTable, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, 
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));
				{
					pnlTable.setLayout(new BorderLayout(0, 0));
					{
						scp = new JScrollPane();
						pnlTable.add(scp, BorderLayout.CENTER);
						{
							table = new PzTable();
							// Draws every cell in a bold 18-point font on top of the base
							// renderer's formatting.
							renderer = new PzTableCellRenderer() {

								@Override
								public Component getTableCellRendererComponent(
										JTable table, Object value,
										boolean isSelected, boolean hasFocus,
										int row, int column) {
									Component component = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
									component.setFont(new Font("SansSerif", Font.BOLD, 18));

									return component;
								}
							};
							renderer.setDecimalFormat(3, PzFormatFactory.getKolicinaFormat());
							table.setDefaultRenderer(Object.class, renderer);

							// The table never takes focus; row selection is moved by the UP and
							// DOWN actions that setKeyStroke installs on the entry fields.
							table.setFocusable(false);
							table.setRowHeight(22);


							table.getTableHeader().setFont(new Font("SansSerif", Font.BOLD, 20));							
							table.getTableHeader().setFocusable(false);
							table.setSortable(false);

							scp.setViewportView(table);
						}
					}
				}
			}
			{
				pnlFields = new PzPanel();
				pnlFields.setOpaque(false);


				GridBagConstraints gbc_pnlFields = new GridBagConstraints();
				gbc_pnlFields.insets = new Insets(0, 10, 5, 10);
				gbc_pnlFields.fill = GridBagConstraints.BOTH;
				gbc_pnlFields.gridx = 0;
				gbc_pnlFields.gridy = 2;
				pnlContent.add(pnlFields, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 10, 10), 0, 0));
				GridBagLayout gbl_pnlFields = new GridBagLayout();
				// Only the last column stretches, which keeps the Dodaj button next to the fields
				// instead of spreading them out.
				gbl_pnlFields.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
				gbl_pnlFields.rowWeights = new double[] { 0.0, 0.0, 0.0 };
				gbl_pnlFields.rowHeights = new int[] { 7, 7, 0 };
				gbl_pnlFields.columnWidths = new int[] { 7, 7, 7, 7, 7, 7, 7 };
				pnlFields.setLayout(gbl_pnlFields);
				{
					lblSifra = new JLabel("\u0160ifra:");
					lblSifra.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
					gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
					gbc_lblNewLabel.gridx = 0;
					gbc_lblNewLabel.gridy = 0;
					pnlFields.add(lblSifra, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				}
				{
					lblNewLabel_1 = new JLabel("Naziv:");
					lblNewLabel_1.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
					gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 5);
					gbc_lblNewLabel_1.gridx = 1;
					gbc_lblNewLabel_1.gridy = 0;
					pnlFields.add(lblNewLabel_1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				}
				{
					// The quantity and price labels and fields are built here but placed later by
					// addKolicinaCenaFields, since their columns depend on KASA_FOCUS.
					lblKolicina = new JLabel("Koli\u010dina:");
					lblKolicina.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_lblNewLabel_2 = new GridBagConstraints();
					gbc_lblNewLabel_2.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_2.insets = new Insets(0, 0, 5, 5);
					gbc_lblNewLabel_2.gridx = 2;
					gbc_lblNewLabel_2.gridy = 0;
				}
				{
					lblCena = new JLabel("Cena:");
					lblCena.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_lblNewLabel_3 = new GridBagConstraints();
					gbc_lblNewLabel_3.insets = new Insets(0, 0, 5, 5);
					gbc_lblNewLabel_3.anchor = GridBagConstraints.WEST;
					gbc_lblNewLabel_3.gridx = 3;
					gbc_lblNewLabel_3.gridy = 0;
				}
				{
					lblNewLabel_4 = new JLabel("% popusta");
					lblNewLabel_4.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_lblNewLabel_4 = new GridBagConstraints();
					gbc_lblNewLabel_4.insets = new Insets(0, 0, 5, 5);
					gbc_lblNewLabel_4.gridx = 4;
					gbc_lblNewLabel_4.gridy = 0;
					pnlFields.add(lblNewLabel_4, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				}
				{
					lblNewLabel_5 = new JLabel("Iznos:");
					lblNewLabel_5.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_lblNewLabel_5 = new GridBagConstraints();
					gbc_lblNewLabel_5.insets = new Insets(0, 0, 5, 5);
					gbc_lblNewLabel_5.gridx = 5;
					gbc_lblNewLabel_5.gridy = 0;
					pnlFields.add(lblNewLabel_5, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				}
				{
					// Lookup field for Stanjeartikal with PzArtikliBrowser as its picker; typed
					// text is resolved by the entity checker set in setDependentEntityChecker.
					tfSifraProizvoda = new PzTextField();
					tfSifraProizvoda.addKeyListener(getSifraKeyListener());
					tfSifraProizvoda.setFKField(Stanjeartikal.class, PzArtikliBrowser.class, true, null);
					tfSifraProizvoda.setColumns(10);
					GridBagConstraints gbc_tfSifra = new GridBagConstraints();
					gbc_tfSifra.anchor = GridBagConstraints.WEST;
					gbc_tfSifra.insets = new Insets(0, 0, 0, 5);
					gbc_tfSifra.gridx = 0;
					gbc_tfSifra.gridy = 1;
					pnlFields.add(tfSifraProizvoda, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				}
				{
					tfNaziv = new PzTextField();
					tfNaziv.setFocusable(false);
					tfNaziv.setEditable(false);
					tfNaziv.setColumns(20);
					GridBagConstraints gbc_tfNaziv = new GridBagConstraints();
					gbc_tfNaziv.anchor = GridBagConstraints.WEST;
					gbc_tfNaziv.insets = new Insets(0, 0, 0, 5);
					gbc_tfNaziv.gridx = 1;
					gbc_tfNaziv.gridy = 1;
					pnlFields.add(tfNaziv, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
				}
				{
					dfKolicina = new PzDoubleField();
					dfKolicina.addKeyListener(getSifraKeyListener());
					// Checks the entered quantity against available stock when focus leaves the
					// field, but only for an item with an article.
					dfKolicina.setInputVerifier(new InputVerifier() {

						@Override
						public boolean verify(JComponent input) {
							if (art == null) {
								return true;
							}
							// A PDV tariff group whose label starts with "U" is never checked
							// against stock.
							if (art.getTarifnaGrupa("PDV").getOznTarGr().startsWith("U")) {
								return true;
							}
							// For work unit type "EL" set to "ZABRANJEN", a shortfall (available
							// 2, entered 3 gives -1) shows an error, sends focus back to the code
							// field and rejects the input.
							if (rj.getTip().equals("EL") && rj.getMinusKolicine().equals("ZABRANJEN")
									&& (stanjeArtikal.getRaspKolicina() - dfKolicina.getVal() < 0)) {
								PzSwingUtility.showErrorMessage(PzDialogIzradaMaloprodajnogRacunaNew.this, "Nema dovoljno raspolo\u017eive koli\u010dine!");
								tfSifraProizvoda.requestFocusInWindow();
								return false;
							} else if (rj.getTip().equals("EL") && rj.getMinusKolicine().equals("DOZVOLJEN")
									&& (stanjeArtikal.getRaspKolicina() - dfKolicina.getVal() < 0)) {
								editorPane.setText("Artikal " + stanjeArtikal.getNaziv() + " nema dovoljno raspolo\u017eive koli\u010dine.");
							}
							return true;
						}

					});

					dfKolicina.setColumns(8);
					dfKolicina.addFocusListener(getFocusListener());
					dfKolicina.setDecimalFormat(PzFormatFactory.getKolicinaFormat());
					// Quantity defaults to 1, so a scanned barcode adds one unit unless the
					// barcode itself sets the quantity.
					dfKolicina.setVal(new Double(1));
					// Second focus listener: besides the amount update from getFocusListener,
					// arriving here straight from the code field tries to add the line.
					dfKolicina.addFocusListener(new FocusAdapter() {

						@Override
						public void focusGained(FocusEvent e) {
							if (e.getOppositeComponent() == tfSifraProizvoda)
								dfKolicinaFocusGained();
						}
					});

					GridBagConstraints gbc_dfKolicina = new GridBagConstraints();
					gbc_dfKolicina.anchor = GridBagConstraints.NORTHWEST;
					gbc_dfKolicina.insets = new Insets(0, 0, 0, 5);
					gbc_dfKolicina.gridx = 2;
					gbc_dfKolicina.gridy = 1;
				}
				{
					dfCena = new PzDoubleField();
					dfCena.addKeyListener(getSifraKeyListener());
					dfCena.setColumns(8);
					dfCena.addFocusListener(getFocusListener());
					dfCena.setDecimalFormat(PzFormatFactory.getProdCenaFormat());
					GridBagConstraints gbc_dfCena = new GridBagConstraints();
					gbc_dfCena.insets = new Insets(0, 0, 0, 5);
					gbc_dfCena.anchor = GridBagConstraints.NORTHWEST;
					gbc_dfCena.gridx = 3;
					gbc_dfCena.gridy = 1;
				}
				{
					dfProcRabata = new PzDoubleField();
					dfProcRabata.addKeyListener(getSifraKeyListener());
					dfProcRabata.setColumns(8);
					dfProcRabata.addFocusListener(getFocusListener());
					dfProcRabata.setDecimalFormat(PzFormatFactory.getProcRabataFormat());
					GridBagConstraints gbc_dfPopust = new GridBagConstraints();
					gbc_dfPopust.insets = new Insets(0, 0, 0, 5);
					gbc_dfPopust.fill = GridBagConstraints.HORIZONTAL;
					gbc_dfPopust.gridx = 4;
					gbc_dfPopust.gridy = 1;
					pnlFields.add(dfProcRabata, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
				}
				{
					// Read-only line amount, recalculated by getFocusListener whenever quantity,
					// price or discount loses focus.
					dfIznosStavke = new PzDoubleField();
					dfIznosStavke.setFocusable(false);
					dfIznosStavke.setEditable(false);
					dfIznosStavke.setColumns(8);
					dfIznosStavke.setDecimalFormat(PzFormatFactory.getIznosFormat());
					GridBagConstraints gbc_dfIznos = new GridBagConstraints();
					gbc_dfIznos.insets = new Insets(0, 0, 0, 5);
					gbc_dfIznos.fill = GridBagConstraints.HORIZONTAL;
					gbc_dfIznos.gridx = 5;
					gbc_dfIznos.gridy = 1;
					pnlFields.add(dfIznosStavke, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));
				}
				{
					btnDodaj = new PzButton();
					btnDodaj.setActionCommand("potvrdi");
					btnDodaj.addActionListener(this);
					btnDodaj.setText("Dodaj");
					btnDodaj.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource(
							"/rs/evvinor/kasa/resource/img/check.png")));
					GridBagConstraints gbc_btnDodaj = new GridBagConstraints();
					gbc_btnDodaj.anchor = GridBagConstraints.WEST;
					gbc_btnDodaj.gridx = 6;
					gbc_btnDodaj.gridy = 1;
					pnlFields.add(btnDodaj, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
				}
				{
					// Shows the available stock quantity of the chosen item below the quantity
					// field.
					dfRaspKol = new PzDoubleField();
					dfRaspKol.setFocusable(false);
					dfRaspKol.setEditable(false);
					dfRaspKol.setColumns(8);
					dfRaspKol.setDecimalFormat(PzFormatFactory.getKolicinaFormat());
				}
				{
					// Shows the item's stock price below the price field, while dfCena holds the
					// price actually charged.
					dfCenaStanje = new PzDoubleField();
					dfCenaStanje.setEditable(false);
					dfCenaStanje.setFocusable(false);
					dfCenaStanje.setColumns(8);
					dfCenaStanje.setDecimalFormat(PzFormatFactory.getProdCenaFormat());
				}
			}
			{
				// HTML message area, also handed to PzKasaUtil; the quantity verifier writes stock
				// warnings into it.
				editorPane = new JEditorPane();
				editorPane.setEditorKit(new HTMLEditorKit());
				editorPane.setFont(new Font("SansSerif", Font.BOLD, 20));
				editorPane.setPreferredSize(new Dimension(100,50));
				PzKasaUtil.setTxtComponent(editorPane);
				GridBagConstraints gbc_textArea = new GridBagConstraints();
				gbc_textArea.insets = new Insets(0, 10, 5, 10);
				gbc_textArea.fill = GridBagConstraints.BOTH;
				gbc_textArea.gridx = 0;
				gbc_textArea.gridy = 4;
				scpEditor = new JScrollPane();
				pnlContent.add(scpEditor, gbc_textArea);
				scpEditor.setViewportView(editorPane);
			}
			{
				// The item count label is refreshed by the table model listener added in
				// shouldBeShown.
				statusBar = new JXStatusBar();
				pnlContent.add(statusBar, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				{
					lblStatus = new JLabel("Broj artikala");
					statusBar.add(lblStatus);
				}
				{
					lblBrojArtikala = new JLabel("0");
					statusBar.add(lblBrojArtikala);
				}
			}
			{
				pnlIznos = new PzPanel();
				pnlIznos.setOpaque(false);
				GridBagLayout pnlIznosLayout = new GridBagLayout();

				pnlContent.add(pnlIznos, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

				pnlIznosLayout.rowWeights = new double[] {0.1};
				pnlIznosLayout.rowHeights = new int[] { 7 };
				pnlIznosLayout.columnWeights = new double[] { 0.1, 0.1, 0.0 };
				pnlIznosLayout.columnWidths = new int[] { 7, 7, 0 };
				pnlIznos.setLayout(pnlIznosLayout);
				pnlIznos.setBorder(BorderFactory.createEmptyBorder(2, 10, 5, 10));

				{
					dfDatum = new PzDateField();
					dfDatum.setFont(new Font("SansSerif", Font.BOLD, 14));
					dfDatum.setFocusable(false);
					dfDatum.setEditable(false);
					dfDatum.setColumns(8);
					JLabel lblVerzija = new JLabel("EVVINOR ESIR VERZIJA : 8/1.0   SERIJSKI BROJ : "+PzKasaUtil.getSN());
					lblVerzija.setFont(new Font("SansSerif", Font.BOLD, 18));
					pnlIznos.add(lblVerzija, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
				}
				{
					lblNewLabel_6 = new JLabel("Ukupno:");
					lblNewLabel_6.setFont(new Font("SansSerif", Font.BOLD, 16));
					GridBagConstraints gbc_lblNewLabel_6 = new GridBagConstraints();
					gbc_lblNewLabel_6.insets = new Insets(0, 0, 0, 5);
					gbc_lblNewLabel_6.anchor = GridBagConstraints.EAST;
					gbc_lblNewLabel_6.gridx = 1;
					gbc_lblNewLabel_6.gridy = 0;
					pnlIznos.add(lblNewLabel_6, gbc_lblNewLabel_6);
				}
				{
					dfUkupno = new PzDoubleField();
					dfUkupno.setFont(new Font("SansSerif", Font.BOLD, 18));
					dfUkupno.setFocusable(false);
					dfUkupno.setEditable(false);
					dfUkupno.setColumns(10);
					GridBagConstraints gbc_dfUkupno = new GridBagConstraints();

					gbc_dfUkupno.anchor = GridBagConstraints.EAST;
					gbc_dfUkupno.gridx = 2;
					gbc_dfUkupno.gridy = 0;
					pnlIznos.add(dfUkupno, gbc_dfUkupno);
				}
			}
		}
		// Needs pnlFields and all of its fields to exist, so it runs after the layout block.
		addKolicinaCenaFields();
		setShortcutListener(createShortcutListener());
		// Ctrl+Alt+B is handled by the listener from createShortcutListener and switches the
		// no-printer mode on and off.
		registerShortcuts("ctrl+alt+b");
		// Deferred so the focus request runs after the dialog is built and shown.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				tfSifraProizvoda.requestFocusInWindow();		
			}
		});

	}

	/**
	 * Sets the column of the quantity and price groups from their position in KASA_FOCUS plus 2.
	 * The default "dfKolicina dfCena" gives columns 2 and 3, while "dfCena dfKolicina" swaps them.
	 * A name missing from the parameter gets index -1 and so lands in column 1.
	 */
	private void addKolicinaCenaFields() {
		String strFocus = PzParameter.getParameterValue("KASA_FOCUS", "dfKolicina dfCena");
		String[] strArr = strFocus.split("\\s+");
		kolicinaCenaOrder = Arrays.asList(strArr);
		
		int kolicinax = kolicinaCenaOrder.indexOf("dfKolicina") + 2;
		int cenax = kolicinaCenaOrder.indexOf("dfCena") + 2;
		
		pnlFields.add(dfKolicina, new GridBagConstraints(kolicinax, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		pnlFields.add(lblKolicina, new GridBagConstraints(kolicinax, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		pnlFields.add(dfRaspKol, new GridBagConstraints(kolicinax, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		pnlFields.add(dfCena, new GridBagConstraints(cenax, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		pnlFields.add(lblCena, new GridBagConstraints(cenax, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 5, 5), 0, 0));
		pnlFields.add(dfCenaStanje, new GridBagConstraints(cenax, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
	}

	/**
	 * Called when focus reaches quantity or price straight from the code field, which happens
	 * after setArtikalData moves focus there.
	 */
	protected void dfKolicinaFocusGained() {
		// an item with a zero price or quantity is not added; the price field is enabled instead
		if (BDConverter.getProdCena(dfCena.getVal()).equals(BDConverter.getProdCena(0.)) ||
				BDConverter.getKolicina(dfKolicina.getVal()).equals(BDConverter.getKolicina(0.)) ){
			dfCena.setEnabled(true);
			return;
		}

		// In code mode the user still has to type the quantity, so nothing is added here; in
		// barcode mode a scan adds the line at once.
		if (nacin.equals(KASA_NACIN_SIFRA)) {
			return;
		}
		
		// Uses its own EntityManager; a failure rolls back the open transaction and is reported,
		// and the manager is closed in either case.
		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			dodajArtikal(em);
		} catch (Exception e) {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			PzMysqlExceptionHandler.handle(e);
			return;
		} finally {
			em.close();
		}
	}

	/**
	 * Shared by the code, quantity, price and discount fields, where Ctrl+Delete deletes the
	 * selected line.
	 */
	private KeyListener getSifraKeyListener() {
		return new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_DELETE) {
					brisiRed();
				} else if (e.getSource() == tfSifraProizvoda && 
						e.getKeyCode() != KeyEvent.VK_ENTER) {
					// Any key other than Enter in the code field zeroes the price, so
					// setArtikalData loads the next item's stock price, because it fills dfCena
					// only when it is zero.
					dfCena.setVal(new Double(0.));
				}

			}
		};
	}
	
	/**
	 * Receives the resolved stock row and fills the fields from it; entities of other types are
	 * ignored.
	 */
	public void setEntity(PzEntity entity, Component sender) {
		if (entity instanceof Stanjeartikal){
			stanjeArtikal = (Stanjeartikal) entity;
			setArtikalData(stanjeArtikal);
		}	
	}

	/**
	 * Flips the session flag bez_kase: turning it on needs a yes in the confirm dialog and paints
	 * the background red, while turning it off paints it blue.
	 */
	private PzShortcutListener createShortcutListener() {
		return new PzShortcutListener() {
			@Override
			public void actionPerformed(PzShortcutEvent evt) {
				if (evt.getShortcut().equals("ctrl+alt+b")) {
					Boolean bezKase = (Boolean)getSession().getParameter("bez_kase");
					if(!bezKase){
						int izbor = PzSwingUtility.daNeDijalog(PzDialogIzradaMaloprodajnogRacunaNew.this,
								"Pokrenuli ste akciju za prelazak na re\u017eim bez fiskalnog \u0161tampa\u010da!\n" +
										"Svaki ra\u010dun koji izradite u ovom re\u017eimu ne\u0107e pro\u0107i kroz " +
										"fiskalni \u0161tampa\u010d!\n" +
										"Da li ste sigurni da \u017eelite da nastavite?", "Ra\u010dun bez \u0161tampa\u010da", null, true);
						if (izbor != JOptionPane.YES_OPTION)
							return;
						
						getSession().putParameter("bez_kase", true);
						pnlContent.setGradient(Color.WHITE, Color.RED, PzPanel.GRADIENT_WEST_EAST);
						pnlContent.repaint();
					}
					else {
						getSession().putParameter("bez_kase", false);
						pnlContent.setGradient(Color.WHITE, Color.BLUE, PzPanel.GRADIENT_WEST_EAST);
						pnlContent.repaint();
					}
				}
			}
		};
	}

	/**
	 * Handles every toolbar and Dodaj command with one EntityManager per event; any exception
	 * rolls back both the database transaction and pending table changes before it is reported.
	 */
	public void actionPerformed(ActionEvent e) {

		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			PzButton button = (PzButton) e.getSource();
			String actionCommand = button.getActionCommand();
			if (actionCommand.equals("potvrdi")) {
				dodajArtikal(em);
				return;
			} else if (actionCommand.equals("izmena")) {
				if (table.getSelectedEntity() == null) {
					return;
				}
				// The edit dialog gets the table through the session parameter kasa_table; the
				// total is refreshed afterwards because the line may have changed.
				getSession().putParameter("kasa_table", table);
				showDialog(IzmenaStavke.class);
				refreshIznos();
				return;
			} else if (actionCommand.equals("prekosifre")) {
				// Switching entry mode is remembered on this machine, and resetDialogData installs
				// the matching entity checker.
				PzApplication.getApplication().
				getLocalMachineUserSettings().setProperty(KASA_NACIN, KASA_NACIN_SIFRA);
				nacin = KASA_NACIN_SIFRA;
				resetDialogData();
				return;
			} else if (actionCommand.equals("prekobarkoda")) {
				PzApplication.getApplication().
				getLocalMachineUserSettings().setProperty(KASA_NACIN, KASA_NACIN_BARKOD);
				nacin = KASA_NACIN_BARKOD;
				resetDialogData();
				return;

			} else if (actionCommand.equals("brisanjeSvega")) {
				if(table.getRowCount() == 0) return;
				int rez = JOptionPane.showConfirmDialog(
						SwingUtilities.getRoot(PzDialogIzradaMaloprodajnogRacunaNew.this),
						"Da li ste sigurni?!", "Brisanje", JOptionPane.YES_NO_OPTION);
				if (rez == JOptionPane.YES_OPTION) {
					em.getTransaction().begin();
					// The receipt is fetched again in this EntityManager so the changes below are
					// tracked and committed.
					Fiskalniracun racZaBrisanje = em.find(Fiskalniracun.class, racun.getIdDok());

					PzKasaUtil.setIznosRacuna(racZaBrisanje);
					racZaBrisanje.setGotovina(racZaBrisanje.getIznos());
					
					racZaBrisanje.setArhiviran((short) -1);
					racZaBrisanje.setTip("FISKALNI_RACUN");
					if (racZaBrisanje.getDokument() != null)
						racZaBrisanje.getDokument().setArhiviran((short) -1);
					if (updateKolicine) {
						// Releases the allocated stock of every line; this loop must run before
						// createFiskalniRacun, which replaces racun with the new empty receipt.
						for (Proizvodfiskalniracun p : racun.getProizvodfiskalniracuns()) {
							final Stanje s = em.find(Stanje.class, new StanjePK(p.getId().getSfrProizvod(), rj));
							if (s != null)
								s.setAlocKolicina(s.getAlocKolicina() - p.getKolicina());
						}
					}
					createFiskalniRacun(em);
					em.getTransaction().commit();
					// The table is pointed at the new receipt's empty line list, and the total is
					// refreshed.
					refreshDataTable();
					emptyFields(true);
					refreshIznos();
					tfSifraProizvoda.requestFocus();
				}
				return;
			} else if (actionCommand.equals("brisanje")) {
				brisiRed();
			} else if (actionCommand.equals("ArhivaStampa")) {
				// Issuing needs at least one line; the total goes to the customer display, and the
				// receipt and the stock flag reach ArhiviranjeNew through the session.
				if(racun.getProizvodfiskalniracuns().size()==0){
					PzSwingUtility.showInformationMessage(this, "Izdavanje ra\u010duna nije mogu\u0107e jer nema podataka.");
					return;
				}
                Display.instance().displayTotal(dfUkupno.getBigDecimal());
                
				// The stored amount is taken from the displayed total so the issuing dialog sees
				// the same figure.
				racun.setIznos(dfUkupno.getBigDecimal());
				getSession().putParameter("racun", racun);
				getSession().putParameter("parameter", "izradaRacuna");
				getSession().putParameter("updateKolicine", updateKolicine);
				showDialog(ArhiviranjeNew.class);
			} else if (actionCommand.equals("izdajfakturu")) {
				if(racun.getProizvodfiskalniracuns().size()==0){
					PzSwingUtility.showInformationMessage(this, "Izdavanje ra\u010duna nije mogu\u0107e jer nema podataka.");
					return;
				}
				getSession().putParameter("racun", racun);
				getSession().putParameter("updateKolicine", updateKolicine);
				showDialog(PzDialogFaktura.class);
			} else if (actionCommand.equals("konacniracun")) {
				if(racun.getProizvodfiskalniracuns().size()==0){
					PzSwingUtility.showInformationMessage(this, "Izdavanje ra\u010duna nije mogu\u0107e jer nema podataka.");
					return;
				}
				Komitent k = IzborKomitenta.getKomitent(this);
				if (k != null) {
					getSession().putParameter("komitent", k);
					getSession().putParameter("racun", racun);
					getSession().putParameter("updateKolicine", updateKolicine);
					showDialog(PzDialogKonacniRacun.class);
				}
			} else if (actionCommand.equals("nefiskal")){
				if(racun.getProizvodfiskalniracuns().size()==0){
					PzSwingUtility.showInformationMessage(this, "\u0160tampanje predra\u010duna nije dozvoljeno jer isti nema stavke");
					return;
				}
				PzKasaUtil.stampajRacun(racun,true,null);
			} else if (actionCommand.equals("uzmipredracun")) {
				Fiskalniracun predracun = IzborDokumenta.getFiskalniracun(this,racun.getRadnajedinica(),Arrays.asList(InvoiceTransaction.PROFORMA_SALE));
				if(predracun!=null){
					racun.kopirajArtikleSaRacuna(predracun);
					PzEntityManager.update(racun);
					refreshDataTable();
					refreshIznos();
				}
			} else if (actionCommand.equals("uzmiprofakturu")) {
				// The chosen client is kept in the field and passed with the receipt to
				// UzmiDokument, which may add lines, so the table and total are refreshed
				// afterwards.
				komitent = IzborKomitenta.getKomitent(this);
				if(komitent!=null){
					getSession().putParameter("komitent", komitent);
					getSession().putParameter("racun", racun);
					showDialog(UzmiDokument.class);
					refreshDataTable();
					refreshIznos();
				}
			} else if (actionCommand.equals("poreskestope")) {
				showDialog(PzDialogTaxMap.class);
			}
		} catch (Exception e1) {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			table.rollBack();
			PzMysqlExceptionHandler.handle(this, e1);
		} finally {
			em.close();
		}
	}

	/**
	 * Adds the entered item to the open receipt: it validates, reserves stock if required, builds
	 * the line, saves it and resets the fields, all inside the caller's EntityManager. Exceptions
	 * go to the caller, which rolls back.
	 */
	private void dodajArtikal(EntityManager em) {
		if (!validateForm(true)) {
			return;
		}

		Proizvodfiskalniracun proizvod = racun.getProizvod(artikal.getId().getSfrProizvod(), racun.getIdDok(), dfCena.getVal(), dfProcRabata.getVal());

		em.getTransaction().begin();
		Stanje s = null;
		// Reserves stock only when the code field text does not start with "U" and the work unit
		// tracks quantities; a missing Stanje row is created.
		if ( (!tfSifraProizvoda.getVal().startsWith("U")) && updateKolicine) {
			s = em.find(Stanje.class, new StanjePK(artikal.getId().getSfrProizvod(), rj));
			if (s == null) {
				s = new Stanje();
				s.setId(new StanjePK(artikal.getId().getSfrProizvod(), rj));
				s.setAlocKolicina(s.getAlocKolicina() + dfKolicina.getVal());
				s.setArtikal(art);
				em.persist(s);
			}
			else {
				s.setAlocKolicina(s.getAlocKolicina() + dfKolicina.getVal());
			}
		}

		// The line is built from the Proizvod entity and the fields; the unit and description fall
		// back to empty strings when no stock row is set.
		proizvod = new Proizvodfiskalniracun();
		Proizvod p = em.find(Proizvod.class, artikal.getId().getSfrProizvod());
		proizvod.init(racun, p);
		proizvod.setKolicina(dfKolicina.getVal());
		proizvod.setBliziOpis(stanjeArtikal != null ? stanjeArtikal.getBliziOpis() : "");
		proizvod.setJm(stanjeArtikal != null ? stanjeArtikal.getJedMere() : "");
		proizvod.setNaziv(tfNaziv.getVal());
		proizvod.setProcRabata(dfProcRabata.getVal());
		// Example: price 200, quantity 3 and 10% discount give a discount of 200*3*10/100 = 60 and
		// a stored unit price of 200 - 20 = 180.
		proizvod.setRabat(dfCena.getVal() * proizvod.getKolicina() * proizvod.getProcRabata() / 100);
		proizvod.setCena(dfCena.getVal() - dfCena.getVal() * proizvod.getProcRabata() / 100);
		proizvod.setDobSifra(stanjeArtikal.getDobSifra());
		table.insert(proizvod,em);

		// The database commit comes before the table commit, so the table keeps the row only after
		// it is saved; on failure the callers call table.rollBack.
		em.getTransaction().commit();
		table.commitInsert();

		emptyFields(true);
		refreshIznos();
		tfSifraProizvoda.requestFocusInWindow();
	}

	/**
	 * Returns true only for a non-empty code, non-zero quantity and price, and a quantity that
	 * passes isKolicinaValid.
	 */
	private boolean validateForm(boolean potvrdi) {
		Boolean res = false;
		if (tfSifraProizvoda.getText().equals("")
				|| dfKolicina.getVal().doubleValue() == 0.0
				|| dfCena.getVal().doubleValue() == 0.0) {
			// Zero or empty input returns false without a message; the first empty field gets
			// focus later on the event queue, after the current focus change ends.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					if (tfSifraProizvoda.getText().equals("")) {
						tfSifraProizvoda.requestFocusInWindow();
					}
					else if (dfKolicina.getVal().doubleValue() == 0.0) {
						dfKolicina.requestFocusInWindow();
					}
					else if (dfCena.getVal().doubleValue() == 0.0) {
						dfCena.requestFocusInWindow();
					}
				}
			});

		} else if (!isKolicinaValid()) {
			PzSwingUtility.showErrorMessage(this, "Greska. Kolicina nije ispravna!");
			dfKolicina.requestFocusInWindow();
		} else {
			res = true;
		}
		return res;
	}

	/**
	 * Limits the length of the Double text of the quantity: whole numbers need fewer than 7
	 * characters (1234.0 passes, 12345.0 fails), others fewer than 6 (12.34 passes, 12.345 fails).
	 * Negative values fail.
	 */
	private boolean isKolicinaValid() {
		if (dfKolicina.getVal() < 0) {
			return false;
		} else if (dfKolicina.getVal() % 1 == 0) {
			if (dfKolicina.getVal().toString().length() < 7) {
				return true;
			} else {
				return false;
			}
		} else if (dfKolicina.getVal().toString().length() < 6) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Deletes the selected line after confirmation, releasing its allocated stock when quantities
	 * are tracked, then commits the database and then the table.
	 */
	private void brisiRed() {
		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			if (table.getSelectedEntity() == null) {
				return;
			}
			int rez = JOptionPane.showConfirmDialog(
					SwingUtilities.getRoot(PzDialogIzradaMaloprodajnogRacunaNew.this),
					"Da li ste sigurni?!", "Brisanje", JOptionPane.YES_NO_OPTION);
			if (rez == JOptionPane.YES_OPTION) {

				em.getTransaction().begin();

				Proizvodfiskalniracun proizvod = (Proizvodfiskalniracun) table.getSelectedEntity();
				
				if (updateKolicine) {
					Stanje s = em.find(Stanje.class, new StanjePK(proizvod.getId().getSfrProizvod(), rj));
					if (s != null)
						s.setAlocKolicina(s.getAlocKolicina() - proizvod.getKolicina());
				}
				
				table.removeSelectedEntity(false,em);

				em.getTransaction().commit();
				table.commitRemove();
				refreshIznos();
			}
		}  catch (Exception e1) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			PzMysqlExceptionHandler.handle(this, e1);
		} finally {
			em.close();
		}
	}

	/**
	 * Clears all entry fields, zeroes the shown total until the next refreshIznos, and drops art
	 * so the quantity verifier stops checking.
	 */
	public void resetDialogData() {
		tfSifraProizvoda.setText(null);
		tfNaziv.setText(null);
		tfSifraProizvoda.requestFocusInWindow();
		dfCena.setVal(BigDecimal.ZERO);
		dfCenaStanje.setVal(BigDecimal.ZERO);
		dfIznosStavke.setVal(BigDecimal.ZERO);
		dfKolicina.setVal(BigDecimal.ONE);
		dfProcRabata.setVal(BigDecimal.ZERO);
		dfRaspKol.setVal(BigDecimal.ZERO);
		dfUkupno.setVal(BigDecimal.ZERO);
		art = null;
		// Reinstalls the code field's entity checker so it matches the current entry mode.
		setDependentEntityChecker();
	}

	/**
	 * Prepares the dialog before it is shown and returns false when no work unit is chosen, the
	 * L-PFR checks fail, or the receipt cannot be created.
	 */
	public boolean shouldBeShown() {
		pnlContent.setPaintGradient(true);
		pnlContent.setGradient(KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
		getSession().putParameter("gradient", KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);

		// Only work units passed with the 'E' filter can be picked; the choice is also kept in the
		// session as kasa_rj.
		rj = (Radnajedinica) PzDialogRJ.getRJ(this, new Character[]{'E'});
		if (rj != null) {
			getSession().putParameter("kasa_rj", rj);
			// Item lookups use the referenced work unit when there is one, otherwise this one.
			if(rj.getRefRadnajedinica()!=null){
				tfSifraProizvoda.setParamToPass(rj.getRefRadnajedinica());
			} else {
				tfSifraProizvoda.setParamToPass(rj);
			}

			setDependentEntityChecker();

			// Type "L" always tracks stock; "V" tracks it only when KOLICINE_U_VRED_PROD is true;
			// any other type tracks it.
			if (rj.getpTip().equals("L")) {
				updateKolicine = true;
			} else if (rj.getpTip().equals("V")) {
				if (PzParameter.getBoolean("KOLICINE_U_VRED_PROD", false) == false) {
					updateKolicine = false;
				} else {
					updateKolicine = true;
				}
			} else {
				updateKolicine = true;
			}
			setTitle("Izrada maloprodajnog ra\u010duna iz: " + rj.getPunNaziv());
			try {
				LPFRClient lpfr = new LPFRClient();
				// An empty attention code lets the dialog open; "1500" asks for a PIN, and any
				// other code shows its message and stops.
				String attention = lpfr.attention();
				if (!"".equals(attention)) {
					if (!"1500".equals(attention)) {
						JOptionPane.showMessageDialog(this, LPFRClient.getMessage(attention), "L-PFR greska", JOptionPane.ERROR_MESSAGE);
						return false;
					}
					String pin = PzDialogPIN.getPIN(this);
					if (pin == null)
						return false;
					String response = lpfr.verifyPIN(pin);
					// The PIN must return "0100"; the accepted PIN is then stored in the local
					// machine settings.
					if (!"0100".equals(response)) {
						JOptionPane.showMessageDialog(this, response, "L-PFR greska", JOptionPane.ERROR_MESSAGE);
						return false;
					}
					PzApplication.getApplication().getLocalMachineUserSettings().setProperty("LPFR_PIN", pin);
				}
				// Runs after the L-PFR checks; an LPFRException from either step aborts with its
				// full message.
				PzDialogTaxMap.checkRates(this);
			} catch (LPFRException ex) {
				JOptionPane.showMessageDialog(this, ex.getFullMessage(), "L-PFR greska", JOptionPane.ERROR_MESSAGE);
				return false;
			}

			dfDatum.setVal(PzApplication.getApplication().getSession().getRuntimeStore().get("KASA_DATUM"));
			first = false;

			// Reuses this user's unarchived receipt for the work unit if one exists, otherwise
			// creates and commits a new one.
			if (getFiskalniRacun() == false) {
				final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
				em.getTransaction().begin();
				try {
					createFiskalniRacun(em);
					em.getTransaction().commit();
				} catch (Exception e1) {
					if (em.getTransaction().isActive())
						em.getTransaction().rollback();
					PzMysqlExceptionHandler.handle(this, e1);
					return false;
				} finally {
					em.close();
				}
			}
			else {
				dfUkupno.setVal(racun.getIznosRacuna());
			}

			refreshDataTable();

			// Initialised before the first line is sent to the customer display.
			Display.initialize();

			// When the reused receipt has lines, the first is selected and shown on the customer
			// display with the total.
			if(table.getDataSize() != 0){
				table.setRowSelectionInterval(0,0);
				Display.instance().displayLine(
                        (PzArtikalDokument) table.getSelectedEntity(),
                        dfUkupno.getBigDecimal());
			}

			getSession().putParameter("bez_kase", false);

			// After each table change, the item count and the display line are updated later on
			// the event queue, once the model change is finished.
			table.getModel().addTableModelListener(new TableModelListener() {
				@Override
				public void tableChanged(TableModelEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							lblBrojArtikala.setText("" + table.getRowCount());							
							Display.instance().displayLine(
									(Proizvodfiskalniracun) table.getSelectedEntity(),
									racun.getIznosRacuna());
						}
					});
				}
			});

			return true;
		}
		return false;
	}

	// doubles single quotes so the value stays inside a JPQL string literal
	private static String escapeJpql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Barcode mode resolves the scanned text through barcodeParser and the Stanjeartikal barcode
	 * column for this work unit; code mode uses PzStanjeartikalChecker.
	 */
	void setDependentEntityChecker() {
		if (!nacin.equals(KASA_NACIN_SIFRA)) {
			lblSifra.setText("Bar kod:");

			tfSifraProizvoda.setEntityChecker(new PzEntityChecker() {

				@Override
				public PzEntity getEntity() {

					try {
						Stanjeartikal stanje = null;
						// A barcode the parser accepts as T is split: part 1 replaces the field
						// text and part 2 becomes the quantity.
						if (barcodeParser.isTBarkod(tfSifraProizvoda.getText())) {

							String sfr = tfSifraProizvoda.getText();
							tfSifraProizvoda.setText((String)barcodeParser.getTValue(sfr, 1));
							dfKolicina.setVal(barcodeParser.getTValue(sfr, 2));
						} else if (barcodeParser.isCBarkod(tfSifraProizvoda.getText())) {

							// A barcode accepted as C gives the barcode to look up (part 1) and a
							// price (part 3), which is set on the loaded stock row; setArtikalData
							// copies it into dfCena only when dfCena is zero.
							String sfr = tfSifraProizvoda.getText();
							tfSifraProizvoda.setText((String)barcodeParser.getCValue(sfr, 1));
							stanje = (Stanjeartikal)PzEntityManager.getList("SELECT a FROM Stanjeartikal a WHERE a.barKod='" +
									escapeJpql(tfSifraProizvoda.getVal()) + "' AND a.id.oznRj='" + rj.getId().getOznRj()+"'").get(0);
							stanje.setProdCena((Double)barcodeParser.getCValue(sfr,3));
						}

						// Plain and T barcodes are looked up here; a C barcode already has its
						// row, so the second query is skipped.
						if (stanje == null) {
							stanje = (Stanjeartikal)PzEntityManager.getList("SELECT a FROM Stanjeartikal a WHERE a.barKod='" +
									escapeJpql(tfSifraProizvoda.getVal()) + "' AND a.id.oznRj='" + rj.getId().getOznRj()+"'").get(0);
						}
						return stanje;
					} catch (ArrayIndexOutOfBoundsException e) {
						return null;

					} catch (Exception e) {
						PzMysqlExceptionHandler.handle(PzDialogIzradaMaloprodajnogRacunaNew.this, e);
					}
					return null;
				}
			});



		} else {
			lblSifra.setText("\u0160ifra:");
			tfSifraProizvoda.setEntityChecker(new PzStanjeartikalChecker(tfSifraProizvoda, rj));
		}
	}

	/**
	 * Loads into racun the first receipt with arhiviran 0 for the current work unit and logged
	 * user; returns true only when one was found.
	 */
	public Boolean getFiskalniRacun() {
		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		Boolean res = false;
		try {
			Query q = null;
			q = em.createQuery("SELECT f FROM Fiskalniracun f where f.arhiviran=0 and f.radnajedinica=:rj and f.pzuser=:user");
			q.setParameter("rj", rj);
			q.setParameter("user", PzApplication.getApplication().getSession().getLoggedUser());

			if (q.getResultList().size() != 0) {
				this.racun = (Fiskalniracun) q.getResultList().get(0);
				res = true;
			}
		} catch (Exception e1) {
			PzMysqlExceptionHandler.handle(this, e1);
			return res;
		} finally {
			em.close();
		}
		return res;
	}

	/**
	 * Builds a new empty receipt and saves it through PzDokumentManager in the caller's
	 * transaction; the caller must commit. arhiviran 0 lets getFiskalniRacun find it again on the
	 * next opening.
	 */
	public void createFiskalniRacun(EntityManager em) throws Exception {

		racun = new Fiskalniracun();

		//Datum dodati kao timeStamp
		Calendar cal = Calendar.getInstance();
		// The time of day comes from the local clock while the date comes from the server, with
		// milliseconds set to zero.
		int sat = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int sec = cal.get(Calendar.SECOND);
		cal.setTime(PzDateUtility.getServerTime());
		cal.set(Calendar.HOUR_OF_DAY, sat);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		Timestamp datum = new Timestamp(cal.getTimeInMillis());
		racun.setVreme(datum);

		racun.setRadnajedinica(rj);
		racun.setTaksafiskalniracuns(new ArrayList<>());
		racun.setGotovina(BigDecimal.ZERO);
		racun.setCekovi(BigDecimal.ZERO);
		racun.setKartice(BigDecimal.ZERO);
		racun.setVirman(BigDecimal.ZERO);
		racun.setVaucer(BigDecimal.ZERO);
		racun.setOstalo(BigDecimal.ZERO);
		racun.setIps(BigDecimal.ZERO);

		racun.setArhiviran((short) 0);
		racun.setStorno(0);
		racun.setIznos(new BigDecimal(0));
		racun.setPzuser(PzApplication.getApplication().getSession().getLoggedUser());
		racun.setProizvodfiskalniracuns(new ArrayList<Proizvodfiskalniracun>());

		PzDokumentManager.getInstance().snimiDokument(racun, true, null, em);


	}

	public void refreshDataTable() {

		// The table is bound to the receipt's own line list, so it must be bound again whenever
		// racun is replaced.
		table.setData((List) racun.getProizvodfiskalniracuns(), Proizvodfiskalniracun.class);
	}

	/**
	 * With all false the code text stays; the price field is disabled again for users without the
	 * price permission, since dfKolicinaFocusGained may have enabled it.
	 */
	public void emptyFields(Boolean all) {
		dfRaspKol.setVal(0);
		tfNaziv.setVal("");
		dfCena.setVal(0);
		dfCenaStanje.setVal(0);
		dfKolicina.setVal(1);
		dfProcRabata.setVal(0);
		if (all) {
			tfSifraProizvoda.setText("");
			dfKolicina.setVal(1);
			dfIznosStavke.setVal(0.0);
		}
		if (PzApplication.getApplication().getSession().getLoggedUser().getDozvola(
				"POSEBNA DOZVOLA", "FAKTURA_PROMENA_CENE") == null) {
			dfCena.setEnabled(false);
		}
	}

	public void refreshIznos() {
		// Deferred so the total is read after pending table and entity updates on the event queue.
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				dfUkupno.setVal(racun.getIznosRacuna());
			}
		});
	}

	/**
	 * Fills the fields from a stock row and moves focus to the quantity or price field, whichever
	 * comes first in KASA_FOCUS. Arriving there from the code field can add the line at once.
	 * Returns false in barcode mode when the item has no barcode.
	 */
	private boolean setArtikalData(Stanjeartikal stanjeArtikal) {
		artikal = stanjeArtikal;
		art = (Artikal) PzEntityManager.findEntity(Artikal.class, stanjeArtikal.getId().getSfrProizvod());
		if (nacin.equals(KASA_NACIN_SIFRA)) {
			tfSifraProizvoda.setVal(stanjeArtikal.getId().getSfrProizvod());
		} else {
			if (stanjeArtikal.getBarKod() == null || "".equals(stanjeArtikal.getBarKod())) {
				PzSwingUtility.showErrorMessage(this, "Izabrani artikal nema bar kod. Da biste mogli da ga koristite " +
						"\nmorate da promenite na\u010din unosa preko \u0161ifre (F11).");
				return false;
			}
			tfSifraProizvoda.setVal(stanjeArtikal.getBarKod());
		}
		dfRaspKol.setVal(stanjeArtikal.getRaspKolicina());
		dfRaspKol.setVal(stanjeArtikal.getRaspKolicina());
		if (dfCena.getVal().equals(new Double(0))) {
			dfCena.setVal(stanjeArtikal.getProdCena());
		}
		dfCenaStanje.setVal(stanjeArtikal.getProdCena());
		tfNaziv.setVal(stanjeArtikal.getNaziv());
		if (kolicinaCenaOrder.indexOf("dfKolicina") < kolicinaCenaOrder.indexOf("dfCena"))
			dfKolicina.requestFocusInWindow();
		else
			dfCena.requestFocusInWindow();
		return true;
	}

	/**
	 * For updating Iznos stavke
	 */
	private FocusListener getFocusListener() {
		return new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				// The discount per unit is rounded to the price format before it is multiplied by
				// the quantity, then the amount is rounded again and subtracted from quantity
				// times price.
				BigDecimal iznos = BDConverter.getIznos(dfKolicina.getVal() * dfCena.getVal());
				BigDecimal procRabata = BDConverter.getProcRabata100(dfProcRabata.getVal());
				BigDecimal rabat = BDConverter.getIznos(BDConverter.getProdCena(dfCena.getVal() * procRabata.doubleValue()).doubleValue() * dfKolicina.getVal());
				dfIznosStavke.setVal(iznos.subtract(rabat));
			}

			@Override
			public void focusGained(FocusEvent e) {
				// dfKolicina has its own listener for this
				if (e.getOppositeComponent() == tfSifraProizvoda && e.getComponent() != dfKolicina)
					dfKolicinaFocusGained();
			}
		};
	}

	/**
	 * Builds the Enter chain from code, quantity and price (in KASA_FOCUS order) and discount,
	 * keeping only fields that are editable and enabled at this point.
	 */
	private void setEnterAction() {


		List<PzFieldImpl> fields = new ArrayList<PzFieldImpl>();
		fields.add(tfSifraProizvoda);


		if (kolicinaCenaOrder.indexOf("dfKolicina") < kolicinaCenaOrder.indexOf("dfCena")) {
			fields.add(dfKolicina);
			fields.add(dfCena);
		} else {
			fields.add(dfCena);
			fields.add(dfKolicina);
		}
		fields.add(dfProcRabata);

		PzFieldImpl last = null;
		List<PzFieldImpl> enabledFields = new ArrayList<PzFieldImpl>();
		for (Iterator<PzFieldImpl> iterator = fields.iterator(); iterator.hasNext();) {
			PzFieldImpl f = (PzFieldImpl) iterator.next();
			if (f.isEditable() && f.isEnabled()) {
				last = f;
				enabledFields.add(f);
			}
		}
		// Only the last kept field adds the line on Enter; with discount disabled and the default
		// order, that is the price field, or quantity when price is disabled too.
		if (last != null)
			last.addKeyListener(createEnterKeyListener());
		Component[] flds = new Component[enabledFields.size()];
		for (int i=0; i<flds.length; i++) {
			flds[i] = (Component) enabledFields.get(i);
		}


		// Tab moves through the same kept fields in the same order.
		pnlFields.setFocusTraversalPolicyProvider(true);
		pnlFields.setFocusTraversalPolicy(new FocusTraversalOnArray(flds));
		setKeyStroke(enabledFields);
	}

	/**
	 * Enter runs dodajArtikal in its own EntityManager; a failure rolls back the transaction and
	 * pending table changes before it is reported.
	 */
	private KeyListener createEnterKeyListener() {
		return new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
					try {
						dodajArtikal(em);
					} catch (Exception e1) {
						if (em.getTransaction().isActive()) {
							em.getTransaction().rollback();
						}
						table.rollBack();
						PzMysqlExceptionHandler.handle(PzDialogIzradaMaloprodajnogRacunaNew.this,(e1));
						return;
					}
					finally {
						em.close();
					}
				}
			}
		};
	}

	public boolean isUpdateKolicine() {
		return updateKolicine;
	}

	/**
	 * Reads the four toolbar shortcuts from parameters through one EntityManager and binds each,
	 * with UP and DOWN, on every entry field, because the table and buttons take no focus.
	 */
	private void setKeyStroke(List<PzFieldImpl> fields) {

		EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		String shortCut = PzParameter.getParameterValue("KASA_btnIzmena", "F3", em);
		btnIzmena.setShortcut(shortCut);
		btnIzmena.setText("A\u017euriranje reda|" + shortCut);
		setShortcut(fields, shortCut, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				btnIzmena.doClick();
			}
		});
		
		shortCut = PzParameter.getParameterValue("KASA_btnBrisanje", "CTRL+DEL", em);
		btnBrisanje.setShortcut(shortCut);
		btnBrisanje.setText("Brisanje reda|" + shortCut);
		setShortcut(fields, shortCut, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				btnBrisanje.doClick();
			}
		});

		shortCut = PzParameter.getParameterValue("KASA_btnBrisanjeSvega", "CTRL+Q", em);
		btnBrisanjeSvega.setShortcut(shortCut);
		btnBrisanjeSvega.setText("Brisanje svega|" + shortCut);
		setShortcut(fields, shortCut, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				btnBrisanjeSvega.doClick();
			}
		});

		shortCut = PzParameter.getParameterValue("KASA_btnArhiva", "CTRL+W", em);
		btnArhiva.setShortcut(shortCut);
		btnArhiva.setText("Izdaj ra\u010dun|" + shortCut);
		setShortcut(fields, shortCut, new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent event) {
				btnArhiva.doClick();
			}
		});

		em.close();

		setShortcut(fields, "UP", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent event) {
				// UP and DOWN move the table selection one row and stop at the first and last row.
				if (table.getRowCount() > 0 && table.getSelectedRow() != 0){
					table.setRowSelectionInterval(table.getSelectedRow()-1,table.getSelectedRow()-1);
				}
			}
		});

		setShortcut(fields, "DOWN", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent event) {
				if (table.getRowCount() > 0 && table.getSelectedRow() != (table.getRowCount()-1)){
					table.setRowSelectionInterval(table.getSelectedRow()+1, table.getSelectedRow()+1);
				}
			}
		});
	}

	/**
	 * Turns a "+"-separated shortcut into a KeyStroke string: CTRL+Q becomes "control Q" and
	 * alt+backspace becomes "alt BACK_SPACE". It binds that stroke to the action, under the raw
	 * text as key, in each field's focused input map.
	 */
	public void setShortcut(List<PzFieldImpl> fields, String keys, Action action) {
		String[] key = keys.split("\\+");
		String keyStrokeStr = "";
		String separator = " ";
		for (int i=0; i<key.length; i++) {
			if (i == key.length-1) separator = "";
			if (key[i].equalsIgnoreCase("alt") ||
					key[i].equalsIgnoreCase("ctrl") ||
					key[i].equalsIgnoreCase("shift")) {
				if (key[i].equalsIgnoreCase("ctrl")) {
					key[i] = "control";					
				}
				key[i] = key[i].toLowerCase();
			}
			else if (key[i].equalsIgnoreCase("backspace")) {
				key[i] = "BACK_SPACE";
			}
			else {
				key[i] = key[i].toUpperCase();
			}
			key[i] = key[i] + separator;
			keyStrokeStr += key[i];
		}
		for (PzFieldImpl field : fields) {
			InputMap map = field.getInputMap(JComponent.WHEN_FOCUSED);
			KeyStroke stroke = KeyStroke.getKeyStroke(keyStrokeStr);
			map.put(stroke, keys);
			field.getActionMap().put(keys, action);
		}		
	}
}
