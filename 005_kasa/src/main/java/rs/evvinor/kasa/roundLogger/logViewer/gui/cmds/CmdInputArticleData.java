/*
 * Turns the hex data of article-data command packets into readable text for the log viewer.
 * getMsgs handles only packets with origin "D": the first byte, as a letter, picks a command
 * description from map. For command "P" it also appends the tax group, PLU, price and article
 * name, each preceded by ":". Any other origin yields an empty string. hexToAscii turns each pair
 * of hex digits into one character, and every field is taken from its output.
 */
package rs.evvinor.kasa.roundLogger.logViewer.gui.cmds;

import java.util.HashMap;

import org.apache.commons.lang.StringUtils;

public class CmdInputArticleData implements CmdInterface
{
    /**
     * Keys are single ASCII command letters, looked up after decoding the first byte.
     */
    static HashMap<String, String> map; 
    /**
     * Keys are the raw second byte as two uppercase hex digits, not decoded to a character.
     */
    static HashMap<String, String> taxGrs; 
    
    static
    {
        map = new HashMap<String, String>();
        map.put("P", "Programiranje artikala");
        map.put("D", "Brisanje artikala");
        map.put("R", "Citanje artikala");
        map.put("F", "Trazi podatke o prvom programiranom artiklu");
        map.put("N", "Trazi podatke o sledecem programiranom artiklu");
        map.put("f", "Trazi podatke o prvom programiranom artiklu koji je imao prodaju");
        map.put("n", "Trazi podatke o sledecem programiranom artiklu koji je imao prodaju");
        map.put("X", "trazi PLU za prvi slobodan artikal");
        map.put("I", " Vra\u0107a maksimalnu du\u017einu naziva artikla, maksimalni broj artikala u bazi podataka i broj upisanih artikala razdvojenih zarezima. Pri ovoj komandi se izvr\u0161ava i kratak test ispravnosti operativne memorije"
        );
        taxGrs = new HashMap<String, String>();
        taxGrs.put("C0","A - stopa za one koji nisu u pdv-u 0%");
        taxGrs.put("C3","G - stopa za one koji jesu u pdv-u 0%");
        taxGrs.put("C4","D - niza stopa pdv-a");
        taxGrs.put("80","DJ - visa stopa pdv-a");
        taxGrs.put("C5","E - stopa e whatever the fusk it is");
        taxGrs.put("C6","Z - stopa z whatever the fusk it is");
        taxGrs.put("C8","I - stopa i whatever the fusk it is");
        taxGrs.put("A3","J - stopa j whatever the fusk it is");
        taxGrs.put("CA","K - stopa k whatever the fusk it is");
    }
    
    @Override
    public String getCmdId()
    {
        return "CMD_INPUT_ARTICLE_DATA";
    }

    @Override
    public String getMsgs(String data, String origin)
    {
        String result = "";
        
        if ( origin.equals("D")) 
        {
            String discriminator = StringUtils.substring(data, 0, 2); 
            // An unknown command letter makes map.get return null, which is appended as the text
            // "null".
            result += (map.get(hexToAscii(discriminator)));
            
            if (hexToAscii(discriminator).equals("P"))
            {//P
                String taxGr = StringUtils.substring(data, 2, 4);
                // Example: the hex pair "c4" is uppercased to "C4" and gives "D - niza stopa
                // pdv-a".
                result += ":Tarifna grupa - " + (taxGrs.get(taxGr.toUpperCase()));
                
                // Example: data "50C43132332C34352E30302C4D4C454B4F" decodes to "P", the byte C4,
                // then "123,45.00,MLEKO", so temp3 is everything before the first comma.
                String temp3 = StringUtils.substring( hexToAscii(data), 0, hexToAscii(data).indexOf(",") );
                // The PLU starts at ASCII offset 2, after the command letter and the one tax-group
                // character.
                result += ":PLU - " + (StringUtils.substring( temp3,2, temp3.length() ));
                
                // The price is the text between the first two commas, "45.00" in the example.
                String temp2 = StringUtils.substringBetween( hexToAscii(data), ",", ",");
                result += ":Cena - " + temp2;
                
                // The name is everything after the last comma, "MLEKO" in the example, giving
                // "duzina 5 karaktera".
                String temp = StringUtils.substring( hexToAscii(data), hexToAscii(data).lastIndexOf(",")+1, hexToAscii(data).length() );
                result += ":Naziv artikla - " + temp + " - duzina " + temp.length() + " karaktera";
                
            }
        }
        
        return result;
    }

    /**
     * Reads two hex digits per character, so each result char is in 0 to 255. An odd-length input
     * fails on the last charAt, and any non-hex digit makes hexToInt throw.
     */
    String hexToAscii(String s)
    {
        int n = s.length();
        StringBuilder sb = new StringBuilder(n / 2);
        for (int i = 0; i < n; i += 2) {
            char h = s.charAt(i);
            char l = s.charAt(i + 1);
            sb.append((char) ((hexToInt(h) << 4) | hexToInt(l)));
        }
        return sb.toString();
    }
    
    private static int hexToInt(char ch) 
    {
        if ('a' <= ch && ch <= 'f') { return ch - 'a' + 10; }
        if ('A' <= ch && ch <= 'F') { return ch - 'A' + 10; }
        if ('0' <= ch && ch <= '9') { return ch - '0'; }
        throw new IllegalArgumentException(String.valueOf(ch));
    }
    
    /**
     * Parses the hex as a signed int and prints it in binary without leading zeros. Example: "0A"
     * gives "1010". Values above 7FFFFFFF throw NumberFormatException.
     */
    String HexToBinary(String Hex) 
    {
        Integer i = Integer.parseInt(Hex, 16);
        String Bin = Integer.toBinaryString(i);
        return Bin;
    }
}
