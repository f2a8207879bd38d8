package uk.co.privevel.pdv.util;

import java.io.File;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.config.ConfigurationLoader;

public class FileOptions
{
	/**
	 * Options specified by this class.
	 */
	public enum FileProp
	{
		default_dir
	}

	private static Logger logger = Logger.getLogger(FileOptions.class);

	/**
	 * Get the current default directory for saving files.
	 *
	 * @return
	 */
	public static File getDefaultDirectory()
	{
		String defaultDir = ConfigOption.get(ConfigurationLoader.ConfigType.USER_CONFIGURATION, FileProp.default_dir);
		// Null when the option has never been set.
		if (defaultDir != null)
		{
			logger.debug("default dir is " + defaultDir);
			return new File(defaultDir);
		}
		else
		{
			logger.debug("default dir is null");
			return null;
		}
	}

	/**
	 * Set the current default directory for saving files.
	 *
	 * @param defaultDir
	 */
	public static void setDefaultDirectory(File defaultDir) throws ConfigSaveException
	{
		logger.debug("setting default dir to " + defaultDir);
		// Only set if changed
		File currentDefault = getDefaultDirectory();
		// defaultDir must not be null. The config is only saved when the absolute path differs
		// from the stored one.
		if (currentDefault == null
				|| (currentDefault != null && !currentDefault.getAbsolutePath().equals(defaultDir.getAbsolutePath())))
		{
			ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION, FileProp.default_dir, defaultDir.getAbsolutePath());
			// set alone changes only the loaded value; save persists it.
			ConfigOption.save(ConfigurationLoader.ConfigType.USER_CONFIGURATION);
		}
	}

}
