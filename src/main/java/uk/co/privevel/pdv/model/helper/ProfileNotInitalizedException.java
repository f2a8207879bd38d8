/*
 * Unchecked exception with no fields or constructors beyond the default.
 */
package uk.co.privevel.pdv.model.helper;

public class ProfileNotInitalizedException extends RuntimeException {
}
