/*
 * Loads and caches two Properties sets, application and user, in a static table keyed by file
 * name. configurationFor returns the cached set or calls loadConfiguration. That method reads the
 * file from the folder ConfigUtil names and falls back to a bundled resource for the application
 * set, or to the .hmrc/config folder under the user's home for the user set. Each loaded set is
 * chained to a per-type default set that starts empty and comes from defaultConfigurationsFor.
 * saveConfiguration writes only the user set, always to the home folder, and rejects the
 * application set as read only.
 */
package uk.co.privevel.pdv.config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Properties;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.util.ConfigUtil;

public class ConfigurationLoader
{
   /**
    * Ends with a separator so a file name can be appended directly, as both loading and saving do.
    */
   private static final String writableConfigurationFolder = System.getProperty("user.home") + File.separator + ".hmrc" + File.separator + "config" + File.separator;

   private static Logger logger = Logger.getLogger(ConfigurationLoader.class);

   public static enum ConfigType
   {
      APPLICATION_CONFIGURATION,
      USER_CONFIGURATION,
   }

   public static final String applicationConfigurationFileName = "appconfig.properties";
   private static final String userConfigurationFileName = "userconfig.properties";

   /**
    * Keyed by file name, not by ConfigType, so loadConfiguration and configurationFor must use the
    * same name constants. It is created lazily by whichever of the two runs first.
    */
   private static Hashtable<String, Properties> configurations = null;
   /**
    * Holds one default set per ConfigType; all are created together on the first call to
    * defaultConfigurationsFor.
    */
   private static Hashtable<ConfigType, Properties> defaultConfigurations = null;

   /**
    * Reads one set, caches it and returns it, turning every failure into an unchecked
    * ConfigurationSetupException. The message names configurationFileName when it has been
    * assigned, otherwise the folder.
    */
   private static Properties loadConfiguration(ConfigType configType) throws ConfigurationSetupException
   {
      String configurationFileName = null;
      try
      {
         if(configurations == null)
         {
            configurations = new Hashtable<String, Properties>();
         }
         // Passing the shared default set to the constructor makes getProperty fall back to it for
         // missing keys. Entries added to that default set later still show through, because the
         // same instance is reused.
         Properties properties = new Properties(defaultConfigurationsFor(configType));
         // The file name is concatenated straight onto this path, so the returned folder needs its
         // trailing separator.
         configurationFileName = ConfigUtil.getConfigFolderPath();
         String configuration = null;

         File configurationFileObject = null;
         InputStreamReader configurationReader = null;
         
         switch(configType)
         {
            case APPLICATION_CONFIGURATION:
               configuration = applicationConfigurationFileName;
               configurationFileName = configurationFileName + configuration;
               configurationFileObject = new File(configurationFileName);
               if (!configurationFileObject.exists())
               {
                  // fall back to the copy bundled with the application
                  configurationFileName = ConfigUtil.getConfigJarPath() + configuration;
                  // getResourceAsStream returns null when the resource is absent, and the reader
                  // then fails with a NullPointerException. The generic catch below reports that
                  // failure against this resource path.
                  configurationReader = new InputStreamReader(PAYEDesktopViewer.class.getResourceAsStream(configurationFileName));
                  properties.load(configurationReader);
                  break;
               }
               
               properties.load(new BufferedReader(new FileReader(configurationFileObject)));
               break;

            case USER_CONFIGURATION:
               configuration = userConfigurationFileName;
               configurationFileName = configurationFileName + configuration;
               configurationFileObject = new File(configurationFileName);
               if (!configurationFileObject.exists())
               {
                  // fall back to the writable folder in the user's home
                  configurationFileName = writableConfigurationFolder + configuration;
                  configurationFileObject = new File(configurationFileName);
                  // If the home copy is also missing, FileReader throws FileNotFoundException.
                  // Loading then fails with a message naming the home path, so the user set has no
                  // empty fallback.
                  properties.load(new BufferedReader(new FileReader(configurationFileObject)));
                  break;
               }
               properties.load(new BufferedReader(new FileReader(configurationFileObject)));
               break;

            default:
         }
         configurations.put(configuration, properties);
         return properties;
      }
      catch (IOException e)
      {
         // configurationFileName is still null only when ConfigUtil.getConfigFolderPath itself
         // failed, which is why that case reports the folder rather than a file.
         if(configurationFileName == null)
         {
            logger.error("Problem loading configuration folder ", e);
            throw new ConfigurationSetupException("Problem loading configuration folder", e);
         }
         logger.error("Problem loading configuration file " + configurationFileName, e);
         throw new ConfigurationSetupException("Problem loading configuration file " + configurationFileName, e);
      }
      catch (URISyntaxException e)
      {
         throw new ConfigurationSetupException("Problem loading configuration folder", e);
      }
      catch (Exception e)
      {
         if(configurationFileName == null)
         {
            logger.error("Problem loading configuration folder ", e);
            throw new ConfigurationSetupException("Problem loading configuration folder", e);
         }
         logger.error("Problem loading configuration file " + configurationFileName, e);
         throw new ConfigurationSetupException("Problem loading configuration file " + configurationFileName, e);
      }
   }

   /**
    * Returns the cached set when present and loads it on a miss. For example, the first
    * USER_CONFIGURATION call reads the file and caches it under userconfig.properties. Later calls
    * return that same object, so changes made to it are seen by every caller until the process
    * ends.
    */
   public static Properties configurationFor(ConfigType configType) throws ConfigurationSetupException
   {
      if(configurations == null)
      {
         configurations = new Hashtable<String, Properties>();
      }

      Properties instance = null;

      switch(configType)
      {
         case APPLICATION_CONFIGURATION:
            instance = configurations.get(applicationConfigurationFileName);
            break;
         case USER_CONFIGURATION:
            instance = configurations.get(userConfigurationFileName);
            break;
         default:
      }
      if(instance == null)
      {
         instance = loadConfiguration(configType);
      }
      return instance;
   }

   /**
    * Fetches the set, loading it if needed, so an unchecked ConfigurationSetupException can also
    * escape here. It writes the user set to the home folder even when it was read from the
    * ConfigUtil folder, and passes no header comment to store.
    */
   public static void saveConfiguration(ConfigType configType) throws ConfigSaveException
   {
      Properties propertiesToSave = configurationFor(configType);
      String fileName = null;
      File saveFileObject = null;

      switch(configType)
      {
         case APPLICATION_CONFIGURATION:
            throw new ConfigSaveException("read only configuration");
         case USER_CONFIGURATION:
            fileName = userConfigurationFileName;
            saveFileObject = new File(writableConfigurationFolder + userConfigurationFileName);
            break;
         default:
      }
      try
      {
         FileWriter fileWriter = new FileWriter(saveFileObject);
         propertiesToSave.store(fileWriter, null);
      }
      catch (MalformedURLException e)
      {
         throw new ConfigSaveException(e);
      }
      catch (IOException e)
      {
         throw new ConfigSaveException(e);
      }
   }

   /**
    * Returns the same instance for a type on every call, so any defaults a caller puts into it
    * apply to that type's loaded set.
    */
   public static Properties defaultConfigurationsFor(ConfigType configType)
   {
      if(defaultConfigurations == null)
      {
         defaultConfigurations = new Hashtable<ConfigType, Properties>();
         for(ConfigType configTypeToSetup : ConfigType.values())
         {
            defaultConfigurations.put(configTypeToSetup, new Properties());
         }
      }
      return defaultConfigurations.get(configType);
   }
}
