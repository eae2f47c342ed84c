/*
 * Turns the application's fiscal receipts and documents into JSON invoice requests for a local
 * LPFR fiscal service and sends them over HTTP, then saves the returned receipt image as a PNG in
 * the journal cache directory. The two public createInvoice overloads build an InvoiceRequest,
 * either from a Fiskalniracun plus RequestParams or from a PzDokument, and hand it to the private
 * createInvoice, which posts it and maps HTTP statuses to LPFRException. A normal refund is
 * followed by a second Copy request that points back to the first response. Other calls read the
 * status and tax rates, verify a PIN, check attention and print daily or periodic reports.
 * setTaxMap must be called before any invoice is built, because every item's tax label is looked
 * up in that list.
 */
package rs.evvinor.kasa.lpfr.rest;

import com.google.gson.Gson;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import rs.evvinor.core.PzApplication;
import rs.evvinor.core.format.BDConverter;
import rs.evvinor.core.format.PzFormatFactory;
import rs.evvinor.db.PzADTaksa;
import rs.evvinor.db.PzArtikalDokument;
import rs.evvinor.db.PzDokument;
import rs.evvinor.db.PzEntityManager;
import rs.evvinor.db.entity.Fiskalniracun;
import rs.evvinor.db.entity.Komitent;
import rs.evvinor.db.entity.Komitentparameter;
import rs.evvinor.db.entity.Proizvodfiskalniracun;
import rs.evvinor.db.entity.TaxMap;
import rs.evvinor.db.entity.Tekuciracun;
import rs.evvinor.kasa.lpfr.LPFRException;
import rs.evvinor.kasa.lpfr.model.BuyerIdentification;
import rs.evvinor.kasa.lpfr.model.InvoiceItem;
import rs.evvinor.kasa.lpfr.model.InvoicePayment;
import rs.evvinor.kasa.lpfr.model.InvoiceRequest;
import rs.evvinor.kasa.lpfr.model.InvoiceResponse;
import rs.evvinor.kasa.lpfr.model.InvoiceTransaction;
import rs.evvinor.kasa.lpfr.model.RequestParams;
import rs.evvinor.kasa.lpfr.model.StatusResponse;
import rs.evvinor.kasa.lpfr.model.TaxGroup;
import rs.evvinor.util.PzCacheUtility;

public class LPFRClient {
	
	/**
	 * Sent as the invoiceNumber field of every request built here.
	 */
	public static final String VERSION = "8/1.0";
	
	/**
	 * One HTTP client is shared by all calls on this instance, so the timeouts set in the
	 * constructor apply to each of them.
	 */
	private HttpClient client = new DefaultHttpClient();
	/**
	 * Raw list of TaxMap rows that getLabel scans; it stays null until setTaxMap is called.
	 */
	private List taxMap;
	
	public LPFRClient() {
		// The same value is used for the connect timeout and the socket read timeout: 60 seconds
		// becomes 60000 ms.
		int timeout = 60; //seconds
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, timeout * 1000);
	}

	/**
	 * Copies header fields from params, adds one item per receipt line, then builds the journal
	 * text from the buyer data, advance, due date and signature line. Buyer data is taken from the
	 * receipt's own PIB fields if set, otherwise from a non-type-2 Komitent; a Proforma with
	 * neither gets only the seller's bank account.
	 */
	public InvoiceResponse createInvoice(Fiskalniracun racun, RequestParams params) throws LPFRException {
		 InvoiceRequest request = new InvoiceRequest();
		 request.setInvoiceType(params.getInvoiceType());
		 request.setTransactionType(params.getTransactionType());
		 request.setBuyerCostCenterId(params.getBuyerCostCenterId());
		 request.setBuyerId(params.getBuyerId());
		 request.setCashier(racun.getPzuser().getPzusername());
		 request.setDateAndTimeOfIssue(params.getDateAndTimeOfIssue());
		 request.setInvoiceNumber(VERSION);
		 request.setPayment(params.getPayment());
		 request.setReferentDocumentNumber(params.getReferentDocumentNumber());
		 request.setReferentDocumentDT(params.getReferentDocumentDT());
		 InvoiceRequest.JournalOptions journalOptions = new InvoiceRequest.JournalOptions();

		 request.setJournalOptions(journalOptions);
		 List<InvoiceItem> items = new ArrayList<InvoiceItem>();

		 // Quantities are formatted to three decimals and then parsed back, so the quantity sent
		 // carries at most three decimals.
		 DecimalFormat kolicinaFormat = PzFormatFactory.createDecimalFormat("###,###.000");
		 for (Proizvodfiskalniracun stavka : racun.getProizvodfiskalniracuns()) {
			 InvoiceItem item = new InvoiceItem();
			 // barkod mora biti 8 - 14 karaktera
			 String barkod = stavka.getArtikal().getBarKod();
			 // Keeps only barcodes of 8 to 14 characters: an 8-character code stays, while a 7- or
			 // 15-character code becomes null and no GTIN is sent.
			 barkod = (barkod == null) ? barkod : (barkod.length() > 7 && barkod.length() < 15) ? barkod : null;
			 item.setGtin(barkod);
			 // Advance invoices leave the unit out of the item name; otherwise "/" plus the unit
			 // is appended to the trimmed name.
			 String jm = (!params.getInvoiceType().equals("Advance")) ? "/" + stavka.getJm() : "";
			 item.setName(stavka.getNaziv().trim() + jm);
			 item.setQuantity(BDConverter.getBigDecimal(kolicinaFormat.format(stavka.getKolicina()), kolicinaFormat));
			 item.setUnitPrice(BDConverter.getIznos(stavka.getCena()));
			 // The total is the quantity times the price after getIznos has converted it, and that
			 // product is converted by getIznos again, so total and unit price go through the same
			 // conversion.
			 item.setTotalAmount(BDConverter.getIznos(stavka.getKolicina() * BDConverter.getIznos(stavka.getCena()).doubleValue()));
			 // Throws LPFRException if the item's PDV tariff group has no entry in taxMap, which
			 // aborts the whole invoice before anything is sent.
			 item.setLabels(getLabel(stavka.getTaksa("PDV")));
			 items.add(item);
		}

		request.setItems(items);
		// The caller's message goes first, so the buyer block and the later lines are appended
		// after it.
		journalOptions.appendMessage(params.getMessage());

		// An empty PIB string counts as absent, so the Komitent branch is tried next.
		if (racun.getPib() != null && !racun.getPib().equals("")) {
			 StringBuffer b = new StringBuffer("\r\n")
			 .append("PODACI O KUPCU:\r\n")
			 .append(racun.getNazivKupca() + "\r\n")
			 .append("PIB: " + racun.getPib() + "\r\n")
			 .append("MBR: " + racun.getMbr() + "\r\n")
			 .append("ADRESA: " + racun.getAdresa() + "\r\n")
			 .append("MESTO: " + racun.getGrad() + "\r\n")
			 .append("\r\n" + getTekuciRacun());
			 journalOptions.appendMessage(b.toString());
		} else if (racun.getKomitent() != null &&
			racun.getKomitent().getTip() != 2) {
			  Komitent k = racun.getKomitent();
			  StringBuffer b = new StringBuffer("\r\n")
			  .append("PODACI O KUPCU:\r\n")
			  .append(k.getNaziv() + "\r\n")
			  .append("PIB: " + k.getPib() + "\r\n")
			  .append("MBR: " + k.getMatBroj() + "\r\n")
			  .append("ADRESA: " + k.getAdresa() + "\r\n")
			  .append("MESTO: " + k.getGrad() + "\r\n")
			  .append("\r\n" + getTekuciRacun());
			  journalOptions.appendMessage(b.toString());
		} else if (params.getInvoiceType().equals("Proforma")) {
			 // Only reached when there is neither a PIB nor a qualifying Komitent.
			 journalOptions.appendMessage(getTekuciRacun());
		}

		// The advance tax is copied only together with a non-null advance amount.
		if (params.getAdvance() != null) {
			journalOptions.setAdvance(params.getAdvance());
			journalOptions.setAdvanceTax(params.getAdvanceTax());
		}

		// The due date is printed as day.month.year with a trailing dot.
		if (params.getValidTo() != null) {
			journalOptions.appendMessage("\r\n\r\nVALUTA PLAĆANJA: " +
			new SimpleDateFormat("dd.MM.yyyy.").format(params.getValidTo()));
		}

		// Copies of sales get a blank line for the buyer's signature at the end of the journal.
		if (request.getInvoiceType().equals("Copy")  &&
			request.getTransactionType().equals("Sale")) {
			journalOptions.appendMessage("\r\n\r\n\r\n\r\nPOTPIS KUPCA:________________________");
		}

		// Network and status errors surface here as LPFRException, before any copy is attempted.
		InvoiceResponse response = createInvoice(request);
		// The copy reuses all params but switches to Copy and references the number and SDC time
		// of the invoice just signed. Its response is discarded; only the first response is
		// returned.
		if ((request.getInvoiceType().equals("Normal") && request.getTransactionType().equals("Refund")) || params.isCopyWithSignature()) {
 			params = RequestParams.getBuilder().withParams(params)
 													.withInvoiceType("Copy")
 													.withReferentDocumentNumber(response.getInvoiceNumber())
 													.withReferentDocumentDT(response.getSdcDateTime())
 													.build();
 			createInvoice(racun, params);
		}

		return response;
	}

	/**
	 * Builds a wire-transfer invoice from a document: it is a sale when storno is 0 and a refund
	 * otherwise, the buyer ID is taken from the Komitent's PIB, and one payment equal to the
	 * document total is added. The Komitent is dereferenced unconditionally, so the document must
	 * have one.
	 */
	public InvoiceResponse createInvoice(PzDokument racun, RequestParams params) throws LPFRException {
		InvoiceRequest request = new InvoiceRequest();
		
		request.setReferentDocumentNumber(params.getReferentDocumentNumber());
		request.setReferentDocumentDT(params.getReferentDocumentDT());
		// Any invoice type other than Copy in params is replaced by the normal-sale invoice type.
		request.setInvoiceType("Copy".equals(params.getInvoiceType()) ? "Copy" : InvoiceTransaction.NORMAL_SALE.getInvoiceType());
		request.setTransactionType(racun.getStorno() == 0 ? InvoiceTransaction.NORMAL_SALE.getTransactionType() : InvoiceTransaction.NORMAL_REFUND.getTransactionType());
		
		// When a non-blank JBKJS parameter exists, the buyer ID combines the PIB and that value,
		// joined by a colon, under the PIB_JBKJS identification; otherwise only the PIB is used.
		Komitentparameter jbkjs = racun.getKomitent().getKomitentparameter("JBKJS");
		if (jbkjs != null && !"".equals(jbkjs.getValue().trim())) {
			request.setBuyerId(BuyerIdentification.PIB_JBKJS.value(racun.getKomitent().getPib() + ":" + jbkjs.getValue()));
		} else {
			request.setBuyerId(BuyerIdentification.PIB_KUPCA.value(racun.getKomitent().getPib()));
		}
		
		request.setCashier(racun.getUserKraj().getPzusername());
		request.setInvoiceNumber(VERSION);
		request.setPayment(Arrays.asList(new InvoicePayment(racun.getIznos(), "WireTransfer")));

		 List<InvoiceItem> items = new ArrayList<InvoiceItem>();

		for (PzArtikalDokument stavka : racun.getArtikalDocuments()) {
			InvoiceItem item = new InvoiceItem();
			// barkod mora biti 8 - 14 karaktera
			String barkod = stavka.getArtikal().getBarKod();
			barkod = (barkod == null) ? barkod : (barkod.length() > 7 && barkod.length() < 15) ? barkod : null;
			item.setGtin(barkod);
			item.setName(stavka.getNaziv().trim() + "/" + stavka.getJm());
			// Parses the plain String.valueOf of the quantity with a ROOT-locale format, so the
			// dot decimal separator is read the same way whatever the default locale is.
			item.setQuantity(BDConverter.getBigDecimal(String.valueOf(stavka.getKolicina()), new DecimalFormat("###,###.000", DecimalFormatSymbols.getInstance(Locale.ROOT))));
			item.setUnitPrice(BDConverter.getIznos(stavka.getCena()));
			// Unlike the receipt overload, the total here multiplies the raw price before
			// conversion.
			item.setTotalAmount(BDConverter.getIznos(stavka.getKolicina() * stavka.getCena()));
			item.setLabels(getLabel(stavka.getTaksa("PDV")));
			items.add(item);
		}
		
		request.setItems(items);
		
		// Journal options are set only here, so without a Komitent the request has none.
		if (racun.getKomitent() != null) {
			StringBuffer b = new StringBuffer("\r\n")
			.append("PODACI O KUPCU:\r\n")
			.append(racun.getKomitent().getNaziv() + "\r\n")
			.append("PIB: " + racun.getKomitent().getPib() + "\r\n")
			.append("MBR: " + racun.getKomitent().getMatBroj() + "\r\n")
			.append("ADRESA: " + racun.getKomitent().getAdresa() + "\r\n")
			.append("MESTO: " + racun.getKomitent().getGrad() + "\r\n")
			.append("\r\n" + getTekuciRacun());
			request.setJournalOptions(new InvoiceRequest.JournalOptions(b.toString()));
		}
		
		InvoiceResponse response = createInvoice(request);
		
		if (request.getInvoiceType().equals("Normal") && request.getTransactionType().equals("Refund")) {
			// stampa se i Copy
			RequestParams copyParams = RequestParams.getBuilder().withParams(params)
													.withInvoiceType("Copy")
													.withReferentDocumentNumber(response.getInvoiceNumber())
													.withReferentDocumentDT(response.getSdcDateTime())
													.build();
			createInvoice(racun, copyParams);
		}
		
		return response;
	}

	/**
	 * Posts the request to the agent endpoint, checks the status, parses the response and then
	 * tries to save the receipt image. A failure to fetch the image is only printed, so a signed
	 * invoice is still returned.
	 */
	private InvoiceResponse createInvoice(InvoiceRequest request) throws LPFRException {
		String url = getAgentUri("/invoices");
		Gson gson = new Gson();
		String json = gson.toJson(request);
		HttpPost post = new HttpPost(url);
		post.addHeader("Content-Type", "application/json");
		// The cashier's username doubles as the RequestId header, and getInvoiceImage later uses
		// it to fetch the receipt.
		post.addHeader("RequestId", request.getCashier());
		post.setEntity(new StringEntity(json, StandardCharsets.UTF_8));
		
		InputStream is = null;
		try {
			HttpResponse httpResponse = client.execute(post);
			is = httpResponse.getEntity().getContent();
			int status = httpResponse.getStatusLine().getStatusCode();
			// 400 includes the response body in the message; 423 turns the body's status code into
			// a message from statusMap; 406 and any other non-200 status get fixed messages.
			if (status == 400) {
				throw new LPFRException("Greska! Podaci nisu dobro formatirani.\r\n" + readResponse(httpResponse));
			}
			if (status == 423) {
				String lpfrStatus = readResponseCode(httpResponse);
				throw new LPFRException(statusMap.get(lpfrStatus));
			}
			if (status == 406) {
				throw new LPFRException("Jezik nije podržan");
			}
			if (status != 200) {
				throw new LPFRException("Štampanje računa nije uspelo usled neočekivane greške na LPFR-u", null);
			}
			
			// Reads the body with the platform default charset, unlike getTaxRates, which reads it
			// as UTF-8.
			InvoiceResponse response = gson.fromJson(new InputStreamReader(is), InvoiceResponse.class);
			
			// uzeti sliku računa
			try {
				getInvoiceImage(response, request.getCashier());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return response;
		} catch (LPFRException e) {
			throw e;
		} catch (Exception e) {
			throw new LPFRException("Potpisivanje računa nije uspelo", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Adds the journal advance, if any, to all payment amounts and requires the sum to equal the
	 * total exactly by compareTo, so 100.0 and 100.00 match. Refunds skip this check.
	 */
	private void checkPayments(InvoiceRequest request, BigDecimal total) throws LPFRException {
		if (request.getTransactionType().equals("Refund")) {
			return;
		}
		
		BigDecimal sum = new BigDecimal(0);
		if (request.getJournalOptions() != null && request.getJournalOptions().getAdvance() != null) {
			sum = sum.add(request.getJournalOptions().getAdvance());
		}
		for (InvoicePayment p : request.getPayment()) {
			sum = sum.add(p.getAmount());
		}
		
		if (sum.compareTo(total) != 0) {
			throw new LPFRException("Suma uplata se razlikuje od iznosa racuna");
		}
	}
	
	/**
	 * Downloads the receipt image for a request ID and writes it to a file named after the invoice
	 * number, inside the journal directory chosen by the part of sdcDateTime before "T".
	 */
	private void getInvoiceImage(InvoiceResponse response, String requestId) throws LPFRException {
		String uri = getAgentUri("/receipts/" +  requestId);
		HttpGet get = new HttpGet(uri);
		
		InputStream is = null;
		try {
			// ime se sastoji od dva dela: ime directorijuma i ime fajla
			String file = PzCacheUtility.getJournalDir(response.getSdcDateTime().split("T")[0]).getPath() +
			File.separator + response.getInvoiceNumber();
			
			HttpResponse httpResponse = client.execute(get);
			is = httpResponse.getEntity().getContent();

			// Redraws the image onto an ARGB canvas that has been cleared to white first, so
			// transparent areas come out white in the saved PNG.
			BufferedImage image = ImageIO.read(is);
			// providna pozadina slike se popunjava belom bojom
			BufferedImage receipt = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		    Graphics2D g2d = (Graphics2D) receipt.getGraphics();
		    g2d.setBackground(Color.WHITE);
		    g2d.clearRect(0, 0, image.getWidth(), image.getHeight()); // popunjavanje belom bojom
		    g2d.drawImage(image, 0, 0, null);
		    ImageIO.write(receipt, "PNG", new File(file + ".png"));
		    g2d.dispose();
		} catch (IOException e) {
			throw new LPFRException("Greška u komunikaciji sa L-PFR-om", e);
		} catch (Exception e) {
			throw new LPFRException("Nije uspelo preuzimanje slike racuna", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Returns the label of the first TaxMap entry whose tariff group equals the tax's group and
	 * stops scanning once one is found. It wraps the label in a one-element list, or throws if
	 * none matches.
	 */
	private List<String> getLabel(PzADTaksa taksa) throws LPFRException {
		String label = null;
		Iterator iterator = taxMap.iterator();
		while (iterator.hasNext() && label == null) {
			TaxMap tm = (TaxMap) iterator.next();
			if (tm.getOznTarGr().equals(taksa.getOznTarGr())) {
				label = tm.getLabel();
			}
		}
		
		if (label == null) {
			throw new LPFRException("Poreska stopa nije konfigurisana: " + taksa.getOznTarGr());
		}
		
		return Arrays.asList(label);
	}
	
	/**
	 * Must be called before either createInvoice overload, since getLabel iterates this list
	 * without a null check.
	 */
	public void setTaxMap(List taxMap) {
		this.taxMap = taxMap;
	}

	/**
	 * Posts the PIN as the raw body and returns the message for the response's status code, or the
	 * bare code if it is not in statusMap.
	 */
	public String verifyPIN(String pin) throws LPFRException {
		String uri = getApiUri("/pin");
		HttpPost post = new HttpPost(uri);
		post.addHeader("Content-Type", "application/json");

		try {
			post.setEntity(new StringEntity(pin));
			HttpResponse httpResponse = client.execute(post);
			// Quotes are stripped so a JSON string response such as "0100" can be matched against
			// the map keys.
			String lpfrStatus = readResponseCode(httpResponse);
			if (!statusMap.containsKey(lpfrStatus)) {
				return lpfrStatus;
			}
			return statusMap.get(lpfrStatus);
		} catch (LPFRException e) {
			throw e;
		} catch (Exception e) {
			throw new LPFRException("Verifikacija PIN koda nije uspela");
		}
	}
	
	/**
	 * Returns the attention endpoint's response body as text; any failure, including a body read
	 * error, is reported as a communication error.
	 */
	public String attention() throws LPFRException {
		String uri = getApiUri("/attention");
		HttpGet get = new HttpGet(uri);
		
		try {
			HttpResponse httpResponse = client.execute(get);
			return readResponse(httpResponse);
		} catch (Exception e) {
			throw new LPFRException("Greška u komunikaciji sa L-PFR-om", e);
		}
		
	}
	
	/**
	 * Throws only when attention returns a status code known to statusMap; unknown or null
	 * responses pass silently.
	 */
	public void attentionWithError() throws LPFRException {
		String status = attention();
		if (status != null) {
			String message = getMessage(status);
			if (message != null) {
				throw new LPFRException(message);
			}
		}
	}
	
	/**
	 * Flattens the tax rates of every category in the current tax rates from /status into one
	 * list.
	 */
	public List<TaxGroup.TaxCategory.TaxRate> getTaxRates() throws LPFRException {
		String uri = getApiUri("/status");
		HttpGet get = new HttpGet(uri);
		InputStream is = null;
		
		try {
			HttpResponse httpResponse = client.execute(get);
			is = httpResponse.getEntity().getContent();
			Gson gson = new Gson();
			StatusResponse response = gson.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), StatusResponse.class);
			List<TaxGroup.TaxCategory.TaxRate> rates = new ArrayList<TaxGroup.TaxCategory.TaxRate>();
			for (TaxGroup.TaxCategory cat : response.getCurrentTaxRates().getTaxCategories()) {
				rates.addAll(cat.getTaxRates());
			}
			return rates;
		} catch (Exception e) {
			throw new LPFRException("Greška u komunikaciji sa L-PFR-om", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The response is discarded without being checked here; only transport failures raise an error.
	 */
	public void getDailyReport(boolean closeDay) throws LPFRException {
		// The CloseDay header is sent as the string "true" or "false".
		String uri = getAgentUri("/reports/daily");
		HttpGet get = new HttpGet(uri);
		get.addHeader("CloseDay", String.valueOf(closeDay));
		
		try {
			EntityUtils.consume(client.execute(get).getEntity());
		} catch (Exception e) {
			throw new LPFRException("Štampanje izveštaja nije uspelo");
		}
	}
	
	/**
	 * Both dates are passed through unchanged as headers, so the caller decides their format.
	 */
	public void getPeriodicReport(String startDate, String endDate) throws LPFRException {
		String uri = getAgentUri("/reports/periodic");
		HttpGet get = new HttpGet(uri);
		get.addHeader("StartDate", startDate);
		get.addHeader("EndDate", endDate);
		
		try {
			EntityUtils.consume(client.execute(get).getEntity());
		} catch (Exception e) {
			throw new LPFRException("Štampanje izveštaja nije uspelo");
		}
	}

	/**
	 * Returns the seller's bank account line for the journal, preferring the first account marked
	 * as default and otherwise the first one found. It returns an empty string when there are no
	 * accounts or the query fails.
	 */
	private String getTekuciRacun() {
		try {
			List<Tekuciracun> racuni = PzEntityManager.getList("SELECT r FROM Tekuciracun r WHERE r.firma IS NOT null");
			if (racuni.size() == 0) {
				return "";
			}

			Tekuciracun racun = null;
			for (Tekuciracun temp : racuni) {
				if (temp.getPodrazumevani() == 1) {
					racun = temp;
					break;
				}
			}
			if (racun == null) {
				racun = racuni.get(0);
			}

			return new StringBuffer("\r\n")
			.append("TEKUĆI RAČUN PRODAVCA: \r\n")
			.append(racun.getBrRacuna())
			.append(", ")
			.append(racun.getBanka()).toString();
		} catch (Exception e){
			e.printStackTrace();
		}
		return "";     
	}

	private String getApiUri(String path) throws LPFRException {
		String uri = PzApplication.getApplication().getLocalMachineUserSettings().getString("LPFR_URL");
		if (uri == null) {
			uri = "http://localhost:8989";
		}
		uri += "/api/v3" + path;
		return uri;
	}

	/**
	 * Same base URL as getApiUri but under /agent/v3, used for invoices, receipts and reports.
	 */
	private String getAgentUri(String path) throws LPFRException {
		String url = PzApplication.getApplication().getLocalMachineUserSettings().getString("LPFR_URL");
		if (url == null) {
			url = "http://localhost:8989";
		}
		url += "/agent/v3" + path;
		return url;
	}

	/**
	 * Reads the whole body line by line and joins the lines without separators, so a multi-line
	 * body comes back as a single line.
	 */
	private String readResponse(HttpResponse response) throws LPFRException {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuffer buffer = new StringBuffer();
			String line = reader.readLine();
			while (line != null) {
				buffer.append(line);
				line = reader.readLine();
			}
			return buffer.toString();
		} catch (Exception e) {
			throw new LPFRException("Nije uspelo čitanje odgovora", e);
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Removes every double quote, turning a JSON string body into the bare status code used as a
	 * statusMap key.
	 */
	private String readResponseCode(HttpResponse response) throws LPFRException {
		return readResponse(response).replace("\"", "");
	}
	
	/**
	 * Maps LPFR status codes to user-facing messages; it is filled once in the static block and
	 * only read afterwards.
	 */
	private static final Map<String, String> statusMap 
	  = new HashMap<String, String>();
	
	static {
		statusMap.put("0210", "Internet je dostupan");
		statusMap.put("0220", "Internet nije dostupan. Daljinsko iščitavanje nemoguće.");
		statusMap.put("1100", "Suviše malo slobodnog prostora na disku. Neophodna akcija korisnika.");
		statusMap.put("1300", "Smart kartica nije prisutna. Dalji rad nemoguć.");
		statusMap.put("1400", "Upozorenje! Iščitavanje je neophodno. Suma na kartici je prešla 75% od dozvoljenog limita.");
		statusMap.put("1500", "Operacija se ne može izvršiti bez prethodno unetog PIN koda.");
		statusMap.put("1999", "Nedefinisana greška");
		statusMap.put("2100", "Pogrešan PIN kod.");
		statusMap.put("2110", "Smart kartica je zaključana. Suviše pogrešnih pokušaja unosa PIN koda.");
		statusMap.put("2130", "Licenca za upotrebu softvera nije pronađena");
		statusMap.put("2131", "Licenca za upotrebu softvera je istekla");
		statusMap.put("2132", "Neispravna licenca za upotrebu softvera");
		statusMap.put("2210", "Bezbednosni element je zaključan. Neophodno iščitavanje za nastavak rada.");
		statusMap.put("2220", "Greška prilikom komunikacije sa bezbednosnim elementom.");
		statusMap.put("2240", "Račun ne može biti potpisan jer vreme uređaja nije logično!");
		statusMap.put("2250", "Operacija se ne može izvršiti. Suviše malo slobodnog prostora na disku.");
		statusMap.put("2251", "Operacija se ne može izvršiti. Suviše malo slobodne memorije.");
		statusMap.put("2260", "Aplikacija se ažurira. Molimo, sačekajte.");
		statusMap.put("2400", "LPFR nije konfigurisan. Neophodan unos PIN koda za nastavak rada.");
	};
	
	/**
	 * Returns null for codes that are not in the map; attentionWithError relies on this.
	 */
	public static String getMessage(String lpfrStatus) {
		return statusMap.get(lpfrStatus);
	}

}
