/*
 * Runs SQL scripts loaded from the classpath against the database, one statement block at a time.
 * Lines are collected into a query until a line starts with the separator marker. That block is
 * then executed on a single shared connection, and any text after the last marker runs at the end.
 * The connection is closed in the finally block even when a statement fails.
 */
package uk.co.privevel.pdv.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.db.Database;

public class PopulateDatabase {
	public static Logger logger = Logger.getLogger(PopulateDatabase.class);

	private static final String TABLE_SEPERATOR = "--TABLESEP";

	private static final String CREATE_TABLE_FILE = "createtable.sql";
	
	public static void createTables() throws SQLException, IOException {
		String ctFile;
		// inside the packaged jar the script is found under src/
		if (System.getProperty("java.class.path").indexOf("PDV.jar") > -1){
			ctFile = "src/createtable.sql";
		} else {
			ctFile = CREATE_TABLE_FILE;
		}
		
		readExecuteSQLFile(ctFile, true);
	}
	
	
	public static void loadMigrationFile(final String filename) throws SQLException, IOException {
		readExecuteSQLFile(filename, true);
	}
	
	private static void readExecuteSQLFile(final String file, boolean throwErrors) throws IOException, SQLException {
		Database.instance();
		BufferedReader tableCreate = new BufferedReader(new InputStreamReader(ClassLoader.getSystemResourceAsStream(file)));
		
		String line = tableCreate.readLine();
		String query = "";
		
		Connection conn = null;
		
		try {
			conn = Database.instance().getConnection();
			
			while (line != null){
				// The marker line itself is dropped, so the lines A, --TABLESEP, B run the query
				// "A\n" and then "B\n".
				if (line.startsWith(TABLE_SEPERATOR)){
					try {
						Database.execute(query, null, conn);
					} catch (SQLException se){
						// Both callers pass true, so a failing block stops the script; with false
						// the block would be skipped and reading would go on.
						if (throwErrors){
							throw se;	
						}
					}
					
					line = tableCreate.readLine();
					query = "";
					continue;
				}
				query = new StringBuilder(query).append(line).append("\n").toString();
				line = tableCreate.readLine();
			}
			
			if (query != null && query.length() > 0){
				try {
					Database.execute(query, null, conn);
				} catch (SQLException se){
					if (throwErrors){
						throw se;	
					}
				}
			}
			
			return;
		} finally {
			Database.closeConnection(conn);
		}
	}
}
