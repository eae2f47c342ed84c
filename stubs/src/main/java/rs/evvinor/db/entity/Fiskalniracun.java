/* Stand-in for the host program's class rs.evvinor.db.entity.Fiskalniracun (the host ERP is not part of this repository). */
package rs.evvinor.db.entity;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.EntityManager;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzTaksaDokument;
import rs.evvinor.db.commons.PzParameter;

/**
 * A fiscal receipt. arhiviran: 0 open, 1 archived, 2 parked, -1 deleted. Payments per type, the
 * fiscal service's number and time, the buyer's data.
 */
@Entity
public class Fiskalniracun extends PzDokument {
	private static final long serialVersionUID = 1L;
	@ManyToOne
	@JoinColumn(name = "pzusername")
	private Pzuser pzuser;
	private Timestamp vreme;
	private BigDecimal gotovina = BigDecimal.ZERO;
	private BigDecimal cekovi = BigDecimal.ZERO;
	private BigDecimal kartice = BigDecimal.ZERO;
	private BigDecimal virman = BigDecimal.ZERO;
	private BigDecimal vaucer = BigDecimal.ZERO;
	private BigDecimal ostalo = BigDecimal.ZERO;
	private BigDecimal ips = BigDecimal.ZERO;
	private BigDecimal primljeno = BigDecimal.ZERO;
	private BigDecimal popust = BigDecimal.ZERO;
	private String lpfrBroj;
	private String lpfrVreme;
	private String refBroj;
	private String refVreme;
	private String poruka;
	private Integer idFakture;
	private String brFiskalnogIsecka;
	private String idKupca;
	private String opcionoPolje;
	private String pib;
	private String mbr;
	private String nazivKupca;
	private String adresa;
	private String grad;
	@OneToMany(mappedBy = "fiskalniracun", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<Proizvodfiskalniracun> proizvodfiskalniracuns = new ArrayList<>();
	@OneToMany(mappedBy = "fiskalniracun", cascade = CascadeType.ALL)
	private List<Taksafiskalniracun> taksafiskalniracuns = new ArrayList<>();

	@Override
	public List<? extends PzArtikalDokument> getArtikalDocuments() { return proizvodfiskalniracuns; }

	@Override
	public List<? extends PzTaksaDokument> getTaksaDocuments() {
		return taksafiskalniracuns == null ? new ArrayList<Taksafiskalniracun>() : taksafiskalniracuns;
	}

	@Override
	public void povezi() {
		for (Proizvodfiskalniracun p : proizvodfiskalniracuns) {
			p.getId().setIdDok(idDok);
			p.setFiskalniracun(this);
			p.povezi();
		}
		if (taksafiskalniracuns != null)
			for (Taksafiskalniracun t : taksafiskalniracuns)
				t.setFiskalniracun(this);
	}

	/** Next free line number. */
	int nextRBroj() {
		int max = 0;
		for (Proizvodfiskalniracun p : proizvodfiskalniracuns)
			max = Math.max(max, p.getId().getrBroj());
		return max + 1;
	}

	/** Sum of the lines' amounts. */
	public BigDecimal getIznosRacuna() {
		BigDecimal s = BigDecimal.ZERO;
		for (Proizvodfiskalniracun p : proizvodfiskalniracuns)
			s = s.add(p.getIznos());
		return s;
	}

	/** Total discount: the sum of the lines' discounts. */
	public void sumirajPopust() {
		BigDecimal s = BigDecimal.ZERO;
		for (Proizvodfiskalniracun p : proizvodfiskalniracuns)
			s = s.add(p.getPopust());
		popust = s;
	}

	/** Applies each line's discount percentage to its price before the discount. */
	public void primeniPopustNaCene() {
		for (Proizvodfiskalniracun p : proizvodfiskalniracuns) {
			double bruto = p.getProdCena().doubleValue();
			p.setRabat(bruto * p.getKolicina() * p.getProcRabata() / 100);
			p.setCena(bruto - bruto * p.getProcRabata() / 100);
		}
	}

	/** Splits the amount into goods and services (tariff groups starting with "U"). */
	public void izracunajVrednostRobe() {
		BigDecimal robe = BigDecimal.ZERO, usluge = BigDecimal.ZERO;
		for (Proizvodfiskalniracun p : proizvodfiskalniracuns) {
			PzADTaksa t = p.getTaksa("PDV");
			if (t != null && t.getOznTarGr().startsWith("U"))
				usluge = usluge.add(p.getIznos());
			else
				robe = robe.add(p.getIznos());
		}
		vrednostRobe = robe;
		vrednostUsluga = usluge;
	}

	/** Brings the amount and the goods/services split in line with the lines. */
	public void adjust() {
		iznos = getIznosRacuna();
		izracunajVrednostRobe();
	}

	/** The line of the product with the same price before discount and discount, or null. */
	public Proizvodfiskalniracun getProizvod(String sifra, int idDok, Double cena, Double procRabata) {
		for (Proizvodfiskalniracun p : proizvodfiskalniracuns)
			if (p.getId().getSfrProizvod().equals(sifra) && p.getId().getIdDok() == idDok
					&& p.getProdCena().compareTo(BigDecimal.valueOf(cena).setScale(2, RoundingMode.HALF_UP)) == 0
					&& p.getProcRabata() == procRabata)
				return p;
		return null;
	}

	public Taksafiskalniracun createEmptytakTaksafiskalniracun(String oznTarGr, String tip) {
		Taksafiskalniracun t = new Taksafiskalniracun();
		t.setId(new TaksaPK(idDok, tip, oznTarGr));
		t.setFiskalniracun(this);
		return t;
	}

	/** Adds the invoice's article lines to this receipt. */
	public void kopirajArtikleSaFakture(Faktura f) {
		for (Artikalfaktura a : f.getArtikalfakturas()) {
			Proizvodfiskalniracun p = kopija(a, a.getArtikal());
			for (Aftaksa t : a.getAftaksas())
				p.getPfrtaksas().add(new Pfrtaksa(t));
			p.povezi();
		}
		alociraj(f.getArtikalfakturas());
	}

	/** Adds the other receipt's lines to this receipt. */
	public void kopirajArtikleSaRacuna(Fiskalniracun r) {
		for (Proizvodfiskalniracun a : r.getProizvodfiskalniracuns()) {
			Proizvodfiskalniracun p = kopija(a, a.getArtikal());
			p.setProizvod(a.getProizvod());
			p.setDobSifra(a.getDobSifra());
			p.setRabat(a.getRabat());
			for (Pfrtaksa t : a.getPfrtaksas())
				p.getPfrtaksas().add(new Pfrtaksa(t));
			p.povezi();
		}
		alociraj(r.getProizvodfiskalniracuns());
	}

	/**
	 * Lines copied into an open receipt already stored (the receipt screen's) are allocated in the
	 * stock of its unit, as the screen allocates a typed line: not for codes starting with "U", nor
	 * in a unit of type V unless KOLICINE_U_VRED_PROD is set.
	 */
	private void alociraj(List<? extends PzArtikalDokument> stavke) {
		if (idDok == 0 || arhiviran != 0
				|| "V".equals(radnajedinica.getpTip()) && !PzParameter.getBoolean("KOLICINE_U_VRED_PROD", false))
			return;
		EntityManager em = PzEntityManager.getEm();
		try {
			em.getTransaction().begin();
			for (PzArtikalDokument a : stavke) {
				String sfr = a.getId().getSfrProizvod();
				if (sfr.startsWith("U"))
					continue;
				Stanje s = em.find(Stanje.class, new StanjePK(sfr, radnajedinica));
				if (s == null) {
					s = new Stanje();
					s.setId(new StanjePK(sfr, radnajedinica));
					s.setArtikal(em.find(Artikal.class, sfr));
					em.persist(s);
				}
				s.setAlocKolicina(s.getAlocKolicina() + a.getKolicina());
			}
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive())
				em.getTransaction().rollback();
			em.close();
		}
	}

	private Proizvodfiskalniracun kopija(PzArtikalDokument a, Artikal artikal) {
		int rbr = nextRBroj();
		Proizvodfiskalniracun p = new Proizvodfiskalniracun(idDok, a.getId().getSfrProizvod(), rbr, a.getBliziOpis(),
				a.getCena(), a.getJm(), a.getKolicina(), a.getNaziv(), a.getProcRabata(), null);
		p.setArtikal(artikal);
		p.setFiskalniracun(this);
		proizvodfiskalniracuns.add(p);
		return p;
	}

	/** The receipt's date is the day of its time. */
	public void setVreme(Timestamp vreme) {
		this.vreme = vreme;
		if (vreme != null)
			datum = Date.valueOf(vreme.toLocalDateTime().toLocalDate());
	}

	@Override
	public Date getDatum() { return datum == null && vreme != null ? Date.valueOf(vreme.toLocalDateTime().toLocalDate()) : datum; }
	public Timestamp getVreme() { return vreme; }
	public Pzuser getPzuser() { return pzuser; }
	public void setPzuser(Pzuser pzuser) { this.pzuser = pzuser; if (userKraj == null) userKraj = pzuser; }
	public BigDecimal getGotovina() { return gotovina; }
	public void setGotovina(BigDecimal gotovina) { this.gotovina = gotovina; }
	public BigDecimal getCekovi() { return cekovi; }
	public void setCekovi(BigDecimal cekovi) { this.cekovi = cekovi; }
	public BigDecimal getKartice() { return kartice; }
	public void setKartice(BigDecimal kartice) { this.kartice = kartice; }
	public BigDecimal getVirman() { return virman; }
	public void setVirman(BigDecimal virman) { this.virman = virman; }
	public BigDecimal getVaucer() { return vaucer; }
	public void setVaucer(BigDecimal vaucer) { this.vaucer = vaucer; }
	public BigDecimal getOstalo() { return ostalo; }
	public void setOstalo(BigDecimal ostalo) { this.ostalo = ostalo; }
	public BigDecimal getIps() { return ips; }
	public void setIps(BigDecimal ips) { this.ips = ips; }
	public BigDecimal getPrimljeno() { return primljeno; }
	public void setPrimljeno(BigDecimal primljeno) { this.primljeno = primljeno; }
	public BigDecimal getPopust() { return popust == null ? BigDecimal.ZERO : popust; }
	public String getLpfrBroj() { return lpfrBroj; }
	public void setLpfrBroj(String lpfrBroj) { this.lpfrBroj = lpfrBroj; }
	public String getLpfrVreme() { return lpfrVreme; }
	public void setLpfrVreme(String lpfrVreme) { this.lpfrVreme = lpfrVreme; }
	public String getRefBroj() { return refBroj; }
	public void setRefBroj(String refBroj) { this.refBroj = refBroj; }
	public String getRefVreme() { return refVreme; }
	public void setRefVreme(String refVreme) { this.refVreme = refVreme; }
	public String getPoruka() { return poruka; }
	public void setPoruka(String poruka) { this.poruka = poruka; }
	public Integer getIdFakture() { return idFakture; }
	public void setIdFakture(Integer idFakture) { this.idFakture = idFakture; }
	public String getBrFiskalnogIsecka() { return brFiskalnogIsecka; }
	public void setBrFiskalnogIsecka(String brFiskalnogIsecka) { this.brFiskalnogIsecka = brFiskalnogIsecka; }
	public String getIdKupca() { return idKupca; }
	public void setIdKupca(String idKupca) { this.idKupca = idKupca; }
	public String getOpcionoPolje() { return opcionoPolje; }
	public void setOpcionoPolje(String opcionoPolje) { this.opcionoPolje = opcionoPolje; }
	public String getPib() { return pib; }
	public void setPib(String pib) { this.pib = pib; }
	public String getMbr() { return mbr; }
	public void setMbr(String mbr) { this.mbr = mbr; }
	public String getNazivKupca() { return nazivKupca; }
	public void setNazivKupca(String nazivKupca) { this.nazivKupca = nazivKupca; }
	public String getAdresa() { return adresa; }
	public void setAdresa(String adresa) { this.adresa = adresa; }
	public String getGrad() { return grad; }
	public void setGrad(String grad) { this.grad = grad; }
	public List<Proizvodfiskalniracun> getProizvodfiskalniracuns() { return proizvodfiskalniracuns; }
	public void setProizvodfiskalniracuns(List<Proizvodfiskalniracun> l) { proizvodfiskalniracuns = l; }
	public List<Taksafiskalniracun> getTaksafiskalniracuns() { return taksafiskalniracuns; }
	public void setTaksafiskalniracuns(List<Taksafiskalniracun> l) { taksafiskalniracuns = l; }
}
