/*
 * Turns the status text in outFolder's MainOut.dat into a result map. Status 0 gives an OK entry,
 * and any other text gives an error entry carrying its message from the codes table. The class
 * also exposes the file extensions to expect, and both tables are static and built when the class
 * loads.
 */
package rs.evvinor.kasa.putGetEngine;

import java.io.IOException;
import java.util.HashMap;
import java.util.Vector;

public class DataGetter 
{

			
 /**
  * INFO_ERROR and INFO_OK double as the keys of dataGet's result map, so callers test for .ERR or
  * .OK.
  */
 public static String INFO_ERROR = ".ERR";
	
 public static String INFO_NOPAPER = "NOPAPER.ERR";
 
 public static String INFO_COMM_ERROR = "COMM.ERR";
 
 public static String INFO_OK = ".OK";
 
 /**
  * Lists each extension in upper and lower case, so a caller comparing with equals can match
  * either spelling.
  */
 private static final Vector<String> fileExtensions=new Vector<String>();
 
 static
 {
	 fileExtensions.add(".OK");
	 fileExtensions.add(".ERR");
	 fileExtensions.add(".XML");
	 fileExtensions.add(".ok");
	 fileExtensions.add(".err");     
	 fileExtensions.add(".xml");
	 
 }
	public DataGetter()  
	{
		
	}
	
   public static HashMap<String, String> dataGet(String outFolder,Integer sequence)
   {
	 
	   HashMap<String,String> returnInfo=new HashMap<String,String>();
		 String data="";
		 try
		 {
		 // CR LF pairs are removed, so 112 followed by CR LF compares as 112; a lone LF stays in
		 // the text and makes the code lookup miss.
		 data=FileTool.readFile(outFolder+"\\MainOut.dat").replace("\r\n","");
		 }
		 catch(IOException e)
		 {
			 // A failed read leaves data empty, which is neither 0 nor a key in codes, so the
			 // result maps .ERR to null and CODE to ERROR.
			 e.printStackTrace();
		 }
		 if(data.equals("0"))
		 {  
			 returnInfo.put(INFO_OK,"OK");
			 
		 }
		 else
		 {
			
			 // Unlisted status text, such as 999, also maps .ERR to null while CODE is still set
			 // to ERROR.
			 returnInfo.put(INFO_ERROR,codes.get(data));
			 returnInfo.put("CODE","ERROR");
			 
		 }
	   return returnInfo;
	   
   }
   
   public static Vector<String> getFileextensions() {
	return fileExtensions;
}
	

	/**
	 * Maps each status code, as the text read from MainOut.dat, to its message; negative and
	 * positive codes share one table, and 0 is listed even though dataGet handles it before any
	 * lookup.
	 */
	private static final HashMap<String, String> codes =new HashMap<String, String>();
	static
	{
		
	  codes.put("112","Greska na stampacu ( podignuta glava stampaca, nedostaje papir itd)" );
	  codes.put("110","Za izvrsenje operacije mora se uraditi dnevni izvestaj" );
	  codes.put("109","Greska pri brisanju" );
	  codes.put("108","dostignut maks broj programiranih artikala" );
	  codes.put("106","ne pravilan format kolicine" );
	  codes.put("105","ne pravilno formirana jedinica mere" );
	  codes.put("104","ne pravilno formirano odeljenje" );
	  codes.put("103","ne pravilno formirana poreska stopa" );
	  codes.put("102","ne pravilno formirana cena" );
	  codes.put("101","ne pravilno formiran naziv artikla" );
	  codes.put("100","Ne pravilan barCode" );
	  codes.put("47","Ne definisana poreska stopa" );
	  codes.put("8","nepravilno uneta vrednost ( nepravline vrednosti kolicine, cene, datuma )" +
	  		" Ova greska se nece desiti ako se radi samo sa programom jer on kontrolise ove vrednosti. " +
	  		"Ali ako manualno definisete cenu npr na nula u kasi , a ne izvrsite naredbu 1 pre" +
	  		" 2 tada se ova greska desava. Ova greska se javalja i ako je vrednost cena*kolicina veoma mala npr." +
	  		" 0.001*0.001 tako da uredjaj pri zaokruzivanju smatra ovo nula vrednoscu. Kod setovanja datuma" +
	  		" ako postavite 31.02.2004 javalja se ova greska" );
	  codes.put("3","vrednost kolicina * cena je prevelika za racun" );
	  codes.put("2","nije definisan artikal ( za ovu gresku ne postoji zvucna signalizacija vec samo " +
	  		"izvrsavanje stampanja racuna stane do trenutka tog artikla tako da je na vama da " +
	  		"procitate ovu gresku i obavestite korisnika o njoj. Ako se radi pravilno ova greska je ne moguca." );
	  codes.put("1","nemogucnost izvrsenja operacije" );
	  codes.put("0","OK" );
	  codes.put("-1","no connection" );
	  codes.put("-2","ne inicijalizovan port" );
	  codes.put("-3","ne postoji port" );
	  codes.put("-4","zauzet port" );
	  codes.put("-5","ne mogucnost komunikacije sa portom" );
	  codes.put("-6","ne podrzavanje rada javax.comm paketa" );
	  codes.put("-21","greska u uredjaju" );
	  codes.put("-22","postoji zapocet racun operacija odbijena" );
	  codes.put("-23","ne moze se stornirati racun mora se ponistiti" );
	  codes.put("-25","Ne pravilno formirani podaci" );
	  codes.put("-26","Ne postoji file ( isbrisan) corrupted" );
	  codes.put("-27","ne pravilan format xml file" );
	  codes.put("-28","Ne postoji definicija artikla" );
	  codes.put("-29","Ne pravilno formiran racun" );
	  codes.put("-30","prevelik broj artikala za jedan racun" );
	  codes.put("-31","prevelik broj stavki placanja za jedan racun" );
	  codes.put("-33","ne pravilan format vrste placanja" );
	  codes.put("-34","ne pravilan format vrednosti placanja" );
	  codes.put("-35","ne validna vrednost com porta" );
	  codes.put("-37","U kasi nema racuna" );
	  codes.put("-38","ne pravilno setovana brzina prenosa" );
	  codes.put("-41","Ne pravilno unet datum za komandu 'd' npr. 12ee04" );
	  codes.put("-42","Pocetni datum je veci od krajnjeg" );
	  codes.put("-11011","Fiscal28 nije upaljen" );
	 
	 }

}
