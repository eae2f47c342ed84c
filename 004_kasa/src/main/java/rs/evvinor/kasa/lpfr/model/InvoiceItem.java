package rs.evvinor.kasa.lpfr.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * One line of an invoice request; labels are the L-PFR tax labels of the line.
 */
public class InvoiceItem {

	/**
	 * Setters only: the JSON mapper reads the fields, so their names are the request's keys.
	 */
	private String gtin;
	private String name;
	private BigDecimal quantity;
	private BigDecimal unitPrice;
	private List<String> labels;
	/**
	 * totalAmount is sent as set; it is not computed here from quantity and unitPrice.
	 */
	private BigDecimal totalAmount;

	public void setGtin(String gtin) {
		this.gtin = gtin;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
	}

	public void setUnitPrice(BigDecimal unitPrice) {
		this.unitPrice = unitPrice;
	}

	public void setLabels(List<String> labels) {
		this.labels = labels;
	}

	public void setTotalAmount(BigDecimal totalAmount) {
		this.totalAmount = totalAmount;
	}
}
