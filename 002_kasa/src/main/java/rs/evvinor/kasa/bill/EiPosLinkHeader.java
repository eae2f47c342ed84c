/*
 * XML wrapper for bill data, with one %s slot for the bill content.
 */
package rs.evvinor.kasa.bill;

public class EiPosLinkHeader {
	
	static String header ="<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" +
			" <RACUN> %s " +
			"</RACUN> ";

	public static  String getHeader(){		
		return header;
	}
	
}
