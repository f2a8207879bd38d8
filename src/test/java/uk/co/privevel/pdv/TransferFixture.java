package uk.co.privevel.pdv;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.resources.Resources;

/**
 * Test helper (not a test) for the import, export, backup and profile screens: menu entries and
 * buttons pressed, file dialogs and messages answered as a user does, and the notices held read
 * back for comparison. Every wait goes through AppFixture, with its time limit.
 */
public final class TransferFixture {

	private TransferFixture() {
	}

	/** Opens the screen from the menu and waits for its screen id in the title. */
	public static void menu(final PAYEBaseScreen base, Screen screen, final String id) throws Exception {
		DownloadFixture.menu(base, screen);
		AppFixture.waitFor(() -> base.getTitle().endsWith(id));
	}

	/** Clicks the showing button with the action command (later, as it may open a modal dialog). */
	public static void press(final PAYEBaseScreen base, final String command) throws Exception {
		// Waits until a button with the command is both showing and enabled, so the click never
		// goes to a hidden or disabled one.
		final AbstractButton button = AppFixture.waitFor(() -> {
			for (Component c : DownloadFixture.components(base)) {
				if (c instanceof AbstractButton && c.isShowing() && c.isEnabled() && command.equals(((AbstractButton) c).getActionCommand())) {
					return (AbstractButton) c;
				}
			}
			return null;
		});
		// doClick is queued so this method returns while a modal dialog is up, and the caller can
		// answer that dialog.
		AppFixture.later(button::doClick);
	}

	/** Types the file's path into the file dialog shown and presses its approve button. */
	public static void chooseFile(final File file) throws Exception {
		final JFileChooser chooser = AppFixture.waitFor(() -> {
			// The file chooser sits inside a showing JDialog, so every dialog's components are
			// searched for it.
			for (Window window : Window.getWindows()) {
				if (window instanceof JDialog && window.isShowing()) {
					for (Component c : DownloadFixture.components((JDialog) window)) {
						if (c instanceof JFileChooser) {
							return (JFileChooser) c;
						}
					}
				}
			}
			return null;
		});
		AppFixture.onEdt(() -> {
			for (Component c : DownloadFixture.components(chooser)) {
				// Only the first text field in the chooser takes the path; the approve button then
				// acts on it.
				if (c instanceof JTextField) {
					((JTextField) c).setText(file.getPath());
					return null;
				}
			}
			return null;
		});
		// Using the chooser's own approve text works for both open and save dialogs.
		AppFixture.click(chooser, chooser.getApproveButtonText());
	}

	/** Waits for the message with the text of the bundle key and its arguments, and presses the button. */
	public static void answer(String key, String button, Object... args) throws Exception {
		// messages show line breaks as <br>
		final JDialog dialog = AppFixture.dialog(Resources.getString(key + ".text", args).replace("\n", "<br>"));
		AppFixture.click(dialog, button);
		// Waits for the dialog to close, so the next lookup cannot find the same message again.
		AppFixture.waitFor(() -> !dialog.isShowing());
	}

	/** Fills the text fields of the dialog showing the text, in order, and presses OK. */
	public static void fill(String text, final String... values) throws Exception {
		final JDialog dialog = AppFixture.dialog(text);
		AppFixture.onEdt(() -> {
			int i = 0;
			for (Component c : DownloadFixture.components(dialog)) {
				// Fields after the last value are left as they are, and values beyond the number
				// of fields are ignored.
				if (c instanceof JTextField && i < values.length) {
					((JTextField) c).setText(values[i++]);
				}
			}
			return null;
		});
		AppFixture.click(dialog, "OK");
		AppFixture.waitFor(() -> !dialog.isShowing());
	}

	/**
	 * The notices held, one sorted line each: the owner's key, every notice column but the
	 * profile id and the export marker, and the notice's XML.
	 */
	public static List<String> notices() throws Exception {
		Connection connection = Database.instance().getConnection();
		try {
			// The XML column is cast so that getString returns its text like the other columns.
			ResultSet rs = connection.createStatement().executeQuery("SELECT p.UserHash, p.EmployerReference, n.SequenceNumber, n.NoticeType,"
					+ " n.IssueDate, n.EffectiveDate, n.TaxYearEnd, n.FormType, n.NINO, n.WorksNumber, n.Surname, n.Forename,"
					+ " n.EmployerReference, n.Comment, n.Actioned, n.LastModified, n.StartStopDate, n.CorrelationId, n.NINOProvided,"
					+ " n.NINOToUse, CAST(d.XMLData AS VARCHAR(32000)) FROM profile p JOIN notice n ON n.ProfileId = p.ProfileId"
					+ " JOIN notice_data d ON d.ProfileId = n.ProfileId AND d.SequenceNumber = n.SequenceNumber AND d.NoticeType = n.NoticeType");
			List<String> lines = new ArrayList<String>();
			while (rs.next()) {
				StringBuilder line = new StringBuilder();
				// Every column ends with '|', so a null shows as "null|" and an empty value as
				// "|", and columns stay apart.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					line.append(rs.getString(i)).append('|');
				}
				lines.add(line.toString());
			}
			// The lines are sorted, so two reads compare equal whatever order the database returns
			// the rows in.
			Collections.sort(lines);
			return lines;
		} finally {
			Database.closeConnection(connection);
		}
	}

	/** The file's text. */
	public static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/** How many notices an export file holds. */
	public static int noticesIn(File file) throws Exception {
		// A limit of -1 keeps trailing empty pieces: "a<Notice>b<Notice>" splits into 3 and gives
		// 2. Only tags written exactly as <Notice> are counted.
		return read(file).split("<Notice>", -1).length - 1;
	}

	/** A copy of the file with the issue date of its last notice made unreadable. */
	public static File breakLastNotice(File file, File copy) throws Exception {
		String xml = read(file);
		// This is the index just past the opening quote of the last IssueDate; the text up to the
		// next quote becomes "bad".
		int at = xml.lastIndexOf("IssueDate=\"") + "IssueDate=\"".length();
		Files.write(copy.toPath(), (xml.substring(0, at) + "bad" + xml.substring(xml.indexOf('"', at))).getBytes("UTF-8"));
		return copy;
	}

	/** A file in the test class's home (emptied when the test class starts). */
	public static File file(String test, String name) {
		// The path is relative to the working directory and made absolute, so a path typed into a
		// file dialog does not depend on the dialog's folder.
		return new File("target/homes/" + test + "/" + name).getAbsoluteFile();
	}
}
