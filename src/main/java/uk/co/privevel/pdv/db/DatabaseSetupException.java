/*
 * Unchecked exception for database setup failures; Database's constructor wraps driver-loading
 * errors in it.
 */
package uk.co.privevel.pdv.db;

public class DatabaseSetupException extends RuntimeException {

	public DatabaseSetupException() {
		super();
	}

	public DatabaseSetupException(String message, Throwable cause) {
		super(message, cause);
	}

	public DatabaseSetupException(String message) {
		super(message);
	}

	public DatabaseSetupException(Throwable cause) {
		super(cause);
	}


}
