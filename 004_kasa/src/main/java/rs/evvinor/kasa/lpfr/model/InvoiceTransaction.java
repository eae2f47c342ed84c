/*
 * Models an invoice kind as an invoice type plus an optional transaction type, with a display
 * description. getValue() joins the two parts with a hyphen and of() parses that text back.
 * Because equals() and hashCode() compare only the two types and ignore the description, a parsed
 * object equals the matching constant, which lets isReferenceRequired, isReferenceOption and
 * isAdvance accept values rebuilt from text.
 */
package rs.evvinor.kasa.lpfr.model;

import java.util.Arrays;

public class InvoiceTransaction
{
	/**
	 * Null transaction type makes getValue() give "Normal-"; of("Normal-") maps the empty
	 * trailing part back to null.
	 */
	public static final InvoiceTransaction NORMAL = new InvoiceTransaction("Normal", null, "PROMET");
	
	public static final InvoiceTransaction NORMAL_SALE = new InvoiceTransaction("Normal", "Sale", "PROMET - PRODAJA");
	public static final InvoiceTransaction NORMAL_REFUND = new InvoiceTransaction("Normal", "Refund", "PROMET - REFUNDACIJA");
	public static final InvoiceTransaction PROFORMA_SALE = new InvoiceTransaction("Proforma", "Sale", "PREDRAČUN - PRODAJA");
	public static final InvoiceTransaction PROFORMA_REFUND = new InvoiceTransaction("Proforma", "Refund", "PREDRAČUN - REFUNDACIJA");
	public static final InvoiceTransaction ADVANCE_SALE = new InvoiceTransaction("Advance", "Sale", "AVANS - PRODAJA");
	public static final InvoiceTransaction ADVANCE_REFUND = new InvoiceTransaction("Advance", "Refund", "AVANS - REFUNDACIJA");
	public static final InvoiceTransaction COPY_SALE = new InvoiceTransaction("Copy", "Sale", "KOPIJA - PRODAJA");
	public static final InvoiceTransaction COPY_REFUND = new InvoiceTransaction("Copy", "Refund", "KOPIJA - REFUNDACIJA");
	public static final InvoiceTransaction TRAINING_SALE = new InvoiceTransaction("Training", "Sale", "OBUKA - PRODAJA");
	public static final InvoiceTransaction TRAINING_REFUND = new InvoiceTransaction("Training", "Refund", "OBUKA - REFUNDACIJA");

	private String invoiceType;
	private String transactionType;
	private String description;
	
	public InvoiceTransaction(String invoiceType, String transactionType, String description)
	{
		this.invoiceType = invoiceType;
		this.transactionType = transactionType;
		this.description = description;
	}
	
	public String getInvoiceType()
	{
		return invoiceType;
	}

	public String getTransactionType()
	{
		return transactionType;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * A null transaction type becomes an empty suffix; a set one is appended as is, e.g.
	 * COPY_REFUND gives "Copy-Refund".
	 */
	public String getValue()
	{
		return getInvoiceType() + "-" + (getTransactionType() != null ? getTransactionType() : "");
	}

	@Override
	public String toString()
	{
		return description;
	}

	/**
	 * The description is left out so this agrees with equals(); with both types null the result is
	 * 31 * 1 + 0 = 31, then 31 * 31 + 0 = 961.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((invoiceType == null) ? 0 : invoiceType.hashCode());
		result = prime * result + ((transactionType == null) ? 0 : transactionType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		InvoiceTransaction other = (InvoiceTransaction) obj;
		if (invoiceType == null)
		{
			if (other.invoiceType != null)
				return false;
		}
		else if (!invoiceType.equals(other.invoiceType))
			return false;
		if (transactionType == null)
		{
			if (other.transactionType != null)
				return false;
		}
		else if (!transactionType.equals(other.transactionType))
			return false;
		return true;
	}

	/**
	 * Split limit -1 keeps a trailing empty part, so "Normal-" still yields two parts; "Copy-Sale"
	 * gives Copy and Sale with an empty description. Text without a hyphen leaves no second part
	 * and split[1] throws ArrayIndexOutOfBoundsException, any third hyphen-separated part is
	 * dropped, and null input throws NullPointerException.
	 */
	public static InvoiceTransaction of(String invoiceTransaction)
	{
		String[] split = invoiceTransaction.split("\\-", -1);
		return new InvoiceTransaction(split[0], split[1].isEmpty() ? null : split[1], "");
	}

	public static InvoiceTransaction[] getAll()
	{
		return new InvoiceTransaction[] {
				NORMAL_SALE,
				NORMAL_REFUND,
				PROFORMA_SALE,
				PROFORMA_REFUND,
				ADVANCE_SALE,
				ADVANCE_REFUND,
				COPY_SALE,
				COPY_REFUND,
				TRAINING_SALE,
				TRAINING_REFUND,
		};
	}

	/**
	 * Same entries as getAll() with NORMAL in front.
	 */
	public static InvoiceTransaction[] getExtended()
	{
		return new InvoiceTransaction[] {
				NORMAL,
				NORMAL_SALE,
				NORMAL_REFUND,
				PROFORMA_SALE,
				PROFORMA_REFUND,
				ADVANCE_SALE,
				ADVANCE_REFUND,
				COPY_SALE,
				COPY_REFUND,
				TRAINING_SALE,
				TRAINING_REFUND,
		};
	}

	/**
	 * Membership is tested with equals(), so a value from of() matches its constant; null returns
	 * false.
	 */
	public static boolean isReferenceRequired(InvoiceTransaction it)
	{
		return Arrays.asList(
				NORMAL_REFUND,
				PROFORMA_REFUND,
				ADVANCE_REFUND,
				COPY_SALE,
				COPY_REFUND,
				TRAINING_REFUND
		).contains(it);
	}

	/**
	 * True for NORMAL_SALE, ADVANCE_SALE and every type that requires a reference; NORMAL,
	 * PROFORMA_SALE and TRAINING_SALE return false.
	 */
	public static boolean isReferenceOption(InvoiceTransaction it)
	{
		return Arrays.asList(
				NORMAL_SALE,
				ADVANCE_SALE
		).contains(it) || isReferenceRequired(it);
	}
	
	public static boolean isAdvance(InvoiceTransaction it)
	{
		return Arrays.asList(
				ADVANCE_SALE,
				ADVANCE_REFUND
		).contains(it);
	}
}
