/*
 * A date-range dialog reports, for one unit, the days where line-item totals of fiscal documents
 * differ from the totals recorded in fiscal reports. As in the totals dialog, shouldBeShown picks
 * the unit and stores it in rj, and the confirm button starts a SwingWorker. The worker runs a
 * native SQL comparison into a scrollable cursor held in a field. done() shows a message or the
 * Jasper report, then closes and clears the cursor and closes the EntityManager.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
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

public class PzDialogUporedniPregledFiskalnogIR extends PzDialog {

    private PzPanel mainPanel;
    private JLabel lblKrajnjiDatum;
    private PzDateField dfKrajnjiDatum;
    private PzButton btnPotvrdi;
    private PzDateField dfPocetni;
    private JLabel lblPocetniDatum;
    private Radnajedinica rj;
    /**
     * Set by the background query and read by done() and showReports. done() closes it and resets
     * it to null after each run.
     */
    private ScrollableCursor cursor = null;

    public PzDialogUporedniPregledFiskalnogIR(JFrame frame) {
        super(frame);
        initGUI();
    }

    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();
            getContentPane().setLayout(thisLayout);
            // The title is left empty here.
            setTitle("");

            {
                mainPanel = new PzPanel();
                GridBagLayout mainPanelLayout = new GridBagLayout();

                getContentPane().add(mainPanel, BorderLayout.CENTER);
                // Row 0 and column 2 hold no components. They serve as spacing, and the 0.1 weight
                // on column 2 takes up any extra width.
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
                    // The GridBagLayout replaces these bounds when it lays out the panel, so only
                    // the grid constraints and the preferred size take effect.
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
            // The fixed size after pack() overrides the packed size.
            setSize(321, 176);
            setResizable(false);

            // -- Setovanje Application Resources
            Application app = Application.getInstance();
            ApplicationContext context = app.getContext();
            ResourceMap resourceMap = context.getResourceMap(getClass());
            // The labels have no text in code. The resource map fills them in by the names set
            // with setName.
            resourceMap.injectComponents(getContentPane());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only btnPotvrdi adds this listener, so the cast to PzButton holds.
        final PzButton button = (PzButton) e.getSource();
        final String actionCommand = button.getActionCommand();

        if (actionCommand.equals("potvrdi")) {
            // Each click owns one EntityManager, which done() closes.
            final EntityManager em = PzEntityManager.getEm();
            PzWorkerDialog.showStatus("Molim, sačekajte...", this);

            SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {
                @Override
                protected Object doInBackground() throws Exception {
                    // A query failure leaves this transaction active, and done() then rolls it
                    // back.
                    em.getTransaction().begin();
                    // After a normal run done() has already nulled the cursor, so this branch
                    // matters only if a cursor is still set.
                    if (cursor != null) {
                        cursor.close();
                    }
                    String upit = "";
                    Query q = null;

                    // Subquery x sums, per date, each line's kolicina*cena rounded to 2 places.
                    // Lines of documents with storno 0 are added and all other lines are
                    // subtracted, so a day with a 2 × 1.255 line and a storno 1 × 1.00 line gives
                    // racun 2.51 − 1.00 = 1.51. Subquery y sums iznossaporezom − dbl7 − dbl8 per
                    // date, with no date filter. The left join keeps days that have no y row, and
                    // coalesce treats them as 0, so that 1.51 day is listed. Equal days drop out,
                    // and days found only in y never appear.
                    upit = "select * from"
                            + "(select d.datum, COALESCE(sum(CASE WHEN d.storno = 0 THEN  round(cast(a.kolicina*a.cena as numeric), 2) ELSE -round(cast(a.kolicina*a.cena as numeric), 2) END), 0) as racun"
                            + " from dokument d, artikaldokument a, tgartikal t"
                            + " where d.iddok=a.iddok and d.arhiviran = 1 and d.oznrj = '%rj%' and a.sfrproizvod=t.sfrproizvod and t.ozntargr like 'T%' "
                            + " and d.tip in ('" + TipDokumentConfig.get().FISKALNI_IZVESTAJ + "', '" + TipDokumentConfig.get().FISKALNI_RACUN + "', '" + TipDokumentConfig.get().FAKTURA + "') and d.datum>='%datumOd%' and d.datum<='%datumDo%' "
                            + " group by d.datum"
                            + "\torder by d.datum ) x"
                            + "  left outer join"
                            + " (select d.datum, coalesce(sum(d.iznossaporezom-d.dbl7-dbl8), 0) as izvestaj"
                            + " from opstidokument d where d.tip='FISKALNI_IZVESTAJ' and d.oznrj='%rj%' group by d.datum order by d.datum ) y"
                            + " on x.datum=y.datum"
                            + " where x.racun <> coalesce(y.izvestaj, 0)";
                    // String.replace changes every occurrence, so %rj% is filled in both
                    // subqueries. The dates appear only in x, and both bounds are inclusive.
                    upit = upit.replace("%datumOd%", dfPocetni.getVal().toString());
                    upit = upit.replace("%datumDo%", dfKrajnjiDatum.getVal().toString());
                    upit = upit.replace("%rj%", rj.getId().getOznRj());

                    q = em.createNativeQuery(upit);
                    // The EclipseLink scrollable-cursor hint makes getSingleResult return a
                    // ScrollableCursor, which is cast below.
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
                        if (cursor.size() == 0) {
                            JOptionPane.showMessageDialog(getParent(), "Nema podataka za prikazivanje", "Informacija", JOptionPane.INFORMATION_MESSAGE);
                            PzWorkerDialog.hideStatus();
                        } else {
                            showReports();
                        }
                    } catch (Exception e) {
                        PzMysqlExceptionHandler.handle(PzDialogUporedniPregledFiskalnogIR.this, e);
                        PzWorkerDialog.hideStatus();
                    } finally {
                        // The cursor and the entity manager are closed after the report has been
                        // built or the error handled. The status dialog is hidden only on the
                        // empty or error paths.
                        if (cursor != null) {
                            cursor.close();
                            // Clearing the field keeps the next confirm from calling close on a
                            // cursor that is already closed.
                            cursor = null;
                        }
                        // A transaction that is still active means commit was never reached, so it
                        // is rolled back here.
                        if (em.getTransaction().isActive()) {
                            em.getTransaction().rollback();
                        }
                        em.close();
                    }
                }
            };
            worker.execute();
        }
    }

    /**
     * The report reads its rows from the cursor through the result-set adapter. The firm and the
     * unit go in the data list, and the title, the current date and an empty reklama go as
     * parameters. The cursor must still be open here, which holds because done() closes it only
     * afterwards.
     */
    private void showReports() throws Exception {
        List<Object> data = new Vector<Object>();
        data.add(PzFirma.getFirma());
        data.add(rj);
        PzDataSourceExtended ds = new PzDataSourceExtended(data, cursor);
        ds.setAdapter(new PzResultSetDataSourceAdapter());
        // The title embeds both chosen dates, formatted by PzDateUtility.
        String title = "Neslaganje fiskalnih računa i fiskalnih izveštaja u periodu od " + PzDateUtility.formatDate(dfPocetni.getVal()) + " do " + PzDateUtility.formatDate(dfKrajnjiDatum.getVal());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("title", title);
        params.put("datum", PzDateUtility.getCurrentDate());
        params.put("reklama", "");
        data.add(PzFirma.getFirma());

        PzReportManager.createAndShowReport(this, ds, getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/reports/compiled/uporedni.pregled.fis.racun.izvestaj.jasper"), params, title, PzReportManager.REPORT_TYPE_JASPER);
    }

    /**
     * Sets the panel gradient and stores it in the session, then asks for a unit with the 'E'
     * filter. It returns false when none is chosen, because the query needs rj.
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
