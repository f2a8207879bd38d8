/*
 * A settings screen that keeps two views in one parent panel. The main view holds the
 * accessibility, application password, printing and proxy sections, and the colour view holds
 * colour and font-size choices. renderPanel builds every component once, then on later calls
 * empties the parent panel and refills it through updateUserInterface, where the colourSelect flag
 * picks the view. Colour and font edits act on working ColourKey copies held in colourKeyHash and
 * are previewed live. They reach ColourScheme and Settings only through applyColours.
 * saveSettingsFromUserInterface validates the password pair, may offer a proxy test, then writes
 * the ProxyConfig, PrintingConfig and Settings data that the main view loads on each visit.
 */
package uk.co.privevel.pdv.ui.screens;

import com.ibm.wac.AccessibleUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.config.ApplicationConfigOptions;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.PrintingConfig;
import uk.co.privevel.pdv.config.ProxyConfig;
import uk.co.privevel.pdv.controller.Settings;
import uk.co.privevel.pdv.dps.webservice.ServiceProxy;
import uk.co.privevel.pdv.dps.webservice.WebServiceException;
import uk.co.privevel.pdv.dps.webservice.WebserviceConfigOptions;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.DialogCancelledException;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.DashBorder;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.HostnameDocument;
import uk.co.privevel.pdv.ui.components.IntegerDocument;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.ui.components.PDVPasswordField;
import uk.co.privevel.pdv.util.ConfigUtil;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.util.FontUtil;
import uk.co.privevel.util.Util;

/**
 * Screen for editing the application settings: accessibility, password, printing and proxy options
 */
public class ApplicationSettings extends AbstractPAYEScreen implements ActionListener, ChangeListener {

    /**
     * Action command strings. Those set on the proxy checkboxes, the detect button, the font radio
     * buttons, the font combo and the continue button are the ones compared in actionPerformed to
     * tell event sources apart.
     */
    private static final String WARN_TOO_MANY_NOTICES = "WARN_TOO_MANY_NOTICES";
    private static final String ONE_NOTICE_PER_PAGE = "ONE_NOTICE_PER_PAGE";
    private static final String PAGE_BREAK_FOR_NEW_NAME = "PAGE_BREAK_FOR_NEW_NAME";
    private static final String SORT_BY_EMPLOYEE_NAME = "SORT_BY_EMPLOYEE_NAME";
    private static final String USE_PROXY = "USE_PROXY";
    private static final String USE_AUTHENTICATION = "USE_AUTHENTICATION";
    private static final String REMEMBER_PASSWORD = "REMEMBER_PASSWORD";
    private static final String DETECT_PROXY = "DETECT_PROXY";
    /**
     * Command of the font size combo. actionPerformed groups it with FONT_CUSTOM and FONT_DEFAULT,
     * and all three refresh the preview.
     */
    private static final String FONT_CHANGE = "RESTART_INFO_FONT";
    private static final String RESTART_INFO_COLOUR = "RESTART_INFO_COLOUR";
    private static final String CONTINUE = "CONTINUE";
    private static final String FONT_DEFAULT = "FONT_DEFAULT";
    private static final String FONT_CUSTOM = "FONT_CUSTOM";


    protected PDVButton applicationPasswordSetButton;
    protected PDVButton applicationPasswordClearButton;
    protected PDVButton backButton;
    protected PDVButton skipButton;
    /**
     * Root panel returned by renderPanel. It stays null until the first render, and renderPanel
     * uses that null to decide between building and refreshing.
     */
    protected JPanel parentPanel;
    protected JPanel applicationPassword;
    protected JPanel governmentGatewaySettings;
    protected PDVLabel applicationSettingsTitleLabel;
    protected JPanel appSettingsPanel;
    protected JPanel accessibilityOptionsPanel;
    protected JRadioButton applicationFontDefaultRadioButton;
    protected JComboBox fontSizeSelector;
    protected FocusLabel fontLabel;
    protected JPanel fontSizeCustomOptionPanel;
    protected JRadioButton customFontSizeRadioButton;
    protected JPanel passwordPanel;
    protected FocusLabel passwordLabel;
    protected PDVPasswordField passwordField;
    protected FocusLabel confirmPasswordLabel;
    protected JPasswordField confirmPasswordField;
    protected FocusLabel messageLabel;


    protected PDVDecoratedPanel userPreferencesDecoratedPanel;
    protected PDVDecoratedPanel passwordPreferencesDecoratedPanel;
    protected ButtonGroup fontSizeButtonGroup;
    protected JTextArea accessibilityBusinessText;
    protected JTextArea passwordBusinessText;
    protected PDVHelpButton passwordHelpButton;
    protected JPanel scrollablePanel;
    protected JScrollPane scrollPane;
    protected Settings settings;
    /**
     * Settings snapshot taken once in createUserInterface. Font and password edits are written
     * here and only reach storage when Settings.set is called with it.
     */
    protected Settings.SettingsData settingsData;
    private PDVDecoratedPanel proxySettingsDecoratedPanel;
    private JPanel proxySettings;
    private JCheckBox useProxy;
    private FocusLabel proxyAddressLabel;
    private JTextField proxyAddress;
    private FocusLabel proxyPortLabel;
    private JTextField proxyPort;
    private PDVButton detectProxyButton;

    private JCheckBox useAuthentication;
    private FocusLabel proxyUsernameLabel;
    private JTextField proxyUsername;
    private FocusLabel proxyPasswordLabel;
    private JPasswordField proxyPassword;
    private JCheckBox rememberPassword;

    private JTextArea proxyBusinessText;
    private JPanel proxySettingsInternalPanel;

    private JPanel printingSettings;
    private JCheckBox sortByEmployeeName;
    private PDVDecoratedPanel printingSettingsDecoratedPanel;
    private JCheckBox pageBreakForNewName;
    private JCheckBox oneNoticePerPage;
    private JCheckBox warnTooManyNotices;
    private FocusLabel numberForWarningLabel;
    private JTextField numberForWarning;
    private JPanel generalSettings;
    private JPanel passwordPanelInternal;
    private PDVButton continueButton;
    private JTextArea printingBusinessText;
    private PDVHelpButton generalHelpButton;
    private PDVHelpButton accessibilityHelpButton;
    private PDVHelpButton printingHelpButton;
    private PDVHelpButton proxyHelpButton;

    /**
     * When true, the next updateUserInterface shows the colour view. updateUserInterface sets it
     * back to false after showing that view, so any later refresh falls back to the main view.
     */
    private boolean colourSelect;
    private PDVDecoratedPanel colourSelectDecoratedPanel;
    private JPanel colourSelectMainPanel;
    private JPanel  colourSelectPreviewPanel;
    private PDVDecoratedPanel colourSelectDecoratedPreviewPanel;
    private PDVLabel previewHeaderLabel;
    private JPanel colourSelectorPanel;
    private JColorChooser colorChooser;
    private JPanel colourBlockPanel;
    /**
     * Working colours keyed by their Gui option, one entry per colour block. The preview, the
     * filters, reset and apply all read or write through this map.
     */
    private HashMap<ApplicationConfigOptions.Gui, ColourKey> colourKeyHash;
    private FocusLabel previewLabel;
    private FocusLabel previewText;
    private JPanel textPreviewPanel;
    private JPanel colourSelectDecoratedPreviewPanelMainPanel;
    private PDVButton colourPanelButton;
    private PDVButton colourPanelExitButton;
    private JPanel buttonPanel;
    private PDVButton colourApplyButton;
    private PDVButton colourResetButton;
    private PDVButton colourHighContrastButton;
    private PDVButton colourGrayScaleButton;
    private JPanel fontPanel;
    private JPanel buttonPanelHolder;
    /**
     * Points added to the base resize font for the preview. It is 0 when the default font radio
     * button is selected.
     */
    private float increaseFontBy;
    private JTextArea accessibilityScreenBusinessText;
    private FocusLabel colourBlockHeaderLabel;
    private PDVButton previewButton;
    /**
     * SET01 for the main view and SET02 for the colour view. It is set on each update, passed to
     * the parent as the screen title and returned by uniqueScreenId.
     */
    private String uniqueScreenId;

    private static Logger logger = Logger.getLogger(ApplicationSettings.class);
    /**
     * The colour block the chooser currently edits. It is null until setColourBlock first runs,
     * which happens at the end of buildcolourBlockPanel.
     */
    private ColourKey currentSelectedKey = null;

    /**
     * @return the panel of this screen
     */
    public JPanel renderPanel() {
        // The first call builds everything, and createUserInterface itself ends with an
        // updateUserInterface call. Later calls reuse the same components and only rebuild the
        // panel contents.
        if (parentPanel == null) {
            return createUserInterface();
        } else {
            updateUserInterface();
            return parentPanel;
        }
    }

    /**
     * builds the UI for this component
     */
    private void updateUserInterface() {

        // Records in the parent, the first time only, that the settings screen has been viewed.
        if (!getParent().isViewedApplicationSettings()) {
            getParent().setViewedApplicationSettings();
        }

        // The panel is emptied and refilled every time, so the same section panels can be swapped
        // in and out without being added twice.
        parentPanel.removeAll();
        //set the applciation title
        LayoutUtil.addHeaderLabelToParent(parentPanel, applicationSettingsTitleLabel);

        if (!colourSelect) {
            uniqueScreenId = "SET01";
            getParent().setScreenTitle(uniqueScreenId);
            AccessibilityUtil.getAccessibleComponent(applicationSettingsTitleLabel, "appsettings.title");

            // The set button's accessible wording switches between set and change, and the clear
            // button is enabled only while ConfigUtil reports a stored password.
            if (ConfigUtil.isPasswordSet()) {
                AccessibilityUtil.getAccessibleComponent(applicationPasswordSetButton, "appsettings.changepasswordbutton");
                passwordField.update();
                applicationPasswordClearButton.setEnabled(true);
            } else {
                AccessibilityUtil.getAccessibleComponent(applicationPasswordSetButton, "appsettings.setpasswordbutton");
                applicationPasswordClearButton.setEnabled(false);
            }

            setBlankLineBeforeTitle();

            parentPanel.add(userPreferencesDecoratedPanel, "growx,wrap");
            parentPanel.add(passwordPreferencesDecoratedPanel, "growx,wrap");
            parentPanel.add(printingSettingsDecoratedPanel, "growx,wrap");
            // The proxy section is left out of the layout in assistant mode.
            if (!getParent().isAssistantMode()) {
                parentPanel.add(proxySettingsDecoratedPanel, "growx,wrap");
            }
            // The continue button appears only when the screen was reached from the welcome
            // screen. Pressing it saves and opens the start screen.
            if ((getDataForScreen() != null) && (getDataForScreen().getSourceScreen() == PAYEDesktopViewer.Screen.WELCOME)) {
                parentPanel.add(continueButton, "aligny top, alignx center, wrap");
            }

            // The radio selection is restored from settingsData on each visit to the main view.
            // Default wins when its flag is set, custom is chosen when a size is stored, and
            // default is the fallback.
            if (settingsData.isDefaultFont()) {
                applicationFontDefaultRadioButton.setSelected(true);
            } else if (settingsData.getFontSize() != null) {
                customFontSizeRadioButton.setSelected(true);
            } else {
                applicationFontDefaultRadioButton.setSelected(true);
            }

            // Proxy widgets are reloaded from the ProxyConfig singleton, replacing any unsaved
            // edits. proxyDisplayControl runs only after loading, so field visibility matches the
            // loaded checkbox states.
            loadProxyValues();
            proxyDisplayControl(useProxy.isSelected(), useAuthentication.isSelected(), rememberPassword.isSelected());

            // Printing checkboxes and the warning count are likewise reloaded from PrintingConfig
            // on every visit to the main view.
            loadPrintingValues();
        } else {
            uniqueScreenId = "SET02";
            getParent().setScreenTitle(uniqueScreenId);
            AccessibilityUtil.getAccessibleComponent(applicationSettingsTitleLabel, "appsettings.SET02title");
            LayoutUtil.addDecoratedPanelToParent(parentPanel, colourSelectDecoratedPanel);

            // Working colours are reset to the live scheme before the colour view is shown, so
            // changes left unapplied on an earlier visit are dropped. The blocks and the preview
            // are then repainted from them.
            restoreCurrentColours();
            updateBlockPanelColours();
            fontColourPreview();
            // Cleared so that Back, the exit button or the next render shows the main view again.
            colourSelect = false;

        }

        // The layout refresh is queued on the event thread, so it runs after the current handler
        // has finished swapping the components.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                parentPanel.invalidate();
                parentPanel.validate();
                parentPanel.repaint();


            }
        });


    }

    /**
     * Switches to the colour view and moves focus to the title label, so keyboard and screen
     * reader users start at the top of the new content.
     */
    private void displayColourPanel() {
        colourSelect = true;
        updateUserInterface();
        applicationSettingsTitleLabel.requestFocus();
    }

    /**
     * colourSelect is already false once the colour view has been shown, so a plain refresh
     * returns to the main view.
     */
    private void removeColourPanel() {
        updateUserInterface();
    }

    /**
     * Builds the colour view once: the description, the block list beside a JColorChooser, the
     * font size options, the action buttons and a sample preview. It must run after settingsData
     * is loaded, because it reads the stored font size. It ends by building the blocks, which also
     * selects the background key.
     */
    private PDVDecoratedPanel buildColourSelectDecoratedPanel() {


        PDVDecoratedPanel colourSelectDecoratedPanel = new PDVDecoratedPanel();
        colourSelectDecoratedPanel.setTitle("appsettings.colourselecttitle");

        accessibilityScreenBusinessText = new JTextArea();
        UIUtil.makeLabelStyle(accessibilityScreenBusinessText);
        UIUtil.focusableTextComponent(accessibilityScreenBusinessText);
        accessibilityHelpButton = new PDVHelpButton("help.appsettings.accessibility.general");
        colourSelectDecoratedPanel.setGeneralHelpButton(accessibilityHelpButton);
        AccessibilityUtil.getAccessibleComponent(accessibilityScreenBusinessText, "appsettings.accessscreenbusinesstext");

        buttonPanel = new JPanel();
        buttonPanel.setBackground(ColourScheme.backgroundColour);
        buttonPanel.setLayout(new MigLayout(""));

        colourApplyButton = new PDVButton();
        colourApplyButton.addActionListener(this);
        AccessibilityUtil.getAccessibleComponent(colourApplyButton, "appsettings.colourapplybutton");

        colourResetButton = new PDVButton();
        colourResetButton.addActionListener(this);
        AccessibilityUtil.getAccessibleComponent(colourResetButton, "appsettings.colourresetbutton");

        colourHighContrastButton = new PDVButton();
        colourHighContrastButton.addActionListener(this);
        AccessibilityUtil.getAccessibleComponent(colourHighContrastButton, "appsettings.colourhcbutton");

        colourGrayScaleButton = new PDVButton();
        colourGrayScaleButton.addActionListener(this);
        AccessibilityUtil.getAccessibleComponent(colourGrayScaleButton, "appsettings.colourgsbutton");

        backButton = new PDVButton();
        backButton.addActionListener(this);
        AccessibilityUtil.getAccessibleComponent(backButton, "appsettings.backbutton");

        buttonPanel.add(colourApplyButton);
        buttonPanel.add(colourResetButton);
        buttonPanel.add(colourHighContrastButton);
        buttonPanel.add(colourGrayScaleButton);
        buttonPanel.add(backButton);

        colourSelectMainPanel = new JPanel();
        colourSelectMainPanel.setBackground(ColourScheme.backgroundColour);
        colourSelectMainPanel.setLayout(new MigLayout("insets 0 0 0 0, fillx"));

        colourPanelExitButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(colourPanelExitButton, "appsettings.colourpanelexitbutton");
        colourPanelExitButton.addActionListener(this);


        colourSelectorPanel = new JPanel();
        colourSelectorPanel.setBackground(ColourScheme.backgroundColour);
        colourSelectorPanel.setLayout(new MigLayout("insets 0 0 0 0, fillx"));

        colourBlockPanel = new JPanel();
        colourBlockPanel.setBackground(ColourScheme.backgroundColour);
        colourBlockPanel.setLayout(new MigLayout());

        colorChooser = new JColorChooser();
        colorChooser.setBackground(ColourScheme.backgroundColour);
        // An empty panel replaces the chooser's own sample area. The custom preview built below
        // shows the effect of the colours instead.
        colorChooser.setPreviewPanel(new JPanel());


       //color preview pane stuff
        colourSelectPreviewPanel = new JPanel();
        colourSelectPreviewPanel.setLayout(new MigLayout("fillx"));

        colourSelectDecoratedPreviewPanel = new PDVDecoratedPanel();
        previewHeaderLabel = UIUtil.makeTitleLabel("titletext");

        previewButton = new PDVButton();
        previewButton.setText("Button");

        previewLabel = new  FocusLabel();
        previewLabel.setText("Label: ");

        previewText = new  FocusLabel();
        previewText.setText("Text");
        previewText.setFont(previewText.getFont().deriveFont(Font.PLAIN));

        colourSelectDecoratedPreviewPanel.setTitle("subtitletext");

        textPreviewPanel = new JPanel();
        textPreviewPanel.setLayout(new MigLayout());

        textPreviewPanel.add(previewLabel);
        textPreviewPanel.add(previewText);

        // Holds the sample text and button side by side inside the decorated preview panel.
        // fontColourPreview recolours this panel with the rest.
        colourSelectDecoratedPreviewPanelMainPanel = new JPanel();
        colourSelectDecoratedPreviewPanelMainPanel.setLayout(new MigLayout("nogrid, fillx"));

        colourSelectDecoratedPreviewPanelMainPanel.add(textPreviewPanel, "alignx left, aligny top");
        colourSelectDecoratedPreviewPanelMainPanel.add(previewButton , "gapleft 10");
        colourSelectDecoratedPreviewPanel.add(colourSelectDecoratedPreviewPanelMainPanel, "spanx, growx");

        colourSelectPreviewPanel.add(previewHeaderLabel,"wrap");
        colourSelectPreviewPanel.add(colourSelectDecoratedPreviewPanel, "w 400");


        //font panel stuff
        fontLabel = new FocusLabel();
        fontLabel.setFont(fontLabel.getFont().deriveFont(Font.BOLD));

        applicationFontDefaultRadioButton = new JRadioButton();
        applicationFontDefaultRadioButton.setBackground(ColourScheme.backgroundColour);

        applicationFontDefaultRadioButton.setActionCommand(FONT_DEFAULT);
        applicationFontDefaultRadioButton.addActionListener(this);

        fontSizeButtonGroup = new ButtonGroup();
        // The combo items are the FontSize constants, shown through FontSize.toString as point
        // sizes. Item order matches FontSize.values(), which fontColourPreview and applyColours
        // rely on when mapping the selected index back.
        fontSizeSelector = new JComboBox<>(FontSize.values());
        fontSizeSelector.setBackground(ColourScheme.backgroundColour);
        fontSizeSelector.setSelectedItem(settingsData.getFontSize());
        fontSizeSelector.addActionListener(this);
        fontSizeSelector.setActionCommand(FONT_CHANGE);

        customFontSizeRadioButton = new JRadioButton();
        customFontSizeRadioButton.setBackground(ColourScheme.backgroundColour);
        customFontSizeRadioButton.addActionListener(this);
        customFontSizeRadioButton.setActionCommand(FONT_CUSTOM);
        AccessibilityUtil.getAccessibleComponent(customFontSizeRadioButton, "appsettings.custfont");
        AccessibilityUtil.getAccessibleComponent(fontLabel, "appsettings.fontlabel");
        AccessibilityUtil.getAccessibleComponent(applicationFontDefaultRadioButton, "appsettings.fontdefault");

        fontSizeButtonGroup.add(applicationFontDefaultRadioButton);
        fontSizeButtonGroup.add((customFontSizeRadioButton));

        // Initial radio choice: default when the flag says so, custom when a size was stored,
        // otherwise default.
        if (settingsData.isDefaultFont()) {
            applicationFontDefaultRadioButton.setSelected(true);
        } else if (settingsData.getFontSize() != null) {
            customFontSizeRadioButton.setSelected(true);
        } else {
            applicationFontDefaultRadioButton.setSelected(true);
        }

        // The change listeners are attached after the initial selection. From here on,
        // stateChanged enables the combo only while custom is selected.
        applicationFontDefaultRadioButton.addChangeListener(this);
        customFontSizeRadioButton.addChangeListener(this);


        fontSizeCustomOptionPanel = new JPanel();

        // The initial enabled state is set by hand, because the change listeners were not yet
        // attached when the selection above was made.
        fontSizeSelector.setEnabled(customFontSizeRadioButton.isSelected());
        fontSizeCustomOptionPanel.setBackground(ColourScheme.backgroundColour);
        fontSizeCustomOptionPanel.setLayout(new MigLayout());

        fontSizeCustomOptionPanel.add(customFontSizeRadioButton);
        fontSizeCustomOptionPanel.add(fontSizeSelector);

        fontPanel = new JPanel();
        fontPanel.setBackground(ColourScheme.backgroundColour);
        fontPanel.setLayout(new MigLayout("insets 0 5 0 0"));
        fontPanel.add(fontLabel, "alignx right");
        fontPanel.add(applicationFontDefaultRadioButton, "");
        fontPanel.add(fontSizeCustomOptionPanel, "alignx left, spanx, wrap");

        buttonPanelHolder = new JPanel();
        buttonPanelHolder.setBackground(ColourScheme.backgroundColour);
        buttonPanelHolder.setLayout(new MigLayout ("insets 0 0 0 0, fillx"));
        // The block list sits to the left of the chooser, and the font row spans beneath both.
        colourSelectorPanel.add(colourBlockPanel);
        colourSelectorPanel.add(colorChooser, "wrap");
        colourSelectorPanel.add(fontPanel, "spanx, wrap");
        buttonPanelHolder.add(buttonPanel,"alignx center");


        colourSelectMainPanel.add(UIUtil.getWellBehavedTextArea(accessibilityScreenBusinessText), "growx, gapright 2, wrap");
        colourSelectMainPanel.add(colourSelectorPanel, "wrap");
        colourSelectMainPanel.add(buttonPanelHolder, "spanx, growx, wrap");
        colourSelectMainPanel.add(colourSelectPreviewPanel, "w 500");
        colourSelectDecoratedPanel.add(colourSelectMainPanel, "growx");

        // The blocks are built last, because buildcolourBlockPanel needs colorChooser and
        // colourBlockPanel to exist: it registers on the chooser and fills the block panel.
        buildcolourBlockPanel();

        return colourSelectDecoratedPanel;
    }

    /**
     * Applies the pending font size and working colours to the sample widgets only; nothing is
     * stored. Example: with Large (add 4) and a 12-point base font, the button, label and text
     * become 16 points and the header 20 points.
     */
    private void fontColourPreview(){

        if (!applicationFontDefaultRadioButton.isSelected()) {
            // The selected index maps straight into FontSize.values(), because the combo was
            // filled from that array in the same order.
            FontSize fontSize = FontSize.values()[fontSizeSelector.getSelectedIndex()];
            increaseFontBy = fontSize.getAddToDefault();
        }else{
            increaseFontBy = 0;
        }

        Font font = FontUtil.defaultFontForResize;
        previewButton.setFont(previewButton.getFont().deriveFont(font.getSize() + increaseFontBy));
        previewLabel.setFont(previewLabel.getFont().deriveFont(font.getSize() + increaseFontBy));
        previewText.setFont(previewText.getFont().deriveFont(font.getSize()  + increaseFontBy));
        // The header is 4 points above the body text, added on top of the chosen increase.
        previewHeaderLabel.setFont(previewHeaderLabel.getFont().deriveFont(font.getSize() + 4 + increaseFontBy));

        colourSelectDecoratedPreviewPanel.setDecoratedHeaderBaseFont(font.deriveFont(font.getSize() + increaseFontBy));

        // Every colour is read from colourKeyHash, so buildcolourBlockPanel must have run first.
        // All keys read here are among those it inserts.
        colourSelectPreviewPanel.setBackground(ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.background)));
        previewHeaderLabel.setForeground(ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.foreground)));
        colourSelectDecoratedPreviewPanel.setColourScheme(ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.foreground)),
                ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.background)),
                ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.hmrccolourdark)),
                ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.hmrccolourlight)));

        colourSelectDecoratedPreviewPanelMainPanel .setBackground(ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.background)));
        textPreviewPanel.setBackground(ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.background)));

        previewLabel.setForeground(ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.foreground)));
        previewText.setForeground(ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.foreground)));

        previewButton.setColours(ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.background)),
                ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.foreground)),
                ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.hmrccolourdark)),
                ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.hmrccolourlight)),
                ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.pdvButtonSelected)),
                ColourKey.getColour(colourKeyHash.get(ApplicationConfigOptions.Gui.pdvButtonDisabled)));

    }


    /**
     * Copies the live scheme colour into each working key, discarding unapplied edits.
     */
    private void restoreCurrentColours() {
        for (ColourKey colourKey : colourKeyHash.values()) {
            ColourKey.setColour(colourKey, ColourScheme.getCurrentColour(ColourKey.getGui(colourKey)));
        }
    }

    /**
     * Creates one block per editable colour: a colour button plus a label inside a ColourPanel. It
     * also replaces colourKeyHash with the new keys. Each call registers another listener on the
     * chooser's selection model; it is called from buildColourSelectDecoratedPanel.
     */
    private void buildcolourBlockPanel() {
        if (colourKeyHash == null) {
            colourKeyHash = new HashMap<>();
        }

        // A single listener acts both as the chooser's change listener and as the action listener
        // of every block button, so selection and editing share currentSelectedKey.
        ColourChangeListener colourChangeListener = new ColourChangeListener();
        colorChooser.getSelectionModel().addChangeListener(colourChangeListener);

        List<ColourKey> defaultColourKeyList = new ArrayList<>();

        // Starting colours are the scheme's current static colours. List order is the order in
        // which the blocks are shown.
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.background, ColourScheme.backgroundColour));
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.foreground, ColourScheme.foregroundColour));
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.hmrccolourdark, ColourScheme.hmrcColourDark));
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.hmrccolourlight, ColourScheme.hmrcColourLight));
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.hmrctableheader, ColourScheme.hmrcTableHeader));
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.tableHighlightColour, ColourScheme.tableHighlightColour));
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.mouseovercolour, ColourScheme.mouseOverColour));
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.pdvButtonSelected, ColourScheme.pdvButtonSelected));
        defaultColourKeyList.add(new ColourKey(ApplicationConfigOptions.Gui.pdvButtonDisabled, ColourScheme.pdvButtonDisabled));


        colourBlockPanel.removeAll();

        colourBlockHeaderLabel = new  FocusLabel();
        AccessibilityUtil.getAccessibleComponent(colourBlockHeaderLabel, "appsettings.colourblockheaderlabel");

        colourBlockPanel.add(colourBlockHeaderLabel, "wrap");

        // A fresh map, so every entry points to the button and panel created in this call.
        colourKeyHash = new HashMap<>();

        boolean labelForSet = false;

        for (final ColourKey colourKey : defaultColourKeyList){
            final FocusLabel colourBlockLabel = new FocusLabel();
            final ColourPanel colourSelectItemPanel = new ColourPanel(colourKey, colourBlockLabel);
            colourSelectItemPanel.setLayout(new MigLayout("insets 5 5 5 5"));
            colourSelectItemPanel.setBackground(ColourScheme.backgroundColour);
            final PDVButton colourBlockButton = new PDVButton();

            // Only the first block button is named as the target of the header label.
            if (!labelForSet) {
                colourBlockHeaderLabel.setLabelFor(colourBlockButton);
                labelForSet = true;
            }

            colourBlockButton.setBorderSize(0);

            // The key keeps references to its button and panel, so chooser changes can recolour
            // the button and selection can restyle the panel's border.
            colourKey.colourKeyButton = colourBlockButton;
            colourKey.colourSelectItemPanel = colourSelectItemPanel;
            colourBlockLabel.setFont(FontUtil.getPlainLabelFont());
            colourBlockLabel.setText(ColourKey.getGui(colourKey).toString());
            colourBlockButton.setBackground(ColourKey.getColour(colourKey));
            colourBlockButton.addActionListener(colourChangeListener);
            // The action command is the Gui name, which ColourChangeListener.actionPerformed turns
            // back into the enum with valueOf.
            colourBlockButton.setActionCommand(ColourKey.getGui(colourKey).toString());
            // The button cannot take focus. Keyboard access goes through the label, whose key
            // listener clicks the button.
            colourBlockButton.setFocusable(false);




            colourSelectItemPanel.add(colourBlockButton, "h 20, w 20");
            colourSelectItemPanel.add(colourBlockLabel);
            colourBlockPanel.add(colourSelectItemPanel, "growx, wrap");


            colourKeyHash.put(ColourKey.getGui(colourKey), colourKey);

            AccessibilityUtil.getAccessibleComponent(colourBlockLabel, "colourKey." + ColourKey.getGui(colourKey).toString());

            // Clicks on the panel or the label are forwarded to the button, which shows a 150 ms
            // press before firing.
            MouseAdapter mouseAdapter = new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {

                    colourBlockButton.doClick(150);
                }

            };

            colourSelectItemPanel.addMouseListener(mouseAdapter);

            // Unselected blocks get a one-pixel border in the background colour, which does not
            // show against the panel.
            colourSelectItemPanel.setBorder(new LineBorder(ColourScheme.backgroundColour));
            colourBlockLabel.addMouseListener(mouseAdapter);

            final DashBorder dashBorder = new DashBorder();

            // Enter or Space on the focused label acts like a click on its block. Typed and
            // released keys are ignored.
            colourBlockLabel.addKeyListener(new KeyListener() {

                @Override
                public void keyPressed(KeyEvent e) {

                    int keyCode = e.getKeyCode();
                    if ((keyCode == KeyEvent.VK_ENTER) || (keyCode == KeyEvent.VK_SPACE)) {
                        // Do the same as a click on the button since the button is not focusable

                        colourBlockButton.doClick(150);

                    }

                }

                @Override
                public void keyTyped(KeyEvent e) {

                }

                @Override
                public void keyReleased(KeyEvent e) {

                }
            });

            // Focus feedback: the block gets a dashed border while its label or button has focus
            // and a blank border when focus leaves. The selected block is skipped, so its solid
            // selection border stays.
            FocusAdapter focusAdapter = new FocusAdapter() {

                private LineBorder blankBorder = new LineBorder(ColourScheme.backgroundColour, 1);

                @Override
                public void focusGained(FocusEvent event) {
                    // The focused component's parent is the ColourPanel, which carries the key to
                    // compare with the current selection.
                    ColourPanel colourPanel = (ColourPanel) event.getComponent().getParent();
                    if (!colourPanel.colourKey.equals(currentSelectedKey)) {
                        colourSelectItemPanel.setBorder(dashBorder);
                    }
                }

                @Override
                public void focusLost(FocusEvent event) {
                    ColourPanel colourPanel = (ColourPanel) event.getComponent().getParent();
                    if (!colourPanel.colourKey.equals(currentSelectedKey)) {
                        colourSelectItemPanel.setBorder(blankBorder);
                    }
                }
            };
            colourBlockButton.addFocusListener(focusAdapter);
            colourBlockLabel.addFocusListener(focusAdapter);
        }

        // The background key starts selected, so the chooser has a target before the user clicks
        // any block.
        colourChangeListener.setColourBlock(ApplicationConfigOptions.Gui.background);


    }


    /**
     * Repaints every block button from its working colour. It is used after bulk changes such as
     * reset or the filters.
     */
    private void updateBlockPanelColours(){
        for(ColourKey colourKey : colourKeyHash.values()) {
            colourKey.colourKeyButton.setBackground(ColourKey.getColour(colourKey));
        }
    }

    /**
     * Fills the proxy widgets from the ProxyConfig singleton. The password text is loaded only
     * when remember is on; otherwise the field keeps whatever it holds.
     */
    private void loadProxyValues() {
        ProxyConfig proxyConfig = ProxyConfig.getInstance();

        useProxy.setSelected(proxyConfig.isUseProxy());
        useAuthentication.setSelected(proxyConfig.isAuth());
        rememberPassword.setSelected(proxyConfig.isPasswordSet());

        proxyAddress.setText(proxyConfig.getAddress());
        // A missing port shows as an empty field.
        proxyPort.setText(proxyConfig.getPort() != null ? proxyConfig.getPort().toString() : "");
        proxyUsername.setText(proxyConfig.getUser());

        if (rememberPassword.isSelected()) {
            proxyPassword.setText(proxyConfig.getPassword());
        }
    }


    /**
     * Copies the widgets into the ProxyConfig singleton. With saveToFile false the values are only
     * held in memory, which is how testProxySettings stages the values on screen before calling
     * the web service.
     */
    private void saveProxyValues(boolean saveToFile) {
        ProxyConfig proxyConfig = ProxyConfig.getInstance();
        proxyConfig.setUseProxy(useProxy.isSelected());
        proxyConfig.setAuth(useAuthentication.isSelected());
        proxyConfig.setAddress(proxyAddress.getText());
        // Port text that does not parse, such as an empty field, leaves the stored port unchanged.
        try {
            proxyConfig.setPort(new Integer(proxyPort.getText()));
        } catch (NumberFormatException nfe) {
            // ignore
        }
        proxyConfig.setUser(proxyUsername.getText());

        // The password is stored only while remember is ticked; otherwise the stored password is
        // set to null.
        if (rememberPassword.isSelected()) {
            proxyConfig.setStoredPassword(new String(proxyPassword.getPassword()));
        } else {
            proxyConfig.setStoredPassword(null);
        }
        // A failed save is logged and shown to the user, not thrown, so the caller carries on with
        // the next step.
        if (saveToFile) {
            try { //TODO Make the classes check their values are sane before writing.
                proxyConfig.save();
            } catch (ConfigSaveException cse) {
                logger.error("Error saving user configuration file", cse);
                Messages.showErrorMessage(ErrorCode.SAVING_USER_CONFIGURATION, Screen.SETTINGS, parentPanel, "appsettings.saveuserconfigerror", Messages.errorAgainContactDetails());
            }
        }
    }

    /**
     * Fills the printing checkboxes and the warning count from the PrintingConfig singleton.
     */
    private void loadPrintingValues() {
        PrintingConfig printingConfig = PrintingConfig.getInstance();

        sortByEmployeeName.setSelected(printingConfig.isSortByEmployeeName());
        pageBreakForNewName.setSelected(printingConfig.isPageBreakForNewName());
        oneNoticePerPage.setSelected(printingConfig.isOneNoticePerPage());
        warnTooManyNotices.setSelected(printingConfig.isWarnTooManyNotices());
        numberForWarning.setText(String.valueOf(printingConfig.getNumberForWarning()));
    }

    /**
     * Writes the printing widgets to PrintingConfig and saves it. A save failure propagates to
     * saveSettingsFromUserInterface, which reports it.
     */
    private void savePrintingValues() throws ConfigSaveException {
        PrintingConfig printingConfig = PrintingConfig.getInstance();

        printingConfig.setSortByEmployeeName(sortByEmployeeName.isSelected());
        printingConfig.setPageBreakForNewName(pageBreakForNewName.isSelected());
        printingConfig.setOneNoticePerPage(oneNoticePerPage.isSelected());
        printingConfig.setWarnTooManyNotices(warnTooManyNotices.isSelected());
        // A field that does not parse leaves the stored number in place. IntegerDocument limits the
        // field to digits but still allows it to be empty.
        try {
            printingConfig.setNumberForWarning(Integer.parseInt(numberForWarning.getText()));
        } catch (NumberFormatException nfe) {
            // ignore
        }

        printingConfig.save();
    }

    /**
     * Saves the settings when the screen is closed
     */
    public void onClose() {
        // Runs the full save, including the password check and any proxy test question, so dialogs
        // can appear as the screen closes.
        saveSettingsFromUserInterface();
    }

    /**
     * builds the UI for this component
     *
     * @return initialised user interface panel
     */
    private JPanel createUserInterface() {
        // settingsData is loaded first, because the colour view built later in this method reads
        // the stored font size from it.
        settingsData = Settings.get();
        //framed panel for the settings
        applicationSettingsTitleLabel = UIUtil.makeTitleLabel("appsettings.title");

        parentPanel = new JPanel();
        parentPanel.setBackground(ColourScheme.backgroundColour);
        parentPanel.setLayout(new MigLayout("insets 0 0 0 0, gap 0, fillx"));

        userPreferencesDecoratedPanel = new PDVDecoratedPanel(4);

        appSettingsPanel = new JPanel();
        appSettingsPanel.setBackground(ColourScheme.backgroundColour);

        accessibilityBusinessText = new JTextArea();
        UIUtil.makeLabelStyle(accessibilityBusinessText);
        UIUtil.focusableTextComponent(accessibilityBusinessText);
        AccessibilityUtil.getAccessibleComponent(accessibilityBusinessText, "appsettings.accessbusinesstext");


        appSettingsPanel.setLayout(new MigLayout("fillx"));

        generalSettings = new JPanel();
        generalSettings.setLayout(new MigLayout("gap 0, insets 0 0 0 0", "[]5[]"));
        generalSettings.setBackground(ColourScheme.backgroundColour);

        appSettingsPanel.add(UIUtil.getWellBehavedTextArea(accessibilityBusinessText), "gapright 4, growx, spanx, wrap");
        colourPanelButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(colourPanelButton, "appsettings.colourpanelbutton");
        colourPanelButton.addActionListener(this);
        generalSettings.add(colourPanelButton, "alignx left, spanx, wrap");
        appSettingsPanel.add(generalSettings, "wrap");

        userPreferencesDecoratedPanel.add(appSettingsPanel, "span, align center, grow");

        passwordPanel = new JPanel();
        passwordPanel.setBackground(ColourScheme.backgroundColour);
        passwordPanel.setLayout(new MigLayout("fillx"));
        passwordPanelInternal = new JPanel();
        passwordPanelInternal.setBackground(ColourScheme.backgroundColour);
        passwordPanelInternal.setLayout(new MigLayout("gap 5, insets 0 0 0 0", "[]5[]"));

        passwordBusinessText = new JTextArea();
        UIUtil.makeLabelStyle(passwordBusinessText);
        UIUtil.focusableTextComponent(passwordBusinessText);
        AccessibilityUtil.getAccessibleComponent(passwordBusinessText, "appsettings.passwordbusinesstext");

        passwordLabel = new FocusLabel();
        passwordField = new PDVPasswordField(16);
        confirmPasswordLabel = new FocusLabel();
        confirmPasswordField = new JPasswordField(16);
        applicationPasswordSetButton = new PDVButton();
        applicationPasswordSetButton.addActionListener(this);
        AccessibilityUtil.getAccessibleComponent(applicationPasswordSetButton, "appsettings.setpasswordbutton");
        applicationPasswordClearButton = new PDVButton();
        applicationPasswordClearButton.addActionListener(this);
        AccessibilityUtil.getAccessibleComponent(applicationPasswordClearButton, "appsettings.clearpasswordbutton");
        AccessibilityUtil.getAccessibleComponent(passwordLabel, "appsettings.pwdlabel");
        AccessibilityUtil.getAccessibleComponent(passwordField, "appsettings.pwdfield");
        AccessibilityUtil.getAccessibleComponent(confirmPasswordLabel, "appsettings.pwdconflabel");
        AccessibilityUtil.getAccessibleComponent(confirmPasswordField, "appsettings.pwdconffield");

        // Ties each password label to its field for assistive technology.
        AccessibilityUtil.setLabelFor(passwordLabel, passwordField);
        AccessibilityUtil.setLabelFor(confirmPasswordLabel, confirmPasswordField);

        messageLabel = new FocusLabel(" ");
        messageLabel.setForeground(Color.red);

        passwordHelpButton = new PDVHelpButton("help.appsettings.password.general");

        passwordPanel.add(UIUtil.getWellBehavedTextArea(passwordBusinessText), "growx, wrap");
        passwordPanel.add(passwordPanelInternal);

        passwordPanelInternal.add(passwordLabel, "alignx right");
        passwordPanelInternal.add(passwordField, "alignx left, wrap");
        passwordPanelInternal.add(confirmPasswordLabel, "alignx right");
        passwordPanelInternal.add(confirmPasswordField, "alignx left, wrap");
        passwordPanelInternal.add(applicationPasswordSetButton, "skip 2, alignx left");
        passwordPanelInternal.add(applicationPasswordClearButton, "alignx left");

        passwordPreferencesDecoratedPanel = new PDVDecoratedPanel(3);
        passwordPreferencesDecoratedPanel.setTitle("appsettings.pwdtitle");
        passwordPreferencesDecoratedPanel.add(passwordPanel, "spanx, align center, growx");
        passwordPreferencesDecoratedPanel.setGeneralHelpButton(passwordHelpButton);


        //def proxy settings panel
        proxySettings = new JPanel();
        proxySettings.setLayout(new MigLayout("insets 10 0 0 0, fillx"));
        proxySettings.setBackground(ColourScheme.backgroundColour);
        useProxy = new JCheckBox();
        useProxy.addActionListener(this);
        useProxy.setActionCommand(USE_PROXY);
        useProxy.setBackground(ColourScheme.backgroundColour);
        AccessibilityUtil.getAccessibleComponent(useProxy, "appsettings.useproxy");
        proxyAddressLabel = new FocusLabel();
        proxyAddress = new JTextField();
        // The address and port fields get custom documents. IntegerDocument keeps the port to
        // digits, although the field can still be empty, which proxyIsSane rejects.
        proxyAddress.setDocument(new HostnameDocument());
        AccessibilityUtil.getAccessibleComponent(proxyAddress, "appsettings.proxyaddressfield");
        AccessibilityUtil.getAccessibleComponent(proxyAddressLabel, "appsettings.proxyaddress");
        AccessibleUtils.setLabelRelationship(proxyAddressLabel, proxyAddress);

        proxyPortLabel = new FocusLabel();
        proxyPort = new JTextField();
        proxyPort.setDocument(new IntegerDocument());
        AccessibilityUtil.getAccessibleComponent(proxyPort, "appsettings.proxyportfield");
        AccessibilityUtil.getAccessibleComponent(proxyPortLabel, "appsettings.proxyport");
        AccessibleUtils.setLabelRelationship(proxyPortLabel, proxyPort);
        detectProxyButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(detectProxyButton, "appsettings.detectproxy");
        detectProxyButton.addActionListener(this);
        detectProxyButton.setActionCommand(DETECT_PROXY);

        useAuthentication = new JCheckBox();
        useAuthentication.addActionListener(this);
        useAuthentication.setActionCommand(USE_AUTHENTICATION);
        useAuthentication.setBackground(ColourScheme.backgroundColour);
        AccessibilityUtil.getAccessibleComponent(useAuthentication, "appsettings.useauthentication");
        proxyUsernameLabel = new FocusLabel();
        proxyUsername = new JTextField();
        AccessibilityUtil.getAccessibleComponent(proxyUsername, "appsettings.proxyusernamefield");
        AccessibilityUtil.getAccessibleComponent(proxyUsernameLabel, "appsettings.proxyusername");
        AccessibleUtils.setLabelRelationship(proxyUsernameLabel, proxyUsername);

        rememberPassword = new JCheckBox();
        rememberPassword.addActionListener(this);
        rememberPassword.setActionCommand(REMEMBER_PASSWORD);
        rememberPassword.setBackground(ColourScheme.backgroundColour);
        AccessibilityUtil.getAccessibleComponent(rememberPassword, "appsettings.rememberpassword");
        proxyPasswordLabel = new FocusLabel();
        proxyPassword = new JPasswordField();
        AccessibilityUtil.getAccessibleComponent(proxyPassword, "appsettings.proxypasswordfield");
        AccessibilityUtil.getAccessibleComponent(proxyPasswordLabel, "appsettings.proxypassword");
        AccessibleUtils.setLabelRelationship(proxyPasswordLabel, proxyPassword);


        proxyBusinessText = new JTextArea();
        UIUtil.makeLabelStyle(proxyBusinessText);
        UIUtil.focusableTextComponent(proxyBusinessText);
        AccessibilityUtil.getAccessibleComponent(proxyBusinessText, "appsettings.proxybusinesstext");
        proxySettings.add(UIUtil.getWellBehavedTextArea(proxyBusinessText), "gapright 4,spanx, growx, wrap");

        proxyHelpButton = new PDVHelpButton("help.appsettings.proxy.general");

        proxySettingsInternalPanel = new JPanel();
        proxySettingsInternalPanel.setBackground(ColourScheme.backgroundColour);
        proxySettingsInternalPanel.setLayout(new MigLayout("insets 0 0 0 0"));
        proxySettings.add(detectProxyButton, "wrap");
        proxySettings.add(proxySettingsInternalPanel, "wrap");
        // Each row of the inner grid is a checkbox followed by a label and a field: proxy address
        // and port, then authentication and user name, then remember and password.
        proxySettingsInternalPanel.add(useProxy, "");
        proxySettingsInternalPanel.add(proxyAddressLabel, "alignx right");
        proxySettingsInternalPanel.add(proxyAddress, "w 100");
        proxySettingsInternalPanel.add(proxyPortLabel, "gapleft 10");
        proxySettingsInternalPanel.add(proxyPort, "w 50, wrap");
        proxySettingsInternalPanel.add(useAuthentication, "");
        proxySettingsInternalPanel.add(proxyUsernameLabel, "alignx right");
        proxySettingsInternalPanel.add(proxyUsername, "w 100, wrap");
        proxySettingsInternalPanel.add(rememberPassword, "");
        proxySettingsInternalPanel.add(proxyPasswordLabel, "alignx right");
        proxySettingsInternalPanel.add(proxyPassword, "w 100");


        proxySettingsDecoratedPanel = new PDVDecoratedPanel(3);
        proxySettingsDecoratedPanel.setTitle("appsettings.proxysettings");
        proxySettingsDecoratedPanel.add(proxySettings, "spanx, align center, growx");
        proxySettingsDecoratedPanel.setGeneralHelpButton(proxyHelpButton);

        //def def printing settings panel
        printingSettings = new JPanel();
        printingSettings.setLayout(new MigLayout("insets 10 0 10 0"));
        printingSettings.setBackground(ColourScheme.backgroundColour);

        printingBusinessText = new JTextArea();
        UIUtil.makeLabelStyle(printingBusinessText);
        UIUtil.focusableTextComponent(printingBusinessText);
        AccessibilityUtil.getAccessibleComponent(printingBusinessText, "appsettings.printingbusinesstext");

        sortByEmployeeName = new JCheckBox();
        sortByEmployeeName.setBackground(ColourScheme.backgroundColour);
        AccessibilityUtil.getAccessibleComponent(sortByEmployeeName, "appsettings.sortbyemployeename");

        pageBreakForNewName = new JCheckBox();
        pageBreakForNewName.setBackground(ColourScheme.backgroundColour);
        AccessibilityUtil.getAccessibleComponent(pageBreakForNewName, "appsettings.pagebreakfornewname");


        oneNoticePerPage = new JCheckBox();
        oneNoticePerPage.setBackground(ColourScheme.backgroundColour);
        AccessibilityUtil.getAccessibleComponent(oneNoticePerPage, "appsettings.onenoticeperpage");

        warnTooManyNotices = new JCheckBox();
        warnTooManyNotices.setBackground(ColourScheme.backgroundColour);
        AccessibilityUtil.getAccessibleComponent(warnTooManyNotices, "appsettings.warntoomanynotices");

        numberForWarning = new JTextField(5);
        numberForWarning.setDocument(new IntegerDocument());
        AccessibilityUtil.getAccessibleComponent(numberForWarning, "appsettings.numberforwarning");

        printingSettings.add(UIUtil.getWellBehavedTextArea(printingBusinessText), "gapright 4,spanx, growx, wrap");
        printingSettings.add(sortByEmployeeName, "");
        printingSettings.add(pageBreakForNewName, "wrap");
        printingSettings.add(oneNoticePerPage, "");
        // split 2 keeps the warning count field in the same cell as its checkbox.
        printingSettings.add(warnTooManyNotices, "split 2");
        printingSettings.add(numberForWarning);

        printingHelpButton = new PDVHelpButton("help.appsettings.printing.general");

        printingSettingsDecoratedPanel = new PDVDecoratedPanel(3);
        printingSettingsDecoratedPanel.setTitle("appsettings.printingsettings");
        printingSettingsDecoratedPanel.add(printingSettings, "spanx, align center, growx");
        printingSettingsDecoratedPanel.setGeneralHelpButton(printingHelpButton);

        //def continue panel
        continueButton = new PDVButton();
        continueButton.setActionCommand(CONTINUE);
        continueButton.addActionListener(this);
        AccessibilityUtil.getAccessibleComponent(continueButton, "appsettings.continuebutton");


        setBlankLineBeforeTitle();

        userPreferencesDecoratedPanel.setTitle("appsettings.userpreftitle");
        generalHelpButton = new PDVHelpButton("help.appsettings.screen.general");
        userPreferencesDecoratedPanel.setGeneralHelpButton(generalHelpButton);

        // The colour view is built now but stays hidden until colourSelect is set. colourSelect is
        // false here, so the update below lays out the main view.
        colourSelectDecoratedPanel = buildColourSelectDecoratedPanel();
        updateUserInterface();


        return parentPanel;
    }


    /**
     * The blank line above the first section title is dropped only when the screen was opened from
     * the welcome screen.
     */
    private void setBlankLineBeforeTitle() {
        if ((getDataForScreen() != null) && (getDataForScreen().getSourceScreen() == PAYEDesktopViewer.Screen.WELCOME)) {
            userPreferencesDecoratedPanel.setBlankLineBeforeTitle(false);
        } else {
            userPreferencesDecoratedPanel.setBlankLineBeforeTitle(true);
        }
    }

    /**
     * Get the label to identify this screen
     *
     * @return unique id of screen
     */
    public String uniqueScreenId() {
        // Null before the first render. Afterwards it is SET01 or SET02, depending on the last
        // view shown.
        return uniqueScreenId;
    }

    /**
     * A Menu item has been chosen
     *
     * @param ae menu item
     */
    public void menuClicked(ActionEvent ae) {
    }

    /**
     * Handles the user interactions on this screen
     *
     * @param e user interactions
     */
    public void actionPerformed(ActionEvent e) {
        // Action commands drive the proxy, font and continue cases, and event sources drive the
        // buttons. These are separate if statements, so one event may match several of them; only
        // opening and exiting the colour panel return early.
        if (e.getActionCommand().equals(USE_PROXY) || e.getActionCommand().equals(USE_AUTHENTICATION)) {
            proxyDisplayControl(useProxy.isSelected(), useAuthentication.isSelected(), rememberPassword.isSelected());
        } else if (e.getActionCommand().equals(REMEMBER_PASSWORD)) {
            if (rememberPassword.isSelected() && e.getActionCommand().equals(REMEMBER_PASSWORD)) {
                boolean result = Messages.showOptionMessage(DialogCode.SET_PLAIN_PROXY_PASSWORD, Screen.SETTINGS, parentPanel, "appsettings.rememberpasswordquestion");
                if (!result) {
                    rememberPassword.setSelected(false);
                }
            } else if (!rememberPassword.isSelected()) {
                proxyPassword.setText("");
            }
            proxyDisplayControl(useProxy.isSelected(), useAuthentication.isSelected(), rememberPassword.isSelected());
        }
        if (e.getActionCommand().equals(DETECT_PROXY)) {
            detectProxySettings();
        }
        // Any font radio or combo change refreshes only the preview; nothing is stored until
        // Apply.
        if (e.getActionCommand().equals(FONT_CHANGE) || e.getActionCommand().equals(FONT_CUSTOM) || e.getActionCommand().equals(FONT_DEFAULT)) {
            fontColourPreview();
        }

        // Apply stores the colours and font, then tells the user a restart is needed for them to
        // take effect.
        if (e.getSource().equals(colourApplyButton)) {
            applyColours();
            Messages.showInfoMessage(DialogCode.SETTINGS_RESTART_COLOUR, Screen.SETTINGS, parentPanel, "appsettings.colourfontrestart");
        }
        if (e.getSource().equals(backButton)) {
            removeColourPanel();
        }
        if (e.getSource().equals(colourResetButton)) {
            coloursToDefault();
        }
        if (e.getSource().equals(colourHighContrastButton)) {
            coloursToHighContrast();
        }
        if (e.getSource().equals(colourGrayScaleButton)) {
            coloursToGrayScale();
        }

        if (e.getSource().equals(colourPanelButton)) {
            displayColourPanel();
            return;
        }
        if (e.getSource().equals(colourPanelExitButton)) {
            removeColourPanel();
            return;
        }

        if (e.getSource().equals(applicationPasswordClearButton)) {
            clearApplicationPassword();
        }

        // Set first checks that the pair matches. On a mismatch the error code depends on whether
        // a password already exists, and nothing is saved.
        if (e.getSource().equals(applicationPasswordSetButton)) {
            if (!checkApplicationPassword()) {
                //password mismatch
                if (ConfigUtil.isPasswordSet()) {
                    Messages.showErrorMessage(ErrorCode.APPLICATION_PASSWORD_SET_ERROR_PASSWORD_MISMATCH_FOR_CHANGE, Screen.SETTINGS, parentPanel, "appsettings.setpasswordfail");
                } else {
                    Messages.showErrorMessage(ErrorCode.APPLICATION_PASSWORD_SET_ERROR_PASSWORD_MISMATCH, Screen.SETTINGS, parentPanel, "appsettings.setpasswordfail");
                }
                passwordField.update();
                return;
            }
            saveApplicationPassword();
        }

        // Continue refuses to leave while the pair mismatches. saveSettingsFromUserInterface
        // empties both fields, so the second check sees empty fields and returns true.
        if (e.getActionCommand().equals(CONTINUE)) {
            if (!checkApplicationPassword()) {
                Messages.showErrorMessage(ErrorCode.APPLICATION_PASSWORD_SET_ERROR_PASSWORD_MISMATCH_FOR_CONTINUE, Screen.SETTINGS, parentPanel, "appsettings.setpasswordfail");
                return;
            }
            saveSettingsFromUserInterface();
            if (checkApplicationPassword()) {
            getParent().displayStartScreen(true);
            }
        }


    }

    /**
     * Probes the proxy by authenticating to the web service with deliberately invalid credentials.
     * An AUTHENTICATION fault means the request passed through the proxy, so it counts as success.
     * A PROXY_AUTHENTICATION fault starts a loop that asks for proxy credentials until the service
     * answers with an AUTHENTICATION fault or the user cancels. Any other fault reports failure.
     */
    private void testProxySettings() {

        logger.info("Starting test of proxy settings (this involves connecting to the GG with invalid credentials).");
        // Marked as tested before the attempt, so saveSettingsFromUserInterface does not offer
        // another test for the same values; it clears the flag itself after its check.
        ProxyConfig.getInstance().setProxyTested(true);
        // The on-screen values are copied into ProxyConfig without writing the file, ahead of the
        // service call below.
        saveProxyValues(false);

        boolean success = false;
        try {
            // Also counted as success if no exception is thrown.
            ServiceProxy.authenticate("invalid", "invalid");
            // Should always fail ...
            success = true;
        } catch (WebServiceException e) {
            switch (e.getFaultType()) {
                case AUTHENTICATION:
                    success = true;
                    break;
                case PROXY_AUTHENTICATION:
                    // The proxy wants credentials, so authentication is switched on. The original
                    // remember state is kept so it can be restored on cancel or refusal.
                    useAuthentication.setSelected(true);
                    boolean origRememberPassword = rememberPassword.isSelected();
                    proxyDisplayControl(useProxy.isSelected(), useAuthentication.isSelected(), rememberPassword.isSelected());
                    String[] credentials = null;
                    boolean finished = false;
                    boolean cancelled = false;
                    // Any fault other than AUTHENTICATION, including another proxy authentication
                    // failure, leaves finished false and shows the dialog again. success stays
                    // false in this branch; the PROXY_TEST_SUCCESS_AUTH question reports
                    // completion instead.
                    while (!finished && !cancelled) {
                        try {
                            credentials = Messages.showTestUserPasswordInputDialog(DialogCode.PROXY_PASSWORD, Screen.SETTINGS, parentPanel, proxyAddress.getText() + ":" + proxyPort.getText(), proxyUsername.getText(), new String(proxyPassword.getPassword()), "gglogin.proxypasswordquestion");
                            proxyUsername.setText(credentials[0]);
                            proxyPassword.setText(credentials[1]);
                            // Remember is ticked while trying, so saveProxyValues keeps the
                            // entered password in ProxyConfig for the retry.
                            rememberPassword.setSelected(true);
                            proxyDisplayControl(useProxy.isSelected(), useAuthentication.isSelected(), rememberPassword.isSelected());
                            // Save what we have before attempting to authenticate
                            saveProxyValues(false);
                            ServiceProxy.authenticate("invalid", "invalid");
                            finished = true;
                        } catch (WebServiceException wse) {
                            if (wse.getFaultType() == WebServiceException.FaultType.AUTHENTICATION) {
                                finished = true;
                            }
                        } catch (DialogCancelledException cancelledException) {
                            Messages.showInfoMessage(DialogCode.PROXY_TEST_CANCELLED, Screen.SETTINGS, parentPanel, "appsettings.proxytestcancelled");
                            rememberPassword.setSelected(origRememberPassword);
                            cancelled = true;
                        }
                        if (finished) {
                            // After success the user chooses whether to remember the password.
                            // Declining restores the original remember state.
                            boolean savePassword = Messages.showOptionMessage(DialogCode.PROXY_TEST_SUCCESS_AUTH, Screen.SETTINGS, parentPanel, "appsettings.proxytestsuccessauth");
                            if (savePassword) {
                                rememberPassword.setSelected(true);
                            } else {
                                rememberPassword.setSelected(origRememberPassword);
                            }
                        }
                        // Whenever remember ends up off, including after a cancel, the typed
                        // password is cleared from the field.
                        if (!rememberPassword.isSelected()) {
                            proxyPassword.setText("");
                        }
                        proxyDisplayControl(useProxy.isSelected(), useAuthentication.isSelected(), rememberPassword.isSelected());
                    }
                    break;
                default:
                    Messages.showInfoMessage(DialogCode.PROXY_TEST_FAIL, Screen.SETTINGS, parentPanel, "appsettings.proxytestfail");
                    break;
            }
        }
        if (success) {
            Messages.showInfoMessage(DialogCode.PROXY_TEST_SUCCESS, Screen.SETTINGS, parentPanel, "appsettings.proxytestsuccess");
        }
        logger.info("End of test of proxy settings.");
    }


    /**
     * Asks Util whether the configured test URL would go through a proxy. If so, it fills in the
     * host and port and offers a connection test; otherwise it reports that no proxy was found.
     * Authentication fields are left as they are.
     */
    private void detectProxySettings() {
        String urlForProxyTest = ConfigOption.get(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.test_proxy_url);
        if (Util.usesProxy(urlForProxyTest)) {
            useProxy.setSelected(true);
            proxyDisplayControl(useProxy.isSelected(), useAuthentication.isSelected(), rememberPassword.isSelected());
            proxyAddress.setText(Util.getProxyHost(urlForProxyTest));
            // Concatenating with an empty string turns the returned port into the field text.
            proxyPort.setText(Util.getProxyPort(urlForProxyTest) + "");
            boolean testConnection = Messages.showOptionMessage(DialogCode.PROXY_FOUND, Screen.SETTINGS, parentPanel, "appsettings.proxydetected");
            if (testConnection) {
                testProxySettings();
            }
        } else {
            Messages.showInfoMessage(DialogCode.NO_PROXY_FOUND, Screen.SETTINGS, parentPanel, "appsettings.noproxydetected");
        }

    }

    /**
     * Converts every working colour to grey, then refreshes the preview and blocks. Nothing is
     * stored until Apply.
     */
    private void coloursToGrayScale() {
        filterColours(new ColourFilter() {
            public Color filterColour(Color filter) {
                return Util.toGrayScale(filter);
            }
        });
        fontColourPreview();
        updateBlockPanelColours();
    }

    /**
     * Inverts every working colour through Util.invertColor, then refreshes the preview and
     * blocks. Nothing is stored until Apply.
     */
    private void coloursToHighContrast() {
        filterColours(new ColourFilter() {
            public Color filterColour(Color filter) {
                return Util.invertColor(filter);
            }
        });
        fontColourPreview();
        updateBlockPanelColours();

    }

    /**
     * doClick on the default radio fires its FONT_DEFAULT action, so the font preview resets as
     * well. Each working colour is then taken from the scheme's defaults.
     */
    private void coloursToDefault() {

        applicationFontDefaultRadioButton.doClick();

        for (ColourKey colourKey : colourKeyHash.values()) {
            ColourKey.setColour(colourKey, ColourScheme.getDefaultColour(ColourKey.getGui(colourKey)));
        }

        fontColourPreview();
        updateBlockPanelColours();

    }

    /**
     * The only place where working colours and the font choice leave the colour view: they are
     * written into ColourScheme, then saved to the user configuration and Settings. Choosing
     * default sets only the flag and leaves any stored size as it was, which is why
     * updateUserInterface tests isDefaultFont before getFontSize.
     */
    private void applyColours() {
        settingsData.setDefaultFont(applicationFontDefaultRadioButton.isSelected());
        //font selected
        if (!applicationFontDefaultRadioButton.isSelected()) {
            FontSize fontSize = FontSize.values()[fontSizeSelector.getSelectedIndex()];
            settingsData.setFontSize(fontSize);
        }

        for (ColourKey colourKey : colourKeyHash.values()) {
            ColourScheme.setColour(ColourKey.getGui(colourKey), ColourKey.getColour(colourKey));
        }

        try {
            // If saving the colour map throws, Settings.set is skipped, so the font choice is not
            // stored either.
            ColourScheme.saveColourMapToUserConfiguration();
            Settings.set(settingsData);
        } catch (ConfigSaveException e) {
            logger.error("colour save error", e);
            Messages.showErrorMessage(ErrorCode.SETTINGS_SAVE, Screen.SETTINGS, parentPanel, "appsettings.savecolorerror", Messages.errorAgainContactDetails());
        }

    }


    /**
     * Replaces each working colour with the filter's result. Block buttons are not repainted here,
     * so callers follow with updateBlockPanelColours.
     */
    private void filterColours(ColourFilter colourFilter) {


        for (ColourKey colourKey : colourKeyHash.values()) {
            ColourKey.setColour(colourKey, colourFilter.filterColour(ColourKey.getColour(colourKey)));
        }
    }

    /**
     * Stores the trimmed password only when it is not empty, then runs
     * saveSettingsFromUserInterface. That method still sees the filled fields, so it sets the same
     * trimmed password again, clears the fields and saves proxy, printing and Settings too. It
     * shows the changed message when ConfigUtil reports a password, while the message here is
     * shown only for a first-time set.
     */
    private void saveApplicationPassword() {
        String password = new String(passwordField.getPassword());
        // Leading and trailing spaces are dropped, so an entry of only spaces counts as empty and
        // takes the error branch.
        password = password.trim();
        if (password.length() > 0) {
            boolean isChanged = ConfigUtil.isPasswordSet();
            settingsData.setPassword(password);
            saveSettingsFromUserInterface();
            AccessibilityUtil.getAccessibleComponent(applicationPasswordSetButton, "appsettings.changepasswordbutton");
            applicationPasswordClearButton.setEnabled(true);
            if (!isChanged) {
                Messages.showInfoMessage(DialogCode.APPLICATION_PASSWORD_SET, Screen.SETTINGS, parentPanel, "appsettings.setpasswordsuccess");
            }
            passwordField.setText(null);
            confirmPasswordField.setText(null);
            passwordField.update();

        } else {
            // The error code depends on whether a password already exists; both show the same
            // text.
            if (ConfigUtil.isPasswordSet()) { //try to set / change non existent password
                Messages.showErrorMessage(ErrorCode.APPLICATION_PASSWORD_SET_ERROR_NO_PASSWORD_TO_CHANGE, Screen.SETTINGS, parentPanel, "appsettings.nopasswordtoset");
            } else {
                Messages.showErrorMessage(ErrorCode.APPLICATION_PASSWORD_SET_ERROR_NO_PASSWORD, Screen.SETTINGS, parentPanel, "appsettings.nopasswordtoset");
            }
            passwordField.update();
        }

    }


    /**
     * After confirmation, the password in settingsData is set to null and everything is saved. The
     * button wording and the clear button are then switched back to the no-password state.
     */
    private void clearApplicationPassword() {
        boolean clearPassword = Messages.showOptionMessage(DialogCode.APPLICATION_PASSWORD_CLEAR, Screen.SETTINGS, parentPanel, "appsettings.clearapppasswordquestion");
        if (clearPassword) {
            settingsData.setPassword(null);
            saveSettingsFromUserInterface();
            AccessibilityUtil.getAccessibleComponent(applicationPasswordSetButton, "appsettings.setpasswordbutton");
            applicationPasswordClearButton.setEnabled(false);
            passwordField.setText(null);
            confirmPasswordField.setText(null);
        }
    }

    /**
     * Returns true when the password field is blank after trimming, in which case both fields are
     * emptied, or when the two trimmed values are equal. Example: " abc" and "abc " match; "abc"
     * with an empty confirm field does not.
     */
    private boolean checkApplicationPassword() {

        String password = new String(passwordField.getPassword()).trim();
        String confirm = new String(confirmPasswordField.getPassword()).trim();

        if (password.isEmpty()) {
            passwordField.setText(null);
            confirmPasswordField.setText(null);
            return true;
        }

        if (password.equals(confirm)) {
            return true;
        }
        return false;
    }

    /**
     * Address, port and the authentication checkbox follow use. User name and remember need use
     * and auth. The password field and its label are shown with use and auth, but can only be
     * edited when remember is also on.
     */
    private void proxyDisplayControl(boolean use, boolean auth, boolean remember) {
        proxyAddress.setEnabled(use);
        proxyAddress.setVisible(use);
        proxyAddressLabel.setEnabled(use);
        proxyAddressLabel.setVisible(use);
        proxyPortLabel.setEnabled(use);
        proxyPortLabel.setVisible(use);
        proxyPort.setEnabled(use);
        proxyPort.setVisible(use);
        useAuthentication.setVisible(use);
        useAuthentication.setEnabled(use);
        proxyUsername.setEnabled((use && auth));
        proxyUsername.setVisible(use && auth);
        proxyUsernameLabel.setEnabled(use && auth);
        proxyUsernameLabel.setVisible(use && auth);
        rememberPassword.setEnabled(use && auth);
        rememberPassword.setVisible(use && auth);
        proxyPassword.setEnabled((use && auth && remember));
        proxyPassword.setVisible(use && auth);
        proxyPasswordLabel.setEnabled((use && auth && remember));
        proxyPasswordLabel.setVisible(use && auth);
    }

    /**
     * Full save. The password pair is handled first: a mismatch is reported and both fields are
     * cleared, but the rest still saves. Then comes an optional proxy test, then the proxy,
     * printing and Settings writes. It is called from onClose, continue, and setting or clearing
     * the password.
     */
    private void saveSettingsFromUserInterface() {

        if (checkApplicationPassword()) {
            // A matching non-empty pair becomes the new password in settingsData; an empty pair
            // leaves the stored password alone.
            if (passwordField.getPassword().length > 0) {
                if (ConfigUtil.isPasswordSet()) {
                    Messages.showInfoMessage(DialogCode.APPLICATION_PASSWORD_CHANGED, Screen.SETTINGS, parentPanel, "appsettings.changepasswordsuccess");
                }
                // Stored trimmed, as saveApplicationPassword does and as Login checks it.
                settingsData.setPassword(new String(passwordField.getPassword()).trim());
                confirmPasswordField.setText(null);
                passwordField.setText(null);
                passwordField.update();
            }
        } else {
            Messages.showErrorMessage(ErrorCode.APPLICATION_PASSWORD_SET_ERROR_PASSWORD_MISMATCH_FOR_NAVIGATION, Screen.SETTINGS, parentPanel, "appsettings.setpasswordfailnav");
            confirmPasswordField.setText(null);
            passwordField.setText(null);
            passwordField.update();
        }


        if (useProxy.isSelected()) { //if the use proxy check box is selected then ensure we have validated the proxy as working.
            if (checkProxyValuesForChange()) { //if the proxy config values have changed
                if (!ProxyConfig.getInstance().isProxyTested() && proxyIsSane()) { //if we have not tested this set of values already
                    //ask the user if they wish to test the proxy before saving.
                    boolean result = Messages.showOptionMessage(DialogCode.PROXY_DETAILS_CHANGED, Screen.SETTINGS, parentPanel, "appsettings.proxychangedtestquestion");
                    if (result) {
                        testProxySettings();
                    }
                }
            }
        }
        ProxyConfig.getInstance().setProxyTested(false); //once - saved set to false

        try {
            // With the proxy on, values are saved only if the port parses; otherwise an error is
            // shown and the proxy file is not written. With the proxy off they are always saved,
            // so the off state is stored.
            if (useProxy.isSelected()) {
                if (proxyIsSane()) {
                    saveProxyValues(true);
                } else {
                    //Incorrect proxy port number - display a meaningful message
                    Messages.showErrorMessage(ErrorCode.PROXY_INVALID, Screen.SETTINGS, parentPanel, "appsettings.proxyinvalid");
                }
            } else {
                saveProxyValues(true);
            }

            // Printing values and Settings are saved even when the proxy save was skipped. A
            // ConfigSaveException from printing skips Settings.set.
            savePrintingValues();

            Settings.set(settingsData);
        } catch (ConfigSaveException e) {
            logger.error("Error saving user configuration file", e);
            Messages.showErrorMessage(ErrorCode.SAVING_USER_CONFIGURATION, Screen.SETTINGS, parentPanel, "appsettings.saveuserconfigerror", Messages.errorAgainContactDetails());
        }

    }

    /**
     * Checks only that the port text parses as an int; the address is not examined. Example:
     * "8080" passes, while "" and "99999999999" (too large for an int) fail.
     */
    private boolean proxyIsSane() {

        boolean proxyIsSane = false;
        try {
            Integer.parseInt(proxyPort.getText());
        } catch (NumberFormatException nfe) {
            return proxyIsSane; //false as invalid proxy port number
        }
        proxyIsSane = true;
        return proxyIsSane;


    }

    /**
     * Compares the widgets with ProxyConfig and returns true if any value differs. It returns
     * false at once when the proxy is off. Null config values count as empty, and an unparsable
     * port becomes -1, the same value used for a missing stored port, so an empty field against no
     * stored port counts as unchanged. Address and user name are trimmed; the password is not.
     */
    private boolean checkProxyValuesForChange() {
        ProxyConfig proxyConfig = ProxyConfig.getInstance();

        if (!useProxy.isSelected()){
            return false;
        }
        int proxyPortVal = -1;
        String pcAddress = "";
        int pcPort = -1;
        String pcUser = "";
        String pcPass = "";
        boolean pcUseAuth = proxyConfig.isAuth();

        if (proxyConfig.getAddress() != null){
            pcAddress = proxyConfig.getAddress();
        }

        if (proxyConfig.getPort() != null){
            pcPort = proxyConfig.getPort();
        }


        if (proxyConfig.getUser() != null){
            pcUser = proxyConfig.getUser();
        }

        if (proxyConfig.getPassword() != null) {
            pcPass = proxyConfig.getPassword();
        }

        try {
            proxyPortVal = Integer.parseInt(proxyPort.getText());
        } catch (NumberFormatException e) {
            // effectively treat configured port as if it isnt there.
        }

        // The checkbox is on here, so this matches only when ProxyConfig already has the proxy
        // enabled.
        boolean useProxyMatch   = proxyConfig.isUseProxy() == useProxy.isSelected();
        boolean addressMatch    = pcAddress.equals(proxyAddress.getText().trim());
        boolean portMatch       = pcPort == proxyPortVal;
        boolean userMatch       = pcUser.equals(proxyUsername.getText().trim());
        boolean passwordMatch   = pcPass.equals(new String(proxyPassword.getPassword()));
        boolean useAuthMatch    = useAuthentication.isSelected() == pcUseAuth;

        return !addressMatch || !portMatch || !userMatch || !passwordMatch || !useAuthMatch || !useProxyMatch;

    }

    public void stateChanged(ChangeEvent event) {
        // The radio button group selection has changed
        // Only allow a size to be picked when the custom font size is selected
        fontSizeSelector.setEnabled(customFontSizeRadioButton.isSelected());

    }

    @Override
    public List<Screen> disableMenuOptions() {

        return null;

    }

    @Override
    public JPanel messagePanel() {
        return null;
    }

    @Override
    public void setInitialFocus() {

        applicationSettingsTitleLabel.requestFocus();
    }


    /**
     * Font sizes offered on the colour screen. Each adds points to every font; the text shown and
     * saved to User.font_size is the resulting size, so Default matches the first-run value.
     */
    public enum FontSize {
        /**
         * Points each size adds to the default font. Declaration order matters, because the combo
         * index is mapped back through values().
         */
        Default(0f),
        Larger(2f),
        Large(4f),
        ExtraLarge(6f),
        Largest(8f);

        private final float addToDefault;

        FontSize(float addToDefault) {
            this.addToDefault = addToDefault;
        }

        public float getAddToDefault() {
            return addToDefault;
        }

        @Override
        public String toString() {
            // Shows the resulting point size rather than the name. Example: if
            // Settings.getDefaultFontSize() returns 12, Large shows as "16". The cast drops any
            // fraction, and every offset here is whole.
            return String.valueOf(Settings.getDefaultFontSize() + (int) addToDefault);
        }
    }

    /**
     * One editable colour: its Gui key, the working colour and the block that shows it.
     */
    static class ColourKey {
        /**
         * gui is fixed for the key's life. colour is the working copy, changed by the chooser, the
         * filters and reset until applyColours copies it into ColourScheme.
         */
        private final ApplicationConfigOptions.Gui gui;
        private Color colour;
        /**
         * Set by buildcolourBlockPanel so colour changes and selection borders can reach this
         * key's widgets.
         */
        PDVButton colourKeyButton;
        ColourPanel colourSelectItemPanel;

        ColourKey(ApplicationConfigOptions.Gui gui, Color colour) {
            this.gui = gui;
            this.colour = colour;
        }

        static Color getColour(ColourKey colourKey) {
            return colourKey.colour;
        }

        static void setColour(ColourKey colourKey, Color colour) {
            colourKey.colour = colour;
        }

        static ApplicationConfigOptions.Gui getGui(ColourKey colourKey) {
            return colourKey.gui;
        }
    }

    /**
     * The panel holding one colour block and its label.
     */
    static class ColourPanel extends JPanel {
        /**
         * The focus handlers in buildcolourBlockPanel reach the key by casting a focused
         * component's parent to this class.
         */
        ColourKey colourKey;
        FocusLabel colourLabel;

        ColourPanel(ColourKey colourKey, FocusLabel colourLabel) {
            this.colourKey = colourKey;
            this.colourLabel = colourLabel;
        }
    }

    /**
     * A block click selects that key and loads its colour into the chooser; a chooser change sets
     * the selected key's colour and refreshes its block and the preview.
     */
    class ColourChangeListener implements ChangeListener, ActionListener {

        /**
         * A block button's command is its Gui name, so valueOf gives back the key. A name that is
         * not a Gui constant would throw IllegalArgumentException.
         */
        public void actionPerformed(ActionEvent e) {
            setColourBlock(ApplicationConfigOptions.Gui.valueOf(e.getActionCommand()));
        }

        /**
         * Ignored until a block is selected. After that, each chooser change goes straight into
         * the selected working key, its block button and the preview. setColourBlock's setColor
         * can also trigger it, writing back the key's own colour.
         */
        public void stateChanged(ChangeEvent e) {
            if (currentSelectedKey != null) {
                Color colour = colorChooser.getColor();
                ColourKey.setColour(currentSelectedKey, colour);
                currentSelectedKey.colourKeyButton.setBackground(colour);
                fontColourPreview();
            }
        }

        void setColourBlock(ApplicationConfigOptions.Gui gui) {
            if (currentSelectedKey != null) {
                // The previously selected block's border goes back to the background colour before
                // the new one is marked.
                currentSelectedKey.colourSelectItemPanel.setBorder(new LineBorder(ColourScheme.backgroundColour));
            }
            // Each block's command names a key inserted into colourKeyHash, so the lookup finds
            // the matching entry.
            currentSelectedKey = colourKeyHash.get(gui);
            currentSelectedKey.colourSelectItemPanel.setBorder(new LineBorder(ColourScheme.foregroundColour));
            // Loads the selected key's colour into the chooser, so later chooser edits start from
            // it.
            colorChooser.setColor(ColourKey.getColour(currentSelectedKey));
        }
    }

    /**
     * Maps one colour to another. filterColours applies it to every working colour, for grayscale
     * and for inversion.
     */
    interface ColourFilter {
        Color filterColour(Color colour);
    }

}
