/*
 * Holds proxy settings read from the user configuration: whether to use a proxy, the address,
 * port, whether to authenticate, the user and the password. Two password fields are kept.
 * storedPassword is the one that is persisted, while password is the one in use; setPassword
 * changes only the working value, whereas setStoredPassword changes both. reload reads every
 * option, and save writes them back, skipping an empty address, empty user or null port, and
 * deleting the stored password entry when it is empty. The tested flag lives only in memory.
 */
package uk.co.privevel.pdv.config;

import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;

public class ProxyConfig
{
   private boolean useProxy = false;
   private String address;
   private Integer port;
   private boolean auth = false;
   private String user;
   /**
    * The value that save persists and isPasswordSet checks.
    */
   private String storedPassword;
   /**
    * The working password returned by getPassword; it can differ from storedPassword after
    * setPassword.
    */
   private String password;
   private static ProxyConfig instance;
   /**
    * Neither loaded nor saved, and reload does not reset it.
    */
   private boolean hasBeenTested = false;

   public void setAuth(boolean auth)
   {
      this.auth = auth;
   }

   public void setUseProxy(boolean useProxy)
   {
      this.useProxy = useProxy;
   }

   public void setAddress(String address)
   {
      this.address = address;
   }

   public void setPort(Integer port)
   {
      this.port = port;
   }

   public void setUser(String user)
   {
      this.user = user;
   }

   public boolean isUseProxy()
   {
      return useProxy;
   }

   /**
    * Synchronized lazy creation of the shared instance, although the public constructor also
    * allows separate instances.
    */
   public static synchronized ProxyConfig getInstance()
   {
      if (instance == null)
      {
         instance = new ProxyConfig();
      }
      return instance;
   }

   public ProxyConfig()
   {
      reload();
   }

   /**
    * useProxy and auth keep their current values when the option is absent. Address, port, user
    * and both passwords are overwritten, and become null when absent. Any working password set
    * through setPassword is replaced by the stored one.
    */
   public void reload()
   {
      Boolean useProxyConfig = ConfigOption.getBoolean(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.useproxy, true);
      if (useProxyConfig != null)
      {
         useProxy = useProxyConfig;
      }
      address = ConfigOption.get(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.address);
      port = ConfigOption.getInteger(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.port);
      Boolean authConfig = ConfigOption.getBoolean(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.auth, true);
      if(authConfig != null)
      {
         auth = authConfig;
      }
      user = ConfigOption.get(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.user);
      storedPassword = ConfigOption.get(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.password);
      password = storedPassword;
   }

   public void save() throws ConfigSaveException
   {
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.useproxy, new Boolean(isUseProxy()).toString());
      // A null or empty address is not written, so this call leaves any existing address entry
      // untouched; the same holds for a null port and an empty user.
      if(address != null && address.length()>0)
      {
         ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.address, getAddress());
      }
      if(port != null)
      {
         ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.port, port.toString());
      }
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.auth, new Boolean(isAuth()).toString());     
      if(user != null && user.length()>0)
      {
         ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.user, getUser());
      }
      // Only storedPassword is persisted, so a value given to setPassword alone is never saved. An
      // empty stored password removes the entry instead of writing an empty value.
      if(storedPassword != null && storedPassword.length()>0)
      {
         ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.password, storedPassword);
      }
      else
      {
         ConfigOption.delete(ConfigType.USER_CONFIGURATION, UserConfigOptions.Proxy.password);
      }
      ConfigOption.save(ConfigType.USER_CONFIGURATION);
   }

   public String getAddress()
   {
      return address;
   }

   public Integer getPort()
   {
      return port;
   }

   public boolean isAuth()
   {
      return auth;
   }

   public String getUser()
   {
      return user;
   }

   public String getPassword()
   {
      return password;
   }

   /**
    * Sets both fields, so the new value is used at once and is also persisted by the next save.
    */
   public void setStoredPassword(String password)
   {
      this.password = password;
      this.storedPassword = password;
   }
   
   /**
    * Looks only at storedPassword, so it stays false after setPassword alone.
    */
   public boolean isPasswordSet()
   {
      if(storedPassword != null && storedPassword.length()>0)
      {
         return true;
      }
      return false;
   }
   
   /**
    * Changes only the working password; save ignores it, and reload discards it.
    */
   public void setPassword(String password)
   {
      this.password = password;
   }
   
   public void setProxyTested(boolean tested)
   {
      this.hasBeenTested = tested;
   }
   
   public boolean isProxyTested()
   {
      return hasBeenTested;
   }
}
