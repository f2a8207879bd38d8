/*
 * Checked exception that holds only an optional message and cause; NoticeWebServiceProgress
 * rethrows it unchanged rather than wrapping it.
 */
package uk.co.privevel.pdv.dps.webservice;

public class NoticeResponseProcessException extends Exception
{

    public NoticeResponseProcessException()
    {
    }

    public NoticeResponseProcessException(String message)
    {
        super(message);
    }

    public NoticeResponseProcessException(Throwable cause)
    {
        super(cause);
    }

    public NoticeResponseProcessException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
