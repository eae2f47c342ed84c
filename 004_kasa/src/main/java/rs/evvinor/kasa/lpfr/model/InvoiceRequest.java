/*
 * Holds one invoice request as the caller fills it through setters, and Gson turns the fields into
 * the JSON that is sent. Nothing is checked or defaulted here, so any field that is not set stays
 * null. JournalOptions builds the journal text piece by piece through appendMessage and holds the
 * advance that a final invoice closes, with its tax.
 */
package rs.evvinor.kasa.lpfr.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * Body of POST /agent/v3/invoices (Gson: field names are the JSON keys). journalOptions carries
 * the text printed after the lines and the advance already paid.
 */
public class InvoiceRequest {

	private String dateAndTimeOfIssue;
	private String cashier;
	private String buyerId;
	private String buyerCostCenterId;
	private String invoiceType;
	private String transactionType;
	/**
	 * The list object itself is kept, and getPayment returns that same object, so payments added
	 * through the getter change this request.
	 */
	private List<InvoicePayment> payment;
	private String invoiceNumber;
	private String referentDocumentNumber;
	private String referentDocumentDT;
	private List<InvoiceItem> items;
	private JournalOptions journalOptions;

	public String getInvoiceType() {
		return invoiceType;
	}

	public void setInvoiceType(String invoiceType) {
		this.invoiceType = invoiceType;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public String getCashier() {
		return cashier;
	}

	public void setCashier(String cashier) {
		this.cashier = cashier;
	}

	public List<InvoicePayment> getPayment() {
		return payment;
	}

	public void setPayment(List<InvoicePayment> payment) {
		this.payment = payment;
	}

	/**
	 * Returns null until setJournalOptions is called, so a caller that wants to append text must
	 * set an instance first.
	 */
	public JournalOptions getJournalOptions() {
		return journalOptions;
	}

	public void setJournalOptions(JournalOptions journalOptions) {
		this.journalOptions = journalOptions;
	}

	public void setDateAndTimeOfIssue(String dateAndTimeOfIssue) {
		this.dateAndTimeOfIssue = dateAndTimeOfIssue;
	}

	public void setBuyerId(String buyerId) {
		this.buyerId = buyerId;
	}

	public void setBuyerCostCenterId(String buyerCostCenterId) {
		this.buyerCostCenterId = buyerCostCenterId;
	}

	public void setInvoiceNumber(String invoiceNumber) {
		this.invoiceNumber = invoiceNumber;
	}

	public void setReferentDocumentNumber(String referentDocumentNumber) {
		this.referentDocumentNumber = referentDocumentNumber;
	}

	public void setReferentDocumentDT(String referentDocumentDT) {
		this.referentDocumentDT = referentDocumentDT;
	}

	public void setItems(List<InvoiceItem> items) {
		this.items = items;
	}

	/**
	 * Journal text (message) printed under the receipt lines, and the advance with its tax that a
	 * final invoice closes.
	 */
	public static class JournalOptions {

		private String message;
		private BigDecimal advance;
		private BigDecimal advanceTax;

		public JournalOptions() {
		}

		public JournalOptions(String message) {
			this.message = message;
		}

		/**
		 * Adds the text at the end with no separator, so any line break must be part of the text.
		 * Null or empty text leaves the message unchanged. For example, message "A" followed by
		 * appendMessage("B") gives "AB".
		 */
		public void appendMessage(String text) {
			if (text == null || text.isEmpty()) {
				return;
			}
			// A null message is replaced rather than joined, because string concatenation would
			// give "null" followed by the text.
			message = (message == null) ? text : message + text;
		}

		public BigDecimal getAdvance() {
			return advance;
		}

		public void setAdvance(BigDecimal advance) {
			this.advance = advance;
		}

		public void setAdvanceTax(BigDecimal advanceTax) {
			this.advanceTax = advanceTax;
		}
	}
}
