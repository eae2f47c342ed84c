/*
 * Turns a control request into the command string sent to the printer. The request's code name is
 * looked up in hcpControlCodes, and an unknown name throws. CODE_TEST is filled with the driver's
 * PORT and BAUD settings, and CODE_PERIODICAL with the DATE1 and DATE2 request parameters. The
 * result then passes through header, which returns it unchanged.
 */
package rs.evvinor.kasa.Control;

import java.util.HashMap;

import rs.evvinor.kasa.PzDeviceDriver;
import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class CtControl {
	public static HashMap<String, String> hcpControlCodes = new HashMap<String, String>();

	static{
		hcpControlCodes.put("CODE_CLOSE_THE_DAY", "3");
		hcpControlCodes.put("CODE_TEST", "0_%s_%s");
		hcpControlCodes.put("CODE_DELETE_ALL_ART", "7");
		hcpControlCodes.put("CODE_DAILY_INFO", "4");
		hcpControlCodes.put("CODE_PERIODICAL", "d_%s_%s");

	}
	
	private static String header = "%s";

	public static String getctControl(CashRegisterControlInterface ctControlData) throws Exception{
	String temp;
	temp = null;
	
		String msgCntrl = ctControlData.getControlCode();
		String hcpControlCode = hcpControlCodes.get(msgCntrl);
		if(hcpControlCode == null)
			throw new Exception("Trazena kontrola nije dostupna na trenutnoj veriji drajvera");
		HashMap<String, String> params = ctControlData.getParameters();
		// For example, PORT "COM1" and BAUD "9600" turn "0_%s_%s" into "0_COM1_9600". A missing
		// value is printed by String.format as "null".
		if (ctControlData.getControlCode().equals("CODE_TEST"))hcpControlCode = String.format(hcpControlCode, PzDeviceDriver.getInstance().getParams().get("PORT"), PzDeviceDriver.getInstance().getParams().get("BAUD"));
		if (ctControlData.getControlCode().equals("CODE_PERIODICAL"))hcpControlCode = String.format(hcpControlCode, params.get("DATE1"), params.get("DATE2"));
		temp = String.format(header, hcpControlCode);
		return temp;
	 }
}
