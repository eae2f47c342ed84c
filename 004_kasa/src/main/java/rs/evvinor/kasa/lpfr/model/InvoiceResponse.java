package rs.evvinor.kasa.lpfr.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * The L-PFR's answer to an invoice: the fiscal number, the signing time, the total and its taxes.
 */
public class InvoiceResponse {

	/**
	 * Getters only: the JSON mapper fills the fields from the answer's keys of the same names.
	 */
	private String invoiceNumber;
	/**
	 * Kept as the L-PFR's text; it is not parsed here.
	 */
	private String sdcDateTime;
	private BigDecimal totalAmount;
	private List<InvoiceTaxItem> taxItems;

	public String getInvoiceNumber() {
		return invoiceNumber;
	}

	public String getSdcDateTime() {
		return sdcDateTime;
	}

	public BigDecimal getTotalAmount() {
		return totalAmount;
	}

	public List<InvoiceTaxItem> getTaxItems() {
		return taxItems;
	}
}
