/*
 * Turns a notice set's configured search fields into typed search inputs, converts the values
 * entered for them into ColumnValue criteria, and wraps a list of search results so a Swing table
 * can show them. On the search side, NoticeSearchDisplayHelper builds one SearchField per search
 * field of the set. Each field picks its input type when it is constructed, then validates a raw
 * value and appends criteria in addColumnValuesToList, nesting child criteria under an operator.
 * On the result side, NoticeResultDisplayHelper pairs the results with ColumnData objects, one per
 * visible display column, which render each notice property as a string or a SortableCell. The two
 * static factories at the end create both helpers.
 */
package uk.co.privevel.pdv.controller;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.JTable;

import uk.co.privevel.pdv.config.ConfigurationSetupException;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeField;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeSet;
import uk.co.privevel.pdv.model.helper.SearchFieldList;
import uk.co.privevel.pdv.model.helper.SearchFieldList.SearchFieldValueItem;
import uk.co.privevel.pdv.model.helper.SortableCell;
import uk.co.privevel.pdv.util.Converter;
import uk.co.privevel.resources.Resources;

/** This helper class holds methods used to manage search queries */
public class Search {

    /** Helper class used to store variables to display item search screen */
    public static class NoticeSearchDisplayHelper {
        /**
         * Input kinds a search field can take; the SearchField constructor chooses one, and
         * addColumnValuesToListInternal picks the criterion shape from it.
         */
        public static enum FieldType {
            DateRange, Checkbox, TextField, ListField, TextFieldLike
        }

        private NoticeCategory.NoticeSet noticeSet;

        /**
         * Index from column name to field, filled by the constructor; if two search fields share a
         * name, the later one replaces the earlier here while both stay in searchFields.
         */
        HashMap<String, SearchField> searchFieldMap = new HashMap<String, SearchField>();
        private List<SearchField> searchFields;

        public NoticeCategory.NoticeSet getNoticeSet() {
            return noticeSet;
        }

        public List<SearchField> getSearchFields() {
            return searchFields;
        }

        public SearchField getSearchField(String field) {
            return searchFieldMap.get(field);
        }

        public NoticeSearchDisplayHelper(NoticeCategory.NoticeSet noticeSet) {
            this.noticeSet = noticeSet;
            // Every field gets its type and list values here, so a ListField whose value class
            // fails to instantiate makes this constructor throw ConfigurationSetupException.
            searchFields = SearchField.createList(noticeSet);
            for (SearchField field : searchFields) {
                searchFieldMap.put(field.getColumnName(), field);
            }
        }

        public static class SearchField {
            private FieldType type;
            private String pattern;
            private List<SearchFieldValueItem> valueList;
            private NoticeCategory.NoticeSet noticeSet;
            private NoticeCategory.NoticeField noticeField;
            private ArrayList<SearchField> childSearchFields;

            /**
             * SimpleDateFormat is not thread-safe, so each thread gets its own
             * day/month/four-digit-year parser instead of sharing one.
             */
            private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
                protected synchronized SimpleDateFormat initialValue() {
                    return new SimpleDateFormat("dd/MM/yyyy");
                }
            };
            /**
             * Compiled regexes keyed by their source text and shared by all fields, so each
             * distinct pattern is compiled once.
             */
            private static HashMap<String, Pattern> patternCache = new HashMap<String, Pattern>();

            public FieldType getType() {
                return type;
            }

            public static List<SearchField> createList(NoticeSet noticeSet) {
                List<SearchField> searchFieldList = new ArrayList<SearchField>();
                for (NoticeField noticeField : noticeSet.getSearchFields()) {
                    searchFieldList.add(new SearchField(noticeSet, noticeField));
                }
                return searchFieldList;
            }

            public String getColumnName() {
                return noticeField.getName();
            }

            public String getDisplayLabel() {
                return Resources.getStringFromKeyHierarchy(noticeField.getName(), noticeSet.getName());
            }

            public String getPattern() {
                return pattern;
            }

            public List<SearchFieldValueItem> getValueList() {
                return valueList;
            }

            /**
             * Starts as TextField and is then overridden in priority order: like-match text first,
             * then date range, then list, and finally Checkbox only when the Notice property's
             * class is primitive boolean. An operator field also builds one child field per
             * operator sub-field before this chain runs, so it still receives a type of its own.
             */
            public SearchField(NoticeSet noticeSet, NoticeField noticeField) {
                type = FieldType.TextField;

                if (noticeField.isOperatorField()) {
                    childSearchFields = new ArrayList<SearchField>();
                    for (NoticeField childNoticeField : noticeField.getOperatorFields()) {
                        childSearchFields.add(new SearchField(noticeSet, childNoticeField));
                    }
                }

                this.noticeSet = noticeSet;
                this.noticeField = noticeField;
                if (noticeField.isTextFieldLike()) {
                    type = FieldType.TextFieldLike;
                } else if (noticeField.isDateRange()) {
                    type = FieldType.DateRange;
                } else if (noticeField.isListFieldClass()) {
                    type = FieldType.ListField;
                    try {
                        // The list class is created reflectively through its no-argument
                        // constructor, and the reflection errors are rethrown unchecked as
                        // ConfigurationSetupException.
                        valueList = noticeField.getListFieldClass().newInstance()
                                .getValueList(this.noticeSet);
                    } catch (InstantiationException e) {
                        throw new ConfigurationSetupException(e);
                    } catch (IllegalAccessException e) {
                        throw new ConfigurationSetupException(e);
                    }
                } else {
                    Class propertyClass = Notice.getClassOfProperty(this.noticeField.getName());
                    if (propertyClass != null && propertyClass.equals(boolean.class)) {
                        type = FieldType.Checkbox;
                    }
                }
            }

            /**
             * For an operator field, adds one ColumnValue that holds a child list plus the
             * operator, then fills that list from the children; any other field delegates to the
             * internal method. A failed validation in any child propagates as
             * SearchValidationException after the parent entry has already been added.
             */
            public void addColumnValuesToList(List<ColumnValue> columnValueList, Object value)
                    throws SearchValidationException {
                if (childSearchFields != null) {
                    List<ColumnValue> childValueList = new ArrayList<ColumnValue>();
                    columnValueList.add(new ColumnValue(noticeField.getName(), childValueList, noticeField
                            .getOperator()));
                    int i = 0;
                    for (SearchField searchField : childSearchFields) {
                        // An Object[] value is spread over the children by position. The index
                        // stops at the last element, so extra children reuse it: with values {a,
                        // b} and three children, they receive a, b and b. A non-array value goes
                        // to every child unchanged.
                        if (value instanceof Object[]) {
                            searchField.addColumnValuesToList(childValueList, ((Object[]) value)[i]);
                            if (i < ((Object[]) value).length - 1) {
                                i++;
                            }
                        } else {
                            searchField.addColumnValuesToList(childValueList, value);
                        }
                    }
                } else {
                    addColumnValuesToListInternal(columnValueList, value);
                }
            }

            private void addColumnValuesToListInternal(List<ColumnValue> columnValueList, Object value)
                    throws SearchValidationException {

                // A null value means nothing was entered, so no criterion is added, even for a
                // checkbox.
                if (value == null) {
                    return;
                }
                switch (type) {
                case TextField:
                case TextFieldLike:
                    // When a regex is set, the whole text must match it before the criterion is
                    // built.
                    if (pattern != null) {
                        validateTextPattern(getColumnName(), pattern, value.toString());
                    }
                    // Like-match fields compare with LIKE and plain text fields compare with =;
                    // the text is passed through as entered.
                    columnValueList.add(new ColumnValue(getColumnName(), value.toString(),
                            (type == FieldType.TextFieldLike) ? "LIKE" : "="));
                    break;
                case DateRange: {
                    // A date range arrives as a two-element String array of from and to. An empty
                    // string leaves that side open: {"", x} adds only a <= bound on x. A missing
                    // array element or a null string would throw at run time rather than raise a
                    // validation error.
                    String[] valueArray = (String[]) value;
                    if (valueArray[0].length() > 0) {
                        columnValueList.add(new ColumnValue(getColumnName(), convertAndValidateDateString(
                                getColumnName(), valueArray[0]), ">="));
                    }
                    if (valueArray[1].length() > 0) {
                        columnValueList.add(new ColumnValue(getColumnName(), convertAndValidateDateString(
                                getColumnName(), valueArray[1]), "<="));
                    }
                    break;
                }
                case Checkbox:
                    // the checkbox state is stored as 1 (ticked) or 0
                    columnValueList.add(new ColumnValue(getColumnName(), ((Boolean) value).booleanValue() ? 1 : 0));
                    break;
                case ListField:
                    // A list selection is stored as its string form, with no operator supplied
                    // here.
                    columnValueList.add(new ColumnValue(getColumnName(), value.toString()));
                    break;
                default:
                    break;
                }
            }

            /**
             * A regex is compiled on first use and reused from patternCache afterwards. A
             * malformed pattern throws PatternSyntaxException, which is unchecked and not a
             * SearchValidationException.
             */
            private static void validateTextPattern(String columnName, String pattern, String value)
                    throws SearchValidationException {
                java.util.regex.Pattern pat = patternCache.get(pattern);
                if (pat == null) {
                    pat = java.util.regex.Pattern.compile(pattern);
                    patternCache.put(pattern, pat);
                }

                // matches() needs the entire value to fit the pattern, not just a substring.
                if (!pat.matcher(value).matches()) {
                    throw new SearchValidationException(columnName, "validatetextfailed", null);
                }
            }

            /**
             * Parses with this thread's dd/MM/yyyy format and converts the result to java.sql.Date
             * through epoch milliseconds. A parse failure becomes SearchValidationException with
             * key "invaliddate" and keeps the cause.
             */
            private static Date convertAndValidateDateString(String columnName, String value)
                    throws SearchValidationException {
                try {
                    return new Date(dateFormat.get().parse(value).getTime());
                } catch (ParseException e) {
                    throw new SearchValidationException(columnName, "invaliddate", e);
                }
            }

        }
    }

    /**
     * This helper class is used to provide information for rendering columns.
     * This method gets the underlying column list for the Notice set from the
     * {@link uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeSet} class
     */
    public static class NoticeResultDisplayHelper {
        /**
         * this class deals with extracting data for a given column from a
         * NoticeObject
         */
        public static class ColumnData {
            /**
             * return a list of columnData to separate NoticeFields for the
             * table model
             */
            public static List<ColumnData> createList(NoticeSet noticeSet, boolean displayAgentFields) {
                List<ColumnData> columnDataList = new ArrayList<ColumnData>();
                for (NoticeField noticeField : noticeSet.getDisplayColumns()) {
                    // Agent-only columns are kept only when displayAgentFields is true; all other
                    // columns always stay, in the set's display-column order.
                    if (!noticeField.isAgentOnly() || displayAgentFields) {
                        columnDataList.add(new ColumnData(noticeField, noticeSet));
                    }
                }
                return columnDataList;
            }

            private NoticeSet noticeSet;
            private NoticeField field;

            public ColumnData(NoticeField field, NoticeSet noticeSet) {
                this.field = field;
                this.noticeSet = noticeSet;
            }

            public String getColumnName() {
                return field.getName();
            }

            public Class getColumnClass() {
                // Sort fields report SortableCell so that a table sorter compares them on the sort
                // key while the cell still shows the display string.
                return field.isSort() ? SortableCell.class : java.lang.String.class;
            }

            public boolean isLinkedColumn() {
                return field.isLinked();
            }

            public String getColumnDisplayName() {
                return Resources.getStringFromKeyHierarchy("tableheader", getColumnName(), noticeSet.getName());
            }

            public Object getValueForRow(Notice noticeObjectToDisplay) {
                // Chooses the cell form to match getColumnClass, so the class each column declares
                // always agrees with the values it returns.
                if (field.isSort()) {
                    return convertPropertyToSortableCellForDisplay(field, noticeSet, noticeObjectToDisplay);
                } else {
                    return convertPropertyToStringForDisplay(field, noticeSet, noticeObjectToDisplay);
                }
            }
        }

        private NoticeResultDisplayHelper() {
        }

        private NoticeSet noticeSet;
        private String noticeSetName;
        /**
         * Sequence numbers seen once and not yet repeated, each mapped to its actioned flag;
         * countChange uses it to pair a repeated change with the earlier one.
         */
        private HashMap<Long, Boolean> changeTracker = new HashMap<Long, Boolean>();
        private List<ColumnData> columnDataList;

        public List<Notice> getResults() {
            return results;
        }

        private List<Notice> results;

        private List<ColumnValue> searchQuery;

        /**
         * used to extract the sort key from a notice object and create a
         * sortable cell
         */
        public static SortableCell convertPropertyToSortableCellForDisplay(NoticeField field, NoticeSet noticeSet,
                Notice noticeObjectToDisplay) {
            // The shown text and the sort key are two different properties of the notice:
            // field.getSort() names the property to sort by. Its value must implement Comparable,
            // or the cast fails with ClassCastException.
            return new SortableCell(convertPropertyToStringForDisplay(field, noticeSet, noticeObjectToDisplay),
                    (Comparable) noticeObjectToDisplay.getPropertyValue(field.getSort()));
        }

        /** return the list of notices in the order they appear in the table */
        public List<Notice> getListOfResultsInTableOrder(JTable table) {
            List<Notice> orderedList = new ArrayList<Notice>();
            // Walks the rows in view order, which can differ from model order after sorting or
            // filtering, and maps each back to its model index. This assumes the table model rows
            // line up one-to-one with results.
            for (int i = 0; i < table.getRowCount(); i++) {
                orderedList.add(getResults().get(table.convertRowIndexToModel(i)));
            }
            return orderedList;
        }

        public NoticeSet getNoticeSet() {
            return noticeSet;
        }

        public List<ColumnValue> getSearchQuery() {
            return searchQuery;
        }

        public String getNoticeSetName() {
            return noticeSetName;
        }

        public List<ColumnData> getColumnDataList() {
            return columnDataList;
        }

        /**
         * Reachable only through createNoticeResultDisplayHelper. The result and query lists are
         * stored by reference, and the column list is built once here, so later changes to the
         * set's columns do not show.
         */
        private NoticeResultDisplayHelper(NoticeSet noticeSet, List<Notice> searchResults,
                List<ColumnValue> searchQuery, boolean displayAgentFields) {
            results = searchResults;
            this.noticeSet = noticeSet;
            this.noticeSetName = noticeSet.getName();
            this.columnDataList = ColumnData.createList(this.noticeSet, displayAgentFields);
            this.searchQuery = searchQuery;
        }

        /**
         * Method to convert a notice property to a string for display. This may
         * be a plain copy of a Notice property or a more complex translation of
         * a key property
         */
        public static String convertPropertyToStringForDisplay(NoticeField field, NoticeSet noticeSet,
                Notice noticeObjectToDisplay) {
            // A key field's text is a resource lookup: the key column named by getKeyField is
            // rendered (recursively) and joined to this field's name. For example, field "status"
            // with a key column value of "A" looks up resource "status.A".
            if (field.isKeyField()) {
                return Resources.getString(field.getName() + "."
                        + convertPropertyToStringForDisplay(noticeSet.getDisplayColumn(field.getKeyField()), noticeSet,
                                noticeObjectToDisplay));
            }
            // Any other field is the raw property value formatted by Converter in notice-display
            // mode.
            return Converter.convertObjectToString(noticeObjectToDisplay.getPropertyValue(field.getName()),
                    Converter.Mode.NOTICE_DISPLAY);
        }

        public int getTotalRows() {
            return results.size();
        }

        public int getTotalColumns() {
            return columnDataList.size();
        }

        /**
         * counts a change received by the application affecting this helper;
         * a repeated sequence number removes the earlier entry from the tracker
         */
        public void countChange(long sequenceNumber, boolean actioned) {
            // A first sighting of a sequence number adds one to the matching counter and records
            // the flag. A second sighting removes the record, and subtracts from the earlier
            // flag's counter only when the new flag differs. So unactioned then actioned gives 1,
            // then 0 unactioned, while unactioned twice leaves 1.
            Boolean actionedValueExisting = changeTracker.get(sequenceNumber);
            if (actionedValueExisting != null) {
                // already in there not sure the state of actioned can have
                // changed but just in case
                if (actionedValueExisting != actioned) {
                    if (actionedValueExisting) {
                        actionedChangeCount--;
                    } else {
                        unactionedChangeCount--;
                    }
                }
                changeTracker.remove(sequenceNumber);
            } else {
                if (actioned) {
                    actionedChangeCount++;
                } else {
                    unactionedChangeCount++;
                }
                changeTracker.put(sequenceNumber, actioned);
            }
        }

        /**
         * Running totals kept by countChange; the setters overwrite them directly without touching
         * changeTracker.
         */
        private int actionedChangeCount;
        private int unactionedChangeCount;

        public int getActionedChangeCount() {
            return actionedChangeCount;
        }

        public void setActionedChangeCount(int actionedChangeCount) {
            this.actionedChangeCount = actionedChangeCount;
        }

        public int getUnactionedChangeCount() {
            return unactionedChangeCount;
        }

        public void setUnactionedChangeCount(int unactionedChangeCount) {
            this.unactionedChangeCount = unactionedChangeCount;
        }

        public String getHeaderStringToDisplay(int columnNumber) {
            return columnDataList.get(columnNumber).getColumnDisplayName();
        }

        /**
         * Row and column are model indexes into results and columnDataList; an index out of range
         * throws IndexOutOfBoundsException.
         */
        public Object getCellDataToDisplay(int columnNumber, int rowNumber) {
            return columnDataList.get(columnNumber).getValueForRow(results.get(rowNumber));
        }

        public Class getColumnClass(int column) {
            return columnDataList.get(column).getColumnClass();
        }

        public boolean isColumnLinked(int column) {
            return columnDataList.get(column).isLinkedColumn();
        }

        /**
         * Builds a fresh list of the row's cell values in column order each time it is called;
         * nothing is cached.
         */
        public List<Object> getRowValueList(int rowNumber) {
            return buildRowValueList(results.get(rowNumber));
        }

        private List<Object> buildRowValueList(Notice notice) {
            List<Object> rowValueList = new ArrayList<Object>();
            for (ColumnData columnData : columnDataList) {
                rowValueList.add(columnData.getValueForRow(notice));
            }
            return rowValueList;
        }

        /**
         * One value list per result, in result order, with columns as in getHeaderDisplayList, so
         * rows and headers line up by position.
         */
        public List<List<Object>> getListOfRowValueLists() {
            List<List<Object>> rowList = new ArrayList<List<Object>>();
            for (Notice notice : results) {
                rowList.add(buildRowValueList(notice));
            }
            return rowList;
        }

        public List<String> getHeaderDisplayList() {
            List<String> columnHeaders = new ArrayList<String>();
            for (ColumnData columnData : columnDataList) {
                columnHeaders.add(columnData.getColumnDisplayName());
            }
            return columnHeaders;
        }
    }

    public static NoticeResultDisplayHelper createNoticeResultDisplayHelper(NoticeSet noticeSet,
            List<Notice> searchResults, List<ColumnValue> searchQuery, boolean displayAgentFields) {
        // Entry point for result display: wraps the results and the query that produced them, with
        // agent-only columns controlled by displayAgentFields.
        return new NoticeResultDisplayHelper(noticeSet, searchResults, searchQuery, displayAgentFields);
    }

    /**
     * Return a NoticeSearchDisplayHelper for a specified NoticeCategory.NoticeSet.
     */
    public static NoticeSearchDisplayHelper createNoticeSearchDisplayHelper(NoticeSet noticeSet) {
        // A new helper is built on every call, which re-runs field typing and list-value loading
        // for the set.
        return new NoticeSearchDisplayHelper(noticeSet);
    }
}
