/*
 * Checked exception with the four standard Exception constructors and no extra state; the
 * no-argument form leaves message and cause both null.
 */
package uk.co.privevel.pdv.dps.webservice;

public class ItemCountMismatchException extends Exception
{

    public ItemCountMismatchException()
    {
    }

    public ItemCountMismatchException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ItemCountMismatchException(String message)
    {
        super(message);
    }

    public ItemCountMismatchException(Throwable cause)
    {
        super(cause);
    }

}
