/*
 * Sends cash-register bills and control commands through a PutGetEngine built once from the
 * constructor's parameters, and turns its replies into a result map with CODE, MESSAGE and INFO
 * keys. Each run method converts the payload to a string with MetalinkTransformer and passes it to
 * putGet with BILL_TYPE or CONTROL_TYPE. It then hands the raw reply map to formatReturnedData.
 * Exceptions from transforming or from the engine are caught and reported as CODE ERROR instead of
 * being thrown.
 */
package rs.evvinor.kasa;

import java.util.HashMap;
import java.util.Vector;

import rs.evvinor.kasa.Transformer.MetalinkTransformer;
import rs.evvinor.kasa.putGetEngine.DataGetter;
import rs.evvinor.kasa.putGetEngine.PutGetEngine;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;

public class Metalink {

    public static final String BILL_TYPE = "BILL_TYPE";
    public static final String CONTROL_TYPE = "CONTROL_TYPE";
    public static final String REQUIRED_VERSION = "ver7.4-Final-2009";
    private PutGetEngine putGetEngine;

    public Metalink(HashMap<String, String> params) {
        putGetEngine = new PutGetEngine(params);
    }

    /**
     * Pre-bills are rejected without contacting the engine. Any other bill ends with CODE set,
     * either from the reply or defaulted to SUCCESS.
     */
    public HashMap<String, String> runWithTheBill(DeviceDataInterface data) {
        Vector<String> returnData = new Vector<String>();

        HashMap<String, String> result = new HashMap<String, String>();
        HashMap<String, String> restemp = new HashMap<String, String>();

        // The cast sits outside the try, so a payload that is not a CashRegisterBill throws
        // ClassCastException to the caller rather than producing an ERROR map.
        CashRegisterBill bill = (CashRegisterBill) data.getData();

        try {
            if (bill.isPreBill()) {//provera da li dobija kao ulazni argument PREBILL
                result.put("CODE", "ERROR");
                result.put("MESSAGE", "Nije dozvoljeno stampanje predracuna.");
            } else {
                String metalinkBill = MetalinkTransformer.transform(data); //parametar za metalink je bill
                System.out.println(metalinkBill);

                restemp = putGetEngine.putGet(metalinkBill, BILL_TYPE);
                result = formatReturnedData(restemp);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result.put("MESSAGE", e.getMessage());
            result.put("CODE", "ERROR");
        }

        // CODE is still missing here when the reply was non-empty but held none of the status keys
        // that formatReturnedData checks, so such a reply counts as SUCCESS.
        if (result.get("CODE") == null) {
            result.put("CODE", "SUCCESS");
            for (int i = 0; i < returnData.size(); i++) {
                result.put("MESSAGE", returnData.elementAt(i));

            }
        }
        String error1 = "";
        String error2 = "";
        // INFO is rebuilt from the raw reply and replaces any INFO set by formatReturnedData.
        // After a pre-bill or an exception restemp is still empty, giving "L|;", and a no-paper
        // text X alone gives "L|;X".
        error1 = restemp.get(DataGetter.INFO_COMM_ERROR) == null ? "" : restemp.get(DataGetter.INFO_COMM_ERROR);
        error2 = restemp.get(DataGetter.INFO_NOPAPER) == null ? "" : restemp.get(DataGetter.INFO_NOPAPER);
        result.put("INFO", "L|" + error1 + ";" + error2);
        return result;
    }

    public HashMap<String, String> runWithTheControl(DeviceDataInterface data) {
        HashMap<String, String> result = new HashMap<String, String>();
        HashMap<String, String> restemp = new HashMap<String, String>();
        CashRegisterControl cntrl = (CashRegisterControl) data.getData();
        try {
            String tempControl = MetalinkTransformer.transform(cntrl);
            System.out.println(tempControl);
            restemp = putGetEngine.putGet(tempControl, CONTROL_TYPE);
            result = formatReturnedData(restemp);

        } catch (Exception ex) {
            result.put("CODE", "ERROR");
            result.put("MESSAGE", ex.getMessage());
        }
        // Unlike bills, INFO here appends formatReturnedData's no-paper text to a fixed prefix,
        // e.g. "L|OK.X". CODE is left unset when the reply had no status key.
        String info = "L|OK.";
        info += result.get("INFO") == null ? "" : result.get("INFO");
        result.put("INFO", info);
        return result;
    }

    /**
     * Checks run in order and later puts win. A reply holding both an error key and INFO_OK ends
     * as SUCCESS, and an empty reply ends as the setup-hint ERROR. The error MESSAGE joins the
     * comm error and the general error with a dot, so a general error E alone gives ".E".
     */
    private HashMap<String, String> formatReturnedData(HashMap<String, String> returnedData) {

        HashMap<String, String> result = new HashMap<String, String>();

        if (returnedData.containsKey(DataGetter.INFO_COMM_ERROR) || returnedData.containsKey(DataGetter.INFO_ERROR)) {
            String error1 = "";
            String error3 = "";

            error1 = returnedData.get(DataGetter.INFO_COMM_ERROR) == null ? "" : returnedData.get(DataGetter.INFO_COMM_ERROR);
            error3 = returnedData.get(DataGetter.INFO_ERROR) == null ? "" : returnedData.get(DataGetter.INFO_ERROR);

            result.put("CODE", "ERROR");
            result.put("MESSAGE", error1 + "." + error3);

        }
        if (returnedData.containsKey(DataGetter.INFO_OK)) {
            String message = returnedData.get(DataGetter.INFO_OK);
            result.put("CODE", "SUCCESS");
            result.put("MESSAGE", message);
        }
        if (returnedData.containsKey(DataGetter.INFO_NOPAPER)) {
            String error2 = "";
            error2 = returnedData.get(DataGetter.INFO_NOPAPER) == null ? "" : returnedData.get(DataGetter.INFO_NOPAPER);
            result.put("INFO", error2);
        }
        if (returnedData.size() == 0) {
            result.put("CODE", "ERROR");
            result.put("MESSAGE", "Metalink ne vraca podatke, proverite da li ste upalili Metalink i dobro podesili foldere za komunikaciju sa njim. Za podesavanje pogledajte uputstvo za metalink!");
        }
        return result;
    }
}
