/*
 * Builds the full bill text for the printer driver. First comes one header line with the type
 * "100", the current date, the current time, the file name and a two-digit operator code. Then
 * each article adds one record, and each positive payment amount adds one "300" line.
 */
package rs.evvinor.kasa.bill;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Vector;

import rs.evvinor.kasa.article.EiPosLinkArticle;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;
import rs.evvinor.util.PzDateUtility;

public class EiPosLinkBill {

	private static final String ZAGLAVLJE = "100";
	private static final String PLACANJE  = "300";
	
	/**
	 * These shared formatters give "ddMMyyyy" (8 digits) and "HHmmss" (6 digits) for the header
	 * line.
	 */
	private static SimpleDateFormat dateFormatter = new SimpleDateFormat("ddMMyyyy");
	private static SimpleDateFormat timeFormatter = new SimpleDateFormat("HHmmss");
	
	
	public static String getBill(BillInterface bill,String filename) throws Exception{
		
		String zaglavlje = getZaglavlje(filename,bill.getOperaterCode());
		String art ="";
		Vector<Article> articles = bill.getArticles();
		// Articles keep their list order, and an invalid article throws before any text is
		// returned.
		for(int i=0;i<articles.size();i++){
			Article a = articles.get(i);
			art += EiPosLinkArticle.getEiArticleBillFormat(a);
		}
		
		
		String pay = getPaymentOptionsPart(bill.getPaidAmountCard(),bill.getPaidAmountCheck(),bill.getPaidAmountCustomer(),articles);
		
		return zaglavlje+art+pay;
		
	}
	
	private static String getZaglavlje(String filename, String operaterCode)throws Exception{
		
		
		
		if(operaterCode== null || operaterCode.length()==0)
			throw new Exception("Nevalidan operater kod");
		String operaterCod;
		
		// Operator codes are forced to two characters, e.g. "7" becomes "07" and "123" keeps its
		// last two, "23".
		if(operaterCode.length()==1){
			operaterCod ="0"+operaterCode;
		}
		else{
			operaterCod=operaterCode.substring(operaterCode.length()-2, operaterCode.length());
		}
		
		return ZAGLAVLJE+getCurrentFormattedDate()+getCurrentFormattedTime()+filename+operaterCod+"\n";
	}
	
	private static String getCurrentFormattedDate(){
		return dateFormatter.format(PzDateUtility.getCurrentDate());
	}
	
	private static String getCurrentFormattedTime(){
		return timeFormatter.format(PzDateUtility.getCurrentDate());
	}
	
	/**
	 * Payment lines are written in a fixed order (card, check, cash) with type suffixes 02, 01 and
	 * 00. Each amount is 11 digits with two implied decimals, e.g. 100 gives "000000100.00" and
	 * then "00000010000". Zero or negative amounts produce no line.
	 */
	private static String getPaymentOptionsPart(BigDecimal card,BigDecimal check,BigDecimal cash,Vector<Article> articles){
		String payment="";
		
		DecimalFormat df1 = new DecimalFormat("000000000.00");
		
		if(card.doubleValue()>0){
			payment+=PLACANJE + df1.format(card).replace(".", "").replace(",", "")+"02"+"\n";
		}
		
		if(check.doubleValue()>0){
			payment+=PLACANJE + df1.format(check).replace(".", "").replace(",", "")+"01"+"\n";
		}
		
		if(cash.doubleValue()>0){
			payment+=PLACANJE + df1.format(cash).replace(".", "").replace(",", "")+"00"+"\n";
		}
		return payment;
	}
	
}
