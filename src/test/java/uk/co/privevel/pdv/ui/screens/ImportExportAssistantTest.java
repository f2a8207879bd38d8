/*
 * Follows one set of notices from the administrator's program to an assistant's and back, in a
 * single test whose steps depend on each other. The administrator exports everything for the
 * assistant, and all data is deleted so that the program is blank. Importing that file through the
 * assistant screen turns the profile into assistant mode with the same notices. One notice is then
 * actioned through the model and only modified notices are exported. Finally a copy of the first
 * export with a different profile key is imported, which must create a second profile beside the
 * first.
 */
package uk.co.privevel.pdv.ui.screens;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.List;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.NoticeFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.TransferFixture;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.resources.Resources;

/**
 * The administrator's export read into an emptied program, which becomes the assistant's: Delete
 * all data, the import, the assistant's export of the notices changed, and a file of another
 * administrator kept in a new profile.
 */
public class ImportExportAssistantTest extends TestCase {

	private static final String NAME = "ImportExportAssistantTest";

	public void testExportImportsIntoEmptyProgram() throws Exception {
		final PAYEBaseScreen base = NoticeFixture.download(NAME);
		List<String> held = TransferFixture.notices();
		// total is reused as the expected count in the later export and import dialogs.
		int total = held.size();
		File export = TransferFixture.file(NAME, "for-assistant.xml");
		TransferFixture.menu(base, Screen.IMPORT_EXPORT, "IMEX01");
		TransferFixture.press(base, "EXPORT_ALL");
		TransferFixture.press(base, "export");
		TransferFixture.chooseFile(export);
		TransferFixture.answer("importexport.exported", "OK", "" + total, export.getPath());
		assertEquals(total, TransferFixture.noticesIn(export));
		assertTrue(TransferFixture.read(export).contains("for=\"FOR_ASSISTANT\""));

		// delete all data: the single profile goes with its notices
		TransferFixture.menu(base, Screen.BACKUP_RESTORE, "BRS01");
		TransferFixture.press(base, "DELETE");
		TransferFixture.answer("backupandrestore.option.delete", "OK");
		AppFixture.waitFor(() -> base.getTitle().endsWith("WEL01"));
		// Each count is at least zero, so a zero sum means no notices, notice data, employer
		// references or profiles with a user hash remain.
		assertEquals(0, DownloadFixture.count("SELECT COUNT(*) FROM notice") + DownloadFixture.count("SELECT COUNT(*) FROM notice_data")
				+ DownloadFixture.count("SELECT COUNT(*) FROM employer_ref") + DownloadFixture.count("SELECT COUNT(*) FROM profile WHERE UserHash IS NOT NULL"));
		// With no profile left, the program must report blank mode before the import.
		assertTrue(ProfileManager.getInstance().isBlankMode());

		TransferFixture.menu(base, Screen.IMPORT_EXPORT_ASSISTANT, "IMEX01");
		TransferFixture.press(base, "import");
		TransferFixture.chooseFile(export);
		// Both counts equal total, since the emptied program holds none of the imported notices.
		TransferFixture.answer("importexport.imported", "OK", "" + total, "" + total);
		assertEquals(held, TransferFixture.notices());
		assertTrue(ProfileManager.getInstance().getCurrentProfile().isAssistantMode());

		// the assistant actions a notice, as the notice screen saves it, and exports the changes
		Connection connection = Database.instance().getConnection();
		Notice actioned;
		try {
			actioned = Notice.findAll(ProfileManager.getInstance().getCurrentProfileId(), connection).get(0);
			// Exactly one notice is changed, which the export of modified notices below checks
			// with the count 1.
			actioned.setActioned(true);
			actioned.save(connection);
		} finally {
			Database.closeConnection(connection);
		}
		File changes = TransferFixture.file(NAME, "for-administrator.xml");
		TransferFixture.menu(base, Screen.IMPORT_EXPORT, "IMEX01");
		TransferFixture.press(base, "EXPORT_MODIFIED");
		TransferFixture.press(base, "export");
		TransferFixture.chooseFile(changes);
		TransferFixture.answer("importexport.exported", "OK", "1", changes.getPath());
		String xml = TransferFixture.read(changes);
		assertTrue(xml.contains("for=\"FOR_ADMINISTRATOR\"") && xml.contains("SequenceNumber=\"" + actioned.getSequenceNumber() + "\"")
				&& xml.contains("<Actioned>true</Actioned>"));
		assertEquals(1, TransferFixture.noticesIn(changes));
		// After that export, the screen's count of notices modified since the last export must
		// read 0.
		AppFixture.waitFor(() -> AppFixture.allText(base).contains(Resources.getString("importexport.assistantexportmodifiedsinceexport.text", "0")));

		// a file of another administrator: kept in a new profile, then read into it
		File other = TransferFixture.file(NAME, "other.xml");
		// Every profileKey attribute gets the same fixed hex value, so the file looks like one
		// from a different administrator.
		Files.write(other.toPath(), TransferFixture.read(export).replaceAll("profileKey=\"[0-9a-f]*\"", "profileKey=\"0123456789abcdef\"")
				.getBytes("UTF-8"));
		TransferFixture.press(base, "import");
		TransferFixture.chooseFile(other);
		TransferFixture.answer("importexport.singletomulti", "OK");
		// First and Second are the two aliases; the checks below expect Second on the new profile,
		// which becomes the current one.
		TransferFixture.fill(Resources.getString("newprofilefromsingle.text.text"), "First", "Second");
		TransferFixture.answer("importexport.imported", "OK", "" + total, "" + total);
		assertTrue(ProfileManager.getInstance().isMultiProfile());
		Profile second = ProfileManager.getInstance().getCurrentProfile();
		assertEquals("Second", second.getAlias());
		assertEquals("0123456789abcdef", second.getProfileKey().getUserHash());
		assertEquals(total, DownloadFixture.count("SELECT COUNT(*) FROM notice WHERE ProfileId = " + second.getProfileId()));
		// The first profile keeps its notices, so the database now holds twice the total.
		assertEquals(2 * total, DownloadFixture.count("SELECT COUNT(*) FROM notice"));
	}
}
