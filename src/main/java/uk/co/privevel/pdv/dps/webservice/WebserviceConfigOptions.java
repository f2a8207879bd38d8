/*
 * Names the webservice configuration keys as enum constants: service URLs, batch size, date
 * limits, timeout, retry counts and pauses. configKeys exposes them through Configurable.
 */
package uk.co.privevel.pdv.dps.webservice;

import uk.co.privevel.pdv.config.Configurable;
import uk.co.privevel.util.EnumUtil;

/**
 * Configuration option class
 */

public class WebserviceConfigOptions implements Configurable {

    public enum Webservice {
        mode,
        liveurl_auth,
        testurl_auth,
        liveurl_dps,
        testurl_dps,
        version,
        vendorId,
        limitPerRequest,
        download_notices_after,
        download_notice_no_of_days_before_now,
        timeout,
        max_retries,
        time_between_retries,
        time_between_successful_requests,
        time_between_successful_max_requests,
        successful_downloads_per_day,
        download_limit_on_timeout,
        test_proxy_url
    }

    @Override
    public String[] configKeys() {
        // Returns each Webservice constant name as a string, as built by EnumUtil.
        return EnumUtil.toStringArray(Webservice.class);
    }
}
