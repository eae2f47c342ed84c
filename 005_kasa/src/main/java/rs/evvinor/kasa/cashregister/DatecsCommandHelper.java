/*
 * Maps single command bytes to readable command names so that logged frames can be labelled. A
 * static table is filled once when the class loads and shared by all instances. The lookups either
 * read the command byte at index 3 of a whole frame or take the byte directly. Both return null
 * when nothing matches.
 */
package rs.evvinor.kasa.cashregister;

import java.util.HashMap;

import rs.evvinor.kasa.roundLogger.LogHelper.LogHelper;

public class DatecsCommandHelper extends LogHelper {
	/**
	 * Shared by all instances and filled only by the static block below; each key is a Byte, so
	 * lookups must pass a byte or Byte.
	 */
	public static HashMap<Byte, String>codes;
	
	static{
		// Each key needs the (byte) cast because a bare int literal cannot autobox to Byte. All
		// codes lie between 0x21 and 0x75, so none turns negative when cast.
		codes = new HashMap<Byte, String>();
		codes.put((byte)0x21,	"CMD_DISPLAY_CLEAR");
		codes.put((byte)0x23,	"CMD_DISPLAY_LOWER_ROW");
		codes.put((byte) 0x26,"CMD_INFO_OPEN");
		codes.put((byte) 0x27,"CMD_INFO_CLOSE");
		
		codes.put((byte) 0x2a,	"CMD_TXT_PRINT");
		codes.put((byte) 0x2b,	"CMD_HEADER_FOOTER_PRINT");
		codes.put((byte) 0x2c,	"CMD_PAPER_ROLL");
		codes.put((byte) 0x2d,	"CMD_PAPER_CUT");
		
		codes.put((byte) 0x2f,	"CMD_DISPLAY_UPPER_ROW");
		codes.put((byte) 0x30,	"CMD_FISCAL_OPEN");
		codes.put((byte) 0x32,	"CMD_TAX_RATES");
		
		codes.put((byte)0x33,"CMD_CHEKCSUM");
		codes.put((byte) 0x34,	"CMD_BILL_AND_DISPLAY");
		codes.put((byte) 0x35,	"CMD_PAYMENT_TOTAL");
		
		codes.put((byte)0x38,"CMD_FISCAL_CLOSE");
		codes.put((byte) 0x3a,	"CMD_BILL");
		codes.put((byte) 0x3e,	"CMD_TIME_GET");
		codes.put((byte) 0x3f,	"CMD_DISPLAY_TIME_DATE");
		
		codes.put((byte) 0x40,	"CMD_REPORT_LAST_DAILY");
		codes.put((byte) 0x41,	"CMD_REPORT_PAYMENTS_DAILY");
		codes.put((byte) 0x43,	"CMD_REPORT_PAYMENTS_DAILY_D");
		codes.put((byte) 0x44,	"CMD_REPORT_MEMORY_FREE");
		codes.put((byte) 0x45,	"CMD_REPORT_END_TAKE");
		codes.put((byte) 0x46,	"CMD_RAISE_MONEY");
		codes.put((byte) 0x47,	"CMD_REPORT_DIAGNOSE");
		codes.put((byte) 0x48,	"CMD_FISCALIZE");
		codes.put((byte) 0x49,	"CMD_REPORT_ON_MEMORY");
		
		codes.put((byte)0x4a,"CMD_REPORT_STATUS");
		
		codes.put((byte) 0x4c,	"CMD_REPORT_FISCAL_TRANSACT");
		codes.put((byte) 0x4f,	"CMD_REPORT_PERIODICAL");
		codes.put((byte) 0x50,	"CMD_BEEP");
		codes.put((byte) 0x53,	"CMD_INPUT_FRACT_TAX_RATES");
		codes.put((byte) 0x59,	"CMD_REPORT_MEMORY_TEST");
		
		codes.put((byte)0x5a,	"CMD_REPORT_DIAGNOSE_DATA");
		
		codes.put((byte) 0x5b,	"CMD_INPUT_IBFM_AND_COUNTRY");
		codes.put((byte) 0x5c,	"CMD_INPUT_FABRICATING_NUMBER");
		codes.put((byte) 0x61,	"CMD_REPORT_TAX_RATES");
		codes.put((byte) 0x62,	"CMD_INPUT_TAX_ID");
		
		codes.put((byte)0x63,"CMD_REPORT_PIB");
		codes.put((byte)0x64,"CMD_DISPLAY_TEXT");
		codes.put((byte)0x65,"CMD_INPUT_OPERATOR_PASSWORD");
		
		codes.put((byte) 0x66,"CMD_INPUT_OPERATOR_NAME");
		codes.put((byte) 0x67,	"CMD_REPORT_CURR_FISCAL_BILL");
		codes.put((byte) 0x68,	"CMD_OPERATOR_CLEAR");
		codes.put((byte) 0x69,	"CMD_REPORT_ON_OPERATORS");
		codes.put((byte) 0x6a,	"CMD_OPEN_CASH_REGISTER");
		codes.put((byte) 0x6b,	"CMD_INPUT_ARTICLE_DATA");	
		codes.put((byte)0x6e,"CMD_ADDITIONAL_INFO_ON_DATE");	
		codes.put((byte)0x6f,"CMD_REPORT_ON_ARTICLE");
		codes.put((byte)0x70,"CMD_REPORT_ON_OPERATOR");
		codes.put((byte)0x71,"CMD_REPORT_LAST_BILS_NR");
		codes.put((byte)0x72,	"CMD_REPORT_ON_DAILY_FISCAL");	
		
		codes.put((byte) 0x73,	"CMD_INPUT_GRAPHIC_LOGO");
		codes.put((byte)0x74,	"CMD_REPORT_FISCAL_MEM_BLOCK");
		
		codes.put((byte)0x75,	"CMD_REPORT_OPER_MEM_BILLS");
	}
	
	public DatecsCommandHelper(){
		super();
	}

	/**
	 * Overrides LogHelper's getHelp(byte[]) to name the command byte of a frame.
	 */
	@Override
	public String getHelp(byte[] data) {
		String temp=null;
		try{
		// The command byte is read at index 3. For example, a frame whose fourth byte is 0x2a
		// returns "CMD_TXT_PRINT". A null frame or one shorter than four bytes throws inside the
		// try and yields null.
		temp = codes.get(data[3]);
		return temp;
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * The byte autoboxes to Byte, which compares by value, so (byte)0x30 gives "CMD_FISCAL_OPEN".
	 * Unknown codes return null.
	 */
	public String getHelp(byte data) {
		String temp=null;
		try{
		temp = codes.get(data);
		return temp;
		}catch(Exception e){
			return null;
		}
	}

	

}
