/* Stand-in for the host program's rs.evvinor.core.format.BDConverter (the host ERP is not part of this repository). */
package rs.evvinor.core.format;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.ParseException;

/** double to BigDecimal with the scale of each kind of value, rounded half up. */
public final class BDConverter {
	private BDConverter() {
	}

	private static BigDecimal scaled(double value, int scale) {
		return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_UP);
	}

	public static BigDecimal getIznos(double value) {
		return scaled(value, 2);
	}

	public static BigDecimal getIznos(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP);
	}

	public static BigDecimal getProdCena(double value) {
		return scaled(value, 2);
	}

	public static BigDecimal getKolicina(double value) {
		return scaled(value, 3);
	}

	/** A discount percent as a factor: 12.5 gives 0.125. */
	public static BigDecimal getProcRabata100(double percent) {
		return BigDecimal.valueOf(percent).divide(BigDecimal.valueOf(100));
	}

	/** Parses text written with the given format. */
	public static BigDecimal getBigDecimal(String text, DecimalFormat format) {
		DecimalFormat f = (DecimalFormat) format.clone();
		f.setParseBigDecimal(true);
		try {
			return (BigDecimal) f.parse(text.trim());
		} catch (ParseException e) {
			throw new NumberFormatException(text);
		}
	}
}
