package uk.co.privevel.pdv.model.helper;

/**
 * Stores the data for a table cell: the text to display and the value to sort by, allowing the rows
 * to be sorted when the user clicks on table headers.
 *
 */
public class SortableCell implements Comparable<SortableCell> {
    private String display;
    private Comparable<Object> sortBy;

    public SortableCell(String display, Comparable<Object> sortBy) {
        this.display = display;
        this.sortBy = sortBy;
    }

    /**
     * If sortBy is a String, does a compareToIgnoreCase() using it, for any other object type does
     * a straightforward compareTo().
     * @param otherSortableCell         the other item in the comparison
     * @return the amount by which this object of sort criteria precedes the other object of sort
     *         criteria.  Will be negative if this object precedes the other object.
     */
    @Override
    public int compareTo(SortableCell otherSortableCell) {
        // A String sort key is compared case-insensitively, so the other cell's key must also be a
        // String or the cast fails with a ClassCastException.
        if ((Object)sortBy instanceof String) {
            return ((String)(Object)sortBy).compareToIgnoreCase((String)(Object)otherSortableCell.sortBy);
        } else {
            // Non-string keys rely on their own compareTo, so both cells in one column need
            // mutually comparable keys; a null key throws a NullPointerException.
            return sortBy.compareTo(otherSortableCell.sortBy);
        }
    }

    @Override
    public String toString() {
        // The table shows the display text, while ordering uses only sortBy.
        return display;
    }
}
