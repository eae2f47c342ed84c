/*
 * Fixed set of cost-center choices, each pairing a code, a display label and an optional pattern;
 * getAll() returns them as an array in declaration order, and value() builds the code-prefixed
 * text for a chosen entry. No constant here sets a pattern, so getRegex() returns null for every
 * one of them.
 */
package rs.evvinor.kasa.lpfr.model;

public class BuyerCostCenter
{
	public static final BuyerCostCenter BEZ_IDENTIFIKACIJE = new BuyerCostCenter(null, "Bez identifikacije", null);
	public static final BuyerCostCenter ZPPPDV = new BuyerCostCenter("10", "Broj ZPPPDV", null);
	public static final BuyerCostCenter OPERATER = new BuyerCostCenter("11", "Operater za refakciju", null);
	public static final BuyerCostCenter SNPDV = new BuyerCostCenter("20", "Broj SNPDV", null);
	public static final BuyerCostCenter LNPDV = new BuyerCostCenter("21", "Broj LNPDV", null);
	public static final BuyerCostCenter PPO_PDV = new BuyerCostCenter("30", "Broj PPO-PDV", null);
	public static final BuyerCostCenter ZPPO_PDV = new BuyerCostCenter("31", "Broj ZPPO-PDV", null);
	public static final BuyerCostCenter MPPO_PDV = new BuyerCostCenter("32", "Broj MPPO-PDV", null);
	public static final BuyerCostCenter IPPO_PDV = new BuyerCostCenter("33", "Broj IPPO-PDV", null);
	public static final BuyerCostCenter JEDNONAMENSKI_VAUCER = new BuyerCostCenter("40", "Jednonamenski vaučer", null);

	private String id;
	private String label;
	private String regex;
	
	public BuyerCostCenter(String id, String label, String regex)
	{
		this.id = id;
		this.label = label;
		this.regex = regex;
	}
	
	public String getValue()
	{
		return id;
	}

	public String getLabel()
	{
		return label;
	}

	public String getRegex()
	{
		return regex;
	}
	
	/**
	 * Joins code and input with a colon, e.g. ZPPPDV.value("123") gives "10:123"; for
	 * BEZ_IDENTIFIKACIJE the null code is concatenated as the text "null".
	 */
	public String value(String val)
	{
		return id + ":" + val;
	}

	/**
	 * Returns the label, so string conversion shows the label rather than the code.
	 */
	@Override
	public String toString()
	{
		return label;
	}

	public static BuyerCostCenter[] getAll()
	{
		return new BuyerCostCenter[] {
				BEZ_IDENTIFIKACIJE,
				ZPPPDV,
				OPERATER,
				SNPDV,
				LNPDV,
				PPO_PDV,
				ZPPO_PDV,
				MPPO_PDV,
				IPPO_PDV,
				JEDNONAMENSKI_VAUCER,
		};
	}
}
