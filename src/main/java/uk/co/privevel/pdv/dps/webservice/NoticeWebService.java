package uk.co.privevel.pdv.dps.webservice;

import java.sql.Date;

/**
 * Access to the notice download service; setAuthenticationDetails must be called before
 * authenticate, and authenticate before the other calls.
 */
public interface NoticeWebService
{


    /**
     * Set username and password details. Must be done before authenticating.
     *
     * @param username
     * @param password
     */
    public void setAuthenticationDetails(String username, String password);

    /**
     * Authenticate with the webservice.
     */
    public void authenticate() throws WebServiceException;

    /**
     * Retrieves a count of the notices
     *
     * @param noticeType
     * @param highWaterMark
     * @param entityRef
     */

    public long countNotices(String noticeType, long highWaterMark, final String entityRef)
        throws WebServiceException;


    /**
     * Retrieves notices starting from the given high water mark.
     *
     * @param noticeType
     * @param highWaterMark
     * @param noOfItems
     * @param entityRef
     * @return the retrieved notices together with the new high water mark
     */
    public NoticeResponseWrapper getNotices(String noticeType,
                                            long highWaterMark,
                                            int noOfItems,
                                            String entityRef) throws WebServiceException, IllegalArgumentException;

    /**
     * Convert a java date to a high water mark that the service can understand.
     *
     * @param date
     * @param entityRef
     * @param noticeType
     * @return the high water mark for the date
     * @throws WebServiceException
     */
    public long convertDateToHighWaterMark(Date date, String noticeType, String entityRef)
        throws WebServiceException;

    /**
     * @return username of the current authentication details. Will return null if none have been set.
     */
    public String getUsername();
}
