/*
 * Starts the program on a home of its own, opens Settings from the menu and waits for the Contact
 * entry to become enabled. It then opens Contact and checks that the screen whose title ends in
 * CON01 shows the contact number and no "???".
 */
package uk.co.privevel.pdv;

import java.util.concurrent.Callable;

import junit.framework.TestCase;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.resources.Resources;

/**
 * Once the settings have been seen, the Contact menu entry opens the Contact screen with the
 * contact details.
 */
public class ContactTest extends TestCase {

	static {
		// This runs in the static block because the home has to be set before any program class
		// reads user.home.
		AppFixture.home("ContactTest");
	}

	public void testContactFromTheMenu() throws Exception {
		final PAYEBaseScreen base = AppFixture.start();
		AppFixture.click(base, Resources.getString("menu.settings.text"));
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return AppFixture.button(base, Resources.getString("menu.contact.text")).isEnabled();
			}
		});
		AppFixture.click(base, Resources.getString("menu.contact.text"));
		String text = AppFixture.waitFor(new Callable<String>() {
			public String call() {
				return base.getTitle().endsWith("CON01") ? AppFixture.allText(base) : null;
			}
		});
		assertTrue(text, text.contains(Resources.getString("general.contactnumber")));
		assertFalse(text, text.contains("???"));
	}
}
