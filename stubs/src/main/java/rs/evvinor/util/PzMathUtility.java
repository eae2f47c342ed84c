/* Stand-in for the host program's rs.evvinor.util.PzMathUtility (the host ERP is not part of this repository). */
package rs.evvinor.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/** Money arithmetic of the host. */
public final class PzMathUtility {
	private PzMathUtility() {
	}

	/** Rounds to 2 decimals, half up. */
	public static BigDecimal round(BigDecimal value) {
		return value.setScale(2, RoundingMode.HALF_UP);
	}
}
