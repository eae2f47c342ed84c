/*
 * Turns cash register operations into protocol messages for a fiscal device. A Control method
 * typically checks its arguments, builds a short ASCII payload (or a byte array for header lines
 * and articles), and passes it with one of the CMD_ byte codes to FormMessage on the shared
 * FP550Protocol instance. It then returns that instance's messageDown field, so the result is
 * whatever the protocol holds right after the call. The class keeps no bill or browsing state of
 * its own, so the order of opening a bill, registering sales, paying and closing is left to the
 * caller. Rejected arguments raise a plain Exception before FormMessage is called, and
 * String.format calls use a null locale so decimals are written with '.'.
 */
package rs.evvinor.kasa.cashregister.intraster.fp600;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

import rs.evvinor.kasa.cashregister.CashRegisterControl;
import rs.evvinor.kasa.cashregister.CashRegisterProtocol;
import rs.evvinor.kasa.cashregister.CharacterTable;
import rs.evvinor.kasa.cashregister.FP550Protocol;

public class FP600Control implements CashRegisterControl {
    /**
     * One protocol object is shared by every method and handed out by GetProtocol. Each method
     * calls FormMessage on it and returns its messageDown field, so a returned array is whatever
     * that field holds right after the call made through this instance.
     */
    public FP550Protocol protocol = new FP550Protocol();
    
  //item code
    public static final int   MAX_PLU = 0xFDFF;   
   
    // item price   
    public static final double  MAX_PRICE =999999.99;
    
    // Payment mode     
    public static final char PAY_METHOD_CASH	=  'P';
    /**
     * These three letters are the only modes ControlPayRegister accepts, and the chosen letter
     * becomes the first character of its payload.
     */
    public static final char PAY_METHOD_CHECK	='C';    
    public static final char PAY_METHOD_CARD	=   'D';  
  
    
    //closure report
    public static final char CLOSURE_REPORT_Z = '0';   
    /**
     * '0', '1' and '2' are also the only values the one-argument ControlCloseTheDay accepts.
     */
    public static final char CLOSURE_REPORT_X = '1';   
    public static final char CLOSURE_REPORT_X_EXTENDED = '2';   
    
    
    //close the day, option for closure type
    public static final char CLOSURE_TAX_AMOUNTS = '0';
    public static final char CLOSURE_NETO_TAX_AMOUNTS = '1';
    public static final char CLOSURE_SUM_TAX_AMOUNTS = '2';
    
    // closure options for mode, first param
    public static final char CLOSURE_TAX_RATES = '3';   
    public static final char CLOSURE_PEROD_TAX_RATES = '4';   
    
    
        // closure options for mode, second param
    public static final char CLOSURE_PERIOD_NETO_TAX_RATES = '5';   
    public static final char CLOSURE_PERIOD_SUM_TAX_AMOUNT = '6';   
    
    /**
     * Command codes are the first argument to FormMessage, and each method pairs one of them with
     * its payload. Several methods share one code and differ only in the payload;
     * CMD_INPUT_ARTICLE_DATA, for instance, is used with the prefixes "P", "D", "R", "C", "F",
     * "N", "f", "n", "X" and "I".
     */
    public static final byte CMD_DISPLAY_CLEAR = (byte) 33;
    public static final byte CMD_DISPLAY_LOWER_ROW = (byte) 35;
    public static final byte CMD_INFO_OPEN = (byte) 38;
    public static final byte CMD_INFO_CLOSE = (byte) 39;
    public static final byte CMD_TXT_PRINT = (byte) 42;
    public static final byte CMD_HEADER_FOOTER_PRINT = (byte) 43;
    public static final byte CMD_PAPER_ROLL = (byte) 44;
    public static final byte CMD_PAPER_CUT = (byte) 45;
    public static final byte CMD_DISPLAY_UPPER_ROW = (byte) 47;
    public static final byte CMD_FISCAL_OPEN = (byte) 48;
    public static final byte CMD_TAX_RATES = (byte) 50;
    public static final byte CMD_CHEKCSUM  = (byte) 51;
    public static final byte CMD_BILL_AND_DISPLAY = (byte) 52;
    public static final byte CMD_PAYMENT_TOTAL = (byte) 53;
    public static final byte CMD_FISCAL_CLOSE = (byte) 56;
    public static final byte CMD_BILL = (byte) 58;
    public static final byte CMD_TIME_GET = (byte) 62;
    public static final byte CMD_DISPLAY_TIME_DATE = (byte) 63;
    public static final byte CMD_REPORT_LAST_DAILY = (byte) 64;
    public static final byte CMD_REPORT_PAYMENTS_DAILY =(byte) 65;
    public static final byte CMD_REPORT_PAYMENTS_DAILY_D=(byte) 67;
    public static final byte CMD_REPORT_MEMORY_FREE  =(byte) 68;
    /**
     * 'E' has the code 69, so it fills the gap between 68 and 70 in the numeric sequence.
     */
    public static final byte CMD_REPORT_END_TAKE    =(byte) 'E';
    public static final byte CMD_RAISE_MONEY = (byte) 70;
    public static final byte CMD_REPORT_DIAGNOSE = (byte) 71;
    public static final byte CMD_FISCALIZE = (byte) 72;
    public static final byte CMD_REPORT_ON_MEMORY = (byte) 73;
    public static final byte CMD_REPORT_STATUS = (byte) 74;
    public static final byte CMD_REPORT_FISCAL_TRANSACT = (byte) 76;
    public static final byte CMD_REPORT_PERIODICAL = (byte) 79;
    public static final byte CMD_BEEP = (byte) 80;
    public static final byte CMD_INPUT_FRACT_TAX_RATES = (byte) 83;
    public static final byte CMD_REPORT_MEMORY_TEST = (byte) 89;
    public static final byte CMD_REPORT_DIAGNOSE_DATA = (byte) 90;
    public static final byte CMD_INPUT_IBFM_AND_COUNTRY = (byte) 91;
    public static final byte CMD_INPUT_FABRICATING_NUMBER = (byte) 92;
    public static final byte CMD_REPORT_TAX_RATES = (byte) 97;
    public static final byte CMD_INPUT_TAX_ID = (byte) 98;
    public static final byte CMD_REPORT_PIB = (byte) 99;
    public static final byte CMD_DISPLAY_TEXT = (byte) 100;
    public static final byte CMD_INPUT_OPERATOR_PASSWORD = (byte) 101;
    public static final byte CMD_INPUT_OPERATOR_NAME = (byte) 102;
    public static final byte CMD_REPORT_CURR_FISCAL_BILL = (byte) 103;
    public static final byte CMD_OPERATOR_CLEAR = (byte) 104;
    public static final byte CMD_REPORT_ON_OPERATORS = (byte) 105;
    public static final byte CMD_OPEN_CASH_REGISTER = (byte) 106;  
    public static final byte CMD_INPUT_ARTICLE_DATA = (byte) 107;
    public static final byte CMD_ADDITIONAL_INFO_ON_DATE = (byte) 110;
    public static final byte CMD_REPORT_ON_ARTICLE = (byte) 111;
    public static final byte CMD_REPORT_ON_OPERATOR = (byte) 112;
    public static final byte CMD_REPORT_LAST_BILS_NR = (byte) 113;
    public static final byte CMD_REPORT_ON_DAILY_FISCAL = (byte) 114;
    public static final byte CMD_INPUT_GRAPHIC_LOGO = (byte) 115;
    public static final byte CMD_REPORT_FISCAL_MEM_BLOCK = (byte) 116;
    public static final byte CMD_REPORT_OPER_MEM_BILLS = (byte) 117;
    
    /**
     * Roll selectors for the whichRoll argument of ControlRollDownPaper, where they are written
     * into the payload as the decimal digits 1, 2 or 3.
     */
    public static final byte ROLL_MAIN = (byte) 1;
    public static final byte ROLL_BACK = (byte) 2;
    public static final byte ROLL_BOTH = (byte) 3;

    public void deviceDiscoverer(){
        
    }

    /**
     * Returns the shared protocol instance itself rather than a new one, so whatever the caller
     * does with it affects later messages formed here.
     */
    @Override
    public CashRegisterProtocol GetProtocol() {
        return protocol;
    }
    
    /**
     * Builds a byte payload from the line selector followed by the text bytes, and passes an
     * explicit length so that only the used part of the 37-byte buffer counts. Example: line '3'
     * with "Hvala" gives the bytes '3','H','v','a','l','a' and a length of 6.
     */
    @Override
    public byte[] ControlSetHeaderFooter(char line, String text) throws Exception {
        String textTemp = new String("");
        byte[] temp = new byte[37];
        if (line > (char) 57) {    // Check range
            throw new Exception();
        }
        // Text longer than 36 characters is cut to its first 35, so the copy below fits after the
        // selector byte in the 37-byte buffer.
        if (text.length() > 36) {
            textTemp = (String) text.subSequence(0, 35);
        } else {
            textTemp = text;
        }
        temp[0] = (byte) line;

         System.arraycopy(textTemp.getBytes(),0 , temp, 1, textTemp.length());
        // The length is the text plus the selector byte, so the buffer's trailing zero bytes lie
        // beyond it.
        protocol.FormMessage(CMD_HEADER_FOOTER_PRINT, temp, textTemp.length() + 1);
        return protocol.messageDown;
    }

    @Override
    public byte[] ControlGetHeaderFooter(char line) throws Exception {
        byte[] temp = new byte[38];
        if (line > (char) 57) {    // Check range
            throw new Exception();
        }
        temp[0] = (byte) 'I';
        temp[1] = (byte) line;
        protocol.FormMessage(CMD_HEADER_FOOTER_PRINT, temp, 2);
        return protocol.messageDown;
    }
        
       
    
    
     /**
      * true gives the payload "L1" and false gives "L0", both under the header and footer command;
      * the format call only copies the literal.
      */
     public byte[]  ControlAllowLogoToBePrinted(boolean sw) throws Exception{
         String temp;    
         
        if(sw == true){
            temp = (String) String.format((Locale) null, "%s", "L1");
            protocol.FormMessage(CMD_HEADER_FOOTER_PRINT, temp);
            
        }else{
            temp = (String) String.format((Locale) null, "%s", "L0");
            protocol.FormMessage(CMD_HEADER_FOOTER_PRINT, temp);
        }
        return protocol.messageDown;
     }

    
    
    
    
    
    
    
// Sets the date and time or just the date in a cash register     
    public byte[] ControlSetDateTime() throws Exception{
        
        return null;
    }
//  turns the cash register(fiscal device) into a fiscal mode cash register.
   public byte[] ControlFiscalize() throws Exception{
        
        return null;
    }
 
   
   
   //This command is used to declare tax rates, that is, tax amounts for individual groups
    public byte[] ControlSetTaxRates() throws Exception{
        
        return null;
    }
   
    
 //NE DIRA NIKO!!   
    public byte[] ControlSetFiscalModuleIDandCountry () throws Exception{
        
                return null;
    }
    
//NE DIRA NIKO!!
    public byte[] ControlSetFabricatingNumber () throws Exception{
        
                return null;
    }
       
//This command sets the personal identification number (PIB)
    public byte[] ControlSetPIB() throws Exception{
        
                return null;
    }
//This command is used to input (change) passwords of operators of the registers    
    public byte[] ControlSetOperatorPassword() throws Exception{
        
                return null;
    }

    public byte[] ControlSetOperatorName() throws Exception{
        
                return null;
    }
//clears the operator's name and password    
    public byte[] ControlClearOperatorInfo() throws Exception{
        
                return null;
    }
    
/* In order to preset a new product in a cash register, command is used that
contains some data in the form of data fields like integer numbers, real numbers, 
or in the form of alphanumeric string    
    */

     public byte[] ControlItemSet(int itemCode, char itemTaxGroup,BigDecimal d, String itemName, String unit) throws Exception{
               // Builds the article record as bytes: the ASCII prefix "P", the tax group, the item
               // code, the price with two decimals and a comma, followed by the translated name.
               // Index 1 is then overwritten with a device byte for the group. Example: group 'A',
               // code 12, price 150.5, name "Hleb" and unit "kom" give "PA12,150.50," plus the
               // translated "Hleb/kom", after which index 1 becomes 0xC0.
               String command="";
               String name = "";      
        // Codes outside 1 to 0xFDFF (65023) are rejected before anything is formatted; a null
        // price fails on the next check with a NullPointerException.
        if( itemCode > MAX_PLU ||  itemCode < 1) 
            throw new Exception("itemCode out of range.");    
        // provera da li je vrednost veca od 999999.99 ili manja od nule     
        if( (d.doubleValue() > MAX_PRICE ) || (d.doubleValue() < 0.0) )
		throw new Exception("Najveca dozvoljena cena je 999999.00 po artiklu (firmware 1.50SR), cena ne moze biti manja od 0");
        // An empty name is rejected, and a null name fails here with a NullPointerException.
        if(itemName.length() == 0)
            throw new Exception("Ime ne moze biti duzine 0.");
        // ako je ime duze od 28, odseci ga na 27 znakova, pa dodaj unit
         if(itemName.length() > 28){
             // Names over 28 characters are cut to their first 27, while a name of exactly 28
             // characters is kept whole.
             name = itemName.substring(0 , 27);
            
        }else
             name= itemName;
        
        // A non-empty unit is appended after a slash and does not count toward the length limit
        // above, so "Hleb" and "kg" give "Hleb/kg".
        if( unit != null && unit.length() > 0)
            name = String.format((Locale) null, "%s/%s",name ,unit );
            // This line runs whether or not a unit was added, since only the line above belongs to
            // the if. %.2f rounds the BigDecimal half-up, so 150.505 becomes "150.51". The
            // trailing comma separates the price from the name bytes appended below.
            command = String.format((Locale) null, "P%s%d,%.2f,",itemTaxGroup ,itemCode, d);
               
               byte[] temp = null;
              
               temp = command.getBytes();

     byte[] tempName = null;
     // The name goes through CharacterTable.translate, while the ASCII prefix above comes from the
     // default getBytes.
     tempName = CharacterTable.translate(name);

               // Prefix and name bytes are joined into one array, which becomes the whole payload.
               temp = ArrayUtils.addAll(temp, tempName);
               
               temp.toString();
               
               // the tax group letter is replaced by the device's tax group byte
               switch(itemTaxGroup){
               
                   // Each cast applies to 128 alone, giving -128, so 'A' stores -64 (0xC0). The
                   // other groups give 'D' 0xC4, 'E' 0xC5, 'G' 0xC3, 'I' 0xC8, 'J' 0xA3, 'K' 0xCA,
                   // 'Z' 0xC6 and 'd' 0x80. Index 1 is the position of the group letter right
                   // after "P".
                   case 'A':
                       temp[1] = (byte)128+64; 
                       break;
                   case 'D':
                       temp[1] = (byte)128+64+4; 
                                              break;
                   case 'E':
                       temp[1] = (byte)128+64+5; 
                                              break;      
                   case 'G':
                       temp[1] = (byte)128+64+3;
                               break;
                                  
                   case 'I':
                       temp[1] = (byte)128+64+8;
                       break;
                   case 'J':
                       temp[1] = (byte)128+32+3;
                       break;
                   case 'K':
                       temp[1] = (byte)128+64+10;
                       break;
                       
                    case 'Z':
                       temp[1] = (byte)128+64+6; 
                                              break;
                    case 'd':
                       temp[1] = (byte)128; 
                           break;      
                    // Any other letter throws here, after the payload is built but before
                    // FormMessage, so no article message is formed.
                    default: throw new Exception("Tax Group not recognized!");
                   }

               // The length covers the whole joined array, so every name byte is included.
               protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, temp, temp.length);
                     return protocol.messageDown;

     }    
     
//To delete item using Register API it is necessary to send command to delete item
//that holds information about item e, g its code, name, price..
     public byte[] ControlItemDelete(int itemCode) throws Exception{
         // The payload is "D" followed by the decimal code, so 42 gives "D42"; the accepted code
         // range is the same as in ControlItemSet.
         String command = "";
         if(itemCode > MAX_PLU || itemCode < 1)
             throw new Exception();
         command = String.format((Locale) null,"D%d", itemCode);
    //format message 
     protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;
     }
     
//To delete all items using Register API it is necessary to send command,
//packet, to device in order to delete all items
     public byte[] ControlItemDeleteAll() throws Exception{
         // The same "D" prefix as the single delete, with "A" in place of a code.
         String command ="DA"; 
         //format message 
         protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;
     }
     
// To get item information using Register API it is necessary to send a command       
     public byte[] ControlItemGet(int itemCode) throws Exception{
        // The payload is "R" followed by the decimal code, so code 7 gives "R7"; out-of-range
        // codes throw before formatting.
        String command = "";/*format command for getting information*/
        if (itemCode > MAX_PLU || itemCode < 1)
            throw new Exception("PLU izvan granica");
      command = String.format((Locale) null, "R%d", itemCode);
    //format message 
    protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;  
     }
         
         
/* To change the price of item using Register API it is necessary to send
command to change price, packet, to device. This function format packet with
apropriate command */     
     public byte[] ControlItemSetNewPrice(int itemCode, BigDecimal price) throws Exception{
         // The payload is "C", the code, a comma and the price with two decimals. %5.2f pads short
         // prices with leading spaces, which the replace step strips, so code 7 at 1.5 gives "C7,
         // 1.50" and then "C7,1.50". Negative prices and prices above MAX_PRICE throw.
         String command = "";
         // Check range for item code
        if(itemCode > MAX_PLU || itemCode < 1) 
                throw new Exception("Plu sifra nije regularna");
        
        // vrednost veca od 999999.99
          if( (price.doubleValue() > MAX_PRICE ) || (price.doubleValue() < 0.0) )
           throw new Exception("Najveca dozvoljena cena je 999999.00 po artiklu (firmware 1.50SR)");
    //format command
    command  = String.format((Locale) null, "C%d,%5.2f", itemCode, price);  
    
    //remove blank spaces
    command = command.replace(" ", "");
    //format message    
    protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
        return protocol.messageDown;
}
     public byte[] ControlItemGetFirst() throws Exception{
          // The six requests from here down share the article command code and differ only in a
          // one-letter payload, and the letter's case matters: "f" is a different payload from
          // "F".
          String command = "F";/*format command for getting information*/
        
    //format message 
         protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;  
     }

     public byte[] ControlItemGetNext() throws Exception{
          // This class keeps no cursor between this call and the one above; each call only forms
          // its one-letter message.
          String command = "N";/*format command for getting information*/
        
    //format message 
         protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;  
     }
 
     public byte[] ControlItemGetFirstSold() throws Exception{
         // The lowercase "f" is sent with no code or other data.
         String command = "f";/*format command for getting information*/
        
    //format message 
         protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;  
     }
 
     public byte[] ControlItemGetNextSold() throws Exception{
          String command = "n";/*format command for getting information*/
        
    //format message 
         protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;  
     }

     public byte[] ControlItemGetFirstUnused() throws Exception{
         // "X" is sent alone, with no item code.
         String command = "X";/*format command for getting information*/
        
    //format message 
         protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;  
     }

     public byte[] ControlItemGetTechnicalInfo() throws Exception{
          String command = "I";/*format command for getting information*/
        
    //format message 
         protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
         return protocol.messageDown;  
     }
     
    
    
    /**
     * The payload is the row number, a comma and the row data, so row 3 with "FF00" gives
     * "3,FF00". Rows above 95 or data over 108 characters throw.
     */
    public byte[] ControlSetGraphicalLogo(int numRow, String data) throws Exception{
        if(numRow > 95 || data.length() > 108)
            throw new Exception("Unallowed row number, or data length exceeded allowed 108 characters.");
        String temp =String.format((Locale) null, "%d,%s", numRow, data );
        protocol.FormMessage(CMD_INPUT_GRAPHIC_LOGO, temp);
        return protocol.messageDown;
    }
    
    public byte[] ControlOpenText() throws Exception{
        // The null payload is cast to String to select the String overload of FormMessage; the
        // same cast appears in every call below that sends no data.
        protocol.FormMessage(CMD_INFO_OPEN, (String) null );
        return protocol.messageDown;
    }
            
    public byte[] ControlCloseText() throws Exception{
        protocol.FormMessage(CMD_INFO_CLOSE, (String) null );
        return protocol.messageDown;
    }
    
    /**
     * Null or empty text returns a new empty array without calling FormMessage, so the caller gets
     * zero bytes rather than messageDown.
     */
    public byte[] ControlPrintText(String text) throws Exception{
        String textTemp = new String("");
        if ((text == null) || (text.isEmpty())) {
            return textTemp.getBytes();
        }
        // Text over 30 characters is cut to its first 29.
        if (text.length() > 30) {
            textTemp = (String) text.subSequence(0, 29);
        } else {
            textTemp = text;
        }
        protocol.FormMessage(CMD_TXT_PRINT, textTemp );
        return protocol.messageDown;
    }

    
    
// opens the fiscal bill on a device.
    public byte[] ControlOpenBill(String operaterCode, String operatorPassword, String crNumber) throws Exception{
        // Each length check skips null, but commons-lang containsOnly returns false for null, so a
        // null argument still throws, with the digits message.
        if ((operaterCode != null) && (operaterCode.length() != 1))
            throw new Exception("Kod operatera mora biti duzine 1 karakter");
        if(!StringUtils.containsOnly(operaterCode, "0123456789"))
            throw new Exception("Kod operatera mora da sadrzi samo numericke vrednosti(cele brojeve)");
	if ((operatorPassword != null) && ((operatorPassword.length() < 4) || (operatorPassword.length() > 6)))
            throw new Exception("Lozinka operatera mora biti duzine 4-6 karaktera");
        if(!StringUtils.containsOnly(operatorPassword, "0123456789"))
            throw new Exception("Lozinka operatera mora da sadrzi samo numericke vrednosti(cele brojeve)");
	if ((crNumber != null) && (crNumber.length() > 5))
            throw new Exception("Kod kase mora biti do 5 karaktera");
        // An empty register number passes both checks, because containsOnly is true for an empty
        // string.
        if(!StringUtils.containsOnly(crNumber, "123456789"))
            throw new Exception("kod kase mora da sadrzi samo numericke vrednosti(cele brojeve)");
        
        //format data
        String dataTemp = operaterCode;
        // The parts are joined as code;password,number, so "1", "1234" and "5" give "1;1234,5".
        dataTemp = dataTemp.concat(";");
        dataTemp = dataTemp.concat(operatorPassword);
        dataTemp = dataTemp.concat(",");
        dataTemp = dataTemp.concat(crNumber);
          protocol.FormMessage(CMD_FISCAL_OPEN, dataTemp);
        return protocol.messageDown;
    }

    public byte[] ControlCheckSum() throws Exception{
        // The checksum command always carries the fixed payload "1".
        String temp= "1";
        protocol.FormMessage(CMD_CHEKCSUM, temp);
        return protocol.messageDown;
    }

    // registration of sellings
    public byte[] ControlRegisterSellingsWithDisplay(char sign, int itemCode, BigDecimal quan) throws Exception{
        // A pattern is chosen by the size of the quantity so that each range yields five
        // characters: 2.5 gives "2.500", 12.5 "12.50", 123.4 "123.4", 1234 "01234" and 12345
        // "12345".
        String temp = "";
        String format1 = ("S%c%d*%1.3f");
        String format2 = ("S%c%d*%2.2f");
        String format3 = ("S%c%d*%3.1f");
        String format4 = ("S%c%d*0%4.0f");
        String format5 = ("S%c%d*%5.0f");
      
        String format;

        // Negative quantities also fall into this first branch, since they are below 10.
        if (quan.doubleValue() < 10) {
            format = format1;

        } else if (quan.doubleValue() >= 10.0 && quan.doubleValue() < 100.0) {
            format = format2;
        } else if (quan.doubleValue() >= 100.0 && quan.doubleValue() < 1000.0) {
            format = format3;
        } else if (quan.doubleValue() >= 1000.0 && quan.doubleValue() < 10000.0) {
            format = format4;
        } else if (quan.doubleValue() >= 10000.0 && quan.doubleValue() < 100000.0) {
            format = format5;
        } else {
            // Quantities of 100000 or more throw before anything is formatted.
            throw new Exception();
        }

        // The sign character follows "S", then the item code and '*', so '+', code 15 and 2.5 give
        // "S+15*2.500".
        temp = String.format((Locale) null, format, sign, itemCode, quan);

        protocol.FormMessage(CMD_BILL_AND_DISPLAY, temp);

        return protocol.messageDown;
    }

    
    
    // closes the current bill and makes a record of payment details. In case of cash payment cash raising devices could be opened
    public byte[] ControlPayRegister(char paymentMode, BigDecimal amount) throws Exception{
        // Any letter other than the three PAY_METHOD_ constants throws before formatting.
        if ((paymentMode != PAY_METHOD_CARD) && (paymentMode != PAY_METHOD_CASH) && (paymentMode != PAY_METHOD_CHECK)) {   // Check for unknown mode
            throw new Exception("Payment mode unknown");
        }
        // %-8.2f left-justifies the amount in eight characters and trim drops the padding, so 'P'
        // with 150 gives "P+150.00".
        String temp = String.format((Locale) null, "%c+%-8.2f", paymentMode, amount).trim();      // no spaces

        protocol.FormMessage(CMD_PAYMENT_TOTAL, temp);
       
        return protocol.messageDown;
    }

    public byte[] ControlCloseBill() throws Exception{
        // No payload is sent; nothing here checks that a bill was opened first.
        protocol.FormMessage(CMD_FISCAL_CLOSE, (String)null);

        return protocol.messageDown;
    }

    public byte[] ControlRegisterSellingsWithoutDisplay(char sign, int itemCode, BigDecimal quan) throws Exception{
        // Builds exactly the same payload as ControlRegisterSellingsWithDisplay for the same
        // arguments, including the five-character quantity patterns and the 100000 limit.
        String temp = "";
        String format1 = ("S%c%d*%1.3f");
        String format2 = ("S%c%d*%2.2f");
        String format3 = ("S%c%d*%3.1f");
        String format4 = ("S%c%d*0%4.0f");
        String format5 = ("S%c%d*%5.0f");

        String format;

        if (quan.doubleValue() < 10) {
            format = format1;

        } else if (quan.doubleValue() >= 10.0 && quan.doubleValue() < 100.0) {
            format = format2;
        } else if (quan.doubleValue() >= 100.0 && quan.doubleValue() < 1000.0) {
            format = format3;
        } else if (quan.doubleValue() >= 1000.0 && quan.doubleValue() < 10000.0) {
            format = format4;
        } else if (quan.doubleValue() >= 10000.0 && quan.doubleValue() < 100000.0) {
            format = format5;
        } else {
            throw new Exception("Quantity does not apply to any of these patterns : #####, ###.#, ##.##, #.###");
        }
        temp = String.format((Locale) null, format, sign, itemCode, quan);
        protocol.FormMessage(CMD_BILL_AND_DISPLAY, temp);
        return protocol.messageDown;
    }
    
   public byte[] ControlCloseTheDay(char option, char mode1,  char mode2) throws Exception{
     // The three characters are sent back to back, with no separators and no checks; for example,
     // CLOSURE_TAX_AMOUNTS, CLOSURE_TAX_RATES and CLOSURE_PERIOD_NETO_TAX_RATES give "035".
     String temp = String.format((Locale) null, "%c%c%c", option, mode1, mode2);  
     protocol.FormMessage(CMD_REPORT_END_TAKE, temp);
     return protocol.messageDown;
    }       
    
    public byte[] ControlCloseTheDay(char option, char mode1) throws Exception{
        // The two characters are sent back to back without any check, so '1' and '4' give "14".
        String temp = String.format((Locale) null, "%c%c", option, mode1);
        protocol.FormMessage(CMD_REPORT_END_TAKE, temp);
        return protocol.messageDown;
    }    
    
    public byte[] ControlCloseTheDay(char option) throws Exception{
       // Of the three overloads, only this one checks its argument.
       if ((option != '1') && (option != '0') && (option != '2'))
            throw new Exception("Option unknown, option can be: '0', '1' or '2'");
        String temp = String.format((Locale) null, "%c", option);
        protocol.FormMessage(CMD_REPORT_END_TAKE, temp);
        return protocol.messageDown;
    }     
    
    
    public byte[] ControlInfoTaxRatesChanges() throws Exception{
        
       return null;
    }
    
    public byte[] ControlInfoOnFiscalMemory() throws Exception{
        
       return null;
    }
    
//    This command prints the report on business operation of the cash register for the specific period.
    
    public byte[] ControlInfoPeriodical(String startDate, String endDate)throws Exception{
        // Both dates must be exactly six characters long; their content is not checked, and a null
        // date throws a NullPointerException here.
        if ((startDate.length() != 6) || (endDate.length() != 6)) {
            throw new Exception();
        }

        // The payload is start,end joined by one comma.
        String command = (String) String.format((Locale) null, "%s,%s", startDate, endDate);
        
        protocol.FormMessage(CMD_REPORT_PERIODICAL, command);

        return protocol.messageDown;
    }
    
    public byte[] ControlInfoOnOperater()throws Exception{    
        protocol.FormMessage(CMD_REPORT_ON_OPERATORS, (String) null);

        return protocol.messageDown;
    }
    
    
    public byte[] ControlInfoOnItem(int option) throws Exception{
        String command ="";
        // Only 0 and 1 are accepted, and the option is sent as a single digit.
        if(option > 1 || option < 0)
            throw new Exception();
        
        command = String.format((Locale) null, "%d", option);
        protocol.FormMessage(CMD_REPORT_ON_ARTICLE, command);

        return protocol.messageDown;
    }
     
    
    
    
    public byte[] ControlGetDateTime() throws Exception {
        // The report requests from here down send a fixed command with either no payload or a
        // fixed letter or digit, so they need no argument checks.
        protocol.FormMessage(CMD_TIME_GET, (String) null);
        return protocol.messageDown;
    }

    public byte[] ControlGetLastBillInfo() throws Exception {
        protocol.FormMessage(CMD_REPORT_LAST_DAILY, (String) null);
        return protocol.messageDown;
    }

    public byte[] ControlGetDayTrafficInfo() throws Exception {
        protocol.FormMessage(CMD_REPORT_PAYMENTS_DAILY, (String) null);
        return protocol.messageDown;
    }

    public byte[] ControlGetDayTrafficInfoOnP() throws Exception {
        protocol.FormMessage(CMD_REPORT_PAYMENTS_DAILY_D, (String) null);
        return protocol.messageDown;

    }

    public byte[] ControlGetFiscalMemorySpaceLeft() throws Exception {
        protocol.FormMessage(CMD_REPORT_MEMORY_FREE, (String) null);
        return protocol.messageDown;
    }
    
    // address 4Ah
    public byte[] ControlGetStatusDeviceRegisterWait() throws Exception {
        // This uses the same command code as ControlGetStatusDeviceRegister; only the payload
        // letter, "W" instead of "X", differs.
        protocol.FormMessage(CMD_REPORT_STATUS, "W");
        return protocol.messageDown;
    }

    //addres 4Ah
    public byte[] ControlGetStatusDeviceRegister() throws Exception {
        protocol.FormMessage(CMD_REPORT_STATUS, "X");
        return protocol.messageDown;
    }

    //adres 4Ch
    public byte[] ControlGetFiscalTransactionStatus() throws Exception {
        // The fixed payload "T" accompanies the fiscal transaction request.
        protocol.FormMessage(CMD_REPORT_FISCAL_TRANSACT, new String("T"));
        return protocol.messageDown;
    }

    //adress 5Ah
    public byte[] ControlGetDiagnose() throws Exception {
        // The fixed payload "1" accompanies the diagnostic data request.
        protocol.FormMessage(CMD_REPORT_DIAGNOSE_DATA, "1");
        return protocol.messageDown;
    }
     
    public byte[] ControlGetTaxRates() throws Exception {
        protocol.FormMessage(CMD_REPORT_TAX_RATES, (String) null);
        return protocol.messageDown;
    }
    
    
    public byte[] ControlGetPIB() throws Exception {
        protocol.FormMessage(CMD_REPORT_PIB, (String) null);
        return protocol.messageDown;
    }

    
    public byte[] ControlGetCurrentBillInfo() throws Exception {
        protocol.FormMessage(CMD_REPORT_CURR_FISCAL_BILL, (String) null);
        return protocol.messageDown;
    }
    
    
    public byte[] ControlGetAmountInfoP() throws Exception {
        protocol.FormMessage(CMD_ADDITIONAL_INFO_ON_DATE, (String) null);
        return protocol.messageDown;
    }
    
//     Report on a specific operater.
    public byte[] ControlGetOperaterInfo(int operaterId) throws Exception {
        // Only ids 1 to 8 are accepted, and the id is sent as a decimal string.
        if ((operaterId < 1) || (operaterId > 8)) {
            throw new Exception("Operater Id range: 1 - 8");
        }
        String temp = (String) String.format((Locale) null, "%d", operaterId);
        protocol.FormMessage(CMD_REPORT_ON_OPERATOR, temp   );
        return protocol.messageDown;
    }
    
    
//Reads the number of the last printed document
    public byte[] ControlGetNumberOnLastPrintedDocument() throws Exception {
        protocol.FormMessage(CMD_REPORT_LAST_BILS_NR, (String) null);
        return protocol.messageDown;
    }
    // arhivski izvestaj
    public byte[] ControlGetDailyInfo(int closure, char type) throws Exception {
        String temp = "";
            // There are no checks: the payload is closure,type, so 12 and 'A' give "12,A".
            temp = (String) String.format((Locale) null, "%d,%c", closure, type);
            protocol.FormMessage(CMD_REPORT_ON_DAILY_FISCAL, temp);
            return protocol.messageDown;
    }
    
    public byte[] ControlGetDailyPeriodInfo(int closure1, char type, int closure2) throws Exception {
        String temp = "";
            // The same command with a range as first,type,last, so 10, 'A' and 20 give "10,A,20".
            temp = (String) String.format((Locale) null, "%d,%c,%d", closure1, type, closure2);
            protocol.FormMessage(CMD_REPORT_ON_DAILY_FISCAL, temp);
            return protocol.messageDown;
    }
    
/*This command is used for downloading the data from the specific sector of the
fiscal memory */    
    public byte[] ControlGetFiscalMemoryDump (int startAddress, int count) throws Exception{
        String temp  ="";
        // The start must be non-negative, start plus count must not pass 0x1FFFF, and count may be
        // at most 64.
        if(!(startAddress >=0 && startAddress + count<=0x01fffF)|| count > 64)
            throw new Exception("Memory range error, range: 0x00000 - 0x1FFFF");
        // The address is written in lowercase hex without a prefix and the count in decimal, so
        // 256 and 16 give "100,16".
        temp = String.format((Locale) null, "%x,%d", startAddress, count);
        protocol.FormMessage(CMD_REPORT_FISCAL_MEM_BLOCK, temp);
        return protocol.messageDown;
        
        
    }
   
    public byte[] ControlGetInfoOnSellingsFromOperatngMemory(int reg) throws Exception {
        // Values above 3 throw, and the register index is sent as a decimal digit.
        if(reg > 3)
            throw new Exception("There are four registers, reg range: 0 - 3");
        String temp = (String) String.format((Locale) null, "%d",  reg);
        protocol.FormMessage(CMD_REPORT_OPER_MEM_BILLS, temp);
        return protocol.messageDown;
    }
    
//Feeds the paper
    public byte[] ControlRollDownPaper(int numRows, int whichRoll) throws Exception { // whichRoll -> which roll to activate
        // Only 1 to 98 rows form a message. Outside that range nothing is formed and an
        // exception is thrown. whichRoll matches ROLL_MAIN, ROLL_BACK or ROLL_BOTH
        // and is not checked.
        if(numRows < 99 && numRows >0 ){
        // For example, 5 rows on ROLL_BOTH give the payload "5,3".
        String message = String.valueOf(numRows);
        message = message.concat(",");
        message = message.concat(String.valueOf(whichRoll));
        protocol.FormMessage(CMD_PAPER_ROLL, message);
        } else throw new Exception("Row number range: 1 - 98");
        return protocol.messageDown;
    } 
  
    // Cuts the paper
    public byte[] ControlPaperCut() throws  Exception{
        protocol.FormMessage(CMD_PAPER_CUT, (String)null); 
        return protocol.messageDown;
    }
   
    
    public byte[] ControlDisplayErase() throws Exception {
        protocol.FormMessage(CMD_DISPLAY_CLEAR, (String)null);
        return protocol.messageDown;
    }
    
    public byte[]ControlDisplayMessageUpper(String upperRow) throws Exception{
        // An empty row calls no FormMessage and returns messageDown as the last call left it,
        // while a null row throws a NullPointerException.
        if(!upperRow.isEmpty()) {
            // Rows of 20 or more characters are cut to 20, and shorter ones are sent unchanged.
            if(upperRow.length()<20)
                protocol.FormMessage(CMD_DISPLAY_UPPER_ROW, upperRow);
            else {
                upperRow = upperRow.substring(0, 20);
                protocol.FormMessage(CMD_DISPLAY_UPPER_ROW, upperRow);
            }
    
        }
        return protocol.messageDown;
    }
    
    public byte[]ControlDisplayMessageLower(String lowerRow) throws Exception{
        // The same rules as for the upper row: an empty row forms nothing, and rows of 20 or more
        // characters are cut to 20.
        if(!lowerRow.isEmpty()) {
            if(lowerRow.length()<20)
                protocol.FormMessage(CMD_DISPLAY_LOWER_ROW, lowerRow);
            else {
                lowerRow = lowerRow.substring(0, 20);
                protocol.FormMessage(CMD_DISPLAY_LOWER_ROW, lowerRow);
            }
    
        }
        return protocol.messageDown;
    }
    
    public byte[] ControlDisplayDateAndTime() throws Exception {
        protocol.FormMessage(CMD_DISPLAY_TIME_DATE, (String)null);
        return protocol.messageDown;
    }
    
    
     public byte[] ControlDisplayFullControl() throws Exception{
        
        return null;
     }

    // raise or lower money
    public byte[] ControlMoneyRaise(BigDecimal amount) throws Exception {
        String format1 = "%5.2f";
        String temp = "";
        // Amounts outside -99999.99 to 99999.99 throw, and accepted ones are written with two
        // decimals and no grouping, so 12.5 gives "12.50" and -250 gives "-250.00".
        if ((amount.doubleValue() > 99999.99) || (amount.doubleValue() < -99999.99)) {
            throw new Exception("Not allowed amount, range is -99999.99 to 99999.99");
        }
        temp = String.format((Locale) null, format1, amount);
        protocol.FormMessage(CMD_RAISE_MONEY, temp);
        return protocol.messageDown;
    }

    public byte[] ControlPrintDiagnose() throws Exception {
        protocol.FormMessage(CMD_REPORT_DIAGNOSE, (String)null);
        return protocol.messageDown;
    }
    
    public byte[] ControlBeep() throws Exception {
        protocol.FormMessage(CMD_BEEP, (String)null);
        return protocol.messageDown;
    }
    
// address 59h    
    public byte[] ControlFiscalMemoryTest(boolean writeTest) throws Exception {
        // false sends no payload, while true sends "T".
        if (writeTest == false) {
            protocol.FormMessage(CMD_REPORT_MEMORY_TEST, (String) null);
        } else {
            protocol.FormMessage(CMD_REPORT_MEMORY_TEST, "T");
        }
        return protocol.messageDown;
    }

    public byte[] ControlOpenCashDrawer() throws Exception {
        protocol.FormMessage(CMD_OPEN_CASH_REGISTER, (String)null);
        return protocol.messageDown;
    }

    public byte[][] InitialSequence() throws Exception {
        // Ten rows are allocated but only the first two are filled, so the other eight stay
        // zero-filled 220-byte arrays.
        byte[][] initial = new byte[10][220]; 

        
         // The display erase is formed before the beep, and each row holds messageDown as returned
         // by its own call.
         initial[0] = ControlDisplayErase();
         initial[1] = ControlBeep();
         
         
        return initial;
        
      
   }
    
static private HashMap<Byte, Byte> codeTranslation = new HashMap<Byte, Byte>();


    static {
          // Windows-1250 codes of ć, Ć, č, Č, š, Š, đ, Đ, ž, Ž mapped to the printer's codes
          codeTranslation.put((byte) -26 ,(byte)-4 ) ;
          codeTranslation.put((byte) -58 ,(byte) -36 );
          codeTranslation.put((byte)( -24) ,(byte)(-3) );
          codeTranslation.put((byte) -56 ,(byte)-35 ) ;
          codeTranslation.put((byte) -102 , (byte)-2 );
          codeTranslation.put((byte) -118 , (byte)-34 );
          codeTranslation.put((byte) -16 , (byte)-6 );
          codeTranslation.put((byte) -48 , (byte)-38 );
          codeTranslation.put((byte) -98 , (byte)-5 );
          codeTranslation.put((byte) -114 , (byte)-37 );

    }
    
    private String formatQuantity(double quantity){
       
    // Going through String.valueOf makes 2.5 count as one decimal place instead of taking on a
    // binary expansion. A DecimalFormat pattern is then chosen by the number of places and the
    // size of the value, and "#####" stays in use when no branch matches.
    BigDecimal bdQuantity = new BigDecimal(String.valueOf(quantity));
    int decimalPlaces = getNumberOfDecimalPlaces(bdQuantity);
    String pattern = "#####";
    switch(decimalPlaces){
        case 0: 
            if(quantity<10)pattern= "     #";
            else if(quantity>=10&&quantity<100)pattern= "    ##";
            else if(quantity>=100&&quantity<1000)pattern= "   ###";
            else if(quantity>=1000&&quantity<10000)pattern= " ####";
            else if(quantity >= 10000)pattern= "#####";
         break;
        case 1: 
            if(quantity<10)pattern= "  #.#";
            else if(quantity>=10&&quantity<100)pattern= " ##.#";
            else if(quantity>=100&&quantity<1000)pattern= "###.#";
         break;
        case 2: 
            if(quantity<10)pattern= " #.##";
            else if(quantity>=10&&quantity<100)pattern= "##.##";
         break;
        case 3: 
            if(quantity<10)pattern= "     #";
            else if(quantity>=10&&quantity<100)pattern= "#.###";
         break;
    }
    // Leading spaces in a pattern are literal prefix characters, so 5 with "     #" gives "
    // 5". DecimalFormat rounds half-even when the value has more places than the pattern allows.
    NumberFormat formatter = new DecimalFormat(pattern);
    String s = formatter.format(quantity);
    
    return s;
}
    
    private String formatPrice(float price){
        
  
            // The number is formatted with up to two decimals and no grouping in the default
            // locale, then a comma separator is turned into '.', so 12.5f gives "12.5" in any
            // locale.
            NumberFormat formatter = new DecimalFormat("######.##");
            String s = formatter.format(price);
            s= s.replace(",", ".");
            
            
            
            return s;
        }
    
    
    
    public static int getNumberOfDecimalPlaces(BigDecimal bigDecimal){
        // stripTrailingZeros drops the zeros after the point and toPlainString avoids exponent
        // form. So 2.500 becomes "2.5" and counts 1, while 1200, which strips to 1.2E+3, prints as
        // "1200" and counts 0.
        String string = bigDecimal.stripTrailingZeros().toPlainString();
        int index = string.indexOf(".");
        return index < 0 ? 0 : string.length() - index - 1;
}
    
    
}
