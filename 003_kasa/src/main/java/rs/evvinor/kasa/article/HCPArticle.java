/*
 * Builds one DATA XML element for a single Article in one of two forms. The definition form
 * carries the PLU, a fixed-width name, the tax index and the price in hundredths, and
 * HCPArticleDefine joins these for every article of a bill. The bill form carries only the PLU,
 * the price and the quantity. Both forms look the tax label up in taxRates and throw an Exception
 * that names the article code when a required value is missing.
 */
package rs.evvinor.kasa.article;

import java.math.BigDecimal;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

import rs.evvinor.msg.device.cashregister.data.Article;

public class HCPArticle {

	//templejt za definisanje artikala
	public final static String ART_PLU 			= "PLU";
	public final static String ART_DESC 		= "DESC";
	public final static String ART_TAX 			= "VAT";
	public final static String ART_BCR 			= "BCR";
	public final static String ART_PRC 			= "PRC";
	public final static String ART_DEP 			= "DEP";
	public final static String ART_UNIT 		= "MES";
	public final static String ART_QUANTITY 	= "AMN";
	public final static String ART_CMD 			= "CMD";
	
	//mapa stopa poreza
	static HashMap<String, String> taxRates= new HashMap<String, String>();
	static {
		// Keys are the String form of article.getTaxRate(). Any label not listed here yields null,
		// and the article is then rejected with the missing tax rate message.
		taxRates.put("A", "0");
		taxRates.put("G", "1");
		taxRates.put("D", "2");
		taxRates.put("d", "3");
		taxRates.put("E", "4");
		taxRates.put("Z", "5");
		taxRates.put("I", "6");
		taxRates.put("J", "7");
		taxRates.put("K", "8");
	}

	/**
	 * Returns a single " <DATA ... /> " string. The name and price are reshaped before the checks
	 * run, so getName() and getPrice() must be non-null on entry.
	 */
	public static String getHcpArticleDefineFormat(Article article) throws Exception {
		String temp = "";
		String.valueOf(article.getPLU());
		
		String code = article.getSifra();
		
		// stopa
		String taxRate = HCPArticle.taxRates.get(String.valueOf(article.getTaxRate()));
		
		// rezervisan prostor
		String name = String.format("                                ");
		
		// prekompozicioniraj
		name = article.getName() + name;
		
		// iseci
		name = name.substring(0, 30);
		
		// cena
		String price = StringUtils.substringBefore(String.valueOf(article.getPrice().multiply(new BigDecimal(100))), ".");
		
		String quantity = String.valueOf(article.getQuantity());
		String mesUnit = String.valueOf(article.getUnit());
		
		// osnovne provere
		if (taxRate == null || taxRate.length() == 0) {
			throw new Exception("Artikal " + code + " nema podesenu stopu poreza.");
		}

		if (name == null || name.length() == 0)  {
			throw new Exception("Artikal " + code + " ne moze imati prazan naziv.");
		}
			
		if (price == null) {
			throw new Exception("Artikal " + code + " nema definisanu cenu.");
		}
		
		if (quantity == null || quantity.equals("0")) {
			throw new Exception("Artikal " + code + " ne moze imati cenu 0 ili cena nije definisana.");
		}
		
		if (code == null || code.length() == 0) {
			throw new Exception("Na racunu je detektovan artikal sa nedefinisanom sifrom.");
		}
		
		// zamena nasih slova i specijalnih karaktera u nazivu
		name = name.replaceAll("\u00c5\u00a0", "S"); 
		// These replacements run after truncation, so each two-character sequence that is replaced
		// by one letter leaves the name shorter than 30 characters.
		name = name.replaceAll("\u00c5\u00a1", "s"); 
		name = name.replaceAll("\u00c4\u2018", "d"); 
		name = name.replaceAll("\u00c4\ufffd", "D"); 
		name = name.replaceAll("\u00c5\u00be", "z"); 
		name = name.replaceAll("\u00c5\u00bd", "Z"); 
		name = name.replaceAll("\u00c4\ufffd", "c"); 
		name = name.replaceAll("\u00c4\u0152", "C"); 
		name = name.replaceAll("\u00c4\u2021", "c"); 
		name = name.replaceAll("\u00c4\u2020", "C"); 
		// Commas, both quote kinds, backticks and ampersands become spaces, so the name cannot
		// close the single-quoted DESC attribute or break the XML.
		name = name.replaceAll(","     , " "); 
		name = name.replaceAll("'"     , " "); 
		name = name.replaceAll("\""     , " "); 
		name = name.replaceAll("`"     , " "); 
		name = name.replaceAll("&"     , " ");

		// specifikacija koja se salje u printer
		temp = temp + ART_PLU		+ "='" + article.getPLU() 	+ "' ";
		// The name is padded with 32 spaces and cut to exactly 30 characters. For example, a
		// 5-letter name becomes the name plus 25 spaces, and a 40-letter name loses its last 10.
		temp = temp + ART_DESC		+ "='" + name 				+ "' ";
		temp = temp + ART_TAX		+ "='" + taxRate 			+ "' ";
		// BCR, DEP, MES and AMN are sent as fixed values here, while the bill form reuses BCR to
		// carry the PLU.
		temp = temp + ART_BCR		+ "='-1' ";
		// The price is multiplied by 100 and everything from the dot on is dropped. For example,
		// 12.50 becomes 1250.00 and is sent as "1250", and any further decimals are cut off, not
		// rounded.
		temp = temp + ART_PRC		+ "='" + price 				+ "' ";
		temp = temp + ART_DEP		+ "='0' ";
		temp = temp + ART_UNIT		+ "='0' ";
		temp = temp + ART_QUANTITY	+ "='0' ";
		temp = temp + ART_CMD		+ "=\"N\" ";

		// kucanje u specifican format
		temp = " <DATA " + temp + " /> ";
				
		return temp;
	}
	
	/**
	 * Here the price is sent unscaled in its BigDecimal string form, so 12.50 goes out as "12.50".
	 * A quantity whose text is "0" is rejected.
	 */
	public static String getHcpArticleBillFormat(Article article) throws Exception {
		String temp = "";

		// sifra soft
		String code = article.getSifra();
		
		// stopa
		String taxRate = HCPArticle.taxRates.get(String.valueOf(article.getTaxRate()));
		
		String price = String.valueOf(article.getPrice());
		
		String quantity = String.valueOf(article.getQuantity());
		
		// osnovne provere
		if (taxRate == null || taxRate.length() == 0) {
			throw new Exception("Artikal " + code + " nema podesenu stopu poreza.");
		}
			
		if (price == null) {
			throw new Exception("Artikal " + code + " nema definisanu cenu.");
		}
		
		if (quantity == null || quantity.equals("0")) {
			throw new Exception("Artikal " + code + " ne moze imati cenu 0 ili cena nije definisana.");
		}
		
		if (code == null || code.length() == 0) {
			throw new Exception("Na racunu je detektovan artikal sa nedefinisanom sifrom.");
		}
		
		// specifikacija koja se salje u printer
		temp = temp + ART_BCR		+ "='" + article.getPLU()	+ "' ";
		temp = temp + ART_PRC		+ "='" + price 				+ "' ";
		temp = temp + ART_QUANTITY	+ "='" + quantity 			+ "' ";
		
		// kucanje u specifican format
		temp = " <DATA " + temp + " /> ";

		return temp;
	}
	
}
