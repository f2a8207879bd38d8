/*
 * Forwards each notice call to static ServiceProxy methods and passes along the token from the
 * last successful authenticate. Credentials must be set before authenticate, and until it succeeds
 * the token passed on is null.
 */
package uk.co.privevel.pdv.dps.webservice;

import java.sql.Date;

public class NoticeWebServiceImpl implements NoticeWebService
{
    /**
     * Only authenticate assigns this, so changing the credentials later does not clear it.
     */
    private AuthenticationToken authenticationToken;
    private String username, password;

    public long countNotices(String noticeType, long highWaterMark, final String entityRef)
        throws WebServiceException
    {
        return ServiceProxy.countNotices(noticeType, highWaterMark, entityRef, authenticationToken);
    }

    public long convertDateToHighWaterMark(Date date, String noticeType, String entityRef)
        throws WebServiceException
    {
        return ServiceProxy.dateToHighWaterMark(date, noticeType, entityRef, authenticationToken);
    }

    public NoticeResponseWrapper getNotices(String noticeType,
                                            long highWaterMark,
                                            int noOfItems,
                                            String entityRef) throws WebServiceException, IllegalArgumentException
    {
        return ServiceProxy.getNotices(noticeType, highWaterMark, noOfItems, entityRef, authenticationToken);
    }


    public void authenticate() throws WebServiceException
    {
        // A missing credential stops here before any service call and leaves the current token
        // untouched.
        if (username == null || password == null)
            throw new WebServiceException("username or password is null");

        // If ServiceProxy.authenticate throws, the earlier token is kept.
        authenticationToken = ServiceProxy.authenticate(username, password);
    }

    public void setAuthenticationDetails(String username, String password)
    {
        this.username = username;
        this.password = password;
    }


    public String getUsername()
    {
        return username;
    }
}
