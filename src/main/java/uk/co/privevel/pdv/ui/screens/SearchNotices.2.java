/*
 * Builds the notice search screen, which holds six search panels (one per notice category) and
 * shows one of them at a time. When the user searches, actionPerformed turns the filled fields of
 * the current panel into a list of ColumnValue filters, checks the date fields, wraps the filters
 * in a Query and runs a database count through countCheck. Only a non-zero count makes the parent
 * viewer open the results sub-screen. The first renderPanel call builds the UI, and later calls
 * refresh it. updateUserInterface sets the title from the employer context and applies, once, any
 * notice type passed in the screen data. currentSearchPanel is the state that every method reads.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.controller.Query;
import uk.co.privevel.pdv.controller.Search;
import uk.co.privevel.pdv.controller.SearchValidationException;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.model.helper.SearchFieldList;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.DateField;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;

/**
 * notice search screen
 */
public class SearchNotices extends AbstractPAYEScreen implements ActionListener, FocusListener {
	/**
	 * Action command that makes actionPerformed swap the visible panel to match the
	 * selectedNoticeSet of the current panel.
	 */
	private static final String NOTICE_TYPE_SELECTED = "NoticeTypeSelected";

	/**
	 * A search runs on this command and also on any event whose source is a JTextField, such as
	 * pressing Enter in a field.
	 */
	private static final String SEARCH_ACTION = "Search";
	private static final String CLEAR_ACTION = "Clear";

	/**
	 * the main screen panel
	 */
	protected JPanel parentPanel;

	protected FocusLabel blankLabel;

	protected PDVDecoratedPanel titlePanel;
	protected PDVLabel searchNoticesTitleLabel;

	/**
	 * All six panels are created once in createUserInterface and kept for the life of the screen,
	 * so each keeps its field values while it is swapped out.
	 */
	protected SearchPanel taxNoticeSearchPanel;
	protected SearchPanel studentNoticeSearchPanel;
	protected SearchPanel postgraduateNoticeSearchPanel;
	protected SearchPanel employerNoticeSearchPanel;
	protected SearchPanel rtiNoticeSearchPanel;
	protected SearchPanel rtigenNoticeSearchPanel;

	/**
	 * The panel now inside internalPanel; filter building and date validation read only this
	 * panel. It starts as the tax panel.
	 */
	protected SearchPanel currentSearchPanel;

	/**
	 * the Log4J Logger
	 */
	private static Logger logger = Logger.getLogger(SearchNotices.class);

	protected JTextArea searchBusinessText;
	/**
	 * Holds the business text and the current search panel; a notice type swap removes and adds
	 * panels here.
	 */
	private JPanel internalPanel;

	/**
	 * Its help bundle key is changed on each panel swap so that help matches the category shown.
	 */
	protected PDVHelpButton generalHelpButton;

	/*
	 *  (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e) {
		// This check is separate from the notice type check further down, so one event could run
		// both blocks.
		if(e.getActionCommand().equals(this.SEARCH_ACTION) || (e.getSource() instanceof JTextField)) {
			try {
				// Filters are appended in the order the fields are checked below, and the Query
				// receives them in that order.
				List<ColumnValue> columnValues = new ArrayList<>();

				// Add 'actioned' filter to SQL query ...
				switch((ActionedStatus) this.currentSearchPanel.actionedStatusComboBox.getSelectedItem()) {
					// UNACTIONED adds actioned=false and ACTIONED adds actioned=true; any other
					// status matches no case and adds no actioned filter.
					case UNACTIONED:
						Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("actioned");
						searchField.addColumnValuesToList(columnValues, false);
						break;

					case ACTIONED:
						Search.NoticeSearchDisplayHelper.SearchField searchField2 = currentSearchPanel.displayHelper.getSearchField("actioned");
						searchField2.addColumnValuesToList(columnValues, true);
						break;
				}

				// Index 0 counts as no selection, so combo index i maps to value list entry i-1;
				// index 3 reads getValueList().get(2).
				if(this.currentSearchPanel.formTypeComboBox.getSelectedIndex() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("formType");
					SearchFieldList.SearchFieldValueItem searchFieldValueItem = (SearchFieldList.SearchFieldValueItem) searchField.getValueList().get(currentSearchPanel.formTypeComboBox.getSelectedIndex()-1);
					// A group item becomes one OR filter over all of its values instead of a
					// single value.
					if(searchFieldValueItem.isGroup()) {
						List<ColumnValue> columnValueList = new ArrayList<>();
						Search.NoticeSearchDisplayHelper.SearchField groupSearchField = currentSearchPanel.displayHelper.getSearchField("formTypeGroupOR");

						// The first group value goes through the search field to fix the column
						// and operator; the later values reuse them. With group values [A, B, C]
						// the result is three ColumnValues on one column, wrapped in a single
						// "formTypeGroupOR" entry joined by OR.
						searchField.addColumnValuesToList(columnValueList, searchFieldValueItem.getGroupValues().get(0));
						// get(0) requires the call above to have added at least one entry, so the
						// group needs at least one value.
						ColumnValue referenceColumnValue = columnValueList.get(0);
						for(int i=1; i < searchFieldValueItem.getGroupValues().size(); i++) {
							columnValueList.add(new ColumnValue(referenceColumnValue.column, searchFieldValueItem.getGroupValues().get(i), referenceColumnValue.operator));
						}

						columnValues.add(new ColumnValue("formTypeGroupOR", columnValueList, "OR"));
					} else {
						searchField.addColumnValuesToList(columnValues, searchFieldValueItem.getValueForSearch());
					}
				}

				// The tax year filter is never added for the RTI or RTIGEN panels, even when their
				// combo has a selection; elsewhere it uses the same index-1 mapping.
				if(!currentSearchPanel.searchType.equals("RTI") && !currentSearchPanel.searchType.equals("RTIGEN") && this.currentSearchPanel.taxYearComboBox.getSelectedIndex() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("taxYearEnd");
					searchField.addColumnValuesToList(columnValues, ((SearchFieldList.SearchFieldValueItem) searchField.getValueList().get(currentSearchPanel.taxYearComboBox.getSelectedIndex()-1)).getValueForSearch());

				}

				// The range is added when either end is filled, and both texts are always passed
				// in from, to order, so an open end arrives as an empty string.
				if(this.currentSearchPanel.toIssueDateField.getText().length() > 0 || this.currentSearchPanel.fromIssueDateField.getText().length() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("issueDate");
					searchField.addColumnValuesToList(columnValues, new String[] { this.currentSearchPanel.fromIssueDateField.getText(), this.currentSearchPanel.toIssueDateField.getText() });
				}
				if(this.currentSearchPanel.startStopDateToField.getText().length() > 0 || this.currentSearchPanel.startStopDateFromField.getText().length() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("startStopDate");
					searchField.addColumnValuesToList(columnValues, new String[] { this.currentSearchPanel.startStopDateFromField.getText(), this.currentSearchPanel.startStopDateToField.getText() });
				}
				if(this.currentSearchPanel.toEffectiveDateField.getText().length() > 0 || this.currentSearchPanel.fromEffectiveDateField.getText().length() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("effectiveDate");
					searchField.addColumnValuesToList(columnValues, new String[] { this.currentSearchPanel.fromEffectiveDateField.getText(), this.currentSearchPanel.toEffectiveDateField.getText() });
				}
				if(this.currentSearchPanel.surNameField.getText() != null && this.currentSearchPanel.surNameField.getText().length() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("surname");
					searchField.addColumnValuesToList(columnValues, this.currentSearchPanel.surNameField.getText());
				}
				if(this.currentSearchPanel.foreNameField.getText() != null && this.currentSearchPanel.foreNameField.getText().length() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("forename");
					searchField.addColumnValuesToList(columnValues, this.currentSearchPanel.foreNameField.getText());
				}
				// The typed text is matched against employer names for the current profile, and
				// each reference found is ORed with the typed text itself. Typing "X" when the
				// lookup returns two references gives three ColumnValues under
				// "employerReferenceOR".
				if(this.currentSearchPanel.referenceOrNameField.getText() != null && this.currentSearchPanel.referenceOrNameField.getText().length() > 0) {
					List<String> employerReferenceList = AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).searchName(this.currentSearchPanel.referenceOrNameField.getText());

					List<ColumnValue> columnValueList = new ArrayList<>();
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("employerReference");

					searchField.addColumnValuesToList(columnValueList, this.currentSearchPanel.referenceOrNameField.getText());
					// The typed-text entry sets the column and operator that every looked-up
					// reference reuses; this requires addColumnValuesToList to have added an
					// entry.
					ColumnValue referenceColumnValue = columnValueList.get(0);
					for(String searchString: employerReferenceList) {
						columnValueList.add(new ColumnValue(referenceColumnValue.column, searchString, referenceColumnValue.operator));
					}

					columnValues.add(new ColumnValue("employerReferenceOR", columnValueList, "OR"));
				}

				// Spaces and dashes are removed before the NINO is used, so "XX 11-22" is searched
				// as "XX1122".
				String ninotext = this.currentSearchPanel.ninoField.getText();
				if (ninotext != null &&
					(ninotext.indexOf(' ') > -1 || ninotext.indexOf('-') > -1)) {

					// Remove any spaces or dashes from the NINO
					ninotext = ninotext.replaceAll(" ", "").replaceAll("-", "");
				}
				String worksnotext = this.currentSearchPanel.worksnoField.getText();
				// With both NINO and works number present, a single combined "worksnino" filter
				// gets them in works number, NINO order; otherwise whichever one is present gets
				// its own filter.
				if (ninotext != null &&
					ninotext.length() > 0 &&
					worksnotext != null &&
				    worksnotext.length() > 0) {

					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("worksnino");
					searchField.addColumnValuesToList(columnValues, new Object[] { worksnotext, ninotext });

				} else if (ninotext != null && ninotext.length() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("nino");
					searchField.addColumnValuesToList(columnValues, ninotext);
				} else if (worksnotext != null && worksnotext.length() > 0) {
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("worksNumber");
					searchField.addColumnValuesToList(columnValues, worksnotext);
				}

				// Now for the RTI extra field: 'National ins. no. provided' ...
				String ninoProvided = this.currentSearchPanel.ninoProvidedField.getText().trim();
				// The text is trimmed first, so input of only spaces adds no filter.
				if (ninoProvided != null &&
					!ninoProvided.isEmpty()) {

					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("ninoProvided");
					searchField.addColumnValuesToList(columnValues, ninoProvided);
				}

				// Now for the RTI extra field: 'Payroll Id' ...
				String payrollId = this.currentSearchPanel.payrollIdField.getText().trim();
				if (payrollId != null &&
					!payrollId.isEmpty()) {

					// Payroll id uses the same "worksNumber" search field as the works number, so
					// both can add worksNumber filters to one search.
					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("worksNumber");
					searchField.addColumnValuesToList(columnValues, payrollId);
				}

				// Now for the RTI extra field: 'National ins. no. to use' ...
				String ninoToUse = this.currentSearchPanel.ninoToUseField.getText().trim();
				if (ninoToUse != null &&
					!ninoToUse.isEmpty()) {

					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("ninoToUse");
					searchField.addColumnValuesToList(columnValues, ninoToUse);
				}

				// Now for the RTI extra field: 'Correlation Id' ...
				String correlationId = this.currentSearchPanel.correlationIdField.getText().trim();
				if (correlationId != null &&
					!correlationId.isEmpty()) {

					Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("correlationId");
					searchField.addColumnValuesToList(columnValues, correlationId);
				}

				// The XML data field is read only when the RTIGEN panel is current; other panels
				// ignore it.
				if (currentSearchPanel.equals(this.rtigenNoticeSearchPanel)) {

					// Now for the RTIGEN extra field: 'XML data' ...
					String xmlData = this.currentSearchPanel.xmlDataField.getText().trim();
					if (xmlData != null &&
						!xmlData.isEmpty()) {

						Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("xmlData");
						searchField.addColumnValuesToList(columnValues, xmlData);
					}
				}

				// Validation runs after all filters are built, and any invalid date stops the
				// search without a query or navigation.
				if(this.validateSearchForm()) {
					logger.debug("built search " + columnValues.toString());

					PAYEScreenData dataForSearch = new PAYEScreenData(PAYEDesktopViewer.Screen.SEARCH_NOTICES);
					// The notice set comes from the current panel's searchType, such as "Tax" or
					// "RTI".
					Query searchQuery = new Query(NoticeCategory.getInstance().getNoticeSet(currentSearchPanel.searchType), columnValues);
					dataForSearch.addData("searchQuery", searchQuery);

					// The results screen opens only when countCheck reports matches. Any message
					// for no matches or a SQL error is shown inside countCheck.
					if(this.countCheck(ProfileManager.getInstance().getCurrentProfileId(), this.getParent().getEmployerReferenceContext(), searchQuery)) {
						super.parent.displaySubScreen(PAYEDesktopViewer.Screen.RESULTS, dataForSearch);
					}
				}
			} catch (SearchValidationException e1) {
				// If building a filter throws, validation is run again to refresh the date error
				// state, and no search is made.
				this.validateSearchForm();
			}
		}

		if(e.getActionCommand().equals(this.NOTICE_TYPE_SELECTED)) {
			// Each case swaps panels only when the target is not already current, changing the
			// help bundle first and then removing the old panel, adding the new one and refreshing
			// it.
			switch(this.currentSearchPanel.selectedNoticeSet) {
			case TAX:
				if(!this.currentSearchPanel.equals(this.taxNoticeSearchPanel)) {
					generalHelpButton.setBundle("help.searchscreen.general.tax");

					// remove the existing search panel
					this.internalPanel.remove(this.currentSearchPanel);

					// add the new panel
					this.internalPanel.add(this.taxNoticeSearchPanel, "alignx center, span, wrap");

					// reset the current search panel
					this.currentSearchPanel = this.taxNoticeSearchPanel;

					// tell this panel to update
					this.currentSearchPanel.updateUserInterface();
				}
				break;
			case STUDENT:
				if(!this.currentSearchPanel.equals(this.studentNoticeSearchPanel)) {
					generalHelpButton.setBundle("help.searchscreen.general.student");

					// remove the existing search panel
					this.internalPanel.remove(this.currentSearchPanel);

					// add the new panel
					this.internalPanel.add(this.studentNoticeSearchPanel, "alignx center, span, wrap");

					// reset the current search panel
					this.currentSearchPanel = this.studentNoticeSearchPanel;

					// tell this panel to update
					this.currentSearchPanel.updateUserInterface();
				}
				break;
			case EMPLOYER:
				if(!this.currentSearchPanel.equals(this.employerNoticeSearchPanel)) {
					generalHelpButton.setBundle("help.searchscreen.general.employer");

					// remove the existing search panel
					this.internalPanel.remove(this.currentSearchPanel);

					// add the new panel
					this.internalPanel.add(this.employerNoticeSearchPanel, "alignx center, span, wrap");

					// reset the current search panel
					this.currentSearchPanel = this.employerNoticeSearchPanel;

					// tell this panel to update
					this.currentSearchPanel.updateUserInterface();
				}
				break;
			case RTI:
				if(!this.currentSearchPanel.equals(this.rtiNoticeSearchPanel)) {
					generalHelpButton.setBundle("help.searchscreen.general.rti");

					// remove the existing search panel
					this.internalPanel.remove(this.currentSearchPanel);

					// add the new panel
					this.internalPanel.add(this.rtiNoticeSearchPanel, "alignx center, span, wrap");

					// reset the current search panel
					this.currentSearchPanel = this.rtiNoticeSearchPanel;

					// tell this panel to update
					this.currentSearchPanel.updateUserInterface();
				}
				break;
			case RTIGEN:
				if(!this.currentSearchPanel.equals(this.rtigenNoticeSearchPanel)) {
					generalHelpButton.setBundle("help.searchscreen.general.rtigen");

					// remove the existing search panel
					this.internalPanel.remove(this.currentSearchPanel);

					// add the new panel
					this.internalPanel.add(this.rtigenNoticeSearchPanel, "alignx center, span, wrap");

					// reset the current search panel
					this.currentSearchPanel = this.rtigenNoticeSearchPanel;

					// tell this panel to update
					this.currentSearchPanel.updateUserInterface();
				}
				break;
			case POSTGRAD:
				if(!this.currentSearchPanel.equals(this.postgraduateNoticeSearchPanel)) {
					generalHelpButton.setBundle("help.searchscreen.general.postgraduate");

					// remove the existing search panel
					this.internalPanel.remove(this.currentSearchPanel);

					// add the new panel
					this.internalPanel.add(this.postgraduateNoticeSearchPanel, "alignx center, span, wrap");

					// reset the current search panel
					this.currentSearchPanel = this.postgraduateNoticeSearchPanel;

					// tell this panel to update
					this.currentSearchPanel.updateUserInterface();
				}
				break;

			default:
				break;
			}

			// Layout and repaint run after the switch even when no swap happened, so a removed or
			// added panel is always laid out again.
			this.parentPanel.validate();
			this.getParent().repaint();
		}
	}

	/**
	 * Counts matching notices for the profile on a fresh connection and returns true only for a
	 * non-zero count. A zero count shows a no-results message and a SQLException shows an error
	 * and is logged; both return false. The connection is closed on every path.
	 */
	private boolean countCheck(long currentProfileId, String employerReferenceContext, Query searchQuery) {
		Connection connection = null;
		try {
			List<ColumnValue> valueList = new ArrayList<>();

			// The parameters are copied into a new list, so the extra employer filter below
			// changes only this count and not the Query handed to the results screen.
			valueList.addAll(searchQuery.getSearchParameters());
			if(employerReferenceContext != null) {
				// When the parent has an employer reference context, the count is limited to that
				// employer.
				valueList.add(new ColumnValue("employerReference", employerReferenceContext));
			}

			connection = Database.instance().getConnection();
			long searchCountResult = Notice.count(currentProfileId, searchQuery.getNoticeSet(), connection, valueList);

			if(searchCountResult != 0) {
				return true;
			}

			Messages.showInfoMessage(DialogCode.NOTHING_SEARCH, PAYEDesktopViewer.Screen.SEARCH_NOTICES, parentPanel, "searchscreen.noresults");

		} catch (SQLException e) {
			Messages.showErrorMessage(ErrorCode.SEARCH_SQL, PAYEDesktopViewer.Screen.SEARCH_NOTICES, parentPanel, "searchscreen.counterror", Messages.errorAgainContactDetails());
			logger.error("error duing count check", e);
		} finally {
			// Runs on every path, including the early true return and when getConnection has
			// failed.
			Database.closeConnection(connection);
		}

		return false;
	}

	/**
	 * Checks the six date fields of the current panel and returns true only if every one is valid.
	 * errors++ passes the count before it goes up, so only the first invalid field gets 0 and
	 * takes focus. If the to-issue and from-effective dates are invalid, focusError gets 0 and
	 * then 1, focus goes to the to-issue field, and the method returns false.
	 */
	private boolean validateSearchForm() {
		int errors = 0;

		if(!this.currentSearchPanel.fromIssueDateField.isValidDate()) {
			this.focusError(this.currentSearchPanel.fromIssueDateField, errors++);
		}
		if(!this.currentSearchPanel.toIssueDateField.isValidDate()) {
			this.focusError(this.currentSearchPanel.toIssueDateField, errors++);
		}
		if(!this.currentSearchPanel.fromEffectiveDateField.isValidDate()) {
			this.focusError(this.currentSearchPanel.fromEffectiveDateField, errors++);
		}
		if(!this.currentSearchPanel.toEffectiveDateField.isValidDate()) {
			this.focusError(this.currentSearchPanel.toEffectiveDateField, errors++);
		}
		if(!this.currentSearchPanel.startStopDateFromField.isValidDate()) {
			this.focusError(this.currentSearchPanel.startStopDateFromField, errors++);
		}
		if(!this.currentSearchPanel.startStopDateToField.isValidDate()) {
			this.focusError(this.currentSearchPanel.startStopDateToField, errors++);
		}

		if(errors == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Only the first error (errors == 0) moves focus, so later invalid fields do not take focus
	 * from it.
	 */
	private void focusError(DateField field, int errors) {
		if(errors == 0) {
			field.requestFocusOnErrorLabel();
		}
	}

	public List<PAYEDesktopViewer.Screen> disableMenuOptions() {
		return null;
	}

	public JPanel messagePanel() {
		return null;
	}

	/**
	 * The first call builds the UI. Later calls refresh the current panel before the screen's own
	 * title and passed-in data, and both paths return the same parentPanel field.
	 */
	public JPanel renderPanel() {

		if(this.parentPanel == null) {
			this.createUserInterface();
		} else {
			this.currentSearchPanel.updateUserInterface();
			this.updateUserInterface();
		}

		return this.parentPanel;
	}

	/**
	 * Fixed identifier for this screen.
	 */
	public String uniqueScreenId() {
		return "SEA01";
	}

	public void menuClicked(ActionEvent ae) {
		// no menu
	}

	/**
	 * The title shows the employer name or reference when an employer context is set, and the
	 * generic title otherwise.
	 */
	private void updateUserInterface() {
		if(super.parent.getEmployerReferenceContext() != null) {
			this.titlePanel.setTitle("searchscreen.titleemployer", AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerNameOrRef(super.parent.getEmployerReferenceContext()), super.parent.getEmployerReferenceContext());
		} else {
			this.titlePanel.setTitle("searchscreen.title");
		}

		PAYEScreenData data = super.getDataForScreen();
		// With no screen data only the title is updated.
		if(data == null) {
			return;
		}

		// Recognised values match the searchType strings given to the panels in
		// createUserInterface; any other string selects nothing but is still cleared below.
		String noticeSet = (String) data.getData("passedInSearchType");
		if(noticeSet != null) {
			if(noticeSet.equals("Tax")) {
				this.currentSearchPanel.setSelectedNoticeSet(NoticeCategory.NoticeSetName.TAX);
			} else if(noticeSet.equals("Student")) {
				this.currentSearchPanel.setSelectedNoticeSet(NoticeCategory.NoticeSetName.STUDENT);
			} else if(noticeSet.equals("Postgraduate")) {
				this.currentSearchPanel.setSelectedNoticeSet(NoticeCategory.NoticeSetName.POSTGRAD);
			} else if(noticeSet.equals("Employer")) {
				this.currentSearchPanel.setSelectedNoticeSet(NoticeCategory.NoticeSetName.EMPLOYER);
			} else if(noticeSet.equals("RTI")) {
				this.currentSearchPanel.setSelectedNoticeSet(NoticeCategory.NoticeSetName.RTI);
			} else if(noticeSet.equals("RTIGEN")) {
				this.currentSearchPanel.setSelectedNoticeSet(NoticeCategory.NoticeSetName.RTIGEN);
			}
			// The data is cleared after use so later renders do not apply the passed-in notice
			// type again; it is cleared only when a search type was present.
			super.setDataForScreen(null);
		}
	}

	/**
	 * create the user interface for the find notice search screen
	 */
	private JPanel createUserInterface() {
		// Creates every panel and layout component. Its return value is not used by renderPanel,
		// which returns the parentPanel field.
		this.generalHelpButton = new PDVHelpButton();

		this.studentNoticeSearchPanel = new SearchPanel("Student");
		this.postgraduateNoticeSearchPanel = new SearchPanel("Postgraduate");
		this.employerNoticeSearchPanel = new SearchPanel("Employer");
		this.taxNoticeSearchPanel = new SearchPanel("Tax");
		this.rtiNoticeSearchPanel = new SearchPanel("RTI");
		this.rtigenNoticeSearchPanel = new SearchPanel("RTIGEN");
		// The tax panel is shown first until a notice type selection or passed-in data changes it.
		this.currentSearchPanel = this.taxNoticeSearchPanel;

		// create the main parent panel
		this.parentPanel = LayoutUtil.screenParentPanel();

		// set the title of the screen
		this.searchNoticesTitleLabel = UIUtil.makeTitleLabel("searchscreen.toptitle");

		this.titlePanel = new PDVDecoratedPanel();

		this.searchBusinessText = new JTextArea();
		AccessibilityUtil.getAccessibleComponent(this.searchBusinessText, "searchscreen.businesstext");
		UIUtil.makeLabelStyle(this.searchBusinessText);
		UIUtil.focusableTextComponent(this.searchBusinessText);

		this.internalPanel = new JPanel();
		this.internalPanel.setLayout(new MigLayout("fillx"));
		this.internalPanel.setBackground(ColourScheme.backgroundColour);
		this.internalPanel.add(UIUtil.getWellBehavedTextArea(this.searchBusinessText), "alignx left, growx, span, wrap");

		this.titlePanel.setGeneralHelpButton(this.generalHelpButton);

		// Only the current panel is added; the other five stay detached until a notice type swap
		// adds one.
		this.internalPanel.add(this.currentSearchPanel, "alignx center, span, wrap");

		this.titlePanel.add(this.internalPanel, "aligny top, alignx center, growx");

		LayoutUtil.addHeaderLabelToParent(this.parentPanel, this.searchNoticesTitleLabel);
		LayoutUtil.addDecoratedPanelToParent(this.parentPanel, this.titlePanel);

		// Runs the same title and passed-in data step as later renders, so data given before the
		// first display is applied.
		this.updateUserInterface();
		return this.parentPanel;
	}

	public void setInitialFocus() {
		// Initial focus goes to the screen title label.
		this.searchNoticesTitleLabel.requestFocus();
	}

	/*
	 *  (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusGained(java.awt.event.FocusEvent)
	 */
	public void focusGained(FocusEvent e) {
	}

	/*
	 *  (non-Javadoc)
	 * @see java.awt.event.FocusListener#focusLost(java.awt.event.FocusEvent)
	 */
	public void focusLost(FocusEvent e) {
		// Leaving any DateField runs validation again so its error state updates without waiting
		// for a search.
		if(e.getSource() instanceof DateField) {
			this.validateSearchForm();
		}
	}
}
