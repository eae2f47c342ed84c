/*
 * A payment dialog for a retail bill: the user splits the total across cash, card, cheque,
 * transfer, voucher, instant and other payments, and the dialog shows cash, received amount and
 * change. The session value "parameter" picks one of three modes, and the session value "racun"
 * supplies the document. In the invoice mode it prints a fiscal receipt for an invoice. In the
 * storno mode it hands the filled-in bill back through the session. Otherwise it archives the
 * bill, updates stock, prints it, and then refreshes the parent dialog. The key listeners keep the
 * derived fields current, and the confirm button drives all database work through one entity
 * manager per click.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.eclipse.persistence.indirection.IndirectList;
import org.jdesktop.application.Application;
import org.jdesktop.application.ResourceMap;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.core.log.PzLogger;
import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzEntityManagerFactory;
import rs.evvinor.db.PzEntityUtil;
import rs.evvinor.db.PzUslugaDokument;
import rs.evvinor.db.entity.Artikal;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Artikalfakturaparameter;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Nivelacija;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.msg.device.cashregister.exceptions.CRException;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.util.PzGradient;
import rs.evvinor.swing.util.PzSwingUtility;
import rs.evvinor.util.PzDateUtility;

public class Arhiviranje extends PzDialog {

    /**
     * Value of the session "parameter" that selects printing a fiscal receipt from an invoice held
     * in f instead of a bill in racun.
     */
    private static final String FISKALNI_PREKO_FAKTURE = "fiskalniPrekoFakture";
    /**
     * Value of "parameter" for the storno mode; in this mode the dialog only validates and fills
     * the bill and stores nothing itself.
     */
    private static final String STORNO_RACUNA = "storno";
    /**
     * Value of "parameter" for the normal mode; after archiving, only this mode prints the cash
     * receipt and updates the parent dialog.
     */
    private static final String IZRADA_RACUNA = "izradaRacuna";
    private static final long serialVersionUID = 4634561238599267310L;
    private PzPanel pnlGlavni;
    private PzPanel pnlFields;
    private PzDoubleField dfGotovina;
    private JLabel lbGotovina;
    private PzDoubleField dfCek;
    private JLabel lbCek;
    private PzDoubleField dfPlatnaKartica;
    private JLabel lbPlatnaKartica;
    private PzDoubleField dfIznosRacuna;
    private JLabel lblVirman;
    private JLabel lblOstalo;
    private JLabel lblInstant;
    private JLabel lblVaucer;
    private PzDoubleField dfOstalo;
    private PzDoubleField dfInstant;
    private PzDoubleField dfVaucer;
    private PzDoubleField dfVirman;
    private PzDoubleField dfKusur;
    private JLabel lbKusur;
    private PzDoubleField dfPrimljeno;
    private JLabel lbPrimljeno;
    private JLabel lbIznosRacuna;
    private PzButton btnPotvrdi;
    private Fiskalniracun racun;
    private Faktura f;
    private final boolean showReport = false;
    public Double gotovina = 0.0;
    public Double cekovi = 0.0;
    private JCheckBox cbSaNivelacijom;
    private JPanel jPanel1;
    private JCheckBox cbGotovinski;
    private PzPanelHeader header;
    public Double kartice = 0.0;
    /**
     * Passed as the archive flag to PzDokumentManager.arhivirajDokument for every price level
     * adjustment this dialog archives.
     */
    private final boolean arhiviraj = true;
    private Nivelacija nivelacija;
    /**
     * Read while the fields are initialised, so it is set before the constructor body runs; the
     * mode must already be in the session, because the constructor calls equals on it.
     */
    private final String parameter = (String)getSession().getParameter("parameter");
    private HashMap<String, Object> stateMap;
    /**
     * Set after a bill is archived and printed, so a second click on confirm does not archive it
     * again. This matters when the dialog stays open, for example after the cash receipt step
     * returns with an empty fiscal number.
     */
    private boolean racunArhiviran = false;
    /**
     * Makes sure invoice prices get VAT added only once per dialog, even if confirm is pressed
     * again after a failed print; without it a price of 100 at 20% would become 120 and then 144.
     */
    private boolean cenePrebacene = false;

    public Arhiviranje(PzDialog dialog) {
        super(dialog);
        initGUI();
        // The fields must exist before amounts are set, so initGUI runs first; each mode starts
        // with the full amount as both cash and received, so the change starts at zero.
        if (parameter.equals(FISKALNI_PREKO_FAKTURE)) {
            f = (Faktura)getSession().getParameter("racun");
            dfIznosRacuna.setVal(f.getIznosDokumenta());
            dfGotovina.setVal(f.getIznosDokumenta());
            dfPrimljeno.setVal(f.getIznosDokumenta());
            // The cash receipt option is only acted on in the normal mode, so it is disabled in
            // the invoice and storno modes.
            cbGotovinski.setEnabled(false);
        } else if (parameter.equals(STORNO_RACUNA)) {
            racun = (Fiskalniracun)getSession().getParameter("racun");
            // Clears the session slot so the caller finds a bill there again only after confirm
            // puts back the filled-in one.
            getSession().putParameter("racun", null);
            dfIznosRacuna.setVal(racun.getIznosRacuna());
            dfGotovina.setVal(racun.getIznosRacuna());
            dfPrimljeno.setVal(racun.getIznosRacuna());
            cbGotovinski.setEnabled(false);
        } else {
            racun = (Fiskalniracun)getSession().getParameter("racun");
            dfIznosRacuna.setVal(racun.getIznosRacuna());
            dfGotovina.setVal(racun.getIznosRacuna());
            dfPrimljeno.setVal(racun.getIznosRacuna());
        }

        // restState needs racun or f, so it has to run after the mode branch has set one of them.
        paintPanel();
        restState();
        setFirstComponentInFocus(dfPrimljeno);
    }

    /**
     * Dodeljuje grafik na glavnom panelu.
     */
    private void paintPanel() {
        pnlGlavni.setPaintGradient(true);
        // A gradient placed in the session overrides the default, so every dialog in the session
        // can share one look.
        if (getSession().getParameter("gradient") != null) {
            pnlGlavni.setGradient((PzGradient)getSession().getParameter("gradient"));
        } else {
            pnlGlavni.setGradient(PzGradient.DEFAULT_GRADIENT);
        }
    }

    /**
     * Builds the dialog: a header, the payment field grid and the confirm button, stacked in three
     * rows of the main panel, with all field texts and fonts for unnamed labels filled in by
     * resource injection at the end.
     */
    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();

            this.getContentPane().setLayout(thisLayout);
            setTitle("ARHIVIRANJE");
            {
                pnlGlavni = new PzPanel();
                GridBagLayout pnlGlavniLayout = new GridBagLayout();
                this.getContentPane().add(pnlGlavni, BorderLayout.CENTER);
                pnlGlavniLayout.rowWeights = new double[]{0.0, 0.1, 0.0};
                pnlGlavniLayout.rowHeights = new int[]{23, 80, 7};
                pnlGlavniLayout.columnWeights = new double[]{0.1};
                pnlGlavniLayout.columnWidths = new int[]{32};
                pnlGlavni.setLayout(pnlGlavniLayout);
                pnlGlavni.setPreferredSize(new java.awt.Dimension(415, 462));
                {
                    pnlFields = new PzPanel();
                    GridBagLayout pnlFieldsLayout = new GridBagLayout();
                    pnlFieldsLayout.columnWeights = new double[]{0.0, 0.1, 0.0};
                    pnlFieldsLayout.columnWidths = new int[]{145, 7, 0};
                    // Rows of the field grid, top to bottom: bill amount, other, instant, voucher,
                    // transfer, cards, cheque, cash, received, change, the price level option and
                    // the cash receipt option.
                    pnlFieldsLayout.rowWeights = new double[]{0.0, 0.1, 0.1, 0.1, 0.1, 0.0, 0.0, 0.0, 0.0, 0.0, 0.1, 0.1};
                    pnlFieldsLayout.rowHeights = new int[]{7, 20, 20, 20, 20, 7, 7, 7, 7, 7, 20, 20};
                    pnlGlavni.add(pnlFields, new GridBagConstraints(0, 1,
                        1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH,
                        new Insets(0, 0, 0, 0),
                        0, 0));
                    pnlFields.setLayout(pnlFieldsLayout);
                    pnlFields.setOpaque(false);
                    pnlFields.setBorder(BorderFactory.createEmptyBorder(0, 50, 0, 50));
                    {
                        lbIznosRacuna = new JLabel();
                        pnlFields.add(lbIznosRacuna, new GridBagConstraints(0, 0,
                        1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST,
                        GridBagConstraints.NONE,
                        new Insets(0, 10, 0, 0),
                        0, 0));
                        lbIznosRacuna.setText("Iznos racuna");
                        lbIznosRacuna.setFont(new java.awt.Font("Tahoma", 1, 11));
                    }
                    {
                        dfIznosRacuna = new PzDoubleField();
                        pnlFields.add(dfIznosRacuna, new GridBagConstraints(1, 0,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 5, 5),
                            0, 0));
                        dfIznosRacuna.setLimit(7, 2);
                        // Shows the bill total only; it is not focusable so the user cannot change
                        // the base that every other amount is computed from.
                        dfIznosRacuna.setFocusable(false);
                        dfIznosRacuna.setName("dfIznosRacuna");
                    }
                    {
                        lbPlatnaKartica = new JLabel();
                        pnlFields.add(lbPlatnaKartica, new GridBagConstraints(0, 5,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        lbPlatnaKartica.setText("Platne kartice");
                    }
                    {
                        dfPlatnaKartica = new PzDoubleField();
                        pnlFields.add(dfPlatnaKartica, new GridBagConstraints(1, 5,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));
                        dfPlatnaKartica.setLimit(7, 2);
                        // Every non-cash payment field uses the same listener, so any change there
                        // recomputes cash and received.
                        dfPlatnaKartica.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyReleased(KeyEvent evt) {
                                dfKeyPressed();
                            }
                        });
                    }
                    {
                        lbCek = new JLabel();
                        pnlFields.add(lbCek, new GridBagConstraints(0, 6,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        lbCek.setText("Cek");
                    }
                    {
                        dfCek = new PzDoubleField();
                        pnlFields.add(dfCek, new GridBagConstraints(1, 6,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));

                        dfCek.setDecimalFormat(PzFormatFactory.getIznosFormat());
                        dfCek.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyReleased(KeyEvent evt) {
                                dfKeyPressed();
                            }
                        });
                    }
                    {
                        lbGotovina = new JLabel();
                        pnlFields.add(lbGotovina, new GridBagConstraints(0, 7,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        lbGotovina.setText("Gotovina");
                    }
                    {
                        dfGotovina = new PzDoubleField();
                        pnlFields.add(dfGotovina, new GridBagConstraints(1, 7,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));

                        dfGotovina.setDecimalFormat(PzFormatFactory.getIznosFormat());
                        // Cash is derived by dfKeyPressed as whatever the other payment types
                        // leave unpaid, so the user cannot type into it.
                        dfGotovina.setFocusable(false);
                        dfGotovina.setName("dfGotovina");
                    }
                    {
                        lbPrimljeno = new JLabel();
                        pnlFields.add(lbPrimljeno, new GridBagConstraints(0, 8,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        // This label, like the other labels without text set here, gets its text
                        // through the resource map injection at the end, which uses the component
                        // names set here.
                        lbPrimljeno.setName("lbPrimljeno");
                    }
                    {
                        dfPrimljeno = new PzDoubleField();
                        pnlFields.add(dfPrimljeno, new GridBagConstraints(1, 8,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));

                        dfPrimljeno.setDecimalFormat(PzFormatFactory.getIznosFormat());
                        // Typing the received amount only recomputes the change; it does not
                        // change cash.
                        dfPrimljeno.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyReleased(KeyEvent evt) {
                                dfKusurKeyPressed();
                            }
                        });

                    }
                    {
                        lbKusur = new JLabel();
                        pnlFields.add(lbKusur, new GridBagConstraints(0, 9,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        lbKusur.setText("Kusur");
                        lbKusur.setFont(new java.awt.Font("Tahoma", 1, 11));
                    }
                    {
                        dfKusur = new PzDoubleField();
                        pnlFields.add(dfKusur, new GridBagConstraints(1, 9,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));
                        dfKusur.setDecimalFormat(PzFormatFactory.getIznosFormat());
                        dfKusur.setFocusable(false);
                        // Change is derived only by dfKusurKeyPressed and is read-only for the
                        // user.
                        dfKusur.setName("dfKusur");
                    }
                    {
                        cbGotovinski = new JCheckBox("Štampa se gotovinski račun");
                        cbGotovinski.setOpaque(false);
                        cbGotovinski.setFocusable(false);
                        // Row 11 puts this option below the price level option, which sits in row
                        // 10.
                        pnlFields.add(cbGotovinski, new GridBagConstraints(1, 11,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.NORTH,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(5, 0, 5, 0),
                            0, 0));
                    }
                    {
                        cbSaNivelacijom = new JCheckBox("Sa nivelacijom na kol. izlaza");
                        cbSaNivelacijom.setOpaque(false);
                        cbSaNivelacijom.setFocusable(false);
                        pnlFields.add(cbSaNivelacijom, new GridBagConstraints(1, 10,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(5, 0, 5, 0),
                            0, 0));
                    }
                    {
                        dfVirman = new PzDoubleField();
                        pnlFields.add(dfVirman, new GridBagConstraints(1, 4,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));
                        dfVirman.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyReleased(KeyEvent evt) {
                                dfKeyPressed();
                            }
                        });
                    }
                    {
                        dfVaucer = new PzDoubleField();
                        pnlFields.add(dfVaucer, new GridBagConstraints(1, 3,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));
                        dfVaucer.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyReleased(KeyEvent evt) {
                                dfKeyPressed();
                            }
                        });
                    }
                    {
                        dfInstant = new PzDoubleField();
                        pnlFields.add(dfInstant, new GridBagConstraints(1, 2,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));
                        dfInstant.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyReleased(KeyEvent evt) {
                                dfKeyPressed();
                            }
                        });
                    }
                    {
                        dfOstalo = new PzDoubleField();
                        pnlFields.add(dfOstalo, new GridBagConstraints(1, 1,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL,
                            new Insets(0, 0, 3, 5),
                            0, 0));
                        dfOstalo.addKeyListener(new KeyAdapter() {
                            @Override
                            public void keyReleased(KeyEvent evt) {
                                dfKeyPressed();
                            }
                        });
                    }
                    {
                        lblVirman = new JLabel();
                        pnlFields.add(lblVirman, new GridBagConstraints(0, 4,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        lblVirman.setName("lblVirman");
                    }
                    {
                        lblVaucer = new JLabel();
                        pnlFields.add(lblVaucer, new GridBagConstraints(0, 3,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        lblVaucer.setName("lblVaucer");
                    }
                    {
                        lblInstant = new JLabel();
                        pnlFields.add(lblInstant, new GridBagConstraints(0, 2,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        lblInstant.setName("lblInstant");
                    }
                    {
                        lblOstalo = new JLabel();
                        pnlFields.add(lblOstalo, new GridBagConstraints(0, 1,
                            1, 1, 0.0, 0.0,
                            GridBagConstraints.WEST,
                            GridBagConstraints.NONE,
                            new Insets(0, 10, 0, 0),
                            0, 0));
                        lblOstalo.setName("lblOstalo");
                    }
                }
                {
                    jPanel1 = new JPanel();

                    jPanel1.setOpaque(false);
                    pnlGlavni.add(jPanel1, new GridBagConstraints(0, 2,
                        1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 5, 0),
                        0, 0));
                    btnPotvrdi = new PzButton();
                    jPanel1.add(btnPotvrdi);
                    btnPotvrdi.setText("Izdaj račun (Ctrl+W)");
                    btnPotvrdi.setBounds(195, 12, 133, 30);
                    btnPotvrdi.setFont(new java.awt.Font("Tahoma", 1, 12));
                    btnPotvrdi.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
                    btnPotvrdi.setActionCommand("potvrdi");
                    // The dialog is its own listener; actionPerformed acts only on the "potvrdi"
                    // command set here.
                    btnPotvrdi.addActionListener(this);
                    btnPotvrdi.setShortcut("Ctrl+W");
                }
                {
                    header = new PzPanelHeader();
                    header.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                        "rs/evvinor/kasa/resource/img/cashier1.png")));
                    header.setTitle("Izdavanje računa maloprodaje");
                    header.setOpaque(false);
                    pnlGlavni.add(header, new GridBagConstraints(0, 0,
                        1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0),
                        0, 0));

                }

            }

            setSize(437, 500);
            setRestorable(false);
            // Injects the resources for this class by component name, which supplies the texts of
            // the labels that were only given names above.
            ResourceMap resourceMap = Application.getInstance().getContext().getResourceMap(getClass());
            resourceMap.injectComponents(this.getContentPane());
        } catch (Exception e) {
            // Any failure while building hands the error to the shared handler, and the dialog may
            // then be only partly built.
            PzMysqlExceptionHandler.handle(this, e);
        }
    }

    /**
     * Sets cash and received both to the bill total minus all non-cash payments, and clamps each
     * to zero. For example, with a total of 1000, a card payment of 300 and a cheque of 200, both
     * become 500; if the non-cash payments add up to 1200, both show 0 and not -200. Any received
     * amount the user typed earlier is overwritten.
     */
    private void dfKeyPressed() {

        dfGotovina.setVal(dfIznosRacuna.getVal() - dfCek.getVal() - dfPlatnaKartica.getVal()
            - dfVirman.getVal()
            - dfVaucer.getVal()
            - dfInstant.getVal()
            - dfOstalo.getVal());
        dfPrimljeno.setVal(dfIznosRacuna.getVal() - dfCek.getVal() - dfPlatnaKartica.getVal()
            - dfVirman.getVal()
            - dfVaucer.getVal()
            - dfInstant.getVal()
            - dfOstalo.getVal());
        if (dfGotovina.getVal() < 0) {
            dfGotovina.setVal(0.0);

        }
        if (dfPrimljeno.getVal() < 0) {
            dfPrimljeno.setVal(0.0);

        }

    }

    /**
     * Change is received plus all non-cash payments minus the total, with no clamping. With a
     * total of 1000, a card payment of 300 and 800 received, it is 100; with 500 received it is
     * -200, which shows an underpayment.
     */
    private void dfKusurKeyPressed() {

        dfKusur.setVal(dfPrimljeno.getVal() + dfCek.getVal() + dfPlatnaKartica.getVal()
            + dfVirman.getVal() + dfVaucer.getVal() + dfInstant.getVal()
            + dfOstalo.getVal() - dfIznosRacuna.getVal());

    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // One entity manager serves the whole click and is closed in the finally block on every
        // path, including the early returns.
        EntityManager em = PzEntityManager.getEm();
        try {
            // Only the confirm button is registered, so the source is always a PzButton here.
            PzButton button = (PzButton)e.getSource();
            String actionCommand = button.getActionCommand();
            if (actionCommand.equals("potvrdi")) {
                if (parameter.equals(FISKALNI_PREKO_FAKTURE)) {
                    // The invoice mode works in one transaction that covers the item markers and
                    // any price level adjustment.
                    em.getTransaction().begin();
                    // Only four amounts go to the printer, in this order: card, cheque, cash and
                    // received; transfer, voucher, instant and other are not passed in this mode.
                    BigDecimal[] iznos = new BigDecimal[4];
                    iznos[0] = dfPlatnaKartica.getBigDecimal();
                    iznos[1] = dfCek.getBigDecimal();
                    iznos[2] = dfGotovina.getBigDecimal();
                    iznos[3] = dfPrimljeno.getBigDecimal();

                    if (!cenePrebacene) {
                        prebaciNaMaloprodajneCene(f);
                        cenePrebacene = true;
                    }
                    // Items are marked as printed only when printing reports success. The null
                    // check means a second print adds no duplicate marker to an item that already
                    // has one.
                    if (PzKasaUtil.stampajRacun(f, false, iznos)) {
                        for (Artikalfaktura af : f.getArtikalfakturas()) {
                            if (af.getArtikalfakturaparameter("STAMPANO") == null) {
                                Artikalfakturaparameter afp = new Artikalfakturaparameter(af, "STAMPANO", "true",
                                    "Stampano na fiskalnom stampacu");
                                em.persist(afp);
                                af.addArtikalFakturaparameter(afp);
                            }
                        }

                        if (cbSaNivelacijom.isSelected()) {
                            // Returns null when no price change was found, and in that case
                            // nothing is archived or shown.
                            nivelacija = PzEntityUtil.createNivelacija(f, false, true, em);

                            if (nivelacija != null) {
                                
                                    PzDokumentManager.getInstance().arhivirajDokument(nivelacija, arhiviraj, null, em);

                                    // Posted with invokeLater, so the message appears after this
                                    // handler has finished and the commit is done.
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            JOptionPane.showMessageDialog(null, "Registrovana je promena cene zbog cega je izradjena nivelacija broj " + nivelacija.getrBroj(), "Informacija", JOptionPane.INFORMATION_MESSAGE);
                                        }
                                    });
                               
                            }
                        }

                    }
                    // The commit also runs when printing returned false; in that case no markers
                    // or price level adjustment were added in this transaction.
                    em.getTransaction().commit();
                } else if (parameter.equals(STORNO_RACUNA)) {
                    // Payments in a storno may not add up to more than the amount being cancelled.
                    // With a total of 500, cash of 500 and a card payment of 100 make 600, so the
                    // bill is rejected and the dialog stays open.
                    if ((dfGotovina.getVal() + dfPlatnaKartica.getVal() + dfCek.getVal() + dfVirman.getVal()
                        + dfVaucer.getVal()
                        + dfInstant.getVal()
                        + dfOstalo.getVal()) > dfIznosRacuna.getVal()) {
                        JOptionPane.showMessageDialog(this, "Ukupna vrednost placanja ne moze biti veca od iznosa koji se stornira", "Greška",
                            JOptionPane.ERROR_MESSAGE);
                        return;

                    }
                    racun.setGotovina(dfGotovina.getBigDecimal());
                    racun.setCekovi(dfCek.getBigDecimal());
                    racun.setKartice(dfPlatnaKartica.getBigDecimal());
                    racun.setVirman(dfVirman.getBigDecimal());
                    racun.setVaucer(dfVaucer.getBigDecimal());
                    racun.setIps(dfInstant.getBigDecimal());
                    racun.setOstalo(dfOstalo.getBigDecimal());
                    racun.setPrimljeno(dfPrimljeno.getBigDecimal());
                    // Nothing is stored here; the caller reads the filled-in bill and the price
                    // level choice back from the session after the dialog closes.
                    getSession().putParameter("racun", racun);
                    if(cbSaNivelacijom.isSelected()){
                        getSession().putParameter("saNivelacijom",Boolean.TRUE);
                    }else{
                       getSession().putParameter("saNivelacijom",Boolean.FALSE);  
                    }
                } else if (!racunArhiviran) {
                    // The discount is summed and applied to item prices before the payment amounts
                    // are set and the bill is archived, so the stored prices already include it.
                    racun.sumirajPopust();
                    racun.primeniPopustNaCene();

                    // All payment amounts and the received amount are stored on a new bill.
                    racun.setGotovina(dfGotovina.getBigDecimal());
                    racun.setCekovi(dfCek.getBigDecimal());
                    racun.setKartice(dfPlatnaKartica.getBigDecimal());
                    racun.setVirman(dfVirman.getBigDecimal());
                    racun.setVaucer(dfVaucer.getBigDecimal());
                    racun.setIps(dfInstant.getBigDecimal());
                    racun.setOstalo(dfOstalo.getBigDecimal());
                    racun.setPrimljeno(dfPrimljeno.getBigDecimal());

                    // With no "bez_kase" value in the session, the bill goes to the fiscal
                    // printer.
                    Boolean bezKase = (Boolean)getSession().getParameter("bez_kase");
                    if (bezKase == null) {
                        bezKase = false;
                    }
                    if (!bezKase) {
                        // The bill is committed before it is printed. racunArhiviran is set only
                        // after both steps have returned without an exception.
                        arhivirajRacun(em);
                        PzKasaUtil.stampajRacun(racun, false, null);
                    } else {
                        // In this case the stored bill carries a note that it was not printed on
                        // the fiscal printer.
                        racun.setPoruka("Račun registrovan bez štampanja na fiskalnom štampaču");
                        arhivirajRacun(em);
                    }
                    racunArhiviran = true;

                }

                if (parameter.equals(IZRADA_RACUNA)) {
                    if (cbGotovinski.isSelected()) {

                        // An empty fiscal receipt number from this step stops the handler before
                        // the report; the dialog stays open, and racunArhiviran prevents archiving
                        // again on the next click.
                        racun = StampaFakture.getRacun(racun, this);
                        if (racun.getBrFiskalnogIsecka().equals("")) {
                            return;
                        }
                        PzKasaUtil.showReports(this, racun, "rs/evvinor/kasa/resource/reports/compiled/gotovinski.racun.jasper");
                    }
                    // A new transaction is needed here because arhivirajRacun has already
                    // committed its own on this entity manager.
                    em.getTransaction().begin();
                    // In this mode the parent must be a PzDialogIzradaMaloprodajnogRacunaNew. When
                    // it has no current fiscal bill, it is asked to create one before it reloads
                    // its table and total.
                    if (!((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).getFiskalniRacun()) {
                        ((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).createFiskalniRacun(em);
                    }
                    ((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).refreshDataTable();
                    ((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).refreshIznos();
                    em.getTransaction().commit();
                }
                // Every mode that reaches this point closes the dialog; the validation failure and
                // the empty fiscal number return earlier and keep it open.
                dispose();
            }
        } catch (Exception e1) {
            // Any open transaction is rolled back, and the dialog stays open so the user can try
            // again.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (e1 instanceof CRException) {
                // Cash register errors show their own messages; every other error goes to the
                // shared database error handler.
                JOptionPane.showMessageDialog(this, ((CRException)e1).getMessages(), "Greška", JOptionPane.ERROR_MESSAGE);
            } else {
                PzMysqlExceptionHandler.handle(this, e1);
            }
        } finally {
            em.close();
        }
    }

    /**
     * Stores only the price level choice, under its component name, in the file "arh_fisk.sav"
     * through the application property manager.
     */
    private void saveState() throws IOException {
        HashMap<String, Object> m = new HashMap<String, Object>();
        m.put("cbSaNivelacijom", cbSaNivelacijom.isSelected());
        PzApplication.getApplication().getPropManager().saveObject(m, "arh_fisk.sav");
    }

    /**
     * Restores the price level choice from "arh_fisk.sav". Errors while loading are ignored and
     * leave the map null, and then a default is derived from the unit type: "V" turns the option
     * off, and any other type turns it on.
     */
    private void restState() {
        try {
            stateMap = (HashMap<String, Object>)PzApplication.getApplication().getPropManager().loadObject("arh_fisk.sav");
        } catch (Exception e) {
        }

        if (stateMap == null) {
            stateMap = new HashMap<String, Object>();
            // racun is not set when the bill is printed from an invoice
            String tip = racun != null ? racun.getRadnajedinica().getpTip()
                : f.getDokument().getRadnajedinica().getpTip();
            if (tip.equals("V")) {
                stateMap.put("cbSaNivelacijom", false);
            } else {
                stateMap.put("cbSaNivelacijom", true);
            }
        }
        cbSaNivelacijom.setSelected((Boolean)stateMap.get("cbSaNivelacijom"));
    }

    /**
     * For units of type "S", adds VAT to every article and service price of the invoice: new price
     * = price + price × rate / 100, so 100 at a rate of 20 becomes 100 + 100 × 0.2 = 120. Other
     * unit types are left unchanged.
     */
    private void prebaciNaMaloprodajneCene(Faktura f) {
        if (f.getDokument().getRadnajedinica().getpTip().equals("S")) {
            for (int i = 0; i < f.getArtikalDocuments().size(); i++) {
                BigDecimal cena = ((PzArtikalDokument)f.getArtikalDocuments().get(i)).getProdCena();
                BigDecimal stopa = new BigDecimal(String.valueOf(((PzArtikalDokument)f.getArtikalDocuments().get(i)).
                    getTaksa("PDV").
                    getStopa()));
                // Dividing by 100 always gives a finite decimal, so BigDecimal.divide needs no
                // scale or rounding mode here.
                BigDecimal novaProdCena = cena.add(cena.multiply(stopa.divide(new BigDecimal(100))));

                ((PzArtikalDokument)f.getArtikalDocuments().get(i)).setCena(novaProdCena.doubleValue());
            }
            // Service prices are converted from their double values through String.valueOf, so
            // BigDecimal gets the short decimal text of the value and not its exact binary
            // expansion.
            for (int i = 0; i < f.getUslugaDocuments().size(); i++) {
                BigDecimal cena = new BigDecimal(String.valueOf(((PzUslugaDokument)f.getUslugaDocuments().get(i)).
                    getCena()));
                BigDecimal stopa = new BigDecimal(String.valueOf(((PzUslugaDokument)f.getUslugaDocuments().get(i)).
                    getTaksa("PDV").
                    getStopa()));
                BigDecimal novaProdCena = cena.add(cena.multiply(stopa.divide(new BigDecimal(100))));

                ((PzUslugaDokument)f.getUslugaDocuments().get(i)).setCena(novaProdCena.doubleValue());
            }

        }
    }

    /**
     * Archives the bill in one transaction: optionally a price level adjustment built from a
     * temporary invoice, then the bill itself, then the stock update. A transaction that is
     * already open is joined and not restarted. A null entity manager is replaced by a new one
     * from the factory.
     */
    private void arhivirajRacun(EntityManager em) throws Exception {
        if (em == null) {
            em = PzEntityManagerFactory.getInstance().createEm();
        }
        try {
            if (!em.getTransaction().isActive()) {
                em.getTransaction().begin();
            }
            
            
             if(cbSaNivelacijom.isSelected()){
            Faktura f = getFaktura(racun, em);
            nivelacija = PzEntityUtil.createNivelacija(f, false, true, em);

            arhiviraj(nivelacija, em);
             }
            // The bill is archived before the stock update, and both commit together with any
            // price level adjustment.
            PzKasaUtil.arhivirajRacunOld(racun, em);

            PzKasaUtil.updateStanje(racun, em);
            
            em.getTransaction().commit();

        } catch (Exception e) {
            PzLogger.getInstance().logException(e);
            // On an optimistic lock conflict, the work is rolled back and the user is offered a
            // retry. The retry is recursive with no limit; declining passes the error up, so
            // nothing is printed.
            if (e instanceof OptimisticLockException) {
                if (em.getTransaction().isActive()) {
                    em.getTransaction().rollback();
                }
                int res = PzSwingUtility.daNeDijalog(this, "Greška prilikom unosa računa u bazu. Želite da pokušam ponovo?", "Greška", null, false);
                if (res == 0) {
                    arhivirajRacun(em);
                } else {
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds an invoice that exists only in memory, with today's server date and the bill's unit,
     * as input for creating a price level adjustment. Products whose code ends in "U" are left
     * out. Every item gets the id (1, code, 1), so the items differ only by product code, and the
     * article is looked up by that code.
     */
    public Faktura getFaktura(Fiskalniracun racun, EntityManager em) {
        Faktura f = null;

        f = new Faktura();
        f.setTip("FAKTURA");
        f.setArtikalfakturas(new IndirectList<>());
        f.setRadnajedinica(racun.getRadnajedinica());
        f.setDatum(PzDateUtility.getServerDate(em));
        for (Proizvodfiskalniracun proizvod : racun.getProizvodfiskalniracuns()) {
            if (!proizvod.getId().getSfrProizvod().endsWith("U")) {
                Artikalfaktura af = new Artikalfaktura();

                // find returns null when no article has this code, and the item then carries no
                // article.
                Artikal a = (Artikal)em.find(Artikal.class, proizvod.getId().getSfrProizvod());
                af.setArtikal(a);
                af.setId(1, proizvod.getId().getSfrProizvod(), 1);
                af.setKolicina(proizvod.getKolicina());
                af.setCena(proizvod.getCena());
                af.setNaziv(proizvod.getNaziv());
                af.setJm(proizvod.getJm());
                f.getArtikalfakturas().add(af);
            }
        }
        return f;
    }
    
    /**
     * Does nothing when no price level adjustment was created. Otherwise it shows an information
     * message (type 1 is INFORMATION_MESSAGE) before archiving, so the user sees the message while
     * the transaction is still open.
     */
    private void arhiviraj(Nivelacija nivel, EntityManager em) throws Exception{
        if(nivel == null){
            return;
        }
        JOptionPane.showMessageDialog(this, "Registrovana je promena cene tako da će biti izrađena nivelacija.", "Informacija", 1);
        PzDokumentManager.getInstance().arhivirajDokument(nivel, arhiviraj, null, em);
    }
    
}
