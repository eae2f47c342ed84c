/*
 * Reads XML test files through Apache Commons Configuration and builds cash register requests from
 * them. One path builds a bill with its articles and payment amounts, and the other builds a
 * control command with up to three parameters. Each load call replaces the shared config field and
 * may overwrite opis and ime from the file's opis element, so the getters report the latest load.
 * loadBill also sets fixed operator and register codes and writes a message into opis when no
 * payment amount was set.
 */
package rs.evvinor.kasa.testing.parser;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.cashregister.data.CashRegisterBill;
import rs.evvinor.msg.device.cashregister.data.CashRegisterControl;

/**
 * Parser klasa za testove
 */
public class TestParser {

	private XMLConfiguration config;
	
	/**
	 * Both start empty and keep their previous value when a loaded file lacks the matching
	 * attribute.
	 */
	private String opis = "";
	private String ime = "";
	
	
	public TestParser() 
	{
		
	}
	
	
	
	@SuppressWarnings("unchecked")
	public CashRegisterBill loadBill(String resource) throws ConfigurationException
	{
		Object prop;
		int size = 0;
		
		this.config = new XMLConfiguration(resource);
		CashRegisterBill cashregisterBill = new CashRegisterBill();
		
		
		// getProperty gives a Collection when several artikal elements carry an ime attribute, and
		// a single value otherwise. Any non-Collection result, including no match, counts as one
		// article.
		prop = config.getProperty("racun.artikal[@ime]");
		
		String opis = config.getString("racun.opis[@opis]");
		if(opis != null)
			this.opis = opis;
		String ime = config.getString("racun.opis[@ime]");
		if(ime != null)
			this.ime = ime;
		
		
		//ili artikal ili kolekcija!
		
		if (prop instanceof Collection)
			size = ((Collection) prop).size();
		else 
			size = 1;
		
		for(int i=0;i<size;i++)
		{
			Article article = new Article();
			
			// Indexed keys such as racun.artikal(0)[@ime] address the i-th artikal element.
			article.setName(config.getString("racun.artikal("+String.valueOf(i)+")[@ime]"));
			
		     // A missing or non-numeric plu is swallowed here, so PLU stays unset.
		     try{article.setPLU(Integer.parseInt(config.getString("racun.artikal("+String.valueOf(i)+")[@plu]")));
		     } catch(Exception e){}
		     
		     // cena and kolicina must be present and numeric, otherwise the BigDecimal constructor
		     // throws and the whole load fails.
		     article.setPrice(new BigDecimal(config.getString("racun.artikal("+String.valueOf(i)+")[@cena]")));
		     article.setQuantity(new BigDecimal(config.getString("racun.artikal("+String.valueOf(i)+")[@kolicina]")));
		     article.setSifra(config.getString("racun.artikal("+String.valueOf(i)+")[@sifra]"));
		     // The tax rate is the first byte of taksa in the platform default charset, so "A"
		     // gives 'A'.
		     article.setTaxRate((char)(config.getString("racun.artikal("+String.valueOf(i)+")[@taksa]").getBytes()[0]));
		     article.setUnit(config.getString("racun.artikal("+String.valueOf(i)+")[@jm]"));
		    	
		     
		   cashregisterBill.addArticle(article);
		}
		
		// A missing or unparsable amount leaves that payment unset. Only the cash value is trimmed
		// first.
		try { cashregisterBill.setPaidAmountCash(new BigDecimal(config.getString("racun.kesh").trim())); } catch(Exception e) {}
		try { cashregisterBill.setPaidAmountCard(new BigDecimal(config.getString("racun.kartica"))); } catch(Exception e) {}
		try { cashregisterBill.setPaidAmountCheck(new BigDecimal(config.getString("racun.cek"))); } catch(Exception e) {}
		
		cashregisterBill.setPreBill(false);
		cashregisterBill.setOperaterPassword("0000");
		cashregisterBill.setOperaterCode("1");
		cashregisterBill.setCashRegisterCode("1");
		
		// Runs when none of the three payment getters returns a value.
		if((cashregisterBill.getPaidAmountCard() == null) && 
				(cashregisterBill.getPaidAmountCash() == null) && 
				(cashregisterBill.getPaidAmountCheck() == null))
		{
			this.opis = "Iznos kartice, ceka i gotovine ne mogu biti null zajedno.";
		}
		
		
		
	    return cashregisterBill;
	}
	
	@SuppressWarnings("unchecked")
	public CashRegisterControl loadControl(String resource) throws ConfigurationException
	{
		Object prop;
		int size = 0;

		this.config = new XMLConfiguration(resource);
		
		CashRegisterControl cashRegisterControl = new CashRegisterControl();
				
		// Unlike bills, the control file's keys are read from the root, including opis.
		prop = config.getProperty("kontrola[@kod]");
		
		String opis = config.getString("opis[@opis]");
		if(opis != null)
			this.opis = opis;
		String ime = config.getString("opis[@ime]");
		if(ime != null)
			this.ime = ime;
			
		//ili kontrola ili kolekcija!
		
		if (prop instanceof Collection)
			size = ((Collection) prop).size();
		else 
			size = 1;
		
		for(int i=0; i< size; i++)
		{
		  HashMap<String, String> map = new HashMap<String,String>();	
			// These keys carry no index, so every iteration reads the first kontrola element, and
			// setParameters takes a new map each time.
			cashRegisterControl.setControlCode(config.getString("kontrola[@kod]"));
			
			map.put(config.getString("kontrola[@paramId1]"), config.getString("kontrola[@paramVrednost1]"));
			map.put(config.getString("kontrola[@paramId2]"), config.getString("kontrola[@paramVrednost2]"));
			map.put(config.getString("kontrola[@paramId3]"), config.getString("kontrola[@paramVrednost3]"));	
			
		 cashRegisterControl.setParameters(map);
		}
		
		return cashRegisterControl;
	}
	
	
	public static void main(String[] args)
	{
		TestParser tp = new TestParser();
		
		try {
			// Loads one sample bill from a relative path and discards any ConfigurationException.
			tp.loadBill("testovi\\test1.xml");
		} catch (ConfigurationException e) {
			
		}
	}

	public String getOpis() {
		return opis;
	}

	public void setOpis(String opis) {
		this.opis = opis;
	}

	public String getIme() {
		return ime;
	}

	public void setIme(String ime) {
		this.ime = ime;
	}
	
}
