/*
 * Builds WebServiceSupervisor objects that download notices, either from flat files in the config
 * folder or from the DPS web service. Both builders look up the profile for the employer reference
 * and username. They then read a high water mark for every notice type over one database
 * connection, which is closed before the service is built. Finally they pair the chosen
 * NoticeWebService with a WebServiceImporter that uses an AgentEmployerParser. Callers then call
 * login and startDownload on the returned supervisor, and SQL failures are logged and rethrown.
 */
package uk.co.privevel.pdv.controller;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.data.in.WebServiceImporter;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.dps.webservice.NoticeWebService;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceImpl;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceProgress;
import uk.co.privevel.pdv.dps.webservice.WebServiceSupervisor;
import uk.co.privevel.pdv.dps.webservice.flatfile.FileWebService;
import uk.co.privevel.pdv.model.helper.AgentEmployerParser;
import uk.co.privevel.pdv.model.helper.HighWaterMark;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.util.ConfigUtil;

/**
 *
 	Controller class for data input screens, creates objects for download and saves data to database. 
 */
public class DataImport {
	private static Logger logger = Logger.getLogger(DataImport.class);

	
	/**
	 * Creates a webservice supervisor that will import data from dummy files,
	 * for use in PROTOTYPE versions
	 * @param nonBlocking 
	 * 
	 * @throws SQLException 
	 */
	public static WebServiceSupervisor supervisorForImportOfDataFromDummyFilesForPrototype(String username, String password, String employerReference, NoticeWebServiceProgress progressForGui, Date actionDate, boolean nonBlocking) throws SQLException {
		try {
		NoticeWebService webService = null;
		WebServiceImporter importer;
		HashMap<String, Long> noticeHighWaterMarkMap = new HashMap<String, Long>();
		HashMap<String, RandomAccessFile> readers = new HashMap<String, RandomAccessFile>();
		Connection connection = null;
	
		// When getProfileId returns null, every notice type gets a high water mark of 0, so with
		// notice types A and B the map holds A=0 and B=0.
		Long profileId =ProfileManager.getInstance().getProfileId(employerReference, username);
		try {
			connection = Database.instance().getConnection();
			for (String notice : NoticeCategory.getInstance().getNoticeTypes()) {
				long highWaterMark = (profileId != null) ? HighWaterMark.get(profileId, notice, connection) : 0;
				noticeHighWaterMarkMap.put(notice, highWaterMark);
				
				try {
					// One read-only reader per notice type, keyed the same way as the high water
					// marks so both maps cover the same notice types; any checked error from
					// opening a file aborts the whole setup as a RuntimeException, which the outer
					// SQLException handler does not log.
					readers.put(notice, createReader(notice));
				} catch (MalformedURLException e) {
					throw new RuntimeException("dummy file error", e);
				} catch (IOException e) {
					throw new RuntimeException("dummy file error", e);
				} catch (URISyntaxException e) {
					throw new RuntimeException("dummy file error", e);
				}
			}
		} finally {
			// The connection is only needed for the high water mark reads, so it is released here
			// even if a lookup or a reader throws.
			Database.closeConnection(connection);
		}

		webService = new FileWebService(readers, "##NOTICE-SEP##");
		webService.setAuthenticationDetails(username, password);

		// Reference to parser class
		importer = new WebServiceImporter(new AgentEmployerParser());

		// The dummy-file path passes null for the last download date and the download date, unlike
		// the DPS builder, which forwards both.
		return WebServiceSupervisor.setupNoticeDownload(employerReference, noticeHighWaterMarkMap, webService, importer, progressForGui, null, null, actionDate, nonBlocking);
		} catch (SQLException e) {
			logger.error("error in data import method", e);
			throw e;
		}

	}
	
	/**
	 * For a notice type X the file is flatfile/X.txt under the config folder, opened in read-only
	 * mode, so a missing file fails on open with an IOException.
	 */
	private static RandomAccessFile createReader(final String noticeType) throws MalformedURLException, IOException,
			URISyntaxException {
		// flat file for the notice type, read from the config folder
		File flatFile = new File(ConfigUtil.getConfigFolderPath() + File.separator + "flatfile" + File.separator + noticeType + ".txt");
		return new RandomAccessFile(flatFile, "r");
	}	

	/**
	 * Supervisor for DPS webservice
	 * @param nonBlocking 
	 * 
	 * @throws SQLException 
	 */
	public static WebServiceSupervisor supervisorForDPSWebservice(String username, String password, String employerReference, NoticeWebServiceProgress progressForGui, Date lastDownload, Date downloadDate, Date actionDate, boolean nonBlocking) throws SQLException {
		try {
			NoticeWebService webService = null;
			WebServiceImporter importer;
			HashMap<String, Long> noticeHighWaterMarkMap = new HashMap<String, Long>();
			Connection connection = null;
		
			// Same high water mark lookup as the dummy-file builder, but no readers are opened.
			Long profileId =ProfileManager.getInstance().getProfileId(employerReference, username);
			try {
				connection = Database.instance().getConnection();
				for (String notice : NoticeCategory.getInstance().getNoticeTypes()) {
					long highWaterMark = (profileId != null) ? HighWaterMark.get(profileId, notice, connection) : 0;
					noticeHighWaterMarkMap.put(notice, highWaterMark);
				}
			} finally {
				Database.closeConnection(connection);
			}
	
			// Test or live mode is not chosen here; DisplayDownloadManager writes the webservice
			// mode into the application configuration before calling this method.
			webService = new NoticeWebServiceImpl();
			webService.setAuthenticationDetails(username, password);
	
			// Reference to parser class
			importer = new WebServiceImporter(new AgentEmployerParser());
	
			return WebServiceSupervisor.setupNoticeDownload(employerReference, noticeHighWaterMarkMap, webService, importer, progressForGui, lastDownload, downloadDate, actionDate, nonBlocking);
		} catch (SQLException e) {
			logger.error("error in data import method", e);
			throw e;
		}
	}
	

}
