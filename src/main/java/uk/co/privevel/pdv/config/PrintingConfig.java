/*
 * Holds the printing options: sorting by employee name, a page break for each new name, one notice
 * per page, a warning when too many notices are printed, and the count that triggers that warning.
 * A single instance is created lazily through getInstance, since the constructor is private, and
 * it loads its values from the user configuration once at construction. Each option keeps its
 * field initializer value when the configuration yields null. save writes all five options back as
 * text and then persists the user configuration file, so setter changes last only after save.
 */
package uk.co.privevel.pdv.config;

import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;

public class PrintingConfig
{
   private static PrintingConfig instance = null;

   private boolean sortByEmployeeName = false;
   private boolean pageBreakForNewName = true;
   private boolean oneNoticePerPage = false;
   private boolean warnTooManyNotices = true;
   /**
    * Defaults to 20 unless the user configuration supplies a number.
    */
   private int numberForWarning = 20;

   /**
    * Synchronized so two threads making the first call concurrently still end up sharing one
    * instance.
    */
   public static synchronized PrintingConfig getInstance()
   {
      if (PrintingConfig.instance == null)
      {
         PrintingConfig.instance = new PrintingConfig();
      }
      return PrintingConfig.instance;
   }

   private PrintingConfig()
   {
      load();
   }

   public boolean isSortByEmployeeName()
   {
      return sortByEmployeeName;
   }

   public void setSortByEmployeeName(boolean sortByEmployeeName)
   {
      this.sortByEmployeeName = sortByEmployeeName;
   }

   public boolean isPageBreakForNewName()
   {
      return pageBreakForNewName;
   }

   public void setPageBreakForNewName(boolean pageBreakForNewName)
   {
      this.pageBreakForNewName = pageBreakForNewName;
   }

   public boolean isOneNoticePerPage()
   {
      return oneNoticePerPage;
   }

   public void setOneNoticePerPage(boolean oneNoticePerPage)
   {
      this.oneNoticePerPage = oneNoticePerPage;
   }

   public boolean isWarnTooManyNotices()
   {
      return warnTooManyNotices;
   }

   public void setWarnTooManyNotices(boolean warnTooManyNotices)
   {
      this.warnTooManyNotices = warnTooManyNotices;
   }

   public int getNumberForWarning()
   {
      return numberForWarning;
   }

   public void setNumberForWarning(int numberForWarning)
   {
      this.numberForWarning = numberForWarning;
   }

   /**
    * Runs only from the constructor, so later edits to the configuration are not picked up by the
    * shared instance. A null result leaves the initializer value in place; for example, with
    * numberforwarning absent the threshold stays 20, and with onenoticeperpage absent it stays
    * false.
    */
   private void load()
   {
      Boolean sort = ConfigOption.getBoolean(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.sortbyemployeename, true);
      if (sort != null)
      {
         this.sortByEmployeeName = sort;
      }
      Boolean employeeBreak = ConfigOption.getBoolean(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.pagebreakfornewname, true);
      if (employeeBreak != null)
      {
         this.pageBreakForNewName = employeeBreak;
      }

      Boolean onePerPage = ConfigOption.getBoolean(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.onenoticeperpage, true);
      if (onePerPage != null)
      {
         this.oneNoticePerPage = onePerPage;
      }
      Boolean warn = ConfigOption.getBoolean(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.warntoomanynotices, true);
      if (warn != null)
      {
         this.warnTooManyNotices = warn;
      }
      Integer number = ConfigOption.getInteger(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.numberforwarning);
      if (number != null)
      {
         this.numberForWarning = number;
      }
   }

   /**
    * Every option is written, including unchanged ones. Booleans become "true" or "false" and the
    * threshold becomes decimal text, for example 20 becomes "20".
    */
   public void save() throws ConfigSaveException
   {
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.sortbyemployeename, String.valueOf(isSortByEmployeeName()));
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.pagebreakfornewname, String.valueOf(isPageBreakForNewName()));
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.onenoticeperpage, String.valueOf(isOneNoticePerPage()));
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.warntoomanynotices, String.valueOf(isWarnTooManyNotices()));
      ConfigOption.set(ConfigType.USER_CONFIGURATION, UserConfigOptions.Printing.numberforwarning, String.valueOf(getNumberForWarning()));
      // A single save after all five set calls writes them together; ConfigSaveException reaches
      // the caller.
      ConfigOption.save(ConfigType.USER_CONFIGURATION);
   }
}
