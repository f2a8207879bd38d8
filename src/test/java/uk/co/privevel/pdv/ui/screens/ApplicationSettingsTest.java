/*
 * Covers the settings screen in one program start shared by all tests: the first setUp starts it,
 * and every setUp shows Settings again. Tests press buttons found by their bundle text, answer
 * dialogs found by message text, and read userconfig.properties from HOME after leaving the screen
 * or applying, which is when values are written. show, click and answer queue or poll through
 * AppFixture so modal dialogs never block the test thread. find and matches locate components by
 * label text, tooltip or colour key.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.text.JTextComponent;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.config.ApplicationConfigOptions.Gui;
import uk.co.privevel.pdv.config.PrintingConfig;
import uk.co.privevel.pdv.controller.ApplicationLogin;
import uk.co.privevel.pdv.controller.Settings;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

/**
 * The settings jobs run from the program's start: each test opens Settings as the menu does and
 * reads the result from userconfig.properties (what the next start loads) or the screen shown.
 */
public class ApplicationSettingsTest extends TestCase {

	/**
	 * A static field set at class load, so the home exists before any setUp starts the program.
	 */
	private static final File HOME = AppFixture.home("ApplicationSettingsTest");
	/**
	 * Static because JUnit 3 builds a new instance for each test method; screen is an instance
	 * field and is fetched again in each setUp.
	 */
	private static PAYEBaseScreen main;
	private ApplicationSettings screen;

	@Override
	protected void setUp() throws Exception {
		if (main == null) {
			main = AppFixture.start();
		}
		screen = (ApplicationSettings) main.getPAYEScreen(Screen.SETTINGS);
		show(Screen.SETTINGS);
	}

	public void testColoursPreviewHighContrastGreyScaleResetAndApply() throws Exception {
		click("appsettings.colourpanelbutton");
		final JColorChooser chooser = AppFixture.waitFor(new Callable<JColorChooser>() {
			public JColorChooser call() {
				return find(main, JColorChooser.class, null);
			}
		});
		final Color chosen = new Color(0x12, 0x34, 0x56);
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				block(Gui.foreground).doClick();
				chooser.setColor(chosen);
				return null;
			}
		});
		// With a null expected colour, background returns the current colour at once instead of
		// waiting for a match.
		assertEquals(chosen, AppFixture.onEdt(background(Gui.foreground, null)));
		assertEquals("live preview", chosen, AppFixture.onEdt(new Callable<Color>() {
			public Color call() {
				// The preview label "Label: " follows the chosen foreground before anything is
				// applied.
				return find(main, JComponent.class, "Label: ").getForeground();
			}
		}));

		click("appsettings.colourhcbutton");
		// Waits until the background block turns black, as the high-contrast change may not show
		// at once.
		assertEquals(Color.BLACK, AppFixture.waitFor(background(Gui.background, Color.BLACK)));
		assertEquals(new Color(0xED, 0xCB, 0xA9), AppFixture.onEdt(background(Gui.foreground, null)));
		click("appsettings.colourgsbutton");
		Color grey = AppFixture.waitFor(background(Gui.hmrccolourdark, null));
		// A grey-scale colour has equal red, green and blue parts.
		assertTrue("grey " + grey, grey.getRed() == grey.getGreen() && grey.getGreen() == grey.getBlue());
		click("appsettings.colourresetbutton");
		AppFixture.waitFor(background(Gui.hmrccolourdark, ColourScheme.getDefaultColour(Gui.hmrccolourdark)));
		assertEquals(ColourScheme.getDefaultColour(Gui.foreground), AppFixture.onEdt(background(Gui.foreground, null)));

		// The colour is picked again because the reset above put the foreground back to its
		// default.
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				block(Gui.foreground).doClick();
				chooser.setColor(chosen);
				return null;
			}
		});
		click("appsettings.colourapplybutton");
		answer("appsettings.colourfontrestart", "OK");
		assertEquals("#123456", userConfig().getProperty("Gui.foreground"));
		// The background was left at its reset value and is stored as #FFFFFF.
		assertEquals("#FFFFFF", userConfig().getProperty("Gui.background"));
	}

	public void testFontSizeSavedForNextStart() throws Exception {
		click("appsettings.colourpanelbutton");
		click("appsettings.custfont");
		// Polls for an enabled combo whose first item is a FontSize, which only appears usable
		// once the custom font option is on.
		final JComboBox<?> sizes = AppFixture.waitFor(new Callable<JComboBox<?>>() {
			public JComboBox<?> call() {
				JComboBox<?> combo = find(main, JComboBox.class, null);
				return combo != null && combo.isEnabled() && combo.getItemAt(0) instanceof ApplicationSettings.FontSize ? combo : null;
			}
		});
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				sizes.setSelectedItem(ApplicationSettings.FontSize.Large);
				return null;
			}
		});
		click("appsettings.colourapplybutton");
		answer("appsettings.colourfontrestart", "OK");
		Properties saved = userConfig();
		assertEquals("false", saved.getProperty("User.defaultFont"));
		// Large is stored as the default size plus 4, so a default of 12 is stored as 16.
		assertEquals(String.valueOf(Settings.getDefaultFontSize() + 4), saved.getProperty("User.font_size"));
		// what FontUtil reads at the next start
		assertEquals(ApplicationSettings.FontSize.Large, Settings.get().getFontSize());
		assertFalse(Settings.get().isDefaultFont());
	}

	public void testPrintingOptionsSavedWhenLeft() throws Exception {
		final AbstractButton sort = button("appsettings.sortbyemployeename");
		final AbstractButton pageBreak = button("appsettings.pagebreakfornewname");
		final AbstractButton onePerPage = button("appsettings.onenoticeperpage");
		final AbstractButton warn = button("appsettings.warntoomanynotices");
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				sort.setSelected(true);
				pageBreak.setSelected(false);
				onePerPage.setSelected(true);
				warn.setSelected(false);
				// Fields are found by tooltip, because the text boxes carry no label text of their
				// own.
				field("appsettings.numberforwarning").setText("7");
				return null;
			}
		});
		// Leaving the screen is what writes the printing options, so the file is read only after
		// switching away.
		show(Screen.WELCOME);
		Properties saved = userConfig();
		assertEquals("true", saved.getProperty("Printing.sortbyemployeename"));
		assertEquals("false", saved.getProperty("Printing.pagebreakfornewname"));
		assertEquals("true", saved.getProperty("Printing.onenoticeperpage"));
		assertEquals("false", saved.getProperty("Printing.warntoomanynotices"));
		assertEquals("7", saved.getProperty("Printing.numberforwarning"));
		PrintingConfig printing = PrintingConfig.getInstance();
		assertTrue(printing.isSortByEmployeeName() && !printing.isPageBreakForNewName()
				&& printing.isOneNoticePerPage() && !printing.isWarnTooManyNotices());
		assertEquals(7, printing.getNumberForWarning());

		// an emptied number keeps the stored one, and the other options are still saved
		show(Screen.SETTINGS);
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				button("appsettings.sortbyemployeename").setSelected(false);
				field("appsettings.numberforwarning").setText("");
				return null;
			}
		});
		show(Screen.WELCOME);
		saved = userConfig();
		assertEquals("false", saved.getProperty("Printing.sortbyemployeename"));
		assertEquals("7", saved.getProperty("Printing.numberforwarning"));
	}

	public void testProxyDetectTestAndSave() throws Exception {
		// Port 0 asks the system for a free port; closing it at once leaves nothing listening
		// there.
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		// Detect asks the JVM's proxy selector about Webservice.test_proxy_url
		System.setProperty("https.proxyHost", "localhost");
		System.setProperty("https.proxyPort", String.valueOf(port));
		try {
			click("appsettings.detectproxy");
			answer("appsettings.proxydetected", "OK");
			// nothing listens on the port: the test must report a failure, not hang
			answer("appsettings.proxytestfail", "OK");
		} finally {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
		}
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				// Detect has ticked the proxy option and filled the address and port from the
				// system properties.
				assertTrue(button("appsettings.useproxy").isSelected());
				assertEquals("localhost", field("appsettings.proxyaddressfield").getText());
				assertEquals(String.valueOf(port), field("appsettings.proxyportfield").getText());
				button("appsettings.useauthentication").doClick();
				field("appsettings.proxyusernamefield").setText("proxyuser");
				return null;
			}
		});
		click("appsettings.rememberpassword");
		// Cancel refuses consent, so the tick must come off again and no password may be saved.
		answer("appsettings.rememberpasswordquestion", "Cancel");
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !button("appsettings.rememberpassword").isSelected();
			}
		});
		show(Screen.WELCOME);
		Properties saved = userConfig();
		assertEquals("true", saved.getProperty("Proxy.useproxy"));
		assertEquals("localhost", saved.getProperty("Proxy.address"));
		assertEquals(String.valueOf(port), saved.getProperty("Proxy.port"));
		assertEquals("true", saved.getProperty("Proxy.auth"));
		assertEquals("proxyuser", saved.getProperty("Proxy.user"));
		assertNull("password kept without consent", saved.getProperty("Proxy.password"));

		show(Screen.SETTINGS);
		click("appsettings.rememberpassword");
		answer("appsettings.rememberpasswordquestion", "OK");
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				field("appsettings.proxypasswordfield").setText("proxypw");
				return null;
			}
		});
		// Leaving asks a modal question, so the switch is queued for the event thread and the test
		// thread answers it.
		AppFixture.later(new Runnable() {
			public void run() {
				main.displaySubScreen(Screen.WELCOME, null);
			}
		});
		answer("appsettings.proxychangedtestquestion", "Cancel");
		// Polls until the password shows up in the file, since it is written only after the
		// question is answered.
		assertEquals("proxypw", AppFixture.waitFor(new Callable<String>() {
			public String call() throws Exception {
				return userConfig().getProperty("Proxy.password");
			}
		}));
	}

	public void testApplicationPasswordSetChangeClear() throws Exception {
		// A password and confirmation that differ must fail and leave no password set.
		type(" first ", "other");
		click("appsettings.setpasswordbutton");
		answer("appsettings.setpasswordfail", "OK");
		assertFalse(Settings.isPasswordSet());

		// Typed with blanks round it; the check for "first" below shows they are trimmed before
		// hashing.
		type(" first ", " first ");
		click("appsettings.setpasswordbutton");
		answer("appsettings.setpasswordsuccess", "OK");
		// stored salted, not as the plain SHA-1 hash
		final String firstKey = userConfig().getProperty("User.key");
		assertTrue(firstKey.startsWith(Util.PASSWORD_HASH_PREFIX));
		assertTrue(Util.passwordMatches("first", firstKey));

		// a change typed in both fields is saved when the screen is left
		type("  second  ", "  second  ");
		// Queued, as leaving shows the success message that the next line answers.
		AppFixture.later(new Runnable() {
			public void run() {
				main.displaySubScreen(Screen.WELCOME, null);
			}
		});
		answer("appsettings.changepasswordsuccess", "OK");
		// with this key the next start opens on Login (LoginTest), which checks through ApplicationLogin
		assertTrue(Util.passwordMatches("second", AppFixture.waitFor(new Callable<String>() {
			public String call() throws Exception {
				String key = userConfig().getProperty("User.key");
				// Returns null until the stored key differs from the first one, so the wait lasts
				// until the new hash is written.
				return firstKey.equals(key) ? null : key;
			}
		})));
		assertTrue(Settings.isPasswordSet());
		assertTrue(ApplicationLogin.login("second"));

		show(Screen.SETTINGS);
		click("appsettings.clearpasswordbutton");
		answer("appsettings.clearapppasswordquestion", "OK");
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Clearing writes an empty key rather than removing the property.
				return "".equals(userConfig().getProperty("User.key"));
			}
		});
		assertFalse(Settings.isPasswordSet());
	}

	/** Shows the screen as the menu does and waits until it is on view. */
	private void show(final Screen target) throws Exception {
		AppFixture.later(new Runnable() {
			public void run() {
				main.displaySubScreen(target, null);
			}
		});
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// parentPanel is null until the settings screen has been shown once.
				boolean onSettings = screen.parentPanel != null && screen.parentPanel.isShowing();
				// For Settings it waits until the screen is showing; for any other screen it waits
				// until Settings has gone.
				return target == Screen.SETTINGS ? onSettings : !onSettings;
			}
		});
	}

	private Properties userConfig() throws Exception {
		Properties properties = new Properties();
		// The file is read fresh on each call, so each check sees what was last written.
		FileInputStream in = new FileInputStream(new File(HOME, ".hmrc/config/userconfig.properties"));
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	private void type(final String password, final String confirm) throws Exception {
		AppFixture.onEdt(new Callable<Void>() {
			public Void call() {
				// The screen's fields are set directly, on the event thread.
				screen.passwordField.setText(password);
				screen.confirmPasswordField.setText(confirm);
				return null;
			}
		});
	}

	/** Clicks the shown button whose text is the bundle text of the key. */
	private static void click(String key) throws Exception {
		final String text = Resources.getString(key + ".text");
		// Polls until a showing button with the text is under main, then clicks it by that text.
		AppFixture.click(AppFixture.waitFor(new Callable<Container>() {
			public Container call() {
				AbstractButton button = AppFixture.button(main, text);
				return button != null && button.isShowing() ? main : null;
			}
		}), text);
	}

	/** Waits for the message of the key and closes it with the given button. */
	private static void answer(String key, String buttonText) throws Exception {
		AppFixture.click(AppFixture.dialog(Resources.getString(key + ".text")), buttonText);
	}

	private static AbstractButton button(String key) {
		// There is no wait here, so callers use it only where the button is already present;
		// otherwise it may be null.
		return AppFixture.button(main, Resources.getString(key + ".text"));
	}

	private static JTextComponent field(String key) {
		return find(main, JTextComponent.class, "tip:" + Resources.getString(key + ".toolTip"));
	}

	private static AbstractButton block(Gui gui) {
		// The colour key passed as the vararg selects the panel, and the text is ignored because
		// matches checks the key first.
		ApplicationSettings.ColourPanel panel = find(main, ApplicationSettings.ColourPanel.class, null, gui);
		return panel.colourKey.colourKeyButton;
	}

	private static Callable<Color> background(final Gui gui, final Color expected) {
		return new Callable<Color>() {
			public Color call() {
				Color colour = block(gui).getBackground();
				// Returns null until the expected colour appears, so AppFixture.waitFor keeps
				// polling.
				return expected == null || expected.equals(colour) ? colour : null;
			}
		};
	}

	/** The first component of the type under the container with the text ("tip:" for a tooltip) or colour key. */
	private static <T> T find(Container container, Class<T> type, String text, Gui... gui) {
		// Depth-first: a container's own match comes before anything inside it.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && matches(c, text, gui)) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type, text, gui);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static boolean matches(Component c, String text, Gui... gui) {
		if (gui.length > 0) {
			// The cast holds because only block passes a key, and it asks only for ColourPanel.
			return ApplicationSettings.ColourKey.getGui(((ApplicationSettings.ColourPanel) c).colourKey) == gui[0];
		}
		if (text == null) {
			return true;
		}
		if (text.startsWith("tip:")) {
			// With the "tip:" prefix the remaining text must equal the tooltip exactly.
			return text.substring(4).equals(((JComponent) c).getToolTipText());
		}
		// Any other text matches only a JLabel's text, so buttons are never found this way.
		return c instanceof javax.swing.JLabel && text.equals(((javax.swing.JLabel) c).getText());
	}
}
