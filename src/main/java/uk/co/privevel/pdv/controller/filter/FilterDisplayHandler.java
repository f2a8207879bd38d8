package uk.co.privevel.pdv.controller.filter;

import uk.co.privevel.pdv.model.ColumnValue;

public interface FilterDisplayHandler
{
    /**
     * Specify the key used to display the particular text
     */
    public void setBundleKey(String key);

    /**
     * Returns the display text for a filter built from the column values it depends on.
     */
    public String filterText(ColumnValue... values);

}
