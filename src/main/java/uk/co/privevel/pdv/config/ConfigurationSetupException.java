/*
 * Unchecked exception that ConfigurationLoader throws when a configuration folder or file cannot
 * be read; each constructor passes its arguments to RuntimeException.
 */
package uk.co.privevel.pdv.config;

public class ConfigurationSetupException extends RuntimeException
{
   public ConfigurationSetupException()
   {
      super();

   }

   public ConfigurationSetupException(String message, Throwable cause)
   {
      super(message, cause);

   }

   public ConfigurationSetupException(String message)
   {
      super(message);

   }

   public ConfigurationSetupException(Throwable cause)
   {
      super(cause);

   }

}
