package rs.evvinor.kasa.databaseEngine;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import rs.evvinor.kasa.databaseEngine.exception.FiscalBaseException;
import rs.evvinor.msg.device.cashregister.data.Article;
import rs.evvinor.msg.device.interfaces.cashRegister.BillInterface;

/**
 * Klasa DatabaseEngine, implementira poslovnu logiku za rad sa Fiskalnim bazama
 *
 */
public class DatabaseEngine {
	private Connection conn;
	private String databasePath;
	private String baseName;
	
	/**
	 * Inicijalizacija objekta klase DatabaseEngine, vrsi kontrole i kreira direktorijum fiskalne baze
	 * 
	 * @param workingDirectory	Putanja do direktorijuma gde radi fiskalna kasa
	 * @param workingSubfolder	Podbfolder u kome radi fiskalna kasa, ukoliko postoji vise fiskalnih kasa, svaka koristi razlicit workingSubfolder
	 * @param baseName			Ime fiskalne baze
	 * @throws FiscalBaseException	Baca exception ukoliko nije moguce kreirati direktorijum fiskalne baze
	 */	
	public DatabaseEngine(String workingDirectory, String workingSubfolder, String baseName) throws FiscalBaseException {
		// The folder is built from workingDirectory and workingSubfolder with backslash
		// separators, so the resulting path has the Windows form, e.g. "\pezardevice\\kasa1\".
		File path;
		
		// A null subfolder becomes empty, which leaves a doubled separator in the path rather than
		// failing.
		if(workingSubfolder == null)
			workingSubfolder = "";
		if(workingDirectory == null)
			workingDirectory = "\\pezardevice";
		
		path = new File(workingDirectory + "\\" + workingSubfolder+ "\\");
		
		// The directory is created only when missing; if mkdirs fails the object is never built,
		// so every later method can assume the folder exists.
		if (!path.exists()) 
			if(!path.mkdirs()) 
				throw new FiscalBaseException("Nemoguce kreirati direktorijum za smestanje fiskalne baze");
	
		// The database file name is derived from this path plus ".db" in openConn, e.g.
		// "\pezardevice\\\\kasa1\\mpl.db" from subfolder "kasa1" and baseName "mpl".
		this.databasePath = workingDirectory + "\\" + workingSubfolder + "\\" + baseName;
		// baseName is also used as the table name and is concatenated into SQL, so it has to be a
		// valid identifier.
		this.baseName = baseName;
	}
	
	
	public Connection getConnection() {
		return conn;
	}

	public void setConnection(Connection connection) {
		this.conn = connection;
	}

	/**
	 * Every public operation opens a fresh connection and closes it afterwards, so conn is valid
	 * only inside one call.
	 */
	private void openConn() throws FiscalBaseException{
		try {
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + databasePath + ".db");
		} catch (Exception e) {
			e.printStackTrace();
			throw new FiscalBaseException("Otvaranje fiskalne baze neuspelo, putanja: " + databasePath);	
		}
	}
	
	/**
	 * Callers must have called openConn first; with conn still null this throws a
	 * NullPointerException, not a FiscalBaseException.
	 */
	private void closeConn() throws FiscalBaseException{
		try {
			conn.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new FiscalBaseException("Zatvaranje fiskalne baze neuspelo, putanja: " + databasePath);
		}
	}
	
	/**
	 * Kreira tabelu fiskalne baze ukoliko ne postoji.
	 * 
	 * @throws FiscalBaseException 	Baca exceptione nastale zbog neuspesnog otvaranja/zatvaranja baze ili kreiranja tabele
	 */	
	public void createDatabase() throws FiscalBaseException {
		
		// The table has three untyped columns in the order plu, sifra, naziv; setPlu inserts
		// positionally and relies on that order.
		openConn();
		try {
			Statement stat = conn.createStatement();
			stat.executeUpdate("create table if not exists "+ baseName + " (plu, sifra, naziv);");
			stat.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new FiscalBaseException("Zatvaranje fiskalne baze neuspelo, putanja: " + databasePath);
		}
		closeConn();
	}
	
	/**
	 * Iz baze/mpl tabele brise red, na osnovu prosledjenog PLU-a
	 * 
	 * @param plu 					PLU artikla koji potrebno obrisati iz baze/mpl tabela
	 * @throws FiscalBaseException 	Baca exceptione nastale zbog neuspesnog otvaranja/zatvaranja baze ili brisanja
	 */	
	public void deletePluRecord(String plu) throws FiscalBaseException {
		
		openConn();
		try {
			Statement stat = conn.createStatement();
			// plu goes through Integer.parseInt, so a non-numeric value throws
			// NumberFormatException, which this catch does not handle, and leading zeros are
			// dropped, e.g. "007" matches '7'.
			int brRecords = stat.executeUpdate("delete from " + baseName + " where plu='" + Integer.parseInt(plu) + "';");
			System.out.print("Broj obrisanih u fiskalnoj bazi:" + brRecords);
			stat.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new FiscalBaseException("Brisanje artikla iz baze neuspelo, putanja: " + databasePath);
		}

		closeConn();
	}
	
	/**
	 * U bazu se insertuja novi red
	 * 
	 * @param sifra 				Sifra artikla
	 * @param plu					PLU artikla
	 * @param naziv					Naziv artikla
	 * @throws FiscalBaseException 	Baca exceptione nastale zbog neuspesne inicijalizacije/otvaranja/zatvaranja fiskalne baze
	 */	
	public void setPlu(String sifra, String plu, String naziv) throws FiscalBaseException {

		openConn();
		try {
			// The insert has no uniqueness check, so calling it twice for one PLU leaves duplicate
			// rows that the getters then read.
			PreparedStatement prep = conn.prepareStatement("insert into " + baseName + " values (?, ?, ?);");
			prep.setString(1, plu);
			prep.setString(2, sifra);
			prep.setString(3, naziv);
			prep.addBatch();

			// Auto-commit is turned off only around the batch so the single row is committed when
			// it is switched back on.
			conn.setAutoCommit(false);
			prep.executeBatch();
			conn.setAutoCommit(true);

		} catch (Exception e) {
			e.printStackTrace();
			throw new FiscalBaseException("Upisivanje u bazu neuspelo, baza: " + databasePath);
		}
		closeConn();
	}

	/**
	 * Iz baze se na osnovu PLU-a cita sifra, ukoliko postoji. Ukoliko sifra ima vise vrednosti, jasno je da postoji nekonzistentnost fiskalne baze
	 * 
	 * @param plu 					PLU artikla za koji potrebno dovaditi Sifru
	 * @throws FiscalBaseException 	Baca exceptione nastale zbog neuspesne inicijalizacije/otvaranja/zatvaranja fiskalne baze
	 * @return sifra				Vraca sifru za prosledjen PLU, ili null ukoliko taj PLU jos ne postoji u bazi
	 */	
	public String getSifra(String plu)  throws FiscalBaseException{
		String sifra = null;
		openConn();
		try {
			PreparedStatement stat = conn.prepareStatement("select sifra,plu from " + baseName + " where plu=?;");
			stat.setString(1, plu);
			ResultSet rs1 = stat.executeQuery();

			// If several rows match, the loop keeps the last one; with no match the result stays
			// null.
			while (rs1.next()) {
				sifra=rs1.getString("sifra");
			}
			rs1.close();
			stat.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new FiscalBaseException("Citanje iz baze neuspelo, baza: " + databasePath);
		}
		closeConn();
		return sifra;
	}


	/**
	 * Iz baze se na osnovu Sifre cita naziv, ukoliko postoji. Ukoliko ne posotji, metoda vraca null
	 * 
	 * @param sifra 				Sifra artikla za koji potrebno dovaditi naziv
	 * @throws FiscalBaseException 	Baca exceptione nastale zbog neuspesne inicijalizacije/otvaranja/zatvaranja fiskalne baze
	 * @return naziv				Vraca naziv za prosledjenu sifru, ili null ukoliko ne posotji takva sifra
	 */	
	public String getNaziv(String sifra) throws FiscalBaseException {
		String naziv = null;
		openConn();
		try {
			PreparedStatement stat = conn.prepareStatement("select naziv from " + baseName + " where sifra=?;");
			stat.setString(1, sifra);
			ResultSet rs1 = stat.executeQuery();

			while (rs1.next()) {
				naziv = rs1.getString("naziv");
			}
			rs1.close();
			stat.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new FiscalBaseException("Citanje naziva iz baze neuspelo, baza: " + databasePath);
		}
		closeConn();
		return naziv;
	}

	/**
	 * Iz baze se na osnovu Sifre cita plu, ukoliko postoji. Ukoliko ne posotji, metoda vraca null
	 * 
	 * @param sifra 				Sifra artikla za koji potrebno dovaditi plu
	 * @throws FiscalBaseException 	Baca exceptione nastale zbog neuspesne inicijalizacije/otvaranja/zatvaranja fiskalne baze
	 * @return plu					Vraca plu sifre ili null, ukoliko ne posotji plu za prosledjenu sifru
	 */	
	public String getPlu(String sifra) throws FiscalBaseException {
		String plu = null;
		openConn();
		try {
			PreparedStatement stat = conn.prepareStatement("select sifra,plu from " + baseName + " where sifra=?;");
			stat.setString(1, sifra);
			ResultSet rs1 = stat.executeQuery();

			while (rs1.next()) {
				plu=rs1.getString("plu");
			}
			rs1.close();
			stat.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new FiscalBaseException("Citanje plu-a iz baze neuspelo, baza: " + databasePath);
		}
		closeConn();
		return plu;
	}

	/**
	 * Vrsi drop i ponovnu inicijalizaciu postojece fiskalne baze
	 * 
	 * @throws FiscalBaseException 	Baca exceptione nastale zbog neuspesnog otvaranja/zatvaranja ili drop/create-a fiskalne baze
	 */	
	public void dropDatabase() throws FiscalBaseException {
		
		// The drop and the create each use their own connection, so a failure after the drop
		// leaves the base without a table.
		openConn();
		try {
			Statement stat = conn.createStatement();
			stat.executeUpdate("drop table if exists " + baseName + ";");	
			stat.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new FiscalBaseException("Drop funkcija nad fiskalnom bazom neuspela.");
		}
		closeConn();
		
		openConn();
		try {
			Statement stat = conn.createStatement();
			stat.executeUpdate("create table if not exists "+baseName+" (plu, sifra, naziv);");	
			stat.close();
		} catch (SQLException e) {
			e.printStackTrace();
			throw new FiscalBaseException("Create funkcija nad fiskalnom bazom neuspela.");
		}
		closeConn();
	}
	
	/**
	 * The driver is expected to position on the single aggregate row without next(), so getInt(1)
	 * reads the count directly.
	 */
	public Integer getNumberOfRows() throws FiscalBaseException{
		openConn();
		Integer numberOfRows;
		try {
			Statement stat = conn.createStatement();
			ResultSet rs1 = stat.executeQuery(String.format("select COUNT(plu) FROM "+baseName+" AS count;"));
			numberOfRows = rs1.getInt(1);
			rs1.close();
			
			stat.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new FiscalBaseException("Citanje iz baze neuspelo, baza: " + databasePath );
		}
		closeConn();
		return numberOfRows;
	}

	public Integer getMaxTemp() throws FiscalBaseException{
		openConn();
		Integer temp;
		try {
			Statement stat = conn.createStatement();
			// max is taken over text, so "temp9" sorts above "temp10" and the result is the
			// lexically largest number, not the numeric one.
			ResultSet rs1 = stat.executeQuery("select max(sifra) FROM "+baseName+" WHERE sifra like 'temp%';");
			String tempStr = rs1.getString(1);
			// An empty table or no temp rows gives 0, so the next generated number can start at 1.
			if(tempStr==null||"".equals(tempStr)){
				temp = 0;
			}else{
				temp = Integer.parseInt(tempStr.replace("temp", ""));
			}
			rs1.close();
			
			stat.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new FiscalBaseException("Citanje iz baze neuspelo, baza: " + databasePath );
		}
		closeConn();
		return temp;
	}

	
	/**
	 * Vrsi poredjenje naziva iz baze sa nazivima iz racuna po sifri; ukoliko dodje do razlike u nazivu nije moguce stampati racun.
	 * 
	 * @throws FiscalBaseException 	Baca exception kada se naziv u bazi razlikuje od naziva na racunu, ili zbog neuspesnog citanja fiskalne baze
	 */	
	public void checkNames(BillInterface billInterface) throws FiscalBaseException{

		Integer length = billInterface.getArticles().size();
		String naziv;
		String naziv1;
		
		
		for(int i=0; i<length;i++){
			naziv = this.getNaziv(((Article) billInterface.getArticles().get(i)).getSifra());
			naziv1 = ((Article) billInterface.getArticles().get(i)).getName();
			// Names are compared exactly, so case or whitespace differences also block the bill.
			if(naziv != null){
				if(!naziv1.equals(naziv)){
					throw new FiscalBaseException("Detektovana promena naziva artikla u bazi, da bi mogli da odstampate ovaj racun,\npotrebno je da prvo ispraznite sve artikle iz baze ili da vratite stari naziv. Sifra:"+  
							((Article) billInterface.getArticles().get(i)).getSifra()
							+", naziv:"
							+ ((Article) billInterface.getArticles().get(i)).getNameNoPlu()
							+ ", naziv u printeru:"
							+ naziv.substring(2, naziv.length())
							+ ", pozicija na racunu: "
							+ String.valueOf(i+1));
				}
			}
		}
	}
}
