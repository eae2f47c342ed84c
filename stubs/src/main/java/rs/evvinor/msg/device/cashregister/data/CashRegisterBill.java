/* Stand-in for the host program's device contract (the host ERP is not part of this repository). */
package rs.evvinor.msg.device.cashregister.data;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Vector;

import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;

public class CashRegisterBill implements BillInterface, Serializable {
	private static final long serialVersionUID = 1L;
	private final Vector<Article> articles = new Vector<Article>();
	private String billIdString;
	private String billHeaderText;
	private String billAdditionalText;
	private String cashRegisterCode;
	private String operaterCode;
	private String operaterPassword;
	private BigDecimal paidAmountCard = BigDecimal.ZERO;
	private BigDecimal paidAmountCash = BigDecimal.ZERO;
	private BigDecimal paidAmountCheck = BigDecimal.ZERO;
	private BigDecimal paidAmountCustomer = BigDecimal.ZERO;
	private boolean preBill;

	public void addArticle(Article article) { articles.add(article); }
	public Vector<Article> getArticles() { return articles; }
	public String getBillIdString() { return billIdString; }
	public void setBillIdString(String s) { billIdString = s; }
	public String getBillHeaderText() { return billHeaderText; }
	public void setBillHeaderText(String s) { billHeaderText = s; }
	public String getBillAdditionalText() { return billAdditionalText; }
	public void setBillAdditionalText(String s) { billAdditionalText = s; }
	public String getCashRegisterCode() { return cashRegisterCode; }
	public void setCashRegisterCode(String s) { cashRegisterCode = s; }
	public String getOperaterCode() { return operaterCode; }
	public void setOperaterCode(String s) { operaterCode = s; }
	public String getOperaterPassword() { return operaterPassword; }
	public void setOperaterPassword(String s) { operaterPassword = s; }
	public BigDecimal getPaidAmountCard() { return paidAmountCard; }
	public void setPaidAmountCard(BigDecimal v) { paidAmountCard = v; }
	public BigDecimal getPaidAmountCash() { return paidAmountCash; }
	public void setPaidAmountCash(BigDecimal v) { paidAmountCash = v; }
	public BigDecimal getPaidAmountCheck() { return paidAmountCheck; }
	public void setPaidAmountCheck(BigDecimal v) { paidAmountCheck = v; }
	public BigDecimal getPaidAmountCustomer() { return paidAmountCustomer; }
	public void setPaidAmountCustomer(BigDecimal v) { paidAmountCustomer = v; }
	public boolean isPreBill() { return preBill; }
	public void setPreBill(boolean preBill) { this.preBill = preBill; }
}
