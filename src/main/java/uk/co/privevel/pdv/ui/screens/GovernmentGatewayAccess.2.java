/*
 * Runs a Swing screen where the user logs in to the gateway and then follows a notice download on
 * a progress panel. A login attempt goes from actionPerformed through date validation, username
 * prefix handling and the profile checks in usernameMultiProfileWarningAndSuccessCheck, then into
 * login, which asks for any proxy password and download date, builds the download manager and runs
 * a LoginAction. The screenMode field records the phase (FIELD, LOGIN, DOWNLOAD, DOWNLOAD_END) and
 * decides which menus are disabled, which connection error text is shown and how the screen
 * resets. The panels are built once by renderPanel, and later calls only reset the form, while
 * displayProgressBar and removeProgressBar swap the login form and the download panel inside the
 * same decorated panel.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.config.ApplicationConfigOptions;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;
import uk.co.privevel.pdv.config.ProxyConfig;
import uk.co.privevel.pdv.controller.GovernmentGatewayLogin;
import uk.co.privevel.pdv.controller.GovernmentGatewayLogin.DisplayDownloadManager;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseProcessException;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceProgressDisplay;
import uk.co.privevel.pdv.dps.webservice.WebServiceException;
import uk.co.privevel.pdv.dps.webservice.WebServiceException.DPSError;
import uk.co.privevel.pdv.dps.webservice.WebServiceException.FaultType;
import uk.co.privevel.pdv.dps.webservice.WebserviceConfigOptions;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.DialogCancelledException;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.DateField;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.MaxLengthDocument;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.ui.components.PDVProgressBar;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

/**
 * Acts as the single listener for the buttons, text fields and checkbox on both the login form and
 * the download panel, and tells events apart by action command or by source component.
 */
public class GovernmentGatewayAccess extends AbstractPAYEScreen implements ActionListener, FocusListener {

	// Attributes
	public static Logger logger = Logger.getLogger(GovernmentGatewayAccess.class);
	/**
	 * Delay in milliseconds between Swing timer ticks while a download runs, so the progress
	 * display is polled ten times a second.
	 */
	private static final int PROGRESS_INTERVAL = 100;
	/**
	 * Action command strings tie each button to its branch in actionPerformed; a changed value
	 * here must match the setActionCommand call and the comparison.
	 */
	private static final String LOGIN = "LOGIN";
	private static final String CANCEL_LOGIN = "CANCEL";
	private static final String CANCEL_DOWNLOAD = "DOWNLOAD_END";
	private static final String BACK_TO_LOGIN = "BACK_TO_LOGIN";
	private static final String CONTINUE = "CONTINUE";
	private static final String SAVE_USERNAME = "SAVE_USERNAME";

	// Username maximum length
	private GGLoginIDDocument userNameMaximumLength;

	/**
	 * Always null in the code shown here.
	 */
	protected FocusLabel blankLabel;

	/**
	 * Outermost panel returned by renderPanel; while it is null the user interface has not been
	 * built yet.
	 */
	protected JPanel parentPanel;

	// Component for screen wide messages
	protected PDVDecoratedPanel decoratedPanel;
	/**
	 * Holds the login form; it and downloadPanel take turns inside decoratedPanel.
	 */
	protected JPanel mainPanel;

	// Login form components
	protected FocusLabel userNameLabel;
	protected JTextField userNameField;
	protected FocusLabel passwordLabel;
	protected JPasswordField passwordField;

	protected PDVButton logIn;
	/**
	 * Created fresh for each login; the refresh methods read its text, count and percentage.
	 */
	protected NoticeWebServiceProgressDisplay display;
	/**
	 * Range 0 to 100, filled from the percentage of the progress display.
	 */
	protected PDVProgressBar downloadProgress;
	protected JPanel downloadPanel;
	protected PDVButton downloadCancel;

	protected PDVLabel governmentGatewayTitleLabel;
	protected JTextArea gatewayBusinessText;
	protected JTextArea downloadBusinessText;
	protected JEditorPane dataWarningBusinessText;
	protected PDVHelpButton gatewayHelpButton;
	/**
	 * Created in startDownload with a DownloadUpdateHandler as its listener.
	 */
	protected Timer timer;

	/**
	 * Replaced on each login; CANCEL_DOWNLOAD and refreshProgressDisplay reach the cancel flag
	 * through its progress object.
	 */
	protected GovernmentGatewayLogin.DisplayDownloadManager displayDownloadManager;
	private JPanel controlPanel;
	private FocusLabel employerReferenceLabel;
	private JTextField employerReferenceField;
	protected FocusLabel actionDateInvalidLabel;
	/**
	 * Optional "act before" date; when empty no action date is passed to the download manager.
	 */
	private FocusLabel actionDateLabel;
	private DateField actionDateField;

	/**
	 * Starts in FIELD, so the first updateUserInterface call fills the form from the current
	 * profile.
	 */
	private Mode screenMode = Mode.FIELD;
	private JPanel loggingInPanel;
	private PDVButton cancelLogin;
	/**
	 * Kept so that CANCEL_LOGIN can cancel the background work; it is null until the first login.
	 */
	private LoginAction loginAction;
	private FocusLabel progressText;
	private FocusLabel progressCount;
	private PDVButton backToLogin;
	private PDVButton continueButton;
	private JCheckBox saveUsername;
	/**
	 * Set only when a new-profile dialog runs in usernameMultiProfileWarningAndSuccessCheck, and
	 * handed to the download progress in login.
	 */
	private String newProfileAlias;

	/**
	 * Matches a username that contains CONFIG(n,...): with comma separated digits; group 1 holds
	 * the list, so "CONFIG(500,30):USER1" gives "500,30".
	 */
	Pattern patternForConfig = Pattern.compile(".*CONFIG\\(([\\d+,]*[\\d+]+)\\):.*");
	/**
	 * Employer reference shape of digits, a slash, then word characters: "123/AB456" matches,
	 * "AB/123" and "123" do not.
	 */
	Pattern employerReferencePattern = Pattern.compile("\\d+/\\w+");

	// Single point to respond to events
	@Override
	public void actionPerformed(ActionEvent e) {
		// Enter in the password or employer reference field starts a login exactly as the login
		// button does.
		if (e.getActionCommand().equals(LOGIN) || e.getSource().equals(passwordField)
				|| e.getSource().equals(employerReferenceField)) {

			// A login attempt stops here if the action date field holds an invalid date;
			// validateDates has already moved focus to its error label.
			if (validateDates()) {
				// The name is trimmed and upper-cased before prefix detection, so "test user" is
				// handled as "TEST USER".
				String username = userNameField.getText().trim().toUpperCase();
				// Keeps the name with its prefixes; this form is what gets saved when the
				// save-username box is ticked.
				String usernameToSave = username;
				Matcher configMatcher = patternForConfig.matcher(username);
				boolean test = username.startsWith("TEST");
				boolean dummy = username.startsWith("DUMMY");
				// matches() needs the whole name to fit the pattern, but the leading and trailing
				// ".*" let the CONFIG(...) part sit anywhere in it.
				boolean config = configMatcher.matches();

				// Strip the test, dummy and config prefixes from the username
				if (test || dummy || config) {
					if (config) {

						try {
							// Apply the config overrides given in the username
							String configParams = configMatcher.group(1);
							String[] params = configParams.split(",");

							// Amend maximum records
							if (params.length >= 1) {
								// Going through Long checks that the text is a number; a bad value
								// throws and ends up in the RuntimeException below.
								ConfigOption.set(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
										WebserviceConfigOptions.Webservice.limitPerRequest, new Long(params[0])
												.toString());
								logger.info("user set max download limit to " + params[0]);
							}

							// Amend timeout
							if (params.length >= 2) {
								ConfigOption.set(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
										WebserviceConfigOptions.Webservice.timeout, new Long(params[1]).toString());
								logger.info("user set time to " + params[1]);
							}
						} catch (Exception error) {
							// Any failure while applying the overrides, such as a non-numeric
							// parameter, is rethrown unchecked, so the login does not go ahead.
							throw new RuntimeException(error);
						}
					}

					// replace removes every occurrence of TEST and DUMMY in the name, not only a
					// leading one, and then each CONFIG(...): block is cut out;
					// "TESTCONFIG(5):ABC" ends up as "ABC".
					username = username
							.replace("TEST", "")
							.replace("DUMMY", "")
							.replaceAll(
									"CONFIG\\(([\\d+,]*[\\d+]+)\\):",
									"")
							.trim();
				}

				// Trimmed so that a password made only of spaces counts as empty.
				String password = new String(passwordField.getPassword()).trim();
				// Upper-cased so that the employerReferencePattern check and the profile lookups
				// see one form.
				String employerReference = employerReferenceField.getText().trim().toUpperCase();

				// Emptiness is checked after the prefixes are stripped, so a name such as "TEST"
				// alone is reported as a missing user id.
				if (username.length() == 0) {
					Messages.showErrorMessage(ErrorCode.EMPTY_LOGIN_GG_USERID, Screen.GGA, parentPanel,
							"gglogin.error.missinguserid");
				} else if (password.length() == 0) {
					Messages.showErrorMessage(ErrorCode.EMPTY_LOGIN_GG_PASSWORD, Screen.GGA, parentPanel,
							"gglogin.error.missingpassword");
				} else {
					// The dummy flag is tested before the test flag when choosing the login type,
					// and a name with neither prefix goes to the live service.
					if (usernameMultiProfileWarningAndSuccessCheck(employerReference, username, usernameToSave)) {
						// All good: proceed with login
						login(username, password, employerReference, dummy
								? DisplayDownloadManager.LoginType.DUMMYFILES
								: test ? DisplayDownloadManager.LoginType.TESTSERVICE
										: DisplayDownloadManager.LoginType.LIVESERVICE);
					}
				}
			}
		} else if (e.getSource().equals(userNameField)) {
			// Enter in the username field does nothing
		} else if (e.getActionCommand().equals(CANCEL_LOGIN)) {
			// Cancels the background login and puts the UI back according to the current mode.
			endCurrentProcess(true);
		} else if (e.getActionCommand().equals(GovernmentGatewayAccess.SAVE_USERNAME)) {
			// Ticking the box saves the name at once, with any prefixes, and clearing it saves
			// null.
			if (saveUsername.isSelected()) {
				GovernmentGatewayLogin.saveCurrentUsername(userNameField.getText().trim().toUpperCase());
			} else {
				GovernmentGatewayLogin.saveCurrentUsername(null);
			}
		} else if (e.getActionCommand().equals(GovernmentGatewayAccess.CONTINUE)) {
			// The continue button is added only after a download that was not cancelled.
			parent.displayStartScreen(true);
		} else if (e.getActionCommand().equals(CANCEL_DOWNLOAD)) {
			// Only raises the cancel flag; the download stops on its own, and until then
			// refreshProgressDisplay shows the closing-connection text.
			displayDownloadManager.getProgress().setCancel(true);
		} else if (e.getActionCommand().equals(BACK_TO_LOGIN)) {
			// The mode is reset before removeProgressBar, which also refills the form and turns
			// the login button back on.
			screenMode = Mode.FIELD;
			removeProgressBar();
		}
	}

	/**
	 * Decipher PDV's gateway error types and display some useful feedback to
	 * the user as to the problem.
	 * 
	 * @param e
	 *            the exception.
	 */
	private void displayLogErrorFromGateway(Throwable e) {
		// Every message raised here is attributed to the GGA screen.
		Screen screen = Screen.GGA;

		// The full stack trace is logged before any dialog, whatever kind of exception arrived.
		logger.error("error during data download", e);

		if (e instanceof WebServiceException) {
			WebServiceException webServiceException = (WebServiceException) e;

			// Each fault type picks its own message key; the proxy and download cases below also
			// swap in a more specific fault code.
			switch (webServiceException.getFaultType()) {
			case AUTHENTICATION:
				Messages.showErrorMessage(webServiceException.getFaultType(), screen, parentPanel,
						"gglogin.error.web.invaliduserpass");
				break;

			case DPS_ERROR:
				// Known DPS error codes get their own text; any other code falls back to a generic
				// message showing its code, category and description.
				if (!displayDPSError(webServiceException.getDpsError())) {
					Messages.showErrorMessage(webServiceException.getDpsError().getErrorCode(), screen, parentPanel,
							"gglogin.error.web.ggerror", webServiceException.getDpsError().getErrorCodeString(),
							webServiceException.getDpsError().getCategory(), webServiceException.getDpsError()
									.getDescription(), Messages.errorAgainContactDetails());
				}

				break;

			case UNKNOWN_HOST:
				// The same unknown-host fault is shown as a proxy connection problem when a proxy
				// is set up.
				if (!uk.co.privevel.pdv.config.ProxyConfig.getInstance().isUseProxy()) {
					// No proxy used
					Messages.showErrorMessage(webServiceException.getFaultType(), screen, parentPanel,
							"gglogin.error.web.nohost", Messages.errorAgainContactDetails());
				} else {
					// Proxy used
					Messages.showErrorMessage(FaultType.UNKNOWN_HOST_PROXY, screen, parentPanel,
							"gglogin.error.web.proxyconnection", Messages.errorAgainContactDetails());
				}

				break;

			case CONNECTION:
				// A connection fault during DOWNLOAD uses the on-download texts; in any other mode
				// the login texts are used, each split by whether a proxy is in use.
				if (screenMode != null && screenMode == Mode.DOWNLOAD) {

					// Download connection problem

					if (!uk.co.privevel.pdv.config.ProxyConfig.getInstance().isUseProxy()) {
						// No proxy used
						Messages.showErrorMessage(FaultType.CONNECTION_DOWNLOAD, screen, parentPanel,
								"gglogin.error.web.connection.ondownload", Messages.errorAgainContactDetails());
					} else {
						// Proxy used
						Messages.showErrorMessage(FaultType.CONNECTION_PROXY_DOWNLOAD, screen, parentPanel,
								"gglogin.error.web.proxyconnection.ondownload", Messages.errorAgainContactDetails());
					}

				} else {
					// Not downloading
					if (!uk.co.privevel.pdv.config.ProxyConfig.getInstance().isUseProxy()) {
						// No proxy used
						Messages.showErrorMessage(webServiceException.getFaultType(), screen, parentPanel,
								"gglogin.error.web.connection", Messages.errorAgainContactDetails());
					} else {
						// Proxy used
						Messages.showErrorMessage(FaultType.CONNECTION_PROXY, screen, parentPanel,
								"gglogin.error.web.proxyconnection", Messages.errorAgainContactDetails());
					}
				}

				break;

			case SECURITY:
				Messages.showErrorMessage(webServiceException.getFaultType(), screen, parentPanel,
						"gglogin.error.web.ssl", Messages.errorAgainContactDetails());
				break;

			// Other I/O and other remote faults share the same communication message.
			case OTHER_IO:
			case OTHER_REMOTE:
				Messages.showErrorMessage(webServiceException.getFaultType(), screen, parentPanel,
						"gglogin.error.web.communication", Messages.errorAgainContactDetails());
				break;

			case PROXY_AUTHENTICATION:
				Messages.showErrorMessage(webServiceException.getFaultType(), screen, parentPanel,
						"gglogin.error.web.proxyauth");
				break;

			default:
				Messages.showErrorMessage(webServiceException.getFaultType(), screen, parentPanel,
						"gglogin.error.web.unknown", Messages.errorAgainContactDetails());
				break;
			}
		} else if (e instanceof NoticeResponseProcessException) {
			// Raised when the reply could be received but not processed.
			Messages.showErrorMessage(ErrorCode.RESPONSE_PROCESSING, screen, parentPanel,
					"gglogin.error.responseprocessing", Messages.errorContactDetails());
		} else if (e instanceof ExecutionException || e instanceof InterruptedException) {
			Messages.showErrorMessage(ErrorCode.GENERAL_GGA, screen, parentPanel, "gglogin.error.generalerror",
					Messages.errorContactDetails());
		} else {
			Messages.showErrorMessage(ErrorCode.GENERAL_GGA, screen, parentPanel, "gglogin.error.generalerror",
					Messages.errorContactDetails());
		}
	}

	/**
	 * Display the DPS error when the cause is known. Otherwise return false and
	 * an alternative will be displayed
	 * 
	 * @param dpsError
	 *            the error received
	 * @return true if it could be displayed, false if not.
	 */
	private boolean displayDPSError(DPSError dpsError) {
		// Returning false tells displayLogErrorFromGateway to show the generic DPS message.
		switch (dpsError.getErrorCode()) {
		case DPS_ERR_INVALID_ENTITY:
			Messages.showErrorMessage(dpsError.getErrorCode(), Screen.GGA, parentPanel,
					"gglogin.error.dps.DPS_ERR_INVALID_ENTITY");
			return true;
		// Falls through, so an unauthorised entity gets the unauthorised reference message.
		case DPS_ERR_UNAUTHORISED_ENTITY:
			// Same as
		case DPS_ERR_UNAUTHORISED_REFERENCE:
			Messages.showErrorMessage(dpsError.getErrorCode(), Screen.GGA, parentPanel,
					"gglogin.error.dps.DPS_ERR_UNAUTHORISED_REFERENCE");
			return true;
		default:
			return false;
		}
	}

	private void startDownload() {
		// A new timer is created for each download and starts ticking before the download manager
		// begins, so progress shows from the first moment.
		timer = new Timer(PROGRESS_INTERVAL, new DownloadUpdateHandler());
		timer.start();
		displayDownloadManager.startDownload();

	}

	/**
	 * Handle the login and download dates if necessary
	 * 
	 * @param username
	 * @param password
	 * @param employerReference
	 * @param loginType
	 *            live service, test service or dummy files.
	 */
	private void login(String username, String password, String employerReference,
			DisplayDownloadManager.LoginType loginType) {

		// Check the proxy password if necessary
		if (!proxyPasswordCheck()) {
			// Cancelling the proxy password dialog ends the login before any UI state is changed.
			return;
		}

		// Handle the download date of there is no initial download for this
		// employer reference
		Date downloadDate = null;
		// Stays null for a first download; otherwise it carries the profile's last successful
		// download to the manager.
		Date lastDownload = null;
		ProfileManager profileManager = ProfileManager.getInstance();
		// The profile is looked up by employer reference and stripped username; a null id means no
		// profile exists for that pair.
		Long profileId = profileManager.getProfileId(employerReference, username);
		Profile downloadProfile = profileId == null ? null : profileManager.getProfile(profileId);
		// A missing profile, or one whose initial download is not done, needs a start date for the
		// download from the user.
		if (downloadProfile == null || !downloadProfile.isInitialDownloadDone()) {
			try {
				downloadDate = Messages.showDateInputDialog(DialogCode.DATE_DIALOG, Screen.GGA, parentPanel,
						"gglogin.downloaddate");
			} catch (DialogCancelledException e) {
				// Cancelling the date dialog abandons the login with the screen still in its
				// previous mode.
				return;
			}
		} else {
			if (downloadProfile != null) {
				lastDownload = downloadProfile.getLastSuccessfulDownload();
			}
		}

		// Login was pressed so UI set accordingly
		screenMode = Mode.LOGIN;

		loginUIRestrictions();

		// Set up the status bar
		display = new NoticeWebServiceProgressDisplay();
		// The download cancel button may have been disabled by an earlier download that finished.
		downloadCancel.setEnabled(true);

		try {
			Date actionDate = null;

			// An empty date field gives no action date; text that cannot be parsed is logged and
			// treated as empty as well.
			if (actionDateField != null && actionDateField.getText().length() > 0) {
				try {
					actionDate = new Date(Util.convertStringToDate(actionDateField.getText()).getTime());
				} catch (ParseException e) {
					logger.error("Error parsing download date: " + actionDateField.getText(), e);
					// leave date as null
				}
			}

			// Create the download manager and set off the background tasks
			displayDownloadManager = GovernmentGatewayLogin.createDisplayLoginManager(username, password,
					employerReference, loginType, downloadDate, actionDate, lastDownload);

			// The following will set the profile alias in the case we create a
			// new profile
			displayDownloadManager.getProgress().setProfileAlias(newProfileAlias);

			// Create and run the action
			loginAction = new LoginAction();
			// The login and download run in the background; this method returns straight away.
			loginAction.execute();

		} catch (SQLException e) {
			logger.error("Error in local database", e);
			Messages.showErrorMessage(ErrorCode.PROFILE_SQL_ERROR, Screen.GGA, parentPanel,
					"gglogin.error.localdatabase", Messages.errorContactDetails());
		}
	}

	private boolean proxyPasswordCheck() {
		// A password is asked for only when the proxy is in use, needs authentication and has no
		// password yet, so the prompt appears once until a password is stored.
		if (ProxyConfig.getInstance().isUseProxy() && ProxyConfig.getInstance().isAuth()
				&& !ProxyConfig.getInstance().isPasswordSet()) {
			String hostname = ProxyConfig.getInstance().getAddress();
			Integer port = ProxyConfig.getInstance().getPort();
			String user = ProxyConfig.getInstance().getUser();

			// Null parts become empty text, so host "proxy" and port 8080 give "proxy:8080", while
			// both null give ":".
			String address = (hostname != null ? hostname : "") + ':' + (port != null ? port : "");

			try {
				ProxyConfig.getInstance()
						.setPassword(
								Messages.showAddressUserPasswordInputDialog(DialogCode.PROXY_PASSWORD, Screen.GGA,
										parentPanel, address, user, "gglogin.proxypasswordquestion"));
			} catch (DialogCancelledException e) {
				// False tells login to give up without changing the screen.
				return false;
			}
		}

		return true;
	}

	private void endCurrentProcess(boolean cancelBackgroundAction) {
		// The background action is cancelled only when asked to and when a login has been started
		// at least once.
		if (loginAction != null && cancelBackgroundAction) {
			loginAction.cancel(true);
		}
		// A cancelled login goes back to FIELD and frees the buttons; a cancelled download goes to
		// DOWNLOAD_END with a back-to-login button. FIELD does not match the second test, so one
		// call makes at most one of these moves.
		if (screenMode == Mode.LOGIN) {
			screenMode = Mode.FIELD;
			removeLoginUIRestrictions();
		}
		if (screenMode == Mode.DOWNLOAD) {
			screenMode = Mode.DOWNLOAD_END;
			downloadToDownloadEnd(true);
		}
	}

	private void downloadToDownloadEnd(boolean cancelled) {
		// Menu items are refreshed because disableMenuOptions no longer disables anything in
		// DOWNLOAD_END.
		getParent().refreshMenuItems(this);

		downloadCancel.setEnabled(false);
		// A finished download offers the continue button to the start screen; a cancelled one
		// offers the way back to the login form.
		if (!cancelled) {
			addContinue();
		} else {
			addBackToLogin();
		}
	}

	private void removeLoginUIRestrictions() {
		// Refreshes the menus first so the disabled list matches the current mode.
		getParent().refreshMenuItems(this);

		logIn.setEnabled(true);
		cancelLogin.setEnabled(false);
	}

	private void loginUIRestrictions() {
		getParent().refreshMenuItems(this);

		logIn.setEnabled(false);
		cancelLogin.setEnabled(true);
	}

	private void refreshProgressDisplayForCancelled() {
		// Shows the fixed cancelled text together with the last percentage, for example 40 as
		// "40%".
		AccessibilityUtil.getAccessibleComponent(
				progressText,
				"ggdownload.progresstext",
				new String[] { "Download cancelled.", new StringBuilder().append(display.getPercentage()).append("%")
						.toString() });
		progressCount.setText(display.getCountText());
		downloadProgress.setValue(display.getPercentage());
	}

	private void refreshProgressDisplay() {

		// After the user has asked to cancel, the closing-connection text replaces the normal
		// status while the percentage and count keep updating.
		if (displayDownloadManager.getProgress().isCancel()) {
			AccessibilityUtil.getAccessibleComponent(
					progressText,
					"ggdownload.progresstext",
					new String[] { "Closing current connection. Please wait..",
							new StringBuilder().append(display.getPercentage()).append("%").toString(), });
		} else {
			AccessibilityUtil.getAccessibleComponent(
					progressText,
					"ggdownload.progresstext",
					new String[] { display.getText(),
							new StringBuilder().append(display.getPercentage()).append("%").toString(), });
		}

		// The bar and the percentage text both come from the same display value, in the 0 to 100
		// range of the bar.
		progressCount.setText(display.getCountText());
		downloadProgress.setValue(display.getPercentage());
	}

	/**
	 * Do the checks and display warnings to the user about carrying on with the
	 * login
	 * 
	 * @param employerReference
	 * @param username
	 * @return true or false depending whether the user want to proceed or not
	 */
	private boolean usernameMultiProfileWarningAndSuccessCheck(String employerReference, String username,
			String usernameToSave) {

		// Validate the employer reference
		if (employerReference.length() > 0) {
			if (!this.employerReferencePattern.matcher(employerReference).matches()) {
				Messages.showErrorMessage(ErrorCode.INVALID_EMPLOYER_REF, Screen.GGA, parentPanel,
						"gg.login.message.employerreferenceinvalid");
				return false;
			}
		}

		// When successCheck returns true the user is told the configured number of successful
		// downloads per day, and the login is refused.
		if (GovernmentGatewayLogin.successCheck(employerReference, username)) {
			Messages.showInfoMessage(DialogCode.MAX_SUCCESS, Screen.GGA, parentPanel, "gg.login.message.maxsuccess",
					ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION,
							WebserviceConfigOptions.Webservice.successful_downloads_per_day).toString());
			return false;
		}

		// In blank mode, or when the name already belongs to the current profile, no profile
		// dialog is needed; the name with its prefixes is saved if the box is ticked.
		if (GovernmentGatewayLogin
				.isProfileSystemInBlankModeOrThisUsernameIsFromCurrentProfile(employerReference, username)) {
			if (saveUsername.isSelected()) {
				GovernmentGatewayLogin.saveCurrentUsername(usernameToSave);
			}
			return true;
		}

		try {
			// In single mode any accepted login leads to a dialog that creates a new profile from
			// the current one; the warning differs depending on whether the name is already in a
			// profile.
			if (GovernmentGatewayLogin.isProfileSystemInSingleMode()) {
				// Different warning if the username is already in a profile
				if (!GovernmentGatewayLogin.isUsernameInAProfile(username)) {
					if (!Messages.showOptionMessage(DialogCode.SINGLE_TO_MULTI_PROFILE, Screen.GGA, parentPanel,
							"gg.login.message.singletomulti")) {
						return false;
					}
				} else {
					if (!Messages.showOptionMessage(DialogCode.SINGLE_TO_MULTI_PROFILE_DIFF_EMPLOYER, Screen.GGA,
							parentPanel, "gg.login.message.singletomultiemployer")) {
						return false;
					}
				}
				// Create new profile dialog
				newProfileAlias = Messages.showNewProfileCreateDialog(DialogCode.CREATE_SINGLE_TO_MULTI_PROFILE,
						Screen.GGA, parentPanel, ProfileManager.getInstance().getCurrentProfile(), username,
						employerReference, "newprofilefromsingle");
				return true;
			} else {
				// Check to see if the employer reference / username
				// combination deserves a new profile
				if (GovernmentGatewayLogin.isUsernameEmployerReferenceAlreadyAProfile(employerReference, username)) {
					if (Messages.showOptionMessage(DialogCode.SWITCH_PROFILE, Screen.GGA, parentPanel,
							"gg.login.message.switchprofileinmulti")) {
						// Move over to the profile
						getParent().setApplicationProfileContext(
								ProfileManager.getInstance().getProfileId(employerReference, username));
						return true;
					} else {
						return false;
					}
				} else if (!GovernmentGatewayLogin.isUsernameInAProfile(username)) {
					// This username isn't in any profile yet
					if (!Messages.showOptionMessage(DialogCode.NEW_PROFILE_MULTI, Screen.GGA, parentPanel,
							"gg.login.message.newprofilemulti")) {
						return false;
					}
				} else {
					// This username is in a profile with another employer
					// reference
					if (!Messages.showOptionMessage(DialogCode.NEW_PROFILE_MULTI_DIFF_EMPLOYER, Screen.GGA,
							parentPanel, "gg.login.message.newprofilemultiemployer")) {
						return false;
					}
				}
				// Create new profile dialog
				newProfileAlias = Messages.showNewProfileCreateDialog(DialogCode.CREATE_NEW_PROFILE_MULTI, Screen.GGA,
						parentPanel, null, username, employerReference, "newprofilemulti");
				return true;
			}
		} catch (DialogCancelledException e) {
			// Nothing more to do
			return false;
		}
	}

	private void displayProgressBar() {
		// Any back or continue button left from an earlier download is removed before the panel is
		// shown again.
		removeBackToLogin();
		removeContinue();
		decoratedPanel.setTitle("ggdownload.title");
		decoratedPanel.remove(mainPanel);
		// The download panel takes the place of the login form inside the same decorated panel, so
		// the header and help stay in place.
		decoratedPanel.add(downloadPanel, "span, align center, grow");
		// invalidate, validate and repaint are all needed after the swap so the new children are
		// laid out and drawn.
		parentPanel.invalidate();
		parentPanel.validate();
		parentPanel.repaint();
	}

	private void removeProgressBar() {
		// reset the form (add username)
		setFormValues();

		decoratedPanel.setTitle("gglogin.title");
		decoratedPanel.remove(downloadPanel);
		decoratedPanel.add(mainPanel, "span, align center, grow");
		parentPanel.invalidate();
		parentPanel.validate();
		parentPanel.repaint();
		// Turns the login button back on and the cancel button off as the last step.
		removeLoginUIRestrictions();
	}

	// Return a list of menu Screens to disable
	@Override
	public List<Screen> disableMenuOptions() {
		// Only the LOGIN and DOWNLOAD phases restrict the menus, to the list
		// Screen.disableListAllBut builds for CONFIRM_EXIT and GGA.
		switch (screenMode) {
		case LOGIN:
		case DOWNLOAD:
			return Screen.disableListAllBut(Screen.CONFIRM_EXIT, Screen.GGA);
		default:
			// FIELD and DOWNLOAD_END return null.
			return null;
		}
	}

	@Override
	public JPanel messagePanel() {
		return null;
	}

	@Override
	public JPanel renderPanel() {
		// The user interface is built only on the first call; later calls reuse the same panel and
		// just reset it.
		if (parentPanel == null) {
			return createUserInterface();
		} else {
			updateUserInterface();
			return parentPanel;
		}
	}

	private void updateUserInterface() {
		// Coming back to the screen after a download has ended restores the login form and returns
		// to FIELD.
		if (screenMode == Mode.DOWNLOAD_END) {
			removeProgressBar();
			screenMode = Mode.FIELD;
		}

		// During LOGIN or DOWNLOAD the fields are left as they are, so returning to the screen
		// mid-process does not wipe them.
		if (screenMode == Mode.FIELD) {
			setFormValues();
		}
	}

	private void setFormValues() {
		// Every field is cleared first so that values from an earlier profile never remain.
		userNameField.setText("");
		passwordField.setText("");
		employerReferenceField.setText("");
		actionDateField.setText("");

		// The current profile must not be null here, since its key, saved username and action date
		// are read straight away.
		Profile currentProfile = ProfileManager.getInstance().getCurrentProfile();

		if (currentProfile.getProfileKey().getEmployerReference() != null) {
			employerReferenceField.setText(currentProfile.getProfileKey().getEmployerReference());
		}

		// A saved username fills the field and ticks the box; without one the box is cleared.
		String username = currentProfile.getSavedUsername();
		if (username != null) {
			userNameField.setText(username);
			saveUsername.setSelected(true);
		} else {
			saveUsername.setSelected(false);
		}

		// The profile's act-before date is shown in the display date format.
		Date actionDate = currentProfile.getActionBeforeDate();
		if (actionDate != null) {
			actionDateField.setText(Util.convertDateForDisplay(actionDate));
		}
	}

	private JPanel createUserInterface() {
		ImageIcon errorIcon;

		// The download panel is built first, which also creates downloadCancel; login turns that
		// button on later.
		downloadPanel = createDownloadPanel();

		parentPanel = LayoutUtil.screenParentPanel();

		// Top common title and help links
		governmentGatewayTitleLabel = UIUtil.makeTitleLabel("gglogin.toptitle");
		gatewayHelpButton = new PDVHelpButton("help.gglogin.general");

		// Full area for business information and panels and below for instruction
		decoratedPanel = new PDVDecoratedPanel();

		// Business text paragraph
		gatewayBusinessText = new JTextArea();
		UIUtil.makeLabelStyle(gatewayBusinessText);
		UIUtil.focusableTextComponent(gatewayBusinessText);
		AccessibilityUtil.getAccessibleComponent(gatewayBusinessText, "gglogin.businesstext");

		dataWarningBusinessText = new JEditorPane();
		dataWarningBusinessText.setContentType("text/html");
		UIUtil.setCSS(dataWarningBusinessText);
		dataWarningBusinessText.setEditable(false);
		UIUtil.focusableTextComponent(dataWarningBusinessText);
		AccessibilityUtil.getAccessibleComponent(dataWarningBusinessText, "gglogin.datawarningbusinesstext");

		// Panel within a panel to get the required border colour flexibility
		// and to position the small columns on the left of components group
		// together neatly.
		mainPanel = new JPanel();
		mainPanel.setBackground(ColourScheme.backgroundColour);

		// Start creating the form for the actual query fields
		// User name panel configuration

		userNameLabel = new FocusLabel();
		AccessibilityUtil.getAccessibleComponent(userNameLabel, "gglogin.username");
		userNameField = new JTextField();
		// The username document takes two configured lengths, the username limit and the config
		// limit.
		userNameMaximumLength = new GGLoginIDDocument(ConfigOption.getInteger(
				ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				ApplicationConfigOptions.App.gateway_username_maxlength), ConfigOption.getInteger(
				ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				ApplicationConfigOptions.App.gateway_config_maxlength));
		// setDocument replaces the field's document, so the length limits apply to all later
		// typing.
		userNameField.setDocument(userNameMaximumLength);
		// Enter in the username field reaches actionPerformed, which deliberately ignores it.
		userNameField.addActionListener(this);
		userNameLabel.setLabelFor(userNameField);

		saveUsername = new JCheckBox();
		saveUsername.setBackground(ColourScheme.backgroundColour);
		saveUsername.addActionListener(this);
		// Every toggle of the box goes through actionPerformed and saves or clears the name
		// straight away.
		saveUsername.setActionCommand(SAVE_USERNAME);
		AccessibilityUtil.getAccessibleComponent(saveUsername, "gglogin.saveusername");

		passwordLabel = new FocusLabel();
		AccessibilityUtil.getAccessibleComponent(passwordLabel, "gglogin.password");

		passwordField = new JPasswordField();
		passwordField.addActionListener(this);
		passwordLabel.setLabelFor(passwordField);

		// Employer reference for EmployerReferenceField
		employerReferenceLabel = new FocusLabel();
		AccessibilityUtil.getAccessibleComponent(employerReferenceLabel, "gglogin.employerreference");
		UIUtil.focusableTextComponent(employerReferenceLabel);
		employerReferenceField = new JTextField();
		employerReferenceField.addActionListener(this);
		employerReferenceLabel.setLabelFor(employerReferenceField);

		// Act before date for DateField

		errorIcon = Resources.getImage("errorIcon.gif");
		actionDateInvalidLabel = new FocusLabel();
		AccessibilityUtil.getAccessibleComponent(actionDateInvalidLabel, "gglogin.actionDateInvalid");
		actionDateInvalidLabel.setForeground(Color.red);
		actionDateInvalidLabel.setIcon(errorIcon);
		// Hidden at first; with "hidemode 1" below it still keeps its place in the grid while
		// hidden.
		actionDateInvalidLabel.setVisible(false);

		actionDateLabel = new FocusLabel();
		AccessibilityUtil.getAccessibleComponent(actionDateLabel, "gglogin.actiondate");
		UIUtil.focusableTextComponent(actionDateLabel);
		actionDateField = new DateField(false);
		// Losing focus makes focusLost run validateDates, so a bad date is flagged before login is
		// pressed.
		actionDateField.addFocusListener(this);
		actionDateField.addActionListener(this);
		// The date field shows its errors through this label, and focusError moves focus to it.
		actionDateField.setErrorLabel(actionDateInvalidLabel);
		AccessibilityUtil.getAccessibleComponent(actionDateField, "gglogin.actiondatefield");
		AccessibilityUtil.setLabelFor(actionDateLabel, actionDateField);

		logIn = new PDVButton();
		logIn.addActionListener(this);
		logIn.setActionCommand(LOGIN);
		AccessibilityUtil.getAccessibleComponent(logIn, "gglogin.login");

		// Environment set up for main form
		mainPanel.setLayout(new MigLayout("fillx"));
		userNameField.setColumns(ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				ApplicationConfigOptions.App.gateway_username_columns));
		passwordField.setColumns(ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				ApplicationConfigOptions.App.gateway_password_columns));
		// These documents limit the password and employer reference to their configured maximum
		// lengths.
		passwordField.setDocument(new MaxLengthDocument(ConfigOption.getInteger(
				ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				ApplicationConfigOptions.App.gateway_password_maxlength)));
		employerReferenceField.setColumns(ConfigOption.getInteger(
				ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				ApplicationConfigOptions.App.gateway_employerreference_columns));
		employerReferenceField.setDocument(new MaxLengthDocument(ConfigOption.getInteger(
				ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				ApplicationConfigOptions.App.gateway_employerreference_maxlength)));

		cancelLogin = new PDVButton();
		// Cancel is off until a login starts; loginUIRestrictions and removeLoginUIRestrictions
		// keep the two buttons in opposite states.
		cancelLogin.setEnabled(false);
		cancelLogin.addActionListener(this);
		cancelLogin.setActionCommand(CANCEL_LOGIN);
		AccessibilityUtil.getAccessibleComponent(cancelLogin, "gglogin.cancelbutton");

		// Begin allocating components to their positions in the panel
		controlPanel = new JPanel();
		controlPanel.setLayout(new MigLayout(""));
		controlPanel.setBackground(ColourScheme.backgroundColour);
		controlPanel.add(userNameLabel, "aligny top, alignx right");
		controlPanel.add(userNameField, "aligny top, wrap");
		// "skip" leaves the label column empty so the checkbox sits under the username field.
		controlPanel.add(saveUsername, "skip, alignx left, wrap");
		controlPanel.add(passwordLabel, "aligny top, alignx right");
		controlPanel.add(passwordField, "aligny top, wrap");
		controlPanel.add(employerReferenceLabel, "aligny top, alignx right");
		controlPanel.add(employerReferenceField, "aligny top, wrap");
		controlPanel.add(actionDateInvalidLabel, "skip, align left, hidemode 1, wrap");
		controlPanel.add(actionDateLabel, "align right");
		controlPanel.add(actionDateField, "growx, align left, wrap");

		loggingInPanel = new JPanel();
		loggingInPanel.setLayout(new MigLayout(""));
		loggingInPanel.setBackground(ColourScheme.backgroundColour);
		loggingInPanel.add(logIn, "alignx right");
		loggingInPanel.add(cancelLogin, "alignx right");

		// The login and cancel buttons are kept in their own panel that spans the grid and sits on
		// the right.
		controlPanel.add(loggingInPanel, "spanx, alignx right");

		mainPanel.add(UIUtil.getWellBehavedTextArea(gatewayBusinessText), "growx,wrap");
		decoratedPanel.setGeneralHelpButton(gatewayHelpButton);
		mainPanel.add(controlPanel, "spanx, alignx center");
		mainPanel.add(dataWarningBusinessText, "growx, wrap");

		decoratedPanel.setTitle("gglogin.title");
		decoratedPanel.add(mainPanel, "aligny top, alignx left, growx");

		LayoutUtil.addHeaderLabelToParent(parentPanel, governmentGatewayTitleLabel);
		LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);

		// Fills the form from the current profile, since screenMode starts as FIELD.
		updateUserInterface();
		// The re-layout is queued until pending events have run, after the panel has been returned
		// and added by the caller.
		SwingUtilities.invokeLater(new Runnable() {

			// Re-layout once pending events have been processed
			@Override
			public void run() {
				parentPanel.invalidate();
				parentPanel.validate();
				parentPanel.repaint();
			}
		});

		return parentPanel;
	}

	private JPanel createDownloadPanel() {
		JPanel dlPanel = new JPanel(new MigLayout("fillx"));
		dlPanel.setBackground(ColourScheme.backgroundColour);

		downloadBusinessText = new JTextArea();
		UIUtil.makeLabelStyle(downloadBusinessText);
		UIUtil.focusableTextComponent(downloadBusinessText);
		AccessibilityUtil.getAccessibleComponent(downloadBusinessText, "gglogin.downloadbusinesstext");

		// Range 0 to 100, matching the percentage read from the progress display.
		downloadProgress = new PDVProgressBar(0, 100);
		downloadProgress.setValue(0);
		downloadProgress.setStringPainted(true);

		downloadCancel = new PDVButton();
		downloadCancel.addActionListener(this);
		downloadCancel.setActionCommand(CANCEL_DOWNLOAD);

		// The back and continue buttons are created here but added only when a download ends, by
		// addBackToLogin or addContinue.
		backToLogin = new PDVButton();
		backToLogin.addActionListener(this);
		backToLogin.setActionCommand(BACK_TO_LOGIN);

		continueButton = new PDVButton();
		continueButton.addActionListener(this);
		continueButton.setActionCommand(CONTINUE);

		progressCount = new FocusLabel();
		progressText = new FocusLabel();

		AccessibilityUtil.getAccessibleComponent(downloadCancel, "ggdownload.cancel");
		AccessibilityUtil.getAccessibleComponent(backToLogin, "ggdownload.backToLogin");
		AccessibilityUtil.getAccessibleComponent(continueButton, "ggdownload.continue");

		// The progress count, status text and cancel button are stacked under the bar, each on its
		// own row.
		dlPanel.add(UIUtil.getWellBehavedTextArea(downloadBusinessText), "growx,wrap");
		dlPanel.add(downloadProgress, "alignx center, growx, wrap");
		dlPanel.add(progressCount, "alignx center, wrap");
		dlPanel.add(progressText, "alignx center, wrap");
		dlPanel.add(downloadCancel, "alignx center, wrap");
		return dlPanel;
	}

	private void refreshDownloadPanel() {
		// Lays out the whole parent panel rather than only the download panel, so size changes
		// reach the surrounding layout.
		parentPanel.invalidate();
		parentPanel.validate();
		parentPanel.repaint();
	}

	private void addContinue() {
		// Each call adds the button again; displayProgressBar removes it before the next download
		// so it is not left over.
		downloadPanel.add(continueButton, "alignx center,wrap");
		refreshDownloadPanel();
	}

	private void removeContinue() {
		downloadPanel.remove(continueButton);
		refreshDownloadPanel();
	}

	private void addBackToLogin() {
		downloadPanel.add(backToLogin, "alignx center, wrap");
		refreshDownloadPanel();
	}

	private void removeBackToLogin() {
		downloadPanel.remove(backToLogin);
		refreshDownloadPanel();
	}

	@Override
	public String uniqueScreenId() {
		return "GGL01";
	}

	@Override
	public void menuClicked(ActionEvent ae) {
		// No Action necessary

	}

	@Override
	public void setInitialFocus() {
		// Focus starts on the screen title rather than on the first input field.
		governmentGatewayTitleLabel.requestFocus();
	}

	@Override
	public void focusGained(FocusEvent e) {
		// not used
	}

	@Override
	public void focusLost(FocusEvent e) {
		// Only date fields trigger validation when they lose focus, and focusGained has nothing to
		// do.
		if (e.getSource() instanceof DateField) {
			validateDates();
		}
	}

	/**
	 * Performs date validation on class attributes where necessary. Any date
	 * fields that have failed validation are focusesd on and the user cannot
	 * continue until this is fixed.
	 * 
	 * @return true if all validations pass
	 */
	private boolean validateDates() {
		int errors = 0;
		// A missing date field counts as valid; with one date field the count never goes above
		// one.
		if (actionDateField != null && !actionDateField.isValidDate()) {
			focusError(actionDateField, errors);
			errors++;
		}

		if (errors == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Sets focus on an error label if this is the first invalid field to be
	 * found.
	 * 
	 * @param field
	 * @param errors
	 */
	private void focusError(DateField field, int errors) {
		// Only the first invalid field gets focus, so with several errors the user is taken to the
		// first.
		if (errors == 0) {
			field.requestFocusOnErrorLabel();
		}
	}
}
