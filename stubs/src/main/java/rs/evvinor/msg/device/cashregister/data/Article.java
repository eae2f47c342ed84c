/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.cashregister.data;

import java.io.Serializable;
import java.math.BigDecimal;

import rs.evvinor.msg.device.interfaces.cashRegister.ArticleInterface;

public class Article implements ArticleInterface, Serializable {
	private static final long serialVersionUID = 1L;
	private Integer PLU;
	private String name;
	private String sifra;
	private String unit;
	private BigDecimal price;
	private BigDecimal quantity;
	private char taxRate;

	public Integer getPLU() { return PLU; }
	public void setPLU(Integer plu) { PLU = plu; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getSifra() { return sifra; }
	public void setSifra(String sifra) { this.sifra = sifra; }
	public String getUnit() { return unit; }
	public void setUnit(String unit) { this.unit = unit; }
	public BigDecimal getPrice() { return price; }
	public void setPrice(BigDecimal price) { this.price = price; }
	public BigDecimal getQuantity() { return quantity; }
	public void setQuantity(BigDecimal quantity) { this.quantity = quantity; }
	public char getTaxRate() { return taxRate; }
	public void setTaxRate(char taxRate) { this.taxRate = taxRate; }

	/** The name without a leading PLU number that a driver may have put in front of it. */
	public String getNameNoPlu() {
		if (name == null || PLU == null) return name;
		String prefix = PLU.toString();
		return name.startsWith(prefix) ? name.substring(prefix.length()).trim() : name;
	}
}
