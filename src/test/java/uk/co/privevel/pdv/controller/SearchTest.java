/*
 * JUnit 3 tests for the Search display helpers, run against fixture data loaded under the
 * "SearchTest" name before each test. One test searches the "Tax" notice set for form type P6 and
 * checks one column of every result row. The other prints each search field of every notice set.
 * Both read the ProfileManager and NoticeCategory singletons.
 */
package uk.co.privevel.pdv.controller;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;

public class SearchTest
    extends TestCase
{

    public SearchTest(String name)
    {
        super(name);
    }

    /*
     * @see TestCase#setUp()
     */
    protected void setUp()
        throws Exception
    {
        super.setUp();
        // Loads the fixture data before each test, and the search results checked below depend on
        // it.
        uk.co.privevel.pdv.NoticeFixture.live("SearchTest");
    }

    /*
     * @see TestCase#tearDown()
     */
    protected void tearDown()
        throws Exception
    {
        super.tearDown();
    }

    public void testCreateNoticeResultDisplayHelper()
        throws SQLException
    {

        Connection conn = Database.instance().getConnection();

        // The same list serves as the search criteria and is also handed to the helper with the
        // results.
        List<ColumnValue> columns = new ArrayList<ColumnValue>();
        columns.add(new ColumnValue("formType", "P6"));
        Search.NoticeResultDisplayHelper helper =
            Search.createNoticeResultDisplayHelper(
                NoticeCategory.getInstance().getNoticeSet("Tax"),
                Notice.search(
                    ProfileManager.getInstance().getCurrentProfileId(),
                    NoticeCategory.getInstance().getNoticeSet("Tax"),
                    conn,
                    columns),
                columns,
                true);

        for (List<Object> row : helper.getListOfRowValueLists())
        {
            // Counts each row's values so that one position can be checked.
            int i = 0;
            for (Object value : row)
            {
                System.out.println(value);
                // The comparison happens before the increment, so it matches the value at index 6,
                // the seventh in the row, which must equal the searched form type.
                if (i++ == 6)
                {
                    assertEquals("P6", value);
                }
            }
        }
    }

    public void testCreateNoticeSearchDisplayHelper()
    {
        for (NoticeCategory.NoticeSet set : NoticeCategory.getInstance()
            .getNoticeSets())
        {
            Search.NoticeSearchDisplayHelper helper =
                Search.createNoticeSearchDisplayHelper(set);
            for (Search.NoticeSearchDisplayHelper.SearchField field : helper
                .getSearchFields())
            {
                // These lines are printed for inspection only, and the test can fail only if an
                // exception is thrown.
                System.out.println(field.getColumnName()
                    + " "
                    + field.getDisplayLabel()
                    + " "
                    + field.getValueList()
                    + " "
                    + field.getType());
            }

        }
    }
}
