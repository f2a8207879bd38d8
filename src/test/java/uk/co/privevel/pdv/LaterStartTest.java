/*
 * Checks the start-up version check across restarts in a home of the test's own. The test writes
 * an older database version and an employer name with blanks round it, then restarts and expects
 * version 2.1 and the trimmed name. It then writes a newer version, closes the screen and runs
 * main directly, expecting the start-up error frame to name the stored version. store, the version
 * check and the cleanup share Database.instance(), and each one borrows a connection and closes it
 * in finally.
 */
package uk.co.privevel.pdv;

import java.awt.Frame;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.concurrent.Callable;

import junit.framework.TestCase;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.ApplicationInfo;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;

/**
 * A later start finds the database and checks its stored version. An older version runs the
 * Upgrader (2.1 trims the blanks round employer names); a newer one shows the start-up error screen.
 */
public class LaterStartTest extends TestCase {

	static {
		// Done in a static initializer so the home is set before the test method starts the
		// program.
		AppFixture.home("LaterStartTest");
	}

	public void testLaterStartsCheckTheStoredVersion() throws Exception {
		PAYEBaseScreen first = AppFixture.start();
		// Version 1.1 is older than the program's, so the restart that follows takes the upgrade
		// path and meets the name with blanks on both sides.
		store("1.1", " Acme Ltd ");
		// The shown screen is disposed before the new start, so only one base screen is open at a
		// time.
		PAYEBaseScreen second = restart(first);

		Connection conn = Database.instance().getConnection();
		try {
			assertEquals("2.1", ApplicationInfo.getValue("DATABASE_FORMAT_VERSION", conn));
			PreparedStatement select = conn.prepareStatement(
					"SELECT EmployerName FROM employer_ref WHERE EmployerReference = ?");
			select.setString(1, "123/AB456");
			ResultSet rs = select.executeQuery();
			// The row stored under 123/AB456 must survive the upgrade; only its name is expected
			// to change.
			assertTrue(rs.next());
			assertEquals("Acme Ltd", rs.getString(1));
		} finally {
			Database.closeConnection(conn);
		}

		// With a null name only the version is rewritten, and the employer already stored is left
		// alone.
		store("3.0", null);
		dispose(second);
		// main is called directly because the frame looked for next is the error frame, not a base
		// screen.
		PAYEDesktopViewer.main(new String[0]);
		Frame error = AppFixture.waitFor(new Callable<Frame>() {
			public Frame call() {
				for (Frame frame : Frame.getFrames()) {
					if (frame.isShowing() && "PDV Serious Startup Error".equals(frame.getTitle())) {
						return frame;
					}
				}
				// Null means no matching frame is showing yet.
				return null;
			}
		});
		assertTrue(AppFixture.allText(error).contains("database version is 3.0"));
	}

	/** Stores the database version and, if given, an employer name, as an older program left them. */
	private static void store(String version, String employerName) throws Exception {
		Connection conn = Database.instance().getConnection();
		try {
			if (employerName != null) {
				AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId())
						.add("123/AB456", employerName, new java.sql.Date(System.currentTimeMillis()), conn);
			}
			ApplicationInfo.set("DATABASE_FORMAT_VERSION", version, conn);
		} finally {
			Database.closeConnection(conn);
		}
	}

	private static PAYEBaseScreen restart(PAYEBaseScreen shown) throws Exception {
		dispose(shown);
		return AppFixture.start();
	}

	/**
	 * The frame is disposed through AppFixture.onEdt, so it happens on the event thread.
	 */
	private static void dispose(final Frame frame) throws Exception {
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				frame.dispose();
				return null;
			}
		});
	}
}
