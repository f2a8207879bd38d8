package uk.co.privevel.pdv.model.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import uk.co.privevel.pdv.util.TaxYear;

/**
 * List of tax years - allows the user to select a tax year to narrow down the notices on the UI
 * 
 * Calculates a list of tax years (from one year beyond the current tax year back to at most
 * six years before it, but never earlier than the earliest supported tax year)
 *
 */
public class TaxYearValueList implements SearchFieldList {

    static final int EARLIEST_TAX_YEAR = 2005;

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SearchFieldValueItem> getValueList(NoticeCategory.NoticeSet noticeSet) {
        List<SearchFieldValueItem> valueList = new ArrayList<SearchFieldValueItem>();

        // Work out the first tax year
        int currentTaxYear = TaxYear.convertDateToTaxYear(new Date());
        // The list is capped at six years back, and the lower bound never drops below 2005. For
        // example, if the current tax year is 2010, the list runs from 2011 down to 2005.
        int earliestTaxYear = Math.max(EARLIEST_TAX_YEAR, currentTaxYear - 6);

        // Add next year, the current year and all prior years to the list
        for (int i = currentTaxYear + 1; i >= earliestTaxYear; i--) {
            // The item value is the plain year number, such as "2011", and the label comes from
            // TaxYear.convertYearIntToTaxYear.
            valueList.add(new SearchFieldValueItem(new Integer(i).toString(), TaxYear.convertYearIntToTaxYear(i)));
        }
        return valueList;
    }

    /**
     * Returning null means no tax year is preselected.
     */
    @Override
    public String getDefaultValue() {
        // No default tax year
        return null;
    }
}
