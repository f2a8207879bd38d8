/*
 * Builds the welcome screen and rebuilds its content to match how far the user has got. The
 * content depends on the parent's state: settings not yet viewed, no notices in the profile yet,
 * or data present. renderPanel is the entry point. The first call builds the fixed frame through
 * createUserInterface, which ends by calling updateUserInterface; later calls only run
 * updateUserInterface, which swaps in a fresh mode-specific panel. Buttons and the checkbox share
 * one listener, actionPerformed, which turns each action command into a sub-screen request to the
 * parent or into a write of the welcome_screen_off user option.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.config.ApplicationMode;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.components.EmbeddedLinkLabel;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVHyperlinkListener;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;

/**
 * Welcome {@link AbstractPAYEScreen}
 */
@SuppressWarnings("serial")
public class WelcomeScreen extends AbstractPAYEScreen implements ActionListener {

    // Actions
    private static final String DISPLAY_WELCOME = "DISPLAY_WELCOME";
    /**
     * Action command strings: each button sets one and actionPerformed matches them with equals,
     * so every value must stay distinct.
     */
    private static final String SETTINGS = "SETTINGS";
    private static final String GG = "GG";
    private static final String IMPORT = "IMPORT";
    private static final String SUMMARY = "SUMMARY";
    private static final String EMPLOYER_LIST = "EMPLOYER_LIST";

    /**
     * Outermost panel handed back by renderPanel; while it is null the UI has not been built, and
     * renderPanel uses that to choose between creating and updating.
     */
    protected JPanel parentPanel;
    protected PDVDecoratedPanel decoratedPanel;

    /**
     * Holder for the mode-dependent content; a new one is made on every updateUserInterface and
     * the previous one is first removed from mainPanel.
     */
    protected JPanel welcomePanel;

    // logger
    private static Logger logger = Logger.getLogger(ImportExport.class);

    /**
     * Screen title label, also the target of setInitialFocus.
     */
    protected PDVLabel welcomeScreenLabel;

    /**
     * WELCOME TEXT
     */
    protected JEditorPane welcomeIntroText;

    /**
     * FIRST-TIME INFO TEXT
     */
    private JTextArea firstTimeText;

    /**
     * SETTINGS BUTTON
     */
    private PDVButton settingsButton;

    /**
     * GET DATA PANEL (MIG)
     */
    private JPanel getDataPanel;

    /**
     * GOVERNMENT GATEWAY
     */
    private PDVButton governmentGatewayButton;

    /**
     * IMPORT
     */
    private PDVButton importButton;

    /**
     * LABELS
     */
    private JLabel governmentGatewayLabel;
    private JLabel importLabel;

    /**
     * EMPLOYER TEXT AREAS
     */
    private JTextArea employerText;

    /**
     * NOTICE SUMMARY BUTTON
     */
    private PDVButton noticeSummaryButton;

    /**
     * AGENT TEXT AREAS
     */
    private JTextArea agentText;

    /**
     * EMPLOYER LIST BUTTON
     */
    private PDVButton employerListButton;

    /**
     * WELCOME CHECKBOX
     */
    private JCheckBox welcomeCheckBox;

    /**
     * These panels are recreated inside the mode branch that uses them, so they hold whatever the
     * most recent update built.
     */
    private JPanel controlPanel;
    private JPanel ggPanel;
    private JPanel importPanel;
    private JPanel buttonPanel;

    private JPanel mainPanel;

    /**
     * Small version line placed at the bottom of the decorated panel.
     */
    private EmbeddedLinkLabel versionInfo;
    private PDVHelpButton generalHelpButton;

    @Override
    public void actionPerformed(ActionEvent e) {
        // Stays null for the DISPLAY_WELCOME command, which sends control to the config branch
        // below instead of navigating.
        PAYEDesktopViewer.Screen screen = null;
        if (e.getActionCommand().equals(GG)) {
            screen = PAYEDesktopViewer.Screen.GGA;
        }
        if (e.getActionCommand().equals(IMPORT)) {
            screen = PAYEDesktopViewer.Screen.IMPORT_EXPORT;
        }
        if (e.getActionCommand().equals(SUMMARY)) {
            screen = PAYEDesktopViewer.Screen.NOTICE_SUMMARY;
        }
        if (e.getActionCommand().equals(EMPLOYER_LIST)) {
            screen = PAYEDesktopViewer.Screen.EMPLOYER_LIST;
        }
        // Marking settings as viewed before navigating means the next getScreenMode call moves
        // past APPLICATION_SETTINGS.
        if (e.getActionCommand().equals(SETTINGS)) {
            // Set viewed settings to true on parent
            getParent().setViewedApplicationSettings();
            screen = PAYEDesktopViewer.Screen.SETTINGS;
        }

        if (screen != null) {
            // The screen data names WELCOME as the screen the sub-screen was opened from.
            PAYEScreenData screenData = new PAYEScreenData(PAYEDesktopViewer.Screen.WELCOME);
            getParent().displaySubScreen(screen, screenData);
        } else if (e.getActionCommand().equals(DISPLAY_WELCOME)) {
            // Update user config
            ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                    UserConfigOptions.User.welcome_screen_off,
                    (new Boolean(!welcomeCheckBox.isSelected()).toString()));
            // Update file
            try {
                // The value set above is the inverse of the checkbox: ticked, meaning show on
                // start, stores welcome_screen_off as "false"; save then writes the user
                // configuration out.
                ConfigOption.save(ConfigurationLoader.ConfigType.USER_CONFIGURATION);
            } catch (ConfigSaveException e1) {
                // a failed save is ignored
            }
        }
    }

    @Override
    public List<PAYEDesktopViewer.Screen> disableMenuOptions() {
        // Only APPLICATION_SETTINGS restricts the menu, leaving WELCOME, SETTINGS and CONFIRM_EXIT
        // enabled so a first-time user is steered to settings; the other modes return null and
        // supply no list.
        switch(getScreenMode()) {
        case APPLICATION_SETTINGS:
            return PAYEDesktopViewer.Screen.disableListAllBut(PAYEDesktopViewer.Screen.WELCOME,
                    PAYEDesktopViewer.Screen.SETTINGS,
                    PAYEDesktopViewer.Screen.CONFIRM_EXIT);
        case DOWNLOAD_IMPORT:
        case DATA_OVERVIEW:
        default:
            return null;
        }
    }

    /**
     * Returning null signals that the screen has no message panel.
     */
    @Override
    public JPanel messagePanel() {
        // No message panel for this screen
        return null;
    }

    @Override
    public JPanel renderPanel() {
        // The first render builds everything; later renders reuse the existing frame and only
        // refresh the mode content.
        if (parentPanel == null) {
            return createUserInterface();
        }

        // The screen already has a UI
        updateUserInterface();
        return parentPanel;
    }

    /**
     * Creates the entire User Interface for the screen, including the general help button and the
     * version information. The content that depends on the current {@link Mode} is added by
     * {@link #updateUserInterface()}.
     *
     * @return The 'Welcome' {@link JPanel}
     */
    private JPanel createUserInterface() {
        // Builds the parts that never change with mode; updateUserInterface later fills mainPanel
        // below the intro text.
        parentPanel = LayoutUtil.screenParentPanel();
        welcomeScreenLabel = UIUtil.makeTitleLabel("welcome.toptitle");

        // Decorated panel that carries the screen title, the general help button, mainPanel and
        // the version line.
        decoratedPanel = new PDVDecoratedPanel(4);
        decoratedPanel.setBackground(ColourScheme.backgroundColour);
        decoratedPanel.setTitle("welcome.title");

        generalHelpButton = new PDVHelpButton("help.welcome.screen.general");
        decoratedPanel.setGeneralHelpButton(generalHelpButton);

        // Main panel
        mainPanel = new JPanel();
        mainPanel.setBackground(ColourScheme.backgroundColour);
        // fillx lets the intro text and the welcome panel stretch to the full width.
        mainPanel.setLayout(new MigLayout("fillx, insets 0 0 0 0"));

        // Welcome description
        welcomeIntroText = new JEditorPane();
        // Set the content type to "html"
        welcomeIntroText.setContentType("text/html");
        // HTML content type plus shared CSS lets resource strings carry markup and links, which
        // the hyperlink listener handles on behalf of the WELCOME screen.
        UIUtil.setCSS(welcomeIntroText);
        welcomeIntroText.setEditable(false);
        welcomeIntroText.addHyperlinkListener(new PDVHyperlinkListener(PAYEDesktopViewer.Screen.WELCOME, welcomeIntroText));
        // Read-only but focusable, so keyboard and assistive users can reach the text.
        UIUtil.focusableTextComponent(welcomeIntroText);

        // Versioning Info
        versionInfo = new EmbeddedLinkLabel();
        Font defaultFont = versionInfo.getFont();
        // Shrinks the default font to 90 percent, with the int cast truncating: a 12-point font
        // gives 10.8 and becomes 10.
        versionInfo.setFont(new Font (defaultFont.getFamily(), Font.PLAIN, (int)(defaultFont.getSize()*0.9)));

        // The version text is passed as the argument for the welcome.versionlabel resource, and
        // setRenderText then renders the result.
        AccessibilityUtil.getAccessibleComponent(versionInfo, "welcome.versionlabel", "2.6.0.0 2022-10-14 5589");
        versionInfo.setRenderText();
        UIUtil.focusableTextComponent(versionInfo);
        

        // wrap ends the row, so the welcome panel added later by updateUserInterface goes on the
        // next row below the intro text.
        mainPanel.add(welcomeIntroText,
                "aligny top, alignx left, gapright 5, gapleft 5, gaptop 0, gapbottom 0, growx,wrap");
        decoratedPanel.add(mainPanel, "grow, wrap");
        // The version line is added after mainPanel, so it sits at the bottom, centred.
        decoratedPanel.add(versionInfo, "alignx center, aligny bottom");

        LayoutUtil.addHeaderLabelToParent(parentPanel, welcomeScreenLabel);
        LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);

        // Creation finishes with the mode content, so the first render already shows the right
        // options.
        updateUserInterface();
        return parentPanel;
    }

    /**
     * The three states the screen can present, chosen by getScreenMode.
     */
    public static enum Mode {
        APPLICATION_SETTINGS,
        DOWNLOAD_IMPORT,
        DATA_OVERVIEW
    }

    /**
     * Works out what the screen should offer: the settings screen if it has not been viewed yet,
     * otherwise the download/import options if the profile has no notices, otherwise an overview
     * of the data.
     */
    public Mode getScreenMode() {
        // Order matters: the settings check wins even when notices exist, and data overview is
        // reached only when both parent flags are true.
        if(!getParent().isViewedApplicationSettings()) {
            return Mode.APPLICATION_SETTINGS;
        }
        else if (!getParent().isProfileContainsNotices()) {
            return Mode.DOWNLOAD_IMPORT;
        }

        return Mode.DATA_OVERVIEW;
    }

    /**
     * Updates the User Interface depending on application context. {@link Mode}
     */
    private void updateUserInterface() {

        // Without removing the old panel, each render would stack another copy below the intro
        // text.
        if (welcomePanel != null) {
            // Remove it
            mainPanel.remove(welcomePanel);
        }
        // Default intro text with the contact number as its argument; each mode branch below
        // replaces it with its own text.
        welcomeIntroText.setText(Resources.getString("welcome.introtext.text",
                Resources.getString("general.contactnumber")));

        welcomePanel = new JPanel();
        welcomePanel.setBackground(ColourScheme.backgroundColour);
        welcomePanel.setLayout(new MigLayout("fillx, insets 0 5 0 5"));

        // Add the welcome panel below the intro text
        mainPanel.add(welcomePanel, "aligny top, alignx left, growx, growy, wrap");

        // getScreenMode is evaluated again here, so a change in the parent's flags since the last
        // render changes the content.
        switch(getScreenMode()) {
        case APPLICATION_SETTINGS:
            // first time in here?
            welcomeIntroText.setText(Resources.getString("welcome.introtextfirst.text",
                    Resources.getString("general.contactnumber")));

            // Explanatory text for first use, styled like a label but focusable.
            firstTimeText = new JTextArea();
            UIUtil.makeLabelStyle(firstTimeText);
            AccessibilityUtil.getAccessibleComponent(firstTimeText, "welcome.firsttime");
            UIUtil.focusableTextComponent(firstTimeText);

            // Sends the SETTINGS command, which also marks the settings as viewed on the parent.
            settingsButton = new PDVButton();
            settingsButton.addActionListener(this);
            settingsButton.setActionCommand(SETTINGS);
            AccessibilityUtil.getAccessibleComponent(settingsButton, "welcome.settingsbutton");

            // The text area is wrapped by getWellBehavedTextArea before it is added, so it is laid
            // out in that wrapper rather than on its own.
            welcomePanel.add(UIUtil.getWellBehavedTextArea(firstTimeText), "growx, wrap");
            welcomePanel.add(settingsButton, "gaptop 5, align center, wrap");
            break;
        case DOWNLOAD_IMPORT:
            welcomeIntroText.setText(Resources.getString("welcome.getdatatext.text",
                    Resources.getString("general.contactnumber")));

            // Two side-by-side choices for getting data: the GG option and file import, each a
            // button with a caption below it.
            getDataPanel = new JPanel();
            getDataPanel.setBackground(ColourScheme.backgroundColour);
            getDataPanel.setLayout(new MigLayout("insets 0 0 0 0,fillx"));

            ggPanel = new JPanel();
            ggPanel.setLayout(new MigLayout("insets 0 0 0 0,fillx"));
            ggPanel.setBackground(ColourScheme.backgroundColour);

            importPanel = new JPanel();
            importPanel.setLayout(new MigLayout("insets 0 0 0 0,fillx"));
            importPanel.setBackground(ColourScheme.backgroundColour);

            governmentGatewayButton = new PDVButton();
            governmentGatewayButton.addActionListener(this);
            governmentGatewayButton.setActionCommand(GG);
            AccessibilityUtil.getAccessibleComponent(governmentGatewayButton, "welcome.ggbutton");

            governmentGatewayLabel = new JLabel();
            AccessibilityUtil.getAccessibleComponent(governmentGatewayLabel, "welcome.gglabel");
            // Ties the caption to its button for accessibility; the same is done for the import
            // pair below.
            AccessibilityUtil.setLabelFor(governmentGatewayLabel, governmentGatewayButton);

            importButton = new PDVButton();
            importButton.addActionListener(this);
            importButton.setActionCommand(IMPORT);
            AccessibilityUtil.getAccessibleComponent(importButton, "welcome.importbutton");

            importLabel = new JLabel();
            AccessibilityUtil.getAccessibleComponent(importLabel, "welcome.importlabel");
            AccessibilityUtil.setLabelFor(importLabel, importButton);

            ggPanel.add(governmentGatewayButton, "align center, wrap");
            ggPanel.add(governmentGatewayLabel, "align center");

            importPanel.add(importButton, "align center, wrap");
            importPanel.add(importLabel, "align center");

            buttonPanel = new JPanel();
            buttonPanel.setBackground(ColourScheme.backgroundColour);
            buttonPanel.setLayout(new MigLayout("insets 0 0 0 0,fillx"));

            // Each choice gets half the width, so both stay centred in their own half.
            buttonPanel.add(ggPanel, "w 50%, alignx center");
            buttonPanel.add(importPanel, "w 50%,  alignx center");
            getDataPanel.add(buttonPanel, "growx");

            welcomePanel.add(getDataPanel, "growx, align center center, wrap");
            break;
        case DATA_OVERVIEW:
            // The checkbox shows the inverse of welcome_screen_off: an option of true leaves it
            // unticked.
            welcomeCheckBox = new JCheckBox();
            // Get Option from config
            boolean welcomeOff = ConfigOption
                    .getBoolean(ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                            UserConfigOptions.User.welcome_screen_off);
            welcomeCheckBox.setSelected(!welcomeOff);
            welcomeCheckBox.addActionListener(this);
            // Clicking the checkbox sends DISPLAY_WELCOME, which writes the new state back to the
            // user configuration straight away.
            welcomeCheckBox.setActionCommand(DISPLAY_WELCOME);
            welcomeCheckBox.setBackground(ColourScheme.backgroundColour);
            AccessibilityUtil.getAccessibleComponent(welcomeCheckBox,
                    "welcome.onstartcheckbox");

            controlPanel = new JPanel();
            controlPanel.setBackground(ColourScheme.backgroundColour);
            controlPanel.setLayout(new MigLayout("fillx"));

            // Uses the fully qualified controller Mode because the nested Mode enum of this class
            // shadows the simple name; any mode other than EMPLOYER gets the agent layout.
            if (uk.co.privevel.pdv.controller.Mode.getApplicationMode() == ApplicationMode.EMPLOYER) {
                // Employer
                employerText = new JTextArea();
                UIUtil.makeLabelStyle(employerText);
                // Reads only the first employer detail of the current profile; get(0) throws
                // IndexOutOfBoundsException if that list is empty.
                AgentEmployer.EmployerDetail employerDetail = AgentEmployer.getInstance(
                        ProfileManager.getInstance().getCurrentProfileId()).getEmployerDetailList()
                        .get(0);
                // Fills the employer resource with four values in order: name, reference, total
                // notices and unactioned notices.
                AccessibilityUtil
                        .getAccessibleComponent(
                                employerText,
                                "welcome.employer",
                                new String[] { employerDetail.getEmployerName(),
                                        employerDetail.getEmployerReference(),
                                        new Long(employerDetail.getTotalNoticeCount()).toString(),
                                        new Long(employerDetail.getUnactionedNoticeCount())
                                                .toString() });
                UIUtil.focusableTextComponent(employerText);

                noticeSummaryButton = new PDVButton();
                noticeSummaryButton.addActionListener(this);
                noticeSummaryButton.setActionCommand(SUMMARY);
                AccessibilityUtil.getAccessibleComponent(noticeSummaryButton,
                        "welcome.summarybutton");
                // The summary button sits above the checkbox in the control panel, with the
                // employer text placed above the control panel.
                controlPanel.add(noticeSummaryButton, "alignx center, aligny top,wrap");
                controlPanel.add(welcomeCheckBox, "alignx center, aligny top");
                welcomePanel.add(UIUtil.getWellBehavedTextArea(employerText),
                        "growx, align center, wrap");
            } else {
                // Agent
                agentText = new JTextArea();
                UIUtil.makeLabelStyle(agentText);
                // Fills the agent resource with three counts for the current profile: employers,
                // total notices and unactioned notices.
                AccessibilityUtil.getAccessibleComponent(agentText, "welcome.agent",
                        new String[] {
                                new Long(AgentEmployer.getInstance(
                                        ProfileManager.getInstance().getCurrentProfileId())
                                        .getTotalEmployers()).toString(),
                                new Long(Count.getInstance(
                                        ProfileManager.getInstance().getCurrentProfileId())
                                        .getTotalCountOfNotices()).toString(),
                                new Long(
                                        Count.getInstance(
                                                ProfileManager.getInstance().getCurrentProfileId())
                                                .getTotalCountOfUnActionedNotices()).toString() });
                UIUtil.focusableTextComponent(agentText);

                employerListButton = new PDVButton();
                employerListButton.addActionListener(this);
                employerListButton.setActionCommand(EMPLOYER_LIST);
                AccessibilityUtil.getAccessibleComponent(employerListButton,
                        "welcome.employerlistbutton");
                // Same arrangement as the employer branch, with the employer list button in place
                // of the summary button.
                controlPanel.add(employerListButton, "alignx center, aligny top, wrap");
                controlPanel.add(welcomeCheckBox, "alignx center,aligny top");
                welcomePanel.add(UIUtil.getWellBehavedTextArea(agentText),
                        "growx, align center,wrap");
            }
            welcomePanel.add(controlPanel, "align center, wrap");
            break;
        }
        // Components were removed and added above, so the parent panel is revalidated and
        // repainted later on the event dispatch thread to lay out the new content.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                parentPanel.invalidate();
                parentPanel.validate();
                parentPanel.repaint();
            }
        });
    }

    @Override
    public String uniqueScreenId() {
        // Fixed identifier for this screen.
        return "WEL01";
    }

    @Override
    public void menuClicked(ActionEvent ae) {
        // Nothing
    }

    @Override
    public void setInitialFocus() {
        // Puts focus on the title so keyboard and screen reader users start at the top of the
        // screen.
        welcomeScreenLabel.requestFocus();
    }
}
