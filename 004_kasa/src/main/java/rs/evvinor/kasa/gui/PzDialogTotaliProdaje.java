/*
 * Shows a dialog that asks for a start date and an end date and then runs a native SQL union of
 * Fiskalniracun rows and linked Faktura rows for the chosen rj, passing the scrollable result to a
 * Jasper report. Callers are expected to call shouldBeShown first, because it sets rj through
 * PzDialogRJ and returns false when none is picked, and the query reads rj. The parametar string
 * chooses between the default variant and "totaliObrisano", which changes the title and the
 * arhiviran filter. The query runs on a SwingWorker, whose done method either reports that there
 * is no data or opens the report. The cursor field stays open until the next query or until the
 * window closes.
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
     * Set on the worker thread and read in done and showReports. Any previous cursor is closed
     * before each new query and when the window closes.
     */
    private ScrollableCursor cursor = null;
    /**
     * Only "totaliObrisano" changes behaviour. The one-argument constructor passes "totali", which
     * takes the default path.
     */
    private String parametar;

    public PzDialogTotaliProdaje(JFrame frame) {
        this(frame, "totali");
    }

    public PzDialogTotaliProdaje(JFrame frame, String parametar) {
        super(frame);
        this.parametar = parametar;
        initGUI();

        // Closes the last result cursor when the dialog goes away, since nothing else closes it
        // after a report is shown.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosed(WindowEvent e) {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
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
            }
            else {
                setTitle("Totali prodaje");
            }

            {
                mainPanel = new PzPanel();

                GridBagLayout mainPanelLayout = new GridBagLayout();

                getContentPane().add(mainPanel, BorderLayout.CENTER);
                // Components start at row 1, so row 0 only acts as a 7-pixel top spacer.
                mainPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0, 0.0 };
                mainPanelLayout.rowHeights = new int[] { 7, 7, 7, 7 };
                mainPanelLayout.columnWeights = new double[] { 0.0, 0.0, 0.1 };
                mainPanelLayout.columnWidths = new int[] { 108, 133, 7 };
                mainPanel.setLayout(mainPanelLayout);

                {
                    lblPocetniDatum = new JLabel();
                    mainPanel.add(lblPocetniDatum, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 3, 0), 0, 0));
                    lblPocetniDatum.setName("lblPocetniDatum");
                }
                {
                    dfPocetni = new PzDateField();
                    mainPanel.add(dfPocetni, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
                }
                {
                    lblKrajnjiDatum = new JLabel();
                    mainPanel.add(lblKrajnjiDatum, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 3, 0), 0, 0));
                    lblKrajnjiDatum.setName("lblKrajnjiDatum");
                }
                {
                    dfKrajnjiDatum = new PzDateField();
                    mainPanel.add(dfKrajnjiDatum, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 3, 0), 0, 0));
                }
                {
                    btnPotvrdi = new PzButton();
                    mainPanel.add(btnPotvrdi, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    btnPotvrdi.setText("Potvrdi");
                    btnPotvrdi.setBounds(195, 12, 133, 30);
                    btnPotvrdi.setFont(new Font("Tahoma", 1, 12));
                    btnPotvrdi.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
                    btnPotvrdi.setPreferredSize(new Dimension(125, 36));
                    btnPotvrdi.setActionCommand("potvrdi");
                    // The dialog itself handles the click, and actionPerformed routes it by the
                    // "potvrdi" command.
                    btnPotvrdi.addActionListener(this);
                    btnPotvrdi.setShortcut("Ctrl+W");
                }
            }

            pack();
            this.setSize(321, 176);
            this.setResizable(false);
            // Label texts are applied by component name, which is why the labels get setName
            // calls.
            Application.getInstance().getContext().getResourceMap(getClass()).injectComponents(getContentPane());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The cast assumes the source is a PzButton, and btnPotvrdi is the only component
        // registered with this listener.
        PzButton button = (PzButton) e.getSource();
        String actionCommand = button.getActionCommand();
        if (actionCommand.equals("potvrdi")) {
            // The EntityManager is created here on the event thread, used in doInBackground and
            // closed in the finally block of done.
            final EntityManager em = PzEntityManager.getEm();
            // The status window is hidden in done on every path: no data, error and success.
            PzWorkerDialog.showStatus("Molim, sačekajte...", this);

            SwingWorker<Object, Object> worker = new SwingWorker<Object, Object>() {

                @Override
                protected Object doInBackground() throws Exception {
                    em.getTransaction().begin();

                    // Closes the cursor left by an earlier click before it is replaced.
                    if (cursor != null) {
                        cursor.close();
                    }

                    String upit = "";
                    Query q = null;
                    // The first SELECT takes Fiskalniracun rows of type FISKALNI_RACUN with no
                    // idfakture. The second takes Faktura rows of the configured FAKTURA type that
                    // some Fiskalniracun references, with the amount in the virman column and
                    // zeros for gotovina, cekovi and kartice. Both halves return the same ten
                    // columns in the same order, as UNION requires.
                    upit = "(SELECT cast(dok.vreme as date), dok.gotovina, dok.cekovi, dok.kartice, dok.virman, dok.vrednostUsluga, dok.storno, dok.oznDokumenta, cast(dok.vreme as varchar), dok.pzusername FROM Fiskalniracun dok WHERE dok.tip = 'FISKALNI_RACUN' and dok.arhiviran = :arhiviran and cast(dok.vreme as date)>='%datumOd%' and cast(dok.vreme as date)<='%datumDo%' and dok.oznRj='%rj%' and dok.idfakture is null ) UNION ( SELECT dok.datum, 0.0, 0.0, 0.0, dok.iznos, dok.vrednostUsluga, dok.storno, dok.oznDokumenta, cast(dok.datum as varchar),  dok.usernamekraj FROM Faktura dok, Radnajedinica rj WHERE dok.arhiviran = :arhiviran and dok.datum>='%datumOd%' and dok.datum<='%datumDo%' and dok.tip = '"
                            + TipDokumentConfig.get().FAKTURA + "' and dok.oznRj='%rj%' " + "AND EXISTS (SELECT * from fiskalniracun f WHERE dok.iddok = f.idfakture))";

                    // Sorts by column 1, the date, and then by column 10, the username.
                    upit += " ORDER BY 1, 10";

                    // The placeholders are replaced as text. The date's toString form goes inside
                    // quotes, so it must be a form the database accepts as a date, and rj must
                    // already be set by shouldBeShown.
                    upit = upit.replace("%datumOd%", dfPocetni.getVal().toString());
                    upit = upit.replace("%datumDo%", dfKrajnjiDatum.getVal().toString());
                    upit = upit.replace("%rj%", rj.getId().getOznRj());

                    // Both occurrences of :arhiviran are replaced textually rather than bound. The
                    // "totaliObrisano" variant filters on -1 and every other variant filters on 1.
                    if ("totaliObrisano".equals(parametar)) {
                        upit = upit.replace(":arhiviran", "-1");
                    }
                    else {
                        upit = upit.replace(":arhiviran", "1");
                    }

                    q = em.createNativeQuery(upit);
                    // With this hint, getSingleResult returns an EclipseLink ScrollableCursor over
                    // all rows instead of a single row.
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
                        // With zero rows, a message is shown and no report is built.
                        if (cursor.size() == 0) {
                            JOptionPane.showMessageDialog(PzDialogTotaliProdaje.this.getParent(), "Nema podataka za prikazivanje", "Informacija", JOptionPane.INFORMATION_MESSAGE);
                            PzWorkerDialog.hideStatus();
                            return;
                        }
                        showReports();

                    }
                    catch (Exception e) {
                        PzMysqlExceptionHandler.handle(PzDialogTotaliProdaje.this, e);
                        PzWorkerDialog.hideStatus();
                    }
                    finally {
                        // A transaction is still active only when doInBackground failed before its
                        // commit. showReports has already run by the time the EntityManager is
                        // closed here.
                        if (em.getTransaction().isActive()) {
                            em.getTransaction().rollback();
                        }
                        em.close();
                        PzWorkerDialog.hideStatus();
                    }
                }
            };
            worker.execute();

        }
    }

    /**
     * The report's data source combines the extra objects in data, PzFirma.getFirma() and rj, with
     * the cursor rows, which the adapter reads. The title is built from the formatted start and
     * end dates.
     */
    private void showReports() throws Exception {
        List<Object> data = new Vector<Object>();
        data.add(PzFirma.getFirma());
        data.add(rj);
        PzDataSourceExtended ds = new PzDataSourceExtended(data, cursor);
        ds.setAdapter(new PzResultSetDataSourceAdapter());
        String title = "TOTALI PRODAJE U PERIODU OD " + PzDateUtility.formatDate(dfPocetni.getVal()) + " DO " + PzDateUtility.formatDate(dfKrajnjiDatum.getVal());

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("title", title);
        params.put("datum", PzDateUtility.getCurrentDate());

        params.put("reklama", "");

        data.add(PzFirma.getFirma());
        PzReportManager.createAndShowReport(this, ds, getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/reports/compiled/totali.prodaje.jasper"), params, title,
                PzReportManager.REPORT_TYPE_JASPER);

    }

    /**
     * Also stores the gradient in the session under "gradient". Returns true only when PzDialogRJ
     * yields a non-null value, and that value is kept in rj for the query.
     */
    public boolean shouldBeShown() {
        mainPanel.setPaintGradient(true);
        mainPanel.setGradient(KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);

        getSession().putParameter("gradient", KasaGradientUtil.MALOPRODAJNI_RACUN_GRADIENT);

        rj = PzDialogRJ.getRJ(this, new Character[] { 'E' });
        if (rj != null) {
            return true;
        }
        else {
            return false;
        }
    }

}
