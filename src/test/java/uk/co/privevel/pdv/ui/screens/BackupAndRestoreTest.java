/*
 * Drives the Backup and restore screen through the fixtures against freshly downloaded notices,
 * comparing the snapshots from TransferFixture.notices() taken before and after each step. setUp
 * downloads the notices under the test's name and refreshes the profile context on the Swing
 * thread. Each test then opens the screen, presses its buttons, picks a file and answers the
 * dialogs in the order the screen shows them. The private helpers change the data so that a
 * restore has something to put back, or walk the screen up to the file choice.
 */
package uk.co.privevel.pdv.ui.screens;

import java.io.File;
import java.sql.Connection;
import java.util.List;

import javax.swing.JComboBox;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.NoticeFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.TransferFixture;
import uk.co.privevel.pdv.config.DatabaseConfig;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.model.helper.SearchFieldList;
import uk.co.privevel.pdv.model.helper.TaxYearValueList;
import uk.co.privevel.pdv.ui.Messages;

/**
 * The Backup and restore screen on the notices of a DUMMY download: backup and restore (with the
 * fall back on the temporary database backup when a restore fails), archive and restore archive.
 */
public class BackupAndRestoreTest extends TestCase {

	private static final String NAME = "BackupAndRestoreTest";

	private PAYEBaseScreen base;

	@Override
	protected void setUp() throws Exception {
		base = NoticeFixture.download(NAME);
		// refreshProfileContext touches Swing components, so it runs on the event thread; the
		// lambda returns null only because it must return a value.
		AppFixture.onEdt(() -> {
			base.refreshProfileContext(true);
			return null;
		});
	}

	/** The backup restored over changed data gives back its notices; a failing restore leaves the data as it was. */
	public void testBackupThenRestore() throws Exception {
		// Snapshot taken before the backup; after a good restore the notices must equal it
		// exactly.
		List<String> held = TransferFixture.notices();
		File backup = TransferFixture.file(NAME, "backup.xml");
		TransferFixture.menu(base, Screen.BACKUP_RESTORE, "BRS01");
		TransferFixture.press(base, "BACKUP");
		TransferFixture.chooseFile(backup);
		TransferFixture.answer("backupandrestore.backedup", "OK", "" + held.size(), backup.getPath());
		// The backup must hold every notice and carry the backup purpose attribute.
		assertEquals(held.size(), TransferFixture.noticesIn(backup));
		assertTrue(TransferFixture.read(backup).contains("for=\"FOR_BACKUP_ADMINISTRATOR\""));

		// Deleting a notice first means the restore has to bring it back for the equality below to
		// hold.
		removeOneNotice();
		restore(backup);
		TransferFixture.answer("backupandrestore.restored", "OK", "" + held.size(), "" + held.size());
		assertEquals(held, TransferFixture.notices());

		removeOneNotice();
		List<String> changed = TransferFixture.notices();
		// A copy of the backup with its last notice broken, so the restore fails only after
		// earlier notices were read.
		restore(TransferFixture.breakLastNotice(backup, TransferFixture.file(NAME, "broken.xml")));
		TransferFixture.answer("backupandrestore.noticerestoreerror", "OK", Messages.errorAgainContactDetails());
		// Waits until the _tmp folder beside the database folder is gone before reading, so the
		// comparison sees the state after the fallback rather than a half-restored database.
		AppFixture.waitFor(() -> !new File(DatabaseConfig.getInstance().getDatabaseFolderPath() + "_tmp").exists());
		assertEquals(changed, TransferFixture.notices());
		// The failed restore must not leave an extra profile behind.
		assertEquals(1, ProfileManager.getInstance().getProfiles().size());
	}

	/** Archive up to a tax year writes those notices and removes them; restore archive brings them back. */
	public void testArchiveThenRestoreArchive() throws Exception {
		List<String> held = TransferFixture.notices();
		// the first year (oldest last) that leaves some notices out of the archive
		List<SearchFieldList.SearchFieldValueItem> years = new TaxYearValueList().getValueList(null);
		int index = 0, archived = 0;
		// Stops at the first year whose count is neither zero nor everything. With 10 notices and
		// years 2023, 2022, 2021, year 2023 counts 10 and the loop goes on; 2022 counts 6 and the
		// loop stops with index 2.
		for (int i = 0; i < years.size() && (archived == 0 || archived == held.size()); i++) {
			// The combo is later set to i + 1 for years.get(i), one place after the value list's
			// position.
			index = i + 1;
			archived = DownloadFixture.count("SELECT COUNT(*) FROM notice WHERE TaxYearEnd <= " + years.get(i).getValueForSearch());
		}
		assertTrue(archived > 0 && archived < held.size());

		TransferFixture.menu(base, Screen.BACKUP_RESTORE, "BRS01");
		// The first showing combo on the screen is taken as the tax-year chooser; get() fails the
		// test if none is showing.
		final JComboBox<?> combo = (JComboBox<?>) DownloadFixture.components(base).stream()
				.filter(c -> c instanceof JComboBox && c.isShowing()).findFirst().get();
		// index is reassigned in the loop, so the lambda needs this final copy.
		final int chosen = index;
		AppFixture.onEdt(() -> {
			combo.setSelectedIndex(chosen);
			return null;
		});
		File archive = TransferFixture.file(NAME, "archive.xml");
		TransferFixture.press(base, "ARCHIVE");
		TransferFixture.answer("backupandrestore.archivedeletewarning", "Yes");
		TransferFixture.chooseFile(archive);
		TransferFixture.answer("backupandrestore.archived", "OK", "" + archived, archive.getPath());
		assertEquals(archived, TransferFixture.noticesIn(archive));
		assertTrue(TransferFixture.read(archive).contains("for=\"FOR_ARCHIVE\""));
		// Archiving must remove exactly the archived notices from the database.
		assertEquals(held.size() - archived, DownloadFixture.count("SELECT COUNT(*) FROM notice"));

		TransferFixture.press(base, "ARCHIVE_RESTORE");
		TransferFixture.chooseFile(archive);
		TransferFixture.answer("backupandrestore.restored", "OK", "" + archived, "" + archived);
		assertEquals(held, TransferFixture.notices());
	}

	/**
	 * Stops after the file choice; each caller answers the result dialog, which differs between a
	 * good file and a broken one.
	 */
	private void restore(File file) throws Exception {
		TransferFixture.menu(base, Screen.BACKUP_RESTORE, "BRS01");
		TransferFixture.press(base, "RESTORE");
		TransferFixture.answer("backupandrestore.deletewarning", "Yes");
		TransferFixture.chooseFile(file);
	}

	private static void removeOneNotice() throws Exception {
		// Deletes the current profile's first notice directly through the model; the connection is
		// closed even if get(0) throws on an empty list.
		Connection connection = Database.instance().getConnection();
		try {
			Notice notice = Notice.findAll(ProfileManager.getInstance().getCurrentProfileId(), connection).get(0);
			Notice.deleteNotice(notice.getProfileId(), notice.getSequenceNumber(), notice.getNoticeType(), connection);
		} finally {
			Database.closeConnection(connection);
		}
	}
}
