package uk.co.privevel.pdv.controller.filter;

import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.resources.Resources;

public class DefaultFilterHandler implements FilterDisplayHandler
{

    private String key;

    /**
     * Default behaviour.  Returns the text for the bundle key, formatted with
     * the value of the first column value.
     * @param values the column values that this filter is dependent upon
     * @return String representation of the filter 
     */
    public String filterText(ColumnValue... values)
    {
        // Only the first value is used. An empty array throws, and setBundleKey must have been
        // called first.
        return Resources.getString(key, values[0].value);
    }

    public void setBundleKey(String key)
    {
        this.key = key;
    }
}
