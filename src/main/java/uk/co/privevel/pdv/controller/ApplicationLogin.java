package uk.co.privevel.pdv.controller;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.util.Util;

public class ApplicationLogin {
	private static Logger logger = Logger.getLogger(ApplicationLogin.class);

	/**
	 * Nothing in this class sets this back to false, so a later failed login keeps an earlier
	 * success.
	 */
	private static boolean isLoggedIn = false;

	/**
	 * Performs login for DPS programs, compares the login details with
	 * settings options for the application
	 */
	public static boolean login(String password) {

		// If no password is set, login always fails and isLoggedIn is left unchanged.
		if (Settings.isPasswordSet()) {
			String passwordHash = ConfigOption.get(
					ConfigurationLoader.ConfigType.USER_CONFIGURATION,
					UserConfigOptions.User.key);
			// Get hash of password and compare to the one stored in the
			// settings file.
			String compareHash = Util.SHA1(password);

			if (compareHash.equals(passwordHash)) {
				// Passsword is OK
				isLoggedIn = true;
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
