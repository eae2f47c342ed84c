package rs.evvinor.kasa.Transformer;

import java.sql.Connection;
import java.util.Vector;

import rs.evvinor.kasa.CTResidentialService;
import rs.evvinor.kasa.Control.CtControl;
import rs.evvinor.kasa.article.CTArtHeader;
import rs.evvinor.kasa.article.CtArticleDefine;
import rs.evvinor.kasa.bill.CTBill;
import rs.evvinor.kasa.bill.CTBillHeader;
import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;
import rs.evvinor.kasa.payment.CTPayment;
import rs.evvinor.kasa.payment.CTPaymentHeader;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

/**
 * Klasa koja ima staticne metode za prevod message-a u odgovarajuci String
 */
public class CTTransformer {
	
	/**
	 * Metoda za prevod podataka o artiklima u String u ct_hcp formatu
	 * @param data DeviceDataInterface koji sadrzi podatke o artiklima
	 * @return String u ct_hcp formatu
	 * @throws Exception
	 */
	public static String transformArticle(DeviceDataInterface data) throws Exception {
		// Throws ClassCastException if the payload is not a CashRegisterBill.
		CashRegisterBill bill = (CashRegisterBill)data.getData();
		// PLUs must be assigned before formatting, because the article formatters read getPLU.
		setPlus(bill.getArticles());
		String header = CTArtHeader.getHeader();
		String artPart = CtArticleDefine.getHcpArt(bill);
		// The header has exactly one %s, which receives all article elements.
		String completeArt = String.format(header, artPart);
		return completeArt;
	}
	/**
	 * Metoda za prevod podataka o placanju u string u ct_hcp formatu
	 * @param data DeviceDataInterface koji sadrzi podatke o artiklima
	 * @return String u ct_hcp formatu
	 * @throws Exception
	 */
	public static String transformPayment(DeviceDataInterface data) throws Exception {
		CashRegisterBill bill = (CashRegisterBill)data.getData();
		// Payment output also goes through PLU assignment, so it may add rows to the database.
		setPlus(bill.getArticles());
		String header = CTPaymentHeader.getHeader();
		String billPart = CTPayment.getCtPayment(bill);
		String completeBill = String.format(header, billPart);
		return completeBill;
	}
	/**
	 * Metoda za prevod podataka o racunu u string u ct_hcp formatu
	 * @param data DeviceDataInterface koji sadrzi podatke o artiklima
	 * @return String u ct_hcp formatu
	 * @throws Exception
	 */
	public static String transformBill(DeviceDataInterface data) throws Exception {
		CashRegisterBill bill = (CashRegisterBill)data.getData();
		setPlus(bill.getArticles());
		String header = CTBillHeader.getHeader();
		String billPart = CTBill.getCtBill(bill);
		String completeBill = String.format(header, billPart);
		return completeBill;
	}
	/**
	 * Metoda za prevod kontrolne komande u string u ct_hcp formatu
	 * @param control CashRegisterControlInterface koji sadrzi kod kontrole i parametre
	 * @return String u ct_hcp formatu
	 * @throws Exception
	 */
	public static String transformControl(CashRegisterControlInterface control) throws Exception {
		String temp = CtControl.getctControl(control);
		return temp;
	}
	
	
	// Dodeljuje PLU artiklima iz baze, a nove artikle upisuje sa sledecim slobodnim PLU
	private static void setPlus(Vector<Article> articles) throws Exception {
	for(int i = 0; i < articles.size(); i++) {
    		String sifra = articles.get(i).getSifra();
    		String naziv = articles.get(i).getName();
    		// A connection is fetched for every article; each call asks the engine anew.
    		Connection conn = CTResidentialService.getInstance().getDatabaseEngine().getConnection();
    		Integer pl = DatabaseFunctions.getPlu(conn, "CTDB", sifra);
    		String nazivIzBaze = DatabaseFunctions.getNaziv(conn, "CTDB", sifra);
    		// A name equal to "PLU name" is accepted, e.g. PLU 12 with stored "Hleb" matches "12
    		// Hleb".
    		if (nazivIzBaze != null && !naziv.equals(nazivIzBaze) && !naziv.equals(pl + " " + nazivIzBaze)) {
    			throw new Exception("U bazi postoji artikal sa razlicitim nazivom a istom sifrom, izpraznite i bazu i artikle iz stampaca.");
    		}
    		if (pl != null) {
    			articles.get(i).setPLU(pl);
    		}
    		else {
    			// A new PLU is max plus one, e.g. max 41 gives 42; read and insert are two
    			// separate steps.
    			Integer maxPlu = DatabaseFunctions.getMaxPlu(conn, "CTDB");
    			maxPlu++;
    			DatabaseFunctions.addNewData(conn, maxPlu, sifra, naziv, "CTDB");
    			articles.get(i).setPLU(maxPlu);
    		}
		}
	}
	
}
