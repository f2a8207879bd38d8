/*
 * Tests that ConfigurationLoader loads the application and user configurations and their
 * registered defaults, reading each result back through ConfigOption for the same configuration
 * type.
 */
package uk.co.privevel.pdv.config;

import java.util.Properties;

import junit.framework.TestCase;

public class TestConfigurationLoader extends TestCase {

	public TestConfigurationLoader(String name) {
		super(name);
	}
	

	// defaults for testing
	static {
		// The static block runs once when the class loads, before any test, so the defaults exist
		// when defaultConfigurationsFor is called; each configuration type gets a different value
		// so the test can tell them apart.
		ConfigOption.setDefault(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, TestEnum.test, "hello");

		ConfigOption.setDefault(ConfigurationLoader.ConfigType.USER_CONFIGURATION, TestEnum.test, "helloUser");
	}
	
	public enum TestEnum {
		test
	}
	

	public void testConfigurationFor() {
		Properties applicationProperties = null;
		Properties userProperties = null;
	
		try {		
			applicationProperties = ConfigurationLoader.configurationFor(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION);
		} catch (ConfigurationSetupException e) {
			fail("application properties failed to load : " + e.getMessage());
		}
		
		// Read through ConfigOption after loading, so the check covers both configurationFor and
		// the lookup for the application configuration.
		String property = ConfigOption.get(
				ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				ApplicationConfigOptions.App.unit_key);
		assertEquals("0xDEADBEEF", property);
		
		try {			
			userProperties = ConfigurationLoader
					.configurationFor(ConfigurationLoader.ConfigType.USER_CONFIGURATION);
		} catch (ConfigurationSetupException e) {
			fail("application properties failed to load : " + e.getMessage());
		}
		
		// The user configuration has its own unit_key, expected to differ from the application
		// value checked above.
		property = ConfigOption.get(
				ConfigurationLoader.ConfigType.USER_CONFIGURATION,
				UserConfigOptions.User.unit_key);
		assertEquals("0xFA57F00D", property);

	}
	
	public void testdefaultConfigurationsFor() {
		Properties applicationProperties = null;
		Properties userProperties = null;
	
		try {		
			applicationProperties = ConfigurationLoader.defaultConfigurationsFor(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION);
		} catch (ConfigurationSetupException e) {
			fail("application properties failed to load : " + e.getMessage());
		}
		
		// Expects the default registered in the static block rather than a value from a loaded
		// file.
		String property = ConfigOption.get(
				ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
				TestEnum.test);
		assertEquals("hello", property);
		
		try {			
			userProperties = ConfigurationLoader
					.defaultConfigurationsFor(ConfigurationLoader.ConfigType.USER_CONFIGURATION);
		} catch (ConfigurationSetupException e) {
			fail("application properties failed to load : " + e.getMessage());
		}
		
		property = ConfigOption.get(
				ConfigurationLoader.ConfigType.USER_CONFIGURATION,
				TestEnum.test);
		assertEquals("helloUser", property);

	}

}
