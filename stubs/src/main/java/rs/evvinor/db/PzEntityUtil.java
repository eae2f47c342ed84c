/* Stand-in for the host program's class rs.evvinor.db.PzEntityUtil (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import rs.evvinor.core.PzApplication;
import rs.evvinor.db.entity.Artikalnivelacija;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Nivelacija;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;

/** Derived documents: storno copies and price-levelling documents. */
public final class PzEntityUtil {
	private PzEntityUtil() {
	}

	/**
	 * A new, unsaved storno of the receipt: its header, buyer, payments and fiscal number and time
	 * (the storno screen refunds by them before it signs the storno), referring to its fiscal number,
	 * with the lines less what archived stornos of it already returned.
	 */
	public static PzDokument createStorno(PzDokument d) {
		Fiskalniracun r = (Fiskalniracun) d;
		Fiskalniracun s = new Fiskalniracun();
		s.setTip(r.getTip());
		s.setPodTip(r.getPodTip());
		s.setStorno(1);
		s.setRadnajedinica(r.getRadnajedinica());
		s.setKomitent(r.getKomitent());
		s.setPzuser(PzApplication.getApplication().getSession().getLoggedUser());
		s.setVreme(new Timestamp(System.currentTimeMillis()));
		s.setRefBroj(r.getLpfrBroj());
		s.setRefVreme(r.getLpfrVreme());
		s.setLpfrBroj(r.getLpfrBroj());
		s.setLpfrVreme(r.getLpfrVreme());
		s.setIdKupca(r.getIdKupca());
		s.setOpcionoPolje(r.getOpcionoPolje());
		s.setPib(r.getPib());
		s.setMbr(r.getMbr());
		s.setNazivKupca(r.getNazivKupca());
		s.setAdresa(r.getAdresa());
		s.setGrad(r.getGrad());
		s.setGotovina(r.getGotovina());
		s.setCekovi(r.getCekovi());
		s.setKartice(r.getKartice());
		s.setVirman(r.getVirman());
		s.setVaucer(r.getVaucer());
		s.setOstalo(r.getOstalo());
		s.setIps(r.getIps());
		s.kopirajArtikleSaRacuna(r);
		if (r.getLpfrBroj() != null) {
			Map<String, Double> vraceno = new HashMap<>();
			EntityManager em = PzEntityManager.getEm();
			try {
				List<?> l = em.createQuery("SELECT p.id.sfrProizvod, SUM(p.kolicina) FROM Proizvodfiskalniracun p WHERE"
						+ " p.fiskalniracun.storno = 1 AND p.fiskalniracun.arhiviran = 1 AND p.fiskalniracun.refBroj = :ref"
						+ " GROUP BY p.id.sfrProizvod").setParameter("ref", r.getLpfrBroj()).getResultList();
				for (Object o : l)
					vraceno.put((String) ((Object[]) o)[0], ((Number) ((Object[]) o)[1]).doubleValue());
			} finally {
				em.close();
			}
			for (Iterator<Proizvodfiskalniracun> i = s.getProizvodfiskalniracuns().iterator(); i.hasNext();) {
				Proizvodfiskalniracun p = i.next();
				double v = vraceno.getOrDefault(p.getId().getSfrProizvod(), 0.0);
				double umanjenje = Math.min(v, p.getKolicina());
				vraceno.put(p.getId().getSfrProizvod(), v - umanjenje);
				if (umanjenje > 0)
					p.setRabat(p.getKolicina() == 0 ? 0 : p.getRabat() * (p.getKolicina() - umanjenje) / p.getKolicina());
				p.setKolicina(p.getKolicina() - umanjenje);
				if (p.getKolicina() <= 0)
					i.remove();
			}
		}
		s.setIznos(s.getIznosRacuna());
		return s;
	}

	/**
	 * A price-levelling document for the articles whose price on the document differs from the
	 * selling price in stock of the document's work unit; null when no price differs. Archiving it
	 * sets the new prices in stock.
	 */
	public static Nivelacija createNivelacija(PzDokument d, boolean arhiviraj, boolean prodajnaCena, EntityManager em) {
		Nivelacija n = new Nivelacija();
		BigDecimal razlika = BigDecimal.ZERO;
		int rbr = 0;
		for (PzArtikalDokument a : d.getArtikalDocuments()) {
			Stanje s = em.find(Stanje.class, new StanjePK(a.getId().getSfrProizvod(), d.getRadnajedinica()));
			double nova = a.getProdCena().doubleValue();
			if (s == null || Math.abs(s.getProdCena() - nova) < 0.005)
				continue;
			n.getArtikalnivelacijas().add(new Artikalnivelacija(a.getId().getSfrProizvod(), ++rbr, s.getKolicina(), s.getProdCena(), nova));
			razlika = razlika.add(BigDecimal.valueOf((nova - s.getProdCena()) * s.getKolicina()));
		}
		if (rbr == 0)
			return null;
		n.setTip("NIVELACIJA");
		n.setRadnajedinica(d.getRadnajedinica());
		n.setDatum(d.getDatum() != null ? d.getDatum() : new Date(System.currentTimeMillis()));
		n.setOpis("Nivelacija po dokumentu " + (d.getOznDokumenta() == null ? "" : d.getOznDokumenta()));
		n.setIznos(razlika.setScale(2, java.math.RoundingMode.HALF_UP));
		return n;
	}
}
