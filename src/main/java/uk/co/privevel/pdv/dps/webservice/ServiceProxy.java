package uk.co.privevel.pdv.dps.webservice;

import java.rmi.RemoteException;
import java.sql.Date;
import java.util.Calendar;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.Options;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader.ConfigType;
import uk.co.privevel.pdv.config.ProxyConfig;
import uk.gov.ralvavo.tpvs.dps.DpsStub;
import uk.gov.ralvavo.tpvs.dpsauthentication.DpsauthenticationStub;

/**
 * Proxy to read the authentication and data requesting services.
 */
public class ServiceProxy {


    /**
     * Static fixed prefileds required to interact with the web sercvice
     */
    private static final String DPS_ENTITY_TYPE = "EmpRef";
    /**
     * Every DPS request uses the same entity type and service, so only the notice type and entity
     * reference differ between calls.
     */
    private static final String DPS_SERVICE = "PAYE";

    /*
     * Default service URLs, timeout (milliseconds), version, vendor id and request limit
     */
    private static final String DEFAULT_TEST_AUTH_URL = "https://www.tpvs.ralvavo.gov.uk/dpsauthentication/dpsauthentication.jws";
    private static final String DEFAULT_LIVE_AUTH_URL = "https://ws.ralvavo.gov.uk/dpsauthentication/service";
    private static final String DEFAULT_TEST_DPS_URL = "https://www.tpvs.ralvavo.gov.uk/dps/dps.jws";
    private static final String DEFAULT_LIVE_DPS_URL = "https://ws.ralvavo.gov.uk/dps/service";
    /**
     * The timeout is in milliseconds, so 10000 means each call waits up to 10 seconds.
     */
    private static final Integer DEFAULT_TIMEOUT = 10000;
    private static final Integer DEFAULT_VERSION = 1;
    private static final String DEFAULT_VENDORID = "VENDOR_ID_PLACEHOLDER";
    /**
     * This is only registered as a default here; nothing in this class reads the limit.
     */
    private static final Integer DEFAULT_LIMIT_PER_REQUEST = 0;
    
    private static Logger logger = Logger.getLogger(ServiceProxy.class);

    static {
      // The defaults are registered when the class loads, so every ConfigOption lookup below finds
      // a value even when the application configuration leaves it out.
      ConfigOption.setDefault(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.testurl_auth, DEFAULT_TEST_AUTH_URL);
      ConfigOption.setDefault(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.liveurl_auth, DEFAULT_LIVE_AUTH_URL);
      ConfigOption.setDefault(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.testurl_dps, DEFAULT_TEST_DPS_URL);
      ConfigOption.setDefault(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.liveurl_dps, DEFAULT_LIVE_DPS_URL);
      ConfigOption.setDefault(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout, DEFAULT_TIMEOUT.toString());
      ConfigOption.setDefault(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.version, DEFAULT_VERSION.toString());
      ConfigOption.setDefault(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.vendorId, DEFAULT_VENDORID);
      ConfigOption.setDefault(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.limitPerRequest, DEFAULT_LIMIT_PER_REQUEST.toString());
    }

    /**
     * Used to authicate the user to the web service using the authentication web service.
     *
     * @param username          the account name
     * @param password          the password
     * @return                   The authentication token to allow the user to query the service
     * @throws WebServiceException Thrown if the service cannot be contacted
     */
    public static AuthenticationToken authenticate(String username, String password) throws WebServiceException {
        // Version and vendor id are read from configuration on every call, so a configuration
        // change applies to the next request without a restart.
        try {
            int version = ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.version);
            String vendorId = ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.vendorId);
            DpsauthenticationStub.DPSrequestToken token = createToken(version, vendorId);

             // create stub to auth web service
            DpsauthenticationStub dpsAuthStub = new DpsauthenticationStub(getServiceURL(true));
            // get the service client
            ServiceClient client = dpsAuthStub._getServiceClient();
            // set the options for the service client
            setOptions(client);
            // add the security part to the header
            client.addHeader(createWSSecurityHeader(username, password));

            // The token result comes back as text with its XML wrapped in CDATA or entity-escaped,
            // so the markers are stripped and &lt; and &gt; turned back into angle brackets before
            // AuthenticationToken gets it. For example "<![CDATA[<a>]]>" becomes "<a>", and
            // "&lt;a&gt;" becomes "<a>". Only those two entities are unescaped; others such as
            // &amp; are left as they are.
            return new AuthenticationToken(dpsAuthStub.DPSrequestToken(token)
                    .getDPSrequestTokenResult()
                    .replace("<![CDATA[","")
                    .replace("]]>","")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
            );
        } catch (RemoteException e) {
            // The AxisFault fields are logged before wrapping, because the WebServiceException
            // keeps only the exception itself.
            if (e instanceof AxisFault) {
                debugAxisFault((AxisFault)e);
            }
            throw new WebServiceException(e);
        } catch (XMLStreamException e) {
            // Both this and the error below can come from building the token request, and they are
            // wrapped so callers handle a single exception type.
            throw new WebServiceException(e);
        } catch (FactoryConfigurationError e) {
            throw new WebServiceException(e);
        }
    }

    // Pick the configured test or live URL of the authentication or DPS service
    private static String getServiceURL(boolean authService) {
        // Any mode other than TEST, including a missing setting, falls through to the live URLs,
        // since LIVE is the fallback and the default branch catches everything else.
        WebserviceMode mode = ConfigOption.getForEnum(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.mode, WebserviceMode.class, WebserviceMode.LIVE);
        String serviceURL = null;

        switch (mode) {
            case TEST:
                serviceURL = (authService ? ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.testurl_auth) : ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.testurl_dps));
                break;
            default:
                serviceURL = (authService ? ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.liveurl_auth) : ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.liveurl_dps));
                break;
        }

        return serviceURL;
    }

    /**
     * Proxy settings are read from ProxyConfig each time this runs, so a changed proxy takes
     * effect on the next call. The timeout and the no-chunking setting are applied whether or not
     * a proxy is used.
     */
    private static void setOptions(ServiceClient client) {
        Options options = client.getOptions();
        ProxyConfig proxyConfig = ProxyConfig.getInstance();
        // see if we need to set the proxy information
        if (proxyConfig.isUseProxy()) {
            HttpTransportProperties.ProxyProperties proxyProperties = new HttpTransportProperties.ProxyProperties();
            if (proxyConfig.isAuth()) {
                // check if the user information contains a domain seperated by a slash delimiter \
                String domainAndUser = proxyConfig.getUser();
                String user = domainAndUser;
                String domain = "";
                int index = domainAndUser.indexOf("\\");
                if (index != -1) {
                    domain = domainAndUser.substring(0, index);
                    user = domainAndUser.substring(index + 1);
                }
                proxyProperties.setUserName(user);
                proxyProperties.setDomain(domain);
                proxyProperties.setPassWord(proxyConfig.getPassword());
            }
            // If no proxy port is configured, port 0 is passed instead of null, because the setter
            // needs a number.
            proxyProperties.setProxyPort(proxyConfig.getPort() != null ? proxyConfig.getPort() : 0);
            proxyProperties.setProxyName(proxyConfig.getAddress());
            options.setProperty(HTTPConstants.PROXY, proxyProperties);

            // Only the user name and domain are logged here; the proxy password is not.
            logger.info("using proxy " + proxyConfig.getAddress() + ":" + proxyConfig.getPort() + " user=" + proxyProperties.getUserName() + " domain=" + proxyProperties.getDomain());
        }
        // The timeout in milliseconds comes from configuration, with 10000 as the default.
        options.setTimeOutInMilliSeconds(ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout));
        // Disable chunked transfer encoding for the requests
        options.setProperty(HTTPConstants.CHUNKED, Boolean.FALSE);
    }


    // Constants required to put the authentication details together
    private static final String WSS_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
    private static final String UTP_TYPE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
    private static final String SECURITY = "Security";
    private static final String USERNAME_TOKEN = "UsernameToken";
    private static final String USERNAME = "Username";
    private static final String PASSWORD = "Password";

    /**
     * Create the <wsse:Security><wsse:UsernameToken><wsse:Username>...</wsse:Username><wsse:Password Type="..">...</wsse:Password>
     * </wsse:UsernameToken></wsse:Security>
     * Add to the axis2 header
     *
     * @param username  User name for access
     * @param password  password for autentication
     *
     * @return          AXIOM OMElement containing all of the element nodes
     */
    private static OMElement createWSSecurityHeader(String username, String password) {
        // These elements become the WS-Security UsernameToken header that is sent only to the
        // authentication service. The DPS calls send the returned token instead.
        OMFactory omFactory = OMAbstractFactory.getOMFactory();

        // create the element nodes
        OMElement securityNode = omFactory.createOMElement(new QName(WSS_NS, SECURITY, "wsse"), null);
        OMElement usernameTokenNode = omFactory.createOMElement(new QName(WSS_NS, USERNAME_TOKEN, "wsse"), null);
        OMElement usernameNode = omFactory.createOMElement(new QName(WSS_NS, USERNAME, "wsse"), null);
        // add the data
        usernameNode.setText(username);
        OMElement passwordNode = omFactory.createOMElement(new QName(WSS_NS, PASSWORD, "wsse"), null);
        passwordNode.setText(password);
        // set as plain text attibute required for the service
        passwordNode.addAttribute(omFactory.createOMAttribute("Type", null, UTP_TYPE));
        // Now build the required hierarchy
        usernameTokenNode.addChild(usernameNode);
        // The username element is added before the password element, matching the order shown in
        // the method's description.
        usernameTokenNode.addChild(passwordNode);
        securityNode.addChild(usernameTokenNode);

        return securityNode;
    }
    
    public enum WebserviceMode {LIVE, TEST};

    /**
     * The same configured version and vendor id are sent in the token request as in the DPS
     * requests.
     */
    private static DpsauthenticationStub.DPSrequestToken createToken(int version, String vendorId) {
        DpsauthenticationStub.DPSrequestToken token = new DpsauthenticationStub.DPSrequestToken();
        token.setVersion(version);
        token.setVendorID(vendorId);
        return token;
    }

    /**
     * Calculate the number of timestamps that oocure after the last date requested
     * High Water Mark must be saved in order to re-request unreturned responses
     *
     * @param noticeType        The type of notices the user has requested to view
     * @param highWaterMark     The last time the user has requested notices from the system
     * @param entityRef         The reference of the company to search for in the notice service
     * @param authenticationToken The token provided for accessing the server
     * @return                  The number of notices reported by the service
     * @throws WebServiceException Thrown if the system cannot communicate with the web server
     */
    public static long countNotices(String noticeType, long highWaterMark, String entityRef, AuthenticationToken authenticationToken) throws WebServiceException {
        try {
            int version = ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.version);
            String vendorId = ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.vendorId);
            DpsStub.DPSquery dpsQuery = createDPSQuery(noticeType, highWaterMark, entityRef, version, vendorId);

             // create stub to dps web service
            DpsStub dpsStub = new DpsStub(getServiceURL(false));
            // get the service client
            ServiceClient client = dpsStub._getServiceClient();
            // set the options for the service client
            setOptions(client);
            // add the security part to the header
            client.addHeader(authenticationToken.getAuthenticationToken());

            // The returned value is the service's own count of notices after the given high water
            // mark.
            return dpsStub.DPSquery(dpsQuery).getDPSqueryResult();
        } catch (RemoteException e) {
            if (e instanceof AxisFault) {
                debugAxisFault((AxisFault)e);
            }
            throw new WebServiceException(e);
        }
    }

    /**
     * Get the high water mark for a date, the earliest high water mark for a given date
     *
     * @param date          The date to generate a high water mark time stamp for
     * @param noticeType    The notice type requested
     * @param entityRef     entity's reference
     * @param authenticationToken the athentication token for the webserver
     * @return              The high water mark returned by the service
     * @throws WebServiceException Thrown if the service call fails
     */
    public static long dateToHighWaterMark(Date date, String noticeType, String entityRef, AuthenticationToken authenticationToken) throws WebServiceException {
        try {
            int version = ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.version);
            String vendorId = ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.vendorId);
            DpsStub.DPSdate2Index dPSdate2Index = createDPSDateToIndex(date, noticeType, entityRef, version, vendorId);

            // create stub to dps web service
            DpsStub dpsStub = new DpsStub(getServiceURL(false));
            // get the service client
            ServiceClient client = dpsStub._getServiceClient();
            // set the options for the service client
            setOptions(client);
            // add the security part to the header
            client.addHeader(authenticationToken.getAuthenticationToken());

            // The service picks the high water mark that matches the date. A date the service
            // counts as too far in the past comes back as a DPS_ERR_PAST_DATE fault.
            return dpsStub.DPSdate2Index(dPSdate2Index).getDPSdate2IndexResult();
        } catch (RemoteException e) {
            WebServiceException webserviceFault = new WebServiceException(e);
            // A DPS_ERR_PAST_DATE fault is still thrown to the caller, but the AxisFault details
            // are not logged for it. Every other remote fault, including other DPS error codes, is
            // logged before being thrown.
            if (webserviceFault.getFaultType() != WebServiceException.FaultType.DPS_ERROR ||
                    webserviceFault.getDpsError().getErrorCode() != WebServiceException.DPSError.ErrorCode.DPS_ERR_PAST_DATE) {
                if (e instanceof AxisFault) {
                    debugAxisFault((AxisFault)e);
                }
            }
            throw webserviceFault;
        }
    }

    private static DpsStub.DPSdate2Index createDPSDateToIndex(Date date, String noticeType, String entityRef, int version, String vendorId) {
        Calendar calendar = Calendar.getInstance();
        // The java.sql.Date is converted through a Calendar in the default time zone, because the
        // request takes a Calendar.
        calendar.setTime(date);
        DpsStub.DPSdate2Index dpsDate2Index = new DpsStub.DPSdate2Index();
        dpsDate2Index.setDataType(noticeType);
        dpsDate2Index.setEntity(entityRef);
        dpsDate2Index.setEntityType(DPS_ENTITY_TYPE);
        dpsDate2Index.setService(DPS_SERVICE);
        dpsDate2Index.setVendorID(vendorId);
        dpsDate2Index.setVersion(version);
        dpsDate2Index.setDate(calendar);
        return dpsDate2Index;
    }

    private static DpsStub.DPSquery createDPSQuery(String noticeType, long highWaterMark, String entityRef, int version, String vendorId) {
        DpsStub.DPSquery dpsQuery = new DpsStub.DPSquery();
        dpsQuery.setDataType(noticeType);
        dpsQuery.setEntity(entityRef);
        dpsQuery.setEntityType(DPS_ENTITY_TYPE);
        // "Got" carries the high water mark, so the count covers only notices after it.
        dpsQuery.setGot(highWaterMark);
        dpsQuery.setService(DPS_SERVICE);
        dpsQuery.setVendorID(vendorId);
        dpsQuery.setVersion(version);
        return dpsQuery;
    }

    /**
     * Get the notices from a webserver based on the #noOfItems to be downloaded from the #highWaterMark
     * timestamp.
     *
     * @param noticeType    The type of notice requested
     * @param highWaterMark  The first time stamp to request
     * @param noOfItems     Number of items to download, this is the maximum amount, the server can return less
     * @param entityRef     the entity's reference for the user
     * @param authenticationToken The token provided for accessing the server
     *
     * @return              A notice response wrapper, which provides Notice enumeration and additional context
     *                      required to gather two or more sets of notices using the same request parameters
     * @throws WebServiceException Thrown if system cannot contact web server
     * @throws IllegalArgumentException Thrown for invalid arguments
     */
    public static NoticeResponseWrapper getNotices(String noticeType,
                                                   long highWaterMark,
                                                   int noOfItems,
                                                   String entityRef,
                                                   AuthenticationToken authenticationToken
    ) throws WebServiceException, IllegalArgumentException {
        try {
            int version = ConfigOption.getInteger(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.version);
            String vendorId = ConfigOption.get(ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.vendorId);
            DpsStub.DPSretrieve dpsRetrieve = createDPSRetrieve(noticeType, highWaterMark, entityRef, noOfItems, version, vendorId);

             // create stub to dps web service
            DpsStub dpsStub = new DpsStub(getServiceURL(false));
            // get the service client
            ServiceClient client = dpsStub._getServiceClient();
            // set the options for the service client
            setOptions(client);
            // add the security part to the header
            client.addHeader(authenticationToken.getAuthenticationToken());

            // The wrapper keeps the notice type, entity and starting mark, so a follow-up request
            // can use the same parameters.
            return new NoticeResponseWrapper(noticeType, entityRef, highWaterMark, dpsStub.DPSretrieve(dpsRetrieve));
        } catch (RemoteException e) {
            if (e instanceof AxisFault) {
                debugAxisFault((AxisFault)e);
            }
            throw new WebServiceException(e);
        }
    }

    private static void debugAxisFault(AxisFault e) {
        logger.error("fault action " + e.getFaultAction());
        logger.error("fault node " + e.getFaultNode());
        logger.error("fault role " + e.getFaultRole());
        logger.error("fault type " + e.getFaultType());
        logger.error("fault message " + e.getMessage());
        logger.error("fault node uri " + e.getNodeURI());
        logger.error("fault reason " + e.getReason());
        logger.error("fault reason " + (e.getDetail() != null ? e.getDetail().toString() : ""));
    }

    private static DpsStub.DPSretrieve createDPSRetrieve(String noticeType, long highWaterMark, String entityRef, int noOfItems, int version, String vendorId) {
        DpsStub.DPSretrieve dpsRetrieve = new DpsStub.DPSretrieve();
        dpsRetrieve.setDataType(noticeType);
        dpsRetrieve.setEntity(entityRef);
        dpsRetrieve.setEntityType(DPS_ENTITY_TYPE);
        // "Got" carries the high water mark, the starting point for the notices returned.
        dpsRetrieve.setGot(highWaterMark);
        dpsRetrieve.setService(DPS_SERVICE);
        dpsRetrieve.setVendorID(vendorId);
        // noOfItems is the most that can be returned; the service may send fewer.
        dpsRetrieve.setNItems(noOfItems);
        dpsRetrieve.setVersion(version);
        return dpsRetrieve;
    }

}
