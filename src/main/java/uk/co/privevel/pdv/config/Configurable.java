package uk.co.privevel.pdv.config;

/**
 * Supplies the configuration keys of an implementing class.
 *
 */
public interface Configurable {
	/**
	 * Returns the names of the options the implementing class can be configured with.
	 */
	public String[] configKeys();
}
