/*
 * Plain mutable holder of tax-rate data: one TaxGroup for currentTaxRates and a list for
 * allTaxRates, each stored and returned as given by its setter and getter.
 */
package rs.evvinor.kasa.lpfr.model;

import java.util.List;

public class StatusResponse
{
	private TaxGroup currentTaxRates;

	private List<TaxGroup> allTaxRates;

	public TaxGroup getCurrentTaxRates()
	{
		return currentTaxRates;
	}
	
	public void setCurrentTaxRates(TaxGroup currentTaxRates)
	{
		this.currentTaxRates = currentTaxRates;
	}

	public List<TaxGroup> getAllTaxRates()
	{
		return allTaxRates;
	}

	public void setAllTaxRates(List<TaxGroup> allTaxRates)
	{
		this.allTaxRates = allTaxRates;
	}
}
