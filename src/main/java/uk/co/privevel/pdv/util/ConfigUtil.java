package uk.co.privevel.pdv.util;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.util.Util;

/**
 * Static path helpers whose cached values are filled on first use and never cleared.
 */
public class ConfigUtil
{
	private static Logger logger = Logger.getLogger(ConfigUtil.class);

	// Used to indicate the correct location of the lib folder
	private final static String classInDerbyJarString = "org/apache/derby/jdbc/EmbeddedDriver.class";

	// Image folder
	private final static String imageFolderString = "images" + File.separator;

	// Language folder
	private final static String langFolderString = "lang" + File.separator;

	// Root folder, two levels up from the derby jar file
	private static File rootFolder = null;

	// Cached calculated locations
	private static String configFolderPathString = null;
	private static String languageFolderPathString = null;
	private static String imageFolderPathString = null;

	// Folder locations in the jar (and deployed application)
	private final static String CONFIG_FOLDER = "config";
	/**
	 * On Windows this is "\config\"; the jar path methods turn it into forward slashes.
	 */
	private final static String configFolderString = File.separator + CONFIG_FOLDER + File.separator;

	// Writable config folder location
	private static final String writableConfigurationFolder = System.getProperty(
			"user.home") + File.separator + ".hmrc" + File.separator + CONFIG_FOLDER + File.separator;

	private static File configFolder = null;

	/**
	 * Easy way for client classes to obtain the path to the config folder.
	 *
	 * @return
	 * @throws java.net.MalformedURLException
	 * @throws java.io.IOException
	 * @throws java.net.URISyntaxException
	 */
	public static String getConfigFolderPath() throws MalformedURLException, IOException, URISyntaxException
	{
		// This is always the writable folder under the user's home directory. None of the declared
		// exceptions are thrown here.
		return writableConfigurationFolder;
	}

	/**
	 * Check if password is set.
	 *
	 * @return
	 */
	public static boolean isPasswordSet()
	{
		String userKey = ConfigOption.get(ConfigurationLoader.ConfigType.USER_CONFIGURATION, UserConfigOptions.User.key);
		// A key of one trimmed character or fewer counts as unset.
		if (userKey != null && userKey.trim().length() > 1)
		{
			return true;
		}
		return false;
	}

	/**
	 * Easy way for client classes to obtain the config folder.
	 *
	 * @return
	 * @throws java.net.MalformedURLException
	 * @throws java.io.IOException
	 * @throws java.net.URISyntaxException
	 */
	public static File getConfigFolder() throws MalformedURLException, IOException, URISyntaxException
	{
		// Built on the first call and reused afterwards.
		if (configFolder != null)
		{
			return configFolder;
		}
		else
		{
			configFolder = new File(writableConfigurationFolder);
			return configFolder;
		}
	}

	/**
	 * This is an ugly bit of code. It builds a config folder URL by deriving it from an existing URL using replacement string.
	 *
	 * @return
	 */
	public static URL getConfigJarURL()
	{
		// config/appconfig.properties must be on the classpath of Util's class loader.
		URL appConfigURL = Util.class.getClassLoader().getResource("config/appconfig.properties");
		String fileURL = appConfigURL.toString();

		try
		{
			// This strips the file name so the URL ends at the config folder. replace removes
			// every occurrence of the name.
			return new URL(fileURL.replace("appconfig.properties", ""));
		}
		catch (MalformedURLException e)
		{
			logger.error("Error creating URL for config folder within jar", e);
			return null;
		}
	}

	/**
	 * Get the root folder of the distribution, two levels up from the derby jar file.
	 *
	 * @return
	 * @throws java.net.MalformedURLException
	 * @throws URISyntaxException
	 */
	public static File getDistributionRootFolder() throws MalformedURLException, URISyntaxException
	{
		// Return if previously calculated
		if (rootFolder != null)
		{
			return rootFolder;
		}

		// The derby jar is expected in a folder one level below the root, for example
		// root/lib/derby.jar gives root.
		File jarFileInLibFolder = Util.jarFileForClass(classInDerbyJarString);

		//move up two levels
		rootFolder = jarFileInLibFolder.getParentFile().getParentFile();

		return rootFolder;
	}

	/**
	 * Get the folder containing the language files.
	 *
	 * @throws java.net.MalformedURLException
	 * @throws java.io.IOException
	 * @throws java.net.URISyntaxException
	 */
	public static String getLanguageFolderPath() throws MalformedURLException, IOException, URISyntaxException
	{
		// Return previously calculated value
		if (languageFolderPathString != null)
		{
			return languageFolderPathString;
		}
		else
		{
			// For example, "<home>/.hmrc/config/lang/" on Unix.
			languageFolderPathString = getConfigFolderPath() + langFolderString;
			return languageFolderPathString;
		}
	}

	/**
	 * Get the folder containing the image files.
	 *
	 * @throws java.net.MalformedURLException
	 * @throws java.io.IOException
	 * @throws java.net.URISyntaxException
	 */
	public static String getImageFolderPath() throws MalformedURLException, IOException, URISyntaxException
	{
		// Return previously calculated value
		if (imageFolderPathString != null)
		{
			return imageFolderPathString;
		}
		else
		{
			// For example, "<home>/.hmrc/config/images/" on Unix.
			imageFolderPathString = getConfigFolderPath() + imageFolderString;
			return imageFolderPathString;
		}
	}

	/**
	 * Get the jar location of the images folder with forward slashes so that it can be used to obtain URLs.
	 *
	 * @return
	 */
	public static String getImageJarPath()
	{
		// The regex "\\\\" matches one backslash, so "\config\images\" becomes "/config/images/".
		// Unix paths pass through unchanged.
		return (configFolderString + imageFolderString).replaceAll("\\\\", "/");
	}

	/**
	 * Get the jar location of the config folder with forward slashes so that it can be used to obtain URLs.
	 *
	 * @return
	 */
	public static String getConfigJarPath()
	{
		return configFolderString.replaceAll("\\\\", "/");
	}

	/**
	 * Get the jar location of the lang folder with forward slashes so that it can be used to obtain URLs.
	 *
	 * @return
	 */
	public static String getLangJarPath()
	{
		return (configFolderString + langFolderString).replaceAll("\\\\", "/");
	}
}
