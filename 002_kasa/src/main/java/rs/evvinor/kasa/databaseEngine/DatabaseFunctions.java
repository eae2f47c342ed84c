/*
 * Static helpers over a SQLite file at directory\subfolder\name.db. The file holds one article
 * table named after the upper-cased base name, with columns plu, sifra and naziv, plus a "params"
 * key-value table holding a wrap-around counter. Callers create the file once, open a connection
 * and pass it to every helper; no helper except closeDatabase closes it.
 */
package rs.evvinor.kasa.databaseEngine;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseFunctions {

	static String PARAMETERS_DATABASE="params";
	static String PARAMETERS_ID="COUNTER_ID";

	
	/**
	 * mkdir creates only the last folder level, and SQLite creates the .db file when the
	 * connection opens. The "if not exists" clauses make repeated calls harmless, and this
	 * connection is closed again before returning.
	 */
	public static void createDatabase(String workingDirectory,String subfolder,String name) throws Exception{
		
		String folder = workingDirectory+"\\"+subfolder;
		new File(folder).mkdir();
	
		Class.forName("org.sqlite.JDBC");
		Connection conn = DriverManager.getConnection("jdbc:sqlite:"+folder+"\\"+name+".db");
		Statement stat = conn.createStatement();
		
		
		stat.executeUpdate("create table if not exists "+name.toUpperCase()+" (plu, sifra, naziv);");
		stat.executeUpdate("create table if not exists "+PARAMETERS_DATABASE+" (param_id, param_value);");
		stat.close();
		conn.close();
	}
	
	public static Connection openDatabase(String workingDirectory,String subfolder,String name) throws Exception{
		
		String folder = workingDirectory+"\\"+subfolder;
		
		Class.forName("org.sqlite.JDBC");

		Connection conn = DriverManager.getConnection("jdbc:sqlite:"+folder+"\\"+name+".db");
		
		return conn;
	}
	
		
	/**
	 * Advances the stored counter and returns the new value, which runs from 0 to maxId and then
	 * wraps to 0. For example, with maxId 10, a stored 9 gives "10" and a stored 10 gives "0".
	 * When no counter row exists, "0" is returned and a row is inserted; otherwise the row is
	 * updated.
	 */
	public static String getNextId(Connection conn, Integer maxId) throws Exception{
		String id = null;

		String id1 = null;
        
        Statement stat = conn.createStatement();
        String query = String.format("select param_value from "+PARAMETERS_DATABASE+" where param_id='%s';", PARAMETERS_ID);
        ResultSet rs1 = stat.executeQuery(query);
        
        // If several counter rows match, the last one read wins.
        while (rs1.next()) {
        	id1 = rs1.getString("param_value");
        }
        
        rs1.close();
        stat.close();

        if(id1==null)
        	id = "0";
        else if(Integer.valueOf(id1)>=maxId)
        	id="0";
        else{
        	Integer idtemp = Integer.valueOf(id1);
        	idtemp=idtemp+1;
        	
        	id=idtemp.toString();
        }
        
        PreparedStatement prep = null;
        
        if(id1==null){
        	prep = conn.prepareStatement("insert into "+PARAMETERS_DATABASE+" values (?, ?);");
	        	prep.setString(1, PARAMETERS_ID);
	            prep.setString(2, id);
        }else{
        	prep = conn.prepareStatement("UPDATE "+PARAMETERS_DATABASE +" SET param_value = ?  WHERE param_id = '"+PARAMETERS_ID+"'");
        		prep.setString(1, id);
        }
        
        // Auto-commit is switched off only around the single write; turning it back on commits
        // that write.
        conn.setAutoCommit(false);
        prep.execute();
        conn.setAutoCommit(true);
		
        return id;
	}
	
	public static void closeDatabase(Connection conn) throws Exception{
		conn.close();
	}
	
	/**
	 * Creating the table first lets the DROP succeed even when the table is missing. Recreating it
	 * leaves an empty table, so the net effect is clearing all article rows.
	 */
	public static void dropTable(Connection conn,String name) throws Exception{
		Statement stat = conn.createStatement();
		stat.executeUpdate("create table if not exists "+name.toUpperCase()+" (plu, sifra, naziv);");
		
		stat.executeUpdate("DROP TABLE "+name.toUpperCase());
		stat.executeUpdate("create table if not exists "+name.toUpperCase()+" (plu, sifra, naziv);");
		
		stat.close();
	}
	
	/**
	 * Stores a plu/sifra/naziv mapping while keeping each sifra tied to one plu and one name. A
	 * sifra already stored with a different plu or name throws. An exact existing match returns
	 * without writing, and in any other case a new row is inserted.
	 */
	public static void addNewData(Connection conn,Integer plu,String sifra,String naziv,String tableName) throws Exception{
		
		Integer pl = getPlu(conn,tableName,sifra);
		
		if(pl != null && !pl.equals(plu)){
			throw new Exception("Detektovana losa sinhronizacija, morate isprazniti artikle iz stampaca i onda tek izdati racun.");
		}
		
		String nzv = getNaziv(conn,tableName,sifra);
		
		if(nzv != null && !nzv.equals(naziv)){
			throw new Exception("Detektovana promena naziva na sifri, morate isprazniti artikle iz stampaca i onda tek izdati racun.");
		}
		
		if(nzv != null && pl != null && nzv.equals(naziv) && pl.equals(plu))
			return;
	    
		PreparedStatement prep = conn.prepareStatement("insert into "+tableName.toUpperCase()+" values (?, ?, ?);");
	        prep.setString(1, String.valueOf(plu));
	        prep.setString(2, sifra);
	        prep.setString(3, naziv);
	        prep.addBatch();
        
	    conn.setAutoCommit(false);
	    prep.executeBatch();
	    conn.setAutoCommit(true);
	}
	
	/**
	 * Returns the name of the last row matching sifra, or null if none matches.
	 */
	public static String getNaziv(Connection conn,String tableName,String sifra) throws Exception{
		String naziv = null;
		
		PreparedStatement stat = conn.prepareStatement("select naziv from "+tableName.toUpperCase()+" where sifra=?;");
		stat.setString(1, sifra);
        
        ResultSet rs1 = stat.executeQuery();
        while (rs1.next()) {
            naziv = rs1.getString("naziv");
        }
        
        rs1.close();
        stat.close();

        return naziv;
	}
	
	/**
	 * Values are stored as text, so plu is parsed back to Integer; null means the sifra is
	 * unknown.
	 */
	public static Integer getPlu(Connection conn,String tableName,String sifra) throws Exception{
		String plu = null;
		
		PreparedStatement stat = conn.prepareStatement("select plu from "+tableName.toUpperCase()+" where sifra=?;");
		stat.setString(1, sifra);
        
        ResultSet rs1 = stat.executeQuery();
        
        while (rs1.next()) {
            plu = rs1.getString("plu");
        }
        
        rs1.close();
        stat.close();
        
        if(plu == null)
        	return null;
        
        return Integer.valueOf(plu);
	}
	
	public static String getSifra(Connection conn,String tableName,Integer plu) throws Exception{
		String sifra = null;
		
		// The plu is bound as text to match how addNewData stores it; the last matching row wins.
		PreparedStatement stat = conn.prepareStatement("select sifra,plu from "+tableName.toUpperCase()+" where plu=?;");
		stat.setString(1, String.valueOf(plu));

		ResultSet rs1 = stat.executeQuery();
        
        while (rs1.next()) {
            sifra = rs1.getString("sifra");
        }
        
        rs1.close();
        stat.close();
        
        return sifra;
	}
	
	public static void updateNaziv(Connection conn,String sifra,String naziv) throws Exception{
		
	}
	
	public static Integer getNumberOfRows(Connection conn,String tableName) throws Exception{
		Statement stat = conn.createStatement();
		// COUNT always yields one row, and that value is read as the row count.
		ResultSet rs1 = stat.executeQuery(String.format("select COUNT(plu) FROM "+tableName.toUpperCase()+" AS count;"));
		Integer numberOfRows = rs1.getInt(1);
		
		rs1.close();
        stat.close();
        
		return numberOfRows;
	}
	
	/**
	 * Scans every plu as text and keeps the largest parsed value; an empty table returns 0.
	 */
	public static Integer getMaxPlu(Connection conn,String tableName) throws SQLException{
		
		Integer max=0;
		Statement stat = conn.createStatement();
		ResultSet rs1 = stat.executeQuery(String.format("select plu AS plu FROM "+tableName.toUpperCase()+" AS count;"));
		
		while (rs1.next()) {
            String max1 = rs1.getString("plu");
            
            
            if(Integer.parseInt(max1)>max)
            	max = Integer.parseInt(max1);
        }
        
		rs1.close();
        stat.close();
        
		return max;
	}
	
	/**
	 * Manual run that creates and opens a test database under c:\temp, queries it, and prints the
	 * next counter value with maxId 10.
	 */
	public static void main(String[] args){
		try{
			DatabaseFunctions.createDatabase("c:\\temp","testBaza","testBaza");
			Connection conn = DatabaseFunctions.openDatabase("c:\\temp","testBaza","testBaza");
			DatabaseFunctions.getNumberOfRows(conn,"testBaza");
			
			DatabaseFunctions.getMaxPlu(conn,"testBaza");
			
			System.out.println(DatabaseFunctions.getNextId(conn,10));
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
