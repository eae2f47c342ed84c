/*
 * Lets the cashier pick a customer's earlier advance receipts to close a final invoice, then
 * refunds them and issues the final invoice through the L-PFR client. The dialog reads the
 * customer, the invoice and a quantity flag from the session. It lists that customer's archived
 * advance sales that still have an unrefunded remainder, and it enables issuing only when the
 * checked remainders add up to the invoice total. Issuing runs on a SwingWorker: the invoice is
 * first stock-checked and prepared in its own transaction, then one refund receipt covering all
 * checked advances is sent and archived, and its response supplies the reference and advance
 * amounts of the final invoice. Back on the event thread the invoice gets its fiscal number and
 * time, is archived and passed to PzKasaUtil.napraviFakturu, and the parent sale dialog is reset
 * before this dialog closes.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;
import javax.persistence.Query;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingWorker;

import org.eclipse.persistence.indirection.IndirectList;
import org.jdesktop.jxlayer.JXLayer;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.format.BDConverter;
import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntity;
import rs.evvinor.db.PzEntityFilter;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzEntityManagerFactory;
import rs.evvinor.db.PzEntityUtil;
import rs.evvinor.db.entity.Aftaksa;
import rs.evvinor.db.entity.Artikal;
import rs.evvinor.db.entity.Artikalfaktura;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Komitentparameter;
import rs.evvinor.db.entity.Nivelacija;
import rs.evvinor.db.entity.Pfrtaksa;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.model.BuyerIdentification;
import rs.evvinor.kasa.lpfr.model.InvoiceResponse;
import rs.evvinor.kasa.lpfr.model.InvoiceTaxItem;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.kasa.lpfr.model.RequestParams;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.reports.PzDialogJournal;
import rs.evvinor.reports.PzReportManager;
import rs.evvinor.swing.PzBusyPainterUI;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanel;
import rs.evvinor.swing.PzStatusBar;
import rs.evvinor.swing.PzTable;
import rs.evvinor.swing.PzToolBarIcon;
import rs.evvinor.swing.event.PzTableCheckboxListener;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDoubleField;
import rs.evvinor.swing.util.PzGradient;
import rs.evvinor.util.PzCacheUtility;
import rs.evvinor.util.PzDateUtility;

/**
 * The worker thread writes racun and poslednjiAvans, and the event thread reads them after get()
 * returns in done().
 */
public class PzDialogKonacniRacun extends PzDialog {
    
    private PzPanel mainPanel;
    private JToolBar toolbar;
    private JLabel lblUkupno;
    private PzButton btnIzdajRacun;
    private PzTable tblTabela;
    private JScrollPane scrollPane;
    private PzDoubleField dblUkupno;
    private PzToolBarIcon btnSlika;
    /**
     * Customer taken from the session; its tip decides buyer identification, and customers of any
     * type other than 2 must have PIB and registration number before issuing.
     */
    private final Komitent kupac;
    private PzStatusBar statusBar;
    private final JLabel jlStatusBar = new JLabel();
    private final JLabel brDok = new JLabel();
    /**
     * The final invoice being closed; pripremiRacunZaStampu may replace it with a freshly loaded
     * copy, and every later step works on that replacement.
     */
    private Fiskalniracun racun;
    /**
     * Session flag handed unchanged to PzKasaUtil.arhivirajRacun.
     */
    private Boolean updateKolicine;
    
    /**
     * Busy overlay over the main panel; it is locked while the worker runs and unlocked in the
     * finally block of done(), including when preparation returns no result.
     */
    private PzBusyPainterUI layerUI;
    private JXLayer<Component> layer;

    /**
     * Last advance in the checked list's order, set by stornirajAvanse; the refund references it
     * and the final invoice's message names it.
     */
    private Fiskalniracun poslednjiAvans;
    
    
    /**
     * The caller must put komitent, racun and updateKolicine into the session first, because
     * initGUI uses kupac in its query. paintPanel must run after initGUI because it styles the
     * mainPanel created there.
     */
    public PzDialogKonacniRacun(PzDialog dialog) {
        super(dialog);
        kupac = (Komitent) getSession().getParameter("komitent");
        racun = (Fiskalniracun) getSession().getParameter("racun");
        updateKolicine = (Boolean) getSession().getParameter("updateKolicine");
        initGUI();
        paintPanel();
    }
    
    private void paintPanel() {
        mainPanel.setPaintGradient(true);
        // A gradient in the session overrides the default one.
        if (getSession().getParameter("gradient") != null) {
            mainPanel.setGradient((PzGradient) getSession().getParameter("gradient"));
        }
        else {
            mainPanel.setGradient(PzGradient.DEFAULT_GRADIENT);
        }
    }
    
    private void initGUI() {
        try {
            BorderLayout bLayout = new BorderLayout();
            setLayout(bLayout);
            setTitle("Izaberite avanse za zatvaranje konacnog racuna");
            mainPanel = new PzPanel();
            GridBagLayout mainPanelLayout = new GridBagLayout();

            layerUI = new PzBusyPainterUI();
            // The layer wraps mainPanel, so the busy painter covers the toolbar, the table and the
            // bottom row but not the status bar.
            layer = new JXLayer<Component>(mainPanel, layerUI);
            getContentPane().add(layer, BorderLayout.CENTER);

            // Five rows and four columns: the toolbar spans row 0, the table spans rows 1 to 3,
            // and the total label, the total field and the issue button sit in row 4 at columns 0,
            // 1 and 3.
            mainPanelLayout.rowWeights = new double[] {0.0, 0.1, 0.1, 0.1, 0.0};
            mainPanelLayout.rowHeights = new int[] {7, 7, 7, 7, 20};
            mainPanelLayout.columnWeights = new double[] {0.1, 0.1, 0.1, 0.1};
            mainPanelLayout.columnWidths = new int[] {7, 7, 7, 7};
            mainPanel.setLayout(mainPanelLayout);
            {
                toolbar = new JToolBar();
                mainPanel.add(toolbar, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, 
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                FlowLayout toolbarLayout = new FlowLayout();
                toolbarLayout.setAlignment(FlowLayout.LEFT);
                toolbarLayout.setHgap(10);
                toolbar.setLayout(toolbarLayout);
                toolbar.setOpaque(false);
                {
                    btnSlika = new PzToolBarIcon();
                    toolbar.add(btnSlika);
                    btnSlika.setText("Slika|dokumenta|(F2)");
                    btnSlika.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/presentation_chart.png")));
                    btnSlika.setActionCommand("slika");
                    btnSlika.addActionListener(this);
                    btnSlika.setShortcut("F2");
                }
            }
            scrollPane = new JScrollPane();
            mainPanel.add(scrollPane, new GridBagConstraints(0, 1, 4, 3, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(7, 7, 7, 7), 0, 0));
            {
                tblTabela = new PzTable();
                // With sorting off, rows keep the query's order by LPFR time.
                tblTabela.setSortable(false);
                scrollPane.setViewportView(tblTabela);
                tblTabela.setFilter(new PzEntityFilter() {

                    @Override
                    public Object[] getValues(PzEntity entity) {
                        // The middle column shows the remainder after refunds, the same figure
                        // that the checkbox listener sums and that the query requires to be above
                        // zero.
                        Fiskalniracun dok = (Fiskalniracun) entity;
                        return new Object[]{
                            dok.getLpfrBroj(),
                            dok.getIznos().subtract(dok.getStornoIznos()),
                            dok.getDatum()};
                    }
                    
                    @Override
                    public String[] getColumnNames() {
                        return new String[]{
                            "PFR broj", "Iznos avansa", "Datum dokumenta"
                        };
                    }
                });
                tblTabela.addCheckboxListener(new PzTableCheckboxListener() {
                    
                    
                    @Override
                    public void valueChanged(int rowIndex,
                                            PzEntity entity, boolean newValue) {
                        // The total is rebuilt from all checked rows on every change, using the
                        // amount left after refunds, as shown in the column.
                        List<Fiskalniracun> checked = tblTabela.getCheckedEntities();
                        BigDecimal total = BigDecimal.ZERO;
                        for (Fiskalniracun fiskalniracun : checked) {
                            total = total.add(fiskalniracun.getIznos().subtract(fiskalniracun.getStornoIznos()));
                        }
                        dblUkupno.setVal(total);
                        
                        // the invoice can be issued only when the selected advances cover its amount exactly
                        if (total.equals(racun.getIznosRacuna())) {
                            dblUkupno.setForeground(Color.GREEN);
                            btnIzdajRacun.setEnabled(true);
                        }
                        else {
                            dblUkupno.setForeground(Color.RED);
                            btnIzdajRacun.setEnabled(false);
                        }
                    }
                });
            }
            {
                EntityManager em = PzEntityManager.getEm();  
                Query q = null;
                
                
                System.out.println("Komitent je: " + kupac);
                // Lists this customer's advance sales that are archived and still have an amount
                // left after refunds, oldest fiscal time first. An advance refunded in full by
                // stornirajAvanse drops out because its stornoIznos then equals its iznos.
                q = em.createQuery("SELECT f FROM Fiskalniracun f " +
                    "where f.podTip='Advance-Sale' and f.komitent.sfrKomitent=:sifra " +
                    "and f.arhiviran = 1 and f.iznos - f.stornoIznos > 0 ORDER BY f.lpfrVreme");
                q.setParameter("sifra", kupac.getSfrKomitent());

                Vector<PzEntity> data = (Vector<PzEntity>) q.getResultList();
                System.out.println("Nasao je racuna: " + data.size());
                tblTabela.setData(data, Fiskalniracun.class);
                // Column 0 becomes the checkbox column that drives the listener above.
                tblTabela.setCheckboxColumn(0);
                // The entity manager is closed once the rows are loaded, so the listed advances
                // are used afterwards outside its persistence context.
                em.close();
                tblTabela.getTableHeader().setFocusable(false);
                tblTabela.requestFocusInWindow();
                // The first row is selected only when there is one, so F2 has an advance to show.
                if (tblTabela.getDataSize() > 0) {
                    tblTabela.setRowSelectionInterval(0, 0);
                }
            }
            
            {
                btnIzdajRacun = new PzButton("Izdaj račun");
                mainPanel.add(btnIzdajRacun,
                        new GridBagConstraints(3, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 7), 0, 0));
                btnIzdajRacun.setActionCommand("preuzmi");
                btnIzdajRacun.addActionListener(this);
                btnIzdajRacun.setIcon(new ImageIcon(getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
                // Starts disabled; only the checkbox listener enables it.
                btnIzdajRacun.setEnabled(false);

            }
            {
                lblUkupno = new JLabel("Ukupno:");
                lblUkupno.setFont(new Font("SansSerif", Font.BOLD, 14));
                mainPanel.add(lblUkupno,
                        new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 0, 10, 10), 0, 0));
                lblUkupno.setName("lblUkupno");
            }
            {
                dblUkupno = new PzDoubleField();
                dblUkupno.setFont(new Font("SansSerif", Font.BOLD, 18));
                dblUkupno.setForeground(Color.RED);
                dblUkupno.setFocusable(false);
                dblUkupno.setEditable(false);
                dblUkupno.setOpaque(false);
                mainPanel.add(dblUkupno, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 10, 0), 0, 0));
            }
            {
                statusBar = new PzStatusBar();
                getContentPane().add(statusBar, BorderLayout.SOUTH);
                statusBar.add(jlStatusBar);
                jlStatusBar.setText(" Broj stavki");
                statusBar.add(brDok);
                brDok.setFocusable(false);
                brDok.setOpaque(false);
            }
            setSize(800, 450);
            setMinimumSize(new Dimension(800, 450));
            pack();
        } catch (Exception e) {
            PzMysqlExceptionHandler.handle(null, e);
        }
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        // Both the toolbar icon and the issue button register this dialog as their listener; the
        // action command picks the handler.
        PzButton button = (PzButton) e.getSource();
        String actionCommand = button.getActionCommand();
        if (actionCommand.equals("slika")) {
            showReport();
        }
        else if (actionCommand.equals("preuzmi")) {
            izdajRacun();
        }
    }
    
    private void izdajRacun() {
        // The checks run in order: a customer is present, identifiers are present for customers of
        // any type other than 2, and at least one advance is checked. stornirajAvanse relies on
        // the last check because it reads the last advance after its loop.
        if (kupac == null) {
            JOptionPane.showMessageDialog(this, "Morate izabrati kupca", "Greska", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        if (kupac.getTip() != 2 && 
                (kupac.getPib() == null || kupac.getPib().trim().equals("") || kupac.getMatBroj() == null || kupac.getMatBroj().equals(""))) {
            JOptionPane.showMessageDialog(this, "Faktura se ne može izdati jer kupac nema unet PIB ili matični broj",
                    "Greska", JOptionPane.ERROR_MESSAGE);
            return;          
        }
        
        if (tblTabela.getCheckedEntities().size() == 0) {
            JOptionPane.showMessageDialog(this, "Morate selektovati avanse koji ce se koristiti za zatvaranje konacnog racuna", "Greska", JOptionPane.ERROR_MESSAGE);
            return;
        }
        
        // Locked before the worker starts; every path through done() unlocks it in its finally
        // block.
        layerUI.setLocked(true);
        
        SwingWorker<InvoiceResponse, Object> worker = new SwingWorker<InvoiceResponse, Object>() {

            @Override
            protected InvoiceResponse doInBackground() throws Exception {
                // A false result means the stock check failed. Returning null makes done() exit
                // without refunding, archiving or showing a message.
                if (!pripremiRacunZaStampu(false, true)) return null;
                // The refund must precede the final invoice because the invoice quotes its number, date,
                // total and summed tax as the referent document and the advance already paid.
                InvoiceResponse storno = stornirajAvanse();
                // The refund total becomes the advance amount, and the summed refund tax items
                // become the advance tax of the final invoice; for example, tax items of 200 and
                // 50 give an advance tax of 250.
                BigDecimal advance = storno.getTotalAmount();
                BigDecimal advanceTax = BigDecimal.ZERO;
                for (InvoiceTaxItem tax : storno.getTaxItems()) {
                    advanceTax = advanceTax.add(tax.getAmount());
                }
                LPFRClient client = new LPFRClient();
           
                client.attention();
                Boolean bezKase = (Boolean) getSession().getParameter("bez_kase");
                if (bezKase == null) {
                    bezKase = Boolean.FALSE;
                }
                InvoiceTransaction it = InvoiceTransaction.NORMAL_SALE;
                String buyerId = null;
                // Type 0 with a non-empty JBKJS parameter sends PIB and JBKJS joined by a colon,
                // so PIB P and JBKJS J give PIB_JBKJS.value("P:J"). Type 0 without it sends the
                // PIB alone, type 2 with a 13-character PIB sends it as JMBG, and any other case
                // sends no buyer ID.
                if (kupac.getTip() == 0) {
                    Komitentparameter jbkjs = kupac.getKomitentparameter("JBKJS");
                    buyerId = jbkjs != null && !"".equals(jbkjs.getValue()) ? BuyerIdentification.PIB_JBKJS.value(kupac.getPib() + ":" + jbkjs.getValue())
                                : BuyerIdentification.PIB_KUPCA.value(kupac.getPib());
                }
                else if (kupac.getTip() == 2 && kupac.getPib() != null && kupac.getPib().length() == 13) {
                    buyerId = BuyerIdentification.JMBG.value(kupac.getPib());
                }

                // This sets the session customer on racun again; pripremiRacunZaStampu had set the
                // entity found in its own entity manager.
                racun.setKomitent(kupac);
                // The final invoice declares a zero cash payment and refers to the refund receipt
                // just issued, not to the advances themselves. Its message is one line naming the
                // last advance's LPFR number and its date in dd.MM.yyyy. form, ended by CRLF, or
                // is empty when that advance has no time.
                RequestParams.Builder builder = RequestParams.getBuilder()
                        .withInvoiceType(it.getInvoiceType())
                        .withTransactionType(it.getTransactionType())
                        .withPayment("Cash", BigDecimal.ZERO)
                        .withReferentDocumentNumber(storno.getInvoiceNumber()) 
                        .withReferentDocumentDT(storno.getSdcDateTime())
                        .withAdvance(advance)
                        .withAdvanceTax(advanceTax)
                        .withBuyerId(buyerId)
                        .withMessage(poslednjiAvans != null && poslednjiAvans.getVreme() != null ? 
                        "Poslednji avansni račun: " + poslednjiAvans.getLpfrBroj() + " " 
                            + new SimpleDateFormat("dd.MM.yyyy.").format(poslednjiAvans.getVreme()) + "\r\n" : "");
                // The tax map is loaded fresh for each call.
                client.setTaxMap(PzEntityManager.getList("SELECT t FROM TaxMap t"));
                InvoiceResponse res = client.createInvoice(racun, builder.build());
                return res;
            }

            @Override
            protected void done() {
                // Read from the session again on the event thread; it is false when the session or
                // the parameter is absent.
                Boolean bezKase = getSession() != null && getSession().getParameter("bez_kase") != null ?
                      (Boolean)getSession().getParameter("bez_kase") : Boolean.FALSE;  
                try {
                    // get() wraps any exception from doInBackground in an ExecutionException,
                    // which is why the L-PFR error is looked for as the cause.
                    InvoiceResponse odstampan = get();
                    if (odstampan == null) return;
                    // The number and time from the fiscal response must be on racun before
                    // archiving, so the archived receipt carries them.
                    racun.setLpfrBroj(odstampan.getInvoiceNumber());
                    racun.setLpfrVreme(odstampan.getSdcDateTime());
                    // After archiving, the invoice document is made from racun, the parent sale
                    // dialog gets a fresh receipt, and then this dialog closes. A failure at any
                    // step skips the later ones and leaves the dialog open.
                    arhivirajRacun(bezKase);
                    PzKasaUtil.napraviFakturu(racun, kupac, racun.getDatum());
                    napraviPrazanRacun();
                    dispose();
                }
                catch (Exception e) {
                    if (e.getCause() instanceof LPFRException) {
                        JOptionPane.showMessageDialog(PzDialogKonacniRacun.this,
                                ((LPFRException)e.getCause()).getFullMessage(), 
                                "L-PFR greska", JOptionPane.ERROR_MESSAGE);
                    }
                    else if (e instanceof OptimisticLockException || e instanceof OptimisticLockException) {
                        // Optimistic lock failures are only printed here; pripremiRacunZaStampu
                        // and arhivirajRacun already retry them themselves.
                        e.printStackTrace();
                    }
                    else {
                        PzMysqlExceptionHandler.handle(e);
                    }
                }
                finally {
                    layerUI.setLocked(false);
                }
                
            }
        };
        
        worker.execute();

    }   

    /**
     * Runs in its own transaction. It checks stock, reloads the invoice with its items and
     * document when it already has an id, and fills type, sub-type, refund flag, discount sums,
     * buyer data and server time. It optionally creates and archives a price level adjustment and
     * lets PzKasaUtil prepare the invoice for printing. It returns false only when the stock check
     * fails, and an optimistic lock failure restarts the whole method with a new entity manager.
     */
    private boolean pripremiRacunZaStampu(boolean arhiviraj, boolean saNivelacijom) throws Exception {
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            em.getTransaction().begin();
            InvoiceTransaction it = InvoiceTransaction.NORMAL_SALE;
            // Because it is fixed to NORMAL_SALE, the first test holds and the stock check runs on
            // every call.
            if (it.equals(InvoiceTransaction.NORMAL_SALE) &&
                    !PzKasaUtil.proveriStanje(racun, em)) return false;
            if (racun.getIdDok() != 0) {       
                // The query join-fetches the items and the document, so they are loaded in this
                // entity manager before it closes.
                racun = (Fiskalniracun) em.createQuery(
                    "SELECT f FROM Fiskalniracun F JOIN FETCH f.proizvodfiskalniracuns " + "JOIN FETCH f.dokument WHERE f.idDok=" + racun.getIdDok())   
                    .getSingleResult();
            }
            // An invoice type of Normal maps to FISKALNI_RACUN and any other type to ISECAK;
            // storno is 1 only for the transaction type Refund.
            racun.setTip(it.getInvoiceType().equals("Normal") ? 
                    "FISKALNI_RACUN" : "ISECAK");
            racun.setPodTip(it.getValue());
            racun.setStorno(it.getTransactionType().equals("Refund") ? 1 : 0);
            racun.sumirajPopust();
            // The whole invoice total is booked to virman.
            racun.setVirman(racun.getIznosRacuna());
            
            // Customers of type 2 get no buyer ID here; all others get their PIB.
            String idKupca = kupac.getTip() != 2 ? BuyerIdentification.PIB_KUPCA.value(kupac.getPib())
                    : null;
            
            racun.setIdKupca(idKupca != null ? idKupca : null);
            
            racun.setKomitent((Komitent) em.find(Komitent.class, kupac.getSfrKomitent()));
            
            // Server time, not the local clock, stamps the invoice.
            Timestamp datum = PzDateUtility.getServerTime(em);
            racun.setVreme(datum);
            Nivelacija nivelacija = null;
            // The adjustment is created from an in-memory Faktura built from racun's items and is
            // archived in this same transaction.
            if (saNivelacijom) {
                Faktura f = getFaktura(racun, em);
                nivelacija = PzEntityUtil.createNivelacija(f, false, true, em);
                arhiviraj(nivelacija, em);
            }
            
            // Buyer name, address and identifiers are copied only for customers of a type other
            // than 2.
            if (kupac != null && kupac.getTip() != 2) {
                racun.setPib(kupac.getPib());
                racun.setMbr(kupac.getMatBroj());
                racun.setNazivKupca(kupac.getNaziv());
                racun.setAdresa(kupac.getAdresa());
                racun.setGrad(kupac.getGrad());
                racun.setKomitent((Komitent) em.find(Komitent.class, kupac.getSfrKomitent()));
            }
            
            // izdajRacun passes false here, so this preparation does not archive; arhivirajRacun
            // does that after the fiscal response.
            PzKasaUtil.pripremiZaStampu(racun, em, arhiviraj);
            em.getTransaction().commit();
        }
        catch (Exception e) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            // on a concurrent modification retry, repeating the price level adjustment since the rollback discarded it
            if (e instanceof OptimisticLockException || e instanceof OptimisticLockException) {
                return pripremiRacunZaStampu(arhiviraj, saNivelacijom);
            }
            else throw e;
        }
        finally {
            em.close();
        }
        return true;
    }
    
    /**
     * Archives racun with its fiscal data in a new transaction. An optimistic lock failure, direct
     * or as the cause, rolls back and calls the method again with a new entity manager.
     */
    private void arhivirajRacun(boolean bezKase) throws Exception {
         EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            em.getTransaction().begin();
            PzKasaUtil.arhivirajRacun(racun, em, updateKolicine, bezKase);
            em.getTransaction().commit();
        }
        catch (Exception e) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            Throwable cause = e.getCause();
            if ((e instanceof OptimisticLockException) 
                    || (cause != null && cause instanceof OptimisticLockException)) {
                e.printStackTrace();
                arhivirajRacun(bezKase);
            }
            else throw e;
        }        
    }
    
    /**
     * Builds a new Faktura in memory from the receipt's items, which pripremiRacunZaStampu uses as
     * the source of the price level adjustment. It has one line per kept item, with that item's
     * quantity, price, name, unit and taxes, and it is dated with the server date and set to the
     * receipt's unit.
     */
    public Faktura getFaktura(Fiskalniracun racun, EntityManager em) {
        Faktura f = null;
        f = new Faktura();
        f.setTip("FAKTURA");
        f.setArtikalfakturas(new IndirectList());
        f.setRadnajedinica(racun.getRadnajedinica());
        f.setDatum(PzDateUtility.getServerDate(em));
        Artikal a;
        Artikalfaktura af;
        for (Proizvodfiskalniracun proizvod : racun.getProizvodfiskalniracuns()) {
            if (proizvod.getId().getSfrProizvod().endsWith("U")) continue;
            af = new Artikalfaktura();
            a = (Artikal) em.find(Artikal.class, proizvod.getId().getSfrProizvod());
            af.setArtikal(a);
            // Every line gets the same first and last id parts, 1, and the lines differ only by
            // product code.
            af.setId(1, proizvod.getId().getSfrProizvod(), 1);
            af.setKolicina(proizvod.getKolicina());
            af.setCena(proizvod.getCena());
            af.setNaziv(proizvod.getNaziv());
            af.setJm(proizvod.getJm());
            af.setAftaksas(new Vector<Aftaksa>());
            // Each of the item's taxes becomes one line tax carrying the tax group, rate and type,
            // with 0 in the fourth position and an empty last field; items without taxes get an
            // empty list.
            if (proizvod.getTaksas() != null && proizvod.getTaksas().size() != 0) {                
                for (PzADTaksa t : proizvod.getTaksas()) {
                    af.getAftaksas().add(new Aftaksa(f.getIdDok(), 
                                            proizvod.getId().getSfrProizvod(), 
                                            t.getOznTarGr(), 
                                            0, 
                                            t.getStopa(), 
                                            t.getOznVrstaTG(), ""));
                }
            }
            f.getArtikalfakturas().add(af);
        }
        return f;
   }

    private void arhiviraj(Nivelacija nivel, EntityManager em) throws Exception {
        // Tolerates null, and archives the adjustment inside the caller's transaction.
        if (nivel == null) return;

        PzDokumentManager.getInstance().arhivirajDokument(nivel, true, null, em);
    }

    /**
     * Resets the parent sale dialog for the next sale unless the session has an izArhiveObrisanih
     * parameter; the parent must be a PzDialogIzradaMaloprodajnogRacunaNew or the cast fails. A
     * new receipt is created only when the parent reports it has none, and optimistic lock
     * failures retry the whole method.
     */
    private void napraviPrazanRacun() {
        if (getSession().getParameter("izArhiveObrisanih") != null) return;
        
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            em.getTransaction().begin();
            if (!((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).getFiskalniRacun()) {
                ((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).createFiskalniRacun(em);
            }
            ((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).refreshDataTable();
            ((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).refreshIznos();
            ((PzDialogIzradaMaloprodajnogRacunaNew)getParent()).resetDialogData();
            em.getTransaction().commit();
        }
        catch (Exception e) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (e instanceof OptimisticLockException || (e.getCause() instanceof OptimisticLockException)) {
                napraviPrazanRacun();
            }
            else PzMysqlExceptionHandler.handle(e);
        }
        finally {
            em.close();
        }
    }
    
    /**
     * Issues and archives one advance refund receipt covering every checked advance, in one
     * transaction, and returns the L-PFR response. It needs at least one checked advance, because
     * the code after the loop reads poslednjiAvans. Any failure rolls back the refund amounts
     * written to the advances and rethrows the exception.
     */
    private InvoiceResponse stornirajAvanse() throws Exception {
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        
        try {
            em.getTransaction().begin();
            InvoiceTransaction it = InvoiceTransaction.ADVANCE_REFUND;
            List<Fiskalniracun> avansi = tblTabela.getCheckedEntities();
            Fiskalniracun s = new Fiskalniracun();
            s.setPzuser(PzApplication.getApplication().getSession().getLoggedUser());
            s.setTip("ISECAK");
            s.setPodTip(it.getValue());
            s.setStorno(1);
            s.setKomitent(kupac);
            // Buyer ID follows the final invoice's rule without the JBKJS variant: PIB for type 0,
            // JMBG for type 2 with a 13-character PIB, and none otherwise.
            if (kupac.getTip() == 0) {
                s.setIdKupca(BuyerIdentification.PIB_KUPCA.value(kupac.getPib()));
            }
            else if (kupac.getTip() == 2 
                    && kupac.getPib() != null && kupac.getPib().length() == 13) {
                s.setIdKupca(BuyerIdentification.JMBG.value(kupac.getPib()));
            }
            s.setVreme(PzDateUtility.getServerTime(em));
            List<Proizvodfiskalniracun> stavke = new ArrayList<Proizvodfiskalniracun>();
            // Reset so a value from an earlier attempt never survives; after the loop it holds the
            // last checked advance.
            poslednjiAvans = null;
            Proizvodfiskalniracun p1;
            for (Fiskalniracun a : avansi) {
                // Items of all advances merge by product code into stavke, and each merged line
                // points at the refund receipt.
                for (Proizvodfiskalniracun p : a.getProizvodfiskalniracuns()) {
                    p1 = getStavka(p, stavke);
                    p1.setFiskalniracun(s);
                }
                // The payment fields are zeroed on each pass; the value after the loop is the one
                // that counts.
                s.setKartice(BigDecimal.ZERO);
                s.setGotovina(BigDecimal.ZERO);
                s.setCekovi(BigDecimal.ZERO);
                s.setVirman(BigDecimal.ZERO);
                s.setVaucer(BigDecimal.ZERO);
                s.setOstalo(BigDecimal.ZERO);
                s.setIps(BigDecimal.ZERO);
                // Each advance is marked refunded in full, on both the receipt row and its
                // document row, using its whole amount and not the remainder shown in the table;
                // the query in initGUI then no longer lists it. These bulk updates run in this
                // transaction, so a rollback undoes them.
                em.createQuery("UPDATE Fiskalniracun f set f.stornoIznos = " + a.getIznos() 
                        + " WHERE f.idDok = " + a.getIdDok()).executeUpdate();
                em.createQuery("UPDATE Dokument f set f.stornoIznos = " + a.getIznos() 
                        + " WHERE f.idDok = " + a.getIdDok()).executeUpdate();
                poslednjiAvans = a;
            }
            // The unit, the reference number and the reference time come from the last advance
            // only, even when several advances are refunded.
            s.setRadnajedinica(poslednjiAvans.getRadnajedinica());
            s.setProizvodfiskalniracuns(stavke);
            s.setRefBroj(poslednjiAvans.getLpfrBroj());
            s.setRefVreme(poslednjiAvans.getLpfrVreme());

            RequestParams.Builder builder = RequestParams.getBuilder()
                    .withInvoiceType(it.getInvoiceType())
                    .withTransactionType(it.getTransactionType())
                    .withPayment("Cash", BigDecimal.ZERO)
                    .withBuyerId(s.getIdKupca())
                    .withReferentDocumentNumber(s.getRefBroj())
                    .withReferentDocumentDT(s.getRefVreme());
            LPFRClient client = new LPFRClient();
            
            client.attention();
            client.setTaxMap(PzEntityManager.getList("SELECT t FROM TaxMap t"));
            // adjust() runs after all items are attached and before the receipt is sent.
            s.adjust();
            InvoiceResponse r = client.createInvoice(s, builder.build());
            // The fiscal number and time are stored before archiving so the archived refund
            // carries them.
            s.setLpfrBroj(r.getInvoiceNumber());
            s.setLpfrVreme(r.getSdcDateTime());
            // Archived in the same transaction as the amount updates, so both commit together.
            PzDokumentManager.getInstance().arhivirajStorno(s,
                    PzEntityManager.KOLICINE_NEPROMENJENE, PzEntityManager.KOLICINA_UKUPNA, true, null, em);
            em.getTransaction().commit();

            return r;
        }
        catch (Exception e) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            throw e;
        }
        finally {
            em.close();
        }
    }
    
    // merges items with the same product code into a single line holding the summed value
    private Proizvodfiskalniracun getStavka(Proizvodfiskalniracun s, List<Proizvodfiskalniracun> stavke) {
        // Example: an advance line for product X with quantity 2 at 50 creates a line priced 100
        // at quantity 1. A later line for X with quantity 1 at 30 raises it to 130, still at
        // quantity 1. Each product of quantity and price passes through BDConverter.getIznos
        // before it is added.
        Proizvodfiskalniracun found = null;
        for (Proizvodfiskalniracun p : stavke) {
            if (s.getId().getSfrProizvod().equals(p.getId().getSfrProizvod())) {
                found = p;
                found.setCena(found.getCena() + BDConverter.getIznos(s.getKolicina()*s.getCena()).doubleValue());
                found.setKolicina(1d);
                break;
            }
        }
        // A new line takes the next index in stavke (0, 1, ...) and carries one tax entry built
        // from the first source item's PDV tax; items merged into it later add no taxes.
        if (found == null) {
            found = new Proizvodfiskalniracun(0, s.getSifra(), stavke.size(), s.getBliziOpis(), 
                    BDConverter.getIznos(s.getKolicina()*s.getCena()).doubleValue(), "", 1d, s.getNaziv(), 
                    s.getProcRabata(), s.getDobSifra());
            found.setArtikal(s.getArtikal());
            found.setProizvod(s.getProizvod());
            found.setPfrtaksas(new ArrayList<Pfrtaksa>());
            found.getPfrtaksas().add(new Pfrtaksa(s.getTaksa("PDV")));
            stavke.add(found);
        }
        return found;
    }

    /**
     * Adds two amounts, treating null as zero, so saberi(null, 5) gives 5.
     */
    private BigDecimal saberi(BigDecimal d1, BigDecimal d2) {
                BigDecimal dd1 = d1 == null ? 
                    BigDecimal.ZERO : d1;
                BigDecimal dd2 = d2 == null ? 
                    BigDecimal.ZERO : d2;
                return dd1.add(dd2);
    }
    
    /**
     * Shows the selected advance. If it has an LPFR number and its image file exists, the stored
     * receipt image from the journal folder is shown; otherwise a report is generated.
     */
    private void showReport() {
        try {
        if (tblTabela.getSelectedEntity() != null) {
            // This local racun is the selected advance and shadows the invoice field.
            Fiskalniracun racun = (Fiskalniracun) tblTabela.getSelectedEntity();
            String pfrBroj = racun.getLpfrBroj();
            if (pfrBroj == null) PzReportManager.createAndShowReport(this, racun);
            else {
                // The journal folder is chosen by the part of the LPFR time before "T", and the
                // image file is named by the LPFR number plus ".png".
                File dir = PzCacheUtility.getJournalDir(racun.getLpfrVreme().split("T")[0]);
                File file = new File(dir.getAbsolutePath() + File.separator + pfrBroj + ".png");
                if (!file.exists()) PzReportManager.createAndShowReport(this, racun);
                else {
                    BufferedImage receipt = ImageIO.read(file);
                    // The image and the number reach PzDialogJournal through the session.
                    getSession().putParameter("RECEIPT", receipt);
                    getSession().putParameter("PFR-BROJ", pfrBroj);
                    showDialog(PzDialogJournal.class);                    
                }
            }
        }
        }
        catch (Exception e) {
            PzMysqlExceptionHandler.handle(this, e);
        }
        
    }
    
}
