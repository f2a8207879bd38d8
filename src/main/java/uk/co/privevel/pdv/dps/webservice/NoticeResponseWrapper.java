/*
 * Holds one batch of retrieved notices together with its paging header: whether more data is
 * waiting, the item count and the high water mark, plus the notice type, entity reference and
 * start point of the request. One constructor takes these values directly, and the other reads
 * them from a DPS retrieve response and keeps that response too. Every getter returns stored state
 * with no computation.
 */
package uk.co.privevel.pdv.dps.webservice;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMElement;

import uk.gov.ralvavo.tpvs.dps.DpsStub;

public class NoticeResponseWrapper
{
    /**
     * The first constructor replaces this with the caller's list, so that list is shared rather
     * than copied; getNotices hands out this same object.
     */
    private List<OMElement> notices = new ArrayList<OMElement>();
    private boolean moreData;
    private long noOfItems;
    private long highWaterMark;
    private String entityRef;
    private String noticeType;
    private long requestedFrom;
    /**
     * Stays null when the values-only constructor is used.
     */
    private DpsStub.DPSretrieveResponse response;

    public NoticeResponseWrapper(final String noticeType,
                                 final String entityRef,
                                 final long requestedFrom,
                                 final boolean moreData,
                                 final long noOfItems,
                                 final long highWaterMark,
                                 List<OMElement> notices)
    {
        this.noticeType = noticeType;
        this.entityRef = entityRef;
        this.requestedFrom = requestedFrom;
        this.moreData = moreData;
        this.noOfItems = noOfItems;
        this.highWaterMark = highWaterMark;
        this.notices = notices;
    }

    public NoticeResponseWrapper(final String noticeType,
                                 final String entityRef,
                                 final long requestedFrom,
                                 final DpsStub.DPSretrieveResponse retrieve)
    {
        DpsStub.DPSheader_type1 dpsHeader = retrieve.getDPSdata().getDPSheader();
        moreData = dpsHeader.getMoreData();
        noOfItems = dpsHeader.getNItemsReturned().getNItemsReturned_type2().longValue();
        highWaterMark = dpsHeader.getHighWaterMark().getHighWaterMark_type2().longValue();
        // Elements are gathered only when the header reports items, so with a reported count of 0
        // any extra elements are ignored and the list stays empty.
        if (noOfItems > 0)
        {
            for (OMElement notice : retrieve.getDPSdata().getExtraElement())
            {
                notices.add(notice);
            }
        }
        this.noticeType = noticeType;
        this.entityRef = entityRef;
        this.requestedFrom = requestedFrom;
        this.response = retrieve;
    }

    public DpsStub.DPSretrieveResponse getResponse()
    {
        return response;
    }

    public List<OMElement> getNotices()
    {
        return notices;
    }

    public boolean isMoreData()
    {
        return moreData;
    }

    public long getNoOfItems()
    {
        return noOfItems;
    }

    public long getHighWaterMark()
    {
        return highWaterMark;
    }

    public String getEntityRef()
    {
        return entityRef;
    }

    public String getNoticeType()
    {
        return noticeType;
    }

    public long getRequestedFrom()
    {
        return requestedFrom;
    }
}
