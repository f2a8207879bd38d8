package uk.co.privevel.pdv.ui.screens;

import javax.swing.AbstractButton;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.resources.Resources;

/**
 * On the download screen, Cancel during a download (DUMMY, one notice a page) stops it and
 * Back to log in shows the login form again; a new login then fetches the rest, none twice.
 */
public class DownloadCancelTest extends TestCase {

	static {
		AppFixture.home("DownloadCancelTest");
	}

	public void testCancelDownload() throws Exception {
		final PAYEBaseScreen base = AppFixture.start();
		// The total comes from counting notice separators in the flat files.
		int notices = DownloadFixture.occurrences("##NOTICE-SEP##");
		DownloadFixture.openDownloadScreen(base);
		// This user serves one notice a page, which gives time to press Cancel before the download
		// ends.
		DownloadFixture.logIn(base, "DUMMYCONFIG(1):USER1", "any", "");
		DownloadFixture.answerDate("");
		final String cancel = Resources.getString("ggdownload.cancel.text");
		AppFixture.waitFor(() -> {
			AbstractButton button = AppFixture.button(base, cancel);
			return button != null && button.isShowing();
		});
		AppFixture.click(base, cancel);
		assertEquals("ggdownload.backToLogin.text", DownloadFixture.waitForEnd(base));
		assertTrue(AppFixture.allText(base).contains("Download cancelled. "));
		// Fewer than all notices shows the download stopped early.
		assertTrue(DownloadFixture.count("SELECT COUNT(*) FROM notice") < notices);
		AppFixture.click(base, Resources.getString("ggdownload.backToLogin.text"));

		DownloadFixture.logIn(base, "DUMMYUSER1", "any", "");
		DownloadFixture.answerDate("");
		assertEquals("ggdownload.continue.text", DownloadFixture.waitForEnd(base));
		// The second login fetches only the rest. Reaching exactly the total shows no notice was
		// stored twice.
		assertEquals(notices, DownloadFixture.count("SELECT COUNT(*) FROM notice"));
	}
}
