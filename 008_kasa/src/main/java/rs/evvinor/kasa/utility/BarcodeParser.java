/*
 * Parses two kinds of scanned barcode. The first is a 13-digit code that starts with a
 * configurable prefix and is followed by an item code and a quantity with implied decimals. The
 * second is text of the form S<code>C<price>. The settings start as prefix "28", a 5-digit code, a
 * 5-digit quantity and 3 decimals, and loadSettingsFromDB replaces them with stored parameters.
 * Callers test the input with isTBarkod or isCBarkod and then read fields with getTValue or
 * getCValue.
 */
package rs.evvinor.kasa.utility;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;

import rs.evvinor.db.PzEntityManagerFactory;
import rs.evvinor.db.commons.PzParameter;

public class BarcodeParser
{
    private String  tBarkodPrefiks      = "28";  // default vrednost
    private Integer tBarkodDuzinaSifre  = 5;     // default vrednost u slucaju ne postojanja parametra
    private Integer tBarkodDuzinaKolicine = 5;   // default
    private Integer tBarkodBrDecimala   = 3;

    /**
     * The character between the price digits must be a dot or a digit, so the price always parses.
     */
    private String       cBarKodRegex                            =
                                                                     "S(.+?)C(\\d+[.\\d]\\d+)";

    private Pattern cBarKodMatcher = Pattern.compile(cBarKodRegex);

    public static final int SIFRA = 1;
    public static final int KOLICINA = 2;
    public static final int CENA = 3;

    public BarcodeParser()
    {

    }

    /**
     * Opens its own entity manager and transaction; any parameter that is not stored falls back to
     * the same default as the field.
     */
    public void loadSettingsFromDB()
    {
        EntityManager em = PzEntityManagerFactory.getInstance().createEm();
        em.getTransaction().begin();

           tBarkodPrefiks      = PzParameter.getParameterValue("TBARKOD_PREFIKS",  "28", em);
           tBarkodDuzinaSifre  = PzParameter.getInteger("TBARKOD_DUZ_SIFRE",  new Integer(5), em);
           tBarkodDuzinaKolicine = PzParameter.getInteger("TBARKOD_DUZ_KOLIC",  new Integer(5), em);
           tBarkodBrDecimala   = PzParameter.getInteger("TBARKOD_DECIMALE",  new Integer(3), em);

        em.getTransaction().commit();
    }

    public boolean isTBarkod(String input)
    {
        // String.matches must fit the whole input, so only strings of exactly 13 digits pass.
        if (input.startsWith(tBarkodPrefiks) &&
            input.matches("^[0-9]{13}"))
            return true;
        return false;
    }

    public boolean isCBarkod(String input)
    {
        // Requires the whole input to fit, while getCValue uses find and accepts the pattern
        // anywhere in the string.
        return input.matches(cBarKodRegex);
    }

    public Object getTValue(String input, int value)
    {


        // Trace for "2800137001509" with defaults: code = chars 2..7 "00137", quantity = chars
        // 7..12 "00150" gives 0.150, and the thirteenth digit is not read.
        int prefixLenght = tBarkodPrefiks.length();
        int sifraStartPos = prefixLenght;
        int sifraEndPos = sifraStartPos + tBarkodDuzinaSifre;

        int kolStartPos = sifraEndPos;
        int kolEndPos = kolStartPos + tBarkodDuzinaKolicine;

        String sifra = input.substring(sifraStartPos, sifraEndPos);
        String kolStr = input.substring(kolStartPos, kolEndPos);

        // The decimal count must not exceed the quantity length, and prefix plus code plus
        // quantity must fit in the input, or substring throws.
        String kolInt = kolStr.substring(0, kolStr.length() - tBarkodBrDecimala);
        String kolDec = kolStr.substring(kolStr.length() - tBarkodBrDecimala);

        BigDecimal kolicina =
            new BigDecimal(kolInt + "." + kolDec);

        // Any value other than SIFRA, including CENA, returns the quantity as a BigDecimal.
        if (value == SIFRA)
            return sifra;
        else
            return kolicina;

    }

    public Object getCValue(String input, int value)
    {
        Matcher m = cBarKodMatcher.matcher(input);
        // Returns null when the pattern is absent, whichever field was asked for.
        if (!m.find())
            return null;
        // The lazy group ends the code at the first C followed by a price, so "S123C12.00" gives
        // code "123" and price 12.0.
        String sifra = m.group(1);
        String cena = m.group(2);

        if (value == SIFRA)
            return sifra;
        else
            return Double.valueOf(cena);


    }

    /**
     * Runs with the default settings only, since loadSettingsFromDB is not called.
     */
    public static void main(String args[]) throws Exception
    {
        BarcodeParser p = new BarcodeParser();
        String input = "2800137001509";
        System.out.println(p.isTBarkod(input));
        if (p.isTBarkod(input))
        {
            System.out.println("Sifra: " + p.getTValue(input, SIFRA));
            System.out.println("Kolicina: " + p.getTValue(input, KOLICINA));
        }

        input = "S123C12.00";
        if (p.isCBarkod(input))
        {
            System.out.println("Sifra: " + p.getCValue(input, SIFRA));
            System.out.println("Cena: " + p.getCValue(input, CENA));
        }

    }

}
