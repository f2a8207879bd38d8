package uk.co.privevel.pdv.controller;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.util.Util;

public class ApplicationLogin {
	private static Logger logger = Logger.getLogger(ApplicationLogin.class);

	private static boolean isLoggedIn = false;

	/**
	 * Performs login for DPS programs, compares the login details with
	 * settings options for the application
	 */
	public static boolean login(String password) {

		if (Settings.isPasswordSet()) {
			String passwordHash = ConfigOption.get(
					ConfigurationLoader.ConfigType.USER_CONFIGURATION,
					UserConfigOptions.User.key);
			// Compare the password with the salted hash stored in the
			// settings file, or the plain SHA-1 hash of older settings.
			if (Util.passwordMatches(password, passwordHash)) {
				// Passsword is OK
				isLoggedIn = true;
				if (!passwordHash.startsWith(Util.PASSWORD_HASH_PREFIX)) {
					// replace the plain SHA-1 hash of older settings by a salted one
					ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION,
							UserConfigOptions.User.key, Util.passwordHash(password, null));
					try {
						ConfigOption.save(ConfigurationLoader.ConfigType.USER_CONFIGURATION);
					} catch (ConfigSaveException e) {
						logger.error("error saving the salted password hash", e);
					}
				}
				return true;
			}
		}

		// Else password cannot match if it hasn't been set.
		return false;

	}
	
	public static boolean isLoggedIn() {
		return isLoggedIn;
	}
}
