/* Stand-in for the host program's rs.evvinor.core.format.PzFormatFactory (the host ERP is not part of this repository). */
package rs.evvinor.core.format;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/** Fresh number and date formats of the host (amounts and prices 2 decimals, quantities 3). */
public final class PzFormatFactory {
	private PzFormatFactory() {
	}

	public static DecimalFormat createDecimalFormat(String pattern) {
		return new DecimalFormat(pattern);
	}

	public static DecimalFormat getIznosFormat() {
		return createDecimalFormat("#,##0.00");
	}

	public static DecimalFormat getProdCenaFormat() {
		return createDecimalFormat("#,##0.00");
	}

	public static DecimalFormat getKolicinaFormat() {
		return createDecimalFormat("#,##0.000");
	}

	public static DecimalFormat getProcRabataFormat() {
		return createDecimalFormat("#0.00");
	}

	public static DateFormat getDateFormat() {
		return new SimpleDateFormat("dd.MM.yyyy");
	}
}
