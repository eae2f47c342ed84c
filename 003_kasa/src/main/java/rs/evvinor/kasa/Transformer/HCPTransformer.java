package rs.evvinor.kasa.Transformer;

import java.sql.Connection;
import java.util.Vector;

import rs.evvinor.kasa.Control.HCPControl;
import rs.evvinor.kasa.HCPResidentialService;
import rs.evvinor.kasa.article.HCPArtHeader;
import rs.evvinor.kasa.article.HCPArticleDefine;
import rs.evvinor.kasa.bill.HCPBill;
import rs.evvinor.kasa.bill.HCPBillHeader;
import rs.evvinor.kasa.databaseEngine.DatabaseFunctions;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.interfaces.DeviceDataInterface;
import rs.evvinor.msg.device.interfaces.cashRegister.CashRegisterControlInterface;

public class HCPTransformer {
	
	/**
	 * Funkcija za transformaciju DeviceDataInterface-a u string sa definicijom artikala za slanje uredjaju
	 * @param data DeviceDataInterface
	 * @return String za slanje uredjaju
	 * @throws Exception
	 */
	public static String transformArticle(DeviceDataInterface data) throws Exception {
		String header = null;
		String artPart = null;
		
		//cast
		CashRegisterBill bill = (CashRegisterBill) data.getData();

		// DODELA PLU novim artiklima
		setPlus(bill.getArticles());
		
		// kreiranje headera za artikle
		header = HCPArtHeader.getHeader();
		
		// artikalska cast
		artPart = HCPArticleDefine.getHcpArt(bill);
		
		// vracamo string
		String completeArt = String.format(header, artPart);
		return(completeArt);
	}
	
	public static String transformBill(DeviceDataInterface data) throws Exception  {
		String header = null;
		String billPart = null;
		
		//cast
		CashRegisterBill bill = (CashRegisterBill) data.getData();

		// DODELA PLU novim artiklima
		setPlus(bill.getArticles());
		
		// kreiranje headera za racun
		header = HCPBillHeader.getHeader();
		
		// deo racuna
		billPart = HCPBill.getHcpBill(bill);
		
		// vracamo string
		String completeBill = String.format(header, billPart);
		return(completeBill);
	}

	public static String transformControl(CashRegisterControlInterface control) throws Exception {
		String temp = null;	
		temp = HCPControl.gethcpControl(control);
		
		return(temp);
	}
	
	/**
	 * Gives each article without a PLU the stored PLU for its sifra, or a new one equal to the
	 * table maximum plus 1. The articles are changed in place and the database is written before
	 * the printer string is built.
	 */
	private static void setPlus(Vector<Article> articles) throws Exception {
    	// za sve artikle koji nemaju PLU se dodeljuje PLU i upisuje u bazu
		for (int i=0; i < articles.size() ; i++)
		{
			// provera da li je za artikal vec setovan PLU
			if (articles.get(i).getPLU() == null)
			{
				String sifra = articles.get(i).getSifra();
				String naziv = articles.get(i).getName();

				// u ovom delu treba ucitavanje iz baze i proveru da li je vec u bazi
				// ako je - utvrdi se i postavi PLU
				// drugacije - u tabelu se dodaje naziv,
				// sifra proizvoda i generise PLU koji je za 1 veci od
				// najveceg u tabeli i taj PLU se postavlja artiklu

				// logika baze podataka
				// dohvatanje konekcije
				Connection conn = HCPResidentialService.getInstance().getDatabaseEngine().getConnection();
				// probavamo da vidimo da li postoji takva sifra u bazi
				Integer pl = DatabaseFunctions.getPlu(conn, "HCPDB", sifra);
				
				// provera da li u bazi postoji drugi naziv za istu sifru
				String nazivIzBaze = DatabaseFunctions.getNaziv(conn, "HCPDB", sifra);
				// A stored name also counts as a match when the incoming name is the PLU, a space
				// and the stored name. For example, PLU 7 with stored name "Hleb" accepts "7
				// Hleb".
				if (nazivIzBaze != null && !naziv.equals(nazivIzBaze) && !naziv.equals(pl + " " + nazivIzBaze))
				{
					throw new Exception("U bazi postoji artikal sa razlicitim nazivom a istom sifrom, izpraznite i bazu i artikle iz stampaca.");
				}
				
				if (pl != null) {
					articles.get(i).setPLU(pl);
				} else {
					// ako ne postoji podatak u bazi
					Integer maxPlu = DatabaseFunctions.getMaxPlu(conn, "HCPDB");
					// Throws NullPointerException if getMaxPlu returns null. A read of the maximum
					// followed by an insert can give the same PLU twice when two callers run at
					// once.
					maxPlu = maxPlu + 1;
					DatabaseFunctions.addNewData(conn, maxPlu, sifra, naziv, "HCPDB");
					articles.get(i).setPLU(maxPlu);
				}				
			}
		}
	}
}
