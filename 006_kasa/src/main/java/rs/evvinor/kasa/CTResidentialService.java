/*
 * Sends cash register bills and control commands to the CT middleware through a PutGetEngine, and
 * turns each reply into a map with CODE, MESSAGE and INFO entries. The constructor builds the
 * engine from the driver parameters and stores the new object in the static instance. run then
 * opens the DatabaseEngine, so getDatabaseEngine and deleteAllArticles need run to have been
 * called first. Each request converts its data to a string with CTTransformer and writes it with
 * put or putGet under a type key. The reply then goes through formatReturnedData.
 */
package rs.evvinor.kasa;

import java.util.HashMap;
import java.util.Vector;

import rs.evvinor.core.PzApplication;
import rs.evvinor.kasa.Transformer.CTTransformer;
import rs.evvinor.kasa.databaseEngine.DatabaseEngine;
import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;
import rs.evvinor.kasa.putGetEngine.DataGetter;
import rs.evvinor.kasa.putGetEngine.PutGetEngine;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;

public class CTResidentialService {

	// statics
	public static final String BILL_TYPE = "BILL_TYPE";
	public static final String CONTROL_TYPE = "CONTROL_TYPE";
	public static final String ARTICLE_TYPE = "ARTICLE_TYPE";
	public static final String PAYMENT_TYPE = "PAYMENT_TYPE";
	/**
	 * Used as the database name for DatabaseEngine and also as the table that deleteAllArticles
	 * drops.
	 */
	public static final String BASE_NAME = "CTDB";

	public static final String WORKING_SUBFOLDER = "CT";
	public static final String REQUIRED_VERSION = "xxx";
	public static final String OUT_TYPE = "OUT_TYPE";

	// non statics
	private PutGetEngine putGetEngine;

	private DatabaseEngine databaseEngine;

	/**
	 * Each constructor call sets this, so getInstance returns the service built most recently, or
	 * whatever setInstance stored last.
	 */
	private static CTResidentialService instance;

	public CTResidentialService(HashMap<String, String> params) {
		this.putGetEngine = new PutGetEngine(params);

		instance = this;
	}

	public void run() throws Exception {
		// databaseEngine stays null until this runs; the database lives in the CT subfolder of the
		// application data folder.
		String workingFolder = PzApplication.getApplication().getDataFolder()
				.getPath();

		databaseEngine = new DatabaseEngine(workingFolder, WORKING_SUBFOLDER,
				BASE_NAME);

	}

	public HashMap<String, String> runWithTheBill(DeviceDataInterface data) {
		Vector<String> returnData = new Vector<String>();
		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> restemp = new HashMap<String, String>();
		CashRegisterBill bill = (CashRegisterBill) data.getData();
		try {
			// Pre-bills are refused before anything is sent; restemp stays empty, so INFO ends up
			// as L|;.
			if (bill.isPreBill()) {
				result.put("CODE", "ERROR");
				result.put("MESSAGE", "Nije dozvoljeno stampanje predracuna.");
			} else {
				// Article, payment and bill strings are written in that order with put, which
				// returns nothing; replies come only from the two control requests that follow.
				String hcpArt = CTTransformer.transformArticle(data);
				System.out.println(hcpArt);
				putGetEngine.put(hcpArt, ARTICLE_TYPE);

				String pay = CTTransformer.transformPayment(data);
				System.out.println(pay);
				putGetEngine.put(pay, PAYMENT_TYPE);

				String hcpBill = CTTransformer.transformBill(data);
				System.out.println(hcpBill);
				putGetEngine.put(hcpBill, BILL_TYPE);

				// Both control replies are merged into the same result map. The reply to control 2
				// overwrites CODE and MESSAGE from control 1 when it holds an OK key or an error
				// key, or when it is empty. Otherwise the outcome of control 1 remains.
				restemp = putGetEngine.putGet("1", CONTROL_TYPE);
				result = formatReturnedData(restemp, result);

				Thread.sleep(1000);
				restemp = putGetEngine.putGet("2", CONTROL_TYPE);
				result = formatReturnedData(restemp, result);
			}

		} catch (Exception e) {
			// Any exception, including a failed cast or transform, sets CODE to ERROR and uses the
			// exception message, which may be null.
			e.printStackTrace();
			result.put("MESSAGE", e.getMessage());
			result.put("CODE", "ERROR");
		}

		// CODE is still unset only when both replies were non-empty but held neither an OK key nor
		// an error key; that case counts as SUCCESS.
		if (result.get("CODE") == null) {
			result.put("CODE", "SUCCESS");
			for (int i = 0; i < returnData.size(); i++) {
				result.put("MESSAGE", returnData.elementAt(i));
			}
		}

		// INFO is built from the last reply only. For example, comm error text A and no paper flag
		// gives L|A;, and a reply with neither key gives L|;.
		String error1 = restemp.get(DataGetter.INFO_COMM_ERROR) == null ? ""
				: restemp.get(DataGetter.INFO_COMM_ERROR);
		String error2 = restemp.get(DataGetter.INFO_NOPAPER) == null ? ""
				: restemp.get(DataGetter.INFO_NOPAPER);
		result.put("INFO", "L|" + error1 + ";" + error2);

		return result;
	}

	public DatabaseEngine getDatabaseEngine() {
		return databaseEngine;
	}

	public HashMap<String, String> runWithTheControl(DeviceDataInterface data) {
		HashMap<String, String> result;
		CashRegisterControl cntrl = (CashRegisterControl) data.getData();

		// CODE_DELETE_ALL_ART takes its own path, which also drops the local table; every other
		// control code goes through executeControl.
		if ("CODE_DELETE_ALL_ART".equals(cntrl.getControlCode())) {
			result = deleteAllArticles(cntrl);
		} else {
			result = executeControl(cntrl);
		}
		return result;
	}

	public HashMap<String, String> executeControl(CashRegisterControl cntrl) {

		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> restemp = new HashMap<String, String>();
		try {
			String tempControl = CTTransformer.transformControl(cntrl);
			System.out.println(tempControl);
			restemp = putGetEngine.putGet(tempControl, CONTROL_TYPE);
			result = formatReturnedData(restemp, result);

		} catch (Exception e) {
			result.put("CODE", "ERROR");
			result.put("MESSAGE", e.getMessage());
		}

		// formatReturnedData never sets INFO, so string concatenation makes this L|OK.null.
		String info = "L|OK.";
		info += result.get("INFO");
		result.put("INFO", info);

		return result;
	}

	public HashMap<String, String> deleteAllArticles(CashRegisterControl cntrl) {

		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> restemp = new HashMap<String, String>();
		try {
			// The wait is extended to 300000 before the request. The local table is dropped before
			// control 7 is sent; if the drop throws, control 7 is never sent and CODE becomes
			// ERROR.
			putGetEngine.extendWaitTime(300000);
			DatabaseFunctions.dropTable(databaseEngine.getConnection(), BASE_NAME);
			restemp = putGetEngine.putGet("7", CONTROL_TYPE);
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

	/**
	 * The checks run in order, so a later match overwrites an earlier one. An error reply sets
	 * ERROR with the comm error, a dot and the error text; for example, no comm error and error E
	 * gives .E. An OK key then replaces that with SUCCESS and OK. An empty reply means the
	 * middleware returned nothing. A reply with none of these leaves appender unchanged.
	 */
	private HashMap<String, String> formatReturnedData(
			HashMap<String, String> returnedData,
			HashMap<String, String> appender) {
		if (appender == null) {
			appender = new HashMap<String, String>();
		}
		if (returnedData.containsKey(DataGetter.INFO_ERROR)) {

			String error1 = returnedData.get(DataGetter.INFO_COMM_ERROR) == null ? ""
					: returnedData.get(DataGetter.INFO_COMM_ERROR);
			String error2 = returnedData.get(DataGetter.INFO_ERROR) == null ? ""
					: returnedData.get(DataGetter.INFO_ERROR);

			appender.put("CODE", "ERROR");
			appender.put("MESSAGE", error1 + "." + error2);

		}
		if (returnedData.containsKey(DataGetter.INFO_OK)) {
			String s = returnedData.get(DataGetter.INFO_OK);
			appender.put("CODE", "SUCCESS");
			appender.put("MESSAGE", "OK");
		}
		if (returnedData.size() == 0) {
			appender.put(
					"CODE",
					"ERROR");
			appender.put(
					"MESSAGE",
					"CT Middleware (Fiscal28.jar) ne vraca podatke, proverite da li ste upalili CT-ov usluzni "
							+ "program i dobro podesili foldere za komunikaciju sa njim. Za "
							+ "podesavanje pogledajte uputstvo za fiscal28.jar!");
		}

		return appender;
	}

	public static CTResidentialService getInstance() {
		return instance;
	}

	public static void setInstance(CTResidentialService instance) {
		CTResidentialService.instance = instance;
	}

	public PutGetEngine getPutGetEngine() {
		return putGetEngine;
	}

}
