package uk.co.privevel.pdv.controller;

/**
 * A search form value that does not pass validation for its column.
 */
public class SearchValidationException extends Exception {

    /**
     * @param reasonKey bundle key naming the reason, for example "invaliddate"
     */
    public SearchValidationException(String column, String reasonKey, Throwable cause) {
        // The message is the column and the key, for example "date: invaliddate" for a column
        // named date.
        super(column + ": " + reasonKey, cause);
    }
}
