package uk.co.privevel.pdv.ui.screens;

import java.io.File;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;
import uk.co.privevel.pdv.dps.webservice.WebserviceConfigOptions.Webservice;
import uk.co.privevel.pdv.standin.DpsStandIn;
import uk.co.privevel.resources.Resources;

/**
 * On the download screen, a TEST user name downloads through the SOAP client from the
 * stand-in (test URLs in the home's own appconfig.properties). A wrong password gives the
 * authentication message; the employer reference keeps only that employer's notices, fetched one
 * per page with CONFIG(1):; with the stand-in stopped the connection message shows.
 */
public class TestServiceDownloadTest extends TestCase {

	private static final File HOME = AppFixture.home("TestServiceDownloadTest");

	public void testDownloadThroughTheStandIn() throws Exception {
		DpsStandIn standIn = DownloadFixture.standIn(HOME);
		PAYEBaseScreen base = AppFixture.start();
		// Expected number of notices for this employer reference.
		int notices = DownloadFixture.occurrences(">123/AB456<");

		DownloadFixture.openDownloadScreen(base);
		DownloadFixture.logIn(base, "TESTUSER1", "wrong", "123/AB456");
		DownloadFixture.answerDate("");
		DownloadFixture.closeMessage("gglogin.error.web.invaliduserpass");

		// The CONFIG(1): prefix sets one notice per request, checked below; the lower-case
		// reference still keeps only that employer's notices.
		DownloadFixture.logIn(base, "testconfig(1):user1", DownloadFixture.PASSWORD, "123/ab456");
		DownloadFixture.answerDate("");
		assertEquals("ggdownload.continue.text", DownloadFixture.waitForEnd(base));
		assertEquals(Integer.valueOf(1), ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION, Webservice.limitPerRequest));
		assertEquals(notices, DownloadFixture.count("SELECT COUNT(*) FROM notice WHERE EmployerReference = '123/AB456'"));
		// The same count for all notices, so no other employer's notice was stored.
		assertEquals(notices, DownloadFixture.count("SELECT COUNT(*) FROM notice"));

		standIn.stop();
		AppFixture.click(base, Resources.getString("ggdownload.continue.text"));
		DownloadFixture.menu(base, Screen.GGA);
		DownloadFixture.logIn(base, "TESTUSER1", DownloadFixture.PASSWORD, "123/AB456");
		DownloadFixture.closeMessage("gglogin.error.web.connection");
	}
}
