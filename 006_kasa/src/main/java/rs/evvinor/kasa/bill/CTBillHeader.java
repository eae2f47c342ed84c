/*
 * Holds an XML prolog and an ArtRacun root element whose single %s placeholder the caller fills.
 */
package rs.evvinor.kasa.bill;

public class CTBillHeader 
{
  static String header="<?xml version=\"1.0\" standalone=\"no\"?>"+
                        "<!DOCTYPE ArtRacun SYSTEM \"ArtRAcun.dtd\">"+
                        "<ArtRacun> %s </ArtRacun>";

   public  static String getHeader() 
   {
	
	return header;
	
 }
 
  
  
}
