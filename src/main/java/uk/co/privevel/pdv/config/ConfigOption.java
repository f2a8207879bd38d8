package uk.co.privevel.pdv.config;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;
import uk.co.privevel.util.EnumUtil;

/**
 * Class that holds the run time configuration for the application.
 * Built on the configuration loader.
 */
public class ConfigOption {
	
	private static Logger logger = Logger.getLogger(ConfigOption.class);

	private static final String DEFAULT_FONT_SIZE = "12";
	private static final String DEFAULT_MAX_COMMENT_LENGTH = "40";
	private static final String DEFAULT_MAX_NOTICE_FIELD_LENGTH = "40";
	private static final String DEFAULT_DETAIL_NEXT_PREVIOUS = "true";


	static {
		setDefault(ConfigType.APPLICATION_CONFIGURATION, ApplicationConfigOptions.Gui.default_font_size, DEFAULT_FONT_SIZE);
		setDefault(ConfigType.APPLICATION_CONFIGURATION, ApplicationConfigOptions.App.max_comment_length, DEFAULT_MAX_COMMENT_LENGTH);
		setDefault(ConfigType.APPLICATION_CONFIGURATION, ApplicationConfigOptions.Gui.max_notice_field_length, DEFAULT_MAX_NOTICE_FIELD_LENGTH);
		setDefault(ConfigType.APPLICATION_CONFIGURATION, ApplicationConfigOptions.App.detail_next_previous, DEFAULT_DETAIL_NEXT_PREVIOUS);
	}
	
	/**
	 * Returns null when the key is absent from the loaded configuration; the registered defaults
	 * are not consulted here.
	 */
	public static String get(ConfigType configType, Enum<?> configOption) {
		logger.debug("Getting config for " + configType.toString() + " - " + configOption.toString());
		return ConfigurationLoader.configurationFor(configType).getProperty(EnumUtil.toOptionString(configOption));
	}
	
	private static String getDefault(ConfigType configType, Enum<?> configOption) {
		return ConfigurationLoader.defaultConfigurationsFor(configType).getProperty(EnumUtil.toOptionString(configOption));
	}
	
	/**
	 * Returns null when the key is unset. A value that does not parse falls back to the default;
	 * if that fails too, the result is null. For example, "abc" with default "40" gives 40.
	 */
	public static Integer getInteger(ConfigType configType, Enum<?> configOption) {
		
		Integer returnInteger = null;
		
		String parseString = get(configType, configOption);
		
		if (parseString != null ) {
			try {
				returnInteger = new Integer(parseString);
			} catch (NumberFormatException nfe) {
				parseString = getDefault(configType, configOption);
				try {
					returnInteger = new Integer(parseString);
				} catch (NumberFormatException nfe2) { }
			}
		}
		
		return returnInteger;
	}
	
	/**
	 * Writes only the default set, so a value already saved in the live configuration still takes
	 * precedence.
	 */
	public static void setDefault(ConfigType configType, Enum<?> configOption, String value) {
		logger.debug("setting default configuration for " + configType.toString() + " - " + configOption.toString());
		ConfigurationLoader.defaultConfigurationsFor(configType).setProperty(EnumUtil.toOptionString(configOption), value);
	}

	/**
	 * Get a value from the set of options using a value from the constants of the enum class you provide
	 * 
	 * @param configType
	 * @param configOption
	 * @param klass
	 * @param defaultValue returned when the option is not set or matches no constant
	 * @return the matching constant, or defaultValue
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getForEnum(ConfigType configType, Enum<?> configOption, Class<T> klass, T defaultValue) {
		// Matching ignores case: "agent" selects AGENT. An empty or unmatched value gives
		// defaultValue.
		String propertyValue = get(configType, configOption);

		if (propertyValue != null && propertyValue.length() != 0) {
			for (T value : klass.getEnumConstants()) {
				if (value.toString().toUpperCase().equals(propertyValue.toUpperCase())) {
					return value;
				}
			}
			return defaultValue;
		} else {
			return defaultValue;
		}
	
	}
	
	/**
	 * sets a property of the configuration to a string
	 * 
	 * @param configType
	 * @param configOption
	 * @param value
	 */
	public static void set(ConfigType configType, Enum<?> configOption, String value) {
		ConfigurationLoader.configurationFor(configType).setProperty(EnumUtil.toOptionString(configOption), value);
	}
	
	public static void save(ConfigType configType) throws ConfigSaveException {
		logger.debug("saving configuration " + configType.toString());
		ConfigurationLoader.saveConfiguration(configType);
	}
	
	
	/**
	 * @param configType
	 * @param configOption
	 * @param returnNull -- if true, null is returned when the option is not set, otherwise false
	 */
	public static Boolean getBoolean(ConfigType configType, Enum<?> configOption, boolean returnNull) {
		
		Boolean returnBoolean = (returnNull) ? null : Boolean.FALSE;
		
		
		String parseString = get(configType, configOption);
		if (parseString != null ) {
			returnBoolean = new Boolean(parseString);
		}
		
		return returnBoolean;
	}
	
	/**
	 * Never null: an unset option reads as false.
	 */
	public static boolean getBoolean(ConfigType configType, Enum<?> configOption) {
		return getBoolean(configType, configOption, false).booleanValue();
		
	}

	/**
	 * Removes only the live value; a registered default stays.
	 */
	public static void delete(ConfigType configType, Enum<?> configOption) {
		ConfigurationLoader.configurationFor(configType).remove(EnumUtil.toOptionString(configOption));
		
	}
	
}
