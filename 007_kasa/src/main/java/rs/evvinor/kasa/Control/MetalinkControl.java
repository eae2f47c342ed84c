/*
 * Translates control-code names into Metalink command packets. The static block maps each
 * supported name to a numeric command and builds one XML template with a single row.
 * getMetalinkControl fills the row's KOMANDA attribute with the mapped number and leaves TEKST
 * empty.
 */
package rs.evvinor.kasa.Control;

import java.util.HashMap;

import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class MetalinkControl
{
/**
 * Keys are the names a caller sets as the control code, and values are the command numbers written
 * into KOMANDA. Lookup is exact and case-sensitive.
 */
public static HashMap< String, String > metalinkControlCodes = new HashMap< String, String >();
private static String header = "";

static
{
	MetalinkControl.metalinkControlCodes.put("CODE_CLOSE_THE_DAY", "90");
	MetalinkControl.metalinkControlCodes.put("CODE_TEST", "70");
	MetalinkControl.metalinkControlCodes.put("CODE_DELETE_ALL_ART", "140");
	MetalinkControl.metalinkControlCodes.put("CODE_DAILY_INFO", "80");
	
	// The template ends in a row with two %s slots, filled in order with KOMANDA and TEKST by
	// String.format in getMetalinkControl.
	MetalinkControl.header =
	    "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>";
	MetalinkControl.header += "<DATAPACKET Version=\"2.0\"><METADATA><FIELDS>";
	MetalinkControl.header += "<FIELD attrname=\"KOMANDA\" fieldtype=\"string\" WIDTH=\"3\" />";
	MetalinkControl.header += "<FIELD attrname=\"TEKST\" fieldtype=\"string\" WIDTH=\"40\"/>";
	MetalinkControl.header += "</FIELDS>";
	MetalinkControl.header += "<PARAMS LCID=\"0\" /></METADATA>";
	MetalinkControl.header += "<ROWDATA>";
	MetalinkControl.header += "<ROW KOMANDA=\"%s\" TEKST=\"%s\" /></ROWDATA></DATAPACKET>";
}

public static String getMetalinkControl(
    CashRegisterControlInterface metalinkControlData) throws Exception
{
	String temp = null;
	
	String msgCntrl = metalinkControlData.getControlCode();
	
	String metalinkControlCode =
	    MetalinkControl.metalinkControlCodes.get(msgCntrl);
	
	// A name with no entry, such as a misspelled code, ends here with an exception before any
	// packet is built.
	if (metalinkControlCode == null)
		throw new Exception(
		    "Trazena kontrola nije dostupna na trenutnoj veriji drajvera");
	
	HashMap< String, String > params = metalinkControlData.getParameters();
	
	// For CODE_CLOSE_THE_DAY the row becomes KOMANDA="90" TEKST="".
	temp = String.format(MetalinkControl.header, metalinkControlCode, "");
	
	return temp;
}
}
