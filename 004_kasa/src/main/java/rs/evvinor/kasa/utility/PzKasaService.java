/*
 * Fiscalizes an invoice through an LPFR client and records the result. run takes the invoice, an
 * EntityManager and an optional parent dialog from the parameters map. It builds a Fiskalniracun
 * with napraviRacun, and for a storno links that receipt to the fiscal receipt of the original
 * invoice. It then checks the LPFR state, sends the tax table, creates the fiscal invoice,
 * archives the receipt and stores the returned LPFR number on the invoice as the LPFR_BROJ
 * parameter.
 */
package rs.evvinor.kasa.utility;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.PzGenericService;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fakturaparameter;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitentparameter;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.kasa.gui.PzDialogPIN;
import rs.evvinor.kasa.gui.PzDialogTaxMap;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.model.BuyerIdentification;
import rs.evvinor.kasa.lpfr.model.InvoiceResponse;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.kasa.lpfr.model.RequestParams;
import rs.evvinor.kasa.lpfr.rest.LPFRClient;
import rs.evvinor.swing.PzDialog;

public class PzKasaService implements PzGenericService {

    @Override
    public Object run(Map<Object, Object> parameters) throws Exception {

        // The map must hold the invoice under "DOKUMENT"; if it is absent, f is null and the
        // storno check below throws a NullPointerException.
        Faktura f = (Faktura) parameters.get("DOKUMENT");
        EntityManager em = (EntityManager) parameters.get("EntityManager");
        PzDialog parent = (PzDialog) parameters.get("DIALOG_PARENT");

        // A storno invoice that has no LPFR_BROJ parameter is rejected before any receipt is built
        // or the LPFR is contacted.
        if (f.getStorno() == 1
                && f.getFakturaParameterValue("LPFR_BROJ") == null) {

            throw new PzInfoException(
                    "Ne mozete stornirati fakturu koja je uradjena pre uvodjenja sistema za e-fiskalizaciju");

        }

        // The receipt is built first so that, for a storno, its reference fields can be filled in
        // from the original receipt.
        Fiskalniracun r = napraviRacun(f);

        if (f.getStorno() == 1) {
            // Receipts are looked up by the original invoice's id; if several match, only the
            // first in the result list is used.
            List racuni = em.createQuery("SELECT r FROM Fiskalniracun r WHERE r.idFakture = " + f.getOriginal().getIdDok()).getResultList();

            if (racuni.size() == 0) {
                throw new PzInfoException("Ne mozete stornirati fakturu jer ne postoji fiskalni racun izdat po ovoj fakturi.");
            }

            Fiskalniracun original = (Fiskalniracun) racuni.get(0);

            r.setRefBroj(original.getLpfrBroj());
            r.setRefVreme(original.getLpfrVreme());
        }

        LPFRClient client = new LPFRClient();

        // With a parent dialog, attention() returns a code, and an empty string means work can go
        // on. The code "1500" leads to a PIN prompt. Any other code is turned into a message and
        // thrown.
        if (parent != null) {
            String attention = client.attention();

            if (!"".equals(attention)) {
                if ("1500".equals(attention)) {
                    String pin = PzDialogPIN.getPIN(parent);

                    if (pin == null) {
                        throw new PzInfoException("Nastavak rada nije moguc bez unosa PIN koda");
                    }

                    String response = client.verifyPIN(pin);

                    // Only the response "0100" is accepted; any other response text becomes the
                    // error message.
                    if (!"0100".equals(response)) {
                        throw new PzInfoException(response);
                    }

                    // The accepted PIN is kept in the local machine's user settings under
                    // LPFR_PIN.
                    PzApplication.getApplication().getLocalMachineUserSettings().setProperty("LPFR_PIN", pin);

                } else {
                    throw new PzInfoException(LPFRClient.getMessage(attention));
                }
            }
        } else {
            // Without a dialog no PIN can be entered, so an LPFRException from attentionWithError
            // is rethrown as a PzInfoException carrying the same message.
            try {
                client.attentionWithError();
            } catch (LPFRException e) {
                throw new PzInfoException(e.getMessage());
            }
        }

        // provera stopa poreza
        PzDialogTaxMap.checkRates(parent);
        // dostavlja se tabela stopa u LPFR servis
        client.setTaxMap(PzEntityManager.getList("SELECT t FROM TaxMap t"));

        // The subtype set in napraviRacun, sale or refund, decides both the invoice type and the
        // transaction type sent to the LPFR.
        InvoiceTransaction it = InvoiceTransaction.of(r.getPodTip());
        RequestParams params = RequestParams.getBuilder()
                .withBuyerId(r.getIdKupca())
                .withInvoiceType(it.getInvoiceType())
                .withTransactionType(it.getTransactionType())
                .withValidTo(f.getDatValute())
                .withPayment("WireTransfer", r.getIznosRacuna())
                // polja Ref Broj i Ref Vreme samo za refundaciju
                .withReferentDocumentNumber(r.getRefBroj())
                .withReferentDocumentDT(r.getRefVreme())
                .build();

        // The request parameters, including the payment amount, are already built when adjust() is
        // called.
        r.adjust();

        InvoiceResponse response = client.createInvoice(r, params);

        // The LPFR number and time are saved on the receipt before it is archived; a later storno
        // reads these two fields as its reference.
        r.setLpfrBroj(response.getInvoiceNumber());
        r.setLpfrVreme(response.getSdcDateTime());

        PzDokumentManager.getInstance().arhivirajDokument(r, true, null, em);

        // Any existing LPFR_BROJ parameter is removed from the invoice's collection and replaced
        // by a newly persisted one holding the new number.
        Fakturaparameter pfrBroj = f.getFakturaparameter(f.getIdDok(), "LPFR_BROJ");

        if (pfrBroj != null) {
            f.getFakturaparameters().remove(pfrBroj);
        }

        pfrBroj = new Fakturaparameter(f.getIdDok(), "LPFR_BROJ", response.getInvoiceNumber(), "PFR Broj racuna");

        em.persist(pfrBroj);

        f.addFakturaparameter(pfrBroj);

        // The method's effect lies entirely in the archived receipt and the invoice parameter, so
        // it returns null.
        return null;
    }

    //--------------------------------------------------------------------------
    private Fiskalniracun napraviRacun(Faktura f) {

        // Builds an unsaved receipt from the invoice and its partner, including the payment split,
        // the buyer identification and the copied items.
        Fiskalniracun r = new Fiskalniracun();

        r.setIdFakture(f.getIdDok());
        r.setProizvodfiskalniracuns(new ArrayList<>());
        r.setTaksafiskalniracuns(new ArrayList<>());
        r.setTip("FISKALNI_RACUN");
        // A storno value of 0 gives a normal sale; any other value gives a normal refund.
        r.setPodTip(f.getStorno() == 0 ? InvoiceTransaction.NORMAL_SALE.getValue() : InvoiceTransaction.NORMAL_REFUND.getValue());
        r.setStorno(f.getStorno());
        r.setKomitent(f.getKomitent());
        // The whole invoice amount is booked as a wire transfer, and every other payment kind is
        // set to zero.
        r.setVirman(f.getIznos());
        r.setGotovina(BigDecimal.ZERO);
        r.setKartice(BigDecimal.ZERO);
        r.setCekovi(BigDecimal.ZERO);
        r.setVaucer(BigDecimal.ZERO);
        r.setIps(BigDecimal.ZERO);
        r.setOstalo(BigDecimal.ZERO);
        r.setVreme(new Timestamp(new Date().getTime()));
        r.setAdresa(f.getKomitent().getAdresa());
        r.setGrad(f.getKomitent().getGrad());

        // For partner types other than 2, the buyer id is the PIB, or PIB plus JBKJS when that
        // parameter is non-blank. For example, PIB 100000000 with JBKJS 12345 gives
        // "100000000:12345".
        if (f.getKomitent().getTip() != 2) {
            Komitentparameter jbkjs = r.getKomitent().getKomitentparameter("JBKJS");

            if (jbkjs == null || "".equals(jbkjs.getValue().trim())) {
                r.setIdKupca(BuyerIdentification.PIB_KUPCA.value(r.getKomitent().getPib()));
            } else {
                r.setIdKupca(BuyerIdentification.PIB_JBKJS.value(r.getKomitent().getPib() + ":" + jbkjs.getValue()));
            }
        } else {
            // For type 2, a 13-character PIB is used as the JMBG, otherwise a 13-character
            // MatBroj; if neither applies, idKupca is left unset.
            if (f.getKomitent().getPib() != null && f.getKomitent().getPib().length() == 13) {
                r.setIdKupca(BuyerIdentification.JMBG.value(r.getKomitent().getPib()));
            } else if (f.getKomitent().getMatBroj().length() == 13) {
                r.setIdKupca(BuyerIdentification.JMBG.value(r.getKomitent().getMatBroj()));
            }
        }

        r.setIznos(f.getIznos());
        r.setMbr(f.getKomitent().getMatBroj());
        r.setNazivKupca(f.getKomitent().getNaziv());
        r.setPib(f.getKomitent().getPib());
        r.setPzuser(f.getUserKraj());
        r.setRadnajedinica(f.getRadnajedinica());

        r.kopirajArtikleSaFakture(f);
        r.getProizvodfiskalniracuns();

        return r;
    }

}
