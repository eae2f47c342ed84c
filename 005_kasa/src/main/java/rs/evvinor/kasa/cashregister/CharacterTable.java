/*
 * Converts text into one byte per character for the printer through a fixed lookup table. A static
 * initializer fills the shared map once when the class loads, and translate then looks up each
 * character, substituting the entry for '#' when none exists. Printable ASCII characters and đ, ž,
 * ć, č, š with their capitals have their own bytes. Serbian Cyrillic letters have no bytes of
 * their own and reuse the byte of a Latin counterpart.
 */
package rs.evvinor.kasa.cashregister;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class CharacterTable {
	
	/**
	 * Keyed by one-character Strings rather than chars, because translate looks up characters as
	 * substrings. The map is public, static and mutable, so an entry added or replaced at run time
	 * changes every later translation.
	 */
	public static HashMap<String, Byte> charTable=new HashMap<String, Byte>();
	
	
	
	/**
	 * Runs once at class load. The direct entries must be put before the Cyrillic ones, which copy
	 * values with charTable.get. If moved above them, get would return null, those keys would map
	 * to null, and translate would emit the '#' byte for them.
	 */
	static
	{
		
		charTable.put("!", (byte) 0x21);
		charTable.put("\"", (byte) 0x22);
		charTable.put("#", (byte) 0x23);
		charTable.put("$", (byte) 0x24);
		charTable.put("%", (byte) 0x25);
		charTable.put("&", (byte) 0x26);
		charTable.put("'", (byte) 0x27);
		charTable.put("(", (byte) 0x28);
		charTable.put(")", (byte) 0x29);
		charTable.put("*", (byte) 0x2A);
		charTable.put("+", (byte) 0x2B);
		charTable.put(",", (byte) 0x2C);
		charTable.put("-", (byte) 0x2D);
		charTable.put(".", (byte) 0x2E);
		charTable.put("/", (byte) 0x2F);
		charTable.put("0", (byte) 0x30);
		charTable.put("1", (byte) 0x31);
		charTable.put("2", (byte) 0x32);
		charTable.put("3", (byte) 0x33);
		charTable.put("4", (byte) 0x34);
		charTable.put("5", (byte) 0x35);
		charTable.put("6", (byte) 0x36);
		charTable.put("7", (byte) 0x37);
		charTable.put("8", (byte) 0x38);
		charTable.put("9", (byte) 0x39);
		charTable.put(":", (byte) 0x3A);
		charTable.put(";", (byte) 0x3B);
		charTable.put("<", (byte) 0x3C);
		charTable.put("=", (byte) 0x3D);
		charTable.put(">", (byte) 0x3E);
		charTable.put("?", (byte) 0x3F);
		charTable.put("@", (byte) 0x40);
		charTable.put("A", (byte) 0x41);
		charTable.put("B", (byte) 0x42);
		charTable.put("C", (byte) 0x43);
		charTable.put("D", (byte) 0x44);
		charTable.put("E", (byte) 0x45);
		charTable.put("F", (byte) 0x46);
		charTable.put("G", (byte) 0x47);
		charTable.put("H", (byte) 0x48);
		charTable.put("I", (byte) 0x49);
		charTable.put("J", (byte) 0x4A);
		charTable.put("K", (byte) 0x4B);
		charTable.put("L", (byte) 0x4C);
		charTable.put("M", (byte) 0x4D);
		charTable.put("N", (byte) 0x4E);
		charTable.put("O", (byte) 0x4F);
		charTable.put("P", (byte) 0x50);
		charTable.put("Q", (byte) 0x51);
		charTable.put("R", (byte) 0x52);
		charTable.put("S", (byte) 0x53);
		charTable.put("T", (byte) 0x54);
		charTable.put("U", (byte) 0x55);
		charTable.put("V", (byte) 0x56);
		charTable.put("W", (byte) 0x57);
		charTable.put("X", (byte) 0x58);
		charTable.put("Y", (byte) 0x59);
		charTable.put("Z", (byte) 0x5A);
		charTable.put("[", (byte) 0x5B);
		charTable.put("\\", (byte) 0x5C);
		charTable.put("]", (byte) 0x5D);
		charTable.put("^", (byte) 0x5E);
		charTable.put("_", (byte) 0x5F);
		charTable.put("`", (byte) 0x60);
		charTable.put("a", (byte) 0x61);
		charTable.put("b", (byte) 0x62);
		charTable.put("c", (byte) 0x63);
		charTable.put("d", (byte) 0x64);
		charTable.put("e", (byte) 0x65);
		charTable.put("f", (byte) 0x66);
		charTable.put("g", (byte) 0x67);
		charTable.put("h", (byte) 0x68);
		charTable.put("i", (byte) 0x69);
		charTable.put("j", (byte) 0x6A);
		charTable.put("k", (byte) 0x6B);
		charTable.put("l", (byte) 0x6C);
		charTable.put("m", (byte) 0x6D);
		charTable.put("n", (byte) 0x6E);
		charTable.put("o", (byte) 0x6F);
		charTable.put("p", (byte) 0x70);
		charTable.put("q", (byte) 0x71);
		charTable.put("r", (byte) 0x72);
		charTable.put("s", (byte) 0x73);
		charTable.put("t", (byte) 0x74);
		charTable.put("u", (byte) 0x75);
		charTable.put("v", (byte) 0x76);
		charTable.put("w", (byte) 0x77);
		charTable.put("x", (byte) 0x78);
		charTable.put("y", (byte) 0x79);
		charTable.put("z", (byte) 0x7A);
		charTable.put("{", (byte) 0x7B);
		charTable.put("|", (byte) 0x7C);
		charTable.put("}", (byte) 0x7D);
		charTable.put("~", (byte) 0x7E);
		charTable.put(" ", (byte) 0x20);

		charTable.put("đ", (byte) 0xFA);
		charTable.put("ž", (byte) 0xFB);
		charTable.put("ć", (byte) 0xFC);
		charTable.put("č", (byte) 0xFD);
		charTable.put("š", (byte) 0xFE);

		charTable.put("Đ", (byte) 0xDA);
		charTable.put("Ž", (byte) 0xDB);
		charTable.put("Ć", (byte) 0xDC);
		charTable.put("Č", (byte) 0xDD);
		charTable.put("Š", (byte) 0xDE);

		// Cyrillic letters are printed with their Latin equivalents
		charTable.put("Ђ", charTable.get("Đ"));
		// Letters spelled with two Latin letters are cut to one, so Љ takes the byte of L, Њ that
		// of N and Џ that of D. One input character therefore always yields one output byte.
		charTable.put("Љ", charTable.get("L"));
		charTable.put("Њ", charTable.get("N"));
		charTable.put("Ћ", charTable.get("Ć"));
		charTable.put("Џ", charTable.get("D"));
			
		charTable.put("ђ", charTable.get("đ"));
		charTable.put("љ", charTable.get("l"));
		charTable.put("њ", charTable.get("n"));
		charTable.put("ћ", charTable.get("ć"));
		charTable.put("џ", charTable.get("d"));
		// Placed among the lower-case group, but this is the capital Ј and it takes the byte of
		// capital J.
		charTable.put("Ј", charTable.get("J"));
			
		charTable.put("А", charTable.get("A"));
		charTable.put("Б", charTable.get("B"));
		charTable.put("В", charTable.get("V"));
		charTable.put("Г", charTable.get("G"));
		charTable.put("Д", charTable.get("D"));
		charTable.put("Е", charTable.get("E"));
		// Ж, Ч and Ш copy the diacritic Latin entries rather than a plain letter, e.g. Ж gets the
		// 0xDB stored for Ž.
		charTable.put("Ж", charTable.get("Ž"));
		charTable.put("З", charTable.get("Z"));
		charTable.put("И", charTable.get("I"));
		charTable.put("К", charTable.get("K"));
		charTable.put("Л", charTable.get("L"));
		charTable.put("М", charTable.get("M"));
		charTable.put("Н", charTable.get("N"));
		charTable.put("О", charTable.get("O"));
		charTable.put("П", charTable.get("P"));
		charTable.put("Р", charTable.get("R"));
		charTable.put("С", charTable.get("S"));
		charTable.put("Т", charTable.get("T"));
		charTable.put("У", charTable.get("U"));
		charTable.put("Ф", charTable.get("F"));
		charTable.put("Х", charTable.get("H"));
		charTable.put("Ц", charTable.get("C"));
		charTable.put("Ч", charTable.get("Č"));
		charTable.put("Ш", charTable.get("Š"));

		charTable.put("а", charTable.get("a"));
		charTable.put("б", charTable.get("b"));
		charTable.put("в", charTable.get("v"));
		charTable.put("г", charTable.get("g"));
		charTable.put("д", charTable.get("d"));
		charTable.put("е", charTable.get("e"));
		charTable.put("ж", charTable.get("ž"));
		charTable.put("з", charTable.get("z"));
		charTable.put("и", charTable.get("i"));
		charTable.put("ј", charTable.get("j"));
		charTable.put("к", charTable.get("k"));
		charTable.put("л", charTable.get("l"));
		charTable.put("м", charTable.get("m"));
		charTable.put("н", charTable.get("n"));
		charTable.put("о", charTable.get("o"));
		charTable.put("п", charTable.get("p"));
		charTable.put("р", charTable.get("r"));
		charTable.put("с", charTable.get("s"));
		charTable.put("т", charTable.get("t"));
		charTable.put("у", charTable.get("u"));
		charTable.put("ф", charTable.get("f"));
		charTable.put("х", charTable.get("h"));
		charTable.put("ц", charTable.get("c"));
		charTable.put("ч", charTable.get("č"));
		charTable.put("ш", charTable.get("š"));

	}
	
	/**
	 * Converts each character of the name to the printer's code; unknown characters become '#'.
	 */
	public static byte[] translate(String name)  throws Exception
	{
		// One byte per UTF-16 char of the input. A character outside the Basic Multilingual Plane
		// takes two chars, neither of which is a key, so it yields two '#' bytes. A null name
		// throws NullPointerException here.
		byte nameTrans[]=new byte[name.length()];	
		String ttt="";
		try {
			// Encodes to UTF-8 and decodes back. For a well-formed string this gives an equal
			// string, so the loop length matches the array allocated above.
			ttt=new String(name.getBytes("UTF8"), "UTF8");
		} catch (UnsupportedEncodingException e) 
		{
			// The failure is printed and rethrown as a plain Exception whose message is a fixed
			// prefix followed by the original message.
			e.printStackTrace();
            throw new Exception("Greska prilikom prevodjenja imena artikla na UTF-8"+e.getMessage());
		}	
		name=ttt;
	
		for (int ui=0; ui<name.length(); ui++)
		{
			int step=0;
			if (ui==name.length())
			{
				step=ui;
			}else{
				step=(ui+1);
			}
			// Takes the single char at position ui as a String, matching how charTable is keyed.
			String ni=name.substring(ui, step);
			// Missing keys fall back to the '#' entry. Example: "Љa?" looks up Љ (copied from L,
			// 0x4C), a (0x61) and ? (0x3F) and returns {0x4C, 0x61, 0x3F}, while "€" has no key
			// and returns {0x23}.
			nameTrans[ui]=charTable.get(ni)==null?charTable.get("#"):charTable.get(ni);
		}
		return nameTrans;
	}
	
}
