package uk.co.privevel.pdv.dps.webservice;

import java.sql.Date;

/**
 * Callback handed each batch of downloaded notices, one call per retrieved response for the given
 * profile.
 */
public interface NoticeResponseProcessor
{

    /**
     * Call back method for when doing a download.
     *
     * @param profileId ID of profile being processed.
     * @param notices Notices to be processed.
     * @param date
     * @throws NoticeResponseProcessException if an error happens during notice processing.
     */
    public void processNoticeResponse(long profileId, NoticeResponseWrapper notices, Date date)
        throws NoticeResponseProcessException;
}
