/*
 * Logs any throwable that ends a thread, along with the thread and stack trace, then reports it to
 * the user as an uncaught error.
 */
package uk.co.privevel.pdv;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.ui.Messages;

public class PDVUncaughtExceptionHandler implements
		Thread.UncaughtExceptionHandler {
	private static Logger logger = Logger
			.getLogger(PDVUncaughtExceptionHandler.class);

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		logger.error("error in thread "+t.toString(),e);
		// A missing cause appears as the text null in the message.
		Messages
				.showErrorMessage(ErrorCode.UNCAUGHT, PAYEDesktopViewer.Screen.NOOP, null, "uncaught",
						"Exception: " + e.toString() + " Cause: " + e.getCause());
	}
}
