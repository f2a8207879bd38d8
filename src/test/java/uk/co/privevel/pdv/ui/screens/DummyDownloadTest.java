package uk.co.privevel.pdv.ui.screens;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.resources.Resources;

/**
 * On the download screen, a DUMMY user name downloads every notice of the flat files after
 * the first-download date prompt, the start screen and the menu (agent: employer list) then show
 * them, and a second login downloads nothing new (and asks no date).
 */
public class DummyDownloadTest extends TestCase {

	static {
		AppFixture.home("DummyDownloadTest");
	}

	public void testDummyDownload() throws Exception {
		final PAYEBaseScreen base = AppFixture.start();
		int notices = DownloadFixture.occurrences("##NOTICE-SEP##");

		DownloadFixture.openDownloadScreen(base);
		// The lower-case name here and the upper-case name at the second login reach the same
		// user. The second login finds nothing new and the count stays the same.
		DownloadFixture.logIn(base, "dummyUser1", "any", "");
		DownloadFixture.answerDate("01/01/2020");
		assertEquals("ggdownload.continue.text", DownloadFixture.waitForEnd(base));
		// Progress reads done/total, for example 12/12 for 12 notices.
		assertTrue(AppFixture.allText(base).contains(notices + "/" + notices));
		assertEquals(notices, DownloadFixture.count("SELECT COUNT(*) FROM notice"));

		AppFixture.click(base, Resources.getString("ggdownload.continue.text"));
		final String overview = Resources.getString("welcome.agent.text", "2", String.valueOf(notices), String.valueOf(notices));
		AppFixture.waitFor(() -> base.getTitle().endsWith("WEL01") && AppFixture.allText(base).contains(overview));
		DownloadFixture.menu(base, Screen.EMPLOYER_LIST);
		AppFixture.waitFor(() -> base.getTitle().endsWith("EMP01"));

		DownloadFixture.menu(base, Screen.GGA);
		// No date answer is given here, because the date prompt comes only on the first download.
		DownloadFixture.logIn(base, "DUMMYUSER1", "any", "");
		assertEquals("ggdownload.continue.text", DownloadFixture.waitForEnd(base));
		assertTrue(AppFixture.allText(base).contains("0/0"));
		assertEquals(notices, DownloadFixture.count("SELECT COUNT(*) FROM notice"));
	}
}
