/*
 * Builds the XML fragments sent to the printer for one article. The definition element carries the
 * name, price, VAT index and PLU; the sale element carries the quantity and PLU. Tax labels go
 * through the static taxRates table. Missing or invalid values raise an Exception whose message
 * names the article by its digit-only code. Both formats use the PLU already set on the article,
 * as CTTransformer's setPlus does before building any message.
 */
package rs.evvinor.kasa.article;

import java.math.BigDecimal;
import java.util.HashMap;

import rs.evvinor.msg.device.cashregister.data.Article;

public class CtArticle {
	/**
	 * Maps the article's tax label, taken as text via String.valueOf, to the printer's VAT index 0
	 * to 8. Case matters, since "D" and "d" give different indexes, and any other label yields
	 * null and is rejected.
	 */
	static HashMap<String, String> taxRates = new HashMap<String, String>();;
	static {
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
	 * Returns one Plu definition element. The name is cut to a fixed width before its characters
	 * are cleaned, so the width can still change afterwards.
	 */
	static public String getHcpArticleDefineFormat(Article article) throws Exception{
		String temp = "";
		String plu;
			plu = String.valueOf(article.getPLU());
		String code = article.getSifra();
		String taxRate;
			taxRate = taxRates.get(String.valueOf(article.getTaxRate()));
		// Padding with 32 spaces guarantees at least 28 characters, so substring never throws.
		// "Hleb" becomes "Hleb" plus 24 spaces, and a 40-character name keeps only its first 28
		// characters.
		String name = String.format("%s                                ", article.getName());
		name = name.substring(0, 28);
		String price = String.valueOf(article.getPrice());
		String quantity = String.valueOf(article.getQuantity());
		String unit = String.valueOf(article.getUnit());
		// Any failed check throws, which stops the whole message; CtArticleDefine and
		// CTTransformer pass the exception up unchanged.
		if(taxRate == null || taxRate.length() == 0)throw new Exception("Artikal "+code+" nema podesenu stopu poreza.");
		if(name == null || name.length() == 0)throw new Exception("Artikal "+code+" ne moze imati prazan naziv.");
		if(price == null)throw new Exception("Artikal "+code+" nema definisanu cenu.");
		if(quantity == null || quantity.equals("0"))throw new Exception("Artikal "+code+" ne moze imati cenu 0 ili cena nije definisana.");
		if(code == null || code.length() == 0)throw new Exception("Na racunu je detektovan artikal sa nedefinisanom sifrom.");
		code = transformCode(code);
		    //,&ščćđŽŠĐŽČĆ><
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
		// These characters become spaces so that quotes and angle brackets cannot close the Des
		// attribute or open a tag. None of them is a regex metacharacter, so replaceAll matches
		// them literally.
		name = name.replaceAll(",", " ");
		name = name.replaceAll("'", " ");
		name = name.replaceAll("\"", " ");
		name = name.replaceAll("`", " ");
		name = name.replaceAll("&", " ");
		name = name.replaceAll(">", " ");
		name = name.replaceAll("<", " ");
		// Dep and Mes are always "0". The PLU is the element text, and the printer refers to the
		// article by this number afterwards.
		temp =" <Plu Des=\""+name+"\" Price=\""+price+"\" Vat=\""+taxRate+"\" Dep =\"0\" Mes=\"0\">"+plu+"</Plu> ";
		return temp;
	}

	/**
	 * Letters turn into numbers in the order A..Z, e.g. "Ab" gives "14". Earlier results are
	 * digits only, so later steps cannot touch them. The result names the article in messages;
	 * the printer gets the article's PLU, as the code alone is not unique.
	 */
	private static String transformCode(String code) {
		String tempCode = code.replaceAll("A", "1");
		tempCode = tempCode.replaceAll("a", "2");
		tempCode = tempCode.replaceAll("B", "3");
		tempCode = tempCode.replaceAll("b", "4");
		tempCode = tempCode.replaceAll("C", "5");
		tempCode = tempCode.replaceAll("c", "6");
		tempCode = tempCode.replaceAll("D", "7");
		tempCode = tempCode.replaceAll("d", "8");
		tempCode = tempCode.replaceAll("E", "9");
		// From "e" onward the letters give two digits, so different codes can end up the same,
		// e.g. "F" and "AA" both give "11".
		tempCode = tempCode.replaceAll("e", "10");
		tempCode = tempCode.replaceAll("F", "11");
		tempCode = tempCode.replaceAll("f", "12");
		tempCode = tempCode.replaceAll("G", "13");
		tempCode = tempCode.replaceAll("g", "14");
		tempCode = tempCode.replaceAll("H", "15");
		tempCode = tempCode.replaceAll("h", "16");
		tempCode = tempCode.replaceAll("I", "17");
		tempCode = tempCode.replaceAll("i", "18");
		tempCode = tempCode.replaceAll("J", "19");
		tempCode = tempCode.replaceAll("j", "20");
		tempCode = tempCode.replaceAll("K", "21");
		tempCode = tempCode.replaceAll("k", "22");
		tempCode = tempCode.replaceAll("L", "23");
		tempCode = tempCode.replaceAll("l", "24");
		tempCode = tempCode.replaceAll("M", "25");
		tempCode = tempCode.replaceAll("m", "26");
		tempCode = tempCode.replaceAll("N", "27");
		tempCode = tempCode.replaceAll("n", "28");
		tempCode = tempCode.replaceAll("O", "29");
		tempCode = tempCode.replaceAll("o", "30");
		tempCode = tempCode.replaceAll("P", "31");
		tempCode = tempCode.replaceAll("p", "32");
		tempCode = tempCode.replaceAll("Q", "33");
		tempCode = tempCode.replaceAll("q", "34");
		tempCode = tempCode.replaceAll("R", "35");
		tempCode = tempCode.replaceAll("r", "36");
		tempCode = tempCode.replaceAll("S", "37");
		tempCode = tempCode.replaceAll("s", "38");
		tempCode = tempCode.replaceAll("T", "39");
		tempCode = tempCode.replaceAll("t", "40");
		tempCode = tempCode.replaceAll("U", "41");
		tempCode = tempCode.replaceAll("u", "42");
		tempCode = tempCode.replaceAll("V", "43");
		tempCode = tempCode.replaceAll("v", "44");
		tempCode = tempCode.replaceAll("W", "45");
		tempCode = tempCode.replaceAll("w", "46");
		tempCode = tempCode.replaceAll("X", "47");
		tempCode = tempCode.replaceAll("x", "48");
		tempCode = tempCode.replaceAll("Y", "49");
		tempCode = tempCode.replaceAll("y", "50");
		tempCode = tempCode.replaceAll("Z", "51");
		tempCode = tempCode.replaceAll("z", "52");
		return tempCode;
	}
	/**
	 * Returns the sale-line element for a bill. Only the quantity and PLU are sent; the tax label
	 * and price are read just to be validated.
	 */
	public static String getHcpArticleBillFormat(Article article) throws Exception {
		String temp = "";
		String code = article.getSifra();

		String taxRate = taxRates.get(String.valueOf(article.getTaxRate()));
		String price = String.valueOf(article.getPrice());
		BigDecimal bd = article.getQuantity();
		// Gives the shortest plain decimal: 2.500 becomes "2.5", and 300.00 becomes "300" rather
		// than the "3E+2" that toString would print after stripping.
		String quantity = bd.stripTrailingZeros().toPlainString();
		code = transformCode(code);
		if(taxRate == null || taxRate.length() == 0)throw new Exception("Artikal "+code+" nema podesenu stopu poreza.");
		if(price == null)throw new Exception("Artikal "+code+" nema definisanu cenu.");
		if(quantity == null || quantity.equals("0"))throw new Exception("Artikal "+code+" ne moze imati cenu 0 ili cena nije definisana.");
		if(code == null || code.length() == 0)throw new Exception("Na racunu je detektovan artikal sa nedefinisanom sifrom.");
		temp =" <Plu kol=\""+quantity+"\">"+article.getPLU()+"</Plu> ";
		return temp;
	}
}
