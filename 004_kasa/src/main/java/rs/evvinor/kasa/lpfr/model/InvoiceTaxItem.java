package rs.evvinor.kasa.lpfr.model;

import java.math.BigDecimal;

/**
 * Tax amount of one tax label in the L-PFR's answer to an invoice.
 */
public class InvoiceTaxItem {

	/**
	 * Only the amount is kept; other keys of each tax item are not mapped.
	 */
	private BigDecimal amount;

	public BigDecimal getAmount() {
		return amount;
	}
}
