package uk.co.privevel.pdv.db;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import junit.framework.TestCase;

/**
 * tests the database api.
 */
public class TestDatabase extends TestCase {
	/**
	 * Constructor.
	 *
	 * @param name
	 *            The name of the test to execute.
	 */
	public TestDatabase(String name) {
		super(name);
	}

	/**
	 * Common setup code called before tests are ran.
	 */
	@Override
	protected void setUp() {
		// Each test starts by dropping the location table, so a table left by an earlier failed
		// run cannot make the create statements below fail with "already exists".
		tearDown();
	}

	/**
	 * Common tear down code to tidy up the junit test database.
	 */
	@Override
	protected void tearDown() {
		Database d = null;
		try {
			d = Database.instance();
		} 
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
		if (d != null) {
			Connection c = null;
			try {
				c = d.getConnection();
				// drop test table
				Database.execute("drop table location", null, c);
				d.shutDown();
			} 
			catch (SQLException e) {
				// exception throw if table has already been dropped
			} 
			finally {
				Database.closeConnection(c);
			}
		}
	}

	/**
	 * Tests the {@link Database#instance()} method.
	 */
	public void testInstance() {
		Database d = null;
		try {
			d = Database.instance();
		} 
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
		assertNotNull(d);
	}

	/**
	 * Tests the {@link Database#shutDown()} method.
	 */
	public void testShutDown() {
		try {
			Database d = Database.instance();	
			// Running last among calls on the instance here, so nothing in this test reads from
			// the database after it is shut down.
			d.shutDown();
		} 
		catch (SQLException e) {
			fail("shutdown failure : " + e.getMessage());
		}
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
	}

	/**
	 * Tests the {@link Database#execute(String, Object[], Connection)} method.
	 */
	public void testExecute() {
		Database d = null;
		try {
			d = Database.instance();
		} 
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
		assertNotNull(d);

		Connection c = null;
		try {
			// The table is created but not filled; tearDown drops it again before the next test.
			c = d.getConnection();
			//create a test table
			Database
					.execute(
							"create table location(num int, addr varchar(40))",
							null, c);
		} 
		catch (SQLException e) {
			e.printStackTrace();
			fail("execute fail : " + e.getMessage());
		} 
		finally {
			Database.closeConnection(c);
		}
	}

	/**
	 * Tests the {@link Database#executeUpdate(String, Object[], Connection)} method.
	 */
	public void testExecuteUpdate() {
		Database d = null;
		try {
			d = Database.instance();
		} 
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
		assertNotNull(d);

		Connection c = null;
		try {
			c = d.getConnection();
			//create a test table
			Database.execute("create table location(num int, addr varchar(40))",null, c);
		} 
		catch (SQLException e) {
			e.printStackTrace();
			fail("execute fail : " + e.getMessage());
		}
		finally {
			Database.closeConnection(c);
		}
		
		Object[] params = null;

		// Insert some rows into the database, using prepared statements
		params = new Object[] { new Integer(1956), "Webster St." };
		c = null;
		try {
			c = d.getConnection();
			Database.executeUpdate(
					"insert into location values (?, ?)", params, c);
	
			params = new Object[] { new Integer(1910), "Union St." };
			Database.executeUpdate(
					"insert into location values (?, ?)", params, c);

			// update the database
			params = new Object[] { new Integer(180), "Grand Ave.",
					new Integer(1956) };
			// Rewrites the 1956 row to 180; the next update then moves that same row from 180 to
			// 300, so two updates chain on one row.
			Database
					.executeUpdate(
							"update location set num=?, addr=? where num=?",
							params, c);

			params = new Object[] { new Integer(300), "Lakeshore Ave.",
					new Integer(180) };
			// After this update the table holds 300 "Lakeshore Ave." and 1910 "Union St."; the
			// query tests rely on exactly these two rows.
			Database
					.executeUpdate(
							"update location set num=?, addr=? where num=?",
							params, c);
		} catch (SQLException e) {
			fail("executeUpdate fail : " + e.getMessage());
		} finally {
			Database.closeConnection(c);
		}
	}

	/**
	 * Tests the {@link Database#executeQuery(String, Object[], Connection)} method.
	 */
	public void testExecuteQuery() {
		Database d = null;
		try {
			d = Database.instance();
		} 
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
		ResultSet rs = null;

		assertNotNull(d);
		Object[] params = null;

		// Insert some rows into the database, using prepared statements
		params = new Object[] { new Integer(1956), "Webster St." };
		Connection c = null;

		try {
			// perform setup, this creates our test tables
			c = d.getConnection();
			Database.execute("create table location(num int, addr varchar(40))", null, c);
			Database.executeUpdate("insert into location values (?, ?)", params, c);

			params = new Object[] { new Integer(1910), "Union St." };
			Database.executeUpdate("insert into location values (?, ?)", params, c);

			// update the database
			params = new Object[] { new Integer(180), "Grand Ave.",
					new Integer(1956) };
			Database
					.executeUpdate(
							"update location set num=?, addr=? where num=?",
							params, c);

			params = new Object[] { new Integer(300), "Lakeshore Ave.",
					new Integer(180) };
			Database.executeUpdate("update location set num=?, addr=? where num=?", params, c);
		} 
		catch (SQLException e) {
			e.printStackTrace();
			fail("execute fail : " + e.getMessage());
		} 
		finally {
			Database.closeConnection(c);
		}

		// setup complete. Perform query.
		c = null;
		try {
			c = d.getConnection();
			rs = Database.executeQuery(
							"SELECT num, addr FROM location ORDER BY num",null, c);
	
			// make sure we have the right rows, and no more
			assertTrue(rs.next());
			// ORDER BY num puts 300 before 1910, so the first row must be the twice-updated one.
			assertEquals(300, rs.getInt(1));
			assertTrue(rs.next());
			assertEquals(1910, rs.getInt(1));
			// Only two rows were inserted, so a third row would mean an insert or update ran more
			// than once.
			assertFalse(rs.next());
			rs.close();
		}
		catch (SQLException e) {
			e.printStackTrace();
			fail("executQuery fail : " + e.getMessage());
		}
		finally {
			Database.closeConnection(c);
		}
	}

	/**
	 * Tests the {@link Database#performDatabaseBackup(File)} method.
	 */
	public void testPerformDatabaseBackup() {
		Database d = null;
		try {
			d = Database.instance();
		} 
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
		assertNotNull(d);

		Object[] params = null;

		// Insert some rows into the database, using prepared statements
		params = new Object[] { new Integer(1956), "Webster St." };
		Connection c = null;

		try {
			// perform setup, this creates our test tables
			c = d.getConnection();
			Database.execute("create table location(num int, addr varchar(40))", null, c);
			Database.executeUpdate("insert into location values (?, ?)", params, c);

			params = new Object[] { new Integer(1910), "Union St." };
			Database.executeUpdate("insert into location values (?, ?)", params, c);

			// update the database
			params = new Object[] { new Integer(180), "Grand Ave.",
					new Integer(1956) };
			Database
					.executeUpdate(
							"update location set num=?, addr=? where num=?",
							params, c);
			// This array has four entries for three placeholders; the trailing connection object
			// is passed along with the parameters.
			params = new Object[] { new Integer(300), "Lakeshore Ave.",
					new Integer(180), c };
			Database
					.executeUpdate(
							"update location set num=?, addr=? where num=?",
							params, c);
		} 
		catch (SQLException e) {
			e.printStackTrace();
			fail("pre-backup fail : " + e.getMessage());
		} 
		finally {
			Database.closeConnection(c);
		}


		// 1)Arrange
		// 1.1)Setup the paths
		String home = System.getProperty("user.home") + File.separator;
		// The home string already ends in a separator and another is added here, so the path
		// contains a doubled separator.
		String backupfolder = home + File.separator + "testbackup"
				+ File.separator;
		File folder = new File(backupfolder);
		if (!folder.exists()) {
			// The result of mkdirs is not checked; if the folder cannot be created the backup call
			// below reports the failure.
			folder.mkdirs();
		}
		
		// 2) Act
		// 2.1) Perform backup
		try {
			d.performDatabaseBackup(folder);
		} 
		catch (SQLException e) {
			fail("backup sql fail : " + e.getMessage());
		} 
		catch (IOException e) {
			fail("backup fail : " + e.getMessage());
		}
	}

	/**
	 * Tests the {@link Database#restoreDatabaseFromBackup(File)} method.
	 */
	public void testRestoreDatabaseFromBackup() {
		// 1)Arrange
		// 1.1)Backup the DB
		testPerformDatabaseBackup();

		Database d = null;
		try {
			d = Database.instance();
		} 
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
		assertNotNull(d);

		// 1.2)Setup the paths
		String home = System.getProperty("user.home") + File.separator;
		// The restore reads from a subfolder named hmrcpdv inside testbackup, unlike the
		// testbackup folder passed to the backup call.
		String backupfolder = home + "testbackup" + File.separator + "hmrcpdv"
		+ File.separator;
		File folder = new File(backupfolder);
		// 1.3)Change the data in the database so we can ensure it really changes
		Connection c = null;
		try {
			c = d.getConnection();
			d = Database.instance();
			Object[] params = new Object[] { new Integer(9999) };
			// With no where clause every row gets num 9999, so if the restore did not take effect
			// the query below would not see 300 and 1910.
			Database.executeUpdate("update location set num=?", params, c);
			// Closed before the restore, so this connection is not open while the database is
			// replaced; the finally block closes c again.
			Database.closeConnection(c);
			// 2) Act
			// 2.1) Restore from the backup
			d.restoreDatabaseFromBackup(folder);

		} catch (SQLException e) {
			e.printStackTrace();
			fail("restore failed: " + e.getMessage());
		} 
		catch (IOException e) {
			fail("restore failed: " + e.getMessage());
		}
		catch (DatabaseSetupException e) {
			fail("exequteQuery fail : " + e.getMessage());
		}
		finally {
			Database.closeConnection(c);
		}
		
		// 3) Assert
		// 3.1) Ensure the update to 9999 is not present

		// setup complete. Perform query.
		ResultSet rs = null;
		c = null;
		try {
			c = d.getConnection();
			rs = Database.executeQuery(
					"SELECT num, addr FROM location ORDER BY num", null, c);
			// make sure we have the right rows, and no more
			assertTrue(rs.next());
			// Same two rows as the backup; any 9999 value would show the restore did not replace
			// the data.
			assertEquals(300, rs.getInt(1));
			assertTrue(rs.next());
			assertEquals(1910, rs.getInt(1));
			assertFalse(rs.next());
			rs.close();
		} 
		catch (SQLException e) {
			e.printStackTrace();
			fail("executeQuery fail : " + e.getMessage());
		}
		finally {
			Database.closeConnection(c);
		}
	}
}
