package uk.co.privevel.pdv;

import java.awt.event.WindowEvent;
import java.io.File;
import java.security.Permission;
import java.security.Policy;
import java.security.ProtectionDomain;
import java.util.concurrent.Callable;

import junit.framework.TestCase;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.resources.Resources;

/**
 * The Exit menu entry and closing the window each ask first; yes shuts Derby down and ends
 * the process, no goes back.
 */
public class ExitTest extends TestCase {

	/**
	 * A static field, so the home is set when the class is initialized, before the program starts.
	 */
	private static final File HOME = AppFixture.home("ExitTest");

	@Override
	@SuppressWarnings("removal")
	protected void setUp() {
		// Derby checks its own permissions once a security manager is in place: grant them all
		Policy.setPolicy(new Policy() {
			@Override
			public boolean implies(ProtectionDomain domain, Permission permission) {
				return true;
			}
		});
		// Installed after the policy, so the manager never runs without it.
		AppFixture.blockExit();
	}

	@Override
	@SuppressWarnings("removal")
	protected void tearDown() {
		// lets the test runner end the JVM
		System.setSecurityManager(null);
	}

	public void testExit() throws Exception {
		final PAYEBaseScreen base = AppFixture.start();
		File lock = new File(HOME, ".hmrc/config/hmrcpdv/db.lck");
		// The lock file exists while Derby holds the database; its absence after Yes shows Derby
		// was shut down.
		assertTrue(lock.exists());

		// menu: No goes back to the screen it came from
		AppFixture.click(base, Resources.getString("menu.exit.text"));
		title(base, "EXT01");
		AppFixture.click(base, Resources.getString("confirmexit.nobutton.text"));
		title(base, "WEL01");

		// menu: Yes
		AppFixture.click(base, Resources.getString("menu.exit.text"));
		title(base, "EXT01");
		AppFixture.click(base, Resources.getString("confirmexit.yesbutton.text"));
		// The exit became an exception, so the JVM lives on for the steps that follow.
		assertEquals(Integer.valueOf(0), exit());
		assertFalse("Derby still running", lock.exists());

		// closing the window asks in a dialog
		AppFixture.exitStatus = null;
		// Queued, because closing opens a modal dialog.
		AppFixture.later(new Runnable() {
			public void run() {
				base.dispatchEvent(new WindowEvent(base, WindowEvent.WINDOW_CLOSING));
			}
		});
		// "Yes" is the dialog's own button text, not a bundle key.
		AppFixture.click(AppFixture.dialog(Resources.getString("application.exit.text")), "Yes");
		assertEquals(Integer.valueOf(0), exit());
	}

	private static Integer exit() throws Exception {
		return AppFixture.waitFor(new Callable<Integer>() {
			public Integer call() {
				return AppFixture.exitStatus;
			}
		});
	}

	private static void title(final PAYEBaseScreen base, final String screenId) throws Exception {
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return base.getTitle().endsWith(screenId);
			}
		});
	}
}
