/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.interfaces.cashRegister;

import java.math.BigDecimal;
import java.util.Vector;

import rs.evvinor.msg.device.cashregister.data.Article;

public interface BillInterface {
	Vector<Article> getArticles();
	String getBillIdString();
	String getBillHeaderText();
	String getBillAdditionalText();
	String getCashRegisterCode();
	String getOperaterCode();
	String getOperaterPassword();
	BigDecimal getPaidAmountCard();
	BigDecimal getPaidAmountCash();
	BigDecimal getPaidAmountCheck();
	BigDecimal getPaidAmountCustomer();
	void setPaidAmountCard(BigDecimal amount);
	void setPaidAmountCash(BigDecimal amount);
	void setPaidAmountCheck(BigDecimal amount);
	boolean isPreBill();
}
