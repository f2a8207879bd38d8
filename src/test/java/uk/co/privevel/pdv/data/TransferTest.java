package uk.co.privevel.pdv.data;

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
import uk.co.privevel.pdv.controller.Deleting;
import uk.co.privevel.pdv.data.in.NoticeImportException;
import uk.co.privevel.pdv.data.in.NoticeXMLNotExportedForCurrentPurposeException;
import uk.co.privevel.pdv.data.in.NoticeXMLVersionException;
import uk.co.privevel.pdv.data.in.XMLImport;
import uk.co.privevel.pdv.data.out.CSVExport;
import uk.co.privevel.pdv.data.out.XMLExport;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.AgentEmployerParser;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;

/**
 * Import and export, backup and restore, archive, and delete, through the calls that the
 * ImportExport and BackupAndRestore screens make, on the notices of a DUMMY download.
 */
public class TransferTest extends TestCase {

	private static final String COUNT = "SELECT COUNT(*) FROM notice";

	private int total;

	@Override
	protected void setUp() throws Exception {
		NoticeFixture.download("TransferTest");
		total = DownloadFixture.count(COUNT);
		assertTrue(total > 0);
	}

	/** Export for the assistant, then import that file into an emptied profile; purpose and version checks. */
	public void testExportThenImport() throws Exception {
		File file = file("export.xml");
		Connection c = Database.instance().getConnection();
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			XMLExport.writeXML(XMLExport.Mode.FOR_ASSISTANT, Notice.findAll(profileId(), c), ProfileManager.getInstance().getCurrentProfile(), writer, c);
			writer.close();
			Notice.deleteAllNotices(c);
		} finally {
			Database.closeConnection(c);
		}
		assertEquals(0, DownloadFixture.count(COUNT));

		try {
			importFile(XMLImport.Mode.NEWER, XMLExport.Mode.FOR_ADMINISTRATOR, file);
			fail("a file for the assistant is refused on the administrator's side");
		} catch (NoticeImportException e) {
			assertTrue(e.getCause() instanceof NoticeXMLNotExportedForCurrentPurposeException);
		}
		File newer = file("newer.xml");
		Files.write(newer.toPath(), new String(Files.readAllBytes(file.toPath()), "UTF-8").replace("version=\"" + Notice.xmlExportImportFormatVersion + "\"", "version=\"99.0\"").getBytes("UTF-8"));
		try {
			importFile(XMLImport.Mode.NEWER_ASSISTANT, XMLExport.Mode.FOR_ASSISTANT, newer);
			fail("a newer format version is refused");
		} catch (NoticeImportException e) {
			assertTrue(e.getCause() instanceof NoticeXMLVersionException);
		}

		XMLImport.ImportDetail detail = importFile(XMLImport.Mode.NEWER_ASSISTANT, XMLExport.Mode.FOR_ASSISTANT, file);
		assertEquals(total, detail.noticesRead);
		assertEquals(total, detail.noticesImported);
		assertEquals(total, DownloadFixture.count(COUNT));
		// "newer" skips the notices already held; "all" replaces them
		assertEquals(0, importFile(XMLImport.Mode.NEWER_ASSISTANT, XMLExport.Mode.FOR_ASSISTANT, file).noticesImported);
		assertEquals(total, importFile(XMLImport.Mode.OVERWRITE, XMLExport.Mode.FOR_ASSISTANT, file).noticesImported);
	}

	/** A file that fails part-way leaves none of the notices read before the fault. */
	public void testFailedImportLeavesNoNotices() throws Exception {
		File file = file("broken.xml");
		Connection c = Database.instance().getConnection();
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			XMLExport.writeXML(XMLExport.Mode.FOR_ASSISTANT, Notice.findAll(profileId(), c), ProfileManager.getInstance().getCurrentProfile(), writer, c);
			writer.close();
			Notice.deleteAllNotices(c);
		} finally {
			Database.closeConnection(c);
		}
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		File broken = file("broken-cut.xml");
		Files.write(broken.toPath(), xml.substring(0, xml.lastIndexOf("<Notice")).concat("<Notice><broken").getBytes("UTF-8"));
		try {
			importFile(XMLImport.Mode.NEWER_ASSISTANT, XMLExport.Mode.FOR_ASSISTANT, broken);
			fail("the broken file is refused");
		} catch (NoticeImportException e) {
			// expected
		}
		assertEquals(0, DownloadFixture.count(COUNT));
		assertEquals(total, importFile(XMLImport.Mode.NEWER_ASSISTANT, XMLExport.Mode.FOR_ASSISTANT, file).noticesImported);
	}

	/** The CSV of a result list groups the notices by form type, each group under its header. */
	public void testCsvExport() throws Exception {
		File file = file("list.csv");
		Connection c = Database.instance().getConnection();
		long written;
		try {
			written = CSVExport.exportNotices(file, Notice.findAll(profileId(), c));
		} finally {
			Database.closeConnection(c);
		}
		assertEquals(total, written);
		// groups: a blank line, the header, then one row a notice, all of the group's form type
		List<String> forms = new ArrayList<String>();
		int rows = 0;
		for (String group : new String(Files.readAllBytes(file.toPath()), "UTF-8").trim().split("\n\s*\n")) {
			String[] lines = group.trim().split("\n");
			int formColumn = java.util.Arrays.asList(lines[0].split(",")).indexOf("\"Form\"");
			String form = lines[1].split(",")[formColumn];
			assertFalse("form " + form + " in two groups", forms.contains(form));
			forms.add(form);
			for (int i = 1; i < lines.length; i++) {
				assertEquals(form, lines[i].split(",")[formColumn]);
				rows++;
			}
		}
		assertEquals(total, rows);
	}

	/** Archive writes the notices up to a tax year and removes them; restore archive brings them back. */
	public void testArchiveThenRestoreArchive() throws Exception {
		File file = file("archive.xml");
		int year = DownloadFixture.count("SELECT MIN(TaxYearEnd) FROM notice WHERE TaxYearEnd > 0");
		int archived;
		Connection c = Database.instance().getConnection();
		try {
			List<Notice> notices = Notice.findAllBeforeTaxYear(profileId(), year, c);
			archived = notices.size();
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			List<XMLExport.ProfileNotice> profileNotices = new ArrayList<XMLExport.ProfileNotice>();
			profileNotices.add(new XMLExport.ProfileNotice(ProfileManager.getInstance().getCurrentProfile(), notices));
			XMLExport.writeXML(XMLExport.Mode.FOR_ARCHIVE, profileNotices, writer, false, c);
			writer.close();
			for (Notice notice : notices) {
				Notice.deleteNotice(notice.getProfileId(), notice.getSequenceNumber(), notice.getNoticeType(), c);
			}
		} finally {
			Database.closeConnection(c);
		}
		assertTrue(archived > 0 && archived < total);
		assertEquals(total - archived, DownloadFixture.count(COUNT));
		assertEquals(archived, XMLImport.importNoticeXML(XMLImport.Mode.OVERWRITE, new XMLExport.Mode[] { XMLExport.Mode.FOR_ARCHIVE }, file, true,
				new AgentEmployerParser()).noticesImported);
		assertEquals(total, DownloadFixture.count(COUNT));
	}

	/**
	 * Backup writes all profiles' notices; delete all data removes the profile with its notices;
	 * restore brings them back.
	 */
	public void testBackupDeleteAllThenRestore() throws Exception {
		File file = file("backup.xml");
		Connection c = Database.instance().getConnection();
		try {
			List<XMLExport.ProfileNotice> profileNotices = new ArrayList<XMLExport.ProfileNotice>();
			for (Profile profile : ProfileManager.getInstance().getProfiles()) {
				profileNotices.add(new XMLExport.ProfileNotice(profile, Notice.findAll(profile.getProfileId(), c)));
			}
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			XMLExport.writeXML(XMLExport.Mode.FOR_BACKUP_ADMINISTRATOR, profileNotices, writer, false, c);
			writer.close();
		} finally {
			Database.closeConnection(c);
		}
		long profileId = profileId();
		Deleting.deleteProfile(profileId);
		assertEquals(0, DownloadFixture.count(COUNT));
		assertEquals(0, DownloadFixture.count("SELECT COUNT(*) FROM profile WHERE ProfileId = " + profileId));

		XMLImport.ImportDetail detail = XMLImport.importNoticeXML(XMLImport.Mode.OVERWRITE,
				new XMLExport.Mode[] { XMLExport.Mode.FOR_BACKUP_ADMINISTRATOR, XMLExport.Mode.FOR_BACKUP_ASSISTANT }, file, true, new AgentEmployerParser());
		assertEquals(total, detail.noticesImported);
		assertEquals(total, DownloadFixture.count(COUNT));
		// as the restore does after the import
		final PAYEBaseScreen base = NoticeFixture.download("TransferTest");
		AppFixture.onEdt(() -> {
			base.refreshProfileContext(true);
			return null;
		});
	}

	private static long profileId() {
		return ProfileManager.getInstance().getCurrentProfileId();
	}

	private static XMLImport.ImportDetail importFile(XMLImport.Mode mode, XMLExport.Mode purpose, File file) throws Exception {
		return XMLImport.importNoticeXML(mode, new XMLExport.Mode[] { purpose }, file, false, new AgentEmployerParser());
	}

	private static File file(String name) {
		return new File("target/homes/TransferTest-" + name).getAbsoluteFile();
	}
}
