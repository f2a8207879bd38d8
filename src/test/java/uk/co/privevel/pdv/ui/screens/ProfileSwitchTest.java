/*
 * Downloads notices as one user, then logs in as a second user whose download goes into a new
 * profile, which makes the store multi-profile. The Profile screen must then list every profile by
 * alias and data source, and reopen the first profile. Deleting the second profile must remove its
 * profile, notice and employer_ref rows, leaving a single profile and the original notice count.
 */
package uk.co.privevel.pdv.ui.screens;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.NoticeFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.TransferFixture;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.resources.Resources;

/**
 * The Profile screen with the profiles of two DUMMY users downloaded: the list, Open and Delete.
 */
public class ProfileSwitchTest extends TestCase {

	public void testOpenAndDelete() throws Exception {
		final PAYEBaseScreen base = NoticeFixture.download("ProfileSwitchTest");
		final long first = ProfileManager.getInstance().getCurrentProfileId();
		// The first profile's notice count: the second user's download must reach the same number,
		// and after the deletion the whole table must be back to it.
		int total = DownloadFixture.count("SELECT COUNT(*) FROM notice");

		// a second user's download, kept in a new profile
		TransferFixture.menu(base, Screen.GGA, "GGL01");
		DownloadFixture.logIn(base, "DUMMYOTHER", "any", "");
		TransferFixture.answer("gg.login.message.singletomulti", "OK");
		// The two names entered here are checked later, when "First" must appear in the overview
		// once the first profile is reopened.
		TransferFixture.fill(Resources.getString("newprofilefromsingle.text.text"), "First", "Second");
		DownloadFixture.answerDate("");
		DownloadFixture.waitForEnd(base);
		final long second = ProfileManager.getInstance().getCurrentProfileId();
		assertTrue(second != first && ProfileManager.getInstance().isMultiProfile());
		// Counting by ProfileId keeps the first profile's rows out, so this checks only the new
		// profile's download.
		assertEquals(total, DownloadFixture.count("SELECT COUNT(*) FROM notice WHERE ProfileId = " + second));

		TransferFixture.menu(base, Screen.PROFILE, "SWP01");
		String shown = AppFixture.allText(base);
		for (Profile profile : ProfileManager.getInstance().getProfiles()) {
			assertTrue(shown, shown.contains(profile.getAlias() + " - " + Resources.getString("datasource.GG")));
		}
		// Each Open and Delete button carries the profile id in its action command, such as
		// "open:" followed by the id.
		TransferFixture.press(base, "open:" + first);
		AppFixture.waitFor(() -> base.getTitle().endsWith("WEL01"));
		assertEquals(first, ProfileManager.getInstance().getCurrentProfileId());
		assertTrue(AppFixture.allText(base.getPDVOverview()).contains("First"));

		TransferFixture.menu(base, Screen.PROFILE, "SWP01");
		TransferFixture.press(base, "delete:" + second);
		TransferFixture.answer("profile.option.delete", "OK");
		AppFixture.waitFor(() -> base.getTitle().endsWith("WEL01"));
		// The three counts are summed, so the sum is zero only when each of the three tables has
		// no row left for the deleted profile.
		assertEquals(0, DownloadFixture.count("SELECT COUNT(*) FROM profile WHERE ProfileId = " + second)
				+ DownloadFixture.count("SELECT COUNT(*) FROM notice WHERE ProfileId = " + second)
				+ DownloadFixture.count("SELECT COUNT(*) FROM employer_ref WHERE ProfileId = " + second));
		assertEquals(total, DownloadFixture.count("SELECT COUNT(*) FROM notice"));
		assertTrue(ProfileManager.getInstance().isSingleProfile());
	}
}
