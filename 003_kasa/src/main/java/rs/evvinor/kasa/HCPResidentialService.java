/*
 * Turns cash-register bills and control commands into HCP text through HCPTransformer. It
 * exchanges that text with an external HCP service through a PutGetInterface engine and folds each
 * reply map into a result map with CODE, MESSAGE and INFO keys. The constructor picks the engine
 * and reads settings from the parameter map, and run() must be called afterwards to open the local
 * database that deleteAllArticles drops. A bill goes out as an article message followed by a bill
 * message, while a control goes out as one control message; the delete-all code also clears the
 * local table and may load a placeholder article. The most recently constructed instance is kept
 * in a static field.
 */
package rs.evvinor.kasa;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Vector;

import rs.evvinor.core.PzApplication;
import rs.evvinor.kasa.Transformer.HCPTransformer;
import rs.evvinor.kasa.databaseEngine.DatabaseEngine;
import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;
import rs.evvinor.kasa.putGetEngine.PutGetInterface;
import rs.evvinor.kasa.putGetEngine.filesystem.DataGetter;
import rs.evvinor.kasa.putGetEngine.filesystem.PutGetEngine;
import rs.evvinor.kasa.putGetEngine.socket.PutGetEngineSocket;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.cashregister.data.DeviceData;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;

public class HCPResidentialService {
	/**
	 * Type tags passed as the second argument of every putGet call made in this class.
	 */
	public static final String BILL_TYPE = "BILL_TYPE";
	public static final String CONTROL_TYPE = "CONTROL_TYPE";
	public static final String ARTICLE_TYPE = "ARTICLE_TYPE";

	/**
	 * Used both as the database name given to DatabaseEngine and as the table name dropped in
	 * deleteAllArticles.
	 */
	public static final String BASE_NAME = "HCPDB";
	public static final String WORKING_SUBFOLDER = "HCP";
	public static final String REQUIRED_VERSION = "ver.5.03";

	/**
	 * Either the socket engine or the filesystem engine, chosen once in the constructor and used
	 * for every exchange.
	 */
	private PutGetInterface putGetEngine;
	private DatabaseEngine databaseEngine;
	/**
	 * PLU number and code of the placeholder article; defaults to 15000 when PARAM4 is absent, and
	 * a non-numeric PARAM4 makes the constructor throw NumberFormatException.
	 */
	private Integer maxPLU;
	/**
	 * BEFORE or AFTER, compared case-insensitively, decides when deleteAllArticles sends the
	 * placeholder article; any other value sends none.
	 */
	private String addTempArticleBeforeOrAfter;
	private static HCPResidentialService instance;

	public HCPResidentialService(HashMap<String, String> params) throws UnknownHostException, IOException {

		// Only the exact string YES selects the socket engine; any other value selects the
		// filesystem engine.
		String socketMode = params.get("PARAM3");
		if (socketMode.equals("YES")) {
			this.putGetEngine = new PutGetEngineSocket(params);
		} else {
			this.putGetEngine = new PutGetEngine(params);
		}

		this.maxPLU = params.get("PARAM4") != null ? Integer.parseInt(params.get("PARAM4")) : 15000;
		this.addTempArticleBeforeOrAfter = params.get("PARAM5") != null ? params.get("PARAM5") : "BEFORE";

		// Each construction replaces the static instance, so getInstance returns the most recently
		// built service.
		instance = this;

	}

	public void run() throws Exception {

		// Until this runs, databaseEngine is null and deleteAllArticles ends with an ERROR result
		// when it asks for a connection.
		String workingFolder = PzApplication.getApplication().getDataFolder().getPath();
		this.databaseEngine = new DatabaseEngine(workingFolder, WORKING_SUBFOLDER, BASE_NAME);

	}

	public HashMap<String, String> runWithTheBill(DeviceDataInterface data) {

		Vector<String> returnData = new Vector<String>();
		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> restemp = new HashMap<String, String>();

		CashRegisterBill bill = (CashRegisterBill) data.getData();

		try {
			if (bill.isPreBill()) {
				// pre bill
				result.put("CODE", "ERROR");
				result.put("MESSAGE", "Greska! Ova funkcija jos uvek nije implementirana.");
			} else {
				// The article message is sent before the bill message, and both replies are merged
				// into the same map, so the bill reply's CODE and MESSAGE replace the article
				// reply's whenever it carries an OK or error key.
				String hcpArt = HCPTransformer.transformArticle(data);
				System.out.println(hcpArt);
				restemp = this.putGetEngine.putGet(hcpArt, HCPResidentialService.ARTICLE_TYPE);

				result = formatReturnedData(restemp, result);

				String hcpBill = HCPTransformer.transformBill(data);
				System.out.println(hcpBill);
				restemp = this.putGetEngine.putGet(hcpBill, HCPResidentialService.BILL_TYPE);

				result = formatReturnedData(restemp, result);

			}
		} catch (Exception e) {

			e.printStackTrace();
			result.put("MESSAGE", e.getMessage());
			result.put("CODE", "ERROR");
		}

		// Reached when no exception occurred and neither reply carried an OK or error key, e.g.
		// non-empty replies holding only status keys; that case counts as SUCCESS.
		if (result.get("CODE") == null) {
			result.put("CODE", "SUCCESS");

			for (int i = 0; i < returnData.size(); i++) {
				result.put("MESSAGE", returnData.elementAt(i));
			}
		}

		// INFO is built from the latest reply held in restemp, as L|, the comm error, a semicolon
		// and the no-paper text; if an exception came before any reply, restemp is still empty and
		// INFO is just L|;.
		String error1 = restemp.get(DataGetter.INFO_COMM_ERROR) == null ? "" : restemp.get(DataGetter.INFO_COMM_ERROR);
		String error2 = restemp.get(DataGetter.INFO_NOPAPER) == null ? "" : restemp.get(DataGetter.INFO_NOPAPER);

		result.put("INFO", new StringBuilder("L|").append(error1).append(";").append(error2).toString());

		return result;
	}

	public DatabaseEngine getDatabaseEngine() {
		return databaseEngine;
	}

	public HashMap<String, String> runWithTheControl(DeviceDataInterface data) {

		CashRegisterControl cntrl = (CashRegisterControl) data.getData();
		HashMap<String, String> result;

		// The comparison is null-safe, so a control with a null code goes to executeControl.
		if ("CODE_DELETE_ALL_ART".equals(cntrl.getControlCode()))
			result = deleteAllArticles(cntrl);
		else
			result = executeControl(cntrl);

		return result;

	}

	public HashMap<String, String> executeControl(CashRegisterControl cntrl) {

		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> restemp = new HashMap<String, String>();

		try {

			String tempControl = HCPTransformer.transformControl(cntrl);
			System.out.println(tempControl);
			restemp = this.putGetEngine.putGet(tempControl, HCPResidentialService.CONTROL_TYPE);
			result = formatReturnedData(restemp, result);

		} catch (Exception e) {

			result.put("CODE", "ERROR");
			result.put("MESSAGE", e.getMessage());

		}

		String info = "L|OK.";
		info += result.get("INFO");
		result.put("INFO", info);

		return result;
	}

	public HashMap<String, String> deleteAllArticles(CashRegisterControl cntrl) {

		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> restemp = new HashMap<String, String>();

		try {

			// With BEFORE, a failure while sending the placeholder throws before anything is
			// dropped or sent.
			if (addTempArticleBeforeOrAfter.equalsIgnoreCase("BEFORE"))
				addTempArticle();

			// Called before dropTable and the control exchange, so the extended wait already
			// applies to the delete-all reply.
			this.putGetEngine.extendWaitTime(300000);

			// The local table is dropped before the command is sent, so an exception from the send
			// leaves the table already dropped.
			DatabaseFunctions.dropTable(this.databaseEngine.getConnection(), HCPResidentialService.BASE_NAME);
			String tempControl = HCPTransformer.transformControl(cntrl);
			System.out.println(tempControl);

			restemp = this.putGetEngine.putGet(tempControl, HCPResidentialService.CONTROL_TYPE);

			result = formatReturnedData(restemp, result);

			if (addTempArticleBeforeOrAfter.equalsIgnoreCase("AFTER"))
				addTempArticle();

		} catch (Exception e) {

			result.put("CODE", "ERROR");
			result.put("MESSAGE", e.getMessage());

		}

		String info = "L|OK.";
		info += result.get("INFO");
		result.put("INFO", info);
		return result;
	}

	/**
	 * Sends a one-article list whose PLU and code both come from maxPLU, with tax rate 'd',
	 * quantity 1 and price 1; with default settings that is PLU 15000 and code "15000". The reply
	 * is discarded, so only an exception signals failure.
	 */
	private void addTempArticle() throws Exception {

		DeviceData data = new DeviceData();
		CashRegisterBill bill = new CashRegisterBill();

		Article article = new Article();

		article.setName("Temp artikal");
		article.setPLU(maxPLU);
		article.setTaxRate('d');
		article.setQuantity(new BigDecimal(1d));
		article.setPrice(new BigDecimal(1d));
		article.setSifra(String.valueOf(maxPLU));

		bill.addArticle(article);

		data.setData(bill);

		String hcpArt = HCPTransformer.transformArticle(data);
		this.putGetEngine.putGet(hcpArt, HCPResidentialService.ARTICLE_TYPE);

	}

	/**
	 * Merges one engine reply into appender and returns it. An error key sets ERROR with the
	 * message comm error, dot, error text. An OK key then sets SUCCESS and OK, so it wins when
	 * both keys are present. An empty reply sets ERROR with setup guidance, and a non-empty reply
	 * with neither key leaves appender unchanged.
	 */
	private HashMap<String, String> formatReturnedData(HashMap<String, String> returnedData,
			HashMap<String, String> appender) {

		if (appender == null)
			appender = new HashMap<String, String>();

		if (returnedData.containsKey(DataGetter.INFO_ERROR)) {

			String error1 = returnedData.get(DataGetter.INFO_COMM_ERROR) == null ? ""
					: returnedData.get(DataGetter.INFO_COMM_ERROR);

			String error3 = returnedData.get(DataGetter.INFO_ERROR) == null ? "" : returnedData.get(DataGetter.INFO_ERROR);

			appender.put("CODE", "ERROR");
			appender.put("MESSAGE", error1 + "." + error3);

		}

		if (returnedData.containsKey(DataGetter.INFO_OK)) {
			String s = returnedData.get(DataGetter.INFO_OK);
			appender.put("CODE", "SUCCESS");
			appender.put("MESSAGE", "OK");

		}

		if (returnedData.size() == 0) {
			appender.put("CODE", "ERROR");
			appender.put("MESSAGE",
					"HCP Residential Service ne vraca podatke, proverite da li ste upalili HCP-ov usluzni program i dobro podesili foldere za komunikaciju sa njim. Za podesavanje pogledajte uputstvo za HCPResidentialService!");
		}

		return appender;

	}

	public static HCPResidentialService getInstance() {
		return instance;
	}

	public static void setInstance(HCPResidentialService instance) {
		HCPResidentialService.instance = instance;
	}

}
