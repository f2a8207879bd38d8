package uk.co.privevel.pdv.data.parser;

/**
 * A failure while parsing an imported notice.
 */
public class ImportParseException extends Exception {

	/**
	 * The message is the cause's toString, so the underlying failure shows in logs.
	 */
	public ImportParseException(Throwable cause) {
		super(cause);
	}
}
