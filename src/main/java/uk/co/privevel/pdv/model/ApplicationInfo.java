/*
 * Stores and reads string values by key in the Application table through the shared Database
 * helpers. set first calls getValue on the same connection to choose between the UPDATE and INSERT
 * statements, so each write costs one SELECT plus one change.
 */
package uk.co.privevel.pdv.model;

import java.sql.Connection;
import java.sql.SQLException;

import uk.co.privevel.pdv.db.Database;

public class ApplicationInfo {
	public static final String TABLE_NAME_APPLICATION = "Application";
	
	public static final String FIELD_THEKEY = TABLE_NAME_APPLICATION + ".TheKey";
	public static final String FIELD_VALUE = TABLE_NAME_APPLICATION + ".Value";

	public static final String FIELDS = FIELD_THEKEY + ", " + FIELD_VALUE;
	
	public static final String INSERT = "INSERT INTO " + TABLE_NAME_APPLICATION + " ("
			+ FIELDS + ") values (?,?)";

	/**
	 * The parameters run value then key, the reverse of INSERT, so the argument arrays in set must
	 * keep their differing orders.
	 */
	public static final String UPDATE = "UPDATE " + TABLE_NAME_APPLICATION + " SET "
			+ FIELD_VALUE + " = ? WHERE " + FIELD_THEKEY + " = ?";
	
	public ApplicationInfo(){

	}
	
	private static final String SELECT = "SELECT " + ApplicationInfo.FIELD_VALUE
			+ " FROM " + ApplicationInfo.TABLE_NAME_APPLICATION + " WHERE " +
			ApplicationInfo.FIELD_THEKEY + " = ?";
	
	
	/**
	 * Set a value. Updates the existing row for the key, or inserts a new one if none exists.
	 * 
	 * @param key
	 * @param value
	 * @param conn
	 * @throws SQLException
	 */
	public static void set(final String key, final String value, Connection conn) throws SQLException {
		// A null result counts as no row for the key, so a new row is inserted instead.
		if (getValue(key, conn) != null){
			Database.executeUpdate(UPDATE, new Object[] {value, key}, conn);
		} else {
			Database.executeUpdate(INSERT, new Object[] {key, value}, conn);
		}
	}
	
	public static String getValue(final String key, final Connection conn) throws SQLException {
		return Database.loadValue(String.class, Database.prepareStatement(SELECT, new Object[] {key}, conn));
	}
}
