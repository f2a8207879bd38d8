package uk.co.privevel.pdv.controller.filter;

import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.resources.Resources;

/**
 * Handles the display of filter text that is the result of a group of filters.
 */
public class ORHandler implements FilterDisplayHandler
{

    public void setBundleKey(String key) {
        // Don't care.  Not used.
    }

    public String filterText(ColumnValue... values)
    {
        // Only the first value is read; it is the root of the group tree.
        return filterTextInternal(values[0]);
    }

    /**
     * Recursive method to deal with the hierarchical ColumnValue structure.
     * @param columnValue object representing current "level" of structure
     * @return String representation of the filter
     */
    private String filterTextInternal(ColumnValue columnValue)
    {
        StringBuffer stringBuffer = new StringBuffer();
        
        if (columnValue.childElements != null)
        {
            // If we've got children, then recurse
            stringBuffer.append("(");
            // An empty child list gives "()".
            for (ColumnValue childElement : columnValue.childElements)
            {
                // A buffer length of 1 means only "(" has been written, so the first child gets no
                // " or " before it. For example, children a and b give "(a or b)", and nested
                // groups give nested brackets.
                stringBuffer
                    .append((stringBuffer.length() != 1) ? " or " : "")
                    .append(filterTextInternal(childElement));
            }
            stringBuffer.append(")");
        }
        else
        {
            // If we've got a column value, then construct our key that relates to the filter, 
            // and display the filter text
            stringBuffer.append(Resources.getString(new StringBuilder(
                "filtertext.").append(columnValue.column).toString(),
                columnValue.value));
        }
        
        return stringBuffer.toString();
    }
}
