/*
 * Concatenates, in vector order, the text CtArticle.getHcpArticleBillFormat gives for each article
 * of the bill, and a bill with no articles yields an empty string.
 */
package rs.evvinor.kasa.bill;

import java.util.Vector;

import rs.evvinor.kasa.article.CtArticle;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;

public class CTBill
{
	
public static String getCtBill(BillInterface bill) throws Exception
{
	
	Vector<Article> articles=bill.getArticles();
	String art="";
	 for(int i=0;i<articles.size();i++)
	 {
		 art=art+CtArticle.getHcpArticleBillFormat(articles.get(i));
	 }
	 return art;
}

}
