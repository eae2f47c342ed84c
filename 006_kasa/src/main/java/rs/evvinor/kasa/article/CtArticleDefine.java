/*
 * Concatenates the definition element of every article on the bill, in bill order. An empty bill
 * gives an empty string, and the first invalid article aborts the whole result.
 */
package rs.evvinor.kasa.article;

import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;

public class CtArticleDefine {
	static public String getHcpArt(CashRegisterBill bill) throws Exception{
		String article = "";
		for(int i = 0; i < bill.getArticles().size(); i++)
				article = article + CtArticle.getHcpArticleDefineFormat((Article) bill.getArticles().get(i));
		return article;
	}
}
