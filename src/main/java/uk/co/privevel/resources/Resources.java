package uk.co.privevel.resources;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Properties;

import javax.swing.ImageIcon;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.ConfigurationSetupException;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.pdv.util.ConfigUtil;

/**
 * Class to assist the retrieval of locale specific resources.
 */
public class Resources {

	/**
	 * Name of the resource file e.g. default language bundle.properties
	 */
	private static final String resourceBundleName = "bundle.properties";

	/**
	 * default language to instantiate the application
	 */
	private static final String defaultLanguageString = "en";

	/**
	 * language the application is instantiated with
	 */
	private static String languageString = null;

	/**
	 * instantiated language properties
	 */
	private static Properties languageResourceProperties = null;

	/** Logger for this class */
	private static Logger logger = Logger.getLogger(Resources.class);
	
	private static Hashtable<String, ImageIcon> imageIconCache = null;
	
	private static Hashtable<String, Font> fontCache = null;

	/**
	 * get the language to instantiate the application with
	 * 
	 * @return language string
	 */
	private static String getLanguage() {

		// The language is resolved once and cached for the life of the class, so later changes to
		// the user setting are not seen.
		if (languageString != null) {
			return languageString;
		}

		try {
			languageString = ConfigOption.get(
					ConfigurationLoader.ConfigType.USER_CONFIGURATION,
					UserConfigOptions.User.language_preference);
		} catch (ConfigurationSetupException e) {
			logger.error(
					"error setting up config options for lanaguages. defaulting to en",
					e);
			languageString = defaultLanguageString;
		}

		// A missing or blank preference falls back to "en", the same as a configuration failure.
		if (languageString == null || languageString.isEmpty()) {
			languageString = defaultLanguageString;
		}

		return languageString;
	}

	/**
	 * get the language resource bundle file.
	 * 
	 * @return resource bundle as properties
	 */
	private static Properties getLanguageResourceBundle() {
		BufferedInputStream languageInputStream;
		if (languageResourceProperties != null) {
			return languageResourceProperties;
		} else {

			try {

				String languageFolderString = ConfigUtil
						.getLanguageFolderPath();
				languageFolderString = languageFolderString + getLanguage()+ File.separator +  resourceBundleName;

				File languageFile = new File(languageFolderString);

				// A bundle in the external language folder takes precedence over the one packaged
				// with the application classes.
				if (!languageFile.exists()) {
					languageFolderString = ConfigUtil.getLangJarPath() + getLanguage() +  "/" + resourceBundleName;
					languageInputStream = new BufferedInputStream(PAYEDesktopViewer.class
							.getResourceAsStream(languageFolderString));
				} else {

					languageInputStream = new BufferedInputStream(
							new FileInputStream(languageFolderString));
				}

				languageResourceProperties = new Properties();
				// If loading fails, the exception is only logged. The half-filled or empty
				// Properties stays cached, and later calls return it without retrying.
				languageResourceProperties.load(languageInputStream);

			} catch (MalformedURLException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			} catch (URISyntaxException e) {
				logger.error(e);
			}

		}
		// This can still be null when an exception is thrown before the Properties object is
		// created.
		return languageResourceProperties;

	}

	/**
	 * getString returns the String associated with a key in the resource bundle
	 * or null;
	 * 
	 * @param key
	 * @return Resource string, null if the key is not matched
	 */
	public static String getString(final String key) {

		Properties resourceProperties;

		if (languageResourceProperties == null) {
			languageResourceProperties = getLanguageResourceBundle();
		}

		resourceProperties = languageResourceProperties;

		// This throws NullPointerException when no bundle could be created at all.
		String valueString = resourceProperties.getProperty(key);
		if (valueString == null) {
			return null;
		}
		return valueString;
	}

	/**
	 * get a string for a given key. this never returns null.
	 * 
	 * @param key usually a string that matches the hierarchical relationship
	 *            between nodes that the application is currently accessing.
	 *            Keys are separated with the "." delimiter. E.g. main.menu.file
	 * @return value for resource lookup or a string displaying failure
	 */
	public static String getStringNoNull(final String key) {
		String returnString = getString(key);
		return (returnString != null) ? returnString : "??? " + key + " ???";
	}

	/**
	 * get a string based on a list of keys associated with the application.
	 * this method should be used in conjunction with
	 * 
	 * @see Resources#getStringNoNull(String)
	 * 
	 * @param keys
	 *            list of keys
	 * @return value for the key
	 */
	public static String getStringFromKeyHierarchy(String... keys) {

		// The search runs from the longest prefix down to the shortest. For keys a, b, c it tries
		// "a.b.c", then "a.b", then "a", and the most specific match wins.
		for (int currentKeyPosition = keys.length; currentKeyPosition > 0; currentKeyPosition--) {
			String returnString = getString(keys, currentKeyPosition, true);
			if (returnString != null) {
				return returnString;
			}
		}
		// When nothing matches, the marker names the full joined key, e.g. "??? a.b.c ???". With
		// no keys at all the result is "???  ???".
		return getString(keys, keys.length, false);
	}

	/**
	 * join the first keys with "." and look the result up.
	 * 
	 * @param keys
	 *            list of keys
	 * @param currentKeyPositon
	 *            number of keys to join
	 * @param canBeNull
	 *            whether null may be returned for a missing key
	 * @return value for the joined key
	 */
	private static String getString(
			final String[] keys,
			int currentKeyPositon, boolean canBeNull) {

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < currentKeyPositon; i++) {
			if (buffer.length() == 0) {
				buffer.append(keys[i]);
			} else {
				// Keys are joined with "." in order. An empty first key leaves the buffer empty,
				// so the next key is added without a leading dot.
				buffer.append("." + keys[i]);
			}
		}

		return (canBeNull) ? getString(buffer.toString()) : getStringNoNull(buffer.toString());
	}

	/**
	 * getImage returns the ImageIcon associated with a name
	 * in the resource bundle or null is not bundle found
	 * @param imageName
	 * @return An ImageIcon, or null
	 */
	public static ImageIcon getImage(String imageName) {
		if (imageIconCache == null){
			imageIconCache = new Hashtable<String, ImageIcon>();
		}
		ImageIcon imageIcon = imageIconCache.get(imageName);
		if (imageIcon == null){
			String imageFolderPath = null;
			try {
				imageFolderPath = ConfigUtil.getImageFolderPath();
			} catch (MalformedURLException e) {
				logger.error(e);
			} catch (IOException e) {
				logger.error(e);
			} catch (URISyntaxException e) {
				logger.error(e);
			}

			if (imageFolderPath != null) {
				imageFolderPath = imageFolderPath + imageName;
				imageIcon =  new ImageIcon(imageFolderPath);
				// An icon whose width and height are both below 1 counts as not found. Only found
				// icons are cached, so a missing image is looked up again on every call.
				if (imageIcon.getIconHeight() < 1 && imageIcon.getIconWidth() < 1){
					imageIcon = null;
				}
				else {
					imageIconCache.put(imageName, imageIcon);
				}
	
				
		
			}
			if (imageIcon == null){
				// This is the classpath fallback, used when the folder path is unavailable or the
				// file there could not be loaded.
				URL imagerURL = PAYEDesktopViewer.class.getResource(ConfigUtil.getImageJarPath() + imageName);
				if (imagerURL == null){
					imageIcon = null;
					
				}
				else {
					imageIcon =  new ImageIcon(PAYEDesktopViewer.class.getResource(ConfigUtil
						.getImageJarPath() + imageName));

				}
				if (imageIcon!= null){
					if (imageIcon.getIconHeight() < 1 && imageIcon.getIconWidth() < 1){
						imageIcon = null;
					}
					else {
						imageIconCache.put(imageName, imageIcon);
					}
				}
				
	
	
			}
		}
		
		return imageIcon;
		
	}
	
	/**
	 * Get a font resource
	 * @param fontFileName the name of the font resource
	 * @return A Font 
	 */
	public static Font getFontResource(String fontFileName){
		
		Font loaded = null;
		if (fontCache == null){
			fontCache = new Hashtable<String, Font>();
		}
		else {
			// When the cache has just been created it is known to be empty, so the lookup is
			// skipped.
			loaded = fontCache.get(fontFileName);
		}

		if (loaded == null){
			try {
				// The font is always read as TrueType from the classpath. Both a bad format and a
				// read failure become the unchecked ResourceNotFoundException.
				loaded = Font.createFont(Font.TRUETYPE_FONT, PAYEDesktopViewer.class.getResourceAsStream(fontFileName));
			} catch (FontFormatException e) {
				throw new ResourceNotFoundException(e);
			} catch (IOException e) {
				throw new ResourceNotFoundException(e);
			}
		}
		else {
			return loaded;
		}
		fontCache.put(fontFileName, loaded);
		return loaded;
	}
	
	
	/**
	 * This method is used to expand language strings with variables e.g.
	 * file.info.summary.totalgross={0,number,#.##} 
	 * 
	 * <p>should be </p> 
	 * 
	 * String lang = Resources.getString("file.info.summary.totalgross", someDouble);
	 * 
	 * @see java.text.MessageFormat
	 * 
	 * @param string the key to language string in the resources bundle
	 * @param args arguments to parameterise the string
	 * @return the formatted string, or null if the key is not matched
	 */
	public static String getString(String string, Object... args){
		
		if (args != null && args.length > 0){
			String forFormat = getString(string);
			// With no arguments the pattern is returned unformatted, so quotes and braces in the
			// text are left as written.
			return (forFormat != null) ? MessageFormat.format(getString(string), args) : null;
		}
		else {
			return getString(string);
		}


	}

}
