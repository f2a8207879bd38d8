/*
 * Holds a search over one notice set as a list of column and value pairs, plus the notices it
 * returned and two counters the caller sets. toFilterText turns the pairs into readable text: it
 * groups values by column, has each column's filter handler, found through the notice set's search
 * field map, word its values, and joins the pieces into one phrase.
 */
package uk.co.privevel.pdv.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.privevel.pdv.config.ConfigurationSetupException;
import uk.co.privevel.pdv.controller.filter.FilterDisplayHandler;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.resources.Resources;

/**
 *
 * Class that represents a query on a database. It holds the {@link NoticeCategory.NoticeSet} being searched,
 * together with the list of {@link ColumnValue} columns and values required.
 */

public class Query implements Cloneable {

    private List<ColumnValue> searchParameters;
    private NoticeCategory.NoticeSet noticeSet;
    private List<Notice> results;

    private int unactionedSinceQuery;
    private int actionedSinceQuery;


    /**
     * The copy shares the notice set and the same parameter list reference; its results start null
     * and both counters start at zero.
     */
    public Query clone() {
        return new Query(noticeSet, searchParameters);
    }

    public int getUnactionedSinceQuery() {
        return unactionedSinceQuery;
    }

    public void setUnactionedSinceQuery(int unactionedSinceQuery) {
        this.unactionedSinceQuery = unactionedSinceQuery;
    }

    public int getActionedSinceQuery() {
        return actionedSinceQuery;
    }

    public void setActionedSinceQuery(int actionedSinceQuery) {
        this.actionedSinceQuery = actionedSinceQuery;
    }

    public List<Notice> getResults() {
        return results;
    }

    public void setResults(List<Notice> results) {
        this.results = results;
    }



    public Query(NoticeCategory.NoticeSet noticeSet, List<ColumnValue> searchParameters) {
        this.searchParameters = searchParameters;

        this.noticeSet = noticeSet;
    }

    public List<ColumnValue> getSearchParameters() {
        return searchParameters;
    }

    public NoticeCategory.NoticeSet getNoticeSet() {
        return noticeSet;
    }

    public String toFilterText(boolean newlines) {
        try {
            // Groups values by column so each column yields one clause; HashMap keeps no fixed
            // order, so clause order can vary between runs.
            final HashMap<String, List<ColumnValue>> columnMap = new HashMap<String, List<ColumnValue>>();
            for (ColumnValue value : searchParameters) {
                List<ColumnValue> values = columnMap.get(value.column);
                if (values == null) {
                    values = new ArrayList<ColumnValue>();
                    columnMap.put(value.column, values);
                }
                values.add(value);
            }
            StringBuffer buffer = new StringBuffer();
            String filtertext;
            String alias;
            String bundleKey;
            int keySizeRemaining = columnMap.keySet().size();
            for (String key : columnMap.keySet()) {
                keySizeRemaining--;
                NoticeCategory.NoticeField noticeField = noticeSet.getSearchFieldMap().get(key);

                // A fresh handler is built through its no-argument constructor on each call;
                // reflection failures become ConfigurationSetupException below.
                FilterDisplayHandler handler = (FilterDisplayHandler) noticeField.getFilterHandler().newInstance();

                alias = noticeField.getAlias();
                // Message keys use the field's alias when it has one, otherwise the column name.
                bundleKey = "filtertext." + (alias != null ? alias : key);
                handler.setBundleKey(bundleKey);

                ColumnValue[] values = columnMap.get(key).toArray(new ColumnValue[0]);
                // The first clause has no prefix, middle clauses get a comma, and the last of two
                // or more gets and; columns A, B, C give A, B and C, and when newlines is true the
                // space after a comma or before and becomes a newline.
                buffer.append(((keySizeRemaining == 0 && columnMap.keySet().size() != 1) ? (newlines ? "\n" : " ") + "and " : (buffer.length() != 0 ? "," + (newlines ? "\n" : " ") : "")) + handler.filterText(values));
            }
            filtertext = buffer.toString();
            // Empty or blank text, as with no parameters, falls back to the filtertext.empty
            // resource.
            if (filtertext.trim().equals("")) filtertext = Resources.getString("filtertext.empty");
            return filtertext;
        } catch (InstantiationException e) {
            throw new ConfigurationSetupException(e);
        } catch (IllegalAccessException e) {
            throw new ConfigurationSetupException(e);
        }
    }


}
