/*
 * Turns one bill article into a fixed-width text record for the printer driver. The record is the
 * type tag "200", a name cut to the width set by the driver parameter PARAM4, a 9-digit price, an
 * 8-digit quantity, a "00" filler, a 13-character code and a two-digit tax index, ending in a
 * newline.
 */
package rs.evvinor.kasa.article;

import java.text.DecimalFormat;
import java.util.HashMap;

import rs.evvinor.kasa.PzDeviceDriver;
import rs.evvinor.msg.device.cashregister.data.Article;

public class EiPosLinkArticle {

	private static final String ARTIKAL = "200";
	private static final Integer MAX_SIFRA_LENGTH=13;
	
	/**
	 * Maps each tax letter to its two-digit index; the keys are case sensitive, so "D" and "d"
	 * give different indexes.
	 */
	static HashMap<String, String> taxRates = new HashMap<String, String>();
	
	static{
		taxRates.put("A", "00");
		taxRates.put("G", "01");
		taxRates.put("D", "02");
		taxRates.put("d", "03");
		taxRates.put("E", "04");
		taxRates.put("Z", "05");
		taxRates.put("I", "06");
		taxRates.put("J", "07");
		taxRates.put("K", "08");
	
	}
	
	public static String getEiArticleBillFormat(Article article) throws Exception{
		
		// Appending 13 spaces and cutting to 13 right-pads the code to a fixed width, e.g. "4711"
		// becomes "4711" followed by nine spaces.
		String codeStart = (article.getSifra() + "             ");
		String code = codeStart.substring(0,13);
		
		// Concatenating with "" lets the tax rate be a char or a String; a letter not in the map
		// yields null and fails the check below.
		String taxRate = taxRates.get(""+article.getTaxRate());
		
		DecimalFormat df = new DecimalFormat("0000000.00");
		String price = df.format(article.getPrice());
		// Removing both separators drops the decimal point whatever the locale's symbol is, e.g.
		// 12.5 gives "0000012.50" and then "000001250".
		price = price.replace(",","").replace(".", "");
		
		DecimalFormat df1 = new DecimalFormat("00000.000");
		String quantity = df1.format(article.getQuantity());
		// The quantity keeps three implied decimals, so 1.5 gives "00001.500" and then "00001500".
		quantity = quantity.replace(",","").replace(".", "");
		
		if(article.getSifra() == null || article.getSifra().length()==0 || article.getSifra().length()>MAX_SIFRA_LENGTH)
			throw new Exception("Na racunu je detektovan artikal sa nedefinisanom sifrom ili je sifra duza od "+MAX_SIFRA_LENGTH+" karaktera.");
		if(taxRate == null || taxRate.length()==0)
			throw new Exception("Artikal "+article.getSifra()+" nema podesenu stopu poreza.");
		
		if(article.getPrice()==null)
			throw new Exception("Artikal "+article.getSifra()+" nema definisanu cenu.");
		
		if(article.getQuantity()==null || article.getQuantity().equals("0"))
			throw new Exception("Artikal "+article.getSifra()+" ne moze imati cenu 0 ili cena nije definisana.");
		
		
		
		Integer nameLength;
		
		// PARAM4 must parse as an integer; any failure, including a missing parameter, is rethrown
		// as a driver-setup error.
		try{
			String name =(String)PzDeviceDriver.getInstance().getParams().get("PARAM4");
			
			nameLength=Integer.valueOf(name);
		}catch(Exception e){
			e.printStackTrace();
			throw new Exception("Lose prosledjena vrednost za parametar duzine naziva pri inicijalizaciji drivera za Ei printer");
		}
		
		// The 38 trailing spaces right-pad short names before the cut, and a PARAM4 larger than
		// the name plus padding makes substring throw.
		String name = article.getName() + "                                      ";
		
		
		// Each listed character sequence is replaced by a single ASCII letter.
		name =name.replaceAll("\u00c5\u00a0", "S");
		name =name.replaceAll("\u00c5\u00a1", "s");
		name =name.replaceAll("\u00c4\u2018", "d");
		name =name.replaceAll("\u00c4\ufffd", "D");
		name =name.replaceAll("\u00c5\u00be", "z");
		name =name.replaceAll("\u00c5\u00bd", "Z");
		name =name.replaceAll("\u00c4\ufffd", "c");
		name =name.replaceAll("\u00c4\u0152", "C");
		name =name.replaceAll("\u00c4\u2021", "c");
		name =name.replaceAll("\u00c4\u2020", "C");
		// Commas, quotes, backticks and ampersands become spaces, which keeps the name width
		// unchanged.
		name =name.replaceAll(",", " ");
		name =name.replaceAll("'", " ");
		name =name.replaceAll("\"", " ");
		name =name.replaceAll("`", " ");
		name =name.replaceAll("&", " ");
		
		
		name=name.substring(0, nameLength);
		
		
		
		return ARTIKAL+name+price+quantity+"00"+code+taxRate+"\n"; 
	}
}
