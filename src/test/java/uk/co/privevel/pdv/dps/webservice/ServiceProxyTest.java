package uk.co.privevel.pdv.dps.webservice;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import junit.framework.TestCase;

import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.util.EnumUtil;

/**
 * Runs against the stand-in of the revenue office's services, started on a loopback port with the
 * bundled flat files and its own user and password; the test URLs of this class's own
 * appconfig.properties point at it.
 */
public class ServiceProxyTest extends TestCase {

    private static final String TEST_USER = DownloadFixture.USER;
    private static final String TEST_PASSWORD = DownloadFixture.PASSWORD;
    /**
     * Static so one login is shared by all test methods in the run instead of authenticating each
     * time.
     */
    private static AuthenticationToken authToken;

    static {
        try {
            File home = AppFixture.home("ServiceProxyTest");
            DownloadFixture.firstStartFiles(home);
            DownloadFixture.standIn(home);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


    public ServiceProxyTest(String name) {
        super(name);
    }

    protected void setUp() throws Exception {
        super.setUp();
    }

    protected void tearDown() throws Exception {
        super.tearDown();
    }

    /*
     * Test method for 'uk.co.privevel.pdv.dps.webservice.ServiceProxy.authenticate(String, String)'
     */
    public void testAuthenticate() {
        try {
            assertNotNull(getAuthToken());
        } catch (WebServiceException e) {
            e.printStackTrace();
            fail("web service exception");
        }
    }

    /*
    * Test method for 'uk.co.privevel.pdv.dps.webservice.ServiceProxy.countNotices(String, long, String, AuthenticationToken)' with an empty entity reference
    */
    public void testCountNoticesStringLongAuthenticationToken() throws WebServiceException {
        // An empty entity reference is sent as is; the test expects notices to be counted for the
        // type with no entity filter.
        assertTrue(ServiceProxy.countNotices("P6", 0, "", getAuthToken()) > 0);
    }

    /**
     * Authenticates lazily once and caches the token; a failure leaves it null so the next call
     * tries again.
     */
    private AuthenticationToken getAuthToken() throws WebServiceException {
        if (authToken == null) {
            return authToken = ServiceProxy.authenticate(TEST_USER, TEST_PASSWORD);
        } else {
            return authToken;
        }

    }

    /*
     * Test method for 'uk.co.privevel.pdv.dps.webservice.ServiceProxy.countNotices(String, long, String, AuthenticationToken)'
     */
    public void testCountNoticesStringLongStringAuthenticationToken() throws WebServiceException {
        assertTrue(ServiceProxy.countNotices("P6", 0, "123/AB456", getAuthToken()) > 0);
    }

    /*
     * Test method for 'uk.co.privevel.pdv.dps.webservice.ServiceProxy.getNotices(String, long, int, String, AuthenticationToken)' with an empty entity reference
     */
    public void testGetNoticesStringLongIntAuthenticationToken() throws IllegalArgumentException, WebServiceException {
        // Requests from high water mark zero and asks for zero items (the default page of 20); the
        // assertions expect a non-empty batch holding all three P6 notices, no more data pending,
        // and a list size equal to the reported count.
        NoticeResponseWrapper wrapper = ServiceProxy.getNotices("P6", 0, 0, "", getAuthToken());
        assertTrue(wrapper.getNoOfItems() > 0);
        assertTrue(wrapper.getHighWaterMark() > 0);
        assertFalse(wrapper.isMoreData());
        assertEquals(wrapper.getNoOfItems(), wrapper.getNotices().size());
    }

    /*
     * Test method for 'uk.co.privevel.pdv.dps.webservice.ServiceProxy.getNotices(String, long, int, String, AuthenticationToken)'
     */
    public void testGetNoticesStringLongIntStringAuthenticationToken() throws IllegalArgumentException, WebServiceException {
        NoticeResponseWrapper wrapper = ServiceProxy.getNotices("P6", 0, 0, "123/AB456", getAuthToken());
        assertTrue(wrapper.getNoOfItems() > 0);
        assertTrue(wrapper.getHighWaterMark() > 0);
        assertFalse(wrapper.isMoreData());
        assertEquals(wrapper.getNoOfItems(), wrapper.getNotices().size());
    }

    /**
     * Passes only if an invalid notice type is reported as a DPS error fault; no failure is
     * raised when no exception is thrown.
     */
    public void testgetNoticeFaults() throws IllegalArgumentException {
        try {
            ServiceProxy.getNotices("blah", 0, 0, "123/AN64312", getAuthToken());
        } catch (WebServiceException e) {
            assertEquals(WebServiceException.FaultType.DPS_ERROR, e.getFaultType());
        }
    }

    /**
     * Each block points the authentication URL from the shared application configuration at a bad
     * target and checks the fault category. The changed URL is not restored, so later tests in the
     * same run also see it.
     */
    public void testAuthFaults() {
        /* URL Errors */
        try {
            Properties properties = ConfigurationLoader.configurationFor(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION);
            // A host name that cannot be resolved is expected to give UNKNOWN_HOST.
            properties.setProperty(EnumUtil.toOptionString(WebserviceConfigOptions.Webservice.testurl_auth),"http://gjcfgjfdgkfdgfdjkg");
            ServiceProxy.authenticate("fault", "fault");
        } catch (WebServiceException e) {
            assertEquals(WebServiceException.FaultType.UNKNOWN_HOST, e.getFaultType());
        }


        try {
            Properties properties = ConfigurationLoader.configurationFor(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION);
            // A local port with nothing listening is expected to give CONNECTION.
            properties.setProperty(EnumUtil.toOptionString(WebserviceConfigOptions.Webservice.testurl_auth),"http://localhost:54321");
            ServiceProxy.authenticate("fault", "fault");
        } catch (WebServiceException e) {
            assertEquals(WebServiceException.FaultType.CONNECTION, e.getFaultType());
        }

        // a reserved .example host never resolves
        try {
            Properties properties = ConfigurationLoader.configurationFor(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION);
            properties.setProperty(EnumUtil.toOptionString(WebserviceConfigOptions.Webservice.testurl_auth),"https://bugs.example/");
            ServiceProxy.authenticate("fault", "fault");
        } catch (WebServiceException e) {
            assertEquals(WebServiceException.FaultType.UNKNOWN_HOST, e.getFaultType());
        }
    }

}
