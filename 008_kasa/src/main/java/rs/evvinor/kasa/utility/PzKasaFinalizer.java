/*
 * Keeps cumulative sales in stock rows in step with finalized fiscal receipts and fiscal reports.
 * The constructor collects those two document types, and appliesTo checks a document's type
 * against them. The finalize method walks the document's item lines and looks up each stock row by
 * product code and the document's work unit. It marks each line as a sale or a reversal and
 * adjusts the running sales total by the line's quantity.
 */
package rs.evvinor.kasa.utility;

import java.util.List;
import java.util.Vector;

import javax.persistence.EntityManager;

import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzDokumentFinalizer;
import rs.evvinor.db.entity.Artikaldokument;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;
import rs.evvinor.globals.TipDokumentConfig;

public class PzKasaFinalizer implements PzDokumentFinalizer
{
    List<String> tipovi = new Vector<>();

    public PzKasaFinalizer()
    {
        tipovi.add(TipDokumentConfig.get().FISKALNI_RACUN);
        tipovi.add(TipDokumentConfig.get().FISKALNI_IZVESTAJ);
    }

    @Override
    public boolean appliesTo(PzDokument d)
    {
        return tipovi.contains(d.getTip());

    }

    @Override
    public void finalize(PzDokument d, EntityManager em)
    {
        // A document with no item list changes nothing.
        if (d.getDokument().getArtikaldokuments() == null)
            return;
        for (Artikaldokument ad : d.getDokument().getArtikaldokuments())
        {
            Stanje s = em.find(Stanje.class,
                               new StanjePK(ad.getId().getSfrProizvod(), d.getRadnajedinica()));

            // Skips an item with no stock row; later items are still counted.
            if (s == null)
                continue;
            // A storno value of 0 counts as a sale, and any other value counts as a reversal. For
            // example, a total of 10 with a quantity of 3 becomes 13 or 7.
            if (d.getDokument().getStorno() == 0)
            {
                ad.setVrstaPromene("P");
                s.setKumProdaje(s.getKumProdaje() + ad.getKolicina());
            }
            else
            {
                ad.setVrstaPromene("PS");
                s.setKumProdaje(s.getKumProdaje() - ad.getKolicina());
            }
        }

    }
}
