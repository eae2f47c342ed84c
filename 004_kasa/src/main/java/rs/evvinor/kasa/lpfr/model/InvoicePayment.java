package rs.evvinor.kasa.lpfr.model;

import java.math.BigDecimal;

/**
 * One payment of an invoice request: amount and payment type (Cash, Card, Check, WireTransfer,
 * Voucher, MobileMoney, Other).
 */
public class InvoicePayment {

	private BigDecimal amount;
	/**
	 * paymentType is sent as given; nothing here checks it against the listed types.
	 */
	private String paymentType;

	/**
	 * Empty constructor for the JSON mapper and for filling by setters.
	 */
	public InvoicePayment() {
	}

	public InvoicePayment(BigDecimal amount, String paymentType) {
		this.amount = amount;
		this.paymentType = paymentType;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public void setPaymentType(String paymentType) {
		this.paymentType = paymentType;
	}
}
