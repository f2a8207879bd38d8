/*
 * Checks the NoticeCategory singleton against the application configuration loaded before each
 * test. It checks that set and type lookups find "Tax" and "P6", and that the form lists for a set
 * and for a type match expected lists in order. It checks that the full type list matches exactly,
 * duplicates included. It also checks that search fields and display columns exist for the Tax,
 * Student and Employer sets. The exact-list tests tie the expected values to the configuration
 * contents, so editing that configuration means updating these lists.
 */
package uk.co.privevel.pdv.model.helper;

import java.util.ArrayList;
import java.util.List;

import junit.framework.TestCase;

import uk.co.privevel.pdv.config.ConfigurationLoader;

public class NoticeCategoryTest extends TestCase {
	public NoticeCategoryTest(String name) {
		super(name);
	}

	@Override
	protected void setUp() throws Exception {
		// Every test reads data from this configuration, so it is loaded in setUp before each test
		// method.
		ConfigurationLoader
				.configurationFor(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION);
	}

	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testGetNoticeSet() {
		assertNotNull(NoticeCategory.getInstance().getNoticeSet("Tax"));
	}

	public void testGetNoticeType() {
		assertNotNull(NoticeCategory.getInstance().getNoticeType("P6"));
	}

	public void testGetNoticeSetForms() {
		List<String> compareAgainst = new ArrayList<String>();
		compareAgainst.add("P6");
		compareAgainst.add("P6B");
		compareAgainst.add("P9");

		// List equality compares element by element, so the order of the forms must match as well
		// as their contents.
		assertEquals(compareAgainst, NoticeCategory.getInstance()
				.getNoticeSetForms("Tax"));
	}

	public void testGetNoticeTypes() {
		List<String> compareAgainst = new ArrayList<String>();
		compareAgainst.add("P6");
		compareAgainst.add("P9");
		compareAgainst.add("SL1");
		compareAgainst.add("SL2");
		compareAgainst.add("AR");
		compareAgainst.add("NOT");
		compareAgainst.add("RTI");
		// "RTI" is expected twice, so the test requires getNoticeTypes to return a list that keeps
		// duplicates rather than a set.
		compareAgainst.add("RTI");
		compareAgainst.add("PGL1");
		compareAgainst.add("PGL2");

		assertEquals(compareAgainst, NoticeCategory.getInstance()
				.getNoticeTypes());
	}

	public void testGetNoticeTypeForms() {
		List<String> compareAgainst = new ArrayList<String>();
		compareAgainst.add("P6");
		compareAgainst.add("P6B");

		// The P6 type's forms are the first two of the Tax set's three forms, leaving out P9.
		assertEquals(compareAgainst, NoticeCategory.getInstance()
				.getNoticeTypeForms("P6"));
	}

	public void testGetInstance() {
		NoticeCategory noticeCategory = NoticeCategory.getInstance();
		assertNotNull(noticeCategory);
	}

	public void testGetSearchFields() {
		assertNotNull(NoticeCategory.getInstance().getNoticeSetSearchFields(
				"Tax"));
		assertNotNull(NoticeCategory.getInstance().getNoticeSetSearchFields(
				"Student"));
		assertNotNull(NoticeCategory.getInstance().getNoticeSetSearchFields(
				"Employer"));
	}

	public void testGetDisplayColumns() {
		assertNotNull(NoticeCategory.getInstance()
				.getNoticeSetDisplayColumns("Tax"));
		assertNotNull(NoticeCategory.getInstance().getNoticeSetDisplayColumns(
				"Student"));
		assertNotNull(NoticeCategory.getInstance().getNoticeSetDisplayColumns(
				"Employer"));
	}
}
