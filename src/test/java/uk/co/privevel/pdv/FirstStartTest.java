/*
 * Starts the program once on an empty home and checks what it leaves behind: the user config, nine
 * flat files that match their bundled copies line by line, and the database format version. It
 * then checks the Welcome screen's mode and the set of enabled menu entries on the event thread.
 * menuButtons gathers the shown menu buttons for that check.
 */
package uk.co.privevel.pdv;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import junit.framework.TestCase;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.ApplicationInfo;
import uk.co.privevel.pdv.ui.components.MenuButton;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.pdv.ui.screens.WelcomeScreen;

/**
 * The first start on an empty home writes the user config, copies the flat files, creates
 * the database at format 2.1 and opens the Welcome screen offering Settings only.
 */
public class FirstStartTest extends TestCase {

	/**
	 * The static initializer sets user.home to an empty folder before the test method starts the
	 * program.
	 */
	private static final File HOME = AppFixture.home("FirstStartTest");

	public void testFirstStart() throws Exception {
		final PAYEBaseScreen base = AppFixture.start();
		File config = new File(HOME, ".hmrc/config");

		Properties user = new Properties();
		FileInputStream in = new FileInputStream(new File(config, "userconfig.properties"));
		user.load(in);
		in.close();
		assertEquals("true", user.getProperty("User.initState"));

		for (String name : Arrays.asList("AR", "NOT", "P6", "P9", "SL1", "SL2", "RTI", "PGL1", "PGL2")) {
			List<String> bundled = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					getClass().getResourceAsStream("/config/flatfile/" + name + ".txt"), "UTF-8"));
			// readLine drops line endings, as Files.readAllLines does, so line terminators do not
			// affect the comparison.
			for (String line; (line = reader.readLine()) != null;) {
				bundled.add(line);
			}
			reader.close();
			assertEquals(name, bundled, Files.readAllLines(new File(config, "flatfile/" + name + ".txt").toPath()));
		}

		Connection conn = Database.instance().getConnection();
		try {
			assertEquals("2.1", ApplicationInfo.getValue("DATABASE_FORMAT_VERSION", conn));
		} finally {
			Database.closeConnection(conn);
		}

		// The title is polled rather than read once, so the check does not depend on when the
		// Welcome screen sets it.
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return base.getTitle().endsWith("WEL01");
			}
		});
		// onEdt catches only Exception, so a failing assertion here reaches the test through
		// invokeAndWait as an InvocationTargetException.
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				WelcomeScreen welcome = (WelcomeScreen) base.getPAYEScreen(Screen.WELCOME);
				assertEquals(WelcomeScreen.Mode.APPLICATION_SETTINGS, welcome.getScreenMode());
				EnumSet<Screen> enabled = EnumSet.noneOf(Screen.class);
				for (MenuButton button : menuButtons(base)) {
					assertTrue(button.getScreen() + " has no text", button.getText() != null && button.getText().trim().length() > 0);
					if (button.isEnabled()) {
						enabled.add(button.getScreen());
					}
				}
				assertEquals(EnumSet.of(Screen.WELCOME, Screen.SETTINGS, Screen.CONFIRM_EXIT), enabled);
				// allText ends every text with a line break, so the leading break lets "\nnull\n"
				// match a null text in the first component too.
				String text = "\n" + AppFixture.allText(base);
				assertFalse(text, text.contains("???") || text.contains("\nnull\n"));
				return null;
			}
		});
	}

	/** The menu's buttons that are shown. */
	static List<MenuButton> menuButtons(java.awt.Container container) {
		List<MenuButton> found = new ArrayList<MenuButton>();
		for (java.awt.Component c : container.getComponents()) {
			if (c instanceof MenuButton && c.isShowing()) {
				found.add((MenuButton) c);
			} else if (c instanceof java.awt.Container) {
				found.addAll(menuButtons((java.awt.Container) c));
			}
		}
		return found;
	}
}
