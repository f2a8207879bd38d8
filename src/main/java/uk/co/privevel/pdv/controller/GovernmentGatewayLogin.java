package uk.co.privevel.pdv.controller;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceProgress;
import uk.co.privevel.pdv.dps.webservice.ServiceProxy;
import uk.co.privevel.pdv.dps.webservice.WebServiceException;
import uk.co.privevel.pdv.dps.webservice.WebServiceSupervisor;
import uk.co.privevel.pdv.dps.webservice.WebserviceConfigOptions;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.screens.GovernmentGatewayAccess;

/**
 *
 	Controller class for data input screens, creates objects for download and saves data to database. 
 */
public class GovernmentGatewayLogin {
	private static Logger logger = Logger.getLogger(GovernmentGatewayLogin.class);

	/**
	 * Encapsulates all the actions needed to use the login and download manager
	 * from the UI. 
	 * 
	 * To use, call this constructor with username and password. Then when the dialog prompts to login,
	 * call the <code>login</code> method, then when the dialog prompts to download, call the 
	 * <code>startDownload</code> method.
	 * 
	 *
	 */
	public static class DisplayDownloadManager {
		
		/**
		 * DUMMYFILES reads local flat files. TESTSERVICE and LIVESERVICE use the webservice and
		 * first set its mode to TEST or LIVE.
		 */
		public enum LoginType {
			DUMMYFILES,
			TESTSERVICE,
			LIVESERVICE,
		}
		
		private WebServiceSupervisor supervisor;
		private NoticeWebServiceProgress progress;

		public DisplayDownloadManager(String user, String password, String employerReference, LoginType loginType, Date downloadDate, Date actionDate, Date lastDownloadDate) throws SQLException {
			progress = new NoticeWebServiceProgress();

			// A null loginType throws NullPointerException at this switch. Every LoginType value
			// assigns supervisor.
			switch (loginType) {
				case DUMMYFILES:
					// true requests a non-blocking supervisor for every login type.
					supervisor = DataImport.supervisorForImportOfDataFromDummyFilesForPrototype(user, password, employerReference, progress, actionDate, true);
					break;
				case TESTSERVICE:
					// The mode is written to application config before the supervisor is created,
					// so the chosen test or live setting is in place when
					// supervisorForDPSWebservice runs.
					ConfigOption.set(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.mode, ServiceProxy.WebserviceMode.TEST.toString());
					supervisor = DataImport.supervisorForDPSWebservice(user, password, employerReference, progress, lastDownloadDate, downloadDate, actionDate, true);
					break;
				case LIVESERVICE:
					ConfigOption.set(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.mode, ServiceProxy.WebserviceMode.LIVE.toString());
					supervisor = DataImport.supervisorForDPSWebservice(user, password, employerReference, progress, lastDownloadDate, downloadDate, actionDate, true);
					break;
			}
		}

		public NoticeWebServiceProgress getProgress() {
			return progress;
		}


		/**
		 * Call login before startDownload, as the class comment describes.
		 */
		public void login() throws WebServiceException {
			supervisor.login();
		}
		
		public void startDownload() {
			supervisor.startDownload();
		}
	}
	
	/**
	 * Creates the display download manager
	 * @param user		The user supplied username
	 * @param password	the user supplied password
	 * @param employerReference		The user supplied employer reference
	 * @param loginType	the type of download required. Available are, dummy files, test mode, live mode.
	 * @param downloadDate
	 * @param actionDate
	 * @param lastDownloadDate
	 * @return constructed display download manager.
	 * @throws SQLException 
	 */
	public static DisplayDownloadManager createDisplayLoginManager(String user, String password, String employerReference, DisplayDownloadManager.LoginType loginType, Date downloadDate, Date actionDate, Date lastDownloadDate) throws SQLException {
		// Logs the failure here and rethrows the same exception, so callers still have to handle
		// it.
		try {
			return new DisplayDownloadManager(user, password, employerReference, loginType, downloadDate, actionDate, lastDownloadDate);
		} catch (SQLException e) {
			logger.error("error in login", e);
			throw e;
		}
	}

	
	/**
	 * Checks whether the username or employer reference agrees with
	 *  values in the current profile if the mode for the profile system is
	 * single, if not returns true as profiles are not being used to restrict
	 * data access.
	 * 
	 * @param employerReference
	 *            the employer reference entered at the login screen
	 * @param username
	 *            the username entered at the login screen
	 * @return <code>true</code> if the values for the current profile agree or
	 *         the profile system is not in single mode <code>false</code>
	 *         otherwise
	 */
	public static boolean isProfileSystemInBlankModeOrThisUsernameIsFromCurrentProfile(String employerReference, String username) {
		return ProfileManager.getInstance().isBlankModeOrCurrentProfile(employerReference, username);
	
	}

	/**
	 * Returns whether profiler mode is single, this means that no other users
	 * must be able to see the data that belongs to the single profile owner.
	 * 
	 * @return <code>true</code> if the current profiler system is single,
	 *         <code>false</code> if otherwise.
	 */
	public static boolean isProfileSystemInSingleMode() {
		return ProfileManager.getInstance().isSingleProfile();
	}


	/**
	 * Checks whether the username entered at the login screen already exists in
	 * the database.
	 * 
	 * @param employerReference
	 *            employer reference entered at login screen
	 * @param username
	 *            username entered at login screen
	 * 
	 * @return <code>true</code> if the employer reference is already present in profile table
	 *         in the database, <code>false</code> if otherwise
	 */

	public static boolean isUsernameEmployerReferenceAlreadyAProfile(String employerReference, String username) {
		// A non-null profile id means a profile already exists for this employer reference and
		// username pair.
		if (ProfileManager.getInstance().getProfileId(employerReference, username) != null) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Cross reference the downloads from this profile with
	 * the value for successful downloads per day in the configuration file. 
	 *
	 * @return <code>true</code> if value of successMaxDownload is exceeded, <code>false</code> if
	 * not
	 */
	public static boolean successCheck(String employerReference, String username ) {
		// Retrieve current value of Downloads
		Integer maxSuccess = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				WebserviceConfigOptions.Webservice.successful_downloads_per_day);
		// Retreieve profile id
		Long profileId = ProfileManager.getInstance().getProfileId(employerReference, username);
		
		// If there is no value of maxSuccess or no profile just do nothing
		if (maxSuccess != null && maxSuccess != 0 && profileId != null) {
			// A missing or zero limit, or no profile for this pair, means no limit applies, and
			// the method returns false.
			Profile profile = ProfileManager.getInstance().getProfile(profileId);

			int successCount =  profile.getDownloadSuccessCount();
			// The limit counts as reached when equal. For example, with limit 3, a count of 3
			// returns true and a count of 2 returns false.
			if (successCount >= maxSuccess) {
				return true;
			}
		} 
		return false;
	}
	
	/**
	 * Save the current username value to the database in the profile table.
	 * 
	 * @param username
	 *            username entered on login screen
	 */
	public static void saveCurrentUsername(String username) {

		// Retrieve database connection from database
		Connection connection = null;
		try {
			connection = Database.instance().getConnection();
			// An empty string entry removes the saved value in the database.
			if (username != null && username.length() <= 0) {
				username = null;
			}

			// Saves to the current profile, not to one looked up by username. A null username is
			// stored as null, which clears the saved value just as an empty string does.
			Profile profile = ProfileManager.getInstance().getCurrentProfile();
			profile.setSavedUsername(username);
			profile.save(connection);
			// If anything goes wrong, log the error
		} catch (SQLException e) {
			// Errors are only logged, through the GovernmentGatewayAccess logger. Callers are not
			// told that the save failed.
			GovernmentGatewayAccess.logger.error(e);
		} finally {
			Database.closeConnection(connection);
		}
	}
	
	
	/**
	 * Return whether there is a username match in the profile table.
	 * @param username the user supplied username
	 * @return true if there is a match
	 */
	public static boolean isUsernameInAProfile(String username){
		return ProfileManager.getInstance().isUsernameInAProfile(username);
	}

}
