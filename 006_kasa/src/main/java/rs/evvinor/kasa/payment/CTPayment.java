/*
 * Builds the payment entries of a bill as Vrsta elements in the order check, card, cash, each
 * added only when its amount does not print as 0.00. The amount replaces the asdfg placeholder, so
 * a card payment of 150.00 gives <Vrsta kol="150.00">3</Vrsta>.
 */
package rs.evvinor.kasa.payment;

import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;

public class CTPayment
{
	 static String placenoChekom="<Vrsta kol=\"asdfg\">2</Vrsta>";
		 
	static String placenoKarticom="<Vrsta kol=\"asdfg\">3</Vrsta>";
		 
	static String placenoKeshom="<Vrsta kol=\"asdfg\">1</Vrsta>";
	static String userId="%s";
	static String userName="%s";
	static String footer="%s";
public static String getCtPayment(BillInterface bill) throws Exception
{
	bill.getArticles();
		String paidAmountCard=bill.getPaidAmountCard().toString();
		String paidAmountCash=bill.getPaidAmountCustomer().toString();
		String paidAmountCheck=bill.getPaidAmountCheck().toString();
		String userID=bill.getOperaterCode();
		String userCode=bill.getOperaterCode();
		bill.getOperaterPassword();
		String karticom="";
		String keshom="";
		String chekom="";
		// The test compares exact text, so an amount printed as 0 or 0.0 still adds an entry.
		if(!bill.getPaidAmountCash().toString().equals("0.00")) keshom=placenoKeshom.replaceFirst("asdfg",paidAmountCash);
		if(!bill.getPaidAmountCard().toString().equals("0.00"))karticom=placenoKarticom.replaceFirst("asdfg",paidAmountCard);
		if(!bill.getPaidAmountCheck().toString().equals("0.00"))chekom=placenoChekom.replaceFirst("asdfg",paidAmountCheck);
		userId=String.format(userId,userID);
		userName=String.format(userName,userCode);
		String temp=chekom+karticom+keshom;
	return temp;	
}

}
