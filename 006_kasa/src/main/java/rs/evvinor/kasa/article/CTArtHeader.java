/*
 * XML wrapper for article definitions; its single %s receives the concatenated Plu elements.
 */
package rs.evvinor.kasa.article;

public class CTArtHeader {
	public static final String header = "<?xml version=\"1.0\" standalone=\"no\"?> <!DOCTYPE Artikli SYSTEM \"Artikli.dtd\"><Artikli> %s </Artikli>";
	public static String getHeader(){
		return header;
	}
}
