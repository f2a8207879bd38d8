/*
 * Checked exception for notice web service failures that sorts its cause into a FaultType, mainly
 * in the IOException constructor, which narrows from a general IO fault down to Axis faults and
 * their causes. A fault whose detail element is named DPSerror is parsed into a DPSError holding
 * the service's category, description and error code. isRetryable, isIOException and isTimeout
 * answer from the stored cause and fault type.
 */
package uk.co.privevel.pdv.dps.webservice;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.rmi.RemoteException;

import javax.net.ssl.SSLException;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.commons.httpclient.NoHttpResponseException;

@SuppressWarnings("serial")
public class WebServiceException extends Exception
{
    /**
     * Reads the category, description and errorCode attributes of a DPSerror detail element.
     */
    public static class DPSError
    {

        private static final String DESCRIPTION = "description";
        private static final String CATEGORY = "category";
        private static final String ERROR_CODE = "errorCode";

        /**
         * UNKNOWN stands in for any code string that matches no other constant.
         */
        public enum ErrorCode
        {
            DPS_ERR_CREDENTIAL_AUTHENTICATION,
            DPS_ERR_INVALID_TOKEN,
            DPS_ERR_TOKEN_AUTHENTICATION,
            DPS_ERR_INVALID_ENTITY,
            DPS_ERR_INVALID_VERSION,
            DPS_ERR_UNKNOWN_VERSION,
            DPS_ERR_INVALID_VENDOR_ID,
            DPS_ERR_INVALID_SERVICE,
            DPS_ERR_UNKNOWN_SERVICE,
            DPS_ERR_UNAUTHORISED_SERVICE,
            DPS_ERR_MISSING_ENTITY,
            DPS_ERR_ENTITYTYPE,
            DPS_ERR_MISSING_ENTITYTYPE,
            DPS_ERR_UNAUTHORISED_ENTITY,
            DPS_ERR_MISSING_DATATYPE,
            DPS_ERR_UNKNOWN_DATATYPE,
            DPS_ERR_INVALID_GOT,
            DPS_ERR_INVALID_NITEMS,
            DPS_ERR_SERVICE_UNAVAILABLE,
            DPS_ERR_INVALID_DATE,
            DPS_ERR_FUTURE_DATE,
            DPS_ERR_PAST_DATE,
            DPS_ERR_UNEXPECTED_ERROR,
            UNKNOWN,
            DPS_ERR_UNAUTHORISED_REFERENCE

        }

        private String category;
        private String description;
        /**
         * Null when the detail has no errorCode attribute; an unrecognised string becomes UNKNOWN
         * instead.
         */
        private ErrorCode errorCode;
        /**
         * Keeps the raw attribute text, which still holds the service's code when errorCode is
         * UNKNOWN.
         */
        private String errorCodeString;
        private static String DPSERROR="DPSerror";

        public DPSError(OMElement detail)
        {
            category=detail.getAttributeValue(new QName(CATEGORY));
            description=detail.getAttributeValue(new QName(DESCRIPTION));
            errorCodeString=detail.getAttributeValue(new QName(ERROR_CODE));
            if(errorCodeString!=null)
            {
                try
                {
                    errorCode=ErrorCode.valueOf(errorCodeString);
                }
                catch(IllegalArgumentException e)
                {
                    // valueOf needs an exact, case-sensitive match, so for instance a lower-case
                    // code ends up as UNKNOWN.
                    errorCode=ErrorCode.UNKNOWN;
                }


            }
        }

        /**
         * Only the credential code counts; the token codes such as DPS_ERR_INVALID_TOKEN return
         * false.
         */
        public boolean isAuthentication()
        {
            if(errorCode==ErrorCode.DPS_ERR_CREDENTIAL_AUTHENTICATION)
            {
                return true;
            }
            else
            {
                return false;
            }

        }

        public String getCategory()
        {
            return category;
        }

        public String getDescription()
        {
            return description;
        }

        public ErrorCode getErrorCode()
        {
            return errorCode;
        }

        public String getErrorCodeString()
        {
            return errorCodeString;
        }
    }

    /**
     * The constructors here set at most AUTHENTICATION, DPS_ERROR, UNKNOWN_HOST, CONNECTION,
     * SECURITY, OTHER_IO, OTHER_REMOTE, OTHER and PROXY_AUTHENTICATION; the remaining values can
     * only come from setFaultType.
     */
    public enum FaultType
    {
        AUTHENTICATION, DPS_ERROR, UNKNOWN_HOST, CONNECTION, SECURITY, OTHER_IO, OTHER_REMOTE, OTHER,PROXY_AUTHENTICATION,CONNECTION_PROXY,UNKNOWN_HOST_PROXY
        ,CONNECTION_PROXY_DOWNLOAD,CONNECTION_DOWNLOAD
    }

    /**
     * Every constructor other than the IOException one leaves this at OTHER.
     */
    private FaultType faultType = FaultType.OTHER;
    private DPSError dpsError;

    public WebServiceException()
    {
        super();
    }

    public WebServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public WebServiceException(String message)
    {
        super(message);
    }

    public WebServiceException(UnsupportedEncodingException e)
    {
        super(e);
    }

    /**
     * Each step may overwrite the previous one, so the most specific match wins; for example, an
     * AxisFault caused by UnknownHostException ends as UNKNOWN_HOST.
     */
    public WebServiceException(IOException e)
    {
        super(e);

        // A null argument fails this test and leaves the type at OTHER.
        if (e instanceof IOException)
        {
            faultType = FaultType.OTHER_IO;

            if (e instanceof RemoteException)
            {
                faultType = FaultType.OTHER_REMOTE;

                // Only the cause one level down is examined, so an AxisFault with no cause stays
                // OTHER_REMOTE.
                if (e instanceof AxisFault)
                {
                    AxisFault exception = (AxisFault) e;

                    if (exception.getCause() instanceof UnknownHostException)
                    {
                        faultType = FaultType.UNKNOWN_HOST;
                    }
                    else if (exception.getCause() instanceof SocketException
                        || exception.getCause() instanceof InterruptedIOException
                        || exception.getCause() instanceof NoHttpResponseException)
                    {
                        // A SocketTimeoutException is an InterruptedIOException, so timeouts land
                        // here as CONNECTION.
                        faultType = FaultType.CONNECTION;
                    }
                    else if (exception.getCause() instanceof SSLException)
                    {
                        faultType = FaultType.SECURITY;
                    }
                    else if (exception.getCause() instanceof IOException)
                    {
                        faultType = FaultType.OTHER_IO;
                    }

                    // find out if a dps error...
                    if (exception.getDetail() != null && exception.getDetail().getLocalName().equals(DPSError.DPSERROR))
                    {
                        // A DPSerror detail replaces whatever the cause set, for example turning
                        // UNKNOWN_HOST into DPS_ERROR.
                        this.faultType = FaultType.DPS_ERROR;
                        this.dpsError = new DPSError(exception.getDetail());

                        if (dpsError.isAuthentication())
                        {
                            this.faultType = FaultType.AUTHENTICATION;
                        }

                    }

                    // some authentication failures can only be recognised from the reason text
                    if ((exception.getReason() != null) && (this.faultType == FaultType.OTHER_REMOTE))
                    {

                        // Reason text is checked only when neither the cause nor the detail gave a
                        // type, since any earlier match moves the type away from OTHER_REMOTE.
                        if (exception
                            .getReason()
                            .contains(
                                "com.bea.wlw.runtime.jws.wssecurity.exception.WLWWSSEException: {http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd}FailedAuthentication"))
                        {
                            this.faultType = FaultType.AUTHENTICATION;
                        }

                        // Runs after the previous check, so a reason containing both texts ends as
                        // PROXY_AUTHENTICATION; any reason containing 407 anywhere matches.
                        if(exception.getReason().contains("407"))
                        {
                            faultType=FaultType.PROXY_AUTHENTICATION;
                        }


                    }
                }
            }
        }
    }

    public DPSError getDpsError()
    {
        return dpsError;
    }

    public WebServiceException(XMLStreamException e)
    {
        super(e);
    }

    public WebServiceException(FactoryConfigurationError e)
    {
        super(e);
    }

    /**
     * Like the other cause-only constructors, this keeps fault type OTHER, and because the cause
     * is not an IOException the exception is never retryable.
     */
    public WebServiceException(ItemCountMismatchException e)
    {
        super(e);
    }

    public WebServiceException(URISyntaxException e)
    {
        super(e);
    }

    /**
     * The argument order is the reverse of the two-argument constructor above.
     */
    public WebServiceException(Exception cause, String message)
    {
        super(message, cause);
    }

    /**
     * @return the faultType
     */
    public FaultType getFaultType()
    {
        return faultType;
    }

    /**
     * @param faultType the faultType to set
     */
    public void setFaultType(final FaultType faultType)
    {
        // Replaces the type the constructor chose, which is the only way to get CONNECTION_PROXY,
        // UNKNOWN_HOST_PROXY, CONNECTION_PROXY_DOWNLOAD or CONNECTION_DOWNLOAD.
        this.faultType = faultType;
    }

    /**
     * True for any IOException cause, including an UnsupportedEncodingException passed to its own
     * constructor, even though that leaves the type at OTHER.
     */
    public boolean isIOException()
    {
        if (getCause() != null && getCause() instanceof IOException)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * An IO cause is retried unless the type is SECURITY, DPS_ERROR or AUTHENTICATION, so
     * UNKNOWN_HOST, CONNECTION and PROXY_AUTHENTICATION all return true; a non-IO cause such as an
     * XMLStreamException always returns false.
     */
    public boolean isRetryable()
    {
        if (isIOException())
        {

            if (this.faultType == FaultType.SECURITY || this.faultType == FaultType.DPS_ERROR || this.faultType == FaultType.AUTHENTICATION)
            {
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }

    }

    /**
     * True only for an AxisFault whose own cause is a SocketTimeoutException; a
     * SocketTimeoutException stored directly as the cause gives false.
     */
    public boolean isTimeout()
    {
        if (getCause() != null)
        {
            if (getCause() instanceof AxisFault)
            {
                AxisFault af = ((AxisFault) getCause());
                if (af.getCause() != null)
                {
                    if (af.getCause() instanceof SocketTimeoutException)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
