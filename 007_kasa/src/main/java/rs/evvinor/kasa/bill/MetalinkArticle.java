/*
 * Turns one article into a single XML ROW element for a bill. It maps the article's tax letter to
 * a numeric tax id, and it rejects the article with an exception when a required value is missing.
 * It cleans the name and then writes five attributes, using the column names that
 * MetalinkBillHeader shares.
 */
package rs.evvinor.kasa.bill;

import java.util.HashMap;

import rs.evvinor.msg.device.cashregister.data.Article;

public class MetalinkArticle
{
/**
 * Tax letters map to ids 0 to 8. Keys are case-sensitive, so "D" gives 2 and "d" gives 3.
 */
static HashMap< String, String > taxRates = new HashMap< String, String >();

static
{
	MetalinkArticle.taxRates.put("A", "0");
	MetalinkArticle.taxRates.put("G", "1");
	MetalinkArticle.taxRates.put("D", "2");
	MetalinkArticle.taxRates.put("d", "3");
	MetalinkArticle.taxRates.put("E", "4");
	MetalinkArticle.taxRates.put("Z", "5");
	MetalinkArticle.taxRates.put("I", "6");
	MetalinkArticle.taxRates.put("J", "7");
	MetalinkArticle.taxRates.put("K", "8");
}

public static String getMetalinkArticle(Article article) throws Exception
{
	String temp = "";
	
	String code = article.getSifra();
	// The tax rate is turned into a string before lookup. A value that is not one of the mapped
	// letters gives null, and the check below rejects it.
	String taxRate =
	    MetalinkArticle.taxRates.get(String.valueOf(article.getTaxRate()));
	
	String name = "" + article.getSifra() + " " + article.getName();
	String price = String.valueOf(article.getPrice());
	String quantity = String.valueOf(article.getQuantity());
	
	// The checks run in a fixed order, so an article that fails more than one reports only the
	// first failure. The exception carries the article code into the message.
	if ((taxRate == null) || (taxRate.length() == 0))
		throw new Exception("Artikal " + code + " nema podesenu stopu poreza.");
	
	if ((name == null) || (name.length() == 0))
		throw new Exception("Artikal " + code + " ne moze imati prazan naziv.");
	
	if (price == null)
		throw new Exception("Artikal " + code + " nema definisanu cenu.");
	
	if ((quantity == null) || (quantity.equals("0")))
		throw new Exception("Artikal " + code +
		    " ne moze imati cenu 0 ili cena nije definisana.");
	
	if ((code == null) || (code.length() == 0))
		throw new Exception(
		    "Na racunu je detektovan artikal sa nedefinisanom sifrom.");
	
	// zamena pogresno kodiranih nasih slova i znakova koji smetaju u XML atributu
	name = name.replaceAll("\u00c5\u00a0", "S");
	name = name.replaceAll("\u00c5\u00a1", "s");
	name = name.replaceAll("\u00c4\u2018", "d");
	name = name.replaceAll("\u00c4\ufffd", "D");
	name = name.replaceAll("\u00c5\u00be", "z");
	name = name.replaceAll("\u00c5\u00bd", "Z");
	name = name.replaceAll("\u00c4\ufffd", "c");
	name = name.replaceAll("\u00c4\u0152", "C");
	name = name.replaceAll("\u00c4\u2021", "c");
	name = name.replaceAll("\u00c4\u2020", "C");
	// A double quote in the name would end the double-quoted PLU_NAZIV attribute early. Commas,
	// quotes and backticks therefore become spaces.
	name = name.replaceAll(",", " ");
	name = name.replaceAll("'", " ");
	name = name.replaceAll("\"", " ");
	name = name.replaceAll("`", " ");
	
	// Values are written without XML escaping. With code "15", tax "D", price 100.0 and quantity
	// 2.0 the result holds ART_ID="15" TAX_ID="2" ... CENA="100.0" KOLICINA="2.0".
	temp =
	    temp + MetalinkBillHeader.ART_ID + "=\"" + code + "\" " +
	        MetalinkBillHeader.TAX_ID + "=\"" + taxRate + "\" " +
	        MetalinkBillHeader.PLU_NAZIV + "=\"" + name + "\" " +
	        MetalinkBillHeader.CENA + "=\"" + price + "\" " +
	        MetalinkBillHeader.KOLICINA + "=\"" + quantity + "\" ";
	
	temp = "<ROW " + temp + " /> ";
	
	return temp;
}
}
