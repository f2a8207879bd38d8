package uk.co.privevel.pdv.ui.screens;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;

/**
 * The download screen's form refuses an empty user name (also one that is only
 * a prefix), an empty password and an employer reference not like 123/AB456; a live user name
 * (live URLs, unreachable here) ends in the unknown-host or connection message.
 */
public class DownloadFormTest extends TestCase {

	static {
		AppFixture.home("DownloadFormTest");
	}

	/**
	 * The field is static because JUnit 3 makes a new instance for each test method. The program
	 * starts and the download screen opens only once for both tests.
	 */
	private static PAYEBaseScreen base;

	@Override
	protected void setUp() throws Exception {
		if (base == null) {
			base = AppFixture.start();
			DownloadFixture.openDownloadScreen(base);
		}
	}

	public void testFormChecks() throws Exception {
		DownloadFixture.logIn(base, " ", "any", "");
		DownloadFixture.closeMessage("gglogin.error.missinguserid");
		// "TEST" is refused like an empty user name.
		DownloadFixture.logIn(base, "TEST", "any", "");
		DownloadFixture.closeMessage("gglogin.error.missinguserid");
		DownloadFixture.logIn(base, "DUMMYUSER1", " ", "");
		DownloadFixture.closeMessage("gglogin.error.missingpassword");
		DownloadFixture.logIn(base, "DUMMYUSER1", "any", "AB456");
		DownloadFixture.closeMessage("gg.login.message.employerreferenceinvalid");
		// The hyphen breaks the 123/AB456 pattern.
		DownloadFixture.logIn(base, "DUMMYUSER1", "any", "123/AB-456");
		DownloadFixture.closeMessage("gg.login.message.employerreferenceinvalid");
	}

	public void testLiveRouteEndsInAMessage() throws Exception {
		DownloadFixture.logIn(base, "USER1", "any", "");
		DownloadFixture.answerDate("");
		final String noHost = DownloadFixture.start("gglogin.error.web.nohost");
		final String connection = DownloadFixture.start("gglogin.error.web.connection");
		// The message may show in any window, so every showing window is searched until one holds
		// either text.
		String shown = AppFixture.waitFor(() -> {
			for (java.awt.Window window : java.awt.Window.getWindows()) {
				String text = window.isShowing() ? AppFixture.allText(window) : "";
				if (text.contains(noHost) || text.contains(connection)) {
					return text;
				}
			}
			return null;
		});
		// The shown text is the failure message, so a leaked exception can be read in the report.
		assertFalse(shown, shown.contains("Exception"));
		DownloadFixture.closeMessage(shown.contains(noHost) ? "gglogin.error.web.nohost" : "gglogin.error.web.connection");
	}
}
