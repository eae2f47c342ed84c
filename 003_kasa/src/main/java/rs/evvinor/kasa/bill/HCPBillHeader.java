/*
 * Supplies the XML prolog and the RACUN wrapper; its %s takes the bill body.
 */
package rs.evvinor.kasa.bill;

public class HCPBillHeader
{
	static String header = "<?xml version='1.0' encoding='UTF-8' standalone='yes'?> <RACUN> %s </RACUN> ";

	public static String getHeader()
	{
		return header;
	}
	
	
}
