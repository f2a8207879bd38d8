/*
 * Holds the database folder and name. Each starts from a default, the .hmrc/config folder under
 * the user's home and a fixed name, and is replaced by the user configuration value when one
 * exists. save writes both values back and persists the user configuration file. getInstance
 * lazily shares one instance, but the constructor is public, so separate instances can also exist.
 */
package uk.co.privevel.pdv.config;

import java.io.File;

import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;

public class DatabaseConfig
{
   private static DatabaseConfig instance;
   
   private static final String defaultDatabaseFolder = System.getProperty("user.home") + File.separator + ".hmrc" + File.separator + "config" + File.separator;
   private static final String defaultDatabaseName = "hmrcpdv";
   
   private String databaseFolderPath = defaultDatabaseFolder;
   private String databaseName = defaultDatabaseName;

   public DatabaseConfig()
   {
      load();
   }

   public String getDatabaseName()
   {
      return databaseName;
   }

   public void setDatabaseName(String name)
   {
      this.databaseName = name;
   }

   public String getDatabaseFolderPath()
   {
      return databaseFolderPath;
   }

   public void setDatabaseFolderPath(String folderPath)
   {
      this.databaseFolderPath = folderPath;
   }

   public static synchronized DatabaseConfig getInstance()
   {
      if(instance == null)
      {
         instance = new DatabaseConfig();
      }
      return instance;
   }

   /**
    * A null from ConfigOption.get keeps the current field. Calling load again therefore replaces
    * only the values the configuration actually contains, leaving any setter changes to the other
    * field in place.
    */
   public void load()
   {
      String folder = ConfigOption.get(ConfigType.USER_CONFIGURATION, UserConfigOptions.Database.databaseFolder);
      if(folder != null)
      {
         databaseFolderPath = folder;
      }
      String name = ConfigOption.get(ConfigType.USER_CONFIGURATION, UserConfigOptions.Database.databaseName);
      if(name != null)
      {
         databaseName = name;
      }
   }

   /**
    * Both options are set before the single save, so one file write covers them; a
    * ConfigSaveException from that write reaches the caller.
    */
   public void save() throws ConfigSaveException
   {
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Database.databaseFolder, databaseFolderPath);
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Database.databaseName, databaseName);
      ConfigOption.save(ConfigType.USER_CONFIGURATION);

   }

}
