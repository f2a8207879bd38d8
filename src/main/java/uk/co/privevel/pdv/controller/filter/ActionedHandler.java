package uk.co.privevel.pdv.controller.filter;

import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.resources.Resources;

public class ActionedHandler implements FilterDisplayHandler
{

    public void setBundleKey(String key)
    {
        // Don't care.  Not used
    }

    public String filterText(ColumnValue... values)
    {
        // Only the first value is read, and it must hold a non-null Integer or this line throws.
        // Any value other than 1 means unactioned.
        int actioned = (Integer)values[0].value;

        // Get the correct text depending on whether the filter is set to actioned or unactioned
        if (actioned == 1)
        {
            return Resources.getString("filtertext.actioned");
        }
        else
        {
            return Resources.getString("filtertext.unactioned");
        }
    }
}
