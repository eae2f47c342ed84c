/*
 * Builds the ROWDATA body of a bill. It emits one row per article through MetalinkArticle, then
 * fixed rows for end of receipt, the three payment kinds and the operator. MetalinkTransformer
 * later wraps the result in the MetalinkBillHeader template.
 */
package rs.evvinor.kasa.bill;

import java.util.Vector;

import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;

public class MetalinkBill
{
/**
 * Special rows use ART_ID as a command tag, and their other attributes are fixed or filled per
 * bill.
 */
static String krajBona =
    "<ROW ART_ID=\"KRAJBONA\" TAX_ID=\"0\" PLU_NAZIV=\"0\" CENA=\"0.00\" KOLICINA=\"0.000\"/>";
/**
 * "asdfg" is a marker that getMetalinkBill replaces with the paid amount through replaceFirst.
 */
static String placenoChekom =
    "<ROW ART_ID=\"PAY_1\" TAX_ID=\"0\" PLU_NAZIV=\"0\" CENA=\"asdfg\" KOLICINA=\"0.000\"/>";
static String placenoKarticom =
    "<ROW ART_ID=\"PAY_2\" TAX_ID=\"0\" PLU_NAZIV=\"0\" CENA=\"asdfg\" KOLICINA=\"0.000\"/>";
static String placenoKeshom =
    "<ROW ART_ID=\"PAY_3\" TAX_ID=\"0\" PLU_NAZIV=\"0\" CENA=\"asdfg\" KOLICINA=\"0.000\"/>";
static String userId =
    "<ROW ART_ID=\"USR_ID\" TAX_ID=\"0\" PLU_NAZIV=\"%s\" CENA=\"0.00\" KOLICINA=\"0.000\"/>";
static String userName =
    "<ROW ART_ID=\"USR_NAME\" TAX_ID=\"0\" PLU_NAZIV=\"%s\" CENA=\"0.00\" KOLICINA=\"0.000\"/>";
static String footer4 =
    "<ROW ART_ID=\"CMD159\" TAX_ID=\"0\" PLU_NAZIV=\"%s\" CENA=\"0.00\" KOLICINA=\"0.000\"/>";
static String cardId =
    "<ROW ART_ID=\"CARD_ID\" TAX_ID=\"%s\" PLU_NAZIV=\"0\" CENA=\"0.00\" KOLICINA=\"0.000\"/>";

public static String getMetalinkBill(BillInterface bill) throws Exception
{
	Vector< Article > articles = bill.getArticles();
	String payedAmountCard = bill.getPaidAmountCard().toString();
	String payedAmountCash = bill.getPaidAmountCash().toString();
	String payedAmountCheck = bill.getPaidAmountCheck().toString();
	String userID = bill.getOperaterCode();
	String userCode = bill.getOperaterCode();
	String userPassword = bill.getOperaterPassword();
	
	String art = "";
	// An exception from any article aborts the whole bill, so no partial bill is returned.
	for (int i = 0; i < articles.size(); i++)
	{
		art += MetalinkArticle.getMetalinkArticle(articles.get(i));
	}
	
	// Each payment row is always emitted, whether or not that payment kind was used.
	String keshom =
	    MetalinkBill.placenoKeshom.replaceFirst("asdfg", payedAmountCash);
	String karticom =
	    MetalinkBill.placenoKarticom.replaceFirst("asdfg", payedAmountCard);
	String chekom =
	    MetalinkBill.placenoChekom.replaceFirst("asdfg", payedAmountCheck);
	
	// Both operator rows are filled from getOperaterCode.
	String userIdRow = String.format(MetalinkBill.userId, userID);
	String userNameRow = String.format(MetalinkBill.userName, userCode);
	
	// Order of the output: articles, end of receipt, check, card, cash, then user id and user name
	// rows.
	String temp =
	    art + MetalinkBill.krajBona + chekom + karticom + keshom + userIdRow +
	        userNameRow;
	
	return temp;
}

}
