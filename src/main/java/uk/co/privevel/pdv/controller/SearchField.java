/*
 * Stand-alone version of the search field logic nested in Search: it picks a FieldType for one
 * notice field, exposes its label and list values, and turns an entered value into ColumnValue
 * criteria with date and regex checks. Its createList and its operator children create instances
 * of the nested Search.NoticeSearchDisplayHelper.SearchField, not of this class. Criteria for
 * child fields are therefore produced by the nested class's code.
 */
package uk.co.privevel.pdv.controller;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import uk.co.privevel.pdv.config.ConfigurationSetupException;
import uk.co.privevel.pdv.controller.Search.NoticeSearchDisplayHelper.FieldType;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeField;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeSet;
import uk.co.privevel.pdv.model.helper.SearchFieldList;
import uk.co.privevel.pdv.model.helper.SearchFieldList.SearchFieldValueItem;
import uk.co.privevel.resources.Resources;

public class SearchField {
    private FieldType type;
    private String pattern;
    private List<SearchFieldValueItem> valueList;
    private NoticeSet noticeSet;
    private NoticeField noticeField;
    /**
     * Children are instances of the nested class, so the nested class's type rules decide how each
     * child turns its share of the value into criteria.
     */
    private ArrayList<Search.NoticeSearchDisplayHelper.SearchField> childSearchFields;

    /**
     * Each thread has its own dd/MM/yyyy parser, because a SimpleDateFormat must not be shared
     * across threads.
     */
    private static ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        protected synchronized SimpleDateFormat initialValue() {
            return new SimpleDateFormat("dd/MM/yyyy");
        }
    };
    /**
     * Compiled patterns are shared by every instance of this class, separately from the cache in
     * the nested class.
     */
    private static HashMap<String, Pattern> patternCache = new HashMap<String, Pattern>();

    public FieldType getType() {
        return type;
    }

    /**
     * Returns objects of the nested class, one per search field of the set, in set order.
     */
    public static List<Search.NoticeSearchDisplayHelper.SearchField> createList(NoticeSet noticeSet) {
        List<Search.NoticeSearchDisplayHelper.SearchField> searchFieldList =
                new ArrayList<Search.NoticeSearchDisplayHelper.SearchField>();
        for (NoticeField noticeField : noticeSet.getSearchFields()) {
            searchFieldList.add(new Search.NoticeSearchDisplayHelper.SearchField(noticeSet, noticeField));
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
     * The type falls back to TextField and is overridden in this order: like-match text, then date
     * range, then list, then Checkbox for a primitive boolean property. Child fields for an
     * operator field are built before that choice.
     */
    public SearchField(NoticeSet noticeSet, NoticeField noticeField) {
        type = FieldType.TextField;

        if (noticeField.isOperatorField()) {
            childSearchFields = new ArrayList<Search.NoticeSearchDisplayHelper.SearchField>();
            for (NoticeField childNoticeField : noticeField.getOperatorFields()) {
                childSearchFields.add(new Search.NoticeSearchDisplayHelper.SearchField(noticeSet, childNoticeField));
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
                // A reflection failure while creating the list class is rethrown unchecked as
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

    public void addColumnValuesToList(List<ColumnValue> columnValueList, Object value)
            throws SearchValidationException {
        if (childSearchFields != null) {
            List<ColumnValue> childValueList = new ArrayList<ColumnValue>();
            columnValueList.add(new ColumnValue(noticeField.getName(), childValueList, noticeField
                    .getOperator()));
            int i = 0;
            for (Search.NoticeSearchDisplayHelper.SearchField searchField : childSearchFields) {
                // Array values go to the children by position, clamped at the last element: two
                // values over three children give a, b, b. A single value is passed to every
                // child.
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

        // A null value adds no criterion for any field type.
        if (value == null) {
            return;
        }
        switch (type) {
        case TextField:
        case TextFieldLike:
            if (pattern != null) {
                validateTextPattern(getColumnName(), pattern, value.toString());
            }
            columnValueList.add(new ColumnValue(getColumnName(), value.toString(),
                    (type == FieldType.TextFieldLike) ? "LIKE" : "="));
            break;
        case DateRange: {
            // Index 0 is the from bound (>=) and index 1 the to bound (<=); an empty string omits
            // that bound.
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
            columnValueList.add(new ColumnValue(getColumnName(), value.toString()));
            break;
        default:
            break;
        }
    }

    private static void validateTextPattern(String columnName, String pattern, String value)
            throws SearchValidationException {
        java.util.regex.Pattern pat = patternCache.get(pattern);
        if (pat == null) {
            pat = java.util.regex.Pattern.compile(pattern);
            patternCache.put(pattern, pat);
        }

        // The whole value must match the pattern; on a mismatch the exception carries the column
        // name and key "validatetextfailed".
        if (!pat.matcher(value).matches()) {
            throw new SearchValidationException(columnName, "validatetextfailed", null);
        }
    }

    private static Date convertAndValidateDateString(String columnName, String value)
            throws SearchValidationException {
        try {
            // The parsed date keeps its epoch milliseconds when wrapped as java.sql.Date; a
            // ParseException becomes a SearchValidationException with key "invaliddate".
            return new Date(dateFormat.get().parse(value).getTime());
        } catch (ParseException e) {
            throw new SearchValidationException(columnName, "invaliddate", e);
        }
    }
}
