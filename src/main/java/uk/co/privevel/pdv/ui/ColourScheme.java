/*
 * Loads a colour for each of twelve interface areas when the class is first used, keeping two
 * maps: defaultMap with the application-configuration colours and userColourMap with the
 * user-configuration colour where one exists, else the default. The static block records every
 * area first and only then copies userColourMap into the public static fields that screens read
 * directly, for example the background set in LayoutUtil. setColour and
 * saveColourMapToUserConfiguration work on the map alone, while setHighContrastColours rewrites
 * the fields alone, so the two do not stay in step.
 */
package uk.co.privevel.pdv.ui;

import java.awt.Color;
import java.util.HashMap;

import uk.co.privevel.pdv.config.ApplicationConfigOptions.Gui;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;
import uk.co.privevel.util.Util;

/**
 * Manages the colour scheme for the user interface.
 *
 */
public class ColourScheme {
    //  Maps storing the first time calculated system defaults, and the user modified values for the 
    //  same colours
    private static final HashMap<Gui, Color> defaultMap = new HashMap<Gui, Color>();
    /**
     * Current colour for each area; it holds the default unless the user configuration gives a
     * value, or until setColour replaces it.
     */
    private static final HashMap<Gui, Color> userColourMap = new HashMap<Gui, Color>();
    
    /**
     * Fields are filled from userColourMap only by setupColour in the static block, or with
     * inverted defaults by setHighContrastColours; later map changes do not reach them.
     */
    public static Color backgroundColour;
    public static Color foregroundColour;
    public static Color hmrcColourLight;
    public static Color hmrcColourDark;
    public static Color hmrcTableHeader;
    public static Color businessLinkPurple;
    public static Color businessLinkDark;
    public static Color businessLinkLight;
    public static Color mouseOverColour;
    public static Color tableHighlightColour;
    public static Color pdvButtonSelected;
    public static Color pdvButtonDisabled;
    
    static {
        // Record the system defaults and the user colours
        setupColoursInMap(Gui.background);
        setupColoursInMap(Gui.foreground);
        setupColoursInMap(Gui.hmrccolourlight);
        setupColoursInMap(Gui.hmrccolourdark);
        setupColoursInMap(Gui.hmrctableheader);
        setupColoursInMap(Gui.businesslinkpurple);
        setupColoursInMap(Gui.businesslinkdark);
        setupColoursInMap(Gui.businesslinklight);
        setupColoursInMap(Gui.mouseovercolour);
        setupColoursInMap(Gui.tableHighlightColour);
        setupColoursInMap(Gui.pdvButtonSelected);
        setupColoursInMap(Gui.pdvButtonDisabled);
        
        // Runs after every area is recorded; if it ran earlier, the fields for areas not yet
        // recorded would be null.
        setupColour();
    }
    
    private static void setupColour() {
        backgroundColour = userColourMap.get(Gui.background);
        foregroundColour = userColourMap.get(Gui.foreground);
        hmrcColourLight = userColourMap.get(Gui.hmrccolourlight);
        hmrcColourDark = userColourMap.get(Gui.hmrccolourdark);
        hmrcTableHeader = userColourMap.get(Gui.hmrctableheader);
        businessLinkPurple = userColourMap.get(Gui.businesslinkpurple);
        businessLinkDark = userColourMap.get(Gui.businesslinkdark);
        businessLinkLight = userColourMap.get(Gui.businesslinklight);
        mouseOverColour = userColourMap.get(Gui.mouseovercolour);
        tableHighlightColour = userColourMap.get(Gui.tableHighlightColour);
        pdvButtonSelected = userColourMap.get(Gui.pdvButtonSelected);
        pdvButtonDisabled = userColourMap.get(Gui.pdvButtonDisabled);
    }

    /**
     * Record the user and default colours for the given enum
     * @param colourArea    the colour area to record
     */
    private static void setupColoursInMap(Gui colourArea) {
        // An area missing from the application configuration stores a null default, because
        // colourFromHexString returns null for a null string.
        defaultMap.put(colourArea, colourFromHexString(ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, colourArea)));
        
        // Seeding with the default first means the area keeps its default when the user
        // configuration has no value for it.
        userColourMap.put(colourArea, defaultMap.get(colourArea));
        Color colour = colourFromHexString(ConfigOption.get(ConfigType.USER_CONFIGURATION, colourArea));
        if (colour != null) {
            userColourMap.put(colourArea, colour); 
        }
    }

    public static Color getDefaultColour(Gui colourArea) {
        return defaultMap.get(colourArea);
    }
    
    public static Color getCurrentColour(Gui colourArea) {
        return userColourMap.get(colourArea);
    }

    /**
     * Updates only the map, so getCurrentColour and a later save see the new colour but the public
     * fields keep their old value.
     */
    public static void setColour(Gui colourArea, Color colour) {
        userColourMap.put(colourArea, colour);
    }

    public static void saveColourMapToUserConfiguration() throws ConfigSaveException {
        // Writes every recorded area, including those still equal to their default, so after a
        // save all areas appear in the user configuration.
        for (Gui colourArea : userColourMap.keySet()) {
            ConfigOption.set(ConfigType.USER_CONFIGURATION, colourArea, Util.colourToHexString(userColourMap.get(colourArea)));
        }
        // A single save follows all the sets, so the user configuration is written once with the
        // whole map.
        ConfigOption.save(ConfigType.USER_CONFIGURATION);
    }

    /**
     * Guards against a missing configuration value, so an absent entry gives null instead of a
     * call to Util with null.
     */
    private static Color colourFromHexString(String hexString) {
        if (hexString != null) {
            return Util.colourFromHexString(hexString);
        } else {
            return null;
        }
    }

    
    /**
     * Switches all colours to the inversion of the defaults
     */
    public static void setHighContrastColours() {
        // Inverts the defaults, not the user's colours, and leaves both maps unchanged, so
        // getCurrentColour and a save still give the user's choices.
        backgroundColour = Util.invertColor(defaultMap.get(Gui.background));
        foregroundColour = Util.invertColor(defaultMap.get(Gui.foreground));
        hmrcColourLight = Util.invertColor(defaultMap.get(Gui.hmrccolourlight));
        hmrcColourDark = Util.invertColor(defaultMap.get(Gui.hmrccolourdark));
        hmrcTableHeader = Util.invertColor(defaultMap.get(Gui.hmrctableheader));
        businessLinkPurple = Util.invertColor(defaultMap.get(Gui.businesslinkpurple));
        businessLinkDark = Util.invertColor(defaultMap.get(Gui.businesslinkdark));
        businessLinkLight = Util.invertColor(defaultMap.get(Gui.businesslinklight));
        mouseOverColour = Util.invertColor(defaultMap.get(Gui.mouseovercolour));
        tableHighlightColour = Util.invertColor(defaultMap.get(Gui.tableHighlightColour));
        pdvButtonSelected = Util.invertColor(defaultMap.get(Gui.pdvButtonSelected));
        pdvButtonDisabled = Util.invertColor(defaultMap.get(Gui.pdvButtonDisabled));
    }
}
