/*
 * A date-range dialog builds a sales-totals report for one unit chosen when the dialog is about to
 * be shown. shouldBeShown must run first, because it sets rj, which the query uses. Pressing the
 * confirm button starts a SwingWorker. Its background step runs a native SQL union of
 * Fiskalniracun and Faktura rows and keeps the scrollable result in the shared cursor field.
 * done() then, on the event thread, either reports that no rows were found or passes the cursor to
 * a Jasper report. The constructor's parametar chooses the title and the arhiviran value the query
 * filters on.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.eclipse.persistence.queries.ScrollableCursor;
import org.jdesktop.application.Application;
import org.jdesktop.application.ApplicationContext;
import org.jdesktop.application.ResourceMap;

import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.commons.PzFirma;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.globals.TipDokumentConfig;
import rs.evvinor.kasa.gui.util.KasaGradientUtil;
import rs.evvinor.reports.PzReportManager;
import rs.evvinor.reports.engine.standard.PzDataSourceExtended;
import rs.evvinor.reports.engine.standard.PzResultSetDataSourceAdapter;
import rs.evvinor.sifarnici.gui.PzDialogRJ;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzWorkerDialog;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.util.PzDateUtility;

public class PzDialogTotaliProdaje extends PzDialog {

    private PzPanel mainPanel;
    private JLabel lblKrajnjiDatum;
    private PzDateField dfKrajnjiDatum;
    private PzButton btnPotvrdi;
    private PzDateField dfPocetni;
    private JLabel lblPocetniDatum;
    private Radnajedinica rj;
    /**
     * Holds the result of the latest query. It stays open after done() so the report can read it.
     * The next confirm closes it before replacing it, and so does the window-closed listener.
     */
    private ScrollableCursor cursor = null;
    /**
     * Only the exact text "totaliObrisano" switches the title and puts -1 into the arhiviran
     * filter. Any other value, including the default "totali", gives 1.
     */
    private String parametar;

    public PzDialogTotaliProdaje(JFrame frame) {
        // The default "totali" falls into the non-"totaliObrisano" branches of initGUI and the
        // query.
        this(frame, "totali");
    }

    public PzDialogTotaliProdaje(JFrame frame, String parametar) {
        super(frame);
        this.parametar = parametar;
        initGUI();
        // The cursor is released here because done() leaves it open. The isClosed check skips a
        // cursor that a later confirm has already closed.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                if (cursor != null) {
                    if (!cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }
        });
    }

    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();
            getContentPane().setLayout(thisLayout);
            if ("totaliObrisano".equals(parametar)) {
                setTitle("Totali prodaje - obrisano");
            } else {
                setTitle("Totali prodaje");
            }

            {
                mainPanel = new PzPanel();
                GridBagLayout mainPanelLayout = new GridBagLayout();

                getContentPane().add(mainPanel, BorderLayout.CENTER);
                // Row 0 holds no component, so its 7 px height acts only as top spacing. The
                // components sit in rows 1 to 3. Column 2 is also empty and takes all the extra
                // width through its 0.1 weight.
                mainPanelLayout.rowWeights = new double[]{0, 0, 0, 0};
                mainPanelLayout.rowHeights = new int[]{7, 7, 7, 7};
                mainPanelLayout.columnWeights = new double[]{0.0, 0.0, 0.1};
                mainPanelLayout.columnWidths = new int[]{108, 133, 7};
                mainPanel.setLayout(mainPanelLayout);
                {
                    lblPocetniDatum = new JLabel();
                    mainPanel.add(lblPocetniDatum, new GridBagConstraints(0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 3, 0), 0, 0));
                    lblPocetniDatum.setName("lblPocetniDatum");

                }
                {
                    dfPocetni = new PzDateField();
                    mainPanel.add(dfPocetni, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
                }
                {
                    lblKrajnjiDatum = new JLabel();
                    mainPanel.add(lblKrajnjiDatum, new GridBagConstraints(0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 3, 0), 0, 0));
                    lblKrajnjiDatum.setName("lblKrajnjiDatum");

                }
                {
                    dfKrajnjiDatum = new PzDateField();
                    mainPanel.add(dfKrajnjiDatum, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
                }
                {
                    btnPotvrdi = new PzButton();
                    mainPanel.add(btnPotvrdi, new GridBagConstraints(1, 3, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    btnPotvrdi.setText("Potvrdi");
                    // The GridBagLayout sets the bounds again at layout time, so the grid
                    // constraints and the preferred size decide where the button ends up.
                    btnPotvrdi.setBounds(195, 12, 133, 30);
                    btnPotvrdi.setFont(new Font("Tahoma", 1, 12));
                    btnPotvrdi.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
                    btnPotvrdi.setPreferredSize(new Dimension(125, 36));
                    btnPotvrdi.setActionCommand("potvrdi");
                    btnPotvrdi.addActionListener(this);
                    btnPotvrdi.setShortcut("Ctrl+W");
                }
            }
            pack();
            // The fixed size set after pack() replaces the packed size.
            setSize(321, 176);
            setResizable(false);

            // -- Setovanje Application Resources
            Application app = Application.getInstance();
            ApplicationContext context = app.getContext();
            ResourceMap resourceMap = context.getResourceMap(getClass());
            // The two labels get no text in code. Their text comes from the resource map, matched
            // by the names given with setName.
            resourceMap.injectComponents(getContentPane());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast depends on this listener being added only to PzButton sources. Here that is
        // btnPotvrdi alone.
        final PzButton button = (PzButton) e.getSource();
        final String actionCommand = button.getActionCommand();
        if (actionCommand.equals("potvrdi")) {
            // Each click gets its own EntityManager. done() closes it on every path.
            final EntityManager em = PzEntityManager.getEm();
            PzWorkerDialog.showStatus("Molim, sačekajte...", this);
            SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
                @Override
                protected Object doInBackground() throws Exception {
                    // If the query throws, the transaction is never committed, and done() rolls it
                    // back because it is still active.
                    em.getTransaction().begin();
                    // This closes the cursor from the previous confirm so that only one result is
                    // open at a time.
                    if (cursor != null) {
                        cursor.close();
                    }
                    String upit = "";
                    Query q = null;
                    // Both selects return ten columns in the same order, so the union lines up.
                    // The Fiskalniracun branch fills columns two to four and puts 0.0 in column
                    // five. The Faktura branch puts 0.0 in columns two to four and dok.iznos in
                    // column five. Both date bounds are inclusive. Fiskalniracun is compared on
                    // the date part of vreme.
                    upit = "(SELECT cast(dok.vreme as date), dok.gotovina, dok.cekovi, dok.kartice, 0.0, dok.vrednostUsluga, dok.storno, dok.oznDokumenta, cast(dok.vreme as varchar), dok.pzusername"
                            + " FROM Fiskalniracun dok, Radnajedinica rj"
                            + " WHERE dok.arhiviran = :arhiviran and cast(dok.vreme as date)>='%datumOd%' and cast(dok.vreme as date)<='%datumDo%' and dok.oznRj='%rj%' )"
                            + " UNION"
                            + " ( SELECT dok.datum, 0.0, 0.0, 0.0, dok.iznos, dok.vrednostUsluga, dok.storno, dok.oznDokumenta, cast(dok.datum as varchar),  dok.usernamekraj"
                            + " FROM Faktura dok, Radnajedinica rj"
                            + " WHERE dok.arhiviran = :arhiviran and dok.datum>='%datumOd%' and dok.datum<='%datumDo%' and dok.tip = '" + TipDokumentConfig.get().FAKTURA + "' and dok.oznRj='%rj%' )";
                    // The ORDER BY applies to the whole union: first by date (column 1), then by
                    // user name (column 10).
                    upit += " ORDER BY 1, 10";
                    // The placeholders are swapped as text. Each value's toString goes between the
                    // quotes, so a unit code of 01 yields dok.oznRj='01' in both selects.
                    upit = upit.replace("%datumOd%", dfPocetni.getVal().toString());
                    upit = upit.replace("%datumDo%", dfKrajnjiDatum.getVal().toString());
                    upit = upit.replace("%rj%", rj.getId().getOznRj());
                    // :arhiviran is never bound as a parameter. String.replace writes the same
                    // literal into both selects, for example dok.arhiviran = -1 in the
                    // "totaliObrisano" case.
                    if ("totaliObrisano".equals(parametar)) {
                        upit = upit.replace(":arhiviran", "-1");
                    } else {
                        upit = upit.replace(":arhiviran", "1");
                    }
                    q = em.createNativeQuery(upit);
                    // With this EclipseLink hint, getSingleResult returns a ScrollableCursor over
                    // the rows, not a single row, which is why the cast is needed.
                    q.setHint("eclipselink.cursor.scrollable", "True");
                    cursor = (ScrollableCursor) q.getSingleResult();
                    System.out.println("Kursor je nasao faktura" + cursor.size());
                    em.getTransaction().commit();
                    return null;
                }

                @Override
                protected void done() {
                    try {
                        get();
                        // get() rethrows any exception from doInBackground, so query errors land
                        // in the catch below. An empty result shows only the information message.
                        if (cursor.size() == 0) {
                            JOptionPane.showMessageDialog(getParent(), "Nema podataka za prikazivanje", "Informacija", JOptionPane.INFORMATION_MESSAGE);
                            PzWorkerDialog.hideStatus();
                        } else {
                            showReports();
                        }
                    } catch (Exception e) {
                        PzMysqlExceptionHandler.handle(PzDialogTotaliProdaje.this, e);
                        PzWorkerDialog.hideStatus();
                    } finally {
                        // A transaction that is still active here means commit was not reached, so
                        // it is rolled back. The EntityManager is closed whatever happened. The
                        // cursor is left open.
                        if (em.getTransaction().isActive()) {
                            em.getTransaction().rollback();
                        }
                        em.close();
                        // Hiding the status again here covers the success path, where the branches
                        // above do not hide it.
                        PzWorkerDialog.hideStatus();
                    }
                }
            };
            worker.execute();
        }
    }

    /**
     * The report gets the firm and the unit through the data list, reads its rows from the cursor
     * through the result-set adapter, and receives the title, the current date and an empty
     * reklama value as parameters.
     */
    private void showReports() throws Exception {
        List<Object> data = new Vector<Object>();
        data.add(PzFirma.getFirma());
        data.add(rj);
        PzDataSourceExtended ds = new PzDataSourceExtended(data, cursor);
        ds.setAdapter(new PzResultSetDataSourceAdapter());
        // The title repeats the chosen range as formatted dates, for example "... OD <start> DO
        // <end>".
        String title = "TOTALI PRODAJE U PERIODU OD " + PzDateUtility.formatDate(dfPocetni.getVal()) + " DO " + PzDateUtility.formatDate(dfKrajnjiDatum.getVal());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("title", title);
        params.put("datum", PzDateUtility.getCurrentDate());
        params.put("reklama", "");
        data.add(PzFirma.getFirma());

        PzReportManager.createAndShowReport(this, ds, getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/reports/compiled/totali.prodaje.jasper"), params, title, PzReportManager.REPORT_TYPE_JASPER);
    }

    /**
     * Applies the gradient to the panel and stores it in the session. It then asks for a unit with
     * the 'E' filter and returns false when none is picked, so the dialog should not open without
     * rj.
     */
    public boolean shouldBeShown() {
        mainPanel.setPaintGradient(true);
        mainPanel.setGradient(KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
        getSession().putParameter("gradient", KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);
        rj = PzDialogRJ.getRJ(this, new Character[]{'E'});
        if (rj != null) {
            return true;
        } else {
            return false;
        }
    }
}
