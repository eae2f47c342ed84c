/*
 * Translates a cash-register control request into a driver command by looking up the request's
 * control code in a static name-to-file map and returning the mapped file name with an empty
 * payload.
 */
package rs.evvinor.kasa.Control;

import java.util.HashMap;

import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class EiPosLinkControl {

	/**
	 * Only four codes map to a file name; every other listed code maps to null and is treated
	 * exactly like an unknown code.
	 */
	public static HashMap<String, String> eiControlCodes = new HashMap<String, String>();
	
	static{
		eiControlCodes.put("CODE_CLOSE_THE_DAY", "di.sys");
		eiControlCodes.put("CODE_DAILY_INFO", "ps.sys");
		eiControlCodes.put("CODE_DELETE_ALL_ART", "ik.sys");
		eiControlCodes.put("CODE_TEST", "ft.sys");
		eiControlCodes.put("CODE_PERIODICAL", null);
		eiControlCodes.put("CODE_TO_DISPLAY", null);
		eiControlCodes.put("CODE_DIAGNOSE", null);
		eiControlCodes.put("CODE_INFO", null);		
		eiControlCodes.put("CODE_INFO_ART", null);
		eiControlCodes.put("CODE_PRINT_TEXT", null);
		eiControlCodes.put("CODE_LAST_BILL_NO", null);
		eiControlCodes.put("CODE_GET_HEADER", null);
		eiControlCodes.put("CODE_GET_FOOTER", null);
		eiControlCodes.put("CODE_SELL_DISPLAY", null);
	}
	
	
	public static String[] getControl(CashRegisterControlInterface controlData) throws Exception {
		
		String[] temp = new String[2];
		String msgCntrl = controlData.getControlCode();
		String controlCode = eiControlCodes.get(msgCntrl);
		// HashMap.get returns null both for unlisted codes and for codes stored with a null value,
		// so both cases throw.
		if (controlCode == null) {
			throw new Exception("Trazena kontrola nije dostupna na trenutnoj verziji drajvera.\nPogledajte da li je dostupna u eiPosLink Meniju");
		}
		
		HashMap<String,String> params = controlData.getParameters();
		
		// Slot 0 carries the mapped file name (e.g. "CODE_TEST" gives "ft.sys") and slot 1 the
		// text payload.
		temp[0] = controlCode;
		temp[1] = "";
		
		if(controlCode.equals("CODE_TEST"))
			temp[1]="Test";
		
		if(controlCode.equals("CODE_PERIODICAL"))
			;
		
		return temp;
	}
}
