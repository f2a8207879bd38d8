package uk.co.privevel.pdv.ui;

/**
 * Thrown if a dialog is cancelled
 * 
 *
 */
@SuppressWarnings("serial")
public class DialogCancelledException extends Exception {
}
