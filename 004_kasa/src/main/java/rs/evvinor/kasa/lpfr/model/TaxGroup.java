package rs.evvinor.kasa.lpfr.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * A set of tax rates valid from a date, as the L-PFR status lists it: categories, each with its
 * labelled rates.
 */
public class TaxGroup {

	/**
	 * Categories hold the rates; a label is found by going through every category's taxRates.
	 */
	private List<TaxCategory> taxCategories;

	public List<TaxCategory> getTaxCategories() {
		return taxCategories;
	}

	public static class TaxCategory {

		private List<TaxRate> taxRates;

		public List<TaxRate> getTaxRates() {
			return taxRates;
		}

		public static class TaxRate {

			private BigDecimal rate;
			/**
			 * label is the tax label an InvoiceItem's labels list carries; rate is the rate it
			 * stands for.
			 */
			private String label;

			public String getLabel() {
				return label;
			}

			public BigDecimal getRate() {
				return rate;
			}
		}
	}
}
