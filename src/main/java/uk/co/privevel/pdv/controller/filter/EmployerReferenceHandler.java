/*
 * Turns employer reference filter values into display text, showing the employer's name when the
 * current profile's AgentEmployer lookup gives a non-blank one, and the raw reference otherwise.
 * Names and references are gathered into separate sets and formatted with a singular or plural
 * resource key. When both groups are present they are joined with ", ", and no values gives an
 * empty string.
 */
package uk.co.privevel.pdv.controller.filter;

import java.util.HashSet;
import java.util.Set;

import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

public class EmployerReferenceHandler implements FilterDisplayHandler
{

    public void setBundleKey(String key)
    {
        // Don't care.  Not used.
    }

    public String filterText(ColumnValue... values)
    {
        // Hash sets drop duplicates, so the singular or plural choice counts distinct entries, and
        // the listed order need not follow the input order.
        Set<String> employerNames = new HashSet<String>();
        Set<String> employerReferences = new HashSet<String>();

        // The profile id is read again for each value, so every lookup uses whichever profile is
        // current at that moment.
        for (ColumnValue cv : values)
        {
            // If we have the name we need, then display that
            String employer =
                AgentEmployer.getInstance(
                    ProfileManager.getInstance().getCurrentProfileId())
                    .getEmployerName(cv.value.toString());
            // A name that is only whitespace counts as missing, and its reference is shown
            // instead.
            if (employer != null && !employer.trim().equals(""))
            {
                employerNames.add(employer);
            }
            else
            {
                // Otherwise, display the reference instead
                employerReferences.add(cv.value.toString());
            }
        }

        StringBuffer returnBuffer = new StringBuffer();
        
        // Format the employer names
        if (employerNames.size() > 0)
        {
            String eStr = Util.convertCollectionToStringList(employerNames);
            // For example, two references whose lookups give the same name leave one entry, so the
            // singular "filtertext.employername" key is used.
            if (employerNames.size() == 1)
            {
                returnBuffer.append(Resources.getString(
                    "filtertext.employername",
                    eStr));
            }
            else
            {
                returnBuffer.append(Resources.getString(
                    "filtertext.employernames",
                    eStr));
            }
        }
        
        // Format the employer references
        if (employerReferences.size() > 0)
        {
            // The separator is added only if names were written first, so references alone have no
            // leading comma.
            if (returnBuffer.length() > 0)
            {
                returnBuffer.append(", ");
            }
            
            String eRefStr =
                Util.convertCollectionToStringList(employerReferences);
            if (employerReferences.size() == 1)
            {
                returnBuffer.append(Resources.getString(
                    "filtertext.employerReference",
                    eRefStr));
            }
            else
            {
                returnBuffer.append(Resources.getString(
                    "filtertext.employerReferences",
                    eRefStr));
            }
        }
        return returnBuffer.toString();
    }
}
