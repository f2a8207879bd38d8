/*
 * Exercises import and export on the administrator's Import and export screen against a fresh
 * download for each test, building the files to import with XMLExport.writeXML from the notices
 * already held. testImport edits one notice in memory, writes the list as an administrator's file
 * and imports it first with the newer-only option, then with the all option. It then checks that a
 * file for the wrong purpose, or one with a higher version, changes nothing.
 * testFailedImportChangesNothing imports a file broken at its last notice. testExportResultList
 * rebuilds the expected CSV from database counts and the configured headers, then compares it with
 * the exported file group by group.
 */
package uk.co.privevel.pdv.ui.screens;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.NoticeFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.TransferFixture;
import uk.co.privevel.pdv.data.out.CSVExport;
import uk.co.privevel.pdv.data.out.XMLExport;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.resources.Resources;

/**
 * The administrator's Import and export screen, on the notices of a DUMMY download: import in both
 * modes with the files refused, a file failing part-way, and the export of a notice list.
 */
public class ImportExportTest extends TestCase {

	private static final String NAME = "ImportExportTest";

	private PAYEBaseScreen base;

	@Override
	protected void setUp() throws Exception {
		base = NoticeFixture.download(NAME);
		AppFixture.onEdt(() -> {
			base.refreshProfileContext(true);
			return null;
		});
	}

	/** Newer then all, with the counts shown; a file for the assistant or of a newer version is refused. */
	public void testImport() throws Exception {
		List<Notice> notices = held();
		Notice changed = notices.get(0);
		changed.setActioned(true);
		changed.setComment("done by the assistant");
		// Moving lastModified forward makes this the only notice newer than the stored copy, so
		// the newer-only import replaces just this one.
		changed.setLastModified(changed.getLastModified() + 1000);
		File file = write(XMLExport.Mode.FOR_ADMINISTRATOR, notices, "assistant.xml");
		int total = notices.size();

		TransferFixture.menu(base, Screen.IMPORT_EXPORT, "IMEX01");
		TransferFixture.press(base, "IMPORT_NEWER");
		importFile(file);
		// All total notices are read, but only one is replaced.
		TransferFixture.answer("importexport.imported", "OK", "" + total, "1");
		assertEquals(1, DownloadFixture.count("SELECT COUNT(*) FROM notice WHERE Actioned = 1 AND Comment = 'done by the assistant'"
				+ " AND SequenceNumber = " + changed.getSequenceNumber()));
		TransferFixture.menu(base, Screen.IMPORT_EXPORT, "IMEX01");
		TransferFixture.press(base, "IMPORT_ALL");
		importFile(file);
		// The all option replaces every notice read, so both counts are total.
		TransferFixture.answer("importexport.imported", "OK", "" + total, "" + total);

		List<String> before = TransferFixture.notices();
		TransferFixture.menu(base, Screen.IMPORT_EXPORT, "IMEX01");
		// A file made for the assistant is refused here; the message names the file's purpose and
		// the one this screen expects.
		importFile(write(XMLExport.Mode.FOR_ASSISTANT, notices, "administrator.xml"));
		TransferFixture.answer("importexport.exportpurposeerror", "OK", Resources.getString("xmlexportpurpose.FOR_ASSISTANT"),
				Resources.getString("xmlexportpurpose.FOR_ADMINISTRATOR"));
		File newer = TransferFixture.file(NAME, "newer.xml");
		// Only the version attribute changes, to a format newer than the program's, so the refusal
		// comes from the version check alone.
		Files.write(newer.toPath(), TransferFixture.read(file).replace("version=\"" + Notice.xmlExportImportFormatVersion + "\"", "version=\"99.0\"")
				.getBytes("UTF-8"));
		importFile(newer);
		TransferFixture.answer("importexport.noticeimportversionerror", "OK");
		// Neither refused file may alter any notice.
		assertEquals(before, TransferFixture.notices());
	}

	/** A file failing at its last notice leaves the notices as they were, though "all" replaces each one read. */
	public void testFailedImportChangesNothing() throws Exception {
		List<Notice> notices = held();
		for (Notice notice : notices) {
			// With every comment changed, any notice replaced before the failure would differ from
			// the stored one.
			notice.setComment("from the broken file");
		}
		File broken = TransferFixture.breakLastNotice(write(XMLExport.Mode.FOR_ADMINISTRATOR, notices, "whole.xml"),
				TransferFixture.file(NAME, "broken.xml"));
		List<String> before = TransferFixture.notices();

		TransferFixture.menu(base, Screen.IMPORT_EXPORT, "IMEX01");
		TransferFixture.press(base, "IMPORT_ALL");
		importFile(broken);
		TransferFixture.answer("importexport.noticeimporterror", "OK", Messages.errorAgainContactDetails());
		assertEquals(before, TransferFixture.notices());
	}

	/** A list from the summary, to CSV (a group a form type, under its configured header) and to XML. */
	public void testExportResultList() throws Exception {
		// The sorted form types give the order in which the CSV groups are expected.
		List<String> forms = new ArrayList<String>(NoticeCategory.getInstance().getNoticeSetForms("Student"));
		java.util.Collections.sort(forms);
		StringBuilder expected = new StringBuilder();
		int total = 0;
		for (String form : forms) {
			// Only unactioned notices of each form are expected in the Student export list.
			int rows = DownloadFixture.count("SELECT COUNT(*) FROM notice WHERE Actioned = 0 AND FormType = '" + form + "'");
			if (rows > 0) {
				// For each form with rows this builds one block: a blank line, the quoted headers
				// joined by commas, then a line such as 3 rows of FORM, the same shape the loop
				// below rebuilds from the file.
				expected.append("\n\"").append(String.join("\",\"", CSVExport.convertNoticeFormToCSVHeaderExportFormat(
						NoticeCategory.getInstance().getNoticeForm(form)))).append("\"\n").append(rows).append(" rows of ").append(form).append('\n');
				total += rows;
			}
		}
		// Splitting on rows of gives more than two parts only when the phrase appears at least
		// twice, so the export must span two or more form groups.
		assertTrue(expected.toString(), expected.toString().split("rows of").length > 2);

		TransferFixture.menu(base, Screen.NOTICE_SUMMARY, "SUM01");
		TransferFixture.press(base, "Export:Student");
		AppFixture.waitFor(() -> base.getTitle().endsWith("IMEX02"));
		File csv = TransferFixture.file(NAME, "list.csv");
		TransferFixture.press(base, "savecsv");
		TransferFixture.chooseFile(csv);
		TransferFixture.answer("importexport.csvexported", "OK", "" + total, csv.getPath());
		StringBuilder found = new StringBuilder();
		// Groups in the CSV are separated by a blank line, and the first line of each group is its
		// header.
		for (String group : TransferFixture.read(csv).split("\n\n")) {
			String[] lines = group.trim().split("\n");
			// The form type column is found by its quoted header text, so its position in the
			// header does not matter.
			int column = java.util.Arrays.asList(lines[0].split(",")).indexOf("\"" + Resources.getString("csvexport.formType") + "\"");
			// A group with 3 data rows of form F rebuilds as a newline, the header, a newline, 3
			// rows of F and a newline, matching the expected text; the form is read from the first
			// data row with its quotes removed.
			found.append('\n').append(lines[0]).append('\n').append(lines.length - 1).append(" rows of ").append(lines[1].split(",")[column].replace("\"", ""))
					.append('\n');
			// Every row of a group must carry the same form type.
			for (int i = 1; i < lines.length; i++) {
				assertEquals(lines[1].split(",")[column], lines[i].split(",")[column]);
			}
		}
		assertEquals(expected.toString(), found.toString());

		File xml = TransferFixture.file(NAME, "list.xml");
		TransferFixture.press(base, "export");
		TransferFixture.chooseFile(xml);
		TransferFixture.answer("importexport.exported", "OK", "" + total, xml.getPath());
		assertEquals(total, TransferFixture.noticesIn(xml));
		// The list export is written with the assistant as its purpose.
		assertTrue(TransferFixture.read(xml).contains("for=\"FOR_ASSISTANT\""));
	}

	private void importFile(File file) throws Exception {
		TransferFixture.press(base, "import");
		TransferFixture.chooseFile(file);
	}

	/**
	 * Returns all notices of the current profile, read on a connection that is closed before
	 * returning.
	 */
	private static List<Notice> held() throws Exception {
		Connection connection = Database.instance().getConnection();
		try {
			return Notice.findAll(ProfileManager.getInstance().getCurrentProfileId(), connection);
		} finally {
			Database.closeConnection(connection);
		}
	}

	/** The notices written as an export for the purpose, as the other side's Export writes them. */
	private static File write(XMLExport.Mode mode, List<Notice> notices, String name) throws Exception {
		File file = TransferFixture.file(NAME, name);
		Connection connection = Database.instance().getConnection();
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			XMLExport.writeXML(mode, notices, ProfileManager.getInstance().getCurrentProfile(), writer, connection);
			// Closing flushes the buffered writer, so the file is complete before it is imported.
			writer.close();
		} finally {
			Database.closeConnection(connection);
		}
		return file;
	}
}
