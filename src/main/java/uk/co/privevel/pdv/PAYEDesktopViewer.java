/*
 * Starts the desktop viewer: it shows a splash screen, logs the runtime environment and installs a
 * default handler for uncaught exceptions, then does the rest of start-up on the Swing event
 * thread. There, checkInitStatus creates the per-user config folder and a default properties file
 * when either is absent, and recopies the bundled flat files when any of them is missing. It then
 * hands off to databaseChecks, which creates tables on a fresh database and compares the stored
 * format version with the application's own. Only when those checks return true are the screens
 * built, registered on one base screen under Screen keys, and shown. Init exceptions are logged
 * and reported in a dialog, while database failures open a startup error screen instead.
 */
package uk.co.privevel.pdv;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.pdv.controller.Mode;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.db.upgrade.Upgrader;
import uk.co.privevel.pdv.model.ApplicationInfo;
import uk.co.privevel.pdv.model.PopulateDatabase;
import uk.co.privevel.pdv.ui.components.SplashScreen;
import uk.co.privevel.pdv.ui.screens.ApplicationSettings;
import uk.co.privevel.pdv.ui.screens.BackupAndRestore;
import uk.co.privevel.pdv.ui.screens.ConfirmExit;
import uk.co.privevel.pdv.ui.screens.Contact;
import uk.co.privevel.pdv.ui.screens.EmployerListUI;
import uk.co.privevel.pdv.ui.screens.GovernmentGatewayAccess;
import uk.co.privevel.pdv.ui.screens.ImportExport;
import uk.co.privevel.pdv.ui.screens.Login;
import uk.co.privevel.pdv.ui.screens.NoticeDetail;
import uk.co.privevel.pdv.ui.screens.NoticeSummary;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.pdv.ui.screens.ProfileSwitch;
import uk.co.privevel.pdv.ui.screens.Results;
import uk.co.privevel.pdv.ui.screens.SearchNotices;
import uk.co.privevel.pdv.ui.screens.StartupErrorScreen;
import uk.co.privevel.pdv.ui.screens.WelcomeScreen;
import uk.co.privevel.pdv.util.ConfigUtil;

/**
 * Holds only static members; main is the entry point, and checkInitStatus, databaseChecks,
 * copyFlatFiles and writeDefaultPropertyFile run once, during start-up, beneath it.
 */
public class PAYEDesktopViewer {
	/**
	 * Keys under which main registers sub-screens on the base screen; NOOP and HELP get no screen
	 * registered in main.
	 */
	public enum Screen {
	    GGA, 
	    PROFILE, 
	    NOTICE_SUMMARY, 
	    LOGIN, 
	    SETTINGS, 
	    EMPLOYER_LIST, 
	    SEARCH_NOTICES, 
	    RESULTS, 
	    NOTICE_DETAIL, 
	    CONFIRM_EXIT, 
	    IMPORT_EXPORT, 
	    IMPORT_EXPORT_ASSISTANT, 
	    WELCOME, 
	    BACKUP_RESTORE,
	    CONTACT,
	    NOOP,
	    HELP;
	    
	    /**
	     * <p>Gives a list of all enums of a type other than the ones given</p>
	     * <p>For example, the list Screen.disableListAllBut(Screen.LOGIN, Screen.NOTICE_DETAIL) will give a list of all screens but the two given</p>
	     * @param allowedEnums	the screens to leave out of the list
	     * @return			Returns a list of all enums other than the ones allowed
	     */
	    public static List<Screen> disableListAllBut(Screen ... allowedEnums) {
	    	// A new mutable list is built on each call, so callers may change it without affecting
	    	// values() or other callers.
	    	List<Screen> responseList = new ArrayList<Screen>();
	    	Collections.addAll(responseList, values());
	    	List<Screen> screensToRemove = Arrays.asList(allowedEnums);
	    	// removeAll drops every matching entry, so naming a constant twice is harmless; with
	    	// no arguments all 17 constants come back in declaration order, and the Javadoc
	    	// example of LOGIN and NOTICE_DETAIL leaves 15.
	    	responseList.removeAll(screensToRemove);
	    	return responseList;
	    }
	}
	
	// Nasty hack: sets the log4j configuration file property before the static logger below is created
	private static boolean nastyHack() {
    	// Static fields initialise in textual order, so this runs through logOK before the logger
    	// field below is created; the path is relative to the working directory.
    	System.setProperty("log4j.configurationFile", "src/config/log4j2.xml");
    	return true;
    }
	
	// Static value to trigger nastyHack()
	public static boolean logOK = nastyHack();
	
    /**
     * Must stay below logOK; declared above it, the logger would be created before the
     * configuration property is set.
     */
    private static Logger logger = Logger.getLogger(PAYEDesktopViewer.class);

    public static void main(final String[] args) {
    	
        // Created and shown on the main thread so it appears while the event-thread start-up runs;
        // it is hidden only after the screens are built.
        final SplashScreen splashScreen = new SplashScreen();
        System.setProperty("log4j1.compatibility", "true");
        splashScreen.showSplash();

        logger.info("PAYEDesktopViewer Version : 2.6.0.0 2022-10-14 5589 starting....");
        logger.info("Developed for Example Revenue Office by Alpha Software 2008-2012 and Beta Software 2013-2022");
        logger.info("Java Version " + System.getProperty("java.version"));
        logger.info("Operating System " + System.getProperty("os.name") + " " + System.getProperty("os.version"));
        logger.info("Classpath " + System.getProperty("java.class.path"));

        // Installed before invokeLater, so unchecked exceptions from the start-up runnable, which
        // the catches below do not cover, reach this handler.
        Thread.setDefaultUncaughtExceptionHandler(new PDVUncaughtExceptionHandler());

        // Create all the screens up front and register them with the base screen
        SwingUtilities.invokeLater(new Runnable() {
            // Runs on the event dispatch thread, so every Swing component below is constructed
            // there.
            public void run() {
            	try {
            		// False means databaseChecks has already shown a startup error screen, so no
            		// main window is built.
            		final boolean initOK = checkInitStatus();
            		
            		if(initOK) {
            			logger.info("Application Mode " + Mode.getApplicationMode());
            		
	                    PAYEBaseScreen baseScreen = new PAYEBaseScreen();
	                    ApplicationSettings settingScreens = new ApplicationSettings();
	                    Login loginScreen = new Login();
	                    GovernmentGatewayAccess gga = new GovernmentGatewayAccess();
	                    ImportExport importExport = new ImportExport();
	                    NoticeSummary noticeSummary = new NoticeSummary();
	                    EmployerListUI employerList = new EmployerListUI();
	                    SearchNotices searchNotices = new SearchNotices();
	                    NoticeDetail noticeDetail = new NoticeDetail();
	                    ProfileSwitch profile = new ProfileSwitch();
	                    Results results = new Results();
	                    ConfirmExit confirmExit = new ConfirmExit();
	                    WelcomeScreen welcomeScreen = new WelcomeScreen();
	                    Contact contactScreen = new Contact();
	                    BackupAndRestore backupAndRestoreScreen = new BackupAndRestore();
	
	                    baseScreen.addScreen(Screen.WELCOME, welcomeScreen);
	                    baseScreen.addScreen(Screen.SETTINGS, settingScreens);
	                    baseScreen.addScreen(Screen.LOGIN, loginScreen);
	                    baseScreen.addScreen(Screen.GGA, gga);
	                    baseScreen.addScreen(Screen.IMPORT_EXPORT, importExport);
	                    // One ImportExport instance is registered under two keys, so both keys
	                    // show the same component and share its state.
	                    baseScreen.addScreen(Screen.IMPORT_EXPORT_ASSISTANT, importExport);
	                    baseScreen.addScreen(Screen.PROFILE, profile);
	                    baseScreen.addScreen(Screen.NOTICE_SUMMARY, noticeSummary);
	                    baseScreen.addScreen(Screen.EMPLOYER_LIST, employerList);
	                    baseScreen.addScreen(Screen.SEARCH_NOTICES, searchNotices);
	                    baseScreen.addScreen(Screen.RESULTS, results);
	                    baseScreen.addScreen(Screen.NOTICE_DETAIL, noticeDetail);
	                    baseScreen.addScreen(Screen.CONTACT, contactScreen);
	                    baseScreen.addScreen(Screen.BACKUP_RESTORE, backupAndRestoreScreen);
	
	                    baseScreen.addScreen(Screen.CONFIRM_EXIT, confirmExit);
	
	                    // Set the start screen
	                    String key = ConfigOption.get(ConfigurationLoader.ConfigType.USER_CONFIGURATION, UserConfigOptions.User.key);
	                    // The saved key counts only if its trimmed length exceeds one: an absent
	                    // key, "" or "a" leads to the start screen, while "ab" opens the login
	                    // screen.
	                    if ((key != null) && (key.trim().length() > 1)) {
	                        baseScreen.displaySubScreen(Screen.LOGIN, null);
	                    } else {
	                        baseScreen.displayStartScreen(false);
	                    }
	                    splashScreen.hideSplash();
	
	                    // Shown only after a sub-screen has been chosen and the splash hidden.
	                    baseScreen.setVisible(true);
            		}
                } catch (final MalformedURLException ex) {
                    // Only the three checked exceptions declared by checkInitStatus are caught
                    // here; each is logged and shown in a modal error dialog with no parent
                    // window.
                    logger.error("checkInitStatus() failed", ex);
                    JOptionPane.showMessageDialog(null,
                            "PAYE Desktop Viewer initialisation failed. MalformedURLException. " + ex.getMessage(),
                            "Initialisation Error", JOptionPane.ERROR_MESSAGE);
                } catch (final IOException ex) {
                    logger.error("checkInitStatus() failed", ex);
                    JOptionPane.showMessageDialog(null,
                            "PAYE Desktop Viewer initialisation failed. IOException. " + ex.getMessage(),
                            "Initialisation Error", JOptionPane.ERROR_MESSAGE);
                } catch (final URISyntaxException ex) {
                	logger.error("checkInitStatus() failed", ex);
                    JOptionPane.showMessageDialog(null,
                            "PAYE Desktop Viewer initialisation failed. URISyntaxException. " + ex.getMessage(),
                            "Initialisation Error", JOptionPane.ERROR_MESSAGE);
                }
            }

        });
    }

    /**
     * Checks for existence of the user config folder and files and creates them if they don't exist
     * 
     * @return true if the database checks passed
     * @throws URISyntaxException 
     */
    private static boolean checkInitStatus() throws MalformedURLException, IOException, URISyntaxException {
        // Create config folder if need be
        File configFolder = ConfigUtil.getConfigFolder();
        // If mkdirs returns false, no default file is written and start-up carries on to the
        // flat-file step.
        if (!configFolder.exists()) {
            if(configFolder.mkdirs()) {
                // Populate config files first time
                writeDefaultPropertyFile();
            }
        }
        // Just in case the folder has been created but not the default file
        else {
            // Covers a folder left without its properties file; an existing file is never
            // rewritten, so user settings survive restarts.
            File configFile = new File(ConfigUtil.getConfigFolderPath() + "userconfig.properties");
            if (!configFile.exists()) {
                writeDefaultPropertyFile();
            }
        }
        
        // Copy flat files
        File flatFileFolder = new File(ConfigUtil.getConfigFolderPath() + "flatfile");
        if (flatFileFolder.exists()) {
            boolean recopy = false;
            // A single missing file is enough: copyFlatFiles then rewrites all nine, overwriting
            // copies that already exist.
            for (int ffc = 0; ffc < flatFileResources.length; ffc++) {
                File toCheck = new File(ConfigUtil.getConfigFolderPath() + "flatfile" + File.separator
                        + flatFileResources[ffc]);
                if (!toCheck.exists()) {
                    recopy = true;
                    break;
                }
            }
            if (recopy) {
                copyFlatFiles();
            }
        } else {
            // A newly created folder always receives the full set of flat files.
            if(flatFileFolder.mkdirs()) {
                // copy flat files
                copyFlatFiles();
            }
        }
        
        // Has Database been initialised.
        return databaseChecks(); 
    }

    /**
     * Do the database checks
     */
    private static boolean databaseChecks() throws IOException {
        // Declared outside the try so the finally block can close whatever connection was
        // obtained.
        Connection connection = null;
        try {
            // Check to see whether database exists
            Database database = Database.instance();
            connection = database.getConnection();
            String employerQuery = "SELECT employer_ref.EmployerReference,employer_ref.EmployerName FROM employer_ref";
            // Any SQLException from getting the connection or preparing this probe query is taken
            // to mean the database has not been set up yet.
            Database.prepareStatement(employerQuery, null, connection);
        } catch (SQLException sqle) {
            // After the tables are created the current format version is stored, so the version
            // check below finds a match and runs no upgrade; if creation fails, an error screen is
            // shown and false is returned, with the finally block still closing the connection.
            logger.info("Database was not initialised");
            try {
                // Populate database
                PopulateDatabase.createTables();

                // Set application data version
                ApplicationInfo.set("DATABASE_FORMAT_VERSION", Database.formatVersion.toString(), connection);
                logger.info("Database format version set to " + Database.formatVersion);
            } catch (SQLException e) {
                logger.error("Problems populating database", e);
                new StartupErrorScreen(
                        2000,
                        "Database engine failed to initialize. This is likely due to another instance of PDV running.",
                        e);
                return false;
            }
        } finally {
            Database.closeConnection(connection);
        }

        // A second connection is opened because the first one was closed in the finally block
        // above.
        try {
            // Read the stored database format version
            Database database = Database.instance();
            connection = database.getConnection();
            String databaseVersionString = ApplicationInfo.getValue("DATABASE_FORMAT_VERSION", connection);
            Float databaseVersion = null;
            if (databaseVersionString!=null) {
                databaseVersion = new Float(databaseVersionString);
            }
            // Versions are compared with a 0.00001 tolerance to absorb float rounding: with the
            // application at 1.2, a stored 1.2 passes, a stored 1.1 or no stored value upgrades,
            // and a stored 1.3 is rejected.
            logger.info("Database format version is " + databaseVersion + ". Application running with database format version " + Database.formatVersion + ".");

            // Identify whether we need to update database format version
            if (databaseVersion == null || databaseVersion < Database.formatVersion - 0.00001) {
                // Upgrade database format version
                Upgrader.upgradeFrom(databaseVersion);
            } else if (databaseVersion > Database.formatVersion + 0.00001) {
                // A database newer than the application is refused; the catch below turns this
                // into an error screen and returns false.
                throw new SQLException("database version is " + databaseVersion + " cannot use version " + Database.formatVersion);
            }

        } catch (SQLException e) {
            logger.error("Problems with database version", e);
            new StartupErrorScreen(2000, "Database engine failed to initialize. This is likely due to version conflict.",
                    e);
            return false;
        } finally {
            Database.closeConnection(connection);
        }
        // Reached only when both blocks finish without an SQLException.
        return true;
    }

    /**
     * These names serve both as resource names to copy and as the files checkInitStatus checks
     * for, so adding a name here makes it both checked and copied.
     */
    private static String[] flatFileResources = new String[] { "AR.txt", "NOT.txt", "P6.txt", "P9.txt", "SL1.txt", "SL2.txt", "RTI.txt", "PGL1.txt", "PGL2.txt" };
    /**
     * The platform line separator, so copied files take the host's line endings whatever endings
     * the resources use.
     */
    private static final String EOL = System.getProperty("line.separator");

    private static void copyFlatFiles() throws FileNotFoundException, MalformedURLException, IOException, URISyntaxException {
        String ffPath;
        // Resource path depends on whether PDV.jar is on the classpath
        if (System.getProperty("java.class.path").indexOf("PDV.jar") > -1) {
            ffPath = "/src/config/flatfile/";
        } else {
            ffPath = "/config/flatfile/";
        }
        for (int ffc = 0; ffc < flatFileResources.length; ffc++) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(PAYEDesktopViewer.class
                    .getResourceAsStream(ffPath + flatFileResources[ffc])));
            // FileOutputStream truncates an existing file, and both the reader and the writer use
            // the platform default charset.
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(ConfigUtil
                    .getConfigFolderPath()
                    + "flatfile" + File.separator + flatFileResources[ffc])));
            String line;
            // readLine strips line terminators and EOL is written after every line, including the
            // last, so each copied file ends with a separator.
            while ((line = reader.readLine()) != null) {
                writer.write(line);
                writer.write(EOL);
            }
            reader.close();
            writer.flush();
            writer.close();
        }
    }

    /**
     * Writes the default user properties file into the config folder
     * 
     * @throws IOException
     * @throws URISyntaxException 
     */
    private static void writeDefaultPropertyFile() throws IOException, URISyntaxException {
        Properties initUserConfig = new Properties();
        // These five keys make up the whole default user configuration, stored as string values.
        initUserConfig.put("User.high_contrast", "false");
        initUserConfig.put("User.language_preference", "en");
        initUserConfig.put("User.defaultFont", "true");
        initUserConfig.put("User.font_size", "12");
        initUserConfig.put("User.initState", "true");
        // FileWriter replaces any existing file; this method is only called when that file or its
        // folder was absent.
        FileWriter propertyFileWriter = new FileWriter(ConfigUtil.getConfigFolderPath() + "userconfig.properties");
        // Properties.store writes the given comment, a timestamp comment and escaped key=value
        // lines, in no fixed key order.
        initUserConfig.store(propertyFileWriter, "Default Properties");
        propertyFileWriter.flush();
        propertyFileWriter.close();
    }
}
