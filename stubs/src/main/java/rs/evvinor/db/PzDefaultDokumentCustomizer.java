/* Stand-in for the host program's class rs.evvinor.db.PzDefaultDokumentCustomizer (the host ERP is not part of this repository). */
package rs.evvinor.db;

import java.math.BigDecimal;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import rs.evvinor.db.entity.Artikaldokument;
import rs.evvinor.db.entity.Dokument;
import rs.evvinor.db.entity.Dtaksa;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.StavkaPK;
import rs.evvinor.db.entity.Taksafaktura;
import rs.evvinor.db.entity.Tarifnagrupa;

/**
 * Default numbering and taxes: rBroj counts documents of a type per work unit and year, rbrDok per
 * type; tax totals sum the lines' taxes per tariff group.
 */
public class PzDefaultDokumentCustomizer implements PzDokumentCustomizer {

	@Override
	public int getRBroj(PzDokument d, EntityManager em) {
		LocalDate dan = (d.getDatum() != null ? d.getDatum() : new Date(System.currentTimeMillis())).toLocalDate();
		String uslovRj = d.getRadnajedinica() == null ? "x.radnajedinica IS NULL" : "x.radnajedinica = :rj";
		Query q = em.createQuery("SELECT MAX(x.rBroj) FROM Dokument x WHERE x.tip = :tip AND " + uslovRj
				+ " AND x.datum >= :od AND x.datum < :do");
		q.setParameter("tip", d.getTip()).setParameter("od", Date.valueOf(dan.withDayOfYear(1)))
				.setParameter("do", Date.valueOf(dan.withDayOfYear(1).plusYears(1)));
		if (d.getRadnajedinica() != null)
			q.setParameter("rj", d.getRadnajedinica());
		Number max = (Number) q.getSingleResult();
		return max == null ? 1 : max.intValue() + 1;
	}

	@Override
	public int getRbrDok(PzDokument d, EntityManager em) {
		Number max = (Number) em.createQuery("SELECT MAX(x.rbrDok) FROM " + d.getClass().getSimpleName() + " x WHERE x.tip = :tip")
				.setParameter("tip", d.getTip()).getSingleResult();
		return max == null ? 1 : max.intValue() + 1;
	}

	/** Sums the lines' taxes per tariff group into the document's tax totals ("PDV" kind). */
	@Override
	public void addTaksas(PzDokument d, EntityManager em) {
		Map<String, BigDecimal[]> sume = new LinkedHashMap<>();
		List<PzProizvodDokument> stavke = new ArrayList<>(d.getArtikalDocuments());
		stavke.addAll(d.getUslugaDocuments());
		for (PzProizvodDokument s : stavke) {
			PzADTaksa t = s.getTaksa("PDV");
			if (t == null)
				continue;
			BigDecimal[] z = sume.computeIfAbsent(t.getOznTarGr(), k -> new BigDecimal[] { BigDecimal.ZERO, BigDecimal.ZERO });
			z[0] = z[0].add(s.calculateTaksa("PDV"));
			z[1] = z[1].add(s.calculateOsnovica("PDV"));
		}
		if (sume.isEmpty())
			return;
		if (d instanceof Fiskalniracun r && r.getTaksafiskalniracuns() == null)
			r.setTaksafiskalniracuns(new ArrayList<>());
		if (d instanceof Faktura f && f.getTaksafakturas() == null)
			f.setTaksafakturas(new ArrayList<>());
		Map<String, PzTaksaDokument> postojece = new HashMap<>();
		for (PzTaksaDokument t : d.getTaksaDocuments())
			if ("PDV".equals(t.getId().getTip()))
				postojece.put(t.getId().getOznTarGr(), t);
		for (Map.Entry<String, BigDecimal[]> e : sume.entrySet()) {
			PzTaksaDokument t = postojece.get(e.getKey());
			if (t == null) {
				if (d instanceof Fiskalniracun r) {
					t = r.createEmptytakTaksafiskalniracun(e.getKey(), "PDV");
					r.getTaksafiskalniracuns().add((rs.evvinor.db.entity.Taksafiskalniracun) t);
				} else if (d instanceof Faktura f) {
					Taksafaktura tf = new Taksafaktura(f.getIdDok(), "PDV", e.getKey());
					tf.setFaktura(f);
					f.getTaksafakturas().add(tf);
					t = tf;
				} else
					return;
				t.setTarifnagrupa(em.find(Tarifnagrupa.class, e.getKey()));
			}
			t.setIznos(e.getValue()[0]);
			t.setOsnovica(e.getValue()[1]);
			t.setVrsta(PzTaksaDokument.TIP_UKALKULISANI);
		}
	}

	/** Sets the document's amount to the sum of its lines (documents without lines keep theirs). */
	@Override
	public void adjust(PzDokument d, EntityManager em) {
		if (d instanceof Fiskalniracun r) {
			r.adjust();
			return;
		}
		BigDecimal s = BigDecimal.ZERO;
		int n = 0;
		for (PzProizvodDokument p : d.getArtikalDocuments()) {
			s = s.add(p.getIznos());
			n++;
		}
		for (PzProizvodDokument p : d.getUslugaDocuments()) {
			s = s.add(p.getIznos());
			n++;
		}
		if (n > 0)
			d.setIznos(s);
	}

	@Override
	public void sort(List<? extends PzProizvodDokument> stavke) {
		if (stavke != null)
			stavke.sort(Comparator.comparingInt(PzProizvodDokument::getSort));
	}

	/**
	 * Copies the header into the generic document row (created when missing) and, with the lines,
	 * its article movements and tax totals.
	 */
	@Override
	public void updateDokumentInstance(PzDokument d, boolean saStavkama, EntityManager em) {
		Dokument dok = em.find(Dokument.class, d.getIdDok());
		if (dok == null) {
			dok = new Dokument(d.getIdDok());
			em.persist(dok);
		}
		dok.setTip(d.getTip());
		dok.setPodTip(d.getPodTip());
		dok.setOznDokumenta(d.getOznDokumenta());
		dok.setOpis(d.getOpis());
		dok.setDatum(d.getDatum());
		dok.setArhiviran(d.getArhiviran());
		dok.setStorno(d.getStorno());
		dok.setIznos(d.getIznos());
		dok.setStornoIznos(d.getStornoIznos());
		dok.setrBroj(d.getrBroj());
		dok.setRadnajedinica(d.getRadnajedinica());
		dok.setKomitent(d.getKomitent());
		d.setDokument(dok);
		if (!saStavkama)
			return;
		Map<StavkaPK, Artikaldokument> stare = new HashMap<>();
		for (Artikaldokument a : dok.getArtikaldokuments())
			stare.put(a.getId(), a);
		List<Artikaldokument> nove = new ArrayList<>();
		for (PzArtikalDokument a : d.getArtikalDocuments()) {
			Artikaldokument n = new Artikaldokument(dok, a);
			Artikaldokument s = stare.remove(n.getId());
			if (s != null) {
				s.setKolicina(a.getKolicina());
				s.setCena(a.getCena());
				s.setNaziv(a.getNaziv());
				s.setRabat(a.getRabat());
				s.setProcRabata(a.getProcRabata());
			} else
				nove.add(n);
		}
		dok.getArtikaldokuments().removeAll(stare.values());
		dok.getArtikaldokuments().addAll(nove);
		for (PzTaksaDokument t : d.getTaksaDocuments())
			em.merge(new Dtaksa(d.getIdDok(), t));
	}
}
