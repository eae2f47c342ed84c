package rs.evvinor.kasa.article;

public class EiPosLinkHeader {

	/**
	 * XML wrapper for article data, with a single %s slot for the content.
	 */
	public static final  String header="<?xml version='1.0' encoding='UTF-8' standalone='yes'?>" +
			"<ARTICAL> %s " +
			"</ARTICAL>";

	public static  String getHeader(){		
		return header;
	}
	
}
