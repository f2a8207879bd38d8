/*
 * Wraps an embedded Derby database. A static block builds the connection URL from DatabaseConfig,
 * and a lazily created singleton loads the driver and hands out connections. Static helpers bind
 * parameter arrays to prepared statements and read results back. Backup and restore go through
 * Derby's backup procedure and its createFrom connection attribute, and the temporary-backup
 * helpers pair them around a fixed folder under the database folder. Because the URL is otherwise
 * fixed when the class loads, reloadDatabaseConfiguration must be called after the configuration
 * changes.
 */
package uk.co.privevel.pdv.db;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.DatabaseConfig;
import uk.co.privevel.util.Util;

public class Database {
	protected static Logger logger;

	static {
		boolean VERBOSE_DERBY_DEBUG = false;

		// Derby's error log is sent to pdv_database.log in a hidden folder under the user's home;
		// the property is set here, before this class opens any connection that would boot the
		// engine.
		final String logFile = System.getProperty("user.home") + File.separator
				+ ".hmrc" + File.separator + "pdv_database.log";

		System.getProperties().setProperty("derby.stream.error.file", logFile);

		logger = Logger.getLogger(Database.class);

		Database.databaseName = DatabaseConfig.getInstance().getDatabaseName();
		Database.databaseBaseFolder = DatabaseConfig.getInstance()
				.getDatabaseFolderPath();
		// protocol and createParameter are compile-time constants, so they can be used here even
		// though they are declared below. databaseConnectionString has no initializer, so the
		// value set here survives. Example: folder /data/ and name pdv give
		// jdbc:derby:/data/pdv;create=true; nothing is inserted between folder and name, so the
		// folder path must end with a separator.
		Database.databaseConnectionString = Database.protocol
				+ Database.databaseBaseFolder + Database.databaseName
				+ Database.createParameter;
	}

	private static final String driver = "org.apache.derby.jdbc.EmbeddedDriver";
	private static final String protocol = "jdbc:derby:";

	private static String databaseName;
	private static String databaseBaseFolder;

	private static final String userProperty = "user";
	private static final String passwordProperty = "password";
	private static final String createParameter = ";create=true";
	/**
	 * Connecting with this URL shuts down the whole Derby engine rather than one database.
	 */
	private static final String derbyShutdownString = "jdbc:derby:;shutdown=true";
	/**
	 * Derby's backup procedure; its single parameter is the target directory.
	 */
	private static final String backupDerbyDatabaseString = "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)";
	private static final String restoreDerbyDatabaseFromString = "jdbc:derby:" + "hmrcpdv" + ";restoreFrom=";

	/**
	 * Derby reports a successful engine shutdown by throwing an SQLException with this code and
	 * SQL state, so shutDown treats this pair as success.
	 */
	private static final int normalDerbyShutdownCode = 50000;
	private static final String normalDerbyShutdownSQLState = "XJ015";

	private static String databaseConnectionString;
	/**
	 * Created by instance() and reset to null by a successful shutDown.
	 */
	private static Database instance = null;
	/**
	 * Built once on first use from userName and password; later changes to those fields would not
	 * reach it.
	 */
	private static Properties connectionProperties = null;
	private static String userName = "hmrc_user";
	private static String password = "DB_PASSWORD_PLACEHOLDER";

	/**
	 * Subfolder of the database folder that holds the temporary backup.
	 */
	private static final String temporaryBackupFolder = "_tmp";

	public static Float formatVersion = 2.1F;
	static {
		// Maps SQL type names to Java classes: SMALLINT maps to Boolean, and both TIMESTAMP and
		// DATE map to java.sql.Date. The final field declared at the end of the class is assigned
		// only here.
		TYPE_MAP = new HashMap<String, Class<?>>();
		Database.TYPE_MAP.put("INT", Integer.class);
		Database.TYPE_MAP.put("BIGINT", Long.class);
		Database.TYPE_MAP.put("VARCHAR", String.class);
		Database.TYPE_MAP.put("LONGVARCHAR", String.class);
		Database.TYPE_MAP.put("FLOAT", Float.class);
		Database.TYPE_MAP.put("DECIMAL", Double.class);
		Database.TYPE_MAP.put("TIMESTAMP", Date.class);
		Database.TYPE_MAP.put("DATE", Date.class);
		Database.TYPE_MAP.put("ENUM", String.class);
		Database.TYPE_MAP.put("SMALLINT", Boolean.class);
	}
	public static final String DATABASE_FORMAT_VERSION = "DATABASE_FORMAT_VERSION";

	/**
	 * Private, so instances come only through instance(); any driver-loading failure becomes an
	 * unchecked DatabaseSetupException.
	 */
	private Database() {

		try {
			loadDriver();
			return;
		} catch (InstantiationException e) {
			throw new DatabaseSetupException(e);
		} catch (IllegalAccessException e) {
			throw new DatabaseSetupException(e);
		} catch (ClassNotFoundException e) {
			throw new DatabaseSetupException(e);
		}
	}

	/**
	 * Reloads the database folder, name and connection string from the
	 * database configuration.
	 */
	public static void reloadDatabaseConfiguration() {
		// Only getConnection() reads the rebuilt URL; restoreDatabaseFromBackup and the
		// temporary-backup helpers read DatabaseConfig directly.
		Database.databaseBaseFolder = DatabaseConfig.getInstance()
				.getDatabaseFolderPath();
		Database.databaseName = DatabaseConfig.getInstance().getDatabaseName();
		Database.databaseConnectionString = Database.protocol
				+ Database.databaseBaseFolder + Database.databaseName
				+ Database.createParameter;
	}

	/**
	 * Creates the singleton on the first call, or again after a successful shutDown has set it to
	 * null.
	 */
	public static Database instance() {
		if (Database.instance == null) {
			Database.instance = new Database();
		}
		return instance;
	}

	private Properties getConnectionProperties() {
		if (Database.connectionProperties == null) {
			Database.connectionProperties = new Properties();

			connectionProperties
					.put(Database.userProperty, Database.userName);
			connectionProperties.put(Database.passwordProperty,
					Database.password);
		}
		return connectionProperties;
	}

	/**
	 * Connects to an explicit URL with the same credentials; within this class it is used only for
	 * the restore URL.
	 */
	private Connection getConnection(String databaseConnectionURL)
			throws SQLException {
		Connection connection = null;

		connection = DriverManager.getConnection(databaseConnectionURL,
				Database.userName, Database.password);

		return connection;
	}

	/**
	 * Opens a new connection on every call; the caller owns it and must close it, for example
	 * through closeConnection.
	 */
	public Connection getConnection() throws SQLException {
		Connection connection = null;

		final Properties connectionProperties = this.getConnectionProperties();

		connection = DriverManager.getConnection(
				Database.databaseConnectionString, connectionProperties);

		return connection;
	}

	private void loadDriver() throws InstantiationException,
			IllegalAccessException, ClassNotFoundException {
		// Class.forName loads the embedded Derby driver class, which registers it with
		// DriverManager.
		Class.forName(Database.driver).newInstance();
	}

	/**
	 * Shuts down the embedded Derby instance.
	 */
	public void shutDown() throws SQLException {
		try {
			Database.logger.info("Shutting down Derby instance");
			// A successful shutdown never returns normally, because Derby reports it by throwing.
			DriverManager.getConnection(Database.derbyShutdownString);
		} catch (SQLException se) {
			// Only the expected code and state count as success. The singleton is then dropped so
			// the next instance() call builds a new one and loads the driver again.
			if ((se.getErrorCode() == Database.normalDerbyShutdownCode)
					&& Database.normalDerbyShutdownSQLState.equals(se
							.getSQLState())) {
				Database.instance = null;
				return;
			} else {
				// Any other SQLException is a real failure and is rethrown.
				throw se;
			}
		}
	}

	/**
	 * Binds values in order, so values[0] goes to the first ? marker. A null value is bound as SQL
	 * NULL of type VARCHAR. A value whose exact class is not listed, for example BigDecimal, is
	 * not bound by this method.
	 */
	private static void processSQLvalues(
			final PreparedStatement sqlStatement, final Object[] values)
			throws SQLException {
		int parameterIndex;
		for (int valuesIndex = 0; valuesIndex < values.length; valuesIndex++) {
			parameterIndex = valuesIndex + 1;

			if (values[valuesIndex] == null) {
				sqlStatement.setNull(parameterIndex, java.sql.Types.VARCHAR);
			} else {
				final Object value = values[valuesIndex];
				// Matching is on the exact class, so a java.sql.Timestamp matches no branch.
				final Object valueType = value.getClass();
				if (valueType.equals(Integer.class)) {
					sqlStatement.setInt(parameterIndex, (Integer) value);
				} else if (valueType.equals(Long.class)) {
					sqlStatement.setLong(parameterIndex, (Long) value);
				} else if (valueType.equals(Double.class)) {
					sqlStatement.setDouble(parameterIndex, (Double) value);
				} else if (valueType.equals(Byte.class)) {
					sqlStatement.setByte(parameterIndex, (Byte) value);
				} else if (valueType.equals(Short.class)) {
					sqlStatement.setShort(parameterIndex, (Short) value);
				} else if (valueType.equals(Float.class)) {
					sqlStatement.setFloat(parameterIndex, (Float) value);
				} else if (valueType.equals(Boolean.class)) {
					sqlStatement.setBoolean(parameterIndex, (Boolean) value);
				} else if (valueType.equals(String.class)) {
					sqlStatement.setString(parameterIndex, (String) value);
				} else if (valueType.equals(Time.class)) {
					sqlStatement.setTime(parameterIndex, (Time) value);
				} else if (valueType.equals(java.sql.Date.class)) {
					sqlStatement.setDate(parameterIndex, (java.sql.Date) value);
				}
			}
		}
	}

	/**
	 * Helper method to execute and SQL string with ? parameters
	 * 
	 * @param sqlString
	 *            SQL to execute
	 * @param values
	 *            Array of values to substitute for ? characters
	 * @return true if the first result is a ResultSet
	 */
	public static boolean execute(final String sqlString,
			final Object[] values, final Connection connection)
			throws SQLException {
		boolean success = false;

		PreparedStatement preparedStatement = null;
		try {

			preparedStatement = Database.prepareStatement(sqlString, values,
					connection);
			// execute returns true only when the first result is a ResultSet, not to signal
			// success. The statement is closed either way, which also closes any such result.
			success = preparedStatement.execute();

		} finally {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}
		return success;
	}

	/**
	 * Helper method to executeUpdate and SQL string with ? parameters
	 * 
	 * @param sqlString
	 *            SQL to execute
	 * @param values
	 *            Array of values to substitute for ? characters
	 * @return the update count
	 */
	public static int executeUpdate(final String sqlString,
			final Object[] values, final Connection connection)
			throws SQLException {
		// -1 is never returned on a normal path, since executeUpdate either returns a count or
		// throws.
		int resultCode = -1;

		PreparedStatement preparedStatement = null;

		try {
			preparedStatement = Database.prepareStatement(sqlString, values,
					connection);
			resultCode = preparedStatement.executeUpdate();
		} finally {
			if (preparedStatement != null) {
				preparedStatement.close();
			}
		}

		return resultCode;
	}

	/**
	 * Runs an executeQuery statement with given parameters
	 */
	public static ResultSet executeQuery(final String sqlString,
			final Object[] values, final Connection connection)
			throws SQLException {
		ResultSet queryResult = null;
		PreparedStatement preparedStatement = null;

		// The statement is left open because closing it would close the returned ResultSet; the
		// caller must close both, for example through getStatement() on the result.
		preparedStatement = Database.prepareStatement(sqlString, values,
				connection);
		queryResult = preparedStatement.executeQuery();
		return queryResult;
	}

	/**
	 * Generates a java.sql.PreparedStatement from the SQL String and values
	 * provided.
	 */
	public static PreparedStatement prepareStatement(final String sqlString,
			final Object[] values, final Connection connection)
			throws SQLException {
		final PreparedStatement preparedStatement = connection
				.prepareStatement(sqlString);

		// A null or empty array leaves the statement unbound, which suits SQL with no ? markers.
		if (values != null && values.length > 0) {
			Database.processSQLvalues(preparedStatement, values);
		}

		return preparedStatement;
	}

	/**
	 * Generates a java.sql.PreparedStatement from the SQL String and values
	 * provided for retrieval of auto-increment keys.
	 */
	public static PreparedStatement prepareStatementForKeys(
			final String sqlString, final Object[] values,
			final Connection connection) throws SQLException {
		// The second argument 1 is Statement.RETURN_GENERATED_KEYS, so getGeneratedKeys can return
		// the new key.
		final PreparedStatement preparedStatement = connection
				.prepareStatement(sqlString, 1);

		if (values != null && values.length > 0) {
			Database.processSQLvalues(preparedStatement, values);
		}

		return preparedStatement;
	}

	/**
	 * Executes a backup of the Derby database
	 * 
	 * @param backupDirectory
	 *            directory to write the backup to
	 * @throws SQLException
	 * @throws IOException
	 */
	public void performDatabaseBackup(final File backupDirectory)
			throws SQLException, IOException {

		Connection connection = null;
		try {
			// Backs up through a fresh connection while the database stays online. Derby writes
			// the copy into a subfolder named after the database, which is why
			// restoreFromTemporaryBackup appends the database name.
			connection = getConnection();
			final CallableStatement cs = connection
					.prepareCall(Database.backupDerbyDatabaseString);

			cs.setString(1, backupDirectory.getCanonicalPath());
			cs.execute();

			cs.close();
		} finally {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * Restores the Derby database from a backup. Shuts down the running
	 * instance, deletes the current database folder and then opens a
	 * connection with createFrom, which performs the restore.
	 * 
	 * @param backupDirectory
	 *            directory holding the backed-up database
	 * @throws SQLException
	 * @throws IOException
	 */
	public void restoreDatabaseFromBackup(final File backupDirectory)
			throws SQLException, IOException {
		Connection connection = null;
		try {
			// The engine must be down before its folder is deleted; shutDown also clears the
			// singleton.
			shutDown();
			// Builds a new singleton, loading the driver again so the restore connection can start
			// the engine.
			instance = Database.instance();

			DatabaseConfig config = DatabaseConfig.getInstance();

			// Removes the current database folder so that createFrom can rebuild the database at
			// the same location.
			Util.deleteDirectory(new File(config.getDatabaseFolderPath()
					+ config.getDatabaseName()));

			// Example: folder /data/, name pdv and backup /tmp/bk/pdv give
			// jdbc:derby:/data/pdv;createFrom=/tmp/bk/pdv.
			final String restore = "jdbc:derby:"
					+ config.getDatabaseFolderPath() + config.getDatabaseName()
					+ ";createFrom=" + backupDirectory.getCanonicalPath();

			Database.logger.info("Restoring Derby database using : " + restore);
			// Opening this connection performs the restore; it is closed straight away, and later
			// work goes through getConnection().
			connection = getConnection(restore);
		} finally {
			if (connection != null) {
				connection.close();
				connection = null;
			}
		}
	}

	/**
	 * Closes the connection provided.
	 * 
	 * @param connection
	 *            connection to close, may be null
	 */
	public static void closeConnection(final Connection connection) {
		// Null is ignored; a close failure becomes an unchecked RuntimeException, so callers need
		// not catch SQLException.
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Reads column 1 as the key and column 2 as the value, both as strings. The TreeMap keeps keys
	 * sorted, and a repeated key keeps the last row's value. Closes both the result set and the
	 * statement.
	 */
	public static Map<String, String> loadMap(
			final PreparedStatement preparedStatement) throws SQLException {
		Map<String, String> value = null;
		ResultSet resultSet = null;

		try {
			resultSet = preparedStatement.executeQuery();
			value = new TreeMap<String, String>();

			while (resultSet.next()) {
				value.put(Database.loadValue(resultSet, 1),
						Database.loadValue(resultSet, 2));
			}
		} finally {
			if (resultSet != null)
				resultSet.close();
			if (preparedStatement != null)
				preparedStatement.close();
		}
		return value;
	}

	private static String loadValue(final ResultSet resultSet, int columnIndex)
			throws SQLException {
		return resultSet.getString(columnIndex);
	}

	/**
	 * Loads a single value from the first column of the first row returned by
	 * the prepared statement provided.
	 * 
	 * @param klass
	 *            type of return value
	 * @param preparedStatement
	 *            statement to execute
	 * @return the object of type T or null
	 * 
	 * @throws SQLException
	 */
	public static <T> T loadValue(final Class<T> klass,
			final PreparedStatement preparedStatement) throws SQLException {
		// Only the first row is read and extra rows are ignored. klass.cast throws
		// ClassCastException when the driver's object type differs, for example an INT column read
		// with Long.class; an SQL NULL gives null.
		T value = null;
		ResultSet resultSet = null;

		try {
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				value = klass.cast(resultSet.getObject(1));
			}

		} finally {
			if (resultSet != null)
				resultSet.close();
			if (preparedStatement != null)
				preparedStatement.close();
		}
		return value;
	}

	/**
	 * Loads a Long from the first column of the first row returned by the
	 * prepared statement provided.
	 * 
	 * @param preparedStatement
	 *            statement to execute
	 * @return the Long value or null
	 * 
	 * @throws SQLException
	 */
	public static Long loadLong(final PreparedStatement preparedStatement) throws SQLException {
		Long value = null;
		ResultSet resultSet = null;

		try {
			resultSet = preparedStatement.executeQuery();
			if (resultSet.next()) {
				// getLong returns 0 for SQL NULL, so a null column yields 0L while no row at all
				// yields null.
				value = resultSet.getLong(1);
			}

		} finally {
			if (resultSet != null)
				resultSet.close();
			if (preparedStatement != null)
				preparedStatement.close();
		}
		return value;
	}


	/**
	 * Loads a list of objects, one per row, by passing each row to the
	 * ResultSet constructor of the given type.
	 * 
	 * @param klass
	 *            type of return value
	 * @param prepareStatement
	 *            statement to execute
	 * @return the list of loaded objects
	 * 
	 * @throws SQLException
	 */
	public static <T> List<T> loadObjects(final Class<T> klass,
			final PreparedStatement prepareStatement) throws SQLException {
		// Each row is passed to klass's public constructor that takes a ResultSet, which must read
		// the current row without advancing it, or rows are skipped. Reflection failures are
		// wrapped as SQLException. Only the result set is closed; the statement stays with the
		// caller.
		ResultSet resultSet = null;
		final List<T> returnList = new ArrayList<T>();

		try {
			resultSet = prepareStatement.executeQuery();
			while (resultSet.next()) {
				Constructor<T> cons = klass
						.getConstructor(new Class[] { ResultSet.class });
				returnList.add(cons.newInstance(resultSet));
			}
		} catch (IllegalArgumentException e) {
			throw new SQLException(e);
		} catch (SecurityException e) {
			throw new SQLException(e);
		} catch (InstantiationException e) {
			throw new SQLException(e);
		} catch (IllegalAccessException e) {
			throw new SQLException(e);
		} catch (InvocationTargetException e) {
			throw new SQLException(e);
		} catch (NoSuchMethodException e) {
			throw new SQLException(e);
		} finally {
			if (resultSet != null)
				resultSet.close();
		}

		return returnList;
	}
	
	/**
	 * Runs the insert and returns the first generated key from its first column. An insert that
	 * yields no key raises SQLException. The keys and the statement are closed on every path,
	 * including after the return.
	 */
	public static Long executeInsertReturnKey(final String insert, final Object[] objects, final Connection con) throws SQLException {
		PreparedStatement preparedStatement = null;
		ResultSet resultSet = null;
		
		try {
			preparedStatement = Database.prepareStatementForKeys(
					insert,  objects, con);
			preparedStatement.execute();
			resultSet = preparedStatement.getGeneratedKeys();
			if (resultSet.next()){
				return resultSet.getLong(1);
			}else{
				throw new SQLException ("error creating auto increment keys from insert");
			}
		} finally {
			if (resultSet != null)
				resultSet.close();
			if (preparedStatement != null)
				preparedStatement.close();
		}
	}
	
	/**
	 * Example: a folder path of /data/ gives /data/_tmp/ followed by the platform separator, so
	 * the configured folder path must already end with a separator.
	 */
	private static String getDatabaseBackupFolderRoot(){
		DatabaseConfig conf = DatabaseConfig.getInstance();
		return conf.getDatabaseFolderPath()+Database.temporaryBackupFolder+File.separator;		
	}

	/**
	 * Backs up the configured database into the temporary folder, where it lands in a subfolder
	 * named after the database.
	 */
	public static void createTemporaryBackup() throws SQLException,
			IOException {

		String tmpFolderPath = Database.getDatabaseBackupFolderRoot();
		
		Database.instance().performDatabaseBackup(new File(tmpFolderPath));
	}

	/**
	 * Restores from the database-named subfolder that createTemporaryBackup produced, replacing
	 * the current database.
	 */
	public static void restoreFromTemporaryBackup() throws SQLException,
			IOException {
		DatabaseConfig conf = DatabaseConfig.getInstance();
		String tmpDbFolderPath = Database.getDatabaseBackupFolderRoot()
				+ conf.getDatabaseName();
		Database.instance().restoreDatabaseFromBackup(new File(tmpDbFolderPath));
	}

	/**
	 * Deletes the whole temporary folder and returns the result of Util.deleteDirectory.
	 */
	public static boolean deleteTemporaryBackup() {
		return Util.deleteDirectory(new File(Database.getDatabaseBackupFolderRoot()));
	}

	private static final Map<String, Class<?>> TYPE_MAP;
}
