/*
 * Starts the program in a home of its own and finds the first showing help button on the base
 * screen. It checks that the button's bundle key points at the welcome screen's id, clicks it and
 * waits for another showing JFrame. The frame's title and text are then compared with the bundle,
 * with tags and runs of whitespace folded to single spaces on both sides. Close must hide the
 * frame.
 */
package uk.co.privevel.pdv.ui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.concurrent.Callable;

import javax.swing.JEditorPane;
import javax.swing.JFrame;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.resources.Resources;

/**
 * The help button of the screen shown at the first start opens the help frame with that screen's
 * text, and Close hides it.
 */
public class PDVHelpSystemTest extends TestCase {

	static {
		// Set in a static initializer so the home is in place before the test starts the program.
		AppFixture.home("PDVHelpSystemTest");
	}

	public void testHelpButtonOpensFrameWithScreenText() throws Exception {
		final PAYEBaseScreen main = AppFixture.start();
		final PDVHelpButton help = AppFixture.waitFor(new Callable<PDVHelpButton>() {
			public PDVHelpButton call() {
				return find(main, PDVHelpButton.class);
			}
		});
		String key = help.getBundleKey();
		String screenId = main.getPAYEScreen(Screen.WELCOME).uniqueScreenId();
		assertEquals(screenId, Resources.getString(key + ".screenid"));
		// The click is queued for the event thread, so the test thread stays free to poll for the
		// frame.
		AppFixture.later(new Runnable() {
			public void run() {
				help.doClick();
			}
		});
		final JFrame frame = AppFixture.waitFor(new Callable<JFrame>() {
			public JFrame call() {
				for (Frame f : Frame.getFrames()) {
					// Any showing JFrame other than the base screen is taken as the help frame.
					if (f != main && f instanceof JFrame && f.isShowing()) {
						return (JFrame) f;
					}
				}
				return null;
			}
		});
		assertEquals(Resources.getString("help.screenTitle") + " " + screenId, frame.getTitle());
		String shown = AppFixture.onEdt(new Callable<String>() {
			public String call() throws Exception {
				JEditorPane pane = find(frame, JEditorPane.class);
				// Whitespace is collapsed so line breaks in the displayed document don't affect
				// the match.
				return pane.getDocument().getText(0, pane.getDocument().getLength()).replaceAll("\\s+", " ");
			}
		});
		// Tags become spaces before collapsing; the substring below needs at least 40 characters
		// of text, or it throws.
		String first = Resources.getString(key + ".html").replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		assertTrue(shown, shown.contains(first.substring(0, 40)));

		AppFixture.click(frame, Resources.getString("helpdialog.close.text"));
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !frame.isShowing();
			}
		});
	}

	/**
	 * Depth-first search that returns the first showing match, or null; children of a hidden match
	 * are still searched.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c) && c.isShowing()) {
				return type.cast(c);
			}
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
