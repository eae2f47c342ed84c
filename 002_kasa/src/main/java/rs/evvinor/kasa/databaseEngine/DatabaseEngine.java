/*
 * Creates the SQLite database file and its tables if they are missing, then opens and holds a
 * connection to it.
 */
package rs.evvinor.kasa.databaseEngine;

import java.sql.Connection;

public class DatabaseEngine {

	Connection connection;
	
	/**
	 * Creation must come first so that the tables exist before the connection opens.
	 */
	public DatabaseEngine(String workingDirectory,String workingSubfolder,String baseName) throws Exception{
		DatabaseFunctions.createDatabase(workingDirectory,workingSubfolder,baseName);
		connection = DatabaseFunctions.openDatabase(workingDirectory,workingSubfolder,baseName);
	}
	
	public Connection getConnection() {
		return connection;
	}

	public void setConnection(Connection connection) {
		this.connection = connection;
	}
}
