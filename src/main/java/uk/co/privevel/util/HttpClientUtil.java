/*
 * Creates Commons HttpClient instances set up from the application configuration. The webservice
 * timeout option sets both the socket read timeout and the connection timeout, and a custom retry
 * handler stops a request from being sent again after an I/O failure.
 */
package uk.co.privevel.util;

import java.io.IOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodRetryHandler;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.dps.webservice.WebserviceConfigOptions;

/**
 * Utility methods for working with HttpClient.
 */
public class HttpClientUtil
{
	/**
	 * Returns an <code>HttpClient</code> with default, appropriate settings.
	 *
	 * @return the default <code>HttpClient</code>
	 */
	public static HttpClient getDefaultClient()
	{
		HttpClient client = new HttpClient();
		// The configured integer is passed unchanged. HttpClient reads both timeout parameters as
		// milliseconds, so the same number limits both connecting and each wait for response data.
		client.getParams().setParameter("http.socket.timeout", ConfigOption.getInteger(
			ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout));
		client.getParams().setParameter("http.connection.timeout", ConfigOption.getInteger(
				ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, WebserviceConfigOptions.Webservice.timeout));
		// never retry a failed request
		client.getParams().setParameter("http.method.retry-handler", new HttpMethodRetryHandler() {
			public boolean retryMethod(final HttpMethod httpMethod,
			                           final IOException e, final int i) {
				return false;
			}
		});
		
		return client;
	}
}
