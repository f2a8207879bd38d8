package uk.co.privevel.pdv.controller;

import java.sql.Date;
import java.sql.SQLException;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.controller.GovernmentGatewayLogin.DisplayDownloadManager.LoginType;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceProgress;
import uk.co.privevel.pdv.dps.webservice.ServiceProxy;
import uk.co.privevel.pdv.dps.webservice.WebServiceException;
import uk.co.privevel.pdv.dps.webservice.WebServiceSupervisor;
import uk.co.privevel.pdv.dps.webservice.WebserviceConfigOptions;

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
public class DisplayDownloadManager {
	
	private WebServiceSupervisor supervisor;
	private NoticeWebServiceProgress progress;

	/**
	 * An SQLException from reading high water marks propagates, and no supervisor is set.
	 */
	public DisplayDownloadManager(String user, String password, String employerReference, LoginType loginType, Date downloadDate, Date actionDate, Date lastDownloadDate) throws SQLException {
		progress = new NoticeWebServiceProgress();

		// A null loginType throws NullPointerException at this switch. Every LoginType value
		// assigns supervisor.
		switch (loginType) {
			case DUMMYFILES:
				// true requests a non-blocking supervisor. The same flag is used for all three
				// login types.
				supervisor = DataImport.supervisorForImportOfDataFromDummyFilesForPrototype(user, password, employerReference, progress, actionDate, true);
				break;
			case TESTSERVICE:
				// The mode is written to application config before the supervisor is created.
				// DUMMYFILES leaves the existing mode as it is.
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
