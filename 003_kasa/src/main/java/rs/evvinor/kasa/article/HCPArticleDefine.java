package rs.evvinor.kasa.article;

import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;

public class HCPArticleDefine {

	// getHcpArt()
	// za svaki artikal na racunu poziva getHcpArticleDefineFormat()
	// i spaja sve <DATA> delove
	public static String getHcpArt(CashRegisterBill bill) throws Exception
	{
		String article = ""; 
		for (int i = 0; i < bill.getArticles().size(); i++)
		{
			article += HCPArticle.getHcpArticleDefineFormat((Article) bill.getArticles().get(i));
		}
		return(article);
	}
	
}
