/*
 * Maps one-byte command codes to readable names, so that a frame or a bare command byte can be
 * labelled. Null stands for any code not in the table. The table is static and filled once when
 * the class loads, and both lookups only read it.
 */
package rs.evvinor.kasa.cashregister;

import java.util.HashMap;

import rs.evvinor.kasa.roundLogger.LogHelper.LogHelper;

public class Fp550CommandHelper extends LogHelper {
	
	/**
	 * Keys are boxed Byte values, so a lookup with a byte autoboxes to an equal key. Every listed
	 * code lies in 0x21–0x75, where the (byte) cast keeps the value unchanged.
	 */
	public static HashMap<Byte, String> codes = new HashMap<Byte, String>();
	static {
		codes.put((byte)0x21, "CMD_DISPLAY_CLEAR");
		codes.put((byte)0x23, "CMD_DISPLAY_LOWER_ROW");
		codes.put((byte)0x26, "CMD_INFO_OPEN");
		codes.put((byte)0x27, "CMD_INFO_CLOSE");
		codes.put((byte)0x2A, "CMD_TXT_PRINT");
		codes.put((byte)0x2B, "CMD_HEADER_FOOTER_PRINT");
		codes.put((byte)0x2C, "CMD_PAPER_ROLL");
		codes.put((byte)0x2D, "CMD_PAPER_CUT");
		codes.put((byte)0x2F, "CMD_DISPLAY_UPPER_ROW");
		codes.put((byte)0x30, "CMD_FISCAL_OPEN");
		codes.put((byte)0x32, "CMD_TAX_RATES");
		codes.put((byte)0x33, "CMD_CHEKCSUM");
		codes.put((byte)0x34, "CMD_BILL_AND_DISPLAY");
		codes.put((byte)0x35, "CMD_PAYMENT_TOTAL");
		codes.put((byte)0x38, "CMD_FISCAL_CLOSE");
		codes.put((byte)0x3A, "CMD_BILL");
		codes.put((byte)0x3E, "CMD_TIME_GET");
		codes.put((byte)0x3F, "CMD_DISPLAY_TIME_DATE");
		codes.put((byte)0x40, "CMD_REPORT_LAST_DAILY");
		codes.put((byte)0x41, "CMD_REPORT_PAYMENTS_DAILY");
		codes.put((byte)0x43, "CMD_REPORT_PAYMENTS_DAILY_D");
		codes.put((byte)0x44, "CMD_REPORT_MEMORY_FREE");
		codes.put((byte)0x45, "CMD_REPORT_END_TAKE");
		codes.put((byte)0x46, "CMD_RAISE_MONEY");
		codes.put((byte)0x47, "CMD_REPORT_DIAGNOSE");
		codes.put((byte)0x48, "CMD_FISCALIZE");
		codes.put((byte)0x49, "CMD_REPORT_ON_MEMORY");
		codes.put((byte)0x4A, "CMD_REPORT_STATUS");
		codes.put((byte)0x4C, "CMD_REPORT_FISCAL_TRANSACT");
		codes.put((byte)0x4F, "CMD_REPORT_PERIODICAL");
		codes.put((byte)0x50, "CMD_BEEP");
		codes.put((byte)0x53, "CMD_INPUT_FRACT_TAX_RATES");
		codes.put((byte)0x59, "CMD_REPORT_MEMORY_TEST");
		codes.put((byte)0x5A, "CMD_REPORT_DIAGNOSE_DATA");
		codes.put((byte)0x5B, "CMD_INPUT_IBFM_AND_COUNTRY");
		codes.put((byte)0x5C, "CMD_INPUT_FABRICATING_NUMBER");
		codes.put((byte)0x61, "CMD_REPORT_TAX_RATES");
		codes.put((byte)0x62, "CMD_INPUT_TAX_ID");
		codes.put((byte)0x63, "CMD_REPORT_PIB");
		codes.put((byte)0x64, "CMD_DISPLAY_TEXT");
		codes.put((byte)0x65, "CMD_INPUT_OPERATOR_PASSWORD");
		codes.put((byte)0x66, "CMD_INPUT_OPERATOR_NAME");
		codes.put((byte)0x67, "CMD_REPORT_CURR_FISCAL_BILL");
		codes.put((byte)0x68, "CMD_OPERATOR_CLEAR");
		codes.put((byte)0x69, "CMD_REPORT_ON_OPERATORS");
		codes.put((byte)0x6A, "CMD_OPEN_CASH_REGISTER");
		codes.put((byte)0x6B, "CMD_INPUT_ARTICLE_DATA");
		codes.put((byte)0x6E, "CMD_ADDITIONAL_INFO_ON_DATE");
		codes.put((byte)0x6F, "CMD_REPORT_ON_ARTICLE");
		codes.put((byte)0x70, "CMD_REPORT_ON_OPERATOR");
		codes.put((byte)0x71, "CMD_REPORT_LAST_BILS_NR");
		codes.put((byte)0x72, "CMD_REPORT_ON_DAILY_FISCAL");
		codes.put((byte)0x73, "CMD_INPUT_GRAPHIC_LOGO");
		codes.put((byte)0x74, "CMD_REPORT_FISCAL_MEM_BLOCK");
		codes.put((byte)0x75, "CMD_REPORT_OPER_MEM_BILLS");
	}

	@Override
	public String getHelp(byte[] data) {
		String temp = null;
		try {
			// The command sits at index 3 of a frame, after the preamble, length and sequence
			// bytes, which is where FP550Protocol writes it. For example, a frame whose fourth
			// byte is 0x38 yields "CMD_FISCAL_CLOSE".
			temp = this.codes.get(data[3]);
		} catch (Exception e) {
			// A null array, or one shorter than four bytes, throws here, and the caller gets null
			// just as for an unlisted code.
			return null;
		}
		return temp;
	}

	
	/**
	 * Does the same lookup for a bare command byte; 0x22 is absent from the table and returns
	 * null.
	 */
	public String getHelp(byte data) {
		String temp = null;
		try {
			temp = this.codes.get(data);
		} catch (Exception e) {
			return null;
		}
		return temp;
	}
}
