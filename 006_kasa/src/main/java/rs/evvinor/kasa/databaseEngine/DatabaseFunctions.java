/*
 * Keeps article rows in one SQLite file per name, workingDirectory\subfolder\name.db, inside a
 * table named by the upper-cased name with columns plu, sifra and naziv. createDatabase makes the
 * folder, file and table, openDatabase returns the connection the other methods take, and
 * closeDatabase closes it. addNewData checks getPlu and getNaziv before it inserts.
 */
package rs.evvinor.kasa.databaseEngine;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DatabaseFunctions

{	
	  
 /**
  * File.mkdir creates only the last folder level, so workingDirectory itself must already exist.
  */
 public static void createDatabase(String workingDirectory,String subfolder,String name) throws Exception
 {
	 String folder=workingDirectory+"\\"+subfolder;
	 new File(folder).mkdir();
	 Class.forName("org.sqlite.JDBC");
	 Connection conn =
	      DriverManager.getConnection(
	        "jdbc:sqlite:"+folder+"\\"+name+".db");
	 Statement stat = conn.createStatement();
	    stat.executeUpdate("create table if not exists "+name.toUpperCase()+" (plu, sifra, naziv);");
	 stat.close();
	 conn.close();
 }
 /**
  * Makes no folder or table, so createDatabase has to run first for later queries to find the
  * table.
  */
 public static Connection openDatabase(String workingDirectory, String subfolder, String name) throws Exception
 {
	 String folder=workingDirectory+"\\"+subfolder;
	 Class.forName("org.sqlite.JDBC");
	 Connection conn =
			 DriverManager.getConnection(
			        "jdbc:sqlite:"+folder+"\\"+name+".db");
	 
	 return conn;
	 
 }
 
 public static void closeDatabase(Connection conn) throws Exception
 {
	 conn.close();
 }
 /**
  * The first create lets DROP TABLE succeed when the table is missing, and the last one leaves an
  * empty table with the same columns.
  */
 public static void dropTable(Connection conn,String name) throws  Exception
 {
	  Statement stat = conn.createStatement();
	  stat.executeUpdate("create table if not exists "+name.toUpperCase()+" (plu, sifra, naziv);");
	  stat.executeUpdate("DROP TABLE "+name.toUpperCase());
	  stat.executeUpdate("create table if not exists "+name.toUpperCase()+" (plu, sifra, naziv);");
	  stat.close();
	 
 }

 /**
  * A sifra that is already stored must keep its plu and naziv, otherwise an exception asks to
  * empty the printer's articles; with (5, A1, Milk) stored, plu 6 with A1 throws, and (5, A1,
  * Milk) returns without inserting.
  */
 public static void addNewData(Connection conn, Integer plu,String sifra,String naziv,String tableName) throws Exception
 {
	 Integer pl=getPlu(conn, tableName, sifra);
	 if(pl!=null)
	 {
		 if(!pl.equals(plu))
		 {
			 throw new Exception("Detektovana losa sinhronizacija, morate isprazniti artikle iz stampaca i" +
			 		" onda tek izdati racun.");
		 }
	 }
	 String nzv=getNaziv(  conn, tableName, sifra);
	 if(nzv!=null)
	 {
		 if(!nzv.equals(naziv))
		 {
			 throw new Exception("Detektovana promena naziva na sifri, morate isprazniti artikle iz stampaca i" +
			 		" onda tek izdati racun."); 
		 }
	
	 }
	 // By this point any stored value matches the given one, so when both are found the row
	 // already exists and no duplicate is inserted.
	 if((nzv!=null)&&(pl!=null)&&(nzv.equals(naziv))&&(pl.equals(plu)))
	 {
		 return;
	 }
		 PreparedStatement prep = conn.prepareStatement(
			        "insert into "+tableName.toUpperCase()+" values (?, ?, ?);");
			 prep.setString(1, String.valueOf(plu));
			  prep.setString(2,sifra);
				    prep.setString(3,naziv );
				    prep.addBatch();
			    // Turning auto-commit back on commits the one-item batch.
			    conn.setAutoCommit(false);
			    prep.executeBatch();
			    conn.setAutoCommit(true);
			    	  
 }
 
 
 
 public static void updateNaziv(Connection conn, String sifra, String naziv ) throws Exception
 {
	 
 }
 
 /**
  * Yields the naziv of the last matching row, or null when sifra has no row.
  */
 public static String getNaziv(Connection conn,String tableName,String sifra) throws Exception
 {
	 	String naziv=null;
	    PreparedStatement stat = conn.prepareStatement("select naziv from "+tableName.toUpperCase()+" where sifra=?;");
	    stat.setString(1,sifra);
	    ResultSet rs1 = stat.executeQuery();
	    while (rs1.next()) { 	  
	    	naziv = rs1.getString("naziv");	  
	    }
	    rs1.close();
	    stat.close();
 	 return naziv;
 }
 /**
  * A stored plu that is not an integer makes Integer.valueOf throw, and no matching row returns
  * null.
  */
 public static Integer getPlu(Connection conn,String tableName,String sifra) throws Exception
 {
	    String plu=null;
	   
	    PreparedStatement stat = conn.prepareStatement("select plu from "+tableName.toUpperCase()+" where sifra=?;");
	    stat.setString(1,sifra);
	    ResultSet rs1 = stat.executeQuery();
	   while (rs1.next()) {
	    	
	    	plu = rs1.getString("plu");
	    	
	    	 }
	    	rs1.close();
	    	stat.close();
	    	
	if(plu==null) return null;
	 return Integer.valueOf(plu);
 }
 
 /**
  * The quoted literal matches the text form of plu written by addNewData, and a null plu is
  * formatted as 'null'.
  */
 public static String getSifra(Connection conn, String tableName, Integer plu) throws Exception
 {
	 String sifra=null;   
	    Statement stat = conn.createStatement();
	    ResultSet rs1 = stat.executeQuery((String.format("select sifra,plu from "+tableName.toUpperCase()+" where plu='%s';",plu)));
	    
	    while (rs1.next()) {
	    	  // read the result set
	    	sifra = rs1.getString("sifra");
	    	 }
	    rs1.close();
	    stat.close();
	    
	 return sifra;
 }
 public static Integer getNumberOfRows(Connection conn, String tableName) throws Exception
 {
	    Statement stat = conn.createStatement();
	    ResultSet rs1 = stat.executeQuery(String.format("select COUNT(plu) FROM "+tableName.toUpperCase()+" AS count;"));
	    Integer numberOfRows=rs1.getInt(1);
	    rs1.close();
	    stat.close();
	    
	       
return numberOfRows;
	 
}
 /**
  * Because the maximum starts from 0, an empty table or only negative values return 0; stored 3,
  * 12 and 7 return 12.
  */
 public static Integer getMaxPlu(Connection conn, String tableName) throws SQLException
 {
	 Integer max=0;
	    Statement stat = conn.createStatement();
	    ResultSet rs1 = stat.executeQuery(String.format("select plu AS plu FROM "+tableName.toUpperCase()+" AS count;"));
	    while (rs1.next()) {
	    	  // read the result set
	    	String max1 = rs1.getString("plu");
	    
	     if(Integer.parseInt(max1)>max) max=Integer.parseInt(max1);

		      	 }
	    rs1.close();
	    stat.close();
return max;
	    
	 
}


/**
 * Runs creation, opening, row count and maximum lookup against a test database, printing any
 * exception.
 */
public static void main(String args[])
{
 
	try {
		DatabaseFunctions.createDatabase("c:\\temp","testBaza","testBaza");
	
		Connection conn=DatabaseFunctions.openDatabase("c:\\temp","testBaza", "testBaza");
	
		DatabaseFunctions.getNumberOfRows(conn,"testBaza");
		
			 DatabaseFunctions.getMaxPlu(conn, "testBaza");
		
	
	}
	catch(Exception e)
	{
		e.printStackTrace();
	}

}
}
