/*
 * Forms command messages for a fiscal printer with an item table, receipts, reports, a customer
 * display and a paper cutter. Most Control methods check their arguments where they have rules.
 * They render them into a short text payload with String.format under a null Locale, so numbers
 * use a dot separator and no grouping. They then hand a command byte plus that payload to the
 * single FP550Protocol held in protocol, and return that object's messageDown field. The caller
 * therefore gets whatever that shared field holds after the call. Rejected arguments are reported
 * by throwing Exception before FormMessage is reached.
 */
package rs.evvinor.kasa.cashregister;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public class FP550Control implements CashRegisterControl {
	/**
	 * Shared by every message-forming method here: each FormMessage call leaves its result in
	 * messageDown, which the methods return and GetProtocol exposes through this same instance.
	 */
	public FP550Protocol protocol = new FP550Protocol();
        
        /**
         * Item codes are accepted only from 1 up to this value by ControlItemSet,
         * ControlItemDelete, ControlItemGet and ControlItemSetNewPrice; the selling methods pass
         * itemCode on without this check.
         */
        public static final int MAX_PLU = 65023;
        /**
         * Upper price bound compared with price.doubleValue() in ControlItemSet and
         * ControlItemSetNewPrice; both also reject negative prices, so 0 is allowed.
         */
        public static final double MAX_PRICE = 999999.99;
        /**
         * ControlPayRegister accepts only these three letters and writes the chosen one as the
         * first character of its payload.
         */
        public static final char PAY_METHOD_CASH = 'P';
        public static final char PAY_METHOD_CHECK = 'C';
        public static final char PAY_METHOD_CARD = 'D';
        /**
         * These three are the only options ControlCloseTheDay(char) lets through; the two- and
         * three-argument overloads send whatever characters they get.
         */
        public static final char CLOSURE_REPORT_Z = '0';
        public static final char CLOSURE_REPORT_X = '1';
        public static final char CLOSURE_REPORT_X_EXTENDED = '2';
        public static final char CLOSURE_TAX_AMOUNTS = '0';
        public static final char CLOSURE_NETO_TAX_AMOUNTS = '1';
        public static final char CLOSURE_SUM_TAX_AMOUNTS = '2';
        public static final char CLOSURE_TAX_RATES = '3';
        public static final char CLOSURE_PEROD_TAX_RATES = '4';
        public static final char CLOSURE_PERIOD_NETO_TAX_RATES = '5';
        public static final char CLOSURE_PERIOD_SUM_TAX_AMOUNT = '6';
        
        /**
         * Command bytes given to FormMessage as its first argument; the payload for each is built
         * by the method that uses it.
         */
        public static final byte CMD_DISPLAY_CLEAR = (byte)0x21;
        public static final byte CMD_DISPLAY_LOWER_ROW = (byte)0x23;
	public static final byte CMD_INFO_OPEN = (byte)0x26;
	public static final byte CMD_INFO_CLOSE = (byte)0x27;
	public static final byte CMD_TXT_PRINT =(byte)0x2A;
	public static final byte CMD_HEADER_FOOTER_PRINT =(byte)0x2B;
	public static final byte CMD_PAPER_ROLL =(byte)0x2C;
	public static final byte CMD_PAPER_CUT = (byte)0x2D;
	public static final byte CMD_DISPLAY_UPPER_ROW = (byte)0x2F;
	public static final byte CMD_FISCAL_OPEN = (byte)0x30;
	public static final byte CMD_TAX_RATES = (byte)0x32;
	public static final byte CMD_CHEKCSUM = (byte)0x33;
	public static final byte CMD_BILL_AND_DISPLAY = (byte)0x34;
	public static final byte CMD_PAYMENT_TOTAL = (byte)0x35;
	public static final byte CMD_FISCAL_CLOSE = (byte)0x38;
	public static final byte CMD_BILL = (byte)0x3A;
	public static final byte CMD_TIME_GET = (byte)0x3E;
        public static final byte CMD_DISPLAY_TIME_DATE = (byte)0x3F;
	public static final byte CMD_REPORT_LAST_DAILY = (byte)0x40;
	public static final byte CMD_REPORT_PAYMENTS_DAILY = (byte)0x41;
        public static final byte CMD_REPORT_PAYMENTS_DAILY_D = (byte)0x43;
	public static final byte CMD_REPORT_MEMORY_FREE = (byte)0x44;
	public static final byte CMD_REPORT_END_TAKE = (byte)0x45;
	public static final byte CMD_RAISE_MONEY = (byte)0x46;
        public static final byte CMD_REPORT_DIAGNOSE = (byte)0x47;
        public static final byte CMD_FISCALIZE = (byte)0x48;
	public static final byte CMD_REPORT_ON_MEMORY = (byte)0x49;
	public static final byte CMD_REPORT_STATUS = (byte)0x4A;
	public static final byte CMD_REPORT_FISCAL_TRANSACT = (byte)0x4C;
	public static final byte CMD_REPORT_PERIODICAL = (byte)0x4F;
	public static final byte CMD_BEEP = (byte)0x50;
        public static final byte CMD_INPUT_FRACT_TAX_RATES = (byte)0x53;
	public static final byte CMD_REPORT_MEMORY_TEST = (byte)0x59;
	public static final byte CMD_REPORT_DIAGNOSE_DATA = (byte)0x5A;
	public static final byte CMD_INPUT_IBFM_AND_COUNTRY = (byte)0x5B;
	public static final byte CMD_INPUT_FABRICATING_NUMBER = (byte)0x5C;
	public static final byte CMD_REPORT_TAX_RATES = (byte)0x61;
	public static final byte CMD_INPUT_TAX_ID = (byte)0x62;
	public static final byte CMD_REPORT_PIB = (byte)0x63;
	public static final byte CMD_DISPLAY_TEXT = (byte)0x64;
	public static final byte CMD_INPUT_OPERATOR_PASSWORD = (byte)0x65;
	public static final byte CMD_INPUT_OPERATOR_NAME = (byte)0x66;
	public static final byte CMD_REPORT_CURR_FISCAL_BILL = (byte)0x67;
	public static final byte CMD_OPERATOR_CLEAR = (byte)0x68;
	public static final byte CMD_REPORT_ON_OPERATORS = (byte)0x69;
	public static final byte CMD_OPEN_CASH_REGISTER = (byte)0x6A;
	public static final byte CMD_INPUT_ARTICLE_DATA = (byte)0x6B;
	public static final byte CMD_ADDITIONAL_INFO_ON_DATE = (byte)0x6E;
	public static final byte CMD_REPORT_ON_ARTICLE = (byte)0x6F;
	public static final byte CMD_REPORT_ON_OPERATOR = (byte)0x70;
	public static final byte CMD_REPORT_LAST_BILS_NR = (byte)0x71;
	public static final byte CMD_REPORT_ON_DAILY_FISCAL = (byte)0x72;
	public static final byte CMD_INPUT_GRAPHIC_LOGO = (byte)0x73;
	public static final byte CMD_REPORT_FISCAL_MEM_BLOCK = (byte)0x74;
	public static final byte CMD_REPORT_OPER_MEM_BILLS = (byte)0x75;	
	/**
	 * Roll selectors are bytes; when passed to ControlRollDownPaper as an int they are written as
	 * 1, 2 or 3.
	 */
	public static final byte ROLL_MAIN = (byte)0x01;
	public static final byte ROLL_BACK = (byte)0x02;
	public static final byte ROLL_BOTH = (byte)0x03;

        private static HashMap<Byte, Byte> codeTranslation = new HashMap<Byte, Byte>();

        static {
            codeTranslation.put((byte)0xE6, (byte)0xFC);
            codeTranslation.put((byte)0xC6, (byte)0xDC);
            
            codeTranslation.put((byte)0xE8, (byte)0xFD);
            codeTranslation.put((byte)0xC8, (byte)0xDD);
            
            codeTranslation.put((byte)0x9A, (byte)0xFE);
            codeTranslation.put((byte)0x8A, (byte)0xDE);
            
            codeTranslation.put((byte)0xF0, (byte)0xFA);
            codeTranslation.put((byte)0xD0, (byte)0xDA);
            
            codeTranslation.put((byte)0x9E, (byte)0xFB);
            codeTranslation.put((byte)0x8E, (byte)0xDB);
        }
	
	@Override
	public byte[][] InitialSequence() throws Exception {
		byte[][] initial = new byte[10][220];
		
		// The display is erased before the beep; only the first two of the ten rows are replaced,
		// and the other eight stay as the 220-byte zero arrays allocated above.
		initial[0] = ControlDisplayErase();
		initial[1] = ControlBeep();
                
		return initial;
	}
	public void deviceDiscoverer() {
		
	}
	@Override
	public CashRegisterProtocol GetProtocol() {
		return protocol;
	}
	
      /**
       * Builds a header or footer payload with the line character as byte 0, followed by the text
       * bytes; for example, line '3' with "Thanks" gives '3','T','h','a','n','k','s' and a length
       * of 7.
       */
      public byte[] ControlSetHeaderFooter(char line, String text) throws Exception
      {
      	String textTemp = new String("");
      	byte[] temp = new byte[37];
          // Only an upper bound is checked, by char code, so any character at or below '9' passes,
          // including punctuation.
          if(line > '9')
          	throw new Exception(); 
  		
      	// Text of up to 36 characters is kept whole; anything longer is cut to its first 35
      	// characters by subSequence(0, 35).
      	if(text.length() > 36)
      		textTemp = (String)text.subSequence(0, 35);
      	else
      		textTemp = text;
      	temp[0] = (byte)line;
      	// The copy length is the character count, which matches the byte count from getBytes()
      	// only while each character encodes as one byte in the platform default charset.
      	System.arraycopy(textTemp.getBytes(), 0, temp, 1, textTemp.length());
      	
      	// The explicit length tells FormMessage how many of the 37 buffer bytes to use: one for
      	// the line plus one per character.
      	protocol.FormMessage(CMD_HEADER_FOOTER_PRINT, temp, textTemp.length()+1);
          
          return protocol.messageDown;
      }
      public byte[] ControlGetHeaderFooter(char line) throws Exception
      {
      	byte[] temp = new byte[38];
      	
          if(line > '9')
          	throw new Exception(); 
  		
      	
      	// Reading a line reuses the header/footer command with an 'I' marker before the line
      	// character; only these two bytes of the 38-byte buffer are passed.
      	temp[0] = (byte)'I';
      	temp[1] = (byte)line;
      	
      	protocol.FormMessage(CMD_HEADER_FOOTER_PRINT, temp, 2);
          
          return protocol.messageDown;
      }
      public byte[] ControlAllowLogoToBePrinted(boolean sw) throws Exception
      {
    	  String temp;
    	  // The logo switch is sent under the same header/footer command as the text lines, as
    	  // "L1" when sw is true and "L0" otherwise.
    	  if( sw == true )
    		  temp = String.format((Locale) null, "L1");
    	  else
    		  temp = String.format((Locale) null, "L0");
          
          
          protocol.FormMessage(CMD_HEADER_FOOTER_PRINT, temp);
          
          return protocol.messageDown;
      }
	public byte[] ControlSetDateTime() throws Exception
	{
		return null;
	}
	public byte[] ControlFiscalize() throws Exception
	{
		return null;
	}
	public byte[] ControlSetTaxRates() throws Exception
	{
		return null;
	}
	public byte[] ControlSetFiscalModuleIDandCountry() throws Exception
	{
		return null;
	}
	public byte[] ControlSetFabricatingNumber() throws Exception
	{
		return null;
	}
	public byte[] ControlSetPIB() throws Exception
	{
		return null;
	}
	public byte[] ControlSetOperatorPassword() throws Exception
	{
		return null;
	}
	public byte[] ControlSetOperatorName() throws Exception
	{
		return null;
	}
	public byte[] ControlClearOperatorInfo() throws Exception
	{
		return null;
	}
	
	
	public byte[] ControlItemSet(int itemCode, char itemTaxGroup, BigDecimal price , String itemName , String unit) throws Exception
	{
		String command = ""; 
		String name = "";
		// Item codes outside 1..MAX_PLU fall to the final else and throw; inside the range, price
		// and name are checked before anything is formed.
		if(itemCode <= MAX_PLU && itemCode >= 1)
		{
			// The check uses doubleValue(), so 999999.99 passes while 999999.991 or any negative
			// value throws.
			if(price.doubleValue() > MAX_PRICE || price.doubleValue() < 0.0)
			{
				throw new Exception("Najveca dozvoljena cena je 999999.00 po artiklu (firmware 1.50SR), cena ne moze biti manja od 0");						
			}
			else{
                            // An empty name throws here, and a null name throws
                            // NullPointerException on the length call.
                            if(itemName.length()==0){
                                throw new Exception("Ime ne moze biti duzine 0.");
                            }
                            else
                            if(itemName.length() > 28 ){
                                name = itemName.substring( 0, 27 );
                            }else{
                                name = itemName;
                            }
  		  
                // A non-empty unit is appended after the shortened name as "name/unit", so the
                // final name can exceed 28 characters; a null or empty unit adds nothing.
                if( (unit != null) && (unit.length() > 0) ){                
                    name =  String.format( (Locale) null, "%s/%s", name, unit );	  
                }
  		  
                // Example: tax group 'A', code 12 and price 150.5 give "PA12,150.50,"; %.2f on the
                // BigDecimal rounds half up to two decimals, and the trailing comma separates the
                // price from the name bytes added below.
                command = String.format((Locale) null, "P%s%d,%.2f,", itemTaxGroup, itemCode, price);
                byte[] temp = null;
                temp = command.getBytes();
					
                byte[] tempName = null;
                // The name goes through CharacterTable.translate rather than getBytes(), and its
                // bytes are appended directly after the numeric prefix.
                tempName = CharacterTable.translate(name);

                temp = ArrayUtils.addAll(temp, tempName);
					
                temp.toString();
                
                // the tax group letter is replaced by the printer's own code for that group
                switch(itemTaxGroup){
                    // Index 1 is where the group letter sits, since the prefix begins with the
                    // single byte 'P'; letters are case-sensitive, so 'd' and 'D' give different
                    // bytes, and any other letter throws after the name has already been
                    // translated.
                    case 'I':
                        temp[1] = (byte)-56;
                        break;
                    case 'G':
                        temp[1] = (byte)-61;
                        break;
                    case 'Z':
                        temp[1] = (byte)-58;
                        break;
                    case 'D':
                        temp[1] = (byte)-60;
                        break;
                    case 'J':
                        temp[1] = (byte)-93;
                        break;
                    case 'E':
                        temp[1] = (byte)-59;
                        break;
                    case 'K':
                        temp[1] = (byte)-54;
                        break;
                    case 'A':
                        temp[1] = (byte)-64;
                        break;
                    case 'd':
                        temp[1] = (byte)-128;
                        break;
                    default:
                        throw new Exception("Tax Group not recognized!");
                }
            
				// The whole array length is passed, so the prefix and the translated name go out
				// as one payload.
				protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, temp, temp.length);
				return protocol.messageDown;
			}
		}
		else{
			throw new Exception("itemCode out of range.");  
		  
		}
	}		

	public byte[] ControlItemDelete(int itemCode) throws Exception
	{
		String command = ""; 
		if(itemCode <= MAX_PLU && itemCode >= 1)
		{            	
			// Deleting one item sends "D" followed by the code, e.g. code 12 gives "D12"; codes
			// outside 1..MAX_PLU throw.
			command = String.format((Locale) null, "D%d", itemCode);
			// Delete, read, price change and the table walks all share CMD_INPUT_ARTICLE_DATA with
			// ControlItemSet; only the leading letter of the payload tells them apart.
			protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
			return protocol.messageDown;			
		}
		else
			throw new Exception();
	}
	public byte[] ControlItemDeleteAll() throws Exception
	{
		// There is no code to check here; the fixed payload "DA" is sent under the item-data
		// command.
		String command = "DA";
		protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
		return protocol.messageDown;
	}
	public byte[] ControlItemGet(int itemCode) throws Exception
	{
		String command = ""; 
		if(itemCode <= MAX_PLU && itemCode >= 1)
		{            	
			// Reading an item sends "R" and the code, e.g. "R12"; out-of-range codes throw.
			command = String.format((Locale) null, "R%d", itemCode);
			protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
			return protocol.messageDown;			
		}
		else
			throw new Exception("PLU izvan granica");
	}
	public byte[] ControlItemSetNewPrice(int itemCode, BigDecimal price) throws Exception
	{
		String command = ""; 
		if(itemCode <= MAX_PLU && itemCode >= 1)
		{
			if(price.doubleValue() > MAX_PRICE || price.doubleValue() < 0.0)
			{
				throw new Exception("Najveca dozvoljena cena je 999999.00 po artiklu (firmware 1.50SR)");				
			}
			// %5.2f pads to at least five characters with leading spaces, which the next line
			// removes: code 12 and price 1.5 give "C12, 1.50" and then "C12,1.50".
			command = String.format((Locale) null, "C%d,%5.2f", itemCode, price);
			command = command.replace(" ", "");
			protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
			return protocol.messageDown;			
		}
		else
			throw new Exception("Plu sifra nije regularna");
	}
		
	public byte[] ControlItemGetFirst() throws Exception
	{
		// These item-data queries carry no arguments and each sends a single letter; case matters,
		// as "F" and "f" are sent by different methods.
		String command = "F";
		protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
		return protocol.messageDown;		
	}
	public byte[] ControlItemGetNext() throws Exception
	{
		String command = "N";
		protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
		return protocol.messageDown;		
	}
	public byte[] ControlItemGetFirstSold() throws Exception
	{
		String command = "f";
		protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
		return protocol.messageDown;		
	}
	public byte[] ControlItemGetNextSold() throws Exception
	{
		String command = "n";
		protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
		return protocol.messageDown;		
	}
	public byte[] ControlItemGetFirstUnused() throws Exception
	{
		String command = "X";
		protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
		return protocol.messageDown;		
	}
	public byte[] ControlItemGetTechnicalInfo() throws Exception
	{
		String command = "I";
		protocol.FormMessage(CMD_INPUT_ARTICLE_DATA, command);
		return protocol.messageDown;		
	}
	public byte[] ControlSetGraphicalLogo(int numRow, String data) throws Exception
    {
        // Only rows above 95 and data longer than 108 characters are rejected; no lower row bound
        // is checked and the data content is not checked.
        if (numRow > 95 || data.length() > 108)
            throw new Exception("Unallowed row number, or data length exceeded allowed 108 characters.");
        // Example: row 3 and data "FF00" give "3,FF00".
        String temp = String.format((Locale) null, "%d,%s", numRow, data);
        protocol.FormMessage(CMD_INPUT_GRAPHIC_LOGO, temp);
        return protocol.messageDown;
    }
	
	public byte[] ControlOpenText() throws Exception
	{		   
		// Opening and closing a text block send their command with a null payload.
		protocol.FormMessage(CMD_INFO_OPEN, null);
		return protocol.messageDown;
	}
	
        public byte[] ControlCloseText() throws Exception
	{
		protocol.FormMessage(CMD_INFO_CLOSE, null);
		return protocol.messageDown;
	}
        
        public byte[] ControlPrintText(String text) throws Exception
	{		
		String textTemp = new String("");
		
		// Null or empty text returns a new empty array without calling FormMessage, so the caller
		// gets no message rather than the previous messageDown.
		if((text == null || text.isEmpty())){
			return textTemp.getBytes();
		}		
		else
		{
			// Text of up to 30 characters is sent whole; longer text is cut to its first 29
			// characters.
			if(text.length() > 30)
				textTemp = (String)text.subSequence(0, 29);
			else
				textTemp = text;
			protocol.FormMessage(CMD_TXT_PRINT, textTemp);
		}            	
		return protocol.messageDown;
	}
	
	public byte[] ControlOpenBill(String operaterCode, String operatorPassword, String crNumber) throws Exception{
		// Each value is checked for length and then for digits; the length checks skip null, but
		// StringUtils.containsOnly returns false for null, so a null argument still throws at the
		// digit check.
		if ((operaterCode != null) && (operaterCode.length() !=1) )
			throw new Exception("Kod operatera mora biti duzine 1 karakter");
		if(!StringUtils.containsOnly(operaterCode, "0123456789"))
			throw new Exception("Kod operatera mora da sadrzi samo numericke vrednosti(cele brojeve)");
		// The password must be 4 to 6 characters long, and the next check limits it to digits.
		if ((operatorPassword != null) &&  ((operatorPassword.length() < 4) || (operatorPassword.length() > 6)) )
			throw new Exception("Lozinka operatera mora biti duzine 4-6 karaktera");
		if(!StringUtils.containsOnly(operatorPassword, "0123456789"))
			throw new Exception("Lozinka operatera mora da sadrzi samo numericke vrednosti(cele brojeve)");
		// The register number may have up to 5 digits; an empty string passes both checks, since
		// containsOnly is true for "", and leaves nothing after the comma.
		if ((crNumber != null) && (crNumber.length() > 5))
			throw new Exception("Kod kase mora biti do 5 karaktera");
		if(!StringUtils.containsOnly(crNumber, "0123456789"))
			throw new Exception("kod kase mora da sadrzi samo numericke vrednosti(cele brojeve)");
		 
		// Payload layout is code;password,number, e.g. "3;1234,12".
		String dataTemp = operaterCode;
		dataTemp = dataTemp.concat(";");
		dataTemp = dataTemp.concat(operatorPassword);
		dataTemp = dataTemp.concat(",");
		dataTemp = dataTemp.concat(crNumber);
		protocol.FormMessage(CMD_FISCAL_OPEN, dataTemp);
		return protocol.messageDown;
	}
	public byte[] ControlCheckSum() throws Exception
	{
		// The checksum request sends the fixed payload "1".
		String temp = "1";
		protocol.FormMessage(CMD_CHEKCSUM, temp);
		return protocol.messageDown;
	}
	
	public byte[] ControlRegisterSellingsWithDisplay(char sign, int itemCode, BigDecimal quan) throws Exception{
		String temp = "";
        // The five formats keep the quantity to five digits by moving the decimal point. With sign
        // '+' and code 5, 2.5 gives "S+5*2.500", 12.345 gives "12.35" and 123.45 gives "123.5".
        // Through the literal 0, 1234 gives "01234", and 12345 gives "12345".
        String format1 = "S%c%d*%1.3f";
        String format2 = "S%c%d*%2.2f";
        String format3 = "S%c%d*%3.1f";
        String format4 = "S%c%d*0%4.0f";
        String format5 = "S%c%d*%5.0f";
        String format;
		// Ranges are checked on doubleValue(); any value below 10, including negatives, takes the
		// three-decimal format, and 100000 or more throws.
		if(quan.doubleValue() < 10 )
			format = format1;
		else if(quan.doubleValue() >= 10 && quan.doubleValue() < 100 )
			format = format2;
		else if(quan.doubleValue() >= 100 && quan.doubleValue() < 1000 )
			format = format3;
		else if(quan.doubleValue() >= 1000 && quan.doubleValue() < 10000 )
			format = format4;
		else if(quan.doubleValue() >= 10000 && quan.doubleValue() < 100000)
			format = format5;
		else
			throw new Exception();
		// Neither sign nor itemCode is checked; both go into the text as given.
		temp = String.format((Locale) null, format, sign, itemCode, quan);
        
        // The same text goes under CMD_BILL_AND_DISPLAY here and under CMD_BILL in
        // ControlRegisterSellingsWithoutDisplay, which builds it identically.
        protocol.FormMessage(CMD_BILL_AND_DISPLAY, temp);
        
        return protocol.messageDown;
	}
	
	public byte[] ControlPayRegister(char paymentMode, BigDecimal amount) throws Exception{		
		if((paymentMode != PAY_METHOD_CARD) && (paymentMode != PAY_METHOD_CASH) && (paymentMode != PAY_METHOD_CHECK)  )
			throw new Exception("Payment mode unknown");
		// %-8.2f left-justifies the amount in eight characters and trim() drops the padding
		// spaces, e.g. mode 'P' and 150 give "P+150.00".
		String temp = String.format((Locale) null, "%c+%-8.2f", paymentMode, amount).trim();
		protocol.FormMessage(CMD_PAYMENT_TOTAL, temp);
		return protocol.messageDown;
	}
	
	public byte[] ControlCloseBill() throws Exception{
		// Closing the bill sends its command with no payload.
		protocol.FormMessage(CMD_FISCAL_CLOSE, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlRegisterSellingsWithoutDisplay(char sign, int itemCode, BigDecimal quan) throws Exception {
		String temp = "";
        String format1 = "S%c%d*%1.3f";
        String format2 = "S%c%d*%2.2f";
        String format3 = "S%c%d*%3.1f";
        String format4 = "S%c%d*0%4.0f";
        String format5 = "S%c%d*%5.0f";
        String format;

		// Same quantity ranges and formats as ControlRegisterSellingsWithDisplay; only the
		// exception message and the command byte differ.
		if(quan.doubleValue() < 10 )
			format = format1;
		else if(quan.doubleValue() >= 10 && quan.doubleValue() < 100 )
			format = format2;
		else if(quan.doubleValue() >= 100 && quan.doubleValue() < 1000 )
			format = format3;
		else if(quan.doubleValue() >= 1000 && quan.doubleValue() < 10000 )
			format = format4;
		else if(quan.doubleValue() >= 10000 && quan.doubleValue() < 100000)
			format = format5;
		else
			throw new Exception("Quantity does not apply to any of these patterns : #####, ###.#, ##.##, #.###");
		temp = String.format((Locale) null, format, sign, itemCode, quan);
        
        protocol.FormMessage(CMD_BILL, temp);
        
        return protocol.messageDown;
	}
	
	public byte[] ControlCloseTheDay( char option, char mode1, char mode2 ) throws Exception
	{		
		// The three characters are joined without separators and none is checked, e.g. '0','1','2'
		// gives "012".
		String temp = String.format((Locale) null,"%c%c%c" , option, mode1, mode2);		
		protocol.FormMessage(CMD_REPORT_END_TAKE, temp);
		return protocol.messageDown;		
	}
	public byte[] ControlCloseTheDay( char option, char mode1 ) throws Exception
	{
		// Two characters, unchecked, sent back to back.
		String temp = String.format((Locale) null,"%c%c" , option, mode1);		
		protocol.FormMessage(CMD_REPORT_END_TAKE, temp);
		return protocol.messageDown;		
	}
	public byte[] ControlCloseTheDay( char option ) throws Exception
	{
		// Only '0', '1' or '2' pass; "A" is then appended after the option, so '0' gives "0A".
		if((option != CLOSURE_REPORT_X_EXTENDED) && (option != CLOSURE_REPORT_Z) && (option != CLOSURE_REPORT_X)  )
			throw new Exception("Option unknown, option can be: '0', '1' or '2'");
		String temp = String.format((Locale) null,"%c" , option);		
		protocol.FormMessage(CMD_REPORT_END_TAKE, temp + "A" );
		return protocol.messageDown;		
	}
	  
        public byte[] ControlInfoTaxRatesChanges() throws Exception {
            return null;
        }
        
        public byte[] ControlInfoOnFiscalMemory() throws Exception {
            return null;
        }
	
        
        public byte[] ControlInfoPeriodical(String startDate, String endDate) 
        		throws Exception{
        	
        	// Both strings must be exactly six characters; their content is not checked, and a
        	// null argument throws NullPointerException here.
        	if((startDate.length() != 6) || (endDate.length() != 6) )
        		throw new Exception();
        	
        	// The two strings are joined by a single comma with no other change.
        	String command = String.format((Locale) null, "%s,%s" , startDate, endDate);
        	protocol.FormMessage(CMD_REPORT_PERIODICAL, command);
        	return protocol.messageDown;
        }
	
	public byte[] ControlInfoOnOperater() throws Exception{
		protocol.FormMessage(CMD_REPORT_ON_OPERATORS, null);
		return protocol.messageDown;		
	}
	
	public byte[] ControlInfoOnItem(int option) throws Exception
	{
		String command = "";
		
		// Only 0 and 1 are accepted, sent as that single digit.
		if(option > 1 || option < 0)
			throw new Exception();
		command = String.format((Locale) null, "%d", option);
		
		protocol.FormMessage(CMD_REPORT_ON_ARTICLE, command);
		return protocol.messageDown;
	}
        
	public byte[] ControlDisplayFullControl() throws Exception
	{
		return null;
	}
	
	public byte[] ControlGetDateTime() throws Exception{
		// Parameterless queries like this one pass a null payload; the status, transaction and
		// diagnose requests below send a fixed letter or digit instead.
		protocol.FormMessage(CMD_TIME_GET, null);		
		return protocol.messageDown;
	}
	public byte[] ControlGetLastBillInfo() throws Exception{
		protocol.FormMessage(CMD_REPORT_LAST_DAILY, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlGetDayTrafficInfo() throws Exception{
		protocol.FormMessage(CMD_REPORT_PAYMENTS_DAILY, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlGetDayTrafficInfoOnP() throws Exception{
		protocol.FormMessage(CMD_REPORT_PAYMENTS_DAILY_D, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlGetFiscalMemorySpaceLeft() throws Exception{
		protocol.FormMessage(CMD_REPORT_MEMORY_FREE, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlGetStatusDeviceRegisterWait() throws Exception {
		// The "W" and "X" selectors are the only difference between the two status requests.
		protocol.FormMessage(CMD_REPORT_STATUS, "W");
		return protocol.messageDown;
	}	
	
        public byte[] ControlGetStatusDeviceRegister() throws Exception
	{
		protocol.FormMessage(CMD_REPORT_STATUS, "X");
		return protocol.messageDown;
	}	
	public byte[] ControlGetFiscalTransactionStatus() throws Exception
	{
		protocol.FormMessage(CMD_REPORT_FISCAL_TRANSACT, new String("T") );
		return protocol.messageDown;
	}
	public byte[] ControlGetDiagnose() throws Exception
	{
		protocol.FormMessage(CMD_REPORT_DIAGNOSE_DATA, "1");
		return protocol.messageDown;
	}
	public byte[] ControlGetTaxRates() throws Exception
	{
		protocol.FormMessage(CMD_REPORT_TAX_RATES, null);
		return protocol.messageDown;
	}
	public byte[] ControlGetPIB() throws Exception
	{
		protocol.FormMessage(CMD_REPORT_PIB, null);
		return protocol.messageDown;
	}
	public byte[] ControlGetCurrentBillInfo() throws Exception
	{		 
		protocol.FormMessage(CMD_REPORT_CURR_FISCAL_BILL, null);	

		return protocol.messageDown;
	}
	public byte[] ControlGetAmountInfoP() throws Exception
	{
		protocol.FormMessage(CMD_ADDITIONAL_INFO_ON_DATE, null);
		return protocol.messageDown;
	}
	
	
	public byte[] ControlGetOperaterInfo(int operaterId) throws Exception
	{
		// Operator ids 1 to 8 only, sent as the decimal number.
		if(operaterId < 1 || operaterId > 8)
			throw new Exception("Operater Id range: 1 - 8");
		
		String temp = String.format((Locale) null, "%d", operaterId);
		protocol.FormMessage(CMD_REPORT_ON_OPERATOR, temp);
		return protocol.messageDown;
	}
        
        public byte[] ControlGetNumberOnLastPrintedDocument() throws Exception{
		protocol.FormMessage(CMD_REPORT_LAST_BILS_NR,null);
		return protocol.messageDown;
        }
        
	public byte[] ControlGetDailyInfo(int closure, char type) throws Exception{
		String temp = "";
		
		// E.g. closure 15 and type '0' give "15,0"; neither value is range-checked.
		temp = String.format((Locale) null, "%d,%c", closure, type);		
		protocol.FormMessage(CMD_REPORT_ON_DAILY_FISCAL, temp);
		return protocol.messageDown;
	}
	
	public byte[] ControlGetDailyPeriodInfo (int closure1, char type, int closure2) throws Exception{
		String temp = "";
		
		// E.g. closures 10 and 20 with type '1' give "10,1,20"; the type sits between the two
		// closure numbers.
		temp = String.format((Locale) null, "%d,%c,%d", closure1, type, closure2);		
		protocol.FormMessage(CMD_REPORT_ON_DAILY_FISCAL, temp);
		 
		return protocol.messageDown;
	}
        
        public byte[] ControlGetFiscalMemoryDump(int startAddress, int count) throws Exception{

            String temp = "";
            // Start must be non-negative, start plus count at most 131071 and count at most 64;
            // count itself has no lower bound.
            if ( (startAddress < 0 ) || (startAddress + count > 131071) || (count > 64))
                throw new Exception("Memory range error, range: 0x00000 - 0x1FFFF");
            
            // The start is written in lowercase hexadecimal and the count in decimal, e.g. start
            // 4096 and count 16 give "1000,16".
            temp = String.format((Locale) null, "%x,%d", startAddress, count);
            protocol.FormMessage(CMD_REPORT_FISCAL_MEM_BLOCK, temp);
            return protocol.messageDown;
            
        }
        
	public byte[] ControlGetInfoOnSellingsFromOperatngMemory(int reg) throws Exception{
		String temp;
		
		// Values above 3 throw; otherwise the register number is sent as its decimal value.
		if(reg > 3)
			throw new Exception("There are four registers, reg range: 0 - 3");
		else
			temp = String.format((Locale) null, "%d", reg);
		protocol.FormMessage(CMD_REPORT_OPER_MEM_BILLS, temp);
		return protocol.messageDown;
	}
	
	/**
	 * Only 1 to 98 rows are accepted, e.g. 5 rows on ROLL_BOTH gives "5,3". Outside that range
	 * nothing is formed and an exception is thrown.
	 */
	public byte[] ControlRollDownPaper(int numRows, int whichRoll) throws Exception
	{
		if(numRows < 99 && numRows > 0)
		{
			String message = String.valueOf(numRows);
			message = message.concat(",");
			// whichRoll is not checked and is written as its decimal value.
			message = message.concat(String.valueOf(whichRoll));
			protocol.FormMessage(CMD_PAPER_ROLL, message);
		}
		else
			throw new Exception("Row number range: 1 - 98");
		return protocol.messageDown;
	}
	
	public byte[] ControlPaperCut() throws Exception
	{
		protocol.FormMessage(CMD_PAPER_CUT, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlDisplayErase() throws Exception
	{
		protocol.FormMessage(CMD_DISPLAY_CLEAR, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlDisplayMessageUpper(String upperRow) throws Exception
	{
		// An empty row skips FormMessage, so the returned array is whatever messageDown already
		// held; a null row throws NullPointerException.
		if(!upperRow.isEmpty())
		{
			// Rows shorter than 20 characters go out as they are; rows of 20 or more are cut to
			// exactly 20.
			if(upperRow.length() < 20)
				protocol.FormMessage(CMD_DISPLAY_UPPER_ROW, upperRow);
			else
			{
				upperRow = upperRow.substring(0,20);
				protocol.FormMessage(CMD_DISPLAY_UPPER_ROW, upperRow);
			}
		}
		return protocol.messageDown;
	}
	
	public byte[] ControlDisplayMessageLower(String lowerRow) throws Exception
	{
		// Same rules as the upper row: an empty row forms nothing, and length is capped at 20.
		if(!lowerRow.isEmpty())
		{
			if(lowerRow.length() < 20)
				protocol.FormMessage(CMD_DISPLAY_LOWER_ROW, lowerRow);
			else
			{
				lowerRow = lowerRow.substring(0,20);
				protocol.FormMessage(CMD_DISPLAY_LOWER_ROW, lowerRow);
			}
		}
		return protocol.messageDown;
	}
	
	public byte[] ControlDisplayDateAndTime() throws Exception
	{
		protocol.FormMessage(CMD_DISPLAY_TIME_DATE, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlMoneyRaise(BigDecimal amount) throws Exception
	{
		String temp = "";
		String format1 = "%5.2f";
        
        // Both bounds are checked on doubleValue() and are inclusive.
        if(amount.doubleValue() > 99999.99 || amount.doubleValue() < -99999.99 )
        	throw new Exception("Not allowed amount, range is -99999.99 to 99999.99");
        else
            temp = String.format((Locale) null, format1, amount);
		
		protocol.FormMessage(CMD_RAISE_MONEY, temp);
		return protocol.messageDown;
	}
	
	public byte[] ControlPrintDiagnose() throws Exception
	{
		protocol.FormMessage(CMD_REPORT_DIAGNOSE, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlBeep() throws Exception{
		protocol.FormMessage(CMD_BEEP, null);
		return protocol.messageDown;
	}
	
	public byte[] ControlFiscalMemoryTest(boolean writeTest) throws Exception
	{
		// Without the write test the command carries no payload; with it the payload is "T".
		if(writeTest == false)			
			protocol.FormMessage(CMD_REPORT_MEMORY_TEST, null);
		else
			protocol.FormMessage(CMD_REPORT_MEMORY_TEST, "T");
		return protocol.messageDown;
	}
        
        public byte[] ControlOpenCashDrawer() throws Exception
	{
		protocol.FormMessage(CMD_OPEN_CASH_REGISTER, null);
		return protocol.messageDown;
	}
        
    private String formatQuantity(double quantity){
        BigDecimal bdQuantity = new BigDecimal(String.valueOf(quantity));
        
        int decimalPlaces = getNumberOfDecimalPlaces(bdQuantity);

		String pattern = "#####";
        switch (decimalPlaces) {
            case 3:
                if (quantity < 10) pattern = "     #";
                else if (quantity >= 10 && quantity < 100) pattern = "#.###";
            break;
            case 2:
                if (quantity < 10) pattern = " #.##";
                else if (quantity >= 10 && quantity < 100) pattern = "##.##";
            break;
            case 1:
                if (quantity < 10) pattern = "  #.#";
                else if (quantity >= 10 && quantity < 100) pattern = " ##.#";
                else if (quantity >= 100 && quantity < 1000) pattern = "###.#";
            break;
            case 0:
                if (quantity < 10) pattern = "     #";
                else if (quantity >= 10 && quantity < 100) pattern = "    ##";
                else if (quantity >= 100 && quantity < 1000) pattern = "   ###";
                else if (quantity >= 1000 && quantity < 10000) pattern = " ####";
                else if (quantity >= 10000) pattern = "#####";
            break;
        }
        
        NumberFormat formatter = new DecimalFormat(pattern);
        return formatter.format(quantity);
    }
    private String formatPrice(float price){
        NumberFormat formatter = new DecimalFormat("######.##");
        String s = formatter.format(price);
        s = s.replace(",",".");
        return s;
    }
    
    /**
     * Counts digits after the decimal point once trailing zeros are dropped: 2.500 becomes "2.5"
     * and gives 1, while 1200 becomes "1200" through toPlainString and gives 0.
     */
    public static int getNumberOfDecimalPlaces(BigDecimal bigDecimal) {
        String string = bigDecimal.stripTrailingZeros().toPlainString();
        int index = string.indexOf(".");
        return index < 0 ? 0 : string.length() - index - 1;
    }
}
