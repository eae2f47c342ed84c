package rs.evvinor.kasa.Control;

import java.util.HashMap;

import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class HCPControl {

	//master mape iz naziva standardizovane komande na kod za specificni stampac
	public static HashMap<String, String> hcpControlCodes = new HashMap<String, String>();
	
	/**
	 * Keys are the device-independent control codes read from getControlCode(); values are the
	 * command names written into the CMD attribute. A code not listed here makes gethcpControl
	 * throw.
	 */
	static
	{
		// definisanje mape iz standardnog naziva na specificni kod
    	hcpControlCodes.put("CODE_CLOSE_THE_DAY", "DNEVNI_IZVESTAJ");
    	hcpControlCodes.put("CODE_TEST", "STANJE_KASE");
		hcpControlCodes.put("CODE_DELETE_ALL_ART", "OBRISI_SVE_ARTIKLE");
		hcpControlCodes.put("CODE_DAILY_INFO", "PRESEK_STANJA");
		hcpControlCodes.put("CODE_TO_DISPLAY", "DISPLEJ");
		hcpControlCodes.put("CODE_PERIODICAL", "PERIODICNI_IZVESTAJ");
	}
	
    /**
     * Two %s slots: the first takes the mapped command name, the second the extra attributes,
     * which stay empty for every control except display and periodical.
     */
    private static String headerKomande =
    		"<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" + 
    		"<KOMANDE>" +
    		"<DATA CMD='%s' %s />" + 
    		"</KOMANDE>";
    
	/**
	 * Builds one KOMANDE document holding a single DATA element. Throws before touching the
	 * parameters when the control code is not in the map.
	 */
	public static String gethcpControl(CashRegisterControlInterface hcpControlData) throws Exception
	{

		String temp = null;
		// ocitavanje kontrolnog operatora
		String msgCntrl = hcpControlData.getControlCode();
		
		// definisanje kontrole na osnovu mape
		String hcpControlCode = hcpControlCodes.get(msgCntrl);
		// A null control code also ends up here, because HashMap.get(null) returns null when no
		// null key was put.
		if (hcpControlCode == null) {
			throw new Exception("Trazena kontrola nije dostupna na trenutnoj verziji drajvera");
		}
		
		// ucitavanje parametara
		// podaci za komandu, moze biti:
		// Prazno
		// Za prikaz na displej
		// Za izdavanje periodicnog izvestaja
		// U slucaju bilo kog drugog, podesava u prazan
		HashMap<String, String> params = hcpControlData.getParameters();
		String data = "";
		// Parameters are read only for the display and periodical controls, so the other controls
		// may carry a null parameter map.
		if (msgCntrl.equals("CODE_TO_DISPLAY")) {
			// RED_1 i RED_2 - gornji i donji red displeja, znak & se menja razmakom
			data = String.format("RED_1=\"%s\" RED_2=\"%s\"",
					escapeAttribute(params.get("UP").replace('&', ' ')),
					escapeAttribute(params.get("DOWN").replace('&', ' ')));
		}
		
		// The dates are passed through as given, with only XML escaping and no format check. A
		// missing DATE1 or DATE2 is written as the text "null".
		if (msgCntrl.equals("CODE_PERIODICAL")) {
			//FROM	Datum od kog se pravi 
			//TO	Datum do kog se pravi 
			data = String.format("FROM=\"%s\" TO=\"%s\"", 
					escapeAttribute(params.get("DATE1")),
					escapeAttribute(params.get("DATE2")));
		}
		
		
		//kompletiranje 
		temp = String.format(headerKomande, hcpControlCode, data);
		
		return(temp);
	}	

	/**
	 * Escapes the five XML special characters so a value cannot close the quoted attribute. The &
	 * replacement runs first so the entities added after it are not escaped a second time.
	 */
	private static String escapeAttribute(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("&", "&amp;")
				.replace("<", "&lt;")
				.replace(">", "&gt;")
				.replace("\"", "&quot;")
				.replace("'", "&apos;");
	}
}
