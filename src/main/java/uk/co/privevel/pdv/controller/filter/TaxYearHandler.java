/*
 * Shows a tax-year filter by converting the first value's string form with TaxYear and formatting
 * "filtertext.taxYear" with the result; the bundle key is ignored.
 */
package uk.co.privevel.pdv.controller.filter;

import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.util.TaxYear;
import uk.co.privevel.resources.Resources;

public class TaxYearHandler implements FilterDisplayHandler
{

    public void setBundleKey(String key)
    {
        // Don't care.  Not used.
    }

    public String filterText(ColumnValue... values)
    {
        return Resources.getString(
            "filtertext.taxYear",
            TaxYear.convertYearStringToTaxYear(values[0].value.toString()));
    }
}
