/*
 * Reads and writes user settings (font size, default-font flag and password) in the user
 * configuration through ConfigOption, handing them to callers in a SettingsData holder. get()
 * fills a holder from the stored values, and set() writes a holder back and then saves the user
 * configuration with a single save call at its end. For the password, get() returns the stored
 * hash rather than plain text, and set() compares against that hash to decide whether to hash
 * again. The application configuration is read only for the default font size.
 */
package uk.co.privevel.pdv.controller;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ApplicationConfigOptions;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.pdv.ui.screens.ApplicationSettings;
import uk.co.privevel.util.Util;

public class Settings
{

    /**
     * Private so the class is used only through its static methods.
     */
    private Settings()
    {
    }

    private static Logger logger = Logger.getLogger(Settings.class);

    public static class SettingsData
    {

        private ApplicationSettings.FontSize fontSize;
        private boolean defaultFont;
        /**
         * Holds either the stored hash copied by get() or a new plain-text password; there is no
         * getter, so set() reads the field directly.
         */
        private String password;

        public ApplicationSettings.FontSize getFontSize()
        {
            return fontSize;
        }

        public void setFontSize(ApplicationSettings.FontSize fontSize)
        {
            this.fontSize = fontSize;
        }

        public boolean isDefaultFont()
        {
            return defaultFont;
        }

        public void setDefaultFont(boolean defaultFont)
        {
            this.defaultFont = defaultFont;
        }

        public void setPassword(String password)
        {
            this.password = password;
        }
    }

    public static SettingsData get()
    {
        SettingsData data = new SettingsData();
        // FontSize.Default is passed to getForEnum as the fallback value.
        data
            .setFontSize(ConfigOption
                .getForEnum(
                    ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                    UserConfigOptions.User.font_size,
                    ApplicationSettings.FontSize.class,
                    ApplicationSettings.FontSize.Default));
        data.setDefaultFont(ConfigOption.getBoolean(
            ConfigurationLoader.ConfigType.USER_CONFIGURATION,
            UserConfigOptions.User.defaultFont));
        data.setPassword(ConfigOption.get(
            ConfigurationLoader.ConfigType.USER_CONFIGURATION,
            UserConfigOptions.User.key));
        return data;
    }

    public static void set(SettingsData data)
        throws ConfigSaveException
    {
        try
        {
            ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                UserConfigOptions.User.defaultFont, new Boolean(data
                    .isDefaultFont()).toString());

            // A null font size leaves the stored value as it is.
            if (data.getFontSize() != null)
            {
                ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                    UserConfigOptions.User.font_size, data.getFontSize()
                        .toString());
            }

            // A holder returned by get() and passed back unchanged carries the stored hash, so the
            // comparison below matches and nothing is hashed twice. A different string is hashed,
            // and its plain-text length is stored alongside.
            if (data.password != null)
            {
                // only store a new hash and length if the password differs from the stored hash
                if (!data.password.equals(ConfigOption.get(
                    ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                    UserConfigOptions.User.key)))
                {
                    ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                        UserConfigOptions.User.key, Util.passwordHash(data.password, null));
                    ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                        UserConfigOptions.User.pwd_lgt, data.password.length()
                            + "");
                }
            }
            else
            {
                //password is not set
                ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                    UserConfigOptions.User.key, "");
            }
            // All values are written first, then saved once; a save failure is logged and rethrown
            // to the caller.
            ConfigOption.save(ConfigurationLoader.ConfigType.USER_CONFIGURATION);
        }
        catch (ConfigSaveException sce)
        {
            logger.error("error in set", sce);
            throw sce;
        }
    }

    public static int getDefaultFontSize()
    {
        return ConfigOption.getInteger(
            ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
            ApplicationConfigOptions.Gui.default_font_size);
    }

    public static boolean isPasswordSet()
    {
        String hashedPassword =
            ConfigOption.get(
                ConfigurationLoader.ConfigType.USER_CONFIGURATION,
                UserConfigOptions.User.key);
        // Any stored value longer than 20 characters counts as set, so the empty string written by
        // set() gives false.
        if (hashedPassword != null && hashedPassword.length() > 20)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

}
