/*
 * Turns cash-register bills and controls into requests for a put/get engine and converts the
 * engine's reply into a result map with CODE, MESSAGE and INFO entries. The constructor creates
 * the engine from the parameters and registers itself as the static instance. run() then opens the
 * database that supplies sequential bill file names, and it must be called before any bill is
 * handled. Bills go through transformation, a put-and-get exchange and formatReturnedData;
 * controls are only put, and they are reported as successful when no exception occurs.
 */
package rs.evvinor.kasa;

import java.util.HashMap;
import java.util.Vector;

import rs.evvinor.core.PzApplication;
import rs.evvinor.kasa.Transformer.EiPosLinkTransformer;
import rs.evvinor.kasa.databaseEngine.DatabaseEngine;
import rs.evvinor.kasa.putGetEngine.DataGetter;
import rs.evvinor.kasa.putGetEngine.PutGetEngine;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;

public class PosLink {

	public static final String BILL_TYPE = "BILL_TYPE";
	public static final String CONTROL_TYPE = "CONTROL_TYPE";
	public static final String ARTICLE_TYPE = "ARTICLE_TYPE";

	public static final String BASE_NAME = "EiPosLinkDB";
	public static final String WORKING_SUBFOLDER = "EiPosLink";
	public static final String REQUIRED_VERSION = "3.5.3";

	/**
	 * Created in the constructor; databaseEngine stays null until run() is called, and bill
	 * handling needs it for file names.
	 */
	private PutGetEngine putGetEngine;
	private DatabaseEngine databaseEngine;

	private static PosLink instance;

	/**
	 * PosLink konstruktor
	 * 
	 * @param params
	 */
	public PosLink(HashMap<String, String> params) {
		this.putGetEngine = new PutGetEngine(params);
		// Each construction replaces the static instance, so getInstance returns the most recently
		// created PosLink.
		instance = this;
	}

	/**
	 * PosLink startovanje rada
	 * 
	 * @throws Exception
	 */
	public void run() throws Exception {

		// The database lives under the application's data folder in WORKING_SUBFOLDER with
		// BASE_NAME; run must precede runWithTheBill because Sequencer reads the next id through
		// this engine.
		String workingFolder = PzApplication.getApplication().getDataFolder()
				.getPath();
		this.databaseEngine = new DatabaseEngine(workingFolder,
				WORKING_SUBFOLDER, BASE_NAME);
	}

	/**
	 * PosLink data transformer
	 * 
	 * @param data
	 */
	public HashMap<String, String> runWithTheBill(DeviceDataInterface data) {

		Vector<String> returnData = new Vector<String>();

		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> restemp = new HashMap<String, String>();

		CashRegisterBill bill = (CashRegisterBill) data.getData();

		try {
			
			// Pre-bills are refused before a file name is drawn, so they use no sequence number.
			if (bill.isPreBill()) {
				result.put("CODE", "ERROR");
				result.put("MESSAGE",
						"Nije dozvoljeno stampanje predracuna.");
			} else {

				// The next sequence value, as a five-digit zero-padded name, names the outgoing
				// file, and the same name is passed to putGet.
				String filename = Sequencer.getName(databaseEngine);
				String eiBill = EiPosLinkTransformer.transformBill(data,
						filename);
				//////////////////////// LOGGING///////////////////////////COMMENT//////ON//////PUBLISH/////////////
				System.out.println(eiBill);
				/////////////////////////////////////////////////////////////////////////////////////////////////////
				restemp = this.putGetEngine.putGet(eiBill, BILL_TYPE, filename);
				// formatReturnedData turns the engine's reply into CODE and MESSAGE; an empty
				// reply becomes ERROR.
				result = formatReturnedData(restemp, result);

			}

		} catch (Exception e) {
			// An exception from naming, transforming or the exchange sets CODE to ERROR and uses
			// the exception message.
			e.printStackTrace();
			result.put("MESSAGE", e.getMessage());
			result.put("CODE", "ERROR");
		}

		// CODE is still unset only when the reply had entries but neither the error key nor the OK
		// key; that case counts as SUCCESS.
		if (result.get("CODE") == null) {
			result.put("CODE", "SUCCESS");
			for (int i = 0; i < returnData.size(); i++) {
				result.put("MESSAGE", returnData.elementAt(i));
			}
		}

		// info treba okruzujuci logovima
		String info = "L|No info";
		// INFO becomes "L|No info" followed by the INFO value the result already holds, joined by
		// string concatenation.
		info += result.get("INFO");
		result.put("INFO", info);

		return result;
	}

	public DatabaseEngine getDatabaseEngine() {
		return databaseEngine;

	}

	/**
	 * PosLink control transformer
	 * 
	 * @param data
	 */
	public HashMap<String, String> runWithTheControl(DeviceDataInterface data) {

		CashRegisterControl cntrl = (CashRegisterControl) data.getData();

		HashMap<String, String> result = executeControl(cntrl);
		return result;
	}

	public HashMap<String, String> executeControl(CashRegisterControl cntrl) {
		HashMap<String, String> result = new HashMap<String, String>();
		HashMap<String, String> restemp = new HashMap<String, String>();

		try {
			// The transformed control is an array: element 1 goes where bills pass their content
			// and element 0 where bills pass the file name.
			String[] tempControl = EiPosLinkTransformer.transformControl(cntrl);
			// poslat ekvivalent u ei aplikaciju
			this.putGetEngine.put(tempControl[1], CONTROL_TYPE, tempControl[0]);

			// put returns no reply map, so an OK entry is made here; success means only that put
			// threw nothing.
			restemp.put(DataGetter.INFO_OK, "");

			result = formatReturnedData(restemp, result);

		} catch (Exception e) {
			result.put("CODE", "ERROR");
			result.put("MESSAGE", e.getMessage());
		}

		// info treba okruzujuci logovima
		String info = "L|OK.";
		info += result.get("INFO");
		result.put("INFO", info);

		return result;

	}

	/**
	 * Checks run in the order error, OK, empty, so a reply holding both keys ends as SUCCESS with
	 * MESSAGE "OK". A reply of {INFO_ERROR: null} gives CODE ERROR with an empty MESSAGE. A
	 * non-empty reply with neither key leaves appender unchanged.
	 */
	private HashMap<String, String> formatReturnedData(
			HashMap<String, String> returnedData,
			HashMap<String, String> appender) {

		if (appender == null) {
			appender = new HashMap<String, String>();
		}
		if (returnedData.containsKey(DataGetter.INFO_ERROR)) {
			String error = returnedData.get(DataGetter.INFO_ERROR) == null ? ""
					: returnedData.get(DataGetter.INFO_ERROR);
			appender.put("CODE", "ERROR");
			appender.put("MESSAGE", error);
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
					"EiPosLink ne vraca podatke, proverite da li ste upalili EiPosLink-ov usluzni program i "
							+ "dobro podesili foldere za komunikaciju sa njim. "
							+ "Za podesavanje pogledajte uputstvo za EiPosLink!");
		}
		return appender;
	}

	public static PosLink getInstance() {
		return instance;
	}

	public static void setInstance(PosLink instance) {
		PosLink.instance = instance;
	}

}
