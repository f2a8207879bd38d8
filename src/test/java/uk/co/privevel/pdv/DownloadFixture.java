package uk.co.privevel.pdv;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.standin.DpsStandIn;
import uk.co.privevel.pdv.ui.components.MenuButton;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.resources.Resources;

/**
 * Test helper for the download jobs (not a test itself): the revenue office stand-in on a loopback
 * port, the flat files where a start leaves them, and the download screen driven as a user drives
 * it. Every wait goes through AppFixture, with its time limit.
 */
public final class DownloadFixture {

	/** The stand-in's user (typed as TEST + USER1, the program strips TEST) and password. */
	public static final String USER = "USER1";
	public static final String PASSWORD = "secret";

	private DownloadFixture() {
	}

	/**
	 * Starts the stand-in on a free loopback port, serving the bundled flat files, and writes the
	 * home's own appconfig.properties: the bundled one with the test URLs pointing at the stand-in
	 * and the mode TEST (what a TEST user name sets).
	 */
	public static DpsStandIn standIn(File home) throws IOException {
		DpsStandIn standIn = DpsStandIn.start(0, new File("src/config/flatfile"), USER, PASSWORD);
		Properties config = new Properties();
		InputStream in = DownloadFixture.class.getResourceAsStream("/config/appconfig.properties");
		config.load(in);
		in.close();
		String url = "http://localhost:" + standIn.getPort();
		config.setProperty("Webservice.testurl_auth", url + "/dpsauthentication");
		config.setProperty("Webservice.testurl_dps", url + "/dps");
		config.setProperty("Webservice.mode", "TEST");
		File file = new File(home, ".hmrc/config/appconfig.properties");
		file.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(file);
		// Properties.store writes its own date comment line at the top.
		config.store(out, null);
		out.close();
		return standIn;
	}

	/**
	 * For tests that do not start the program: leaves in the home what its first start would, the
	 * flat files and a user configuration (empty: every option at its default).
	 */
	public static void firstStartFiles(File home) throws IOException {
		File folder = new File(home, ".hmrc/config/flatfile");
		folder.mkdirs();
		for (File file : new File("src/config/flatfile").listFiles()) {
			// REPLACE_EXISTING lets this run over a home that already holds the files.
			Files.copy(file.toPath(), new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		// createNewFile leaves an existing file as it is.
		new File(home, ".hmrc/config/userconfig.properties").createNewFile();
	}

	/** How often the text occurs in the bundled flat files (e.g. the notice separator). */
	public static int occurrences(String text) throws IOException {
		int count = 0;
		for (File file : new File("src/config/flatfile").listFiles()) {
			// The limit -1 keeps trailing empty pieces, so pieces minus one counts every
			// occurrence, including one at the end. E.g. "a#b#" split on "#" gives 3 pieces, count
			// 2. Quote makes the text literal. Overlaps are not counted: "aaa" holds "aa" once.
			count += new String(Files.readAllBytes(file.toPath()), "UTF-8").split(java.util.regex.Pattern.quote(text), -1).length - 1;
		}
		return count;
	}

	/** Opens the download screen at the program's first start: Settings on the welcome screen, then the menu. */
	public static void openDownloadScreen(final PAYEBaseScreen base) throws Exception {
		AppFixture.click(base, Resources.getString("welcome.settingsbutton.text"));
		menu(base, Screen.GGA);
		// GGL01 at the end of the title marks the login screen.
		AppFixture.waitFor(() -> base.getTitle().endsWith("GGL01"));
	}

	/** Clicks the menu entry of the screen once it is enabled. */
	public static void menu(final PAYEBaseScreen base, final Screen screen) throws Exception {
		MenuButton menu = AppFixture.waitFor(() -> {
			for (Component c : components(base)) {
				// Entries can be shown but disabled until allowed, so both are required.
				if (c instanceof MenuButton && ((MenuButton) c).getScreen() == screen && c.isShowing() && c.isEnabled()) {
					return (MenuButton) c;
				}
			}
			return null;
		});
		// Clicked later, as the screen it opens may show a modal dialog.
		AppFixture.later(menu::doClick);
	}

	/** Fills the login form (user name, password, employer reference) and presses Log in. */
	public static void logIn(final PAYEBaseScreen base, final String user, final String password, final String reference)
			throws Exception {
		AbstractButton logIn = AppFixture.waitFor(() -> {
			AbstractButton button = AppFixture.button(base, Resources.getString("gglogin.login.text"));
			if (button == null || !button.isShowing() || !button.isEnabled()) {
				return null;
			}
			// The fields are filled on the event thread, in the same pass that finds the button
			// usable.
			field(base, "gglogin.username").setText(user);
			field(base, "gglogin.password").setText(password);
			field(base, "gglogin.employerreference").setText(reference);
			return button;
		});
		AppFixture.later(logIn::doClick);
	}

	/** Answers the first-download date prompt with the date (dd/MM/yyyy, or empty for none). */
	public static void answerDate(final String date) throws Exception {
		final JDialog dialog = AppFixture.dialog(Resources.getString("gglogin.downloaddate.label.text"));
		AppFixture.onEdt(() -> {
			for (Component c : components(dialog)) {
				// Every showing text component of the dialog gets the date.
				if (c instanceof JTextComponent && c.isShowing()) {
					((JTextComponent) c).setText(date);
				}
			}
			return null;
		});
		AppFixture.click(dialog, "OK");
	}

	/** Waits for the message of the bundle key (its text up to the first argument or line break) and closes it. */
	public static void closeMessage(String key) throws Exception {
		final JDialog dialog = AppFixture.dialog(start(key));
		AppFixture.click(dialog, "OK");
		// Waits until the dialog is gone, so the next dialog lookup cannot find this one again.
		AppFixture.waitFor(() -> !dialog.isShowing());
	}

	/** The text of the bundle key up to its first argument or line break. */
	public static String start(String key) {
		// E.g. "Downloaded {0} notices" gives "Downloaded". A text with no brace or line break is
		// returned whole, trimmed.
		return Resources.getString(key + ".text").split("[{\n]")[0].trim();
	}

	/** Waits for the download to end and returns the button offered: Continue or Back to log in. */
	public static String waitForEnd(final PAYEBaseScreen base) throws Exception {
		return AppFixture.waitFor(() -> {
			// Continue is checked first and wins if both are showing. The bundle key is returned,
			// not the button text.
			for (String key : new String[] { "ggdownload.continue.text", "ggdownload.backToLogin.text" }) {
				AbstractButton button = AppFixture.button(base, Resources.getString(key));
				if (button != null && button.isShowing()) {
					return key;
				}
			}
			return null;
		});
	}

	/** The number of rows of a notice query (e.g. "SELECT COUNT(*) FROM notice"). */
	public static int count(String sql) throws Exception {
		Connection connection = Database.instance().getConnection();
		try {
			ResultSet rs = connection.createStatement().executeQuery(sql);
			// The first row is read without a check, so the query must return a row, as COUNT(*)
			// does.
			rs.next();
			return rs.getInt(1);
		} finally {
			Database.closeConnection(connection);
		}
	}

	/** The showing text field that the label of the bundle key is for, or null. */
	public static JTextComponent field(Container container, String key) {
		String text = Resources.getString(key + ".text");
		for (Component c : components(container)) {
			if (c instanceof JLabel && c.isShowing() && text.equals(((JLabel) c).getText())) {
				// The label must have been given a text component with setLabelFor. Any other
				// component throws ClassCastException, and no component gives null.
				return (JTextComponent) ((JLabel) c).getLabelFor();
			}
		}
		return null;
	}

	/**
	 * Depth first, hidden components included, the container itself not.
	 */
	public static java.util.List<Component> components(Container container) {
		java.util.List<Component> all = new java.util.ArrayList<Component>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container) {
				all.addAll(components((Container) c));
			}
		}
		return all;
	}
}
