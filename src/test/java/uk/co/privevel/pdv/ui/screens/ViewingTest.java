/*
 * Downloads the fixture notices before each test and drives the Swing screens as a user would,
 * through menu entries, button action commands, and mouse events for double-clicks and header
 * clicks. Each check compares what a screen shows with COUNT(*) queries built by count and rows,
 * which add form-type and other AND conditions to an always-true WHERE. A screen change is
 * detected when the window title ends with its screen id, such as SUM01 or RES01. Every navigating
 * helper waits for that id before the next step reads components, because the components only
 * exist once the new screen is showing.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

import junit.framework.TestCase;
import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.NoticeFixture;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.config.ApplicationConfigOptions;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.DisplayScheme;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeSet;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.components.NoticeDetailPanel;
import uk.co.privevel.pdv.ui.components.PDVTable;
import uk.co.privevel.pdv.util.Converter;
import uk.co.privevel.resources.Resources;

/**
 * The five viewing jobs, on the notices of two employers downloaded as a DUMMY user (agent mode):
 * notice summary, employer list, search, results and notice detail. Each test begins at a menu
 * entry with no employer chosen and reads what it checks from the screens and the database.
 */
public class ViewingTest extends TestCase {

	/**
	 * The main window returned by the fixture download and replaced in setUp before each test;
	 * every component finder below searches its tree.
	 */
	private PAYEBaseScreen base;

	@Override
	protected void setUp() throws Exception {
		base = NoticeFixture.download("ViewingTest");
		// The profile context is refreshed on the event thread; the null return fits the
		// value-returning form of onEdt.
		AppFixture.onEdt(() -> {
			base.refreshProfileContext(true);
			return null;
		});
	}

	/** Rows per set with the database's counts; View, Search and Export act on that set. */
	public void testNoticeSummary() throws Exception {
		menu(Screen.NOTICE_SUMMARY, "SUM01");
		for (NoticeSet set : NoticeCategory.getInstance().getNoticeSets()) {
			// A set's row is the parent of its View button; the three labels just before that
			// button hold the unactioned, actioned and total counts.
			Container row = button("View:" + set.getName()).getParent();
			List<Component> cells = Arrays.asList(row.getComponents());
			int view = cells.indexOf(button("View:" + set.getName()));
			int unactioned = count(set, " AND Actioned = 0");
			// For a set with 3 unactioned and 2 actioned notices, the three labels must read "3",
			// "2" and "5".
			assertEquals(set.getName(), Arrays.asList("" + unactioned, "" + count(set, " AND Actioned = 1"), "" + count(set, "")),
					Arrays.asList(text(cells.get(view - 3)), text(cells.get(view - 2)), text(cells.get(view - 1))));
		}
		press("View:Tax", "RES01");
		// View opens Results with only the set's unactioned notices, so the row count equals that
		// count.
		assertEquals(count(NoticeCategory.getInstance().getNoticeSet("Tax"), " AND Actioned = 0"), table().getRowCount());

		menu(Screen.NOTICE_SUMMARY, "SUM01");
		press("Search:Student", "SEA01");
		// Search from the summary row must preselect that set in the notice type choice.
		assertEquals(NoticeCategory.NoticeSetName.STUDENT, noticeTypeChoice().getSelectedItem());

		menu(Screen.NOTICE_SUMMARY, "SUM01");
		press("Export:Employer", "IMEX02");
		String export = AppFixture.allText(base);
		// The export screen must name the set and state its unactioned count as ": N notices.".
		assertTrue(export, export.contains(Resources.getString("noticeSet.Employer"))
				&& export.contains(": " + count(NoticeCategory.getInstance().getNoticeSet("Employer"), " AND Actioned = 0") + " notices."));
	}

	/** The employers with their counts; choosing one sets the context shown, Clear goes back. */
	public void testEmployerList() throws Exception {
		menu(Screen.EMPLOYER_LIST, "EMP01");
		final PDVTable table = table();
		// The agent download holds two employers, one row each.
		assertEquals(2, table.getRowCount());
		for (int row = 0; row < 2; row++) {
			// Column 1 holds the employer reference; columns 2 to 4 hold the counts as Long
			// values, hence the casts of the expected counts.
			String reference = (String) table.getValueAt(row, 1);
			String where = " AND EmployerReference = '" + reference + "'";
			assertEquals(Arrays.asList((long) count(null, where + " AND Actioned = 0"), (long) count(null, where + " AND Actioned = 1"),
					(long) count(null, where)), Arrays.asList(table.getValueAt(row, 2), table.getValueAt(row, 3), table.getValueAt(row, 4)));
		}
		String reference = (String) table.getValueAt(1, 1);
		open(table, 1, "SUM01");
		// Opening a row makes its reference the window's employer context, and the overview must
		// show the matching employer name.
		assertEquals(reference, base.getEmployerReferenceContext());
		String name = AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerName(reference);
		assertTrue(AppFixture.allText(base.getPDVOverview()).contains(name));

		AppFixture.click(base.getPDVOverview(), Resources.getString("overview.clearcontext.text"));
		// Clear must return to the employer list and leave no employer context.
		AppFixture.waitFor(() -> base.getTitle().endsWith("EMP01") && base.getEmployerReferenceContext() == null);
	}

	/** A set's own fields: matches open Results, no match says so, a bad date shows its error only. */
	public void testSearch() throws Exception {
		menu(Screen.SEARCH_NOTICES, "SEA01");
		AppFixture.onEdt(() -> {
			noticeTypeChoice().setSelectedItem(NoticeCategory.NoticeSetName.STUDENT);
			DownloadFixture.field(base, "searchscreen.ninoLabel").setText("QQ567890A");
			return null;
		});
		press("Search", "RES01");
		// The expected count spells out the Student forms SL1 and SL2 and keeps only unactioned
		// notices, as Results does.
		assertEquals(rows(" AND FormType IN ('SL1', 'SL2') AND NINO = 'QQ567890A' AND Actioned = 0"), table().getRowCount());

		press("Back", "SEA01");
		AppFixture.onEdt(() -> {
			DownloadFixture.field(base, "searchscreen.ninoLabel").setText("QQ000000X");
			return null;
		});
		// No screen id is passed because a NINO with no match shows a dialog and the screen stays
		// on SEA01.
		press("Search", null);
		AppFixture.click(AppFixture.dialog(Resources.getString("searchscreen.noresults.text")), "OK");

		AppFixture.onEdt(() -> {
			DownloadFixture.field(base, "searchscreen.ninoLabel").setText("");
			// Day 32 and month 13 make an invalid From date.
			DownloadFixture.field(base, "searchscreen.issueDateRangeFrom").setText("32/13/2025");
			return null;
		});
		press("Search", null);
		AppFixture.waitFor(() -> AppFixture.allText(base).contains(Resources.getString("searchscreen.issueDateFromInvalid.text")));
		Thread.sleep(1000);
		assertTrue(base.getTitle().endsWith("SEA01"));
		// Split with limit -1 keeps trailing empty pieces, so a message shown exactly once gives 2
		// pieces, and a second copy would give 3.
		assertEquals(2, AppFixture.allText(base).split(Resources.getString("searchscreen.issueDateFromInvalid.text"), -1).length);
	}

	/** A panel chosen again reselects its own notice type, whatever was chosen on it before. */
	public void testSearchNoticeTypeChosenAgain() throws Exception {
		menu(Screen.SEARCH_NOTICES, "SEA01");
		// Postgrad is chosen again after Tax; the choice must end on Postgrad.
		for (final NoticeCategory.NoticeSetName type : Arrays.asList(NoticeCategory.NoticeSetName.POSTGRAD,
				NoticeCategory.NoticeSetName.TAX, NoticeCategory.NoticeSetName.POSTGRAD)) {
			AppFixture.onEdt(() -> {
				noticeTypeChoice().setSelectedItem(type);
				return null;
			});
		}
		// The selected item is read on the event thread, where the choice was set.
		assertEquals(NoticeCategory.NoticeSetName.POSTGRAD, AppFixture.onEdt(() -> noticeTypeChoice().getSelectedItem()));
	}

	/** The employer field, hidden inside an employer context, no longer filters by what was typed in it before. */
	public void testSearchInEmployerContext() throws Exception {
		menu(Screen.SEARCH_NOTICES, "SEA01");
		AppFixture.onEdt(() -> {
			noticeTypeChoice().setSelectedItem(NoticeCategory.NoticeSetName.TAX);
			// NORTHFIELD typed here must not limit the later search made inside an employer
			// context.
			DownloadFixture.field(base, "searchscreen.employerreforname").setText("NORTHFIELD");
			return null;
		});
		press("Search", "RES01");
		menu(Screen.EMPLOYER_LIST, "EMP01");
		PDVTable employers = table();
		// The table has two rows, so the row is 0 when HARBOUR STREET GARAGE is first and 1
		// otherwise.
		int row = "HARBOUR STREET GARAGE".equals(employers.getValueAt(0, 0)) ? 0 : 1;
		String where = " AND EmployerReference = '" + employers.getValueAt(row, 1) + "' AND Actioned = 0";
		open(employers, row, "SUM01");
		menu(Screen.SEARCH_NOTICES, "SEA01");
		press("Search", "RES01");
		// The expected count filters only by the chosen employer and Tax forms, without
		// NORTHFIELD, so any leftover filter from the typed text would change the row count.
		assertEquals(count(NoticeCategory.getInstance().getNoticeSet("Tax"), where), table().getRowCount());
	}

	/** The set's columns, sorted by issue date, resorted by a header click; a row opens its notice. */
	public void testResults() throws Exception {
		menu(Screen.NOTICE_SUMMARY, "SUM01");
		press("View:Tax", "RES01");
		final PDVTable table = table();
		NoticeSet tax = NoticeCategory.getInstance().getNoticeSet("Tax");
		assertEquals(tax.getDisplayColumns().size(), table.getColumnCount());
		for (int column = 0; column < table.getColumnCount(); column++) {
			String header = (String) table.getColumnModel().getColumn(column).getHeaderValue();
			// Each header must equal the resource text for the column name under the "tableheader"
			// key hierarchy for Tax.
			assertEquals(Resources.getStringFromKeyHierarchy("tableheader", tax.getDisplayColumns().get(column).getName(), "Tax"), header);
			assertTrue(header.length() > 0);
		}
		// Results come sorted by the issue date in column 2.
		assertDatesInOrder(table, 2);
		// Widths are measured on the event thread; an empty list means no header or cell is cut
		// off.
		assertEquals(Collections.emptyList(), AppFixture.onEdt(() -> cutValues(table)));

		AppFixture.later(() -> {
			// The click on column 7's header is posted to the event thread, and the test then
			// waits for the sorter to react.
			java.awt.Rectangle cell = table.getTableHeader().getHeaderRect(7);
			table.getTableHeader().dispatchEvent(new MouseEvent(table.getTableHeader(), MouseEvent.MOUSE_CLICKED,
					System.currentTimeMillis(), 0, cell.x + 5, cell.y + 5, 1, false, MouseEvent.BUTTON1));
		});
		// Column 7 must become the first sort key before its order is checked.
		AppFixture.waitFor(() -> table.getRowSorter().getSortKeys().get(0).getColumn() == 7);
		assertDatesInOrder(table, 7);
		// A line break is appended so each value must stand on its own line in the detail text,
		// not only as the start of a longer value.
		String employee = table.getValueAt(0, 3) + "\n", effective = table.getValueAt(0, 7) + "\n";
		open(table, 0, "DTL01");
		assertTrue(AppFixture.allText(base).contains(employee) && AppFixture.allText(base).contains(effective));
	}

	/**
	 * Every scheme row with its value; Actioned saved and followed by the overview and summary;
	 * the comment saved and held to its length; Next, Previous and Back.
	 */
	public void testNoticeDetail() throws Exception {
		menu(Screen.NOTICE_SUMMARY, "SUM01");
		press("View:Tax", "RES01");
		open(table(), 0, "DTL01");
		// The detail screen and its loaded notice give the expected values for each row of the
		// display scheme.
		final NoticeDetail detail = (NoticeDetail) base.getPAYEScreen(Screen.NOTICE_DETAIL);
		Notice notice = (Notice) detail.getDataForScreen().getData("notice");
		String shown = AppFixture.allText(detail.noticeDetailPanel);
		for (DisplayScheme.RowSpec row : DisplayScheme.getDisplayScheme(notice.getFormType()).getRowSpecs()) {
			if (row instanceof DisplayScheme.NameValuePairRow) {
				DisplayScheme.NameValuePairRow pair = (DisplayScheme.NameValuePairRow) row;
				String value = Converter.convertObjectToString(notice.getPropertyValue(pair.getField()), Converter.Mode.NOTICE_DISPLAY);
				// A name-value row must show its label on one line and its converted value on the
				// next; a null value shows as an empty line.
				assertTrue(pair.getField(), shown.contains(Resources.getString(pair.getResourceKey() + ".text") + "\n" + (value == null ? "" : value) + "\n"));
			} else if (row instanceof DisplayScheme.TextRow) {
				assertNotNull(Resources.getString(((DisplayScheme.TextRow) row).getResourceKey() + ".text"));
			}
		}

		// Read from the overview before Actioned is pressed, so a value of 7 must then change to
		// "6".
		int unactioned = Integer.parseInt(overviewUnactioned());
		press("Actioned", null);
		AppFixture.waitFor(() -> overviewUnactioned().equals("" + (unactioned - 1)));
		// The Actioned flag must also be saved in the database for this notice's sequence number.
		assertEquals(1, rows(" AND SequenceNumber = " + notice.getSequenceNumber() + " AND Actioned = 1"));

		final int max = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, ApplicationConfigOptions.App.max_comment_length);
		final JTextComponent comment = DownloadFixture.field(base, "noticedetail.comment");
		AppFixture.onEdt(() -> {
			// Five characters over the limit are inserted, so a limit of 200 gives 205 characters
			// typed and 200 expected in the database.
			for (int i = 0; i < max + 5; i++) {
				comment.getDocument().insertString(comment.getDocument().getLength(), "c", null);
			}
			return null;
		});
		press("Next", null);
		// Next has finished loading once the screen holds a different notice object.
		AppFixture.waitFor(() -> detail.getDataForScreen().getData("notice") != notice);
		assertEquals(1, rows(" AND SequenceNumber = " + notice.getSequenceNumber() + " AND LENGTH(Comment) = " + max));
		press("Previous", null);
		// Previous reloads the first notice, whose comment must come back cut to the limit and
		// still marked Actioned.
		AppFixture.waitFor(() -> comment.getText().length() == max && detail.actionedCheckBox.isSelected());

		press("Back", "RES01");
		menu(Screen.NOTICE_SUMMARY, "SUM01");
		Container row = button("View:Tax").getParent();
		int view = Arrays.asList(row.getComponents()).indexOf(button("View:Tax"));
		// The summary's unactioned label for Tax must follow the database after the change.
		assertEquals("" + count(NoticeCategory.getInstance().getNoticeSet("Tax"), " AND Actioned = 0"), text(row.getComponent(view - 3)));
	}

	/**
	 * Navigates by menu and waits for the title to end with the given screen id.
	 */
	private void menu(Screen screen, String id) throws Exception {
		DownloadFixture.menu(base, screen);
		AppFixture.waitFor(() -> base.getTitle().endsWith(id));
	}

	/** Clicks the showing button of the action command, then waits for the screen id if given. */
	private void press(String command, final String id) throws Exception {
		// Waits until a showing button with that command exists.
		final AbstractButton button = AppFixture.waitFor(() -> button(command));
		// The click is posted to the event thread without waiting, so a modal dialog it opens
		// cannot block the test.
		AppFixture.later(button::doClick);
		if (id != null) {
			AppFixture.waitFor(() -> base.getTitle().endsWith(id));
		}
	}

	/**
	 * Returns the first showing button whose action command matches, or null, which lets waitFor
	 * keep polling.
	 */
	private AbstractButton button(String command) {
		for (Component c : components(base)) {
			if (c instanceof AbstractButton && c.isShowing() && command.equals(((AbstractButton) c).getActionCommand())) {
				return (AbstractButton) c;
			}
		}
		return null;
	}

	/**
	 * Polls until a showing PDVTable is found; each screen shows at most one is taken for granted.
	 */
	private PDVTable table() throws Exception {
		return AppFixture.waitFor(() -> {
			for (Component c : components(base)) {
				if (c instanceof PDVTable && c.isShowing()) {
					return (PDVTable) c;
				}
			}
			return null;
		});
	}

	/**
	 * The notice type choice is the showing combo box whose selected item is a NoticeSetName; null
	 * when none is showing.
	 */
	private JComboBox noticeTypeChoice() {
		for (Component c : components(base)) {
			if (c instanceof JComboBox && c.isShowing() && ((JComboBox) c).getSelectedItem() instanceof NoticeCategory.NoticeSetName) {
				return (JComboBox) c;
			}
		}
		return null;
	}

	/** Double-clicks the view row, as a user opens it, and waits for the screen. */
	private void open(final PDVTable table, final int row, String id) throws Exception {
		// Posts a double-click, click count 2, two pixels inside the row's first cell.
		AppFixture.later(() -> {
			java.awt.Rectangle cell = table.getCellRect(row, 0, true);
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					cell.x + 2, cell.y + 2, 2, false, MouseEvent.BUTTON1));
		});
		AppFixture.waitFor(() -> base.getTitle().endsWith(id));
	}

	/** The headers and cells whose text is wider than the column shows, as the screen and the printed list show it. */
	private static List<String> cutValues(PDVTable table) {
		List<String> cut = new ArrayList<String>();
		for (int column = 0; column < table.getColumnCount(); column++) {
			// The width available to a column comes from the cell rectangle of row 0.
			int width = table.getCellRect(0, column, false).width;
			TableCellRenderer header = table.getTableHeader().getDefaultRenderer();
			Object value = table.getColumnModel().getColumn(column).getHeaderValue();
			if (header.getTableCellRendererComponent(table, value, false, false, -1, column).getPreferredSize().width > width) {
				cut.add(value.toString());
			}
			for (int row = 0; row < table.getRowCount(); row++) {
				// prepareRenderer gives the cell's component as it is painted, so its preferred
				// width is the space the value needs.
				if (table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width > width) {
					cut.add(table.getValueAt(row, column).toString());
				}
			}
		}
		return cut;
	}

	/**
	 * Each date must not be before the one above it: 01/04/2024 below 03/04/2024 fails, while
	 * equal dates pass.
	 */
	private static void assertDatesInOrder(PDVTable table, int column) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		for (int row = 1; row < table.getRowCount(); row++) {
			assertFalse(format.parse(table.getValueAt(row, column).toString()).before(format.parse(table.getValueAt(row - 1, column).toString())));
		}
	}

	/**
	 * Returns the overview line right after the unactioned-notices label, where its number is
	 * shown.
	 */
	private String overviewUnactioned() {
		List<String> lines = Arrays.asList(AppFixture.allText(base.getPDVOverview()).split("\n"));
		return lines.get(lines.indexOf(Resources.getString("overview.unactionednotices.text")) + 1);
	}

	/**
	 * The component must be a JLabel, or the cast throws.
	 */
	private static String text(Component label) {
		return ((JLabel) label).getText();
	}

	/** The notices of the set (all when null) that meet the extra condition. */
	private static int count(NoticeSet set, String where) throws Exception {
		StringBuilder forms = new StringBuilder();
		if (set != null) {
			for (String form : NoticeCategory.getInstance().getNoticeSetForms(set.getName())) {
				// For forms SL1 and SL2 this builds " AND FormType IN ('SL1', 'SL2')": the first
				// form opens the list, each later one is preceded by "', '", and "')" closes it.
				forms.append(forms.length() == 0 ? " AND FormType IN ('" : "', '").append(form);
			}
			forms.append("')");
		}
		return rows(forms + where);
	}

	/**
	 * Counts notice rows that match the AND conditions given.
	 */
	private static int rows(String where) throws Exception {
		Connection connection = Database.instance().getConnection();
		try {
			// "WHERE 1 = 1" lets every condition start with AND, including none at all.
			ResultSet result = connection.createStatement().executeQuery("SELECT COUNT(*) FROM notice WHERE 1 = 1" + where);
			result.next();
			return result.getInt(1);
		} finally {
			// The connection is closed even when the query or a read fails.
			Database.closeConnection(connection);
		}
	}

	/**
	 * Delegates to the download fixture's component walk, which the finders above filter.
	 */
	private static List<Component> components(Container container) {
		return DownloadFixture.components(container);
	}
}
