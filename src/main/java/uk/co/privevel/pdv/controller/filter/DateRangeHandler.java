/*
 * Builds the display text for a date filter from column values whose operator is ">=" (the from
 * date) or "<=" (the to date), then picks a resource template by which of the two bounds are
 * present. The column label comes from resolving the bundle key, so setBundleKey must be called
 * before filterText.
 */
package uk.co.privevel.pdv.controller.filter;

import java.sql.Date;

import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

public class DateRangeHandler implements FilterDisplayHandler
{

    /**
     * Resolved through Resources and passed as the first template argument, ahead of the formatted
     * dates.
     */
    private String key;

    public String filterText(ColumnValue... values)
    {

        Date fromDate = null;
        Date toDate = null;

        // Values with any other operator are ignored, and a later value with the same operator
        // overwrites an earlier one.
        for (ColumnValue cv : values)
        {
            if (cv.operator.equals(">="))
            {
                fromDate = (Date)cv.value;
            }
            else if (cv.operator.equals("<="))
            {
                toDate = (Date)cv.value;
            }
        }

        if (fromDate != null && toDate != null)
        {
            // Both to and from dates have been set
            return Resources.getString("filtertext.daterange.both", Resources
                .getString(key), Util.convertDateForDisplay(fromDate), Util
                .convertDateForDisplay(toDate));
        }
        else if (fromDate != null && toDate == null)
        {
            // Just from date set
            return Resources.getString("filtertext.daterange.from", Resources
                .getString(key), Util.convertDateForDisplay(fromDate));
        }
        else if (fromDate == null && toDate != null)
        {
            // Just to date set
            return Resources.getString("filtertext.daterange.to", Resources
                .getString(key), Util.convertDateForDisplay(toDate));
        }
        // Reached when no value has either operator, including an empty argument list.
        return "";
    }

    public void setBundleKey(String key)
    {
        this.key = key;
    }
}
