/*
 * Exports every notice of the current profile to XML, deletes all notices, and imports a copy cut
 * off inside its last notice. The test expects that import to be refused with nothing kept, and
 * the full file to bring back the same count. setUp runs the DUMMY download through NoticeFixture,
 * which does it once per JVM, and records the notice count before each test.
 */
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

	/**
	 * Has no WHERE clause, so it counts the notices of every profile.
	 */
	private static final String COUNT = "SELECT COUNT(*) FROM notice";

	/**
	 * Set anew in each setUp; the final import must bring the count back to this number.
	 */
	private int total;

	@Override
	protected void setUp() throws Exception {
		NoticeFixture.download("TransferTest");
		total = DownloadFixture.count(COUNT);
		assertTrue(total > 0);
	}

	/** A file that fails part-way leaves none of the notices read before the fault. */
	public void testFailedImportLeavesNoNotices() throws Exception {
		File file = file("broken.xml");
		Connection c = Database.instance().getConnection();
		try {
			BufferedWriter writer = new BufferedWriter(new FileWriter(file));
			// Notices are written for the FOR_ASSISTANT purpose, and importFile passes that same
			// purpose as the only one accepted.
			XMLExport.writeXML(XMLExport.Mode.FOR_ASSISTANT, Notice.findAll(profileId(), c), ProfileManager.getInstance().getCurrentProfile(), writer, c);
			writer.close();
			// Emptying the table makes a zero count after the failed import show that nothing was
			// kept.
			Notice.deleteAllNotices(c);
		} finally {
			Database.closeConnection(c);
		}
		String xml = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		File broken = file("broken-cut.xml");
		// Everything before the last "<Notice" is kept and an unclosed element is added, so the
		// earlier notices are well formed and the fault comes only after them.
		Files.write(broken.toPath(), xml.substring(0, xml.lastIndexOf("<Notice")).concat("<Notice><broken").getBytes("UTF-8"));
		try {
			importFile(XMLImport.Mode.NEWER_ASSISTANT, XMLExport.Mode.FOR_ASSISTANT, broken);
			fail("the broken file is refused");
		} catch (NoticeImportException e) {
			// expected
		}
		// With 5 notices, the first 4 parse before the fault, and none of them may remain.
		assertEquals(0, DownloadFixture.count(COUNT));
		// The untouched export restores exactly the number counted in setUp.
		assertEquals(total, importFile(XMLImport.Mode.NEWER_ASSISTANT, XMLExport.Mode.FOR_ASSISTANT, file).noticesImported);
	}

	private static long profileId() {
		return ProfileManager.getInstance().getCurrentProfileId();
	}

	private static XMLImport.ImportDetail importFile(XMLImport.Mode mode, XMLExport.Mode purpose, File file) throws Exception {
		return XMLImport.importNoticeXML(mode, new XMLExport.Mode[] { purpose }, file, false, new AgentEmployerParser());
	}

	private static File file(String name) {
		// Files sit beside the per-test homes, with a TransferTest- prefix rather than inside a
		// home folder.
		return new File("target/homes/TransferTest-" + name).getAbsoluteFile();
	}
}
