package uk.co.privevel.pdv.config;

import uk.co.privevel.util.EnumUtil;

/**
 * Holder for program config options, implements Configurable to 
 * contribute enums into ConfigOption class, to expose keys for them.
 *
 */
public class UserConfigOptions implements Configurable {
	
	public static enum User {
		unit_key,
		language_preference,
		application_mode,
		font_size,
		defaultFont,
		key,
		gg_user,
		application_settings_displayed,
		welcome_screen_off,
		pwd_lgt;
	}
	
	public static enum Printing {
		sortbyemployeename,
		pagebreakfornewname,
		onenoticeperpage,
		warntoomanynotices,
		numberforwarning;
	}
	
	public static enum Database {
		databaseFolder,
		databaseName;
	}	

	public static enum Proxy {
		address,
		port,
		auth,
		user,
		password,
		useproxy;
	}
	
	/**
	 * Only the User enum names are returned as keys; the Printing, Database and Proxy constants
	 * are not included.
	 */
	public String[] configKeys() {
		return EnumUtil.toStringArray(User.class);
	}
}
