/*
 * Holds an XML prolog and a Placanja root element whose single %s placeholder the caller fills.
 */
package rs.evvinor.kasa.payment;

public class CTPaymentHeader
{
	  static String header="<?xml version=\"1.0\" standalone=\"no\"?>"+
	                        "<!DOCTYPE Placanja SYSTEM \"Placanja.dtd\">"+
	                        "<Placanja> %s </Placanja>";

	   public  static String getHeader() 
	   {
		
		return header;
		
	 }
}
