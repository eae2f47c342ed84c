/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.interfaces.cashRegister;

import java.math.BigDecimal;

public interface ArticleInterface {
	String getName();
	BigDecimal getPrice();
	BigDecimal getQuantity();
	Integer getPLU();
	String getSifra();
	char getTaxRate();
	String getUnit();
}
