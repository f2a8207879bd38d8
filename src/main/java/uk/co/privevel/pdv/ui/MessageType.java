package uk.co.privevel.pdv.ui;

/**
 * Type of the message to display
 * <P>
 * The icon and the message style calculated based on the type of the message   
 * 
 *
 */
public enum MessageType {
    /** Error message to the user - continue with the workflow */
    ERROR,

    /** Warning message to the user - possible cause or remedy for a problem */
    WARNING,

    /** Warning with decision required (in the form of a question) */
    QUESTION,

    /** Should only happen during testing or development - should never occur in live operation */
    INTERNAL_ERROR,

    /** Code letters put in front of dialog codes: A error codes, B fault types, C DPS error codes, D dialogs */
    A, B, C, D,
}
