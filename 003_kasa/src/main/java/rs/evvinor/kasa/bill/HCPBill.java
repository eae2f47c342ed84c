/*
 * Builds the item-and-payment XML body of a bill from a BillInterface. Each article is turned into
 * its line by HCPArticle and joined in list order. Three payment DATA elements follow in the fixed
 * order check, card, cash, each holding its amount's toString in place of the placeholder.
 */
package rs.evvinor.kasa.bill;

import java.util.Vector;

import rs.evvinor.kasa.article.HCPArticle;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;

/**
 * U ovoj klasi se racun pravi od liste artikala (pomocu HCPArticle) i informacija o nacinu placanja
 */
public class HCPBill
{
	static String placenoChekom = "<DATA PAY='C' AMN='asdfg'/>";
	static String placenoKarticom = "<DATA PAY='K' AMN='asdfg'/>";
	static String placenoKeshom = "<DATA PAY='G' AMN='asdfg'/>";
	static String userId = "%s";
	static String userName = "%s";
	static String footer = "%s";

	public static String getHcpBill(BillInterface bill) throws Exception
	{
		Vector<Article> articles = bill.getArticles();

		String paidAmountCard = bill.getPaidAmountCard().toString();
		String paidAmountCheck = bill.getPaidAmountCheck().toString();
		String paidAmountCustomer = bill.getPaidAmountCustomer().toString();

		String userID = bill.getOperaterCode();
		String userCode = bill.getOperaterCode();
		bill.getOperaterPassword();
		String art = "";
		for (int i = 0; i < articles.size(); i++)
		{
			// Joining keeps the articles in the order of the Vector; an empty list yields only the
			// three payment elements.
			art = art + HCPArticle.getHcpArticleBillFormat(articles.get(i));
		}

		// Example: a cash amount whose toString is 120.5 gives <DATA PAY='G' AMN='120.5'/>.
		String keshom = placenoKeshom.replaceFirst("asdfg", paidAmountCustomer);
		String karticom = placenoKarticom.replaceFirst("asdfg", paidAmountCard);
		String chekom = placenoChekom.replaceFirst("asdfg", paidAmountCheck);

		userId = String.format(userId, userID);
		userName = String.format(userName, userCode);

		String temp = art + chekom + karticom + keshom;

		return temp;
	}

}
