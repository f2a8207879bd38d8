/*
 * Builds the single application window: a title bar on top, a menu column with an overview panel
 * on the west, and a render area that shows the panel of one registered screen at a time. Screens
 * are registered by key through addScreen and switched by displaySubScreen, which closes the
 * outgoing screen, hands data and this frame to the incoming one, swaps its panel in and refreshes
 * menu state. Menu clicks are turned into screen keys, then forwarded to the screen now showing.
 * The frame also holds the employer reference context, keeps the employer reference mode in step
 * with it, and shuts the database down before exiting.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.KeyStroke;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.config.ApplicationMode;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;
import uk.co.privevel.pdv.config.EmployerReferenceMode;
import uk.co.privevel.pdv.config.UserConfigOptions.User;
import uk.co.privevel.pdv.controller.Mode;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.AgentEmployer.EmployerDetail;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.HMRCTitleBar;
import uk.co.privevel.pdv.ui.components.PDVMenuControl;
import uk.co.privevel.pdv.ui.components.PDVMenuControlListener;
import uk.co.privevel.pdv.ui.components.PDVOverview;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.ResourceNotFoundException;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.ColourUtil;
import uk.co.privevel.util.FontUtil;

/**
 * Main application frame that hosts the menu and renders the registered screens
 */
@SuppressWarnings("serial")
public class PAYEBaseScreen extends JFrame implements WindowListener, PDVMenuControlListener {

    public static final String FRAME_ICON_IMAGE = "pdv32x32.gif";
    private static Logger logger = Logger.getLogger(PAYEBaseScreen.class);
    /**
     * Registered screens by key, filled by addScreen and read on every switch and on window close;
     * displaySubScreen expects its key to be registered here first.
     */
    private HashMap<Screen, PAYEScreen> screenMap = new HashMap<Screen, PAYEScreen>();

    protected JPanel topContentPane;
    protected JViewport mainViewport;
    protected JPanel mainPanel;

    protected JPanel topPanel;
    protected JPanel menuSelectionPanel;
    protected JPanel renderPanel;
    protected JPanel toBeRendered;
    protected JPanel messagePanel;
    private HMRCTitleBar titleBar;
    private PDVMenuControl menuControl;
    private PDVOverview pdvOverview;

    public PDVMenuControl getMenuControl() {
        return menuControl;
    }

    public PDVOverview getPDVOverview() {
        return pdvOverview;
    }

    /**
     * The panel now inside renderPanel, kept so it can be removed before the next one is added.
     */
    private JPanel currentRenderPanel = null;

    /**
     * The screen last passed to setScreen; it receives menu clicks after this frame has handled
     * them and is the target of the Alt+1 focus shortcut.
     */
    private PDVMenuControlListener menuListener = null;

    /**
     * Employer reference chosen explicitly; null means none was chosen, in which case the getter
     * may fall back to the first employer of the profile.
     */
    private String employerReferenceContext;

    /**
     * The screen that was current when CONFIRM_EXIT or IMPORT_EXPORT was opened; it is also closed
     * when the window is closing.
     */
    private Screen returnScreen;
    private Screen currentScreen;

    public PAYEBaseScreen() {

        // The frame registers itself with UIUtil and sets up fonts and colours before the menu and
        // overview components are built and handed this frame.
        UIUtil.setBaseScreen(this);
        FontUtil.setupDefaultFonts();
        ColourUtil.setupColor();
        this.setMinimumSize(new Dimension(1024, 738));
        this.addWindowListener(this);
        addInputActions();
        // Closing the window does nothing by itself; windowClosing decides, through closeProgram,
        // whether the program exits.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

        ImageIcon frameIcon = Resources.getImage(FRAME_ICON_IMAGE);
        // A missing frame icon aborts construction with ResourceNotFoundException.
        if (frameIcon == null) {
            throw new ResourceNotFoundException(FRAME_ICON_IMAGE + " could not be loaded via Resouces");
        }
        setIconImage(frameIcon.getImage());
        setTitle(Resources.getString("pdv.title"));

        topContentPane = (JPanel) this.getRootPane().getContentPane();

        mainPanel = new JPanel();
        mainPanel.setBackground(ColourScheme.backgroundColour);

        topPanel = new JPanel();
        titleBar = new HMRCTitleBar();

        menuSelectionPanel = new JPanel();
        menuSelectionPanel.setBackground(ColourScheme.backgroundColour);
        menuSelectionPanel.setLayout(new MigLayout("fillx"));
        menuControl = new PDVMenuControl(this);
        menuControl.addMenuControlListener(this);
        pdvOverview = new PDVOverview(this);

        renderPanel = new JPanel();
        renderPanel.setBackground(ColourScheme.backgroundColour);

        mainPanel.setLayout(new MigLayout("fill"));
        topPanel.setLayout(new MigLayout("fill,insets 0 0 0 0"));
        renderPanel.setLayout(new MigLayout("fill, insets 0 0 0 30"));
        // MigLayout docking: topPanel goes north, the menu column west, and renderPanel west after
        // it, growing horizontally into the remaining space.
        topContentPane.add(mainPanel, null, -1);
        mainPanel.add(topPanel, "north");
        mainPanel.add(menuSelectionPanel, "west");

        mainPanel.add(renderPanel, "west, growx");
        topPanel.add(titleBar, "growx");
        menuSelectionPanel.add(menuControl, "north, gaptop 26, gapright 4");
        menuSelectionPanel.add(pdvOverview, "south, gaptop 16, gapright 4");
        pack();
    }

    /**
     * A null panel is ignored and the current one stays shown; otherwise the old panel is removed,
     * the new one added with grow, and the layout recomputed and repainted.
     */
    private void setRenderPanel(JPanel panelToAdd) {

        if (panelToAdd == null) {
            return;
        }

        if (currentRenderPanel != null) {
            renderPanel.remove(currentRenderPanel);
        }

        this.currentRenderPanel = panelToAdd;
        renderPanel.add(panelToAdd, "grow");

        // Without revalidating, the swapped-in panel would not be laid out until a later layout
        // pass.
        renderPanel.invalidate();
        renderPanel.validate();
        mainPanel.validate();

        this.repaint();
    }

    public void addScreen(Screen screenRef, PAYEScreen screen) {
        screenMap.put(screenRef, screen);
    }

    private void setScreen(PAYEScreen screen) {

        // The menu listener moves to the new screen before its panel is swapped in, so later menu
        // clicks go to the screen being shown.
        this.menuListener = screen;

        if (currentRenderPanel != null) {
            renderPanel.remove(currentRenderPanel);
        }

        setRenderPanel(screen.renderPanel());

        setScreenTitle(screen.uniqueScreenId());

        refreshMenuItems(screen);
    }

    public void setScreenTitle(String uniqueScreenId) {
        setTitle(Resources.getString("pdv.title") + " " + uniqueScreenId);
    }

    /**
     * Menu enablement is recomputed from the profile's assistant flag and notice count, the
     * screen's own disabled list, agent mode, multi-profile state and initial import mode.
     */
    public void refreshMenuItems(PAYEScreen screen) {

        menuControl.setAssistantModeMenuItems(isAssistantMode());
        menuControl.setNoDataInProfileModeMenuItems(isProfileContainsNotices());
        menuControl.disableMenuOptions(screen.disableMenuOptions());
        menuControl.setModeMenuItems(Mode.getApplicationMode() == ApplicationMode.AGENT,
                ProfileManager.getInstance().isMultiProfile(), isInitialImportMode());
    }

    /**
     * True only when assistant mode is off and the profile has no notices; for example a new
     * profile with zero notices and assistant off gives true.
     */
    public boolean isInitialImportMode() {
        return (!isAssistantMode() && !isProfileContainsNotices());
    }

    public PDVMenuControl getPDVMenuControl() {
        return menuControl;
    }

    @Override
    public void windowActivated(WindowEvent e) {
    }

    @Override
    public void windowClosed(WindowEvent e) {
    }

    @Override
    public void windowClosing(WindowEvent e) {
        // Both the current screen and the return screen get onClose before the exit prompt, and
        // this happens even if the user then answers no.
        if (currentScreen != null && screenMap.get(currentScreen) != null) {
            screenMap.get(currentScreen).onClose();
        }
        if (returnScreen != null && screenMap.get(returnScreen) != null) {
            screenMap.get(returnScreen).onClose();
        }
        closeProgram(false);
    }

    public void closeProgram(boolean confirmed) {
        // Passing true skips the dialog; otherwise the program exits only when showOptionMessage
        // returns true.
        if (confirmed == true || Messages.showOptionMessage(DialogCode.EXIT_OPTION, Screen.NOOP, this,
                "application.exit", JOptionPane.YES_NO_OPTION, JOptionPane.NO_OPTION, new String[] {}) == true) {
            logger.info("User closed PDV");
            try {
                // A database shutdown failure is only logged; System.exit(0) still runs.
                Database.instance().shutDown();
            } catch (SQLException e1) {
                logger.error("error closing database");
            }
            System.exit(0);
        }
    }

    @Override
    public void windowDeactivated(WindowEvent e) {
    }

    @Override
    public void windowDeiconified(WindowEvent e) {
    }

    @Override
    public void windowIconified(WindowEvent e) {
    }

    @Override
    public void windowOpened(final WindowEvent e) {
    }

    @Override
    public void menuClicked(ActionEvent ae) {
        // The action command must be the name of a Screen constant, else valueOf throws
        // IllegalArgumentException; the switch happens before forwarding, so the forwarded
        // listener is the newly displayed screen.
        Screen screenRef = PAYEDesktopViewer.Screen.valueOf(ae.getActionCommand());
        displaySubScreen(screenRef, null);
        if (menuListener != null) {
            menuListener.menuClicked(ae);
        }
    }

    public Screen getReturnScreen() {
        return returnScreen;
    }

    public void displaySubScreen(Screen screenRef, PAYEScreenData data) {
        
        // Re-selecting the current screen is a no-op unless it is PROFILE, IMPORT_EXPORT or
        // SETTINGS, or the data asks for refresh; for example with NOTICE_SUMMARY current, null
        // data returns here while data with isRefresh true reloads it.
        if (screenRef.equals(currentScreen)) {
            // return for same screen except in certain circumstances
            if (!screenRef.equals(Screen.PROFILE) && !screenRef.equals(Screen.IMPORT_EXPORT) &&
                    !screenRef.equals(Screen.SETTINGS) && (data == null || (data != null && !data.isRefresh()))) {
                return;
            }
        }
        if (screenRef.equals(Screen.CONFIRM_EXIT) || screenRef.equals(Screen.IMPORT_EXPORT)) {
            // remember the screen these were opened from
            returnScreen = currentScreen;
        }
        if (currentScreen != null && getPAYEScreen(currentScreen) != null) {
            // The outgoing screen is closed before the incoming one receives its data.
            getPAYEScreen(currentScreen).onClose();
        }

        currentScreen = screenRef;
        PAYEScreen screen = getPAYEScreen(screenRef);

        // Order here: data and parent are set, the panel is swapped in, then focus is requested
        // and the menu highlights the new screen.
        screen.setDataForScreen(data);
        screen.setParent(this);
        setScreen(screen);
        screen.setInitialFocus();
        menuControl.setSelectedScreen(this.currentScreen);
    }

    public PAYEScreen getPAYEScreen(Screen screenReference) {
        PAYEScreen screen = screenMap.get(screenReference);
        return screen;
    }

    private void addInputActions() {

        JComponent rootPane = this.getRootPane();

        // Alt+1 anywhere in the window sends focus back to the current screen's initial component;
        // before any screen is shown it does nothing.
        rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_1,
                KeyEvent.ALT_MASK), "initialFocus");
        rootPane.getActionMap().put("initialFocus", new AbstractAction("initialFocus") {
            public void actionPerformed(ActionEvent evt) {

                if (menuListener != null && menuListener instanceof PAYEScreen) {
                    ((PAYEScreen) menuListener).setInitialFocus();
                }
            }
        });
    }

    /**
     * Provide the current employer reference context. Only available in employer mode or in agent mode with a single
     * employer reference, otherwise null. When no context is set the first employer of the current profile is used.
     * 
     * @return the employer reference context or null
     */
    public String getEmployerReferenceContext() {

        if (Mode.getApplicationMode() == ApplicationMode.EMPLOYER
                || (Mode.getApplicationMode() == ApplicationMode.AGENT && Mode.getEmployerReferenceMode() == EmployerReferenceMode.SINGLE)) {

            if (employerReferenceContext == null) {
                /* Fall back to the first employer of the current profile */
                List<EmployerDetail> employerList = AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerDetailList();
                if (employerList != null && employerList.size() > 0) {
                    return employerList.get(0).getEmployerReference();
                }
            }

            return employerReferenceContext;
        }
        return null;
    }

    public void setEmployerReferenceContext(String employerReferenceContext) {
        logger.debug("Set employerReference context " + employerReferenceContext);
        // A null context in agent mode switches the reference mode to MULTI; any non-null value,
        // or any call outside agent mode, sets SINGLE, which the getter then relies on.
        this.employerReferenceContext = employerReferenceContext;

        /* Ensure the correct mode is set */
        if (employerReferenceContext == null && Mode.getApplicationMode() == ApplicationMode.AGENT) {
            Mode.setEmployerReferenceMode(EmployerReferenceMode.MULTI);
        } else {
            Mode.setEmployerReferenceMode(EmployerReferenceMode.SINGLE);
        }
        setMenuContext();
    }

    private void setMenuContext() {

        String employerContext = getEmployerReferenceContext();

        // The overview gets the multi-profile flag, the application mode or null when unset, the
        // employer's name or reference for the context or null, and the assistant flag.
        pdvOverview.setContextAndFilter(ProfileManager.getInstance().isMultiProfile(),
                Mode.isApplicationModeSet() ? Mode.getApplicationMode() : null, employerContext != null ? AgentEmployer
                        .getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerNameOrRef(employerContext) : null, isAssistantMode());

    }

    public void refreshProfileContext(boolean resetContext) {
        if (resetContext) {
            // The setter already refreshes the overview, so with resetContext true the overview is
            // updated twice.
            setEmployerReferenceContext(null);
        }
        setMenuContext();
    }

    /*
     * Set the profile in use and ensures that related parameters are set if required
     */
    public void setApplicationProfileContext(long profileId) {

        // The profile is switched first so the context reset and overview refresh read the new
        // profile.
        ProfileManager.getInstance().setProfileId(profileId);
        refreshProfileContext(true);
    }

    public boolean isAssistantMode() {
        return ProfileManager.getInstance().getCurrentProfile().isAssistantMode();
    }

    public boolean isViewedApplicationSettings() {
        // True once the option holds any value, which setViewedApplicationSettings stores.
        return ConfigOption.get(ConfigType.USER_CONFIGURATION, User.application_settings_displayed) != null;
    }

    public boolean isProfileContainsNotices() {
        // True when the current profile's notice count is above zero.
        if (Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices() > 0) {
            return true;
        }
        return false;
    }

    /*
     * Display the welcome screen or continue to appropriate screen based upon user selections and data relating to
     * selection
     */
    public void displayStartScreen(boolean pastProfile) {

        // For example, with a single profile, the welcome screen turned off, notices present and
        // agent mode, this ends at EMPLOYER_LIST; in employer mode it ends at NOTICE_SUMMARY, and
        // with no notices at GGA.
        if (ProfileManager.getInstance().isMultiProfile() && pastProfile == false) {
            displaySubScreen(PAYEDesktopViewer.Screen.PROFILE, null);
        } else {
            refreshProfileContext(true);
            if (!ConfigOption.getBoolean(ConfigType.USER_CONFIGURATION, User.welcome_screen_off)) {
                displaySubScreen(Screen.WELCOME, null);
            } else {
                if (!isProfileContainsNotices()) {
                    displaySubScreen(PAYEDesktopViewer.Screen.GGA, null);
                } else {
                    if (Mode.getApplicationMode() == ApplicationMode.EMPLOYER) {
                        displaySubScreen(PAYEDesktopViewer.Screen.NOTICE_SUMMARY, null);
                    } else {
                        displaySubScreen(PAYEDesktopViewer.Screen.EMPLOYER_LIST, null);
                    }
                }
            }
        }
    }

    /*
     * Clears the employer context and displays the employer list for the user to choose a new context.
     */
    public void clearContextRequestFromMenu() {
        refreshProfileContext(true);
        displaySubScreen(Screen.EMPLOYER_LIST, null);
    }

    public void setContextRequestFromMenu() {
        // Unlike clearContextRequestFromMenu, the current employer context is kept while the list
        // is shown.
        displaySubScreen(Screen.EMPLOYER_LIST, null);
    }

    public String getScreenMenuKey(Screen screen) {
        return menuControl.getResourceKeyForScreen(screen);
    }

    public void setViewedApplicationSettings() {
        // The flag is stored as the string "true"; a ConfigSaveException is ignored, so the caller
        // gets no signal when saving fails.
        ConfigOption.set(ConfigType.USER_CONFIGURATION, User.application_settings_displayed, Boolean.toString(true));
        try {
            ConfigOption.save(ConfigType.USER_CONFIGURATION);
        } catch (ConfigSaveException e) {
        }
    }
}
