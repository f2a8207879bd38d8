package uk.co.privevel.pdv.db.upgrade;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Interface for upgrading databases to new versions
 */
public interface DatabaseUpgrade {
	/**
	 * Returns the database version this upgrade leads to
	 * 
	 * @return The database version that this upgrade leads to
	 */
	float getVersion();
	
	/**
	 * Upgrade to the version specified
	 * 
	 * @param conn The connection to the database that needs upgrading
	 * @throws SQLException Thrown if there is a problem upgrading the database
	 * @throws IOException If there is a problem loading the upgrade SQL from file it throws an exception
	 */
	void databaseUpgrade(Connection conn) throws SQLException, IOException;
	
	/**
	 * Executed before last housekeeping actions (such as setting format version)
	 * 
	 * @param conn The connection to the database that has just been upgraded
	 * 
	 * @throws SQLException Thrown if there is a problem accessing data
	 */	
	void afterUpgrade(Connection conn) throws SQLException;
	
	/**
	 * Executed before any other upgrade actions
	 * 
	 * @param conn The connection to the database that is to be upgraded
	 */
	void beforeUpgrade(Connection conn);
}
