/*
 * Collects a gateway username, password, optional employer reference and optional action-before
 * date, checks them against the profile rules, then logs in and downloads notices while showing
 * progress. actionPerformed dispatches every button and Enter key by action command or source. A
 * login runs the manager's login on a LoginAction SwingWorker, and on success a Swing Timer polls
 * the shared progress object every PROGRESS_INTERVAL ms. screenMode moves from FIELD to LOGIN to
 * DOWNLOAD to DOWNLOAD_END and back to FIELD, and it decides which menus are disabled and whether
 * the form or the download panel is shown. Username prefixes TEST, DUMMY and CONFIG(...) choose
 * the login type or set web service options before the login.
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
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.config.ApplicationConfigOptions.App;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;
import uk.co.privevel.pdv.config.ProxyConfig;
import uk.co.privevel.pdv.controller.GovernmentGatewayLogin;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseProcessException;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceProgress;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceProgressDisplay;
import uk.co.privevel.pdv.dps.webservice.WebServiceException;
import uk.co.privevel.pdv.dps.webservice.WebServiceException.DPSError;
import uk.co.privevel.pdv.dps.webservice.WebServiceException.FaultType;
import uk.co.privevel.pdv.dps.webservice.WebserviceConfigOptions.Webservice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.Count;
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
 * This is the screen to allow the user to login to HMRC
 */
public class GovernmentGatewayAccess extends AbstractPAYEScreen implements
        ActionListener, FocusListener {
    /**
     * Delay in milliseconds between DownloadUpdateHandler ticks, so progress is polled at most ten
     * times a second.
     */
    private static final int PROGRESS_INTERVAL = 100;// 100ms progress
    // intervals
    private static final String LOGIN = "LOGIN";
    /**
     * Action command strings set on the buttons and matched by equals in actionPerformed, so each
     * value must stay distinct from the others.
     */
    private static final String CANCEL_LOGIN = "CANCEL";
    private static final String CANCEL_DOWNLOAD = "DOWNLOAD_END";
    private static final String BACK_TO_LOGIN = "BACK_TO_LOGIN";
    private static final String CONTINUE = "CONTINUE";
    private static final String SAVE_USERNAME = "SAVE_USERNAME";

    /**
     * Shared by the whole class; displayLogErrorFromGateway logs every failure here before showing
     * a message.
     */
    public static Logger logger = Logger
            .getLogger(GovernmentGatewayAccess.class);

    /**
     * Installed as the username field's document; it caps input length and allows a longer cap
     * while the text starts with CONFIG.
     */
    private GGLoginIDDocument userNameMaximumLength;
    protected FocusLabel blankLabel;
    protected JPanel parentPanel;
    protected PDVDecoratedPanel decoratedPanel;
    protected JPanel mainPanel;
    protected FocusLabel userNameLabel;
    protected JTextField userNameField;
    protected FocusLabel passwordLabel;
    protected JPasswordField passwordField;
    protected PDVButton logIn;
    /**
     * Progress snapshot replaced on each login and filled by updateDisplayObject on every timer
     * tick; the refresh methods read percentage, text and count from it.
     */
    protected NoticeWebServiceProgressDisplay display;
    protected PDVProgressBar downloadProgress;
    protected JPanel downloadPanel;
    protected PDVButton downloadCancel;
    protected PDVLabel governmentGatewayTitleLabel;
    protected JTextArea gatewayBusinessText;
    protected JTextArea downloadBusinessText;
    protected JEditorPane dataWarningBusinessText;
    protected PDVHelpButton gatewayHelpButton;
    /**
     * Created by startDownload only after a successful login, so it stays null through a first
     * login; endCurrentProcess checks for null before stopping it.
     */
    protected Timer timer;
    /**
     * Created per login; its progress object is the state shared between the background download,
     * the timer handler and the cancel buttons.
     */
    protected GovernmentGatewayLogin.DisplayDownloadManager displayDownloadManager;
    private JPanel controlPanel;
    private FocusLabel employerReferenceLabel;
    private JTextField employerReferenceField;
    protected FocusLabel actionDateInvalidLabel;
    private FocusLabel actionDateLabel;
    private DateField actionDateField;
    /**
     * Starts in FIELD so the first render fills the form and disableMenuOptions returns null.
     */
    private Mode screenMode = Mode.FIELD;
    private JPanel loggingInPanel;
    private PDVButton cancelLogin;
    /**
     * Worker for the current login; endCurrentProcess cancels it only when asked to, because after
     * it finishes a cancel has no effect.
     */
    private LoginAction loginAction;
    private FocusLabel progressText;
    private FocusLabel progressCount;
    private PDVButton backToLogin;
    private PDVButton continueButton;
    private JCheckBox saveUsername;
    /**
     * Alias picked in a new-profile dialog, handed to the download progress by the next login.
     */
    private String newProfileAlias;

    /**
     * Matches a whole username containing a CONFIG block; group 1 holds the digits, plus signs and
     * commas between the brackets, e.g. "CONFIG(500,30):ABC" gives "500,30".
     */
    Pattern patternForConfig = Pattern
            .compile(".*CONFIG\\(([\\d+,]*[\\d+]+)\\):.*");
    /**
     * Used with matches(), so the whole reference must be digits, a slash, then word characters;
     * "123/AB456" passes, "AB/123" and "123AB" fail.
     */
    Pattern employerReferencePattern = Pattern.compile("\\d+/\\w+");

    /**
     * Catch events
     * 
     * @param e
     *            events triggered by the user
     */
    public void actionPerformed(ActionEvent e) {
        // Login starts from the button or from Enter in the password or employer reference field.
        if (e.getActionCommand().equals(LOGIN)
                || e.getSource().equals(passwordField)
                || e.getSource().equals(employerReferenceField)) {
            // An invalid action date stops the login here and validateDates moves focus to its
            // error label.
            if (validateDates()) {

                // Uppercasing makes the prefix checks below case-insensitive; usernameToSave keeps
                // any prefix so a saved username brings it back next time.
                String username = userNameField.getText().trim().toUpperCase();
                String usernameToSave = username;
                Matcher configMatcher = patternForConfig.matcher(username);

                // DUMMY and TEST are plain prefixes, while the config pattern may match anywhere
                // in the name.
                boolean test = username.startsWith("TEST");
                boolean dummy = username.startsWith("DUMMY");
                boolean config = configMatcher.matches();
                if (test || dummy || config) {
                    if (config) {
                        try {
                            // Example: "CONFIG(500,30):ABC" sets limitPerRequest to 500 and
                            // timeout to 30; with one number only the limit is set, and extra
                            // numbers are ignored.
                            String configParams = configMatcher.group(1);
                            String[] params = configParams.split(",");
                            if (params.length >= 1) {
                                ConfigOption
                                        .set(
                                                ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
                                                Webservice.limitPerRequest,
                                                new Long(params[0]).toString());
                                logger.info("user set max download limit to "
                                        + params[0]);
                            }
                            if (params.length >= 2) {
                                ConfigOption
                                        .set(
                                                ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
                                                Webservice.timeout,
                                                new Long(params[1]).toString());
                                logger.info("user set time to " + params[1]);
                            }
                        } catch (Exception error) {
                            // An element that is not a number, such as the empty first part of
                            // "CONFIG(,5):", makes new Long throw, and the error escapes the
                            // handler so no login happens.
                            throw new RuntimeException(error);
                        }
                    }
                    // Every TEST, DUMMY and CONFIG block is removed to leave the real user id,
                    // e.g. "TESTABC123" becomes "ABC123"; a username of just "TEST" becomes empty
                    // and is rejected below.
                    username = username.replace("TEST", "").replace("DUMMY", "")
                            .replaceAll("CONFIG\\(([\\d+,]*[\\d+]+)\\):", "")
                            .trim();
                }

                // Checks run in order: empty username, empty password, then the profile rules,
                // which may open dialogs, and only if all pass does login begin.
                String password = new String(passwordField.getPassword())
                        .trim();
                String employerReference = employerReferenceField.getText()
                        .trim().toUpperCase();

                if (username.length() == 0) {
                    Messages.showErrorMessage(ErrorCode.EMPTY_LOGIN_GG_USERID,
                            Screen.GGA, parentPanel, "gglogin.error.missinguserid");
                } else if (password.length() == 0) {
                    Messages.showErrorMessage(ErrorCode.EMPTY_LOGIN_GG_PASSWORD,
                            Screen.GGA, parentPanel,
                            "gglogin.error.missingpassword");
                } else if (usernameMultiProfileWarningAndSuccessCheck(
                        employerReference, username, usernameToSave)) {

                    // DUMMY wins over TEST in this choice; a name with only a CONFIG block, or no
                    // prefix, uses the live service.
                    login(
                            username,
                            password,
                            employerReference,
                            dummy ? GovernmentGatewayLogin.DisplayDownloadManager.LoginType.DUMMYFILES
                                    : test ? GovernmentGatewayLogin.DisplayDownloadManager.LoginType.TESTSERVICE
                                            : GovernmentGatewayLogin.DisplayDownloadManager.LoginType.LIVESERVICE);
                }
            }
        } else if (e.getSource().equals(userNameField)) {
            // enter in the username field does nothing
        } else if (e.getActionCommand().equals(CANCEL_LOGIN)) {
            // Cancel during login stops the worker and returns the form to FIELD mode.
            endCurrentProcess(true);
        } else if (e.getActionCommand().equals(SAVE_USERNAME)) {
            // Saves the trimmed, uppercased text as it stands in the field, prefix included;
            // unticking passes null.
            if (saveUsername.isSelected()) {
                GovernmentGatewayLogin.saveCurrentUsername(userNameField
                        .getText().trim().toUpperCase());
            } else {
                GovernmentGatewayLogin.saveCurrentUsername(null);
            }
        } else if (e.getActionCommand().equals(CONTINUE)) {
            // Continue appears only after a finished download and leads to the start screen.
            parent.displayStartScreen(true);
        } else if (e.getActionCommand().equals(CANCEL_DOWNLOAD)) {
            // Only raises the cancel flag; the timer handler keeps polling until the progress
            // reports isCanceled, then finishes the run.
            displayDownloadManager.getProgress().setCancel(true);
        } else if (e.getActionCommand().equals(BACK_TO_LOGIN)) {
            // Back to login appears after a cancelled download; removeProgressBar swaps the form
            // back and reloads its values from the current profile.
            screenMode = Mode.FIELD;
            removeProgressBar();
        }
    }

    /**
     * Logs the failure and shows one error message, picked by exception type and, for web service
     * faults, by fault type; several faults get a proxy wording when ProxyConfig says a proxy is
     * in use.
     */
    private void displayLogErrorFromGateway(Throwable throwable) {
        Screen screen = Screen.GGA;
        logger.error("error during data download", throwable);
        if (throwable instanceof WebServiceException) {
            WebServiceException webServiceException = (WebServiceException) throwable;
            switch (webServiceException.getFaultType()) {
            case AUTHENTICATION:
                Messages.showErrorMessage(webServiceException.getFaultType(),
                        screen, parentPanel,
                        "gglogin.error.web.invaliduserpass");
                break;
            case DPS_ERROR:
                // displayDPSError handles the codes that have their own message; any other DPS
                // error shows the generic text with its code string, category and description.
                if (!displayDPSError(webServiceException.getDpsError())) {
                    Messages.showErrorMessage(webServiceException.getDpsError()
                            .getErrorCode(), screen, parentPanel,
                            "gglogin.error.web.ggerror", webServiceException
                                    .getDpsError().getErrorCodeString(),
                            webServiceException.getDpsError().getCategory(),
                            webServiceException.getDpsError().getDescription(),
                            Messages.errorAgainContactDetails());
                }
                break;
            case UNKNOWN_HOST:
                // Without a proxy the host itself is unknown; with one the proxy connection
                // message is shown.
                if (!ProxyConfig.getInstance().isUseProxy()) {
                    Messages.showErrorMessage(
                            webServiceException.getFaultType(), screen,
                            parentPanel, "gglogin.error.web.nohost",
                            Messages.errorAgainContactDetails());
                } else {
                    Messages
                            .showErrorMessage(
                                    FaultType.UNKNOWN_HOST_PROXY,
                                    screen,
                                    parentPanel,
                                    "gglogin.error.web.proxyconnection",
                                    Messages.errorAgainContactDetails());
                }
                break;
            case CONNECTION:
                // A connection failure while screenMode is DOWNLOAD gets the on-download wording,
                // and any earlier failure gets the plain connection wording.
                if (screenMode == null || screenMode != Mode.DOWNLOAD) {
                    if (!ProxyConfig.getInstance().isUseProxy()) {
                        Messages.showErrorMessage(webServiceException
                                .getFaultType(), screen, parentPanel,
                                "gglogin.error.web.connection", Messages
                                        .errorAgainContactDetails());
                    } else {
                        Messages.showErrorMessage(
                                FaultType.CONNECTION_PROXY, screen,
                                parentPanel,
                                "gglogin.error.web.proxyconnection", Messages
                                        .errorAgainContactDetails());
                    }
                } else {
                    if (!ProxyConfig.getInstance().isUseProxy()) {
                        Messages.showErrorMessage(FaultType.CONNECTION_DOWNLOAD, screen,
                                parentPanel,
                                "gglogin.error.web.connection.ondownload", Messages
                                        .errorAgainContactDetails());
                    } else {
                        Messages.showErrorMessage(
                                FaultType.CONNECTION_PROXY_DOWNLOAD, screen,
                                parentPanel,
                                "gglogin.error.web.proxyconnection.ondownload", Messages
                                        .errorAgainContactDetails());
                    }
                }
                break;
            case SECURITY:
                Messages.showErrorMessage(webServiceException.getFaultType(),
                        screen, parentPanel, "gglogin.error.web.ssl", Messages
                                .errorAgainContactDetails());
                break;
            // Both remote fault kinds share the general communication message.
            case OTHER_IO:
            case OTHER_REMOTE:
                Messages
                        .showErrorMessage(webServiceException.getFaultType(),
                                screen, parentPanel,
                                "gglogin.error.web.communication", Messages
                                        .errorAgainContactDetails());
                break;
            case PROXY_AUTHENTICATION:
                Messages.showErrorMessage(webServiceException.getFaultType(),
                        screen, parentPanel, "gglogin.error.web.proxyauth");
                break;

            // Any fault type not listed above falls back to the unknown-error message.
            default:
                Messages.showErrorMessage(webServiceException.getFaultType(),
                        screen, parentPanel, "gglogin.error.web.unknown", Messages
                                .errorAgainContactDetails());
                break;
            }
        } else if (throwable instanceof NoticeResponseProcessException) {
            Messages.showErrorMessage(ErrorCode.RESPONSE_PROCESSING, screen,
                    parentPanel, "gglogin.error.responseprocessing", Messages
                            .errorContactDetails());
        } else if (throwable instanceof ExecutionException
                || throwable instanceof InterruptedException) {
            Messages.showErrorMessage(ErrorCode.GENERAL_GGA, screen,
                    parentPanel, "gglogin.error.generalerror",
                    Messages.errorContactDetails());
        } else {
            Messages.showErrorMessage(ErrorCode.GENERAL_GGA, screen, parentPanel,
                    "gglogin.error.generalerror", Messages.errorContactDetails());
        }
    }

    /**
     * Returns true when it has shown a message for the DPS code, or false so the caller shows the
     * generic DPS message; both unauthorised codes share one message.
     */
    private boolean displayDPSError(DPSError dpsError) {
        switch (dpsError.getErrorCode()) {
        case DPS_ERR_INVALID_ENTITY:
            Messages.showErrorMessage(dpsError.getErrorCode(), Screen.GGA,
                    parentPanel, "gglogin.error.dps.DPS_ERR_INVALID_ENTITY");
            return true;
        case DPS_ERR_UNAUTHORISED_ENTITY:
            // fall through to below
        case DPS_ERR_UNAUTHORISED_REFERENCE:
            Messages.showErrorMessage(dpsError.getErrorCode(), Screen.GGA,
                    parentPanel,
                    "gglogin.error.dps.DPS_ERR_UNAUTHORISED_REFERENCE");
            return true;
        default:
            return false;
        }
    }

    /**
     * starts the progress timer running and downloading data.
     */
    private void startDownload() {
        // A new Timer is made for each download and replaces the field; polling starts before the
        // manager's download so the first ticks see early states.
        this.timer = new Timer(PROGRESS_INTERVAL, new DownloadUpdateHandler());
        this.timer.start();
        this.displayDownloadManager.startDownload();
    }

    /**
     * Runs on the event thread: asks for a proxy password if needed, decides the download start,
     * sets LOGIN mode and starts the background login.
     */
    private void login(String username, String password,
            String employerReference,
            GovernmentGatewayLogin.DisplayDownloadManager.LoginType loginType) {

        // Cancelling the proxy dialog aborts before any mode or button change.
        if (!proxyPasswordCheck()) {
            return;
        }

        Date downloadDate = null;
        Date lastDownload = null;

        ProfileManager profileManager = ProfileManager.getInstance();
        // A null id means no profile exists yet for this employer reference and username pair.
        Long profileId = profileManager.getProfileId(employerReference,
                username);
        Profile downloadProfile = profileId == null ? null : profileManager
                .getProfile(profileId);

        // A new profile, or one whose first download never finished, asks for a start date, and
        // cancelling leaves the screen untouched; otherwise the last successful download date is
        // passed on instead.
        if (downloadProfile == null || !downloadProfile.isInitialDownloadDone()) {
            try {
                downloadDate = Messages.showDateInputDialog(DialogCode.DATE_DIALOG, Screen.GGA,
                        parentPanel, "gglogin.downloaddate");
            } catch (DialogCancelledException e) {
                return;
            }
        } else if (downloadProfile != null) {
            lastDownload = downloadProfile.getLastSuccessfulDownload();
        }

        // Set before the menus are refreshed so disableMenuOptions reports the LOGIN restrictions.
        screenMode = Mode.LOGIN;
        // disable the relevant buttons
        loginUIRestrictions();
        // Each login gets a new display object, so nothing left from an earlier run shows on the
        // progress bar.
        display = new NoticeWebServiceProgressDisplay();

        downloadCancel.setEnabled(true);

        try {
            Date actionDate = null;
            // The action date is optional; a text that fails to parse is only logged and the login
            // continues with a null action date.
            if (actionDateField != null && actionDateField.getText().length() > 0) {
                try {
                    actionDate = new Date(Util.convertStringToDate(actionDateField.getText()).getTime());
                } catch (ParseException e) {
                    logger.error("Error parsing download date: " + actionDateField.getText(), e);
                }
            }
            // Creating the manager may touch the local database, so a SQLException here is shown
            // as a local database error.
            displayDownloadManager = GovernmentGatewayLogin
                    .createDisplayLoginManager(username, password,
                            employerReference, loginType, downloadDate,
                            actionDate, lastDownload);

            displayDownloadManager.getProgress().setProfileAlias(
                    newProfileAlias);
            // A new worker per login, as a SwingWorker runs only once; doInBackground runs off the
            // event thread and done runs back on it.
            loginAction = new LoginAction();
            loginAction.execute();
        } catch (SQLException e) {
            logger.error("Error in local database", e);
            Messages.showErrorMessage(ErrorCode.PROFILE_SQL_ERROR, Screen.GGA, parentPanel,
                    "gglogin.error.localdatabase", Messages.errorContactDetails());
        }

    }

    /**
     * Prompts only when a proxy is used, needs authentication and has no password yet, and stores
     * the answer in ProxyConfig; returns false only when the dialog is cancelled.
     */
    private boolean proxyPasswordCheck() {
        if (ProxyConfig.getInstance().isUseProxy()
                && ProxyConfig.getInstance().isAuth()
                && !ProxyConfig.getInstance().isPasswordSet()) {

            // Builds "host:port" for the prompt, using empty text for a missing part, e.g. host
            // "proxy" and port 8080 give "proxy:8080", and both null give ":".
            String hostname = ProxyConfig.getInstance().getAddress();
            Integer port = ProxyConfig.getInstance().getPort();
            String user = ProxyConfig.getInstance().getUser();
            String address = (hostname != null ? hostname : "") + ":"
                    + (port != null ? port : "");

            String password = null;
            try {
                password = Messages.showAddressUserPasswordInputDialog(
                        DialogCode.PROXY_PASSWORD, Screen.GGA, parentPanel,
                        address, user, "gglogin.proxypasswordquestion");
                ProxyConfig.getInstance().setPassword(password);
            } catch (DialogCancelledException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Pass true from the Cancel button to stop the running worker and any polling; the worker and
     * the timer handler pass false because their work has already ended.
     */
    private void endCurrentProcess(boolean cancelBackgroundAction) {
        if (loginAction != null && cancelBackgroundAction) {
            loginAction.cancel(true);
            if (timer != null) {
                timer.stop();
                displayDownloadManager.getProgress().setCancel(true);
            }
        }
        // LOGIN goes back to the editable form, while DOWNLOAD moves to DOWNLOAD_END and shows
        // Back to login; the first branch sets FIELD, so at most one branch runs.
        if (screenMode == Mode.LOGIN) {
            screenMode = Mode.FIELD;
            removeLoginUIRestrictions();
        }
        if (screenMode == Mode.DOWNLOAD) {
            screenMode = Mode.DOWNLOAD_END;
            downloadToDownloadEnd(true);
        }
    }

    /**
     * Refreshes the menus for the new mode and offers Continue after a completed download or Back
     * to login after a cancelled one.
     */
    private void downloadToDownloadEnd(boolean cancelled) {

        getParent().refreshMenuItems(this);

        downloadCancel.setEnabled(false);
        if (!cancelled) {
            addContinue();
        } else {
            addBackToLogin();
        }
    }

    /**
     * Re-enables the login button and refreshes the menus once a login has
     * ended
     */
    private void removeLoginUIRestrictions() {
        // Called after screenMode has left LOGIN, so the refreshed menus are no longer restricted.
        getParent().refreshMenuItems(this);

        logIn.setEnabled(true);
        cancelLogin.setEnabled(false);
    }

    /**
     * Disables the login button and refreshes the menus while logging in
     */
    private void loginUIRestrictions() {
        // Called after screenMode is set to LOGIN so the refreshed menus are disabled.
        getParent().refreshMenuItems(this);

        logIn.setEnabled(false);
        cancelLogin.setEnabled(true);
    }

    /**
     * Shows a fixed cancelled message beside the last reached percentage.
     */
    private void refreshProgressDisplayForCancelled() {
        AccessibilityUtil.getAccessibleComponent(progressText,
                "ggdownload.progresstext", new String[] {
                        "Download cancelled.", display.getPercentage() + "%" });
        progressCount.setText(display.getCountText());
        downloadProgress.setValue(this.display.getPercentage());
    }

    /**
     * While a cancel has been requested but not completed, a closing message replaces the
     * manager's status text.
     */
    private void refreshProgressDisplay() {
        if (displayDownloadManager.getProgress().isCancel()) {
            AccessibilityUtil.getAccessibleComponent(progressText,
                    "ggdownload.progresstext", new String[] {
                            "Closing current connection. Please wait..",
                            this.display.getPercentage() + "%" });
        } else {
            AccessibilityUtil.getAccessibleComponent(progressText,
                    "ggdownload.progresstext", new String[] {
                            this.display.getText(),
                            this.display.getPercentage() + "%" });
        }
        progressCount.setText(display.getCountText());
        downloadProgress.setValue(this.display.getPercentage());
    }

    /**
     * Returns true when login may go ahead; on the way it may save the username, switch the active
     * profile, or record a new profile alias from a dialog.
     */
    private boolean usernameMultiProfileWarningAndSuccessCheck(
            String employerReference, String username, String usernameToSave) {

        // An empty employer reference is allowed; a non-empty one must match the reference
        // pattern.
        if (employerReference.length() > 0
                && !employerReferencePattern.matcher(employerReference)
                        .matches()) {
            Messages.showErrorMessage(ErrorCode.INVALID_EMPLOYER_REF, Screen.GGA, parentPanel,
                    "gg.login.message.employerreferenceinvalid");
            return false;
        }

        // A true result blocks the login and shows an info message with the configured
        // successful_downloads_per_day value.
        if (GovernmentGatewayLogin.successCheck(employerReference, username)) {
            Messages.showInfoMessage(DialogCode.MAX_SUCCESS, Screen.GGA, parentPanel,
                    "gg.login.message.maxsuccess", ConfigOption.getInteger(
                    ConfigType.APPLICATION_CONFIGURATION,
                    Webservice.successful_downloads_per_day).toString());
            return false;
        } else if (GovernmentGatewayLogin.isProfileSystemInBlankModeOrThisUsernameIsFromCurrentProfile(
                employerReference, username)) {
            // Blank mode or the current profile's own username goes straight ahead, saving the
            // prefixed username if the box is ticked.
            if (saveUsername.isSelected()) {
                GovernmentGatewayLogin.saveCurrentUsername(usernameToSave);
            }
            return true;
        } else {
            try {
                // In single-profile mode the user is asked whether to move to several profiles,
                // worded by whether the username already belongs to a profile; yes opens the alias
                // dialog seeded with the current profile.
                if (GovernmentGatewayLogin.isProfileSystemInSingleMode()) {
                    if (GovernmentGatewayLogin
                            .isUsernameInAProfile(username) ? Messages.showOptionMessage(
                            DialogCode.SINGLE_TO_MULTI_PROFILE_DIFF_EMPLOYER, Screen.GGA, parentPanel,
                            "gg.login.message.singletomultiemployer")
                            : Messages.showOptionMessage(
                                    DialogCode.SINGLE_TO_MULTI_PROFILE, Screen.GGA,
                                    parentPanel, "gg.login.message.singletomulti")) {
                        newProfileAlias = Messages.showNewProfileCreateDialog(
                                DialogCode.CREATE_SINGLE_TO_MULTI_PROFILE, Screen.GGA,
                                parentPanel, ProfileManager.getInstance()
                                        .getCurrentProfile(), username,
                                employerReference, "newprofilefromsingle");
                        return true;
                    } else {
                        return false;
                    }
                } else if (GovernmentGatewayLogin
                        .isUsernameEmployerReferenceAlreadyAProfile(
                                employerReference, username)) {
                    // An existing profile for this pair is offered as a switch, and accepting
                    // changes the application's profile before the login runs.
                    if (Messages.showOptionMessage(DialogCode.SWITCH_PROFILE, Screen.GGA,
                            parentPanel, "gg.login.message.switchprofileinmulti")) {
                        getParent().setApplicationProfileContext(
                                ProfileManager.getInstance().getProfileId(
                                        employerReference, username));
                        return true;
                    } else {
                        return false;
                    }
                } else {
                    // Otherwise a new profile is offered in multi mode, and accepting collects its
                    // alias.
                    if (GovernmentGatewayLogin
                            .isUsernameInAProfile(username) ? Messages
                            .showOptionMessage(DialogCode.NEW_PROFILE_MULTI_DIFF_EMPLOYER,
                                    Screen.GGA, parentPanel,
                                    "gg.login.message.newprofilemultiemployer")
                            : Messages.showOptionMessage(DialogCode.NEW_PROFILE_MULTI, Screen.GGA,
                                    parentPanel, "gg.login.message.newprofilemulti")) {
                        newProfileAlias = Messages.showNewProfileCreateDialog(
                                DialogCode.CREATE_NEW_PROFILE_MULTI, Screen.GGA,
                                parentPanel, null, username, employerReference,
                                "newprofilemulti");
                        return true;
                    } else {
                        return false;
                    }
                }
            } catch (DialogCancelledException e) {
                // Cancelling any of these dialogs blocks the login.
                return false;
            }
        }
    }

    /**
     * Removes any Continue or Back to login button left from an earlier run, then swaps the form
     * for the download panel; Container.remove ignores a component that is not present.
     */
    private void displayProgressBar() {
        removeBackToLogin();
        removeContinue();
        decoratedPanel.setTitle("ggdownload.title");
        decoratedPanel.remove(mainPanel);
        decoratedPanel.add(downloadPanel, "span, align center, grow");
        parentPanel.invalidate();
        parentPanel.validate();
        parentPanel.repaint();
    }

    /**
     * Reverses displayProgressBar, reloading the form from the current profile and re-enabling the
     * login button.
     */
    private void removeProgressBar() {
        setFormValues();
        decoratedPanel.setTitle("gglogin.title");
        decoratedPanel.remove(downloadPanel);
        decoratedPanel.add(mainPanel, "span, align center, grow");
        parentPanel.invalidate();
        parentPanel.validate();
        parentPanel.repaint();
        removeLoginUIRestrictions();
    }

    /**
     * The screen may disable a list of menu options
     * 
     * @return a list of screens to disable, or null for no options
     */
    public List<Screen> disableMenuOptions() {
        // During LOGIN and DOWNLOAD every menu except exit confirmation and this screen is
        // disabled; in the other modes nothing is.
        switch (this.screenMode) {
        case LOGIN:
        case DOWNLOAD:
            return Screen.disableListAllBut(Screen.CONFIRM_EXIT, Screen.GGA);
        default:
            return null;
        }
    }

    /**
     * This is used to generate form errors.
     * 
     * @return null
     */
    public JPanel messagePanel() {
        // This screen reports form errors through dialogs and its own error label, so it supplies
        // no message panel.
        return null;
    }

    /**
     * This renders a new instance/update of this panel.
     * 
     * @return a panel representing the government gateway screen.
     */
    public JPanel renderPanel() {
        // The first call builds the panels; later calls reuse them and only reset state through
        // updateUserInterface.
        if (parentPanel == null) {
            return createUserInterface();
        } else {
            updateUserInterface();
            return parentPanel;
        }

    }

    private void updateUserInterface() {
        // Coming back after a finished download restores the form; a screen left during LOGIN or
        // DOWNLOAD keeps its current panel.
        if (this.screenMode == Mode.DOWNLOAD_END) {
            removeProgressBar();
            screenMode = Mode.FIELD;
        }
        if (this.screenMode == Mode.FIELD) {
            setFormValues();
        }
    }

    /**
     * Clears every field, then fills the employer reference, saved username (ticking the box) and
     * action-before date from the current profile.
     */
    private void setFormValues() {
        this.userNameField.setText("");
        this.passwordField.setText("");
        this.employerReferenceField.setText("");
        this.actionDateField.setText("");
        Profile currentProfile = ProfileManager.getInstance().getCurrentProfile();
        if (currentProfile.getProfileKey().getEmployerReference() != null) {
            this.employerReferenceField.setText(currentProfile
                    .getProfileKey().getEmployerReference());
        }
        String username = currentProfile.getSavedUsername();
        if (username != null) {
            this.userNameField.setText(username);
            this.saveUsername.setSelected(true);
        } else {
            this.saveUsername.setSelected(false);
        }
        Date actionDate = currentProfile.getActionBeforeDate();
        if (actionDate != null) {
            this.actionDateField.setText(Util.convertDateForDisplay(actionDate));
        }
    }

    private JPanel createUserInterface() {
        // Built first because login and the timer handler use its progress bar and buttons.
        downloadPanel = createDownloadPanel();

        this.parentPanel = LayoutUtil.screenParentPanel();

        this.governmentGatewayTitleLabel = UIUtil.makeTitleLabel("gglogin.toptitle");

        this.gatewayHelpButton = new PDVHelpButton("help.gglogin.general");

        this.decoratedPanel = new PDVDecoratedPanel();

        this.gatewayBusinessText = new JTextArea();
        UIUtil.makeLabelStyle(this.gatewayBusinessText);
        UIUtil.focusableTextComponent(this.gatewayBusinessText);
        AccessibilityUtil.getAccessibleComponent(this.gatewayBusinessText,
                "gglogin.businesstext");

        this.dataWarningBusinessText = new JEditorPane();
        this.dataWarningBusinessText.setContentType("text/html");
        UIUtil.setCSS(this.dataWarningBusinessText);
        this.dataWarningBusinessText.setEditable(false);
        UIUtil.focusableTextComponent(this.dataWarningBusinessText);
        AccessibilityUtil.getAccessibleComponent(this.dataWarningBusinessText,
                "gglogin.datawarningbusinesstext");

        this.mainPanel = new JPanel();
        this.mainPanel.setBackground(ColourScheme.backgroundColour);

        this.userNameLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(this.userNameLabel,
                "gglogin.username");
        this.userNameField = new JTextField();
        // Normal and CONFIG-prefix length caps both come from the application configuration.
        this.userNameMaximumLength = new GGLoginIDDocument(
                ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION,
                        App.gateway_username_maxlength),
                ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION,
                        App.gateway_config_maxlength));
        this.userNameField.setDocument(this.userNameMaximumLength);
        // Enter here reaches actionPerformed but is deliberately ignored there.
        this.userNameField.addActionListener(this);
        this.userNameLabel.setLabelFor(userNameField);
        this.saveUsername = new JCheckBox();
        this.saveUsername.setBackground(ColourScheme.backgroundColour);
        this.saveUsername.addActionListener(this);
        this.saveUsername.setActionCommand(SAVE_USERNAME);
        AccessibilityUtil.getAccessibleComponent(this.saveUsername,
                "gglogin.saveusername");

        this.passwordLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(this.passwordLabel,
                "gglogin.password");
        this.passwordField = new JPasswordField();
        this.passwordField.addActionListener(this);
        this.passwordLabel.setLabelFor(passwordField);

        this.employerReferenceLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(this.employerReferenceLabel,
                "gglogin.employerreference");
        UIUtil.focusableTextComponent(this.employerReferenceLabel);
        this.employerReferenceField = new JTextField();
        this.employerReferenceField.addActionListener(this);
        this.employerReferenceLabel.setLabelFor(employerReferenceField);

        ImageIcon errorIcon = Resources.getImage("errorIcon.gif");

        // Kept hidden until the date field reports an error; hidemode 1 in the layout keeps its
        // space free while hidden.
        this.actionDateInvalidLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(this.actionDateInvalidLabel,
                "gglogin.actionDateInvalid");
        this.actionDateInvalidLabel.setForeground(Color.red);
        this.actionDateInvalidLabel.setIcon(errorIcon);
        this.actionDateInvalidLabel.setVisible(false);

        this.actionDateLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(this.actionDateLabel,
                "gglogin.actiondate");
        UIUtil.focusableTextComponent(this.actionDateLabel);
        this.actionDateField = new DateField(false);
        // Losing focus triggers date validation through focusLost.
        this.actionDateField.addFocusListener(this);
        this.actionDateField.addActionListener(this);
        this.actionDateField.setErrorLabel(this.actionDateInvalidLabel);
        AccessibilityUtil.getAccessibleComponent(this.actionDateField,
                "gglogin.actiondatefield");
        AccessibilityUtil.setLabelFor(this.actionDateLabel, this.actionDateField);

        this.logIn = new PDVButton();
        this.logIn.addActionListener(this);
        this.logIn.setActionCommand(LOGIN);
        AccessibilityUtil.getAccessibleComponent(this.logIn, "gglogin.login");

        this.mainPanel.setLayout(new MigLayout("fillx"));

        this.userNameField.setColumns(ConfigOption.getInteger(
                ConfigType.APPLICATION_CONFIGURATION,
                App.gateway_username_columns));
        this.passwordField.setColumns(ConfigOption.getInteger(
                ConfigType.APPLICATION_CONFIGURATION,
                App.gateway_password_columns));
        // setDocument replaces the field's text model, so the length cap applies to everything
        // typed afterwards.
        this.passwordField.setDocument(new MaxLengthDocument(ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION, App.gateway_password_maxlength)));
        this.employerReferenceField.setColumns(ConfigOption.getInteger(
                ConfigType.APPLICATION_CONFIGURATION,
                App.gateway_employerreference_columns));
        this.employerReferenceField.setDocument(new MaxLengthDocument(ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION, App.gateway_employerreference_maxlength)));

        this.cancelLogin = new PDVButton();
        // Enabled only while a login is running.
        this.cancelLogin.setEnabled(false);
        this.cancelLogin.addActionListener(this);
        this.cancelLogin.setActionCommand(CANCEL_LOGIN);
        AccessibilityUtil.getAccessibleComponent(this.cancelLogin,
                "gglogin.cancelbutton");

        this.controlPanel = new JPanel();
        this.controlPanel.setLayout(new MigLayout(""));
        this.controlPanel.setBackground(ColourScheme.backgroundColour);
        // Two-column grid with right-aligned labels; skip leaves the label column empty for the
        // checkbox and the date error row.
        this.controlPanel.add(this.userNameLabel, "aligny top, alignx right");
        this.controlPanel.add(this.userNameField, "aligny top, wrap");
        this.controlPanel.add(this.saveUsername, "skip, alignx left, wrap");
        this.controlPanel.add(this.passwordLabel, "aligny top, alignx right");
        this.controlPanel.add(this.passwordField, "aligny top, wrap");
        this.controlPanel.add(this.employerReferenceLabel,
                "aligny top, alignx right");
        this.controlPanel.add(this.employerReferenceField, "aligny top, wrap");
        this.controlPanel.add(this.actionDateInvalidLabel, "skip, align left, hidemode 1, wrap");
        this.controlPanel.add(this.actionDateLabel, "align right");
        this.controlPanel.add(this.actionDateField, "growx, align left, wrap");
        this.loggingInPanel = new JPanel();
        this.loggingInPanel.setLayout(new MigLayout(""));
        this.loggingInPanel.setBackground(ColourScheme.backgroundColour);
        this.loggingInPanel.add(logIn, "alignx right");
        this.loggingInPanel.add(cancelLogin, "alignx right");
        this.controlPanel
                .add(this.loggingInPanel, "spanx, alignx right");

        this.mainPanel.add(UIUtil.getWellBehavedTextArea(this.gatewayBusinessText), "growx,wrap");
        this.decoratedPanel.setGeneralHelpButton(this.gatewayHelpButton);
        this.mainPanel.add(this.controlPanel, "spanx, alignx center");
        this.mainPanel.add(this.dataWarningBusinessText, "growx, wrap");
        this.decoratedPanel.setTitle("gglogin.title");
        this.decoratedPanel.add(this.mainPanel, "aligny top, alignx left, growx");

        LayoutUtil.addHeaderLabelToParent(parentPanel,
                this.governmentGatewayTitleLabel);
        LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);
        // Fills the form from the current profile, because screenMode is still FIELD here.
        updateUserInterface();
        // Runs after the current event finishes so the layout is recalculated with final component
        // sizes.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                GovernmentGatewayAccess.this.parentPanel.invalidate();
                GovernmentGatewayAccess.this.parentPanel.validate();
                GovernmentGatewayAccess.this.parentPanel.repaint();
            }            
        });
        return parentPanel;
    }

    private JPanel createDownloadPanel() {
        // Continue and Back to login are not added here; addContinue and addBackToLogin append
        // them at the end of a run.
        JPanel dlPanel = new JPanel(new MigLayout("fillx"));
        dlPanel.setBackground(ColourScheme.backgroundColour);
        this.downloadBusinessText = new JTextArea();
        UIUtil.makeLabelStyle(this.downloadBusinessText);
        UIUtil.focusableTextComponent(this.downloadBusinessText);
        AccessibilityUtil.getAccessibleComponent(this.downloadBusinessText,
                "gglogin.downloadbusinesstext");

        // Range 0 to 100 matches the display's percentage values.
        this.downloadProgress = new PDVProgressBar(0, 100);
        this.downloadProgress.setValue(0);
        this.downloadProgress.setStringPainted(true);

        this.downloadCancel = new PDVButton();
        this.downloadCancel.addActionListener(this);
        this.downloadCancel.setActionCommand(CANCEL_DOWNLOAD);
        this.backToLogin = new PDVButton();
        this.backToLogin.addActionListener(this);
        this.backToLogin.setActionCommand(BACK_TO_LOGIN);
        this.continueButton = new PDVButton();
        this.continueButton.addActionListener(this);
        this.continueButton.setActionCommand(CONTINUE);
        this.progressCount = new FocusLabel();
        this.progressText = new FocusLabel();

        AccessibilityUtil.getAccessibleComponent(this.downloadCancel,
                "ggdownload.cancel");
        AccessibilityUtil.getAccessibleComponent(this.backToLogin,
                "ggdownload.backToLogin");
        AccessibilityUtil.getAccessibleComponent(this.continueButton,
                "ggdownload.continue");

        dlPanel.add(UIUtil.getWellBehavedTextArea(this.downloadBusinessText), "growx,wrap");
        dlPanel.add(this.downloadProgress, "alignx center, growx, wrap");
        dlPanel.add(this.progressCount, "alignx center, wrap");
        dlPanel.add(this.progressText, "alignx center, wrap");
        dlPanel.add(this.downloadCancel, "alignx center, wrap");
        return dlPanel;
    }

    private void refreshDownloadPanel() {
        parentPanel.invalidate();
        parentPanel.validate();
        parentPanel.repaint();
    }

    /**
     * Continue and Back to login are added below the cancel button and the panel is laid out
     * again.
     */
    private void addContinue() {
        downloadPanel.add(this.continueButton, "alignx center,wrap");
        refreshDownloadPanel();
    }

    private void removeContinue() {
        downloadPanel.remove(this.continueButton);
        refreshDownloadPanel();
    }

    private void addBackToLogin() {
        downloadPanel.add(this.backToLogin, "alignx center, wrap");
        refreshDownloadPanel();
    }

    /**
     * Called before each new download so no button from the last run remains.
     */
    private void removeBackToLogin() {
        downloadPanel.remove(this.backToLogin);
        refreshDownloadPanel();
    }

    /**
     * @return the unique screen id for the panel.
     */
    public String uniqueScreenId() {
        // Fixed id returned for this screen.
        return "GGL01";
    }

    /**
     * A new value is chosen for the menu
     * 
     * @param ae
     *            the menu selected
     */
    public void menuClicked(ActionEvent ae) {
    }

    /**
     * Sets the initial focus on the title label
     */
    public void setInitialFocus() {
        // Focus goes to the title label so the screen's heading is the first thing reached.
        this.governmentGatewayTitleLabel.requestFocus();
    }

    public void focusGained(FocusEvent e) {
        // do nothing
    }

    /**
     * Only date fields trigger validation; other focus changes are ignored.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() instanceof DateField) {
            validateDates();
        }
    }

    /**
     * Only the action date is checked, and a field that is not yet created counts as valid; the
     * error counter lets only the first invalid field take focus.
     */
    private boolean validateDates() {
        DateField field;

        int errors = 0;
        if (actionDateField != null && !actionDateField.isValidDate()) {
            field = actionDateField;
            focusError(field, errors);
            errors++;
        }
        if (errors == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves focus to the error label only for the first error found.
     */
    private void focusError(DateField field, int errors) {
        if (errors == 0) {
            field.requestFocusOnErrorLabel();
        }
    }

    /**
     * Runs on the event thread every PROGRESS_INTERVAL ms until the download ends, fails or is
     * cancelled.
     */
    private class DownloadUpdateHandler implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            try {

                // Polls while below 100 percent and not cancelled; once the state passes PRE_COUNT
                // the download panel is swapped in once and then refreshed every tick.
                if (display.getPercentage() < 100
                        && !displayDownloadManager.getProgress()
                                .isCanceled()) {
                    displayDownloadManager.getProgress().updateDisplayObject(
                            display);

                    if (displayDownloadManager.getProgress().getState()
                            .ordinal() > NoticeWebServiceProgress.State.PRE_COUNT
                            .ordinal()) {
                        if (screenMode != Mode.DOWNLOAD) {
                            screenMode = Mode.DOWNLOAD;
                            displayProgressBar();
                        }
                        refreshProgressDisplay();
                    }
                } else {
                    // The finishing path stops polling and disables cancel before any profile or
                    // result handling.
                    timer.stop();
                    downloadCancel.setEnabled(false);
                    // Counts are refreshed only if notices were retrieved; if the progress profile
                    // is not the current one, the application switches to it and saves the
                    // username when ticked.
                    if (displayDownloadManager.getProgress()
                            .getCurrentRetrieved() > 0) {
                        if (displayDownloadManager.getProgress()
                                .getProfileId() != ProfileManager.getInstance()
                                .getCurrentProfileId()) {
                            Count.getInstance(
                                    displayDownloadManager.getProgress()
                                            .getProfileId()).refreshCountCache();
                            getParent().setApplicationProfileContext(
                                    displayDownloadManager.getProgress()
                                            .getProfileId());
                            if (saveUsername.isSelected()) {
                                GovernmentGatewayLogin
                                        .saveCurrentUsername(userNameField
                                                .getText().trim().toUpperCase());
                            }
                        } else {
                            Count.getInstance(
                                    ProfileManager.getInstance()
                                            .getCurrentProfileId())
                                    .refreshCountCache();
                            getParent().refreshProfileContext(true);
                        }
                    }
                    // A full download marks the profile successful; a database failure is rethrown
                    // as NoticeResponseProcessException, which the catch below reports.
                    if (display.getPercentage() >= 100) {
                        try {
                            ProfileManager.getInstance()
                                    .setCurrentProfileDownloadSuccess();
                        } catch (SQLException e1) {
                            // set the error type
                            NoticeResponseProcessException exception = new NoticeResponseProcessException(
                                    e1);
                            throw exception;
                        }
                    }
                    // A cancelled run shows the cancelled text and goes through endCurrentProcess,
                    // which picks FIELD or DOWNLOAD_END from the mode; a completed run goes
                    // straight to DOWNLOAD_END with Continue.
                    if (displayDownloadManager.getProgress().isCanceled()) {
                        refreshProgressDisplayForCancelled();
                        endCurrentProcess(false);
                    } else {
                        screenMode = Mode.DOWNLOAD_END;
                        downloadToDownloadEnd(false);
                    }
                }
            } catch (WebServiceException exception) {
                // Failures from the progress object stop polling and report the error; the worker
                // is not cancelled because it has already finished.
                refreshProgressDisplay();
                timer.stop();
                displayLogErrorFromGateway(exception);
                endCurrentProcess(false);
            } catch (NoticeResponseProcessException exception) {
                refreshProgressDisplay();
                timer.stop();
                displayLogErrorFromGateway(exception);
                endCurrentProcess(false);
            }
        }

    }

    /**
     * Caps the username length, using a separate cap while the text begins with CONFIG so a config
     * block can fit.
     */
    public class GGLoginIDDocument extends PlainDocument {

        /**
         * Current cap; maxGatewayIDLength keeps the normal value so it can be restored when the
         * prefix goes.
         */
        private int maxLength;
        private int configLength;
        private int maxGatewayIDLength;
        private boolean isConfigEnabled = false;

        /**
         * Document that restricts the number of chars allowed in the gateway
         * user ID field.
         * 
         * @param maxLength
         *            the maximum number of chars that can be entered.
         * @param confLength
         *            the maximum number of chars while the text starts with
         *            the config prefix.
         */
        public GGLoginIDDocument(int maxLength, int confLength) {
            this.maxLength = maxLength;
            this.maxGatewayIDLength = maxLength;
            this.configLength = confLength;
        }

        /**
         * Sets the cap that insertString checks; insertString itself switches it whenever the
         * CONFIG prefix appears or disappears.
         */
        public void setMaxLength(int maxLength) {
            this.maxLength = maxLength;
        }
        
        /**
         * intercept the insertion of strings into the document to check that it
         * doesn't breach the max length of the document
         * 
         * @param offset
         *            the insertion point
         * @param str
         *            the string being inserted
         * @param attr
         *            the attributes to be applied to the text
         * @throws javax.swing.text.BadLocationException
         *             if something goes wrong during the insertion
         */
        public void insertString(int offset, String str, AttributeSet attr)
                throws BadLocationException {
 
            //get the current text
            String curText = super.getText(0,super.getLength());
            // Tests the text before this insertion and is case-sensitive, so the cap changes only
            // once an uppercase "CONFIG" is already present; pasting a whole config name into an
            // empty field is checked against the normal cap.
            if(curText.startsWith("CONFIG")){
                if(!this.isConfigEnabled){
                    isConfigEnabled=true;
                    //switch to the config length
                    this.setMaxLength(configLength);
                }
            }else{
                if(this.isConfigEnabled){
                    this.isConfigEnabled=false;
                    //config prefix removed, restore the normal length
                    this.setMaxLength(maxGatewayIDLength);
                }
            }
            // An insertion that would go over the cap is dropped whole rather than cut short, e.g.
            // 10 characters with a cap of 12 reject a 3-character paste.
            if (getLength() + str.length() > maxLength) {
                return;
            }
            super.insertString(offset, str, attr);
        }
    }

    /**
     * Background login; it wraps any failure so done can report it on the event thread.
     */
    private class LoginAction extends
            SwingWorker<BackgroundReturn<Void>, Void> {

        @Override
        protected BackgroundReturn<Void> doInBackground() throws Exception {
            // Catching here returns the error as a value instead of letting get throw
            // ExecutionException, although done still guards get.
            try {
                displayDownloadManager.login();
            } catch (Exception e) {
                return new BackgroundReturn<Void>(e);
            }
            return new BackgroundReturn<Void>();
        }

        @Override
        protected void done() {
            // A cancelled worker does nothing, since the Cancel handler has already reset the
            // screen through endCurrentProcess.
            if (!isCancelled()) {
                try {
                    // get does not block here because done runs only after doInBackground has
                    // returned.
                    if (get().containsThrowable()) {
                        displayLogErrorFromGateway(get().getThrowable());
                        endCurrentProcess(false);
                    } else {
                        // A successful login moves on to polling the download.
                        startDownload();
                    }
                } catch (Exception e) {
                    displayLogErrorFromGateway(e);
                    endCurrentProcess(false);
                }
            }
        }
    }

    /**
     * FIELD is the editable form, LOGIN a running login worker, DOWNLOAD a visible progress panel,
     * and DOWNLOAD_END a finished or cancelled run waiting for Continue or Back to login.
     */
    public enum Mode {
        FIELD, LOGIN, DOWNLOAD, DOWNLOAD_END
    };
}
