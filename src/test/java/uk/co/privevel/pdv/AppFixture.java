package uk.co.privevel.pdv;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.security.Permission;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.util.Util;

/**
 * Test helper: gives each test class a home folder of its own, starts the program through
 * {@link PAYEDesktopViewer#main(String[])} and drives its windows on the event thread, with a time
 * limit on every wait. Each test class runs in its own JVM (surefire reuseForks=false).
 */
public final class AppFixture {

	/**
	 * Milliseconds: each waitFor gives up after 60 seconds, counted per call, not per test.
	 */
	public static final long WAIT = 60000;

	/** Exit status caught by {@link #blockExit()}, or null. */
	public static volatile Integer exitStatus;

	private AppFixture() {
	}

	/** Points user.home at an empty folder target/homes/NAME; call before any program class is used. */
	public static File home(String name) {
		File home = new File("target/homes/" + name).getAbsoluteFile();
		// Deleted first, so whatever an earlier run left in the home is gone.
		Util.deleteDirectory(home);
		home.mkdirs();
		// Must run before the program first reads user.home; the tests do it while their class is
		// initialized.
		System.setProperty("user.home", home.getPath());
		return home;
	}

	/** Runs the program's main and returns its main window once it is shown. */
	public static PAYEBaseScreen start() throws Exception {
		PAYEDesktopViewer.main(new String[0]);
		// main may return before the window is shown, so the frame is polled for.
		return waitFor(new Callable<PAYEBaseScreen>() {
			public PAYEBaseScreen call() {
				for (Frame frame : Frame.getFrames()) {
					if (frame instanceof PAYEBaseScreen && frame.isShowing()) {
						return (PAYEBaseScreen) frame;
					}
				}
				return null;
			}
		});
	}

	/** Polls until the call gives a non-null value other than FALSE; fails after {@link #WAIT}. */
	public static <T> T waitFor(Callable<T> condition) throws Exception {
		long end = System.currentTimeMillis() + WAIT;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(condition);
			// FALSE counts as not yet, so Callable<Boolean> conditions work; any other non-null
			// value returns at once.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// The limit is checked by the clock between polls, so a slow call can run past WAIT by
			// its own length.
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting");
	}

	/** Runs the call on the event thread and waits for its result. */
	public static <T> T onEdt(final Callable<T> call) throws Exception {
		// Slot 0 holds the result, slot 1 an exception from the call, rethrown on the caller's
		// thread. An Error such as a failed assertion escapes run and comes back from
		// invokeAndWait inside an InvocationTargetException.
		final Object[] result = new Object[2];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result[0] = call.call();
				} catch (Exception e) {
					result[1] = e;
				}
			}
		});
		if (result[1] != null) {
			throw (Exception) result[1];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** Queues an action on the event thread without waiting, for actions that open modal dialogs. */
	public static void later(Runnable action) {
		// invokeAndWait would block until a modal dialog opened by the action is closed.
		SwingUtilities.invokeLater(action);
	}

	/** Waits for a shown dialog whose text contains the given text, and returns it. */
	public static JDialog dialog(final String text) throws Exception {
		return waitFor(new Callable<JDialog>() {
			public JDialog call() {
				for (Window window : Window.getWindows()) {
					// The text only has to occur somewhere in the dialog, not match it whole.
					if (window instanceof JDialog && window.isShowing() && allText(window).contains(text)) {
						return (JDialog) window;
					}
				}
				return null;
			}
		});
	}

	/** Clicks, later on the event thread, the button of the container whose text is the given text. */
	public static void click(Container container, String text) {
		final AbstractButton button = button(container, text);
		if (button == null) {
			throw new AssertionError("no button " + text + " in " + allText(container));
		}
		// Clicked later, so a click that opens a modal dialog does not hold up the test thread.
		later(new Runnable() {
			public void run() {
				button.doClick();
			}
		});
	}

	/** The first button under the container with the given text, or null. */
	public static AbstractButton button(Container container, String text) {
		for (Component c : container.getComponents()) {
			// Depth first, in component order; the button's text must equal the given text
			// exactly.
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
				return (AbstractButton) c;
			}
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** All the text shown by labels, buttons and text components under the container. */
	public static String allText(Container container) {
		StringBuilder text = new StringBuilder();
		for (Component c : container.getComponents()) {
			// A hidden component is skipped together with everything under it.
			if (!c.isShowing()) {
				continue;
			}
			if (c instanceof javax.swing.JLabel) {
				text.append(((javax.swing.JLabel) c).getText()).append('\n');
			} else if (c instanceof AbstractButton) {
				text.append(((AbstractButton) c).getText()).append('\n');
			} else if (c instanceof javax.swing.text.JTextComponent) {
				text.append(((javax.swing.text.JTextComponent) c).getText()).append('\n');
			}
			if (c instanceof Container) {
				text.append(allText((Container) c));
			}
		}
		return text.toString();
	}

	/** Turns System.exit into an exception, recording its status in {@link #exitStatus}. */
	@SuppressWarnings("removal")
	public static void blockExit() {
		// Every permission is allowed, so only exit is stopped.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				// Recorded before throwing, so a waiter sees the status even though the process
				// goes on.
				exitStatus = status;
				throw new SecurityException("exit " + status);
			}
		});
	}
}
