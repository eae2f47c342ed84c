/*
 * Prepares retail fiscal bills (Fiskalniracun) and other documents for a cash register, sends them
 * to it, and records the outcome in the database. The steps it offers are a stock check
 * (proveriStanje), preparing and persisting the bill (pripremiZaStampu), building a
 * CashRegisterBill and sending it through CashRegisterHandler (stampajRacun, bill), and archiving
 * with stock booking (arhivirajRacun). Device replies and errors are written as coloured HTML
 * lines into one shared text component set with setTxtComponent. The stope table turns
 * tariff-group codes into the characters the device receives as tax rates. The static synchronized
 * methods all share the class lock, so none of them runs at the same time as another.
 */
package rs.evvinor.kasa.gui.util;

import java.math.BigDecimal;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.JTextComponent;

import net.sf.jasperreports.engine.util.JRLoader;

import rs.evvinor.core.format.BDConverter;
import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.core.log.PzLogger;
import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDefaultDokumentCustomizer;
import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzDokumentCustomizer;
import rs.evvinor.db.PzDokumentManager;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.PzEntityManagerFactory;
import rs.evvinor.db.PzProizvodDokument;
import rs.evvinor.db.PzTaksaDokument;
import rs.evvinor.db.commons.PzFirma;
import rs.evvinor.db.commons.PzParameter;
import rs.evvinor.db.entity.Faktura;
import rs.evvinor.db.entity.Fakturaservisa;
import rs.evvinor.db.entity.Firma;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.db.entity.Radnajedinica;
import rs.evvinor.db.entity.Stanje;
import rs.evvinor.db.entity.StanjePK;
import rs.evvinor.db.entity.Taksafaktura;
import rs.evvinor.db.entity.Taksafiskalniracun;
import rs.evvinor.db.entity.Tarifnagrupa;
import rs.evvinor.db.entity.Uslugafaktura;
import rs.evvinor.db.management.PzPorukeManager;
import rs.evvinor.exceptions.PzInfoException;
import rs.evvinor.msg.device.cashregister.CashRegisterHandler;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.exceptions.CRException;
import rs.evvinor.reports.PzReportManager;
import rs.evvinor.reports.PzSingleListDataSource;
import rs.evvinor.reports.engine.standard.PzBeanDataSourceAdapter;
import rs.evvinor.reports.engine.standard.PzDataSourceExtended;
import rs.evvinor.swing.PzDialog;
import rs.evvinor.swing.PzWorkerDialog;
import rs.evvinor.swing.exceptionhandlers.PzMysqlExceptionHandler;
import rs.evvinor.swing.util.PzSwingUtility;
import rs.evvinor.util.PzDateUtility;
import rs.evvinor.util.PzFileUtility;
import rs.evvinor.util.PzMathUtility;

public class PzKasaUtil {
	/**
	 * Target for device messages written by setInfoUredjaj and appendInfoLine; both do nothing
	 * while it is null.
	 */
	private static JTextComponent txtComponent;
	/**
	 * False until setInfoUredjaj has written its first message into the current component. The
	 * first message replaces the whole text and later ones are appended; setTxtComponent resets
	 * it.
	 */
	private static boolean first;
	/**
	 * Maps a tariff-group code, as returned by PzADTaksa.getOznTarGr, to the character sent as an
	 * article's tax rate. The T0 and U0 entries depend on the firm's getPdvObveznik value. If
	 * reading the firm fails, those two keys stay absent and convertStopa throws
	 * NullPointerException for them.
	 */
	private static HashMap<String, Character> stope = new HashMap<String, Character>();
	static {
		try {
			if (PzFirma.getFirma().getPdvObveznik() == 0) {
				stope.put("T0", 'A');
				stope.put("U0", 'A');
			} else {
				stope.put("T0", 'G');
				stope.put("U0", 'G');
			}
		} catch (Exception e) {
			PzMysqlExceptionHandler.handle(e);
			e.printStackTrace();
		}
		stope.put("T1", 'd');
		stope.put("U1", 'd');
		stope.put("T11", 'd');
		stope.put("U11", 'd');
		stope.put("T2", 'E');
		stope.put("U2", 'E');
	}

	/**
	 * Diacritic letters and their ASCII spellings, applied to article names by prevedi and
	 * prevediDok; translateMessage keeps its own copy of the same pairs.
	 */
	private static HashMap<String, String> slova = new HashMap<String, String>();
	static {
		slova = new HashMap<String, String>();
		slova.put("š", "s");
		slova.put("đ", "dj");
		slova.put("č", "c");
		slova.put("ć", "c");
		slova.put("ž", "z");
		slova.put("Š", "S");
		slova.put("Đ", "Dj");
		slova.put("Č", "C");
		slova.put("Ć", "C");
		slova.put("Ž", "Z");
	}

	/**
	 * Stamps the bill with the database server's time and runs pripremiZaStampu with archiving on,
	 * inside whatever transaction the caller holds on em.
	 */
	@Deprecated
	public static void arhivirajRacunOld(final Fiskalniracun racun,
			final EntityManager em) throws Exception {
		final Timestamp datum = PzDateUtility.getServerTime(em);

		racun.setVreme(datum);
		pripremiZaStampu(racun, em, true);
	}

	/**
	 * Returns false, after showing an error dialog, when a goods line has no stock row in the
	 * bill's unit or its available quantity (kolicina minus alocKolicina) is below zero; zero
	 * available still passes. Lines whose product code starts with U are not checked. Any
	 * exception is handed to the MySQL handler and also yields false.
	 */
	public static boolean proveriStanje(final Fiskalniracun racun,
			final EntityManager em) {
		// Samo za stanje pronađi artikle sa istim šiframa kao što je i u artikal
		// documents
		if (racun.getRadnajedinica().getMinusKolicine().equals("DOZVOLJEN")) {
			return true;
		}
		try {
			// Pristup stanju ide samo jednim upitom, a ne
			// posebno za svaki proizvod

			final List<String> sifre = new ArrayList<>();
			for (final Proizvodfiskalniracun pf : racun.getProizvodfiskalniracuns()) {
				sifre.add(pf.getId().getSfrProizvod());
			}

			// Each row is [product code, available quantity]. The second column is cast to Double
			// below, so a different numeric type ends in the catch block.
			final List list = em.createQuery(
					"SELECT s.id.sfrProizvod, " + "s.kolicina - s.alocKolicina " + "FROM Stanje s WHERE s.radnajedinica = :rj "
							+ "AND s.id.sfrProizvod in :sfrProizvod")
					.setParameter("rj", racun.getRadnajedinica()).setParameter("sfrProizvod", sifre).getResultList();

			for (final Proizvodfiskalniracun pf : racun.getProizvodfiskalniracuns()) {
				if (pf.getId().getSfrProizvod().startsWith("U")) {
					continue;
				}

				Double kol = null;
				// Linear scan over the query rows for this line's code. Example: rows [P1, 3.0]
				// and [P2, -1.0] let P1 pass and make P2 fail.
				for (final Object object : list) {
					final Object[] l = (Object[]) object;
					if (pf.getId().getSfrProizvod().equals(l[0])) {
						kol = (Double) l[1];
					}
				}

				if (kol == null) {
					PzSwingUtility.showErrorMessage(null,
							"Proizvod " + pf.getId().getSfrProizvod() + " nema definisanu cenu! Unos nije moguć!");
					return false;
				}

				if (kol < 0) {
					PzSwingUtility.showErrorMessage(null,
							"Nema dovoljno raspoložive količine artikla " + pf.getId().getSfrProizvod()
							+ "! Unos nije moguć!");
					return false;
				}
			}

		} catch (final Exception e) {
			PzMysqlExceptionHandler.handle(e);
			return false;
		}
		return true;
	}

	/**
	 * Books a sold or returned bill against Stanje rows, found by product code plus the unit's
	 * ogranak and rj keys. The rows come from em.find, so they are managed and the changes reach
	 * the database when the caller's transaction commits. Lines whose PDV tariff group starts with
	 * U are skipped. Example: kolicina 10, alocKolicina 3, kumIzlaza 5 and a NormalSale line of 2
	 * give kolicina 8, kumIzlaza 7, alocKolicina 1.
	 */
	public static void updateStanje(final Fiskalniracun racun, final EntityManager em) {
		final boolean kolicineUVredProd = PzParameter.getBoolean("KOLICINE_U_VRED_PROD", false, em);
		if (racun.getRadnajedinica().getpTip().equals("V")
				&& !kolicineUVredProd) {
			return; // u veleprodaji (pTip=V) ne azurira stanje osim ako je
			// ukljucen parametar KOLICINE_U_VRED_PROD
		}
		for (final Proizvodfiskalniracun pf : racun.getProizvodfiskalniracuns()) {

			if (pf.getTaksa("PDV").getOznTarGr().startsWith("U")) {
				continue;
			}
			final StanjePK spk = new StanjePK(pf.getId().getSfrProizvod(), racun
					.getRadnajedinica().getId().getOznOgranak(), racun
					.getRadnajedinica().getId().getOznRj());
			final Stanje s = (Stanje) em.find(Stanje.class, spk);

			s.setDatZadIzlaza(new Date(racun.getDatum().getTime()));
			// Only subtypes starting with Normal move kolicina and kumIzlaza. Those ending in Sale
			// take stock out; any other Normal subtype puts it back and lowers kumIzlaza. The
			// allocation below is released for every subtype.
			if (racun.getPodTip().startsWith("Normal")) {
				if (racun.getPodTip().endsWith("Sale")) {
					s.setKolicina(s.getKolicina() - pf.getKolicina());
					s.setKumIzlaza(s.getKumIzlaza() + pf.getKolicina());
				} else {
					s.setKolicina(s.getKolicina() + pf.getKolicina());

					s.setKumIzlaza(s.getKumIzlaza() - pf.getKolicina());
				}
			}
			s.setAlocKolicina(s.getAlocKolicina() - pf.getKolicina());
		}

	}

	/**
	 * Makes sure a tax list exists before aggregation. addTaksa returns without doing anything
	 * when the list is null, so calling addTaksaRacun directly on such a bill adds no rows.
	 */
	public static void addTaksas(final Fiskalniracun racun) {

		if (racun.getTaksafiskalniracuns() == null) {

			racun.setTaksafiskalniracuns(new Vector<Taksafiskalniracun>());
		}
		addTaksaRacun(racun);
	}

	public static void addTaksaRacun(final Fiskalniracun racun) {
		// A null or empty product list leaves the tax rows unchanged.
		if ((racun.getProizvodfiskalniracuns() != null) && (racun.getProizvodfiskalniracuns().size() > 0)) {
			for (final Proizvodfiskalniracun proizvod : racun.getProizvodfiskalniracuns()) {
				addTaksa(proizvod, racun, racun.getRadnajedinica());
			}
		}
	}

	/**
	 * Merges one product line's PDV into the bill's tax rows, one row per tariff group. The group
	 * entity is loaded by the code of the line's PDV taxa. A matching row gets the line's tax and
	 * base added and rounded; otherwise a new row of type PDV is created. Example: two lines in
	 * one group with tax 20/base 100 and tax 10/base 50 end up as one row with tax 30 and base
	 * 150. Exceptions go to the MySQL handler and are not rethrown.
	 */
	private static void addTaksa(final Proizvodfiskalniracun proizvod, final Fiskalniracun racun,
			final Radnajedinica rj) {
		try {
			if (racun.getTaksafiskalniracuns() == null) {
				return;
			}
			boolean found = false;

			Tarifnagrupa tg = null;

			tg = (Tarifnagrupa) PzEntityManager.find(Tarifnagrupa.class, proizvod.getTaksa("PDV").getId()
					.getOznTarGr());
			/**
			 * find existing tax object
			 */
			for (final Taksafiskalniracun td : racun.getTaksafiskalniracuns()) {
				if (td.getTarifnagrupa().getOznTarGr().equals(tg.getOznTarGr())) {
					td.setIznos(PzMathUtility.round(td.getIznos().add(proizvod.calculateTaksa("PDV"))));
					td.setVrsta(PzTaksaDokument.TIP_UKALKULISANI);
					td.setOsnovica(PzMathUtility.round(td.getOsnovica().add(proizvod.calculateOsnovica("PDV"))));
					found = true;
				}
			}
			if (!found) {
				System.out.println("Tarifna grupa je " + tg.getOznTarGr());
				final Taksafiskalniracun td = racun.createEmptytakTaksafiskalniracun(tg.getOznTarGr(), null);
				td.getId().setTip("PDV");
				td.setTarifnagrupa(tg);
				td.setIznos(PzMathUtility.round(proizvod.calculateTaksa("PDV")));
				td.setOsnovica(proizvod.calculateOsnovica("PDV"));
				td.setVrsta(PzTaksaDokument.TIP_UKALKULISANI);
				racun.getTaksafiskalniracuns().add(td);
			}

		} catch (final Exception e) {
			PzMysqlExceptionHandler.handle(e);
		}

	}

	/**
	 * Shows a Jasper report of the bill: the firm and the bill are the header beans and the
	 * product lines the detail rows. Only the cash-bill report file gets the tax subreport and its
	 * data source built from the bill's tax rows. Other reports get a plain or storno title
	 * depending on getStorno. fname is resolved as a resource of the parent's class loader.
	 */
	public static void showReports(final PzDialog parent, final Fiskalniracun racun, String fname)
			throws Exception {
		String title = "";
		final List<Object> data = new Vector<Object>();
		data.add(PzFirma.getFirma());
		data.add(racun);
		final PzDataSourceExtended ds = new PzDataSourceExtended(data, racun.getProizvodfiskalniracuns());
		ds.setAdapter(new PzBeanDataSourceAdapter());
		final Map<String, Object> params = new HashMap<String, Object>();

		if (fname
				.equals("rs/evvinor/kasa/resource/reports/compiled/gotovinski.racun.jasper")) {
			title = "Gotovinski račun br." + racun.getOznDokumenta();
			params.put(
					"porezSubreport",
					JRLoader.loadObject(PzFileUtility.getReportFileAsInputStream(
							"rs/evvinor/reports/compiled/subreport.porez.jasper", new PzReportManager()
							.getClass().getClassLoader())));
			params.put("porezDS", new PzSingleListDataSource(racun.getTaksafiskalniracuns()));

		} else {
			if (racun.getStorno() == 0) {
				title = "Račun br." + racun.getOznDokumenta();
			} else {
				title = "Storno Račun br." + racun.getOznDokumenta();
			}
		}

		// Parameters every report receives; the article-name layout comes from NAZIV_ARTIKLA, with
		// jedan_red as the fallback.
		params.put("nazivArtikla", PzParameter.getParameterValue("NAZIV_ARTIKLA", "jedan_red"));
		params.put("title", title);
		params.put("reklama", "");

		PzReportManager.createAndShowReport(parent, ds, parent.getClass().getClassLoader()
				.getResource(fname), params, title, PzReportManager.REPORT_TYPE_JASPER);
	}

	/**
	 * Returns the four-argument result and commits even when it is false, since a failed print is
	 * reported by value rather than by exception.
	 */
	public static boolean stampajRacun(final PzDokument dokument, final Boolean predracun,
			final BigDecimal[] iznosi) throws Exception {
		// This overload rolls back on failure and always closes em. The four-argument overload
		// does not use em itself.
		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			em.getTransaction().begin();
			final boolean ok = stampajRacun(dokument, predracun, iznosi, em);
			em.getTransaction().commit();
			return ok;
		} catch (final Exception e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			throw e;
		} finally {
			if (em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Sends the document and, on success, writes a document log entry whose code depends on
	 * predracun. A CRException from the device is wrapped in a PzInfoException and handled here,
	 * so the method returns false instead of throwing; any other exception propagates. A failure
	 * while logging is only written to PzLogger and does not change the returned true.
	 */
	public static boolean stampajRacun(final PzDokument dokument, final Boolean predracun,
			final BigDecimal[] iznosi, final EntityManager em) throws Exception {
		boolean ok = false;
		try {
			ok = bill(dokument, predracun, iznosi);
		} catch (final CRException crx) {
			final PzInfoException e = new PzInfoException("Greška prilikom štampanja na fiskalnom štampaču.",
					crx);
			PzMysqlExceptionHandler.handle(e);
		}

		if (ok) {
			try {
				if (predracun) {
					PzDokumentManager.getInstance().log(dokument, 51,
							"Izdat nefiskalni izvestaj");
				} else {
					PzDokumentManager.getInstance().log(dokument, 50,
							"Izdat fiskalni racun");
				}

			} catch (final Exception e) {
				PzLogger.getInstance().logException(e);
			}

		}

		return ok;
	}

	/**
	 * Builds the bill with createBill and sends it to the default register. On an exception the
	 * message goes to the info panel through showErorMessage and the exception is rethrown. A null
	 * reply gives false.
	 */
	public static boolean bill(final PzDokument dokument, final Boolean predracun, final BigDecimal[] iznosi) throws Exception {

		HashMap<String, String> results = null;

		try {
			results = CashRegisterHandler.sendToDefaultCashRegister(createBill(dokument, predracun, iznosi));
		} catch (final Exception e) {
			showErorMessage("Greska: " + e.getMessage());
			System.out.println("Greska: " + e.getMessage());
			throw e;
		}

		// The device message is shown only on SUCCESS. A non-null result counts as success for
		// the return value unless its code is something other than SUCCESS.
		if ((results != null) && results.containsKey("CODE")) {
			if (results.get("CODE").equals("SUCCESS")) {
				showMessage(results);
				System.out.println("Rezultat operacije: " + results.get("MESSAGE"));
				System.out.println("Info uredjaja: " + results.get("INFOS"));
			} else {
				return false;
			}
		}

		if (results != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Translates a document into a CashRegisterBill. For a Fiskalniracun the cash amount is
	 * primljeno when set and not equal to zero, otherwise the bill total, and the customer amount
	 * is gotovina when primljeno is null. Other documents take amounts from iznosi, which needs at
	 * least three entries. Articles come from the bill's product lines, or from article lines
	 * plus, for Fakturaservisa, service lines with an empty unit.
	 */
	private static CashRegisterBill createBill(final PzDokument dokument, final Boolean predracun,
			final BigDecimal[] iznosi) {
		final CashRegisterBill bill = new CashRegisterBill();
		bill.setOperaterCode("1");
		bill.setOperaterPassword("0000");
		bill.setCashRegisterCode("1");
		bill.setBillIdString(dokument.getOznDokumenta());
		bill.setBillAdditionalText(getMessage(dokument));

		if (dokument instanceof Fiskalniracun) {
			final Fiskalniracun fr = (Fiskalniracun) dokument;
			bill.setPaidAmountCash(fr.getPrimljeno() != null
					&& !fr.getPrimljeno().equals(new BigDecimal(0)) ? fr
							.getPrimljeno() : fr.getIznos());
							bill.setPaidAmountCard(fr.getKartice());
							bill.setPaidAmountCheck(fr.getCekovi());
							if (((Fiskalniracun) dokument).getPrimljeno() == null) {
								bill.setPaidAmountCustomer(((Fiskalniracun) dokument)
										.getGotovina());
							} else {
								bill.setPaidAmountCustomer(((Fiskalniracun) dokument)
										.getPrimljeno());
							}

							// A pre-bill with a buyer name replaces the default texts. The header
							// carries the seller, bill number, buyer and dates, and the additional
							// text carries the tax breakdown, fiscal slip number and a signature
							// line. Without a buyer name the getMessage text set above stays.
							if (predracun) {
								StringBuilder s = new StringBuilder();

								if ((fr.getNazivKupca() != null)
										&& !"".equals(fr.getNazivKupca())) {

									try {
										final Firma f = PzFirma.getFirma();

										// #crlf is the line-break marker these texts use.
										// replaceAll with (?<=\G.{25}) inserts it after every 25
										// characters, so a 60-character address is broken after
										// characters 25 and 50.
										s.append("-----------------------------#crlf");
										s.append("PRODAVAC:");
										s.append(" #crlf");
										s.append(f.getNaziv());
										s.append(" #crlf");
										s.append(f.getAdresa().replaceAll("(?<=\\G.{25})", "#crlf"));
										s.append(" #crlf");
										s.append(f.getGrad());
										s.append(" #crlf");
										s.append("MBR: ");
										s.append(f.getMatBroj());
										s.append(" #crlf");
										s.append("PIB: ");
										s.append(f.getPib());
										s.append(" #crlf");
									} catch (final Exception e) {
										e.printStackTrace();
									}
									s.append("-----------------------------#crlf");
									s.append("GOTOVINSKI RACUN BROJ:");
									s.append(" #crlf");
									s.append(dokument.getOznDokumenta());
									s.append(" #crlf");
									s.append("-----------------------------#crlf");
									s.append("KUPAC:");
									s.append(" #crlf");
									s.append(fr.getNazivKupca().replaceAll("(?<=\\G.{25})", "#crlf"));

									if ((fr.getAdresa() != null)
											&& !"".equals(fr.getAdresa())) {
										s.append(" #crlf");
										s.append("ADRESA:");
										s.append(" #crlf");
										s.append(fr.getAdresa());
									}

									if ((fr.getGrad() != null)
											&& !"".equals(fr.getGrad())) {
										s.append(" #crlf");
										s.append("GRAD:");
										s.append(" #crlf");
										s.append(fr.getGrad());
									}

									if ((fr.getPib() != null) && !"".equals(fr.getPib())) {
										s.append(" #crlf");
										s.append("PIB: " + fr.getPib());
									}
									s.append(" #crlf");
									s.append("-----------------------------#crlf");

									s.append("Mesto izdavanja racuna: ");
									s.append(" #crlf");
									s.append(dokument.getRadnajedinica().getMesto());
									s.append(" #crlf");
									s.append("Datum izdavanja racuna:");
									s.append(" #crlf");
									s.append(PzFormatFactory.getDateFormat().format(
											dokument.getDatum()));
									s.append(" #crlf");
									s.append("Datum prometa:");
									s.append(" #crlf");
									s.append(PzFormatFactory.getDateFormat().format(
											dokument.getDatPrometa()));

									// Control characters are removed first, then translateMessage
									// turns diacritics into ASCII and drops anything else outside
									// ASCII.
									bill.setBillHeaderText(translateMessage(s.toString().replaceAll("\\p{Cntrl}",
											"")));

									s = new StringBuilder();

									// One block per tax row, giving rate, base and tax amount. The
									// separator is added only between blocks, so the last block
									// ends without one.
									if (fr.getTaksafiskalniracuns() != null) {
										for (final Iterator<Taksafiskalniracun> iterator = fr.getTaksafiskalniracuns().iterator(); iterator
												.hasNext();) {
											final Taksafiskalniracun p = iterator.next();

											s.append("PDV "
													+ p.getTarifnagrupa().getStopa() + "%");

											s.append("#crlf");

											s.append("Osnovica: "
													+ PzFormatFactory.getIznosFormat().format(
															p.getOsnovica()));

											s.append("#crlf");

											s.append("Iznos poreza: "
													+ PzFormatFactory.getIznosFormat().format(
															p.getIznos()));

											if (iterator.hasNext()) {
												s.append("#crlf");
											}
										}
									}

									s.append(" #crlf ");

									s.append("#crlf");
									s.append("Broj fiskalnog isecka: " + fr.getBrFiskalnogIsecka());

									s.append("#crlf ");
									s.append("#crlf ");
									s.append("#crlf ");
									s.append("________________________ M.P.");
									s.append("#crlf");
									s.append("      Racun izdao");
									s.append("#crlf ");
									s.append("#crlf ");
									s.append("#crlf ");

									bill.setBillAdditionalText(translateMessage(s.toString().replaceAll(
											"\\p{Cntrl}", "")));

								}

							}

		} else {
			// Non-fiscal documents: index 0 is card, 1 is check, and 2 is both cash and the
			// customer's paid amount.
			bill.setPaidAmountCard(iznosi[0]);
			bill.setPaidAmountCheck(iznosi[1]);
			bill.setPaidAmountCash(iznosi[2]);
			bill.setPaidAmountCustomer(iznosi[2]);
		}

		bill.setPreBill(predracun);

		// Each article's tax rate goes through convertStopa, so a tariff group missing from stope
		// throws NullPointerException and no bill is produced.
		if (dokument instanceof Fiskalniracun) {
			for (final Proizvodfiskalniracun proizvod : ((Fiskalniracun) dokument).getProizvodfiskalniracuns()) {
				Article article;

				article = new Article();
				article.setPLU(null);
				article.setSifra(proizvod.getId().getSfrProizvod());
				article.setName(proizvod.getNaziv());
				article.setUnit(proizvod.getJm());
				article.setQuantity(BDConverter.getKolicina(proizvod.getKolicina()));
				article.setPrice(BDConverter.getProdCena(proizvod.getCena()));
				article.setTaxRate(convertStopa(proizvod.getTaksa("PDV")));

				bill.addArticle(article);

			}

		} else {

			for (final PzArtikalDokument af : dokument.getArtikalDocuments()) {
				Article article;

				article = new Article();
				article.setPLU(null);
				article.setSifra(af.getId().getSfrProizvod());
				article.setName(af.getNaziv());
				article.setUnit(af.getJm());
				article.setQuantity(BDConverter.getKolicina(af.getKolicina()));
				article.setPrice(BDConverter.getProdCena(af.getCena()));
				article.setTaxRate(convertStopa(af.getTaksa("PDV")));

				bill.addArticle(article);

			}

			if (dokument instanceof Fakturaservisa) {

				for (final Uslugafaktura uf : ((Fakturaservisa) dokument).getUslugafakturas()) {
					// A service line without a usluga aborts the whole bill with
					// IllegalArgumentException before anything is sent.
					if (uf.getUsluga() == null) {
						throw new IllegalArgumentException(
								"Postoji usluga koja nema sifru, zato je dalji rad onemogucen!");
					}
					Article article;

					article = new Article();
					article.setPLU(null);
					article.setSifra(uf.getUsluga().getSfrProizvod());
					article.setName(uf.getNaziv());
					article.setUnit("");
					article.setQuantity(BDConverter.getKolicina(uf.getKolicina()));
					article.setPrice(BDConverter.getProdCena(uf.getCena()));
					article.setTaxRate(convertStopa(uf.getTaksa("PDV")));

					bill.addArticle(article);

				}

			}

		}

		return bill;
	}

	/**
	 * Sends a control code to the default register on a SwingWorker thread while a status dialog
	 * is shown. done runs on the event thread, shows the error or a success message, and hides the
	 * status in every case.
	 */
	public static void control(final PzDialog dialog, final String kontrola) {
		PzWorkerDialog.showStatus("Komunikacija sa uredjajem u toku. Molim, sacekajte.", dialog);

		final SwingWorker<HashMap<String, String>, Object> sw = new SwingWorker<HashMap<String, String>, Object>() {

			@Override
			protected HashMap<String, String> doInBackground() throws Exception {
				HashMap<String, String> results = null;

				final CashRegisterControl cntrl = new CashRegisterControl();
				cntrl.setControlCode(kontrola);

				results = CashRegisterHandler.sendToDefaultCashRegister(cntrl);
				return results;
			}

			@Override
			protected void done() {
				HashMap<String, String> results = null;

				// get wraps a failure from doInBackground in an ExecutionException, so a device
				// error is found as the cause; the direct instanceof branch covers a CRException
				// thrown as is.
				try {
					results = get();
				} catch (final Exception e) {
					if (e.getCause() instanceof CRException) {
						System.out
						.println("Greska: "
								+ ((CRException) e.getCause())
								.getMessages());
						PzSwingUtility
						.showErrorMessage(dialog, "Greska: "
								+ ((CRException) e.getCause())
								.getMessages());
					} else if (e instanceof CRException) {
						System.out.println("Greska: "
								+ ((CRException) e).getMessages());
						PzSwingUtility.showErrorMessage(dialog, "Greska: "
								+ ((CRException) e).getMessages());

					} else {
						PzMysqlExceptionHandler.handle(dialog, e);
					}
				}

				if ((results != null) && results.containsKey("CODE")) {
					if (results.get("CODE").equals("SUCCESS")) {
						// Hidden here before the information dialog opens; the call after this
						// block hides it for every other outcome too.
						PzWorkerDialog.hideStatus();
						System.out.println("Rezultat operacije: "
								+ results.get("MESSAGE"));
						System.out.println("Info uredjaja: "
								+ results.get("INFOS"));
						PzSwingUtility.showInformationMessage(dialog,
								"Operacija uspešna");

					}
				}

				PzWorkerDialog.hideStatus();
			}

		};

		sw.execute();

	}

	/**
	 * Same flow as the two-argument control, with parameters passed to the device along with the
	 * code.
	 */
	public static void control(final PzDialog dialog, final String kontrola,
			final HashMap<String, String> parameters) {

		PzWorkerDialog.showStatus("Komunikacija sa uredjajem u toku. Molim, sacekajte.", dialog);

		final SwingWorker<HashMap<String, String>, Object> sw = new SwingWorker<HashMap<String, String>, Object>() {

			@Override
			protected HashMap<String, String> doInBackground() throws Exception {
				HashMap<String, String> results = null;

				final CashRegisterControl cntrl = new CashRegisterControl();
				cntrl.setControlCode(kontrola);
				cntrl.setParameters(parameters);

				results = CashRegisterHandler.sendToDefaultCashRegister(cntrl);
				return results;
			}

			@Override
			protected void done() {
				HashMap<String, String> results = null;

				try {
					results = get();
				} catch (final Exception e) {
					if (e.getCause() instanceof CRException) {
						System.out
						.println("Greska: "
								+ ((CRException) e.getCause())
								.getMessages());
						PzSwingUtility
						.showErrorMessage(dialog, "Greska: "
								+ ((CRException) e.getCause())
								.getMessages());
					} else if (e instanceof CRException) {
						System.out.println("Greska: "
								+ ((CRException) e).getMessages());
						PzSwingUtility.showErrorMessage(dialog, "Greska: "
								+ ((CRException) e).getMessages());

					} else {
						PzMysqlExceptionHandler.handle(dialog, e);
					}
				}

				if ((results != null) && results.containsKey("CODE")) {
					if (results.get("CODE").equals("SUCCESS")) {
						PzWorkerDialog.hideStatus();
						System.out.println("Rezultat operacije: "
								+ results.get("MESSAGE"));
						System.out.println("Info uredjaja: "
								+ results.get("INFOS"));
						PzSwingUtility.showInformationMessage(dialog,
								"Operacija uspešna");

					}
				}

				PzWorkerDialog.hideStatus();
			}

		};

		sw.execute();

	}

	/**
	 * Splits the device's INFOS by semicolons and forwards entries starting with H or M to the
	 * info panel in their colour, dropping the first two characters of each. Example: INFOS
	 * "H:Header;M:Done;X:other" shows Header as H and Done as M, and ignores the third entry.
	 */
	public static void showMessage(final HashMap<String, String> results) {
		final String infoUredjaja = results.get("INFOS");
		System.out.println("info uredjaja je " + infoUredjaja);

		final String[] poruke = infoUredjaja.split(";");
		for (int i = 0; i < poruke.length; i++) {
			System.out.println(poruke[i]);
			System.out.println(poruke[i].substring(0, 1));
			if (poruke[i].substring(0, 1).equals("H")) {
				setInfoUredjaj(poruke[i].substring(2, poruke[i].length()), "H");
			} else if (poruke[i].substring(0, 1).equals("M")) {
				setInfoUredjaj(poruke[i].substring(2, poruke[i].length()), "M");
			}
		}

	}

	/**
	 * Builds the discount note for a fiscal bill. It is empty when the bill's total popust
	 * compares equal to zero, so 0.00 counts too. Otherwise there is one line per product joined
	 * by #crlf, placed into the standard message template at %list%, with the total discount at
	 * %ukupno%. Other document types get an empty string.
	 */
	public static String getMessage(final PzDokument dok) {
		if (dok instanceof Fiskalniracun) {
			final Fiskalniracun racun = (Fiskalniracun) dok;

			if (racun.getPopust().compareTo(new BigDecimal(0)) == 0) {
				return "";
			}

			String poruka = "";
			String artikal = "";
			int i = 0;
			for (final Proizvodfiskalniracun p : racun.getProizvodfiskalniracuns()) {
				artikal = "[" + p.getSifra() + "] " + p.getNaziv() + ", popust: "
						+ p.getProcRabata() + "%"
						+ ", iznos popusta: " + p.getPopust();
				poruka += (i == 0 ? "" : "#crlf") + artikal;
				i++;
			}
			return PzPorukeManager.getStandardnaPoruka(dok).replace("%list%", poruka)
					.replace("%ukupno%", racun.getPopust().toString());
		}
		return "";
	}

	/**
	 * Uses code E, which setInfoUredjaj does not list, so errors are shown in the default black.
	 */
	public static void showErorMessage(final String message) {
		setInfoUredjaj(message, "E");
	}

	/**
	 * Looks up the line's tariff-group code in stope; an unknown code makes get return null and
	 * charValue throw NullPointerException.
	 */
	public static char convertStopa(final PzADTaksa d) {

		return stope.get(d.getOznTarGr()).charValue();
	}

	/**
	 * Writes one message into txtComponent on the event thread: H is red, M blue, L green, and
	 * anything else black. The first message after setTxtComponent replaces the text; later ones
	 * are inserted before the closing body tag of the current text, which needs getText to return
	 * an HTML document. Nothing happens while no component is set.
	 */
	public static void setInfoUredjaj(final String message, final String boja) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {

				String color = "#000000";
				String text = "";
				if (boja.equals("H")) {
					color = "#FF0000";
				} else if (boja.equals("M")) {
					color = "#0000FF";
				} else if (boja.equals("L")) {
					color = "#00FF00";
				}
				if (PzKasaUtil.txtComponent != null) {
					if (!PzKasaUtil.first) {
						PzKasaUtil.txtComponent.setText("<html><font color="
								+ color + ">" + message + "</font></html>");
						PzKasaUtil.first = true;
					} else {
						text = PzKasaUtil.txtComponent.getText().replace(
								"</body>",
								"<br><font color="
										+ color + ">"
										+ message
										+ "</font></body>");
						PzKasaUtil.txtComponent.setText(text);
					}

				}
			}

		});
	}

	public static JTextComponent getTxtComponent() {
		return txtComponent;
	}

	/**
	 * Resets first, so the next setInfoUredjaj call starts the new component with fresh text.
	 */
	public static void setTxtComponent(final JTextComponent txtComponent) {
		PzKasaUtil.txtComponent = txtComponent;
		first = false;
	}

	public static synchronized void display(final Proizvodfiskalniracun article, final BigDecimal sum) {
		final HashMap<String, String> parameters = new HashMap<String, String>();
		String price = "";
		String name = "                    ";
		String quantity = "";
		String suma = "                    ";
		final CashRegisterControl cntrl = new CashRegisterControl();
		cntrl.setControlCode("CODE_TO_DISPLAY");
		if (article != null) {
			name += article.getNaziv();
			// The *quantity prefix appears only for more than one unit.
			if (article.getKolicina() > 1) {
				quantity = "*" + article.getKolicina();
			}
			price = quantity + " " + article.getCena();
			// naziv dopunjen razmacima i skracen tako da red sa cenom ima 20 znakova
			name = (article.getNaziv() + "                    ").substring(0, 20 - price.length()) + price;

			// Example: sum 123.45 has 6 characters, so the first 14 characters of SUMA plus spaces
			// are kept and 123.45 follows, giving 20. The price line works the same way: a price
			// text of length 5 keeps the first 15 characters of the padded name.
			suma = "SUMA                ";
			suma = suma.toString().substring(0,
					20 - sum.toString().length())
					+ sum.toPlainString();

		}
		parameters.put("UP", name);
		parameters.put("DOWN", suma);

		cntrl.setParameters(parameters);

		// Sending happens off the caller's thread, so the method returns right away and the class
		// lock is released before the device is reached.
		final Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					CashRegisterHandler.sendToDefaultCashRegister(cntrl);
				} catch (final Exception e) {

					System.out.println("Greska(Ok, ako kasa nije povezana): "
							+ e.getMessage());

				}

			}
		});

		t.start();
	}

	/**
	 * Replaces diacritics in each product name in place using slova; unlike translateMessage,
	 * other non-ASCII characters are kept. The keys are plain letters, so as regular expressions
	 * they match themselves literally.
	 */
	public static synchronized void prevedi(final Fiskalniracun racun) {

		if ((racun.getProizvodfiskalniracuns() != null)
				&& (racun.getProizvodfiskalniracuns().size() > 0)) {
			for (final Proizvodfiskalniracun p : racun.getProizvodfiskalniracuns()) {
				if (p.getNaziv() != null) {
					for (final Map.Entry<String, String> e : slova.entrySet()) {
						p.setNaziv(p.getNaziv().replaceAll(e.getKey(),
								e.getValue()));
					}
				}
			}
		}
	}

	/**
	 * Same replacement over the article lines of any document.
	 */
	public static synchronized void prevediDok(final PzDokument racun) {
		if ((racun.getArtikalDocuments() != null)
				&& (racun.getArtikalDocuments().size() > 0)) {
			for (final PzArtikalDokument p : racun.getArtikalDocuments()) {
				if (p.getNaziv() != null) {
					for (final Map.Entry<String, String> e : slova.entrySet()) {
						p.setNaziv(p.getNaziv().replaceAll(e.getKey(),
								e.getValue()));
					}
				}
			}
		}
	}

	/**
	 * Prepares a bill for printing within the caller's transaction. Ordinal numbers are taken from
	 * the customizer only while still 0, so repeated calls keep them. The flush sends pending
	 * changes to the database before the customizer adds taxes and adjusts the bill; then the
	 * total is recomputed, lines are sorted, the document instance is updated and average purchase
	 * prices are refreshed. Unless archiving, a log entry marks the bill ready for the register.
	 * Last, the label and description are copied to the underlying document and a null podTip
	 * becomes empty.
	 */
	public static synchronized void pripremiZaStampu(final Fiskalniracun dokumentK, final EntityManager em,
			final boolean arhiviraj) throws Exception {
		final PzDokumentCustomizer dcust = new PzDefaultDokumentCustomizer();
		dokumentK.setCvProdajna((short) 1);
		dokumentK.izracunajVrednostRobe();

		if (dokumentK.getrBroj() == 0) {
			dokumentK.setrBroj(dcust.getRBroj(dokumentK, em));
		}

		if (dokumentK.getRbrDok() == 0) {
			dokumentK.setRbrDok(dcust.getRbrDok(dokumentK, em));
		}

		if (arhiviraj) {
			dokumentK.setArhiviran((short) 1);
		}

		em.flush();

		dcust.addTaksas(dokumentK, em);
		dcust.adjust(dokumentK, em);
		setIznosRacuna(dokumentK);
		dcust.sort(dokumentK.getArtikalDocuments());
		dcust.sort(dokumentK.getUslugaDocuments());
		// Orders product lines by ascending getSort; Collections.sort is stable, so lines with
		// equal keys keep their order.
		Collections.sort(dokumentK.getProizvodfiskalniracuns(),
				new Comparator<PzProizvodDokument>() {

			@Override
			public int compare(final PzProizvodDokument o1,
					final PzProizvodDokument o2) {
				if (o1.getSort() < o2.getSort()) {
					return -1;
				} else if (o1.getSort() > o2.getSort()) {
					return 1;
				} else {
					return 0;
				}
			}
		});

		dcust.updateDokumentInstance(dokumentK, true, em);

		osveziPRNC(dokumentK, em);

		if (!arhiviraj) {
			dokumentK.createLog(21, "Spreman za stampanje na kasi",
					dokumentK.getUserKraj(), em);
		}
		dokumentK.formirajOznaku();

		dokumentK.getDokument().setOznDokumenta(dokumentK.getOznDokumenta());

		dokumentK.getDokument().setOpis(dokumentK.getOpis());

		if (dokumentK.getPodTip() == null) {
			dokumentK.setPodTip("");
			if ((dokumentK.getDokument() != null)
					&& (dokumentK.getDokument().getPodTip() == null)) {
				dokumentK.getDokument().setPodTip("");
			}

		}

	}

	/**
	 * Sets iznos to the sum of price times quantity over the product lines, each product converted
	 * through BDConverter.getIznos; null or empty lists give zero. Example: 2 × 55 and 1 × 30 give
	 * 140.
	 */
	public static void setIznosRacuna(final Fiskalniracun f) {

		BigDecimal iznos = BigDecimal.ZERO;
		if ((f.getProizvodfiskalniracuns() != null)
				&& (f.getProizvodfiskalniracuns().size() > 0)) {
			for (final Proizvodfiskalniracun p : f.getProizvodfiskalniracuns()) {

				iznos = iznos.add(BDConverter.getIznos(p.getCena()
						* p.getKolicina()));
			}
		}
		f.setIznos(iznos);
	}

	/**
	 * Own-transaction variant without archiving: rolls back on any exception, rethrows it and
	 * closes the manager if it is still open.
	 */
	public static synchronized void pripremiZaStampu(final Fiskalniracun dokument) throws Exception {
		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			em.getTransaction().begin();

			pripremiZaStampu(dokument, em, false);
			em.getTransaction().commit();
		} catch (final Exception e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			throw e;
		} finally {
			if (em.isOpen()) {
				em.close();
			}
		}
	}

	/**
	 * Archives in its own transaction. The JPQL bulk updates do not change objects already in
	 * memory, so after commit the archived flag is set on the bill and its document here. On
	 * failure the transaction is rolled back, the exception is rethrown and neither flag is set.
	 */
	public static synchronized void arhivirajRacun(final Fiskalniracun racun, final boolean updateKolicine,
			final boolean bezKase) throws Exception {
		final EntityManager em = PzEntityManagerFactory.getInstance().createEm();
		try {
			em.getTransaction().begin();
			arhivirajRacun(racun, em, updateKolicine, bezKase);
			em.getTransaction().commit();

			racun.setArhiviran((short) 1);
			racun.getDokument().setArhiviran((short) 1);

		} catch (final Exception e) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			throw e;
		} finally {
			em.close();
		}
	}

	/**
	 * Marks the bill archived with its lpfr number and time and marks the matching Dokument row
	 * archived. With bezKase it also stores a note saying the bill was archived without a
	 * register. Stock is booked through updateStanje only when updateKolicine is set, and all of
	 * it happens in the caller's transaction.
	 */
	public static synchronized void arhivirajRacun(final Fiskalniracun racun, final EntityManager em,
			final boolean updateKolicine, final boolean bezKase) {
		em.createQuery(
				"UPDATE Fiskalniracun f SET f.arhiviran = 1, f.lpfrBroj = :lpfrBroj"
						+ ", f.lpfrVreme = :lpfrVreme WHERE f.idDok="
						+ racun.getIdDok())
				.setParameter("lpfrBroj", racun.getLpfrBroj())
				.setParameter("lpfrVreme", racun.getLpfrVreme()).executeUpdate();

		em.createQuery("UPDATE Dokument f SET f.arhiviran = 1 WHERE f.idDok=" + racun.getIdDok()).executeUpdate();

		if (bezKase) {
			em.createQuery(
					"UPDATE Fiskalniracun f SET f.poruka='Racun arhiviran bez kase zbog greske u programu' WHERE f.idDok="
							+ racun.getIdDok()).executeUpdate();

		}

		if (updateKolicine) {
			PzKasaUtil.updateStanje(racun, em);
		}

	}

	/**
	 * Creates and archives an invoice of type FAKTURA for a fiscal bill and customer, using the
	 * shared manager from PzEntityManager. The label is the lpfr number, or for a storno bill its
	 * reference number, and the bill's tax rows are copied one to one. If a non-storno invoice
	 * with that label exists, this invoice's amount is added to its stornoIznos and its due date
	 * is reused. The finally block rolls back whenever commit was not reached, and the exception
	 * still propagates.
	 */
	public static void napraviFakturu(final Fiskalniracun racun, final Komitent kupac, final Date datValute)
			throws Exception {
		final EntityManager em = PzEntityManager.getEm();

		em.getTransaction().begin();

		final Faktura f = new Faktura();
		f.setTip("FAKTURA");
		f.setPodTip("FISKALNI_RACUN");
		f.setDatum(PzDateUtility.getServerDate(em));
		f.setDatPrometa(f.getDatum());
		f.setDatValute(datValute);

		f.setRadnajedinica(racun.getRadnajedinica());
		f.setOznDokumenta(racun.getStorno() == 0 ? racun.getLpfrBroj() : racun.getRefBroj());
		f.setStorno(racun.getStorno());

		f.setIznos(racun.getIznos());
		f.setVrednostRobe(racun.getVrednostRobe());
		f.setVrednostUsluga(racun.getVrednostUsluga());

		f.setKomitent(kupac);
		f.setSaPorezom(1);
		f.setTaksafakturas(new ArrayList<Taksafaktura>());

		for (final Taksafiskalniracun tfr : racun.getTaksafiskalniracuns()) {
			final Taksafaktura tf = new Taksafaktura(f.getIdDok(), tfr.getId().getTip(), tfr
					.getId().getOznTarGr());
			tf.setTarifnagrupa(tfr.getTarifnagrupa());
			tf.setVrsta(tfr.getVrsta());
			tf.setIznos(tfr.getIznos());
			tf.setOsnovica(tfr.getOsnovica());
			tf.setFaktura(f);

			f.getTaksafakturas().add(tf);
		}
		try {
			final List<Faktura> list = em
					.createQuery(
							"SELECT f FROM Faktura f where f.storno = 0"
									+ " and f.oznDokumenta = :oznDokumenta")
									.setParameter("oznDokumenta", f.getOznDokumenta()).getResultList();

			if (list.size() > 0) {
				final Faktura f1 = list.get(0);
				f1.setStornoIznos(f1.getStornoIznos().add(f.getIznos()));
				f.setDatValute(f1.getDatValute());
			}

			PzDokumentManager.getInstance().arhivirajDokument(f, true, null, em);
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
		}

	}

	/**
	 * Same flow as napraviFakturu for an advance invoice: the customer comes from the bill, the
	 * due date is the server date, and only the total is copied, not the goods and service values.
	 */
	public static void napraviAvansnuFakturu(final Fiskalniracun racun) throws Exception {
		final EntityManager em = PzEntityManager.getEm();

		em.getTransaction().begin();

		final Faktura f = new Faktura();
		f.setTip("AVANSNI_RACUN");
		f.setPodTip("AVANSNI_RACUN_IZNOS");
		f.setDatum(PzDateUtility.getServerDate(em));
		f.setDatValute(PzDateUtility.getServerDate(em));

		f.setRadnajedinica(racun.getRadnajedinica());
		f.setOznDokumenta(racun.getStorno() == 0 ? racun.getLpfrBroj() : racun.getRefBroj());
		f.setStorno(racun.getStorno());

		f.setIznos(racun.getIznos());

		f.setKomitent(racun.getKomitent());
		f.setSaPorezom(1);
		f.setTaksafakturas(new ArrayList<Taksafaktura>());

		for (final Taksafiskalniracun tfr : racun.getTaksafiskalniracuns()) {
			final Taksafaktura tf = new Taksafaktura(f.getIdDok(), tfr.getId().getTip(), tfr
					.getId().getOznTarGr());
			tf.setTarifnagrupa(tfr.getTarifnagrupa());
			tf.setVrsta(tfr.getVrsta());
			tf.setIznos(tfr.getIznos());
			tf.setOsnovica(tfr.getOsnovica());
			tf.setFaktura(f);

			f.getTaksafakturas().add(tf);
		}
		try {
			final List<Faktura> list = em
					.createQuery(
							"SELECT f FROM Faktura f where f.storno = 0"
									+ " and f.oznDokumenta = :oznDokumenta")
									.setParameter("oznDokumenta", f.getOznDokumenta()).getResultList();

			if (list.size() > 0) {
				final Faktura f1 = list.get(0);
				f1.setStornoIznos(f1.getStornoIznos().add(f.getIznos()));
				f.setDatValute(f1.getDatValute());
			}

			PzDokumentManager.getInstance().arhivirajDokument(f, true, null, em);
			em.getTransaction().commit();
		} finally {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
		}

	}

	/**
	 * Copies the average purchase price from Stanje in the bill's unit, read in one query for all
	 * article codes, onto the bill's article lines and onto the underlying document's lines, where
	 * the plain purchase price is set too. Codes without a Stanje row keep their values.
	 */
	private static void osveziPRNC(final Fiskalniracun dokument, final EntityManager em) {
		if ((dokument.getArtikalDocuments() != null)
				&& (dokument.getArtikalDocuments().size() > 0)) {
			final List<String> sifre = new ArrayList<>();
			for (int i = 0; i < dokument.getArtikalDocuments().size(); i++) {
				sifre.add(dokument.getArtikalDocuments().get(i).getId()
						.getSfrProizvod());
			}

			Query q = em.createQuery("SELECT s.id.sfrProizvod, s.prosNabCena FROM Stanje s "
					+ "WHERE s.id.sfrProizvod IN :sifre AND s.radnajedinica=:rj");
			q.setParameter("sifre", sifre);
			q.setParameter("rj", dokument.getRadnajedinica());
			final List<Object[]> res = q.getResultList();
			for (final PzArtikalDokument a : dokument.getArtikalDocuments()) {

				for (final Object[] row : res) {

					if (a.getId().getSfrProizvod().equals((String) row[0])) {

						a.setProsNabCena((BigDecimal) row[1]);
					}
				}
			}

			for (final PzArtikalDokument a : dokument.getDokument().getArtikalDocuments()) {

				for (final Object[] row : res) {

					if (a.getId().getSfrProizvod().equals((String) row[0])) {

						a.setProsNabCena((BigDecimal) row[1]);
						a.setNabCena(((BigDecimal) row[1]).doubleValue());
					}
				}
			}

		}
	}

	public static void appendInfoLine(final String text) {

		if (txtComponent != null) {
			final String[] lines = txtComponent.getText().split("<br>");

			String content = "";

			final int from = lines.length > 10 ? lines.length - 11 : 0;
			for (int i = from; i < lines.length; i++) {
				content += lines[i] + "<br>";
			}

			content += text;

			txtComponent.setText(content);
		}

	}

	/**
	 * Replaces each diacritic with its ASCII spelling character by character, then removes every
	 * remaining character outside ASCII. Example: Šećer becomes Secer, and a euro sign is dropped.
	 */
	public static String translateMessage(String message) {
		final HashMap<String, String> l = new HashMap<>();

		l.put("Š", "S");
		l.put("š", "s");
		l.put("Đ", "Dj");
		l.put("đ", "dj");
		l.put("Č", "C");
		l.put("č", "c");
		l.put("Ć", "C");
		l.put("ć", "c");
		l.put("Ž", "Z");
		l.put("ž", "z");
		String ret = "";
		String chr = null;
		for (int i = 0; i < message.length(); i++) {
			chr = l.get(String.valueOf(message.charAt(i)));
			chr = chr == null ? message.charAt(i) + "" : chr;

			ret += chr;
		}

		ret = ret.replaceAll("[^\\x00-\\x7F]", "");
		return ret;
	}

	/**
	 * Returns the hardware address of the first interface that reports one, as uppercase hex
	 * without separators, or the current time in milliseconds when none is found. Interfaces that
	 * throw while being read are skipped.
	 */
	public static String getSN() {

		byte[] hardwareAddress = null;
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

			while (interfaces.hasMoreElements() && (hardwareAddress == null)) {
				final NetworkInterface networkInterface = interfaces.nextElement();

				try {
					if (networkInterface.getHardwareAddress() != null) {
						hardwareAddress = networkInterface.getHardwareAddress();
					}
				} catch (final SocketException e) {
					e.printStackTrace();
				}

			}
		} catch (final SocketException e1) {
			e1.printStackTrace();
		}

		if (hardwareAddress != null) {
			return byteArrToString(hardwareAddress, "");
		}
		return String.valueOf(new java.util.Date().getTime());
	}

	/**
	 * Appends the hex of each byte followed by the separator, then deletes the character at
	 * position length minus separator length when a separator was used. With the empty separator
	 * passed by getSN the pairs simply run together.
	 */
	private static String byteArrToString(final byte[] iBytes, final String iSeparator) {
		final StringBuffer sb = new StringBuffer();
		for (final byte b : iBytes) {
			sb.append(byteToHex(b));
			sb.append(iSeparator);
		}
		if (iSeparator.length() > 0 && sb.length() >= iSeparator.length()) {
			sb.deleteCharAt(sb.length() - iSeparator.length());
		}
		return sb.toString();
	}

	/**
	 * Masks with 0xff so negative bytes map into 0 to 255, then pads a single digit with a leading
	 * zero. Example: byte -1 gives FF, byte 5 gives 05.
	 */
	private static String byteToHex(final int iVal) {
		final String hx = Integer.toHexString(iVal & 0xff).toUpperCase();
		if (hx.length() == 2) {
			return hx;
		} else {
			return "0" + hx;
		}
	}
}
