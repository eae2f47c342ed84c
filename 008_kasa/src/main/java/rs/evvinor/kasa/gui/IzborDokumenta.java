/*
 * Lets the user pick one archived fiscal receipt of a business unit from a date range and hands it
 * back to the caller. getFiskalniracun stores the unit in the static rj field, clears the static
 * racun field, shows the dialog through the parent, and returns racun as it stands once showDialog
 * returns. When the dialog is built, and on every press of the search button, a SwingWorker runs
 * the JPQL query. Its done step loads the rows into the table and moves focus there. Pressing
 * Enter in the table copies the selected receipt into racun and closes the dialog. Because rj and
 * racun are static, every instance shares them.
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
     * Set through setRadnajedinica before the dialog is built, because the constructor starts the
     * query and the query reads this field. A dialog built without setting it queries with
     * whichever unit was stored last, or with null.
     */
    private static Radnajedinica rj;
    /**
     * Result slot read by getFiskalniracun. Only the table's Enter action puts a receipt here, so
     * closing the dialog any other way leaves it null.
     */
    private static Fiskalniracun racun = null;
    private PzStatusBar statusBar;
    private JLabel jlStatusBar = new JLabel();
    /**
     * Status bar label that shows how many rows the latest query returned.
     */
    private JLabel brDok = new JLabel();

    /**
     * initGUI must run before postInit, because the query reads dfStart and dfEnd and writes to
     * brDok and tabelaRacun. paintPanel needs pnlGlavni, which initGUI creates.
     */
    public IzborDokumenta(PzDialog dialog) {
        super(dialog);
        initGUI();
        postInit();
        paintPanel();
    }

    /**
     * Each call starts a new worker. The constructor and the search button both call it, and each
     * result replaces what the table shows.
     */
    private void postInit() {

        SwingWorker swingWorker = new SwingWorker<List<Fiskalniracun>, Object>() {

            @Override
            protected List<Fiskalniracun> doInBackground() throws Exception {
                List<Fiskalniracun> data;
                EntityManager em = PzEntityManager.getEm();
                Query q = null;
                // Keeps only archived receipts (arhiviran=1) of the selected unit whose vreme lies
                // between the two bounds, with both ends included.
                q = em.createQuery("SELECT f FROM Fiskalniracun f where f.arhiviran=1 and f.radnajedinica=:rj and f.vreme >= :startDate and f.vreme <= :endDate");
                q.setParameter("rj", rj);
                // The start bound is midnight of the first date and the end bound is 23:59:59 of
                // the last date, so choosing the same day in both fields covers that whole day. An
                // empty date field makes getTimeStamp throw here, and done passes that error on to
                // the handler.
                q.setParameter("startDate", getTimeStamp(dfStart.getVal(), 0, 0, 0));
                q.setParameter("endDate", getTimeStamp(dfEnd.getVal(), 23, 59, 59));
                data = (List<Fiskalniracun>) q.getResultList();
                // Updates the count before the rows reach the table, so for a moment the status
                // bar can show the new count next to the old rows.
                brDok.setText(Integer.toString(data.size()));
                return data;
            }

            @Override
            protected void done() {
                super.done();
                try {
                    // get rethrows any failure from doInBackground, such as a query or date error,
                    // wrapped in an exception. The catch below hands it to the handler.
                    List<Fiskalniracun> data = (List<Fiskalniracun>) get();
                    // The table is always given the new result, even an empty one, so rows from
                    // an earlier search do not stay visible.
                    if (data != null) {
                        tabelaRacun.setData(data, Fiskalniracun.class);
                    }


                    // The focus request is queued after the table update so it runs once the new
                    // data is in place, which lets the user press Enter on a row without clicking
                    // first.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            tabelaRacun.requestFocusInWindow();
                        }
                    });
                } catch (Exception ex) {
                    PzMysqlExceptionHandler.handle(ex);
                }



            }
        };
        swingWorker.execute();

    }

    /**
     * Uses the session's "gradient" parameter when one is set, and the default gradient otherwise.
     */
    private void paintPanel() {
        pnlGlavni.setPaintGradient(true);
        if (getSession().getParameter("gradient") != null) {
            pnlGlavni.setGradient((PzGradient) getSession().getParameter("gradient"));
        } else {
            pnlGlavni.setGradient(PzGradient.DEFAULT_GRADIENT);
        }
    }

    private void initGUI() {
        try {
            BorderLayout thisLayout = new BorderLayout();
            this.getContentPane().setLayout(thisLayout);
            {
                pnlGlavni = new PzPanel();
                GridBagLayout pnlGlavniLayout = new GridBagLayout();
                this.getContentPane().add(pnlGlavni, BorderLayout.CENTER);


                // Row 0 holds the date fields and keeps its height. Rows 1 to 4 carry the table
                // and share any extra height, and columns 0, 2 and 4 share the extra width.
                pnlGlavniLayout.rowWeights = new double[]{0.0, 0.1, 0.1, 0.1, 0.1};
                pnlGlavniLayout.rowHeights = new int[]{20, 7, 7, 7, 7};
                pnlGlavniLayout.columnWeights = new double[]{0.1, 0.0, 0.1, 0.0, 0.1};
                pnlGlavniLayout.columnWidths = new int[]{7, 117, 7, 117, 20};
                pnlGlavni.setLayout(pnlGlavniLayout);
                {
                    scrollPaneRacun = new JScrollPane();
                    // The scroll pane spans all five columns and rows 1 to 4, so the table takes
                    // up everything below the search row.
                    pnlGlavni.add(scrollPaneRacun, new GridBagConstraints(0, 1, 5, 4, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 20, 20, 20), 0, 0));
                    scrollPaneRacun.setPreferredSize(new java.awt.Dimension(418, 266));
                    {
                        tabelaRacun = new PzTable();
                        scrollPaneRacun.setViewportView(tabelaRacun);
                        // This Enter action is the only place that stores a receipt in racun, and
                        // closing right after it ends the selection.
                        tabelaRacun.setEnterAction(new AbstractAction() {

                            @Override
                            public void actionPerformed(ActionEvent e) {
                                racun = (Fiskalniracun) tabelaRacun.getSelectedEntity();
                                dispose();
                            }
                        });
                    }
                }
                {
                    lblPocDatum = new JLabel("Od dana:");
                    pnlGlavni.add(lblPocDatum, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
                }
                {
                    lblKrajDatum = new JLabel("Do dana:");
                    pnlGlavni.add(lblKrajDatum, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 0, 5), 0, 0));
                }
                {
                    dfStart = new PzDateField();
                    pnlGlavni.add(dfStart, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
                }
                {
                    dfEnd = new PzDateField();
                    pnlGlavni.add(dfEnd, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
                }
                {
                    btnSearch = new PzButton("Prikaži");

                    btnSearch.addActionListener(new ActionListener() {

                        @Override
                        public void actionPerformed(ActionEvent e) {
                            // Runs the query again with the dates currently in the fields.
                            postInit();
                        }
                    });

                    pnlGlavni.add(btnSearch, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 5, 0, 5), 0, 0));
                }
            }
            {
                statusBar = new PzStatusBar();
                getContentPane().add(statusBar, BorderLayout.SOUTH);
                statusBar.add(jlStatusBar);
                jlStatusBar.setText("Broj dokumenata");
                jlStatusBar.setPreferredSize(new java.awt.Dimension(82, 14));
                statusBar.add(brDok);
                brDok.setFocusable(false);
                brDok.setOpaque(false);
            }
            pack();
            // Overrides the size computed by pack with a fixed size, which also becomes the
            // minimum.
            this.setSize(609, 357);
            this.setMinimumSize(new Dimension(609, 357));
        } catch (Exception e) {
            PzMysqlExceptionHandler.handle(this, e);
        }
    }

    public static Fiskalniracun getFiskalniracun(PzDialog parent, Radnajedinica rj) {

        setRadnajedinica(rj);
        // Cleared before showing, so a selection from an earlier call is not returned when the
        // user closes without choosing.
        racun = null;
        parent.showDialog(IzborDokumenta.class);
        return racun;
    }

    /**
     * Left empty, because the only button here uses its own listener.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
    }

    public static void setRadnajedinica(Radnajedinica rj) {
        IzborDokumenta.rj = rj;
    }

    /**
     * Returns an instance whose GUI is not initialized, for the GUI builder.
     */
    @SuppressWarnings("unused")
    public static Object getGUIBuilderInstance() {
        // Builds an instance through the constructor below, which creates no components, so every
        // field stays null.
        return new IzborDokumenta(Boolean.FALSE);
    }

    @SuppressWarnings("unused")
    public IzborDokumenta(Boolean initGUI) {
    }

    /**
     * Keeps the calendar date of datum in the default time zone and replaces the time of day,
     * setting milliseconds to zero. For example, any time on a given day with 23, 59, 59 gives
     * 23:59:59.000 of that day. A null datum throws NullPointerException from Calendar.setTime.
     */
    private Timestamp getTimeStamp(Date datum, int sat, int min, int sec) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(datum);
        cal.set(Calendar.HOUR_OF_DAY, sat);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, sec);
        cal.set(Calendar.MILLISECOND, 0);
        return new Timestamp(cal.getTimeInMillis());
    }
}
