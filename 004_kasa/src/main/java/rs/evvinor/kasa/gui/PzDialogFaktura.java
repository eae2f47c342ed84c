/*
 * Issues an invoice (faktura) for the current fiscal receipt to a chosen customer, and registers
 * it with the L-PFR fiscal service unless the session flag bez_kase is set. The PzDialog
 * constructor reads the receipt and a quantity-update flag from the session, and setEntity
 * supplies the customer. Pressing OK validates the customer. A SwingWorker then clears the
 * receipt's tax rows, reloads and fills the receipt in its own transaction together with any
 * price-level (nivelacija) document, and sends it. done() stores the fiscal number, archives the
 * receipt, creates the invoice and resets the parent till dialog. Optimistic lock conflicts during
 * preparing, archiving and resetting are handled by repeating that step.
 */
package rs.evvinor.kasa.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.OptimisticLockException;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

import org.eclipse.persistence.indirection.IndirectList;
import org.jdesktop.application.Application;
import org.jdesktop.jxlayer.JXLayer;

import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntity;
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
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.kasa.gui.util.PzKasaUtil;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.model.BuyerIdentification;
import rs.evvinor.kasa.lpfr.model.InvoiceResponse;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.kasa.lpfr.model.RequestParams;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.sifarnici.gui.PzDialogKomintenti;
import rs.evvinor.swing.PzBusyPainterUI;
import rs.evvinor.swing.PzButton;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzPanelHeader;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.fields.PzDateField;
import rs.evvinor.swing.fields.PzNumericOnlyTextField;
import rs.evvinor.swing.fields.PzTextField;
import rs.evvinor.util.PzDateUtility;

public class PzDialogFaktura extends PzDialog {

    private static final long serialVersionUID = -8623631508687990340L;
    private JPanel mainPanel;
    private PzDateField dfDatumValute;
    private PzButton btnOk;
    private JLabel lblHBKJSopis;
    private PzTextField txtJBKJS;
    private JLabel lblJBKJS;
    private JLabel lblRok;
    private PzTextField tfNazivKupca;
    private PzNumericOnlyTextField tfSifraKupca;
    private JLabel lblKupac;
    private PzPanelHeader pnlHeader;
    /**
     * Customer set only by setEntity; it stays null until then, and actionPerformed rejects a
     * click in that state.
     */
    private Komitent kupac;
    /**
     * Receipt being invoiced; read from the session by the PzDialog constructor, then replaced by
     * a freshly loaded instance in pripremiRacunZaStampu.
     */
    private Fiskalniracun racun;
    /**
     * Passed unchanged to PzKasaUtil.arhivirajRacun; like racun, only the PzDialog constructor
     * sets it.
     */
    private Boolean updateKolicine;
    /**
     * Locked before the background work starts and unlocked in done(), blocking input while the
     * fiscal request runs.
     */
    private PzBusyPainterUI layerUI;
    private JXLayer<Component> layer;

    /**
     * Leaves racun and updateKolicine null, so this form has no receipt to invoice.
     */
    public PzDialogFaktura(JFrame frame) {

        super(frame);
        initGUI();
    }

    public PzDialogFaktura(PzDialog frame) {

        super(frame);
        // The session must hold "racun" before this dialog opens; a value of another type makes
        // the cast throw.
        racun = (Fiskalniracun) getSession().getParameter("racun");
        updateKolicine = (Boolean) getSession().getParameter("updateKolicine");
        initGUI();
    }

    private void initGUI() {
        try {
            mainPanel = new JPanel();
            GridBagLayout pnlContentLayout = new GridBagLayout();
            layerUI = new PzBusyPainterUI();
            layer = new JXLayer(mainPanel, layerUI);
            getContentPane().add(layer, BorderLayout.CENTER);
            // Five rows and four columns, matching the gridy values below: header, customer,
            // JBKJS, due date and OK button.
            pnlContentLayout.rowWeights = new double[]{0.0, 0.0, 0.1, 0.0, 0.1};
            pnlContentLayout.rowHeights = new int[]{7, 7, 20, 7, 7};
            pnlContentLayout.columnWeights = new double[]{0.0, 0.0, 0.1, 0.1};
            pnlContentLayout.columnWidths = new int[]{7, 112, 7, 7};
            mainPanel.setLayout(pnlContentLayout);
            mainPanel.setPreferredSize(new java.awt.Dimension(472, 194));
            {
                pnlHeader = new PzPanelHeader();
                pnlHeader.setOpaque(false);
                pnlHeader.setTitle("Izdavanje fakture");
                pnlHeader.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/cashier1.png")));
                mainPanel.add(pnlHeader, new GridBagConstraints(0, 0, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                lblKupac = new JLabel();
                mainPanel.add(lblKupac, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
                lblKupac.setText("Kupac");
            }
            {
                tfSifraKupca = new PzNumericOnlyTextField();
                tfSifraKupca.setFKField(Komitent.class, PzDialogKomintenti.class, true, null);
                mainPanel.add(tfSifraKupca, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
                tfSifraKupca.setName("tfSifraKupca");
            }
            {
                tfNazivKupca = new PzTextField();
                mainPanel.add(tfNazivKupca, new GridBagConstraints(2, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 5, 10), 0, 0));
                tfNazivKupca.setName("tfNazivKupca");
            }
            {
                dfDatumValute = new PzDateField();
                mainPanel.add(dfDatumValute, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            }
            {
                // No text is set here; this and the other named labels get their text from the
                // resource map injected at the end, matched by component name.
                lblRok = new JLabel();
                mainPanel.add(lblRok, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 5), 0, 0));
                lblRok.setName("lblRok");
            }
            {
                btnOk = new PzButton();
                btnOk.addActionListener(this);
                btnOk.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("rs/evvinor/kasa/resource/img/check.png")));
                mainPanel.add(btnOk, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
                btnOk.setName("btnOk");
            }
            {
                lblJBKJS = new JLabel();
                mainPanel.add(lblJBKJS, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 0), 0, 0));
                lblJBKJS.setName("lblJBKJS");
            }
            {
                txtJBKJS = new PzTextField();
                mainPanel.add(txtJBKJS, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
            }
            {
                lblHBKJSopis = new JLabel();
                mainPanel.add(lblHBKJSopis, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
                lblHBKJSopis.setName("lblHBKJSopis");
            }

            this.setSize(488, 237);
            // Runs after every component is added so the named ones exist when resources are
            // injected; any exception in setup is only printed, leaving a partly built dialog.
            Application.getInstance().getContext().getResourceMap(this.getClass()).injectComponents(getContentPane());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the customer by key through the shared entity manager, then shows code, name and,
     * when present, the JBKJS parameter. Entities of other types are ignored. A customer without
     * JBKJS leaves whatever text the field already had.
     */
    public void setEntity(PzEntity entity, Component component) {
        if (entity instanceof Komitent) {
            kupac = (Komitent) entity;
            kupac = (Komitent) PzEntityManager.getEm().find(Komitent.class, kupac.getSfrKomitent());
            tfSifraKupca.setVal(kupac.getSfrKomitent());
            tfNazivKupca.setText(kupac.getNaziv());
            Komitentparameter jbkjs = kupac.getKomitentparameter("JBKJS");
            if (jbkjs != null) {
                txtJBKJS.setVal(jbkjs.getValue());
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Validation runs on the event thread before locking, so a rejected click leaves the
        // dialog usable.
        if (kupac == null) {
            JOptionPane.showMessageDialog(this, "Morate izabrati kupca", "Greska", JOptionPane.ERROR_MESSAGE);
            return;
        }
        // PIB and registration number are both required; the PIB is trimmed before the empty
        // check, but the registration number is compared as stored, so one made only of spaces
        // passes.
        if (kupac.getPib() == null || kupac.getPib().trim().equals("")
                || kupac.getMatBroj() == null || kupac.getMatBroj().equals("")) {
            JOptionPane.showMessageDialog(this, "Faktura se ne može izdati jer kupac nema unet PIB ili matični broj", "Greska", JOptionPane.ERROR_MESSAGE);
            return;
        }
        layerUI.setLocked(true);
        SwingWorker<InvoiceResponse, Object> worker = new SwingWorker<InvoiceResponse, Object>() {
            // Only the bez_kase branch can set this false; in the fiscal branch a failed
            // preparation is signalled by returning null instead.
            private boolean pripremljen = true;

            @Override
            protected InvoiceResponse doInBackground() throws Exception {
                LPFRClient client = new LPFRClient();
                // Called before the tax rows are cleared, so if it throws, the worker ends without
                // touching the database.
                client.attention();
                // Removes the receipt's stored tax rows before preparation; errors there are
                // reported but do not stop the worker.
                ocisti();
                // A missing flag counts as false, so the receipt goes to the fiscal service.
                Boolean bezKase = (Boolean) getSession().getParameter("bez_kase");
                if (bezKase == null) {
                    bezKase = Boolean.FALSE;
                }
                if (!bezKase) {
                    InvoiceTransaction it = InvoiceTransaction.NORMAL_SALE;
                    // Prepares without archiving; archiving happens in done(), only after the
                    // service returned an invoice. A false result, such as a failed stock check,
                    // ends the worker with null, which done() treats as nothing to do.
                    if (!pripremiRacunZaStampu(false, true)) {
                        return null;
                    }
                    // The buyer id depends on whether a JBKJS was entered: an empty field gives
                    // the PIB_KUPCA form of the PIB, while a value such as 12345 gives the
                    // PIB_JBKJS form followed by ":12345".
                    String buyerId = txtJBKJS.getText().trim().equals("") ? BuyerIdentification.PIB_KUPCA.value(kupac.getPib()) : BuyerIdentification.PIB_JBKJS.value(kupac.getPib());
                    if (!txtJBKJS.getText().trim().equals("")) {
                        buyerId += ":" + txtJBKJS.getText().trim();
                    }
                    // The receipt amount is declared as one wire-transfer payment, with the due
                    // date as validity and a signed copy requested.
                    RequestParams.Builder builder = RequestParams.getBuilder().withInvoiceType(it.getInvoiceType())
                            .withTransactionType(it.getTransactionType()).withPayment("WireTransfer", racun.getIznos())
                            .withValidTo(dfDatumValute.getVal()).withBuyerId(buyerId).withCopyWithSignature(true);
                    // A positive total discount adds a printed line stating it in dinars; zero
                    // adds nothing.
                    if (racun.getPopust().compareTo(BigDecimal.ZERO) > 0) {
                        builder.withMessage("\r\nKUPOVINOM U NAŠOJ PRODAVNICI OSTVARILI STE POPUST OD " + PzFormatFactory.getIznosFormat().format(racun.getPopust()) + " DINARA \r\n\r\n");
                    }
                    // The tax map is reloaded from the database on every request before the
                    // invoice is created.
                    client.setTaxMap(PzEntityManager.getList("SELECT t FROM TaxMap t"));
                    return client.createInvoice(racun, builder.build());
                } else {
                    // Without the fiscal device the receipt is prepared and archived at once, with
                    // a message saying it was not printed; null is returned in both outcomes.
                    racun.setPoruka("Račun registrovan bez štampanja na fiskalnom štampaču");
                    pripremljen = pripremiRacunZaStampu(true, true);
                    return null;
                }
            }

            @Override
            protected void done() {
                // Guards against a missing session or flag, defaulting to false.
                Boolean bezKase = ((getSession() != null) && (getSession().getParameter("bez_kase") != null)) ? (Boolean) getSession().getParameter("bez_kase") : false;
                try {
                    InvoiceResponse odstampan = get();
                    // Returns without closing when preparation failed or the fiscal service
                    // returned nothing, so the dialog stays open for another try.
                    if (!pripremljen || (odstampan == null && !bezKase)) {
                        return;
                    }
                    if (!bezKase) {
                        // The fiscal number and time are stored on the receipt before archiving,
                        // so the archived copy carries them.
                        racun.setLpfrBroj(odstampan.getInvoiceNumber());
                        racun.setLpfrVreme(odstampan.getSdcDateTime());
                    }
                    // After a successful registration the steps run in this order: archive the
                    // receipt, build the invoice for the customer with the due date, reset the
                    // parent's receipt, close.
                    arhivirajRacun(bezKase);
                    PzKasaUtil.napraviFakturu(racun, kupac, dfDatumValute.getVal());
                    napraviPrazanRacun();
                    dispose();
                } catch (Exception e) {
                    // Exceptions from doInBackground reach here wrapped by get(), so an L-PFR
                    // error is recognised by its cause and shown with its full message; exceptions
                    // from the archiving and invoice steps also land in this block.
                    if (e.getCause() instanceof LPFRException) {
                        JOptionPane.showMessageDialog(PzDialogFaktura.this, ((LPFRException) e.getCause()).getFullMessage(), "L-PFR greska", JOptionPane.ERROR_MESSAGE);
                    } else if (e instanceof OptimisticLockException || e instanceof OptimisticLockException) {
                        e.printStackTrace();
                    } else {
                        PzMysqlExceptionHandler.handle(e);
                    }
                } finally {
                    // Unlocks on every path, including the early return above.
                    layerUI.setLocked(false);
                }
            }
        };
        worker.execute();
    }

    /**
     * Deletes this receipt's Taksafiskalniracun and Dtaksa rows in one short transaction with its
     * own entity manager. A failure is passed to the handler and rolled back, not rethrown, so the
     * caller continues.
     */
    private void ocisti() {
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            em.getTransaction().begin();
            em.createQuery("DELETE FROM Taksafiskalniracun t WHERE t.id.idDok=" + racun.getIdDok()).executeUpdate();
            em.createQuery("DELETE FROM Dtaksa t WHERE t.id.idDok=" + racun.getIdDok()).executeUpdate();
            em.getTransaction().commit();
        } catch (Exception e) {
            PzMysqlExceptionHandler.handle(e);
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
        } finally {
            em.close();
        }
    }

    /**
     * Runs preparation in its own transaction: stock check, reload with items and document, type
     * and customer fields, server time, optional price-level document, then
     * PzKasaUtil.pripremiZaStampu with the archive flag. It returns false only when the stock
     * check fails. Other errors roll back and are rethrown, except optimistic lock conflicts,
     * which repeat the whole call.
     */
    private boolean pripremiRacunZaStampu(boolean arhiviraj, boolean saNivelacijom) throws Exception {
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            em.getTransaction().begin();
            InvoiceTransaction it = InvoiceTransaction.NORMAL_SALE;
            if (it.equals(InvoiceTransaction.NORMAL_SALE)) {
                if (!PzKasaUtil.proveriStanje(racun, em)) {
                    return false;
                }
            }
            // Replaces the field with an instance managed by this entity manager, with its items
            // and document fetched, so the changes below are committed by this transaction.
            racun = (Fiskalniracun) em.createQuery("SELECT f FROM Fiskalniracun F JOIN FETCH f.proizvodfiskalniracuns JOIN FETCH f.dokument WHERE f.idDok=" + racun.getIdDok()).getSingleResult();
            // Invoice type "Normal" maps to FISKALNI_RACUN and any other to ISECAK; a "Refund"
            // transaction sets storno to 1, any other to 0.
            racun.setTip(it.getInvoiceType().equals("Normal") ? "FISKALNI_RACUN" : "ISECAK");
            racun.setPodTip(it.getValue());
            racun.setStorno(it.getTransactionType().equals("Refund") ? 1 : 0);
            racun.sumirajPopust();
            // The receipt amount is booked as paid by wire transfer.
            racun.setVirman(racun.getIznosRacuna());
            racun.setIdKupca(BuyerIdentification.PIB_KUPCA.value(kupac.getPib()));
            // The timestamp comes from the database server, not the local clock.
            Timestamp datum = PzDateUtility.getServerTime(em);
            racun.setVreme(datum);
            Nivelacija nivelacija = null;
            // The price-level document is derived from a temporary invoice built from the receipt
            // lines and archived in the same transaction, so a rollback discards it as well.
            if (saNivelacijom) {
                Faktura f = getFaktura(racun, em);
                nivelacija = PzEntityUtil.createNivelacija(f, false, true, em);
                arhiviraj(nivelacija, em);
            }
            if (kupac != null) {
                racun.setPib(kupac.getPib());
                racun.setMbr(kupac.getMatBroj());
                racun.setNazivKupca(kupac.getNaziv());
                racun.setAdresa(kupac.getAdresa());
                racun.setGrad(kupac.getGrad());
                // The customer is found again in this entity manager so the receipt references an
                // instance managed here.
                racun.setKomitent((Komitent) em.find(Komitent.class, kupac.getSfrKomitent()));
            }
            PzKasaUtil.pripremiZaStampu(racun, em, arhiviraj);
            em.getTransaction().commit();
            // The notice appears only after a successful commit, and only when a price-level
            // document was created.
            if (nivelacija != null) {
                pnlHeader.setText("Registrovana je promena cene tako da će biti izrađena nivelacija.");
            }
        } catch (Exception e) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (e instanceof OptimisticLockException || e instanceof OptimisticLockException) {
                // Retry after rollback with the same request: the rollback discarded any level
                // document created before the conflict.
                return pripremiRacunZaStampu(arhiviraj, saNivelacijom);
            }
            throw e;
        } finally {
            em.close();
        }
        return true;
    }

    /**
     * Archives through PzKasaUtil. An optimistic lock conflict, thrown directly or as the cause,
     * is printed and the archive repeated with the same arguments; any other error is rethrown to
     * done().
     */
    private void arhivirajRacun(boolean bezKase) throws Exception {
        try {
            PzKasaUtil.arhivirajRacun(racun, updateKolicine, bezKase);
        } catch (Exception e) {
            Throwable cause = e.getCause();
            if (e instanceof OptimisticLockException || (cause != null && cause instanceof OptimisticLockException)) {
                e.printStackTrace();
                arhivirajRacun(bezKase);
            } else {
                throw e;
            }
        }
    }

    /**
     * Builds an unsaved FAKTURA from the receipt's lines, dated with the server date and due on
     * the dialog's date. Products whose code ends in U are skipped. Every other line gets the
     * article found by code, plus quantity, price, name, unit and the tax group code, rate and
     * kind of each tax. Example: lines with codes 100 and 200U yield one Artikalfaktura, for 100.
     */
    public Faktura getFaktura(Fiskalniracun racun, EntityManager em) {
        Faktura f = null;
        f = new Faktura();
        f.setTip("FAKTURA");
        f.setArtikalfakturas(new IndirectList());
        f.setRadnajedinica(racun.getRadnajedinica());
        f.setDatum(PzDateUtility.getServerDate(em));
        f.setDatValute(dfDatumValute.getVal());
        for (Proizvodfiskalniracun proizvod : racun.getProizvodfiskalniracuns()) {
            if (!proizvod.getId().getSfrProizvod().endsWith("U")) {
                Artikalfaktura af = new Artikalfaktura();
                Artikal a = (Artikal) em.find(Artikal.class, proizvod.getId().getSfrProizvod());
                af.setArtikal(a);
                // Every line gets the same fixed first and last id parts; only the product code
                // differs.
                af.setId(1, proizvod.getId().getSfrProizvod(), 1);
                af.setKolicina(proizvod.getKolicina());
                af.setCena(proizvod.getCena());
                af.setNaziv(proizvod.getNaziv());
                af.setJm(proizvod.getJm());
                // A fresh list is set even when the line has no taxes, so getAftaksas() below is
                // never null.
                af.setAftaksas(new Vector<Aftaksa>());
                if (proizvod.getTaksas() != null && proizvod.getTaksas().size() != 0) {
                    for (PzADTaksa t : proizvod.getTaksas()) {
                        af.getAftaksas().add(new Aftaksa(f.getIdDok(), proizvod.getId().getSfrProizvod(), t.getOznTarGr(), 0, t.getStopa(), t.getOznVrstaTG(), ""));
                    }
                }
                f.getArtikalfakturas().add(af);
            }
        }
        return f;
    }

    /**
     * Null means no price-level document was created, so there is nothing to archive.
     */
    private void arhiviraj(Nivelacija nivel, EntityManager em) throws Exception {
        if (nivel == null) {
            return;
        }
        PzDokumentManager.getInstance().arhivirajDokument(nivel, true, null, em);
    }

    /**
     * Skipped when the session flag izArhiveObrisanih is set. Otherwise, in one transaction, it
     * asks the parent till dialog to create a receipt when its getFiskalniRacun() returns false,
     * then refreshes its table and amount and resets its data. The parent must be a
     * PzDialogIzradaMaloprodajnogRacunaNew, or the cast throws. Optimistic lock conflicts, direct
     * or as cause, roll back and repeat the call; other errors go to the handler.
     */
    private void napraviPrazanRacun() {
        if (getSession().getParameter("izArhiveObrisanih") != null) return;
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        try {
            em.getTransaction().begin();
            if (!((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).getFiskalniRacun()) {
                ((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).createFiskalniRacun(em);
            }
            ((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).refreshDataTable();
            ((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).refreshIznos();
            ((PzDialogIzradaMaloprodajnogRacunaNew) getParent()).resetDialogData();
            em.getTransaction().commit();
        } catch (Exception e) {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (e instanceof OptimisticLockException || e.getCause() instanceof OptimisticLockException) {
                napraviPrazanRacun();
            } else {
                PzMysqlExceptionHandler.handle(e);
            }
        } finally {
            em.close();
        }
    }
}
