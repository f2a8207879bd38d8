package uk.co.privevel.pdv.config;

/**
 * signals that a configuration file could not be saved
 *
 */
public class ConfigSaveException extends Exception {
	
	/**
	 * Thrown by save when a configuration cannot be written; it is checked, so callers must handle
	 * it.
	 */
	public ConfigSaveException() {
		super();
	}

	public ConfigSaveException(String message) {
		super(message);
	}

	public ConfigSaveException(Throwable cause) {
		super(cause);
	}

	public ConfigSaveException(String message, Throwable cause) {
		super(message, cause);
	}
}
