/*
 * Drives a point-of-sale dialog that fills a Fiskalniracun for the chosen Radnajedinica and the
 * logged-in user. shouldBeShown picks the unit and shift, resumes that user's open receipt
 * (arhiviran 0) or saves a new one, and loads its lines into the table. The entry row resolves a
 * Stanjeartikal by code or barcode and computes the line amount on focus loss. dodajArtikal then
 * saves a Proizvodfiskalniracun and raises the Stanje allocation when updateKolicine is set.
 * Buttons, shortcuts and Enter route into actionPerformed, dodajArtikal or brisiRed, and each such
 * action opens its own EntityManager. All of them share racun, rj, nacin and the chosen article,
 * so entry relies on shouldBeShown having run.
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
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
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
import rs.evvinor.kasa.gui.util.KasaGradientUtil;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.kasa.utility.BarcodeParser;
import rs.evvinor.sifarnici.gui.PzArtikliBrowser;
import rs.evvinor.sifarnici.gui.PzDialogRJ;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzGenericTableDialog;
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

/**
 * Registered as the ActionListener of the toolbar buttons and btnDodaj. actionPerformed tells
 * these apart only by their action command, so a new button needs its own distinct command string.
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
    /**
     * Set to this instance only by the JFrame constructor; the no-argument constructor leaves it
     * null.
     */
    private PzDialogIzradaMaloprodajnogRacunaNew thisDialog;
    /**
     * Unit chosen in shouldBeShown. It keys the Stanje rows and the barcode and receipt queries,
     * and its tip, pTip and minus-quantity setting drive quantity validation and stock updates.
     */
    private Radnajedinica rj;
    private boolean first;
    /**
     * Receipt being filled. It is either found by getFiskalniRacun or replaced by
     * createFiskalniRacun, and its line list is what the table shows.
     */
    private Fiskalniracun racun;
    /**
     * Article last resolved through setEntity. The quantity verifier checks against its available
     * quantity, and dodajArtikal copies its description, unit and supplier code into the new line.
     */
    private Stanjeartikal stanjeArtikal;
    private PzDoubleField dfRaspKol;
    private PzDoubleField dfCenaStanje;
    private JScrollPane scpEditor;
    private PzButton btnIzmena;
    private PzTableCellRenderer renderer;
    /**
     * Entry mode, either KASA_NACIN_SIFRA or KASA_NACIN_BARKOD. It selects the entity checker and
     * what the code field shows. It also decides whether a resolved article is added as soon as
     * focus reaches the next field.
     */
    private String nacin;
    /**
     * The same Stanjeartikal that was passed to setArtikalData; dodajArtikal takes the product
     * code from it for both the new line and the Stanje key.
     */
    private Stanjeartikal artikal;
    /**
     * Artikal loaded for the chosen product. While it is null the quantity verifier accepts any
     * value, and resetDialogData clears it.
     */
    private Artikal art;
    private PzButton btnPrekoSifre;
    private PzButton btnPrekoBarkoda;
    private PzButton btnPredracun;
    private BarcodeParser barcodeParser;
    private PzButton btnProfaktura;
    private Komitent komitent;
    /**
     * When true, adding, deleting or clearing lines adjusts the allocated quantities in Stanje.
     * shouldBeShown sets it per unit, and it is handed on to archiving through the session.
     */
    private boolean updateKolicine;
    /**
     * Tokens of KASA_FOCUS in their given order. Comparing the indexes of dfKolicina and dfCena
     * decides their grid columns, the Enter and traversal order, and which of the two gets focus
     * after an article is chosen.
     */
    private List<String> kolicinaCenaOrder;
    /**
     * Read from KASA_EKSTERNI_DISPLEJ by the JFrame constructor. The table listener unboxes it, so
     * it has to be set before the model changes.
     */
    private Boolean eksterniDisplej;
    /**
     * Values stored under KASA_NACIN; the mode checks compare nacin against them.
     */
    public static String KASA_NACIN_SIFRA = "SIFRA";
    public static String KASA_NACIN_BARKOD = "BARKOD";
    /**
     * Key of the entry mode in the local machine user settings. The constructor reads it, and the
     * two mode buttons write it.
     */
    public static String KASA_NACIN = "KASA_NACIN";

    /**
     * Starts the dialog on the event dispatch thread, owned by a new, empty frame, using the
     * constructor that reads settings and parameters.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    JFrame frame = new JFrame();
                    PzDialogIzradaMaloprodajnogRacunaNew inst =
                        new PzDialogIzradaMaloprodajnogRacunaNew(frame);
                    inst.setVisible(true);
                }
            });
    }

    /**
     * Builds only the components. With this constructor, nacin, barcodeParser, eksterniDisplej,
     * the Enter handling and the parameter-driven shortcuts all stay unset.
     */
    public PzDialogIzradaMaloprodajnogRacunaNew() {
        super();
        initGUI();
    }

    /**
     * initGUI has to run first, because the later steps disable fields it creates and read
     * kolicinaCenaOrder, which it fills.
     */
    public PzDialogIzradaMaloprodajnogRacunaNew(JFrame frame) {
        super(frame);
        thisDialog = this;
        initGUI();
        this.nacin =
            (String)PzApplication.getApplication().getLocalMachineUserSettings().getProperty(KASA_NACIN);
        // A BARCODE code form overrides whatever mode is stored locally and disables the button
        // that switches to code entry.
        if (PzParameter.getParameterValue("OBLIK_SIFRE", "NUMERIK").equals("BARCODE")) {
            this.nacin = KASA_NACIN_BARKOD;
            btnPrekoSifre.setEnabled(false);
        }
        // A missing or empty stored mode falls back to code entry.
        if (this.nacin == null || this.nacin.length() == 0) {
            this.nacin = KASA_NACIN_SIFRA;
        }
        // Discount stays editable only when KASA_POPUST is "stavka" and the user holds
        // FAKTURA_PROMENA_RABATA. Any other parameter value disables it.
        if ("stavka".equals(PzParameter.getParameterValue("KASA_POPUST", ""))) {
            if (PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA",
                                                                                       "FAKTURA_PROMENA_RABATA") ==
                null) {
                dfProcRabata.setEnabled(false);
            }
        } else {
            dfProcRabata.setEnabled(false);
        }
        // Without FAKTURA_PROMENA_CENE the price field is disabled and also gets the listener that
        // adds the line on Enter. emptyFields repeats this disabling after each line.
        if (PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA",
                                                                                   "FAKTURA_PROMENA_CENE") ==
            null) {
            dfCena.setEnabled(false);
            dfCena.addKeyListener(createEnterKeyListener());
        }
        // The customer display defaults to on when the parameter is absent.
        eksterniDisplej = PzParameter.getBoolean("KASA_EKSTERNI_DISPLEJ", true);
        // Barcode layout rules are loaded from the database before any scan is checked.
        barcodeParser = new BarcodeParser();
        barcodeParser.loadSettingsFromDB();
        // Must follow the enabling steps above, because setEnterAction keeps only fields that are
        // editable and enabled at this moment. setShortcuts comes after it so that its text
        // replacement applies to the label that setKeyStroke wrote.
        setEnterAction();
        setShortcuts();
    }

    /**
     * Applies KASA_ARHIVA_SHORTCUT when it is non-empty. For example, F9 turns the label "Izdaj
     * račun|CTRL+W" into "Izdaj račun|F9" and rebinds the button. The label changes only if it
     * still contains CTRL+W.
     */
    private void setShortcuts() {
        String arhivaShortcut = PzParameter.getParameterValue("KASA_ARHIVA_SHORTCUT");
        if (arhivaShortcut != null && !"".equals(arhivaShortcut)) {
            btnArhiva.setText(btnArhiva.getText().replace("CTRL+W", arhivaShortcut));
            btnArhiva.setShortcut(arhivaShortcut);
        }
    }


    /**
     * Builds a six-row grid in pnlContent: toolbar, date and total, line table, entry fields,
     * message pane and status bar. The table row is the only one with weight, so it takes the
     * spare height.
     */
    private void initGUI() {
        try {
            this.setTitle("Izrada maloprodajnog računa u radnoj jedinici ");
            Dimension scrSize = Toolkit.getDefaultToolkit().getScreenSize();
            // Fills the screen less 50 pixels in each direction; for example, 1920x1080 gives
            // 1870x1030. The window is never made smaller than 1024x600.
            this.setSize((int)scrSize.getSize().getWidth() - 50, (int)scrSize.getSize().getHeight() - 50);
            this.setMinimumSize(new Dimension(1024, 600));
        } catch (Exception e) {
            // A sizing failure only prints the trace, and building the components continues.
            e.printStackTrace();
        }
        {

            pnlContent = new PzPanel();
            GridBagLayout gbl_pnlContent = new GridBagLayout();

            getContentPane().add(pnlContent, BorderLayout.CENTER);
            gbl_pnlContent.columnWeights = new double[] { 1.0 };
            gbl_pnlContent.rowWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, 0.0 };
            pnlContent.setLayout(gbl_pnlContent);
            {
                toolBar = new JToolBar();
                toolBar.setOpaque(false);
                // Replaces the toolbar's own layout with a left-aligned flow that has 5-pixel
                // gaps.
                toolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 5, 5));

                GridBagConstraints gbc_toolBar = new GridBagConstraints();
                gbc_toolBar.insets = new Insets(0, 0, 0, 0);
                gbc_toolBar.fill = GridBagConstraints.HORIZONTAL;
                gbc_toolBar.gridx = 0;
                gbc_toolBar.gridy = 0;
                pnlContent.add(toolBar, gbc_toolBar);
                {
                    // Toolbar buttons are not focusable, so keyboard focus stays in the entry
                    // fields. Their action commands are what actionPerformed dispatches on, and
                    // setKeyStroke later overwrites this F3 shortcut and label from
                    // KASA_btnIzmena.
                    btnIzmena = new PzButton();
                    btnIzmena.setName("btnIzmena");
                    btnIzmena.setOpaque(false);
                    btnIzmena.setActionCommand("izmena");
                    btnIzmena.addActionListener(this);
                    btnIzmena.setShortcut("F3");
                    btnIzmena.setFocusable(false);
                    btnIzmena.setText("Ažuriranje reda");
                    btnIzmena.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/row_preferences.png")));
                }
                toolBar.add(btnIzmena);
                {
                    btnBrisanje = new PzButton();
                    btnBrisanje.setName("btnBrisanje");
                    btnBrisanje.setOpaque(false);
                    btnBrisanje.setActionCommand("brisanje");
                    btnBrisanje.addActionListener(this);
                    btnBrisanje.setShortcut("ctrl+delete");
                    btnBrisanje.setFocusable(false);
                    btnBrisanje.setText("Brisanje reda");
                    btnBrisanje.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/row_delete.png")));
                }
                toolBar.add(btnBrisanje);
                {
                    btnBrisanjeSvega = new PzButton();
                    btnBrisanjeSvega.setName("btnBrisanjeSvega");
                    btnBrisanjeSvega.setOpaque(false);
                    btnBrisanjeSvega.setActionCommand("brisanjeSvega");
                    btnBrisanjeSvega.addActionListener(this);
                    btnBrisanjeSvega.setShortcut("CTRL+Q");
                    btnBrisanjeSvega.setFocusable(false);
                    btnBrisanjeSvega.setText("Brisanje svega");
                    btnBrisanjeSvega.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/delete2.png")));
                }
                toolBar.add(btnBrisanjeSvega);
                {
                    // Issues the receipt. KASA_btnArhiva in setKeyStroke and KASA_ARHIVA_SHORTCUT
                    // in setShortcuts may both replace its CTRL+W shortcut and label.
                    btnArhiva = new PzButton();
                    btnArhiva.setName("btnArhiva");
                    btnArhiva.setOpaque(false);
                    btnArhiva.setActionCommand("ArhivaStampa");
                    btnArhiva.addActionListener(this);
                    btnArhiva.setShortcut("CTRL+W");
                    btnArhiva.setFocusable(false);

                    btnArhiva.setText("Izdaj račun");
                    btnArhiva.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/cashier.png")));
                }
                toolBar.add(btnArhiva);
            }
            {
                // Switches entry to product codes. The constructor disables this button when the
                // code form is barcode only.
                btnPrekoSifre = new PzButton();
                btnPrekoSifre.setOpaque(false);
                btnPrekoSifre.setActionCommand("prekosifre");
                btnPrekoSifre.addActionListener(this);
                btnPrekoSifre.setShortcut("F11");
                btnPrekoSifre.setFocusable(false);
                btnPrekoSifre.setText("Unos preko|šifre(F11)");
                btnPrekoSifre.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/sifra.png")));
            }
            toolBar.add(btnPrekoSifre);
            {
                btnPrekoBarkoda = new PzButton();
                btnPrekoBarkoda.setOpaque(false);
                btnPrekoBarkoda.setActionCommand("prekobarkoda");
                btnPrekoBarkoda.addActionListener(this);
                btnPrekoBarkoda.setShortcut("F12");
                btnPrekoBarkoda.setFocusable(false);
                btnPrekoBarkoda.setText("Unos preko|bar koda(F12)");
                btnPrekoBarkoda.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/barcode.png")));
            }
            toolBar.add(btnPrekoBarkoda);
            {
                // Prints a pre-receipt of the current lines without archiving the receipt.
                btnPredracun = new PzButton();
                btnPredracun.setOpaque(false);
                btnPredracun.setActionCommand("nefiskal");
                btnPredracun.addActionListener(this);
                btnPredracun.setShortcut("CTRL+P");
                btnPredracun.setFocusable(false);
                btnPredracun.setText("Predračun|(CTRL+P)");
                btnPredracun.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/cashier2.png")));
            }
            toolBar.add(btnPredracun);
            {
                // Asks for a customer, then opens UzmiDokument with that customer and the receipt,
                // and reloads the lines afterwards.
                btnProfaktura = new PzButton();
                btnProfaktura.setOpaque(false);
                btnProfaktura.setActionCommand("uzmiprofakturu");
                btnProfaktura.addActionListener(this);
                btnProfaktura.setShortcut("f10");
                btnProfaktura.setFocusable(false);
                btnProfaktura.setText("Uzmi profakturu|(f10)");
                btnProfaktura.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/index_up.png")));
            }
            toolBar.add(btnProfaktura);
        }
        {
            pnlTable = new PzPanel();
            pnlTable.setOpaque(false);
            GridBagConstraints gbc_pnlTable = new GridBagConstraints();
            gbc_pnlTable.insets = new Insets(10, 10, 10, 10);
            gbc_pnlTable.fill = GridBagConstraints.BOTH;
            gbc_pnlTable.gridx = 0;
            gbc_pnlTable.gridy = 1;
            // Placed at grid row 2 with its own constraints; that row's weight of 1 lets the table
            // grow with the dialog.
            pnlContent.add(pnlTable, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                            GridBagConstraints.BOTH,
                                                            new Insets(0, 10, 5, 10), 0, 0));
            pnlTable.setLayout(new BorderLayout(0, 0));
            {
                scp = new JScrollPane();
                pnlTable.add(scp);
                {
                    table = new PzTable();
                    renderer = new PzTableCellRenderer() {

                        @Override
                        public Component getTableCellRendererComponent(JTable table,
                                                                       Object value,
                                                                       boolean isSelected,
                                                                       boolean hasFocus,
                                                                       int row,
                                                                       int column) {
                            Component renderer =
                                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                            // Cells are drawn bold at 18 points, and the row height below is set
                            // to 22 pixels.
                            renderer.setFont(new Font("SansSerif", Font.BOLD, 18));
                            return renderer;
                        }

                    };
                    renderer.setDecimalFormat(3, PzFormatFactory.getKolicinaFormat());
                    table.setDefaultRenderer(Object.class, renderer);
                    // The table never takes focus. Its selection is moved by the UP and DOWN
                    // bindings that setKeyStroke puts on the entry fields.
                    table.setFocusable(false);
                    table.setRowHeight(22);
                    table.getTableHeader().setFont(new Font("SansSerif", Font.BOLD, 20));
                    table.getTableHeader().setFocusable(false);
                    table.setSortable(false);
                    // On any model change, the count label and the external display are updated
                    // later on the event thread, after the current change has been applied.
                    table.getModel().addTableModelListener(new TableModelListener() {

                        public void tableChanged(TableModelEvent event) {
                            SwingUtilities.invokeLater(new Runnable() {

                                        public void run() {
                                            // Counts table rows, that is lines, not pieces.
                                            lblBrojArtikala.setText(table.getRowCount() + "");
                                            if (eksterniDisplej) {
                                                // Sends the selected line and the total currently in
                                                // dfUkupno to the customer display; that total is
                                                // whatever refreshIznos last wrote.
                                                PzKasaUtil.display((Proizvodfiskalniracun)table.getSelectedEntity(),
                                                                   dfUkupno.getBigDecimal());
                                            }
                                        }

                                    });

                        }
                    });
                }
                scp.setViewportView(table);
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
            pnlContent.add(pnlFields, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                             GridBagConstraints.BOTH,
                                                             new Insets(10, 10, 10, 10), 0, 0));
            {
                GridBagLayout gbl_pnlFields = new GridBagLayout();
                gbl_pnlFields.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0 };
                gbl_pnlFields.rowWeights = new double[] { 0.0, 0.0, 0.0 };
                gbl_pnlFields.rowHeights = new int[] { 7, 7, 0 };
                gbl_pnlFields.columnWidths = new int[] { 7, 7, 7, 7, 7, 7, 7 };
                pnlFields.setLayout(gbl_pnlFields);
                {
                    // Caption switches to the barcode label in barcode mode through
                    // setDependentEntityChecker.
                    lblSifra = new JLabel("Šifra:");
                    lblSifra.setFont(new Font("SansSerif", Font.BOLD, 16));
                    GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
                    gbc_lblNewLabel.anchor = GridBagConstraints.WEST;
                    gbc_lblNewLabel.insets = new Insets(0, 0, 5, 5);
                    gbc_lblNewLabel.gridx = 0;
                    gbc_lblNewLabel.gridy = 0;
                    pnlFields.add(lblSifra, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                   GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                   new Insets(0, 0, 5, 5), 0, 0));
                }
                {
                    lblNewLabel_1 = new JLabel("Naziv:");
                    lblNewLabel_1.setFont(new Font("SansSerif", Font.BOLD, 16));
                    GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
                    gbc_lblNewLabel_1.anchor = GridBagConstraints.WEST;
                    gbc_lblNewLabel_1.insets = new Insets(0, 0, 5, 5);
                    gbc_lblNewLabel_1.gridx = 1;
                    gbc_lblNewLabel_1.gridy = 0;
                    pnlFields.add(lblNewLabel_1, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                                                                        GridBagConstraints.WEST,
                                                                        GridBagConstraints.NONE,
                                                                        new Insets(0, 0, 5, 5), 0, 0));
                }
                {
                    // The quantity and price labels and fields are not added here;
                    // addKolicinaCenaFields places them later according to KASA_FOCUS.
                    lblKolicina = new JLabel("Količina:");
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
                    pnlFields.add(lblNewLabel_4, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                                                                        GridBagConstraints.CENTER,
                                                                        GridBagConstraints.NONE,
                                                                        new Insets(0, 0, 5, 5), 0, 0));
                }
                {
                    lblNewLabel_5 = new JLabel("Iznos:");
                    lblNewLabel_5.setFont(new Font("SansSerif", Font.BOLD, 16));
                    GridBagConstraints gbc_lblNewLabel_5 = new GridBagConstraints();
                    gbc_lblNewLabel_5.insets = new Insets(0, 0, 5, 5);
                    gbc_lblNewLabel_5.gridx = 5;
                    gbc_lblNewLabel_5.gridy = 0;
                    pnlFields.add(lblNewLabel_5, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                                                                        GridBagConstraints.CENTER,
                                                                        GridBagConstraints.NONE,
                                                                        new Insets(0, 0, 5, 5), 0, 0));
                }
                {
                    // Lookup field over Stanjeartikal with PzArtikliBrowser. Its key listener
                    // zeroes the price whenever something is typed, so setArtikalData loads the
                    // stock price of the next article.
                    tfSifraProizvoda = new PzTextField();
                    tfSifraProizvoda.addKeyListener(getSifraKeyListener());
                    tfSifraProizvoda.setFKField(Stanjeartikal.class, PzArtikliBrowser.class, true, null);
                    tfSifraProizvoda.setColumns(10);
                    GridBagConstraints gbc_tfSifra = new GridBagConstraints();
                    gbc_tfSifra.anchor = GridBagConstraints.WEST;
                    gbc_tfSifra.insets = new Insets(0, 0, 0, 5);
                    gbc_tfSifra.gridx = 0;
                    gbc_tfSifra.gridy = 1;
                    pnlFields.add(tfSifraProizvoda, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                                           GridBagConstraints.WEST,
                                                                           GridBagConstraints.NONE,
                                                                           new Insets(0, 0, 5, 5), 0, 0));
                }
                {
                    // Read-only name of the chosen article; dodajArtikal copies this text into the
                    // new line.
                    tfNaziv = new PzTextField();
                    tfNaziv.setFocusable(false);
                    tfNaziv.setEditable(false);
                    tfNaziv.setColumns(20);
                    GridBagConstraints gbc_tfNaziv = new GridBagConstraints();
                    gbc_tfNaziv.anchor = GridBagConstraints.WEST;
                    gbc_tfNaziv.insets = new Insets(0, 0, 0, 5);
                    gbc_tfNaziv.gridx = 1;
                    gbc_tfNaziv.gridy = 1;
                    pnlFields.add(tfNaziv, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                                  GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                  new Insets(0, 0, 5, 5), 0, 0));
                }
                {
                    dfKolicina = new PzDoubleField();
                    dfKolicina.addKeyListener(getSifraKeyListener());
                    // Stops focus leaving the quantity only for EL units where negative stock is
                    // ZABRANJEN. Example: available 2 and entered 3 give -1, so an error is shown,
                    // focus returns to the code and false is returned. With DOZVOLJEN the same
                    // shortfall only writes a warning to the message pane. No article, or a PDV
                    // tariff group code starting with U, passes at once.
                    dfKolicina.setInputVerifier(new InputVerifier() {

                        public boolean verify(JComponent component) {
                            if (art == null) {
                                return true;
                            }
                            if (art.getTarifnaGrupa("PDV").getOznTarGr().startsWith("U")) {
                                return true;
                            }
                            if (rj.getTip().equals("EL") && rj.getMinusKolicine().equals("ZABRANJEN")) {
                                if (stanjeArtikal.getRaspKolicina() - dfKolicina.getVal() < 0) {
                                    PzSwingUtility.showErrorMessage(PzDialogIzradaMaloprodajnogRacunaNew.this, "Nema dovoljno raspoložive količine!");
                                    tfSifraProizvoda.requestFocusInWindow();
                                    return false;
                                }
                            } else if (rj.getTip().equals("EL") &&
                                       rj.getMinusKolicine().equals("DOZVOLJEN") &&
                                       stanjeArtikal.getRaspKolicina() - dfKolicina.getVal() < 0) {
                                editorPane.setText("Artikal " + stanjeArtikal.getNaziv() +
                                                   " nema dovoljno raspoložive količine.");
                            }

                            return true;
                        }

                    });
                    dfKolicina.setColumns(8);
                    dfKolicina.addFocusListener(getFocusListener());
                    dfKolicina.setDecimalFormat(PzFormatFactory.getKolicinaFormat());

                    // Quantity defaults to one, so a scanned article can be added without typing a
                    // quantity.
                    dfKolicina.setVal(new Double(1));
                    // Reaching quantity straight from the code field runs dfKolicinaFocusGained,
                    // which in barcode mode may add the line immediately.
                    dfKolicina.addFocusListener(new FocusAdapter() {

                        public void focusGained(FocusEvent e) {
                            if (e.getOppositeComponent() == tfSifraProizvoda) {
                                dfKolicinaFocusGained();
                            }
                        }

                    });

                    GridBagConstraints gbc_dfKolicina = new GridBagConstraints();
                    gbc_dfKolicina.anchor = GridBagConstraints.NORTHWEST;
                    gbc_dfKolicina.insets = new Insets(0, 0, 0, 5);
                    gbc_dfKolicina.gridx = 2;
                    gbc_dfKolicina.gridy = 1;


                }
                {
                    // Price field. It is disabled without the price-change permission, and
                    // dfKolicinaFocusGained enables it temporarily when price or quantity is zero.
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
                    // Discount field. The constructor decides whether it stays enabled, and its
                    // value enters both the line amount and the duplicate-line lookup in
                    // dodajArtikal.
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
                    pnlFields.add(dfProcRabata, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                                                                       GridBagConstraints.WEST,
                                                                       GridBagConstraints.HORIZONTAL,
                                                                       new Insets(0, 0, 5, 5), 0, 0));
                }
                {
                    // Read-only line amount, recomputed by the shared focus listener whenever
                    // quantity, price or discount loses focus.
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
                    pnlFields.add(dfIznosStavke, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                                                                        GridBagConstraints.WEST,
                                                                        GridBagConstraints.HORIZONTAL,
                                                                        new Insets(0, 0, 5, 5), 0, 0));
                }
                {
                    // Focusable add button; its potvrdi command runs dodajArtikal.
                    btnDodaj = new PzButton();
                    btnDodaj.setActionCommand("potvrdi");
                    btnDodaj.addActionListener(this);
                    btnDodaj.setText("Dodaj");
                    btnDodaj.setIcon(new ImageIcon(PzDialogIzradaMaloprodajnogRacunaNew.class.getResource("/rs/evvinor/kasa/resource/img/check.png")));
                    GridBagConstraints gbc_btnDodaj = new GridBagConstraints();
                    gbc_btnDodaj.anchor = GridBagConstraints.WEST;
                    gbc_btnDodaj.gridx = 6;
                    gbc_btnDodaj.gridy = 1;
                    pnlFields.add(btnDodaj, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                                                                   GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                                   new Insets(0, 0, 5, 0), 0, 0));
                }
                {
                    // Read-only available quantity of the chosen article, shown under the quantity
                    // field.
                    dfRaspKol = new PzDoubleField();
                    dfRaspKol.setFocusable(false);
                    dfRaspKol.setEditable(false);
                    dfRaspKol.setColumns(8);
                    dfRaspKol.setDecimalFormat(PzFormatFactory.getKolicinaFormat());

                }

                {
                    // Read-only stock price, shown under the price field. It keeps the stock price
                    // even when dfCena holds a different one.
                    dfCenaStanje = new PzDoubleField();
                    dfCenaStanje.setEditable(false);
                    dfCenaStanje.setFocusable(false);
                    dfCenaStanje.setColumns(8);
                    dfCenaStanje.setDecimalFormat(PzFormatFactory.getProdCenaFormat());
                }
            }
        }
        {
            // HTML message pane registered with PzKasaUtil; the quantity verifier also writes its
            // shortage warning here.
            editorPane = new JEditorPane();
            editorPane.setEditorKit(new HTMLEditorKit());
            editorPane.setFont(new Font("SansSerif", Font.BOLD, 20));
            editorPane.setPreferredSize(new Dimension(100, 50));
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
            statusBar = new JXStatusBar();
            pnlContent.add(statusBar, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                             GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
                                                             0));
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
            // Row 1 holds the working date on the left and the receipt total on the right.
            pnlIznos = new PzPanel();
            pnlIznos.setOpaque(false);
            GridBagLayout pnlIznosLayout = new GridBagLayout();
            pnlContent.add(pnlIznos, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                            GridBagConstraints.BOTH,
                                                            new Insets(0, 0, 0, 0), 0, 0));
            pnlIznosLayout.rowWeights = new double[] { 0.1 };
            pnlIznosLayout.rowHeights = new int[] { 7 };
            pnlIznosLayout.columnWeights = new double[] { 0.1, 0.1, 0.0 };
            pnlIznosLayout.columnWidths = new int[] { 7, 7, 0 };
            pnlIznos.setLayout(pnlIznosLayout);
            pnlIznos.setBorder(BorderFactory.createEmptyBorder(2, 10, 5, 10));
            {
                // Read-only date filled from KASA_DATUM in shouldBeShown; createFiskalniRacun
                // takes its day for new receipts.
                dfDatum = new PzDateField();
                dfDatum.setFont(new Font("SansSerif", Font.BOLD, 14));
                dfDatum.setFocusable(false);
                dfDatum.setEditable(false);
                dfDatum.setColumns(8);
                pnlIznos.add(dfDatum, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                             GridBagConstraints.NONE,
                                                             new Insets(0, 0, 0, 5), 0, 0));
                {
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
                        // Receipt total. In this class only refreshIznos, shouldBeShown and
                        // resetDialogData write it.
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
        }
        // Runs once every component exists. It places quantity and price, installs the ctrl+alt+b
        // handler, and defers the first focus on the code field to the event queue.
        addKolicinaCenaFields();
        setShortcutListener(createShortcutListener());
        registerShortcuts(new String[] { "ctrl+alt+b" });
        SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    tfSifraProizvoda.requestFocusInWindow();
                }
            });
    }

    /**
     * Splits KASA_FOCUS on whitespace and places each field at its token index plus two. The
     * default "dfKolicina dfCena" puts quantity in column 2 and price in column 3, while "dfCena
     * dfKolicina" swaps them. A missing token gives index -1, hence column 1.
     */
    private void addKolicinaCenaFields() {
        String strFocus = PzParameter.getParameterValue("KASA_FOCUS", "dfKolicina dfCena");
        String[] strArr = strFocus.split("\\s+");
        kolicinaCenaOrder = Arrays.asList(strArr);

        // ako je ovako dfKolicina je na prvom, dfCena na drugom mestu
        // uvecavamo za dva jer kolone 0 i 1 zauzimaju sifra i naziv
        int kolicinax = kolicinaCenaOrder.indexOf("dfKolicina") + 2;
        int cenax = kolicinaCenaOrder.indexOf("dfCena") + 2;

        // dodajemo field i label za kolicinu
        pnlFields.add(dfKolicina, new GridBagConstraints(kolicinax, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                         GridBagConstraints.NONE,
                                                         new Insets(0, 0, 5, 5), 0, 0));
        // Each field gets its label in row 0 above it and its stock value in row 2 below it, all
        // in the same column.
        pnlFields.add(lblKolicina, new GridBagConstraints(kolicinax, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                          GridBagConstraints.NONE,
                                                          new Insets(0, 0, 5, 5), 0, 0));
        pnlFields.add(dfRaspKol, new GridBagConstraints(kolicinax, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                        GridBagConstraints.HORIZONTAL,
                                                        new Insets(0, 0, 0, 5), 0, 0));
        // dodajemo field i label za cenu
        pnlFields.add(dfCena, new GridBagConstraints(cenax, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                     GridBagConstraints.NONE,
                                                     new Insets(0, 0, 5, 5), 0, 0));
        pnlFields.add(lblCena, new GridBagConstraints(cenax, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                      GridBagConstraints.NONE,
                                                      new Insets(0, 0, 5, 5), 0, 0));
        pnlFields.add(dfCenaStanje, new GridBagConstraints(cenax, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                                                           GridBagConstraints.HORIZONTAL,
                                                           new Insets(0, 0, 0, 5), 0, 0));
    }

    /**
     * Runs when focus reaches quantity, price or discount from the code field. If price or
     * quantity rounds to zero, price is enabled so it can be typed. Otherwise, outside code mode,
     * the line is added at once in a separate EntityManager, so a scanned article with a stock
     * price is booked without pressing Enter. Errors roll back the transaction and are reported.
     */
    protected void dfKolicinaFocusGained() {
        if (BDConverter.getProdCena(dfCena.getVal()).equals(BDConverter.getProdCena(0.0)) ||
            BDConverter.getKolicina(dfKolicina.getVal()).equals(BDConverter.getKolicina(0.0))) {
            dfCena.setEnabled(true);
        } else {
            // Compares with the literal SIFRA, which equals KASA_NACIN_SIFRA.
            if (!nacin.equals("SIFRA")) {
                EntityManager em = PzEntityManagerFactory.getInstance().createEm();
                try {
                    this.dodajArtikal(em);
                } catch (Exception e1) {
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                    PzMysqlExceptionHandler.handle(e1);
                } finally {
                    em.close();
                }
            }
        }

    }


    /**
     * Shared by the code, quantity, price and discount fields. Ctrl+Delete deletes the selected
     * line from any of them. In the code field, any key other than Enter zeroes the price, so the
     * next article's stock price gets loaded.
     */
    private KeyListener getSifraKeyListener() {
        return new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if (e.isControlDown() && e.getKeyCode() == KeyEvent.VK_DELETE) {
                    brisiRed();
                } else if (e.getSource() == tfSifraProizvoda && e.getKeyCode() != KeyEvent.VK_ENTER) {
                    dfCena.setVal(new Double(0));
                }
            }
        };
    }

    /**
     * Receives the entity resolved for the code field. Only a Stanjeartikal is handled: it is kept
     * for later use and copied into the form.
     */
    public void setEntity(PzEntity entity, Component c) {
        if (entity instanceof Stanjeartikal) {
            stanjeArtikal = (Stanjeartikal)entity;
            setArtikalData(stanjeArtikal);
        }
    }

    /**
     * ctrl+alt+b toggles the session flag bez_kase. Turning it on needs confirmation (choice 0)
     * and paints the panel red. Turning it off needs no confirmation and paints it blue.
     */
    private PzShortcutListener createShortcutListener() {
        return new PzShortcutListener() {

            public void actionPerformed(PzShortcutEvent evt) {
                if (evt.getShortcut().equals("ctrl+alt+b")) {
                    // shouldBeShown puts FALSE here; a null value would fail when unboxed.
                    Boolean bezKase = (Boolean)getSession().getParameter("bez_kase");

                    if (!bezKase) {
                        int izbor = PzSwingUtility.daNeDijalog(PzDialogIzradaMaloprodajnogRacunaNew.this,
                                                               "Pokrenuli ste akciju za prelazak na režim bez fiskalnog štampača!\n"+
                                                               "Svaki račun koji izradite u ovom režimu neće proći kroz fiskalni štampač!\n"+
                                                               "Da li ste sigurni da želite da nastavite?", "Račun bez štampača",null,true);
                        if (izbor != 0) {
                            return;
                        }
                        getSession().putParameter("bez_kase", Boolean.TRUE);
                        pnlContent.setGradient(Color.WHITE, Color.RED, PzPanel.GRADIENT_WEST_EAST);

                        pnlContent.repaint();
                    } else {


                        getSession().putParameter("bez_kase", Boolean.FALSE);
                        pnlContent.setGradient(Color.WHITE, Color.BLUE, PzPanel.GRADIENT_WEST_EAST);
                        pnlContent.repaint();
                    }
                }
            }


        };
    }

    /**
     * Opens one EntityManager per button press and closes it in finally, even on early returns.
     * Any exception rolls back an active transaction and the table's pending change before it is
     * reported. The event source is cast to PzButton.
     */
    public void actionPerformed(ActionEvent e) {
        EntityManager em;
        em = PzEntityManagerFactory.getInstance().createEm();
        try {
            PzButton button = (PzButton)e.getSource();
            String actionCommand = button.getActionCommand();
            if (actionCommand.equals("potvrdi")) {
                dodajArtikal(em);
                return;
            } else if (actionCommand.equals("izmena")) {
                if (table.getSelectedEntity() != null) {
                    getSession().putParameter("kasa_table", table);
                    showDialog(IzmenaStavke.class);
                    refreshIznos();
                }
            } else if (actionCommand.equals("prekosifre")) {
                // Stores the chosen mode for this machine. resetDialogData then clears the form
                // and installs the matching entity checker.
                PzApplication.getApplication().getLocalMachineUserSettings().setProperty(KASA_NACIN, KASA_NACIN_SIFRA);
                nacin = KASA_NACIN_SIFRA;
                resetDialogData();
                return;
            } else if (actionCommand.equals("prekobarkoda")) {
                PzApplication.getApplication().getLocalMachineUserSettings().setProperty(KASA_NACIN, KASA_NACIN_BARKOD);
                nacin = KASA_NACIN_BARKOD;
                resetDialogData();
                return;
            } else if (actionCommand.equals("brisanjeSvega")) {
                if (table.getRowCount() != 0) {
                    int rez =
                        JOptionPane.showConfirmDialog(SwingUtilities.getRoot(this), "Da li ste sigurni?!", "Brisanje",
                                                      JOptionPane.YES_NO_OPTION);
                    if (rez != JOptionPane.YES_OPTION)
                        return;
                    em.getTransaction().begin();
                    // The receipt is reloaded in this EntityManager so that the changes made to it
                    // are committed with the transaction.
                    Fiskalniracun racZaBrisanje = em.find(Fiskalniracun.class, racun.getIdDok());
                    PzKasaUtil.setIznosRacuna(racZaBrisanje);
                    racZaBrisanje.setGotovina(racZaBrisanje.getIznos());
                    racZaBrisanje.setArhiviran((short)-1);
                    if (racZaBrisanje.getDokument() != null) {
                        racZaBrisanje.getDokument().setArhiviran((short)-1);
                    }
                    if (updateKolicine) {
                        // Lines are read from the dialog's racun. Each Stanje row is found by
                        // product code and the current unit, and rows that do not exist are
                        // skipped.
                        for (Proizvodfiskalniracun stavka : racun.getProizvodfiskalniracuns()) {
                            Stanje stanje =
                                em.find(Stanje.class, new StanjePK(stavka.getId().getSfrProizvod(), rj));
                            if (stanje != null) {
                                stanje.setAlocKolicina(stanje.getAlocKolicina() - stavka.getKolicina());
                            }
                        }
                    }
                    // The replacement receipt is saved in the same transaction, so after a failure
                    // neither the closed receipt nor the new one is committed.
                    createFiskalniRacun(em);
                    em.getTransaction().commit();
                    refreshDataTable();
                    emptyFields(true);
                    refreshIznos();
                    tfSifraProizvoda.requestFocus();
                }
            } else {
                if (actionCommand.equals("brisanje")) {
                    brisiRed();
                    return;
                } else if (actionCommand.equals("ArhivaStampa")) {

                    if (racun.getProizvodfiskalniracuns().size() == 0) {
                        PzSwingUtility.showInformationMessage(this, "Izdavanje računa nije moguće jer nema podataka.");
                        return;

                    }
                    getSession().putParameter("racun", racun);
                    getSession().putParameter("parameter", "izradaRacuna");
                    getSession().putParameter("updateKolicine", updateKolicine);
                    showDialog(ArhiviranjeNew.class);
                    return;
                } else if (actionCommand.equals("nefiskal")) {
                    if (racun.getProizvodfiskalniracuns().size() == 0) {
                        PzSwingUtility.showInformationMessage(this, "Štampanje predračuna nije dozvoljeno jer isti nema stavke");
                        return;
                    }
                    PzKasaUtil.stampajRacun(racun, true, null);
                    return;
                }


                else if(actionCommand.equals("uzmiprofakturu")){
                	komitent = IzborKomitenta.getKomitent(this);
                	if (komitent != null){
                		getSession().putParameter("komitent", komitent);
                		getSession().putParameter("racun", racun);
                		showDialog(UzmiDokument.class);
                        refreshDataTable();
                        refreshIznos();
                	}
                }


            }
        } catch (Exception e1) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            table.rollBack();
            PzMysqlExceptionHandler.handle(this, e1);
            return;
        } finally {
            em.close();
        }
    }

    /**
     * Adds the entered line. The caller supplies the EntityManager and handles exceptions,
     * including rolling back the table. A failed validation returns before any transaction starts.
     */
    private void dodajArtikal(EntityManager em) {
        if (!validateForm(true)) {
            return;
        }
		// For units with pTip L, any match from racun.getProizvod for this product code, receipt
		// id, price and discount stops the addition with an error. Other units go on and add a
		// separate line.
		Proizvodfiskalniracun proizvod = racun.getProizvod(artikal.getId().getSfrProizvod(), racun.getIdDok(),
				dfCena.getVal(), dfProcRabata.getVal());

		if ("L".equals(rj.getpTip())) {
			if (proizvod != null) {
				PzSwingUtility.showErrorMessage(null, "Proizvod već postoji ali sa drugom cenom ili rabatom!");
				tfSifraProizvoda.requestFocusInWindow();
				return;
			}
		}

        em.getTransaction().begin();
        Stanje stanje = null;

        // Allocation is raised unless updateKolicine is off or the entered code starts with U. A
        // missing Stanje row is created for this product and unit. Example: an allocation of 5 and
        // a quantity of 2 give 7.
        if (!tfSifraProizvoda.getVal().startsWith("U") && updateKolicine) {
            stanje = em.find(Stanje.class, new StanjePK(artikal.getId().getSfrProizvod(), rj));
            if (stanje == null) {
                stanje = new Stanje();
                stanje.setId(new StanjePK(artikal.getId().getSfrProizvod(), rj));
                stanje.setAlocKolicina(stanje.getAlocKolicina() + dfKolicina.getVal());
                stanje.setArtikal(art);
                em.persist(stanje);
            } else {
                stanje.setAlocKolicina(stanje.getAlocKolicina() + dfKolicina.getVal());
            }
        }

        // The new line starts from the Proizvod with this product code. It takes quantity, name,
        // price and discount from the form, and description, unit and supplier code from
        // stanjeArtikal.
        proizvod = new Proizvodfiskalniracun();
        Proizvod proizvodArtikla = em.find(Proizvod.class, artikal.getId().getSfrProizvod());
        proizvod.init(racun, proizvodArtikla);
        proizvod.setKolicina(dfKolicina.getVal());

        proizvod.setBliziOpis(stanjeArtikal != null ? stanjeArtikal.getBliziOpis() : "");
        proizvod.setJm(stanjeArtikal != null ? stanjeArtikal.getJedMere() : "");
        proizvod.setNaziv(tfNaziv.getVal());
        proizvod.setProcRabata(dfProcRabata.getVal());
        proizvod.setCena(dfCena.getVal());
        proizvod.setDobSifra(stanjeArtikal.getDobSifra());
        table.insert(proizvod, em);

        // The database commit comes before table.commitInsert, so the table confirms only a saved
        // line. The form is then cleared for the next scan.
        em.getTransaction().commit();
        table.commitInsert();
        emptyFields(true);
        refreshIznos();
        tfSifraProizvoda.requestFocusInWindow();
    }


    /**
     * Returns false while code, quantity or price is empty or zero, and later moves focus to the
     * first of them that is missing, checked in that order. Otherwise the result is the quantity
     * format check, which shows an error and focuses quantity when it fails.
     */
    private boolean validateForm(boolean check) {
        Boolean res = false;

        if (tfSifraProizvoda.getText().equals("") ||
            dfKolicina.getVal().doubleValue() == 0 ||
            dfCena.getVal().doubleValue() == 0) {
            SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            if (tfSifraProizvoda.getText().equals("")) {
                                tfSifraProizvoda.requestFocusInWindow();
                            } else if (dfKolicina.getVal().doubleValue() == 0) {
                                dfKolicina.requestFocusInWindow();
                            } else if (dfCena.getVal().doubleValue() == 0) {
                                dfCena.requestFocusInWindow();
                            }
                        }

                    });
        } else {
            if (!isKolicinaValid()) {
                PzSwingUtility.showErrorMessage(this,
                                                "Greska. Format kolicine nije validan! Dozvoljeni formati su : #####, #.###, ##.##, ###.#");
                dfKolicina.requestFocusInWindow();
            } else {
                res = true;
            }
        }
        return res;
    }

    /**
     * Checks the length of the quantity's text form. Whole values must be under seven characters,
     * so 1234, written as 1234.0, passes. Fractional values must be under six, so 1.234 passes and
     * 12.3456 does not.
     */
    private boolean isKolicinaValid() {
        if (dfKolicina.getVal().doubleValue() % 1 == 0) {
            if (dfKolicina.getVal().toString().length() < 7) {
                return true;
            } else {
                return false;
            }
        } else {
            if (dfKolicina.getVal().toString().length() < 6) {
                return true;
            } else {
                return false;
            }

        }
    }

    /**
     * Deletes the selected line after confirmation, in its own transaction, releasing its
     * allocated quantity first when updateKolicine is set. The removal is committed to the
     * database before table.commitRemove, and the total is refreshed afterwards.
     */
    private void brisiRed() {
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {

            if (table.getSelectedEntity() == null)
                return;
            int rez =
                JOptionPane.showConfirmDialog(SwingUtilities.getRoot(this), "Da li ste sigurni?!", "Brisanje",
                                              JOptionPane.YES_NO_OPTION);
            if (rez != JOptionPane.YES_OPTION)
                return;
            em.getTransaction().begin();
            Proizvodfiskalniracun proizvod = (Proizvodfiskalniracun)table.getSelectedEntity();
            if (updateKolicine) {
                Stanje stanje =
                    em.find(Stanje.class, new StanjePK(proizvod.getId().getSfrProizvod(), rj));
                if (stanje != null) {
                    stanje.setAlocKolicina(stanje.getAlocKolicina() - proizvod.getKolicina());
                }
            }
            table.removeSelectedEntity(false, em);
            em.getTransaction().commit();
            table.commitRemove();
            refreshIznos();
        } catch (Exception e1) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            PzMysqlExceptionHandler.handle(this, e1);
            return;
        } finally {
            em.close();
        }
    }

    /**
     * Clears the form and the total and sets quantity back to one. It also forgets the Artikal, so
     * the quantity verifier passes, and installs the entity checker for the current mode.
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
        setDependentEntityChecker();
    }


    /**
     * Decides whether the dialog opens. It returns false when no unit is picked, when the shift is
     * 0, or when saving a new receipt fails. Otherwise it sets the unit-dependent state, resumes
     * or creates the open receipt, fills the table and resets bez_kase.
     */
    public boolean shouldBeShown() {
        pnlContent.setPaintGradient(true);
        pnlContent.setGradient(KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
        this.getSession().putParameter("gradient", KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);

        // The unit picker is given the single filter character E, and the chosen unit is shared in
        // the session under kasa_rj.
        rj = PzDialogRJ.getRJ(this, new Character[] { 'E' });
        if (rj != null) {
            this.getSession().putParameter("kasa_rj", rj);
            // Article lookups use the unit's reference unit when it has one, otherwise the unit
            // itself.
            if (rj.getRefRadnajedinica() != null) {
                tfSifraProizvoda.setParamToPass(rj.getRefRadnajedinica());
            } else {
                tfSifraProizvoda.setParamToPass(rj);
            }
            setDependentEntityChecker();
            // pTip L, or any value other than V, turns stock updates on. V turns them on only when
            // KOLICINE_U_VRED_PROD is true, and that parameter defaults to false.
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
            setTitle("Izrada maloprodajnog računa iz: " + rj.getPunNaziv());
            // The shift comes from the runtime store when it is set there, otherwise from
            // IzborSmene; a shift of 0 keeps the dialog closed.
            Integer smenaValue = (Integer)PzApplication.getApplication().getSession().getRuntimeStore().get("KASA_SMENA");
            int smena = 0;

            if (smenaValue != null) {
                smena = smenaValue.intValue();
            } else {
                smena = IzborSmene.getSmena(rj, this);

            }

            if (smena == 0) {
                return false;
            }
            // The date has to be set before createFiskalniRacun, which takes its day from dfDatum.
            dfDatum.setVal(PzApplication.getApplication().getSession().getRuntimeStore().get("KASA_DATUM"));
            first = false;
            // An open receipt of this user and unit is resumed. Otherwise a new one is saved in
            // its own transaction, and a failure keeps the dialog from opening.
            if (getFiskalniRacun() == false) {
                EntityManager em;
                em = PzEntityManagerFactory.getInstance().createEm();
                em.getTransaction().begin();
                try {
                    createFiskalniRacun(em);
                    em.getTransaction().commit();
                } catch (Exception e1) {
                    if (em.getTransaction().isActive()) {
                        em.getTransaction().rollback();
                    }
                    PzMysqlExceptionHandler.handle(this, e1);
                    return false;
                } finally {
                    em.close();
                }
            } else {
                // A resumed receipt shows its stored total at once.
                dfUkupno.setVal(racun.getIznosRacuna());
            }

            // Lines are shown and the first one is selected, so the display and the UP/DOWN
            // bindings start from a row.
            refreshDataTable();
            if (table.getDataSize() != 0) {
                table.setRowSelectionInterval(0, 0);
            }

            // Each successful opening starts with bez_kase off, which the ctrl+alt+b handler
            // unboxes.
            getSession().putParameter("bez_kase", Boolean.FALSE);
            return true;
        }
        return false;
    }

    /**
     * Barcode mode gets an inline checker that handles the parser's T and C barcodes, while code
     * mode uses PzStanjeartikalChecker for the current unit. The code field's label follows the
     * mode.
     */
    void setDependentEntityChecker() {
        if (!nacin.equals(KASA_NACIN_SIFRA)) {
            lblSifra.setText("Bar kod:");
            tfSifraProizvoda.setEntityChecker(new PzEntityChecker() {
                public PzEntity getEntity() {
                    try {
                        Stanjeartikal stanjeArtikal = null;
                        // For a T barcode, value 1 replaces the field text and value 2 becomes the
                        // quantity; the article is then looked up below by the new text.
                        if (barcodeParser.isTBarkod(tfSifraProizvoda.getText())) {
                            String sfr = tfSifraProizvoda.getText();
                            tfSifraProizvoda.setText((String)barcodeParser.getTValue(sfr, 1));
                            dfKolicina.setVal(barcodeParser.getTValue(sfr, 2));
                        } else if (barcodeParser.isCBarkod(tfSifraProizvoda.getText())) {
                            String sfr = tfSifraProizvoda.getText();
                            tfSifraProizvoda.setText((String)barcodeParser.getCValue(sfr, 1));
                            stanjeArtikal = findStanjeartikalByBarKod(tfSifraProizvoda.getVal());
                            stanjeArtikal.setProdCena((Double)barcodeParser.getCValue(sfr, 3));
                        }
                        if (stanjeArtikal == null) {
                            stanjeArtikal = findStanjeartikalByBarKod(tfSifraProizvoda.getVal());
                        }
                        return stanjeArtikal;
                    } catch (ArrayIndexOutOfBoundsException e) {
                        return null;
                    } catch (Exception e) {
                        PzMysqlExceptionHandler.handle(PzDialogIzradaMaloprodajnogRacunaNew.this, e);
                        return null;
                    }
                }
            });
        } else {
            lblSifra.setText("Šifra:");
            tfSifraProizvoda.setEntityChecker(new PzStanjeartikalChecker(tfSifraProizvoda, rj));
        }
    }

    /**
     * Vraca prvi Stanjeartikal sa datim bar kodom u tekucoj radnoj jedinici.
     */
    private Stanjeartikal findStanjeartikalByBarKod(String barKod) {
        // Uses its own short-lived EntityManager. An empty result makes get(0) throw, and the
        // exception reaches the caller's catch blocks.
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            Query q = em.createQuery("SELECT a FROM Stanjeartikal a WHERE a.barKod=:barKod AND a.id.oznRj=:oznRj");
            q.setParameter("barKod", barKod);
            q.setParameter("oznRj", rj.getId().getOznRj());
            return (Stanjeartikal)q.getResultList().get(0);
        } finally {
            em.close();
        }
    }

    /**
     * Returns whether an unarchived receipt (arhiviran 0) exists for the unit and logged-in user,
     * and if so makes it racun. A query error is reported and gives false, which makes
     * shouldBeShown create a new receipt.
     */
    public Boolean getFiskalniRacun() {
        Boolean res = false;
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            Query q = null;
            q =
                    em.createQuery("SELECT f FROM Fiskalniracun f where f.arhiviran=0 and f.radnajedinica=:rj and f.pzuser=:user");
            q.setParameter("rj", rj);
            q.setParameter("user", PzApplication.getApplication().getSession().getLoggedUser());
            if (q.getResultList().size() != 0) {
                // When several open receipts exist, only the first returned is used.
                racun = (Fiskalniracun)q.getResultList().get(0);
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
     * Finds this user's receipts in the unit with arhiviran 2 and lets the user pick some from a
     * table of number, time and amount. The picked ones are printed and archived in one
     * transaction, with updateKolicine passed on.
     */
    private void getNeodstampani() {
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            em.getTransaction().begin();
            Query q = null;
            q =
                    em.createQuery("SELECT f FROM Fiskalniracun f where f.arhiviran=2 and f.radnajedinica=:rj and f.pzuser=:user");
            q.setParameter("rj", rj);
            q.setParameter("user", PzApplication.getApplication().getSession().getLoggedUser());
            List<Fiskalniracun> racuni = q.getResultList();
            if (racuni.size() != 0) {
                PzEntityFilter filter = new PzEntityFilter() {

                    public Object[] getValues(PzEntity entity) {
                        Fiskalniracun fr = (Fiskalniracun)entity;
                        return new Object[] { fr.getOznDokumenta(), fr.getVreme(), fr.getIznos() };
                    }

                    public String[] getColumnNames() {
                        return new String[] { "Broj računa", "Vreme", "Iznos" };
                    }
                };
                List<PzEntity> rzs =
                    PzGenericTableDialog.showDialog(this, Fiskalniracun.class, racuni, "Neodstampani računi",
                                                    "Postoje neodštampani računi. Selektujte one koje želite da odštampate.",
                                                    0, filter);
                // A cancelled or empty selection still reaches the commit, with nothing printed.
                if (rzs != null && rzs.size() > 0) {
                    for (PzEntity en : rzs) {
                        PzKasaUtil.stampajRacun((Fiskalniracun)en, false, null, em);
                        PzKasaUtil.arhivirajRacun((Fiskalniracun)en, em, updateKolicine, false);
                    }
                }
                em.getTransaction().commit();
            }


        } catch (Exception e1) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            PzMysqlExceptionHandler.handle(this, e1);
            return;
        } finally {
            em.close();
        }
    }

    /**
     * Starts a new empty receipt and saves it through PzDokumentManager inside the caller's
     * transaction; the caller commits. The day comes from dfDatum and the time from the clock, so
     * a current time of 14:05:30.250 gives 14:05:30.000 on the working date.
     */
    public void createFiskalniRacun(EntityManager em) throws Exception {
        racun = new Fiskalniracun();
        Calendar cal = Calendar.getInstance();
        int sat = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        cal.setTime(dfDatum.getVal());
        cal.set(Calendar.HOUR_OF_DAY, sat);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        cal.set(Calendar.MILLISECOND, 0);
        Timestamp datum = new Timestamp(cal.getTimeInMillis());
        racun.setVreme(datum);
        racun.setRadnajedinica(rj);
        racun.setTaksafiskalniracuns(new ArrayList<>());
        racun.setCekovi(new BigDecimal(0));
        racun.setKartice(new BigDecimal(0));
        // arhiviran 0 marks the receipt as open, which is what getFiskalniRacun looks for the next
        // time the dialog opens.
        racun.setArhiviran((short)0);
        racun.setStorno(0);
        racun.setIznos(new BigDecimal(0));
        racun.setPzuser(PzApplication.getApplication().getSession().getLoggedUser());
        racun.setProizvodfiskalniracuns(new ArrayList<>());
        PzDokumentManager.getInstance().snimiDokument(racun, true, null, em);
    }

    /**
     * Needs calling again after racun changes or is replaced, so the table shows the current
     * lines.
     */
    public void refreshDataTable() {
        table.setData((List)racun.getProizvodfiskalniracuns(), Proizvodfiskalniracun.class);
    }

    /**
     * Resets the entry fields for the next line; with all true it also clears the code and the
     * line amount. Price is disabled again without permission because dfKolicinaFocusGained may
     * have enabled it.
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
            dfIznosStavke.setVal(0d);
        }
        if (PzApplication.getApplication().getSession().getLoggedUser().getDozvola("POSEBNA DOZVOLA",
                                                                                   "FAKTURA_PROMENA_CENE") == null) {
            dfCena.setEnabled(false);
        }
    }

    /**
     * The total is read on the event queue, after the events already queued there.
     */
    public void refreshIznos() {
        SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        dfUkupno.setVal(racun.getIznosRacuna());
                    }

                });
    }

    /**
     * insertuje podatke iz pomocne tabele (stanje artikal) na formu
     */
    private boolean setArtikalData(Stanjeartikal stanjeArtikal) {
        // Remembers the article and loads its Artikal for the quantity verifier.
        this.artikal = stanjeArtikal;
        this.art = (Artikal)PzEntityManager.findEntity(Artikal.class, stanjeArtikal.getId().getSfrProizvod());
        // Code mode shows the product code. Barcode mode shows the barcode and rejects an article
        // without one, returning false after artikal and art are already set.
        if (nacin.equals("SIFRA")) {
            tfSifraProizvoda.setVal(stanjeArtikal.getId().getSfrProizvod());
        } else {
            if (stanjeArtikal.getBarKod() == null || "".equals(stanjeArtikal.getBarKod())) {
                PzSwingUtility.showErrorMessage(this,
                                                "Izabrani artikal nema bar kod. Da biste mogli da ga koristite \n" +
                                                "morate da promenite način unosa preko šifre (F11).");
                return false;
            }
            tfSifraProizvoda.setVal(stanjeArtikal.getBarKod());
        }
        dfRaspKol.setVal(stanjeArtikal.getRaspKolicina());
        dfRaspKol.setVal(stanjeArtikal.getRaspKolicina());
        // The stock price goes into the price field only when that field is zero. A price already
        // present, such as a typed one, is kept, while the stock price is still shown below the
        // field.
        if (dfCena.getVal().equals(new Double(0))) {
            dfCena.setVal(stanjeArtikal.getProdCena());
        }
        dfCenaStanje.setVal(stanjeArtikal.getProdCena());
        tfNaziv.setVal(stanjeArtikal.getNaziv());

        // Focus goes to whichever of quantity and price comes first in KASA_FOCUS.
        if (kolicinaCenaOrder.indexOf("dfKolicina") < kolicinaCenaOrder.indexOf("dfCena")) {
            dfKolicina.requestFocusInWindow();
        } else {
            dfCena.requestFocusInWindow();
        }


        return true;
    }

    private FocusListener getFocusListener() {
        return new FocusAdapter() {
            public void focusLost(FocusEvent e) {
                // The line amount is quantity times price, minus a per-unit discount times
                // quantity. With a converted rate of 0.1, quantity 2 and price 150 give 300 − (15
                // × 2) = 270. Each part is rounded by BDConverter before the subtraction.
                BigDecimal iznos =
                    BDConverter.getIznos(dfKolicina.getVal().doubleValue() * dfCena.getVal().doubleValue());
                BigDecimal procRabata = BDConverter.getProcRabata100(dfProcRabata.getVal());
                BigDecimal rabat =
                    BDConverter.getIznos(BDConverter.getProdCena(dfCena.getVal().doubleValue() *
                                                                 procRabata.doubleValue()).doubleValue() *
                                         dfKolicina.getVal().doubleValue());
                dfIznosStavke.setVal(iznos.subtract(rabat));
            }

            @Override
            public void focusGained(FocusEvent e) {
                // dfKolicina has its own listener for this
                if (e.getOppositeComponent() == tfSifraProizvoda && e.getComponent() != dfKolicina) {
                    dfKolicinaFocusGained();
                }
            }
        };
    }


    /**
     * Builds the entry order: code, then quantity and price in KASA_FOCUS order, then discount,
     * keeping only editable and enabled fields. The last of these adds the line on Enter; with
     * price and discount disabled, that is the quantity field. Focus traversal and the
     * configurable shortcuts are limited to these fields.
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
        for (PzFieldImpl f : fields) {
            // Enabled state is read only now, so a field enabled later, such as price in
            // dfKolicinaFocusGained, stays outside this order.
            if (f.isEditable() && f.isEnabled()) {
                last = f;
                enabledFields.add(f);
            }
        }
        if (last != null) {
            last.addKeyListener(createEnterKeyListener());
        }
        Component[] flds = new Component[enabledFields.size()];
        for (int i = 0; i < flds.length; i++) {
            flds[i] = (Component)enabledFields.get(i);
        }
        pnlFields.setFocusTraversalPolicyProvider(true);
        // Focus moves only among the collected fields, in list order.
        pnlFields.setFocusTraversalPolicy(new FocusTraversalOnArray(flds));

        setKeyStroke(enabledFields);
    }

    /**
     * Enter adds the line using a fresh EntityManager. A failure rolls back the transaction and
     * the table's pending insert before it is reported.
     */
    private KeyListener createEnterKeyListener() {
        return new KeyAdapter() {

            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    EntityManager em = PzEntityManagerFactory.getInstance().createEm();
                    try {
                        dodajArtikal(em);
                    } catch (Exception e1) {
                        if (em.getTransaction().isActive()) {
                            em.getTransaction().rollback();
                        }
                        table.rollBack();
                        PzMysqlExceptionHandler.handle(PzDialogIzradaMaloprodajnogRacunaNew.this, e1);
                    } finally {
                        em.close();
                    }
                }
            }
        };
    }

    /**
     * Tells whether this unit adjusts stock allocations.
     */
    public boolean isUpdateKolicine() {
        return updateKolicine;
    }

    /**
     * Reads each button's shortcut from parameters, falling back to the built-in default, and
     * updates the button's shortcut and label. The same key is bound on the entry fields so it
     * works while typing. The EntityManager here serves only these parameter reads.
     */
    private void setKeyStroke(List<PzFieldImpl> fields) {
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        String shortCut = PzParameter.getParameterValue("KASA_btnIzmena", "F3", em);
        btnIzmena.setShortcut(shortCut);
        btnIzmena.setText("Ažuriranje reda|"+shortCut);
        setShortcut(fields, shortCut, new AbstractAction() {

                    public void actionPerformed(ActionEvent arg0) {
                        btnIzmena.doClick();
                    }

                });

        shortCut = PzParameter.getParameterValue("KASA_btnBrisanje", "CTRL+DEL", em);
        btnBrisanje.setShortcut(shortCut);
        btnBrisanje.setText("Brisanje reda|"+shortCut);
        setShortcut(fields, shortCut, new AbstractAction() {

                    public void actionPerformed(ActionEvent e) {
                        btnBrisanje.doClick();
                    }

                });

        shortCut = PzParameter.getParameterValue("KASA_btnBrisanjeSvega", "CTRL+Q", em);
        btnBrisanjeSvega.setShortcut(shortCut);
        btnBrisanjeSvega.setText("Brisanje svega|"+shortCut);
        setShortcut(fields, shortCut, new AbstractAction() {

                    public void actionPerformed(ActionEvent e) {
                        btnBrisanjeSvega.doClick();
                    }

                });

        shortCut = PzParameter.getParameterValue("KASA_btnArhiva", "CTRL+W", em);
        btnArhiva.setShortcut(shortCut);
        btnArhiva.setText("Izdaj račun|"+shortCut);
        setShortcut(fields, shortCut, new AbstractAction() {

                    public void actionPerformed(ActionEvent e) {
                        btnArhiva.doClick();
                    }

                });

        shortCut = PzParameter.getParameterValue("KASA_btnPredracun", "CTRL+P", em);
        btnPredracun.setShortcut(shortCut);
        btnPredracun.setText("Predračun|"+shortCut);
        setShortcut(fields, shortCut, new AbstractAction() {

                    public void actionPerformed(ActionEvent e) {
                        btnPredracun.doClick();
                    }

                });
        em.close();

        // UP and DOWN move the table selection one row and stop at the first and last rows; DOWN
        // with no selection selects row 0.
        setShortcut(fields, "UP", new AbstractAction() {

                    public void actionPerformed(ActionEvent e) {
                        if (table.getRowCount() > 0 && table.getSelectedRow() != 0) {
                            table.setRowSelectionInterval(table.getSelectedRow() - 1,
                                                          table.getSelectedRow() - 1);
                        }
                    }

                });

        setShortcut(fields, "DOWN", new AbstractAction() {

                    public void actionPerformed(ActionEvent e) {
                        if (table.getRowCount() > 0 && table.getSelectedRow() != table.getRowCount() - 1) {
                            table.setRowSelectionInterval(table.getSelectedRow() + 1,
                                                          table.getSelectedRow() + 1);
                        }
                    }

                });
    }

    /**
     * Turns a shortcut such as CTRL+Q into the KeyStroke text "control Q". Modifiers become
     * lowercase, with ctrl renamed to control; backspace becomes BACK_SPACE; other keys are
     * uppercased; tokens are joined by single spaces. The original string names the binding in the
     * field maps.
     */
    public void setShortcut(List<PzFieldImpl> fields, String keys, Action action) {

        String[] key = keys.split("\\+");
        String keyStrokeStr = "";
        String separator = " ";
        for (int i = 0; i < key.length; i++) {
            if (i == key.length - 1) {
                separator = "";
            }
            if (key[i].equalsIgnoreCase("alt") || key[i].equalsIgnoreCase("ctrl") ||
                key[i].equalsIgnoreCase("shift")) {
                if (key[i].equalsIgnoreCase("ctrl")) {
                    key[i] = "control";
                }
                key[i] = key[i].toLowerCase();
            } else if (key[i].equalsIgnoreCase("backspace")) {
                key[i] = "BACK_SPACE";
            } else {
                key[i] = key[i].toUpperCase();
            }
            // Example: ctrl+alt+b becomes "control alt B", with no space after the last token.
            key[i] = key[i] + separator;
            keyStrokeStr += key[i];
        }


        for (PzFieldImpl field : fields) {
            InputMap map = field.getInputMap(JComponent.WHEN_FOCUSED);
            KeyStroke stroke = KeyStroke.getKeyStroke(keyStrokeStr);
            // Using keys as the binding name means a later call with the same shortcut replaces
            // the earlier action on that field.
            map.put(stroke, keys);
            field.getActionMap().put(keys, action);
        }
    }
}
