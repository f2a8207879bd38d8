package uk.co.privevel.pdv;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JPasswordField;

import junit.framework.TestCase;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

/**
 * With an application password stored (User.key, the SHA1 of the password that older settings
 * hold) the program opens on the Login screen; an empty field and a wrong password each give their
 * error, the right one goes on to the start screen and stores the password's salted hash instead.
 */
public class LoginTest extends TestCase {

	static {
		File config = new File(AppFixture.home("LoginTest"), ".hmrc/config");
		config.mkdirs();
		try {
			FileWriter writer = new FileWriter(new File(config, "userconfig.properties"));
			// SHA1 of "secret"
			writer.write("User.key=e5e9fa1ba31ecd1ae84f75caaa474f3a663f05f4\n");
			writer.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public void testLogin() throws Exception {
		final PAYEBaseScreen base = AppFixture.start();
		assertTrue(base.getTitle().endsWith("LOG01"));
		String logIn = Resources.getString("login.button.text");

		AppFixture.click(base, logIn);
		closeError(Resources.getString("login.error.noPassword.text"));

		final JPasswordField field = AppFixture.onEdt(new Callable<JPasswordField>() {
			public JPasswordField call() {
				return find(base);
			}
		});
		type(field, "wrong");
		AppFixture.click(base, logIn);
		closeError(Resources.getString("login.error.invalidPassword.text"));
		assertTrue(base.getTitle().endsWith("LOG01"));

		type(field, " secret ");
		AppFixture.click(base, logIn);
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return base.getTitle().endsWith("WEL01");
			}
		});

		// the plain SHA-1 hash is replaced by a salted one at login
		Properties config = new Properties();
		FileInputStream in = new FileInputStream(new File(System.getProperty("user.home"), ".hmrc/config/userconfig.properties"));
		config.load(in);
		in.close();
		assertTrue(config.getProperty("User.key").startsWith(Util.PASSWORD_HASH_PREFIX));
		assertTrue(Util.passwordMatches("secret", config.getProperty("User.key")));
	}

	private static void closeError(String text) throws Exception {
		JDialog dialog = AppFixture.dialog(text);
		AppFixture.click(dialog, "OK");
	}

	private static void type(final JPasswordField field, final String text) throws Exception {
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				field.setText(text);
				return null;
			}
		});
	}

	private static JPasswordField find(java.awt.Container container) {
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof JPasswordField) {
				return (JPasswordField) c;
			}
			if (c instanceof java.awt.Container) {
				JPasswordField found = find((java.awt.Container) c);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
