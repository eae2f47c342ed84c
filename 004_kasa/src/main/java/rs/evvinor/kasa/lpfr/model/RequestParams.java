/*
 * Read-only bundle of the fields for an invoice request, assembled only through the nested Builder
 * obtained from getBuilder(). Callers chain the with...() methods, optionally seed them from an
 * earlier object via withParams(), then call build(). build() filters the payment list before the
 * private constructor copies every builder field into the new object, which offers getters only.
 */
package rs.evvinor.kasa.lpfr.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RequestParams
{
	private String dateAndTimeOfIssue;
	private String buyerId;
	private String buyerCostCenterId;
	private String invoiceType;
	private String transactionType;
	private String referentDocumentNumber;
	private String referentDocumentDT;
	
	private BigDecimal advance;
	private BigDecimal advanceTax;
	private Date validTo;
	private boolean copyWithSignature;
	
	private String message;
	private List<InvoicePayment> payment;

	private RequestParams(Builder builder)
	{
		this.buyerCostCenterId = builder.buyerCostCenterId;
		this.buyerId = builder.buyerId;
		this.dateAndTimeOfIssue = builder.dateAndTimeOfIssue;
		this.invoiceType = builder.invoiceType;
		this.transactionType = builder.transactionType;
		this.payment = builder.payment;
		this.advance = builder.advance;
		this.advanceTax = builder.advanceTax;
		this.validTo = builder.validTo;
		this.copyWithSignature = builder.copyWithSignature;
		this.message = builder.message;
		this.referentDocumentDT = builder.referentDocumentDT;
		this.referentDocumentNumber = builder.referentDocumentNumber;
	}

	public String getDateAndTimeOfIssue()
	{
		return dateAndTimeOfIssue;
	}

	public String getBuyerId()
	{
		return buyerId;
	}

	public String getBuyerCostCenterId()
	{
		return buyerCostCenterId;
	}

	public String getInvoiceType()
	{
		return invoiceType;
	}

	public String getTransactionType()
	{
		return transactionType;
	}

	public String getReferentDocumentNumber()
	{
		return referentDocumentNumber;
	}

	public String getReferentDocumentDT()
	{
		return referentDocumentDT;
	}

	/**
	 * Returns the list the builder produced in build(), which is never empty: at least the zero
	 * fallback entry is present.
	 */
	public List<InvoicePayment> getPayment()
	{
		return payment;
	}

	public BigDecimal getAdvance()
	{
		return advance;
	}

	public BigDecimal getAdvanceTax()
	{
		return advanceTax;
	}

	public Date getValidTo()
	{
		return validTo;
	}

	public boolean isCopyWithSignature()
	{
		return copyWithSignature;
	}

	public String getMessage()
	{
		return message;
	}
	
	public static Builder getBuilder()
	{
		return new Builder();
	}

	public static class Builder
	{
		private String dateAndTimeOfIssue;
		private String buyerId;
		private String buyerCostCenterId;
		private String invoiceType;
		private String transactionType;
		private String referentDocumentNumber;
		private String referentDocumentDT;
		
		private BigDecimal advance;
		private BigDecimal advanceTax;
		private Date validTo;
		private boolean copyWithSignature;
		/**
		 * Starts empty so withMessage() can append without a null check; each call adds one line.
		 */
		private String message = "";
		
		/**
		 * Collects payments in call order; build() replaces it with the filtered list.
		 */
		private List<InvoicePayment> payment = new ArrayList<>();

		/**
		 * Private, so instances come only from RequestParams.getBuilder().
		 */
		private Builder()
		{
		}

		public Builder withDateAndTimeOfIssue(String time)
		{
			this.dateAndTimeOfIssue = time;
			return this;
		}

		public Builder withBuyerId(String id)
		{
			this.buyerId = id;
			return this;
		}
		
		public Builder withBuyerCostCenterId(String id)
		{
			this.buyerCostCenterId = id;
			return this;
		}

		public Builder withInvoiceType(String type)
		{
			this.invoiceType = type;
			return this;
		}

		public Builder withTransactionType(String type)
		{
			this.transactionType = type;
			return this;
		}

		public Builder withReferentDocumentNumber(String number)
		{
			this.referentDocumentNumber = number;
			return this;
		}

		public Builder withReferentDocumentDT(String time)
		{
			this.referentDocumentDT = time;
			return this;
		}
		
		public Builder withAdvance(BigDecimal advance)
		{
			this.advance = advance;
			return this;
		}
		
		public Builder withAdvanceTax(BigDecimal advanceTax)
		{
			this.advanceTax = advanceTax;
			return this;
		}
		
		public Builder withValidTo(Date validTo)
		{
			this.validTo = validTo;
			return this;
		}
		
		public Builder withCopyWithSignature(boolean copyWithSignature)
		{
			this.copyWithSignature = copyWithSignature;
			return this;
		}
		
		/**
		 * Null is ignored; each non-null message is followed by CRLF, so withMessage("A") then
		 * withMessage("B") gives "A\r\nB\r\n".
		 */
		public Builder withMessage(String message)
		{
			if (message != null)
				this.message = this.message + message + "\r\n";
			return this;
		}
		
		/**
		 * Adds a new entry on every call, so two calls with the same type give two payments rather
		 * than one summed payment; the amount must be non-null because build() compares it.
		 */
		public Builder withPayment(String paymentType, BigDecimal amount)
		{
			InvoicePayment payment = new InvoicePayment();
			payment.setPaymentType(paymentType);
			payment.setAmount(amount);
			
			this.payment.add(payment);

			return this;
		}
		
		/**
		 * Overwrites buyer, cost center, issue time, invoice and transaction types, references,
		 * validTo and payments from params; advance, advanceTax, copyWithSignature and message
		 * keep this builder's current values.
		 */
		public Builder withParams(RequestParams params)
		{
			this.buyerId = params.buyerId;
			this.buyerCostCenterId = params.buyerCostCenterId;
			this.dateAndTimeOfIssue = params.dateAndTimeOfIssue;
			this.invoiceType = params.invoiceType;
			// Copies the source's payment list; later withPayment() calls add to the copy.
			this.payment = new ArrayList<>(params.payment);
			this.referentDocumentNumber = params.referentDocumentNumber;
			this.referentDocumentDT = params.referentDocumentDT;
			this.transactionType = params.transactionType;
			this.validTo = params.validTo;
			
			return this;
		}
		
		/**
		 * Payments with zero or negative amounts are dropped, e.g. amounts 100, 0 and -5 leave
		 * only 100; if nothing remains, one zero "Cash" payment is added. A null amount throws
		 * NullPointerException from compareTo. The filtered list is stored back into this builder
		 * before the object is constructed.
		 */
		public RequestParams build()
		{
			// keep only positive payments; fall back to a zero cash payment
			List<InvoicePayment> payment = new ArrayList<>();
			for (InvoicePayment p : this.payment)
				if (BigDecimal.ZERO.compareTo(p.getAmount()) < 0)
					payment.add(p);
			
			if (payment.size() == 0)
				payment.add(new InvoicePayment(BigDecimal.ZERO, "Cash"));
			
			this.payment = payment;
			
			return new RequestParams(this);
		}
	}
}
