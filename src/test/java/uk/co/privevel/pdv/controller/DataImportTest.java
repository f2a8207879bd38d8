/*
 * Runs the dummy-file download end to end against freshly created tables and waits until the
 * progress reaches 100 percent.
 */
package uk.co.privevel.pdv.controller;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.SQLException;

import junit.framework.TestCase;

import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseProcessException;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceProgress;
import uk.co.privevel.pdv.dps.webservice.WebServiceException;
import uk.co.privevel.pdv.dps.webservice.WebServiceSupervisor;
import uk.co.privevel.pdv.model.PopulateDatabase;

public class DataImportTest extends TestCase {

	static {
		try {
			// Prepares the first-start files in a test home before any test runs; an IOException
			// here makes class initialisation fail.
			DownloadFixture.firstStartFiles(AppFixture.home("DataImportTest"));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
	
	public DataImportTest(String name) {
		super(name);
	}
	
	/**
	 * @throws java.lang.Exception
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}
	
	/**
	 * @throws java.lang.Exception
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}
	
	
	public void testImportDataFromDummyFilesForPrototype() throws MalformedURLException, SQLException, IOException, URISyntaxException, InterruptedException, WebServiceException, NoticeResponseProcessException {
		PopulateDatabase.createTables();
		
		NoticeWebServiceProgress progress = new NoticeWebServiceProgress();
		// A null employer reference and action date are passed, and nonBlocking is true, which is
		// why the loop below waits for the download thread.
		WebServiceSupervisor supervisor = DataImport.supervisorForImportOfDataFromDummyFilesForPrototype("test", "test", null, progress, null, true);
		// login comes before startDownload, the same order DisplayDownloadManager expects from the
		// UI.
		supervisor.login();
		supervisor.startDownload();
	
		// wait for thread to finish, a minute at most
		long end = System.currentTimeMillis() + 60000L;
		// Polls once a second and fails, reporting the progress state, if 100 percent is not
		// reached within 60 seconds.
		while (progress.getPercentage() != 100) {
			assertTrue("download not finished: " + progress.getState(), System.currentTimeMillis() < end);
			Thread.sleep(1000L);
			System.out.println(progress.getPercentage());
		}
	}
}
