/*
 * Unchecked wrapper that Count.refreshCountCache throws in place of a SQLException, so the Count
 * constructor and getInstance need no throws clause.
 */
package uk.co.privevel.pdv.model.helper;

public class DataCacheInitializationException extends RuntimeException {

	public DataCacheInitializationException() {
	}

	public DataCacheInitializationException(String message) {
		super(message);
	}

	public DataCacheInitializationException(Throwable cause) {
		super(cause);
	}

	public DataCacheInitializationException(String message, Throwable cause) {
		super(message, cause);
	}

}
