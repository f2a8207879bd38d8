package uk.co.privevel.pdv.ui.components;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;

import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.config.ApplicationConfigOptions;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;

/**
 * The menu control for choosing a particular activity to perform within the
 * application.
 * <br>
 * The components that this object contains are: <br>
 * <ul> <li> An array of MenuButton components, loaded from the application configuration.</li>
 * <li> A list of PDVMenuControlListener objects; clients can register to receive
 * notification of which part of the menu has been clicked.</li> <li> A panel object, that encompasses
 * all the menu buttons.</li> </ul>
 */
public class PDVMenuControl extends PDVDecoratedPanel implements ActionListener {
    protected JPanel menuObject;
    private List<String> agentOnlyButtons = new ArrayList<String>();
    protected MenuButton[] menuButtons;
    protected PAYEBaseScreen parent;
    private Vector<PDVMenuControlListener> menuControlListeners = null;
    private HashMap<Screen, MenuButton> screenButtonMap = new HashMap<Screen, MenuButton>();
    private Set<Screen> internalDisabledList;

    public PDVMenuControl(PAYEBaseScreen parent) {
        super(2);
        this.parent = parent;
        this.menuButtons = this.loadMenuFromConfig();
        this.menuControlListeners = new Vector<PDVMenuControlListener>();
        menuObject = new JPanel();
        menuObject.setBackground(ColourScheme.backgroundColour);
        menuObject.setLayout(new GridBagLayout());
        GridBagConstraints grid = new GridBagConstraints();
        grid.anchor = GridBagConstraints.WEST;
        grid.fill = GridBagConstraints.HORIZONTAL;
        grid.gridx = 0;
        grid.gridy = 0;
        grid.weightx = 1.0;
        String os = System.getProperty("os.name");
        // Extra internal padding on every platform except Mac OS; os.name is assumed to be set.
        if (os.indexOf("Mac OS") < 0) {
            grid.ipadx = 16;
            grid.ipady = 5;
        }
        grid.insets = new Insets(0, 0, 0, 2);

        // Buttons start at row 1, leaving row 0 empty above them.
        int gridyCount = 1;
        for (int menuButtonCount = 0; menuButtonCount < this.menuButtons.length; menuButtonCount++) {
            grid.gridy = gridyCount;
            // Index -1 appends, so the buttons appear in configuration order.
            menuObject.add(this.menuButtons[menuButtonCount], grid, -1);
            gridyCount++;
        }

        grid.gridy = gridyCount;

        // Screens disabled by mode changes; they are merged into every later disableMenuOptions
        // call.
        internalDisabledList = new HashSet<Screen>();


        super.add(menuObject, "span, align center, grow");


        super.setTitle("menu.title");
    }

    public String getResourceKeyForScreen(Screen screen) {
        MenuButton button = this.screenButtonMap.get(screen);
        if (button != null) {
            return button.getBundleKey();
        } else {
            return null;
        }
    }

    /**
     * Highlights the given menu button and clears the highlight on all others.
     */
    public void setSelected(MenuButton button) {
        for (int x = 0; x < this.menuButtons.length; x++) {
            // Exactly one button ends up selected, or none if the argument is not one of the menu
            // buttons.
            if (this.menuButtons[x].equals(button)) {
                this.menuButtons[x].setSelectedOption(true);
            } else {
                this.menuButtons[x].setSelectedOption(false);
            }
        }
    }

    public void setSelectedScreen(Screen screen) {
        boolean isPresent = false;

        for (int x = 0; x < this.menuButtons.length; x++) {
            if (this.menuButtons[x].getScreen() == screen) {
                isPresent = true;
                break;
            }
        }

        // If no button shows the given screen, the current selection is left unchanged rather than
        // cleared.
        if (isPresent) {
            for (int x = 0; x < this.menuButtons.length; x++) {
                if (this.menuButtons[x].getScreen() == screen) {
                    this.menuButtons[x].setSelectedOption(true);
                } else {
                    this.menuButtons[x].setSelectedOption(false);
                }
            }
        }
    }

    /**
     * Allow a client object to add a listener so that they can know when a particular
     * MenuButton button has been clicked
     */
    public void addMenuControlListener(PDVMenuControlListener listener) {
        // A listener registered twice is still notified only once per click.
        if (!this.menuControlListeners.contains(listener)) {
            this.menuControlListeners.add(listener);
        }
    }

    /**
     * Allow a client to remove a listener and then not bothered about the goings on.
     */
    public void removeMenuControlListener(PDVMenuControlListener listener) {
        this.menuControlListeners.remove(listener);
    }

    /**
     * Called when one of the menu buttons is clicked; highlights it and
     * notifies all registered listeners.
     */
    public void actionPerformed(ActionEvent e) {
        // Highlight the new menu button
        this.setSelected((MenuButton) e.getSource());
        Iterator<PDVMenuControlListener> menuControlListenersIterator = this.menuControlListeners.iterator();
        while (menuControlListenersIterator.hasNext()) {
            menuControlListenersIterator.next().menuClicked(e);
        }
    }

    /**
     * Builds the menu buttons from the menu items in the application
     * configuration.
     */
    private MenuButton[] loadMenuFromConfig() {
        // The menuItems option is a comma-separated list of "key:SCREEN" or "key:SCREEN:agent"
        // entries, e.g. "menu.home:HOME,menu.list:EMPLOYER_LIST:agent".
        String menuStringToParse = ConfigOption.get(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, ApplicationConfigOptions.Menu.menuItems);
        StringTokenizer csvTokenizer = new StringTokenizer(menuStringToParse, ",");
        // The array is sized from the token count before parsing, so every token must produce a
        // button.
        MenuButton[] menuButtons = new MenuButton[csvTokenizer.countTokens()];
        int count = 0;

        while (csvTokenizer.hasMoreTokens()) {
            String splitMenuItem[] = csvTokenizer.nextToken().split(":");
            if ((splitMenuItem.length == 3) && splitMenuItem[2].equals("agent"))
                this.agentOnlyButtons.add(splitMenuItem[0]);
            // An unknown screen name throws IllegalArgumentException from valueOf, and an entry
            // without a colon fails on index 1.
            menuButtons[count] = new MenuButton(splitMenuItem[0], PAYEDesktopViewer.Screen.valueOf(splitMenuItem[1]));
            // If two entries name the same screen, the later button wins in the screen-to-key
            // lookup.
            this.screenButtonMap.put(menuButtons[count].getScreen(), menuButtons[count]);
            menuButtons[count].addActionListener(this);
            count++;

        }

        // An empty menuItems value gives a zero-length array and fails here.
        menuButtons[0].setTopButton(true);
        menuButtons[menuButtons.length - 1].setBottomButton(true);
        return menuButtons;
    }


    /**
     * disables menu options, if they are in the list given.
     * User may not need to access screen
     *
     * @param disabledList - A list of the screens to disable.
     */
    public void disableMenuOptions(List<Screen> disabledList) {
        // The internal list is merged into the argument, so a caller's list is modified in place.
        if (disabledList == null) {
            disabledList = new ArrayList<Screen>();
        }
        disabledList.addAll(internalDisabledList);
        int menuButtonCount = 0;

        // Listed screens are disabled, NOOP entries are always disabled, and every other button is
        // re-enabled.
        for (menuButtonCount = 0; menuButtonCount < this.menuButtons.length; menuButtonCount++) {
            if (disabledList.contains(this.menuButtons[menuButtonCount].getScreen())) {
                this.menuButtons[menuButtonCount].setEnabled(false);
            } else if (this.menuButtons[menuButtonCount].getScreen() != PAYEDesktopViewer.Screen.NOOP) {
                this.menuButtons[menuButtonCount].setEnabled(true);
            } else {
                this.menuButtons[menuButtonCount].setEnabled(false);
            }
        }
    }

    public void setModeMenuItems(boolean agentEnabled, boolean profileEnabled, boolean importAssistant) {
        this.setMenuOptionVisible(PAYEDesktopViewer.Screen.EMPLOYER_LIST, agentEnabled);
        this.setMenuOptionVisible(PAYEDesktopViewer.Screen.PROFILE, profileEnabled);
        // Only one of the two import screens is ever visible at a time.
        this.setMenuOptionVisible(PAYEDesktopViewer.Screen.IMPORT_EXPORT, !importAssistant);
        this.setMenuOptionVisible(PAYEDesktopViewer.Screen.IMPORT_EXPORT_ASSISTANT, importAssistant);
    }

    /**
     * Applies to every button bound to that screen, not just the first.
     */
    public void setMenuOptionVisible(PAYEDesktopViewer.Screen buttonToChange, boolean enabled) {
        for (MenuButton button : this.menuButtons) {
            if (buttonToChange == button.getScreen()) {
                button.setVisible(enabled);
            }
        }
    }

    /**
     * This only records the state; menu buttons change on the next disableMenuOptions call.
     */
    public void setAssistantModeMenuItems(boolean assistantMode) {
        if (assistantMode) {
            this.internalDisabledList.add(Screen.GGA);
        } else {
            this.internalDisabledList.remove(Screen.GGA);
        }

    }

    /**
     * With no notices in the profile, both notice screens stay disabled on the next
     * disableMenuOptions call.
     */
    public void setNoDataInProfileModeMenuItems(boolean profileContainsNotices) {
        if (!profileContainsNotices) {
            this.internalDisabledList.add(Screen.NOTICE_SUMMARY);
            this.internalDisabledList.add(Screen.SEARCH_NOTICES);

        } else {
            this.internalDisabledList.remove(Screen.NOTICE_SUMMARY);
            this.internalDisabledList.remove(Screen.SEARCH_NOTICES);

        }
    }
}
