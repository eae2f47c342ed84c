/*
 * Supplies the XML wrapper for article definitions; its %s slot takes the joined DATA elements.
 */
package rs.evvinor.kasa.article;

public class HCPArtHeader {
	public final static String header =
    		"<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" +
    		"<ARTICAL> " +
    		"%s " + 
    		"</ARTICAL>";

	public static String getHeader(){
		return header;
	}
}
