/*
 * Builds a Swing screen for searching stored notices, with one SearchPanel per notice set and only
 * the panel matching the current notice-type choice on show. The Search button, or Enter in a text
 * field, makes actionPerformed read the current panel's inputs and turn each filled input into
 * ColumnValue filters through that panel's display helper. It then validates the date fields,
 * counts matching notices in the database and, only when the count is non-zero, hands a Query to
 * the results screen. Panel switching, the parent's employer-reference context and one-off screen
 * data from other screens all flow through currentSearchPanel, which every handler reads. The
 * panels are built on the first renderPanel call, and later calls only refresh them.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JComboBox;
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
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;

/**
 * Screen to search for notices.
 */

public class SearchNotices extends AbstractPAYEScreen implements ActionListener, FocusListener {
    /**
     * Action command set on every panel's notice-type combo; actionPerformed reacts to it by
     * swapping the panel on show.
     */
    private static final String NOTICE_TYPE_SELECTED = "NoticeTypeSelected";
    /**
     * Action command of the Search button; actionPerformed also runs a search for events whose
     * source is any JTextField, so pressing Enter in a text field searches too.
     */
    private static final String SEARCH_ACTION = "Search";
    /**
     * Action command of the Clear button; it is handled by the SearchPanel that owns the button,
     * not by this screen.
     */
    private static final String CLEAR_ACTION = "Clear";
    /**
     * Root panel returned by renderPanel; it stays null until createUserInterface runs, and
     * renderPanel uses that null to decide whether to build the screen or just refresh it.
     */
    protected JPanel parentPanel;
    protected FocusLabel blankLabel;
    protected PDVDecoratedPanel titlePanel;
    protected PDVLabel searchNoticesTitleLabel;
    /**
     * One panel per notice set, all created together in createUserInterface; only one of them is
     * inside internalPanel at any time.
     */
    protected SearchPanel taxNoticeSearchPanel;
    protected SearchPanel studentNoticeSearchPanel;
    protected SearchPanel postgraduateNoticeSearchPanel;
    protected SearchPanel employerNoticeSearchPanel;
    protected SearchPanel rtiNoticeSearchPanel;
    protected SearchPanel rtigenNoticeSearchPanel;
    /**
     * The panel now in the layout; every search, validation and notice-type switch reads its
     * fields, so it must be set before any of those handlers run.
     */
    protected SearchPanel currentSearchPanel;
    private static Logger logger = Logger.getLogger(SearchNotices.class);
    /**
     * Explanatory text styled as a label and placed in the top row of internalPanel, above the
     * search panel.
     */
    protected JTextArea searchBusinessText;
    /**
     * Container whose last row holds the current SearchPanel; panel switches remove the old panel
     * from it and add the new one.
     */
    private JPanel internalPanel;
    /**
     * Help button shown by the title panel; its bundle is changed to match the notice set whenever
     * the panel changes.
     */
    protected PDVHelpButton generalHelpButton;

    /**
     * Handles two kinds of events. For a search, it builds the filter list from the current panel
     * one input at a time, and only non-empty inputs add filters, so a blank form searches with
     * just the actioned filter. The tax year is skipped for RTI and RTIGEN panels, which never
     * create a tax year combo. A NOTICE_TYPE_SELECTED event swaps the panel on show.
     */
    public void actionPerformed(ActionEvent e) {
        if (e.getActionCommand().equals(SEARCH_ACTION) || e.getSource() instanceof JTextField) {
            try {
                List<ColumnValue> columnValues = new ArrayList<ColumnValue>();

                // tag the filter of actioned, unactioned or all
                ActionedStatus actionedStatus = (ActionedStatus)currentSearchPanel.actionedChoice.getSelectedItem();
                // add actioned filter flag to search
                switch (actionedStatus) {
                    // UNACTIONED and ACTIONED add the 'actioned' field with false and true
                    // respectively; ALL falls to the default branch and adds nothing, so notices
                    // in both states match.
                    case UNACTIONED:
                        Search.NoticeSearchDisplayHelper.SearchField searchField = 
                            currentSearchPanel.displayHelper.getSearchField("actioned");
                        searchField.addColumnValuesToList(columnValues, false);
                        break;
                    case ACTIONED:
                        Search.NoticeSearchDisplayHelper.SearchField searchField2 = 
                            currentSearchPanel.displayHelper.getSearchField("actioned");
                        searchField2.addColumnValuesToList(columnValues, true);
                        break;
                    default:
                        // do nothing
                        break;
                }

                // Add the form type.
                if (currentSearchPanel.formTypeComboBox.getSelectedIndex() > 0) {

                    // Get the search field.
                    Search.NoticeSearchDisplayHelper.SearchField searchField =
                            currentSearchPanel.displayHelper.getSearchField("formType");
                    
                    // Get he selected value.
                    SearchFieldList.SearchFieldValueItem searchFieldValueItem =
                            searchField.getValueList().get(currentSearchPanel.formTypeComboBox.getSelectedIndex() - 1);

                    // If this is a group of values we need to create an OR sequence.
                    if (searchFieldValueItem.isGroup()) {

                        // Index 0 of the form type combo is the 'search all' item, so combo index
                        // n maps to value list entry n - 1; index 3, for example, picks
                        // getValueList().get(2). A group entry becomes several ColumnValues under
                        // one OR node: for group values [A, B, C], A goes through
                        // addColumnValuesToList to fix the column and operator, then B and C are
                        // appended with that same column and operator.
                        List<ColumnValue> columnValueList = new ArrayList<ColumnValue>();

                        currentSearchPanel.displayHelper.getSearchField("formTypeGroupOR");

                        // Grab the first value to create a reference ColumnValue.
                        searchField.addColumnValuesToList(columnValueList, searchFieldValueItem.getGroupValues().get(0));
                        // Relies on addColumnValuesToList having appended at least one value for
                        // the first group entry; that entry supplies the column name and operator
                        // the remaining entries copy.
                        ColumnValue referenceColumnValue = columnValueList.get(0);

                        // Add each of the other values as additional column values.
                        for (int i = 1; i < searchFieldValueItem.getGroupValues().size(); i++) {
                            columnValueList.add(new ColumnValue(referenceColumnValue.column,
                                    searchFieldValueItem.getGroupValues().get(i), referenceColumnValue.operator));
                        }

                        // Add the grouped column values (with an OR operator) to the main call value list.
                        columnValues.add(new ColumnValue("formTypeGroupOR", columnValueList, "OR"));
                    } else {

                        // Add the single selected value.
                        searchField.addColumnValuesToList(columnValues,
                                        searchFieldValueItem.getValueForSearch());
                    }
                }

                // Add the tax year.
                if (!currentSearchPanel.searchType.equals(SearchPanel.RTI_NOTICE_SEARCH)
                    && !currentSearchPanel.searchType.equals(SearchPanel.RTIGEN_NOTICE_SEARCH)
                    && currentSearchPanel.taxYearComboBox.getSelectedIndex() > 0) {

                    // Get the search field.
                    Search.NoticeSearchDisplayHelper.SearchField searchField =
                            currentSearchPanel.displayHelper.getSearchField("taxYearEnd");

                    // Load the base search field.
                    searchField.addColumnValuesToList(columnValues,
                            searchField.getValueList().get(
                                    currentSearchPanel.taxYearComboBox.getSelectedIndex() - 1).getValueForSearch());
                }

                // A date range is added when either end is filled, and both texts go in as a
                // two-element array [from, to]. A range with one blank end, such as an empty from
                // and a filled to, still reaches the search field with the empty string in its
                // slot. The start/stop and effective date ranges below follow the same pattern.
                if (currentSearchPanel.toIssueDateField.getText().length() > 0 || currentSearchPanel.fromIssueDateField.getText().length() > 0) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("issueDate");
                    searchField.addColumnValuesToList(columnValues, new String[]{currentSearchPanel.fromIssueDateField.getText(), currentSearchPanel.toIssueDateField.getText()});
                }
                // Start/stop date fields exist on every panel but are laid out only on the student
                // and postgraduate panels, so on other panels they stay empty and this branch is
                // skipped.
                if (currentSearchPanel.startStopDateToField.getText().length() > 0 || currentSearchPanel.startStopDateFromField.getText().length() > 0) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("startStopDate");
                    searchField.addColumnValuesToList(columnValues, new String[]{currentSearchPanel.startStopDateFromField.getText(), currentSearchPanel.startStopDateToField.getText()});
                }

                // Effective date fields are laid out only on the tax panel; on other panels they
                // stay empty and add no filter.
                if (currentSearchPanel.toEffectiveDateField.getText().length() > 0 || currentSearchPanel.fromEffectiveDateField.getText().length() > 0) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("effectiveDate");
                    searchField.addColumnValuesToList(columnValues, new String[]{currentSearchPanel.fromEffectiveDateField.getText(), currentSearchPanel.toEffectiveDateField.getText()});
                }
                // Names are passed exactly as typed, without trimming, so leading or trailing
                // spaces become part of the search value.
                if (currentSearchPanel.surNameField.getText() != null && currentSearchPanel.surNameField.getText().length() > 0) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("surname");
                    searchField.addColumnValuesToList(columnValues, currentSearchPanel.surNameField.getText());
                }
                if (currentSearchPanel.foreNameField.getText() != null && currentSearchPanel.foreNameField.getText().length() > 0) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("forename");
                    searchField.addColumnValuesToList(columnValues, currentSearchPanel.foreNameField.getText());
                }
                // The typed text is matched directly and also used to look up employer names for
                // the current profile. If searchName returns [R1, R2], the OR group holds the
                // typed text followed by R1 and R2, all under the 'employerReference' column and
                // operator.
                if (currentSearchPanel.referenceOrNameField.getText() != null && currentSearchPanel.referenceOrNameField.getText().length() > 0) {

                    // Search for employers based on the name.
                    List<String> employerReferenceList = AgentEmployer.getInstance(
                            ProfileManager.getInstance().getCurrentProfileId()).searchName(
                            currentSearchPanel.referenceOrNameField.getText());

                    // Get the search field.
                    List<ColumnValue> columnValueList = new ArrayList<ColumnValue>();
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("employerReference");

                    // Grab the first value to create a reference ColumnValue.
                    searchField.addColumnValuesToList(columnValueList, currentSearchPanel.referenceOrNameField.getText());
                    // The first entry, built from the typed text, is the template whose column and
                    // operator each looked-up reference reuses; an empty lookup result leaves a
                    // one-entry group.
                    ColumnValue referenceColumnValue = columnValueList.get(0);

                    // Add each of the other values as additional column values.
                    for (String searchString : employerReferenceList) {

                        // Wrap the string value in a ColumnValue.
                        columnValueList.add(new ColumnValue(referenceColumnValue.column, searchString,
                                referenceColumnValue.operator));
                    }

                    // Add the grouped column values (with an OR operator) to the main call value list.
                    columnValues.add(new ColumnValue("employerReferenceOR", columnValueList, "OR"));
                }

                // Spaces and hyphens are stripped, so 'AB 12-34' is searched as 'AB1234'; other
                // characters and letter case are kept as typed.
                String ninotext = currentSearchPanel.ninoField.getText();
                if (ninotext != null && (ninotext.indexOf(' ')>-1 || ninotext.indexOf ('-')>-1)) {
                    // spaces or dashed in the nino so remove them, does not matter if none found
                    ninotext = ninotext.replaceAll (" ",""); // replace spaces
                    ninotext = ninotext.replaceAll ("-",""); // replace hyphens
                }

                String worksnotext = currentSearchPanel.worksnoField.getText();
                // When both are filled, works number and NINO become one 'worksnino' filter with
                // the values in the order {works number, NINO}. When only one is filled, it gets
                // its own field, and when neither is filled no filter is added.
                if (ninotext != null && ninotext.length() > 0 && worksnotext != null && worksnotext.length() > 0){
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("worksnino");
                    searchField.addColumnValuesToList(columnValues, new Object[]{worksnotext, ninotext});
                } else if (ninotext != null && ninotext.length() > 0) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("nino");
                    searchField.addColumnValuesToList(columnValues, ninotext);
                } else if (worksnotext != null && worksnotext.length() > 0){
                    Search.NoticeSearchDisplayHelper.SearchField searchField = currentSearchPanel.displayHelper.getSearchField("worksNumber");
                    searchField.addColumnValuesToList(columnValues, worksnotext);
                }

                // Add the ninoProvided.
                String ninoProvided = currentSearchPanel.ninoProvidedField.getText().trim();
                // The RTI-only fields below are read on every panel because every panel creates
                // them, but only the RTI panel lays them out, so elsewhere they are empty and
                // skipped.
                if (ninoProvided != null && !ninoProvided.isEmpty()) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField =
                            currentSearchPanel.displayHelper.getSearchField("ninoProvided");
                    searchField.addColumnValuesToList(columnValues, ninoProvided);
                }

                // Add the payrollId.
                String payrollId = currentSearchPanel.payrollIdField.getText().trim();
                // The payroll ID goes through the 'worksNumber' search field, the same field
                // definition the works number input uses above.
                if (payrollId != null && !payrollId.isEmpty()) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField =
                            currentSearchPanel.displayHelper.getSearchField("worksNumber");
                    searchField.addColumnValuesToList(columnValues, payrollId);
                }

                // Add the ninoToUse.
                String ninoToUse = currentSearchPanel.ninoToUseField.getText().trim();
                if (ninoToUse != null && !ninoToUse.isEmpty()) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField =
                            currentSearchPanel.displayHelper.getSearchField("ninoToUse");
                    searchField.addColumnValuesToList(columnValues, ninoToUse);
                }

                // Add the correlationId.
                String correlationId = currentSearchPanel.correlationIdField.getText().trim();
                if (correlationId != null && !correlationId.isEmpty()) {
                    Search.NoticeSearchDisplayHelper.SearchField searchField =
                            currentSearchPanel.displayHelper.getSearchField("correlationId");
                    searchField.addColumnValuesToList(columnValues, correlationId);
                }

                // Add the xmlData (if on the RTIGEN panel).
                if (currentSearchPanel.equals(rtigenNoticeSearchPanel)) {
                    // xmlDataField is created only for the RTIGEN panel, and the panel check above
                    // keeps this read away from the null field on other panels.
                    String xmlData = currentSearchPanel.xmlDataField.getText().trim();
                    if (xmlData != null && !xmlData.isEmpty()) {
                        Search.NoticeSearchDisplayHelper.SearchField searchField =
                                currentSearchPanel.displayHelper.getSearchField("xmlData");
                        searchField.addColumnValuesToList(columnValues, xmlData);
                    }
                }

                // Validation runs after the filters are built. A SearchValidationException raised
                // while building them skips it and lands in the catch, which runs validation to
                // show any date errors. Only a valid form reaches the count and the results
                // screen.
                if (validateSearchForm()) {
                    logger.debug("built search "+columnValues.toString());
                    // The screen data is tagged with this screen and carries the query under the
                    // key 'searchQuery' to the results screen.
                    PAYEScreenData dataForSearch = new PAYEScreenData(PAYEDesktopViewer.Screen.SEARCH_NOTICES);
                    // Create a new notice set search query using the currently selected notice set name and WHERE clause.
                    Query searchQuery = new Query(NoticeCategory.getInstance().getNoticeSet(
                            currentSearchPanel.searchType), columnValues);
                    dataForSearch.addData("searchQuery", searchQuery);

                    // count check then display results
                    if(countCheck(ProfileManager.getInstance().getCurrentProfileId(), this.getParent().getEmployerReferenceContext(), searchQuery )){
                        // The results screen opens only when countCheck found at least one match;
                        // a zero count or a database error leaves the user on this screen with a
                        // dialog.
                        parent.displaySubScreen(PAYEDesktopViewer.Screen.RESULTS, dataForSearch);
                    }
                }

            } catch (SearchValidationException e1) {
                // Search not valid.  Error will be displayed.
                validateSearchForm();
            }
        }

        // A notice-type choice swaps in its panel only when that panel is not already current. The
        // help bundle is updated, the old panel is removed from internalPanel and the new one is
        // added with the same constraints. updateUserInterface then resets the new panel's combo
        // to its own set and adjusts its employer reference row.
        if (e.getActionCommand().equals(NOTICE_TYPE_SELECTED)) {

            switch (currentSearchPanel.getNoticeTypeChoice()) {
                case TAX:
                    if (!currentSearchPanel.equals(taxNoticeSearchPanel)) {
                        generalHelpButton.setBundle("help.searchscreen.general.tax");
                        internalPanel.remove(currentSearchPanel);
                        internalPanel.add(taxNoticeSearchPanel, "alignx center, span, wrap");
                        currentSearchPanel = taxNoticeSearchPanel;
                        currentSearchPanel.updateUserInterface();
                    }
                    break;
                case STUDENT:
                    if (!currentSearchPanel.equals(studentNoticeSearchPanel)) {
                        generalHelpButton.setBundle("help.searchscreen.general.student");
                        internalPanel.remove(currentSearchPanel);
                        internalPanel.add(studentNoticeSearchPanel, "alignx center, span, wrap");
                        currentSearchPanel = studentNoticeSearchPanel;
                        currentSearchPanel.updateUserInterface();
                    }
                    break;
                case EMPLOYER:
                    if (!currentSearchPanel.equals(employerNoticeSearchPanel)) {
                        generalHelpButton.setBundle("help.searchscreen.general.employer");
                        internalPanel.remove(currentSearchPanel);
                        internalPanel.add(employerNoticeSearchPanel, "alignx center, span, wrap");
                        currentSearchPanel = employerNoticeSearchPanel;
                        currentSearchPanel.updateUserInterface();
                    }
                    break;
                case RTI:
                    if (!currentSearchPanel.equals(rtiNoticeSearchPanel)) {
                        generalHelpButton.setBundle("help.searchscreen.general.rti");
                        internalPanel.remove(currentSearchPanel);
                        internalPanel.add(rtiNoticeSearchPanel, "alignx center, span, wrap");
                        currentSearchPanel = rtiNoticeSearchPanel;
                        currentSearchPanel.updateUserInterface();
                    }
                    break;
                case RTIGEN:
                    if (!currentSearchPanel.equals(rtigenNoticeSearchPanel)) {
                        generalHelpButton.setBundle("help.searchscreen.general.rtigen");
                        internalPanel.remove(currentSearchPanel);
                        internalPanel.add(rtigenNoticeSearchPanel, "alignx center, span, wrap");
                        currentSearchPanel = rtigenNoticeSearchPanel;
                        currentSearchPanel.updateUserInterface();
                    }
                    break;
                case POSTGRAD:
                    if (!currentSearchPanel.equals(postgraduateNoticeSearchPanel)) {
                        generalHelpButton.setBundle("help.searchscreen.general.postgraduate");
                        internalPanel.remove(currentSearchPanel);
                        internalPanel.add(postgraduateNoticeSearchPanel, "alignx center, span, wrap");
                        currentSearchPanel = postgraduateNoticeSearchPanel;
                        currentSearchPanel.updateUserInterface();
                    }
                    break;
                default:
                    // do nothing.
                    break;
            }
            // Validating and repainting after removing and adding children makes the new panel
            // laid out and drawn at once.
            parentPanel.validate();
            getParent().repaint();
        }
    }

    /**
     * Counts notices for the profile and notice set using the query's filters and, when the parent
     * screen is scoped to one employer, an extra 'employerReference' filter for that context. The
     * filters are copied into a new list, so the query's own list is not changed. Returns true
     * only for a non-zero count. A zero count shows a no-results dialog, and an SQLException shows
     * an error dialog and is logged; both return false.
     */
    private boolean countCheck(long currentProfileId, String employerReferenceContext, Query searchQuery) {
        Connection connection = null;
        try {
            List<ColumnValue> valueList = new ArrayList<ColumnValue>();
            valueList.addAll(searchQuery.getSearchParameters());
            if (employerReferenceContext != null) {
                valueList.add(new ColumnValue("employerReference", employerReferenceContext));
            }
            // The connection is released in the finally block on every path, including the early
            // returns.
            connection = Database.instance().getConnection();
            long searchCountResult = Notice.count(currentProfileId, searchQuery.getNoticeSet(), connection, valueList);
            if (searchCountResult != 0) {
                return true;
            } else {
                Messages.showInfoMessage(DialogCode.NOTHING_SEARCH,
                        PAYEDesktopViewer.Screen.SEARCH_NOTICES,
                        parentPanel,
                        "searchscreen.noresults");
            }
        } catch (SQLException e) {
            Messages.showErrorMessage(ErrorCode.SEARCH_SQL,
                    PAYEDesktopViewer.Screen.SEARCH_NOTICES,
                    parentPanel,
                    "searchscreen.counterror",
                    Messages.errorAgainContactDetails());
            logger.error("error duing count check", e);
            return false;
        } finally {
            Database.closeConnection(connection);
        }
        return false;
    }

    /**
     * Checks all six date fields, including those the current panel does not lay out. errors holds
     * the failures so far and is passed before it is incremented, so only the first invalid field,
     * in the order below, gets focus on its error label. Returns true only when no field failed.
     */
    private boolean validateSearchForm() {
        int errors = 0;
        if (!currentSearchPanel.fromIssueDateField.isValidDate()) {
            focusError(currentSearchPanel.fromIssueDateField, errors);
            errors += 1;
        }
        if (!currentSearchPanel.toIssueDateField.isValidDate()) {
            focusError(currentSearchPanel.toIssueDateField, errors);
            errors += 1;
        }
        if (!currentSearchPanel.fromEffectiveDateField.isValidDate()) {
            focusError(currentSearchPanel.fromEffectiveDateField, errors);
            errors += 1;
        }
        if (!currentSearchPanel.toEffectiveDateField.isValidDate()) {
            focusError(currentSearchPanel.toEffectiveDateField, errors);
            errors += 1;
        }
        //handle date validation on start stop columns (there will be no active error labels if not on student view)
        if (!currentSearchPanel.startStopDateFromField.isValidDate()) {
            focusError(currentSearchPanel.startStopDateFromField, errors);
            errors += 1;
        }
        if (!currentSearchPanel.startStopDateToField.isValidDate()) {
            focusError(currentSearchPanel.startStopDateToField, errors);
            errors += 1;
        }
        if (errors == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Focus moves only for the first failure, when errors is still 0; later failures leave focus
     * on the first field's error label.
     */
    private void focusError(DateField field, int errors) {
        if (errors == 0) {
            field.requestFocusOnErrorLabel();
        }

    }

    public List<PAYEDesktopViewer.Screen> disableMenuOptions(){
        return (null);
    }

    public JPanel messagePanel() {
        return null;
    }

    /**
     * Builds the screen on the first call. Later calls reuse the same panels, resetting the
     * current search panel and then the title and any passed-in search type, so values already
     * entered remain across visits.
     */
    public JPanel renderPanel() {
        if (parentPanel == null) {
            return createUserInterface();
        } else {
            currentSearchPanel.updateUserInterface();
            updateUserInterface();
            return parentPanel;
        }
    }

    public String uniqueScreenId(){
        return "SEA01";
    }

    public void menuClicked(ActionEvent ae){
        // do nothing
    }

    /**
     * Sets the title, naming the employer when the parent is in an employer context, then applies
     * any search type passed in by another screen. Selecting a notice set in the current panel's
     * combo fires the combo's action event, which actionPerformed handles as NOTICE_TYPE_SELECTED
     * and so swaps in the matching panel.
     */
    private void updateUserInterface() {
        // Do we want to show the employer reference panel?
        if (parent.getEmployerReferenceContext() != null) {

            // get the employer name present.
            titlePanel.setTitle("searchscreen.titleemployer", AgentEmployer.getInstance(
                    ProfileManager.getInstance().getCurrentProfileId()).getEmployerNameOrRef(
                    parent.getEmployerReferenceContext()), parent.getEmployerReferenceContext());
        } else {

            titlePanel.setTitle("searchscreen.title");
        }

        // Screen data may carry 'passedInSearchType'; with no data there is nothing to preselect.
        PAYEScreenData data = super.getDataForScreen();

        // if screen data has not been set then we don't need to set any initial values
        if (data == null) {
            return;
        }

        // if we have a passed in search type then set that to be the selected
        // value.
        String noticeSet = (String) data.getData("passedInSearchType");
        // Only the six set names matched below change the selection, but any non-null value clears
        // the screen data in this branch. That makes the choice apply once, so a later renderPanel
        // does not reselect it.
        if (noticeSet != null) {
            if (noticeSet.equals("Tax")) {
                currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.TAX);
            } else if (noticeSet.equals("Student")) {
                currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.STUDENT);
            } else if (noticeSet.equals("Postgraduate")) {
                currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.POSTGRAD);
            } else if (noticeSet.equals("Employer")) {
                currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.EMPLOYER);
            } else if (noticeSet.equals("RTI")) {
                currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.RTI);
            } else if (noticeSet.equals("RTIGEN")) {
                currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.RTIGEN);
            }

            // this is a one off so once applied clear the screen data.
            super.setDataForScreen(null);
        }
    }

    /**
     * Creates all six panels up front and shows the tax panel first, inside a title panel with the
     * business text above it.
     */
    private JPanel createUserInterface() {

        // help link
        generalHelpButton = new PDVHelpButton();

        // Create the various panels.
        studentNoticeSearchPanel = new SearchPanel(SearchPanel.STUDENT_NOTICE_SEARCH);
        postgraduateNoticeSearchPanel = new SearchPanel(SearchPanel.POSTGRAD_NOTICE_SEARCH);
        employerNoticeSearchPanel = new SearchPanel(SearchPanel.EMPLOYER_NOTICE_SEARCH);
        taxNoticeSearchPanel = new SearchPanel(SearchPanel.TAX_NOTICE_SEARCH);
        rtiNoticeSearchPanel = new SearchPanel(SearchPanel.RTI_NOTICE_SEARCH);
        rtigenNoticeSearchPanel = new SearchPanel(SearchPanel.RTIGEN_NOTICE_SEARCH);

        // Set the current panel to the tax panel.
        currentSearchPanel = taxNoticeSearchPanel;
        // Each SearchPanel constructor sets the shared help bundle for its own type, so after the
        // last one (RTIGEN) it would point at RTIGEN; resetting it here matches the tax panel
        // actually shown.
        generalHelpButton.setBundle("help.searchscreen.general.tax");

        // Create the initial layout for this screen.
        parentPanel = LayoutUtil.screenParentPanel();
        // create elements for CENTRE panel

        searchNoticesTitleLabel = UIUtil.makeTitleLabel("searchscreen.toptitle");

        // Decorated panel that frames internalPanel and hosts the help button; its title is set by
        // updateUserInterface.
        titlePanel = new PDVDecoratedPanel();
        searchBusinessText = new JTextArea();
        AccessibilityUtil.getAccessibleComponent(searchBusinessText, "searchscreen.businesstext");
        UIUtil.makeLabelStyle(searchBusinessText);
        UIUtil.focusableTextComponent(searchBusinessText);
        // add content to internal panel

        // main panel layout
        internalPanel = new JPanel();
        // With 'fillx', the business text grows across the full width and the search panel is
        // centred in its own row.
        internalPanel.setLayout(new MigLayout("fillx"));
        internalPanel.setBackground(ColourScheme.backgroundColour);

        internalPanel.add(UIUtil.getWellBehavedTextArea(searchBusinessText), "alignx left, growx, span, wrap");

        titlePanel.setGeneralHelpButton(generalHelpButton);
        // The current panel occupies the last row; actionPerformed removes it and adds another
        // panel with these same constraints.
        internalPanel.add(currentSearchPanel, "alignx center, span, wrap");


        // add the main layout to the centre of the decorated panel
        titlePanel.add(internalPanel, "aligny top, alignx center, growx");
        LayoutUtil.addHeaderLabelToParent(parentPanel, searchNoticesTitleLabel);
        LayoutUtil.addDecoratedPanelToParent(parentPanel, titlePanel);
        // Runs last so the title and any passed-in search type are applied to the finished layout.
        updateUserInterface();
        return parentPanel;
    }


    /**
     * Initial focus goes to the title label, so keyboard users start at the top of the screen.
     */
    public void setInitialFocus() {
        searchNoticesTitleLabel.requestFocus();
    }

    public void focusGained(FocusEvent e) {

    }

    /**
     * Leaving a date field revalidates the whole form so error labels update at once; only date
     * fields register this screen as focus listener.
     */
    public void focusLost(FocusEvent e) {
        if (e.getSource() instanceof DateField) {
            validateSearchForm();
        }
    }

    /**
     * Custom JPanel extension to wrap search fields for a notice set.
     */
    class SearchPanel extends JPanel implements ActionListener {

        /**
         * Notice set names, also passed to NoticeCategory.getNoticeSet and identical to the
         * strings matched against 'passedInSearchType'. The value decides which fields a panel
         * creates and lays out.
         */
        public static final String TAX_NOTICE_SEARCH = "Tax";
        public static final String STUDENT_NOTICE_SEARCH = "Student";
        public static final String POSTGRAD_NOTICE_SEARCH = "Postgraduate";
        public static final String EMPLOYER_NOTICE_SEARCH = "Employer";
        public static final String RTI_NOTICE_SEARCH = "RTI";
        public static final String RTIGEN_NOTICE_SEARCH = "RTIGEN";

        // protected variables as they are used throughout the class.
        protected Search.NoticeSearchDisplayHelper displayHelper;
        
        /**
         * Each panel owns its own notice-type combo listing every NoticeSetName; picking a value
         * in it asks the screen to swap panels.
         */
        protected JComboBox noticeTypeChoice;
        protected FocusLabel noticeType;
        protected FocusLabel formType;
        protected FocusLabel taxYear;
        /**
         * Index 0 of both combos is a 'search all' item, so entry n maps to search field value n -
         * 1; taxYearComboBox stays null on RTI and RTIGEN panels.
         */
        protected JComboBox formTypeComboBox;
        protected JComboBox taxYearComboBox;

        // search fields
        protected DateField fromIssueDateField;
        protected DateField toIssueDateField;
        protected DateField fromEffectiveDateField;
        protected DateField toEffectiveDateField;
        protected JTextField foreNameField;
        protected JTextField surNameField;
        protected FocusLabel employerReferenceOrName;
        protected JTextField referenceOrNameField;

        // search buttons
        protected PDVButton searchButton;
        protected PDVButton clearButton;

        // invalid data labels
        protected FocusLabel issueDateFromInvalidLabel;
        protected FocusLabel issueDateToInvalidLabel;
        protected FocusLabel effectiveDateFromInvalidLabel;
        protected FocusLabel effectiveDateToInvalidLabel;
        protected FocusLabel startStopDateFromInvalidLabel;
        protected FocusLabel startStopDateToInvalidLabel;

        // text labels
        protected FocusLabel issueDateFromLabel;
        protected FocusLabel issueDateToLabel;
        protected FocusLabel effectiveDateFromLabel;
        protected FocusLabel effectiveDateToLabel;
        protected FocusLabel filterLabel;
        protected FocusLabel employeeForenameLabel;
        protected FocusLabel employeeSurnameLabel;
        protected FocusLabel ninoLabel;
        protected JTextField ninoField;
        protected PDVHelpButton ninoHelpButton;
        protected FocusLabel worksnoLabel;
        protected JTextField worksnoField;
        protected PDVHelpButton worksnoHelpButton;
        /**
         * Notice set name this panel was built for; it never changes after construction and is
         * compared against the constants above.
         */
        protected String searchType;

        protected FocusLabel dateFormatLabelLabel1;
        protected FocusLabel dateFormatLabelLabel2;
        protected FocusLabel dateFormatLabel1;
        protected FocusLabel dateFormatLabel2;
        protected FocusLabel startStopDateFromLabel;
        protected DateField startStopDateFromField;
        protected FocusLabel startStopDateToLabel;
        protected DateField startStopDateToField;
        /**
         * Set once the employer reference row has been removed for an employer context, so that a
         * later render without a context knows to put the row back.
         */
        private boolean removedEmployerReference;
        private PDVHelpButton effectiveDateFromHelpButton;
        private PDVHelpButton effectiveDateToHelpButton;
        /**
         * The actioned filter combo; it is private to this inner class but is read directly by
         * SearchNotices.actionPerformed.
         */
        private JComboBox actionedChoice;

        // RTI.
        protected FocusLabel ninoProvidedLabel;
        /**
         * RTI fields are created on every panel so the search and clear code can read them on any
         * panel, but only the RTI panel lays them out.
         */
        protected JTextField ninoProvidedField;
        protected FocusLabel payrollIdLabel;
        protected JTextField payrollIdField;
        protected FocusLabel ninoToUseLabel;
        protected JTextField ninoToUseField;
        protected FocusLabel correlationIdLabel;
        protected JTextField correlationIdField;

        // RTIGEN.
        protected FocusLabel xmlDataLabel;
        /**
         * Created only for RTIGEN panels and null elsewhere, which is why both search and clear
         * check the panel type before using it.
         */
        protected JTextField xmlDataField;

        /**
         * Constructor.
         * @param searchType The search type.
         */
        @SuppressWarnings({"unchecked", "MagicConstant"})
        public SearchPanel(String searchType) {
            // The display helper must be built before createUserInterface, which reads the form
            // type and tax year value lists from it.
            super();

            // Tag the search type.
            this.searchType = searchType;
            // set background colour
            setBackground(ColourScheme.backgroundColour);

            // Get the notice set display details.
            displayHelper = Search.createNoticeSearchDisplayHelper(
                    NoticeCategory.getInstance().getNoticeSet(searchType));

            // create elements
            createUserInterface();
        }

        /**
         * set up the user interface for this search panel type
         */
        private void createUserInterface() {

            // text labels
            noticeType = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(noticeType, "searchscreen.noticeType");

            // Add combo to select the notice type.
            noticeTypeChoice = new JComboBox(NoticeCategory.NoticeSetName.values());
            // Every panel's combo carries the same command, so the screen handles the event the
            // same way from any panel and reads the choice through currentSearchPanel.
            noticeTypeChoice.setActionCommand(NOTICE_TYPE_SELECTED);
            AccessibilityUtil.setLabelFor(noticeType, noticeTypeChoice);

            // add combo to filter on, unactioned, actioned, all
            filterLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(filterLabel, "searchscreen.unactionedLabel");
            // Items are listed in enum order, so UNACTIONED starts selected; the text shown for
            // each comes from ActionedStatus.toString.
            actionedChoice = new JComboBox(ActionedStatus.values());
            AccessibilityUtil.setLabelFor(filterLabel, actionedChoice);

            // Add the form type label.
            formType = new FocusLabel();
            // One error icon is shared by all six invalid-date labels.
            ImageIcon errorIcon = Resources.getImage("errorIcon.gif");
            AccessibilityUtil.getAccessibleComponent(formType, "searchscreen.formType");

            // Add the tax year label.
            taxYear = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(taxYear, "searchscreen.taxYear");

            // labels
            issueDateFromInvalidLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(issueDateFromInvalidLabel, "searchscreen.issueDateFromInvalid");
            issueDateToInvalidLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(issueDateToInvalidLabel, "searchscreen.issueDateToInvalid");
            effectiveDateFromInvalidLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(effectiveDateFromInvalidLabel, "searchscreen.effectiveDateFromInvalid");
            effectiveDateToInvalidLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(effectiveDateToInvalidLabel, "searchscreen.effectiveDateToInvalid");
            startStopDateFromInvalidLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(startStopDateFromInvalidLabel, "searchscreen.startstopfromfieldinvalid");
            startStopDateToInvalidLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(startStopDateToInvalidLabel, "searchscreen.startstoptofieldinvalid");
            //set color of error labels
            issueDateFromInvalidLabel.setForeground(Color.red);
            issueDateToInvalidLabel.setForeground(Color.red);
            effectiveDateFromInvalidLabel.setForeground(Color.red);
            effectiveDateToInvalidLabel.setForeground(Color.red);
            startStopDateFromInvalidLabel.setForeground(Color.red);
            startStopDateToInvalidLabel.setForeground(Color.red);
            issueDateFromInvalidLabel.setIcon(errorIcon);
            issueDateToInvalidLabel.setIcon(errorIcon);
            effectiveDateFromInvalidLabel.setIcon(errorIcon);
            effectiveDateToInvalidLabel.setIcon(errorIcon);
            startStopDateFromInvalidLabel.setIcon(errorIcon);
            startStopDateToInvalidLabel.setIcon(errorIcon);
            //set error labels invisible
            issueDateFromInvalidLabel.setVisible(false);
            // The error labels start hidden, and the hidemode 1 layout constraint used below gives
            // them zero size while hidden; each is passed to its DateField through setErrorLabel.
            issueDateToInvalidLabel.setVisible(false);
            effectiveDateFromInvalidLabel.setVisible(false);
            effectiveDateToInvalidLabel.setVisible(false);
            startStopDateFromInvalidLabel.setVisible(false);
            startStopDateToInvalidLabel.setVisible(false);
            //setup text labels

            fromIssueDateField = new DateField(false);
            // Date fields report focus loss, for revalidation, and Enter, for searching, to the
            // outer screen rather than to this panel.
            fromIssueDateField.addFocusListener(SearchNotices.this);
            fromIssueDateField.addActionListener(SearchNotices.this);
            fromIssueDateField.setErrorLabel(issueDateFromInvalidLabel);
            AccessibilityUtil.getAccessibleComponent(fromIssueDateField, "searchscreen.fromIssueDate");

            toIssueDateField = new DateField(false);
            toIssueDateField.addFocusListener(SearchNotices.this);
            toIssueDateField.addActionListener(SearchNotices.this);
            toIssueDateField.setErrorLabel(issueDateToInvalidLabel);
            AccessibilityUtil.getAccessibleComponent(toIssueDateField, "searchscreen.toIssueDate");

            // JTextFields
            fromEffectiveDateField = new DateField(false);
            fromEffectiveDateField.addFocusListener(SearchNotices.this);
            fromEffectiveDateField.addActionListener(SearchNotices.this);
            fromEffectiveDateField.setErrorLabel(effectiveDateFromInvalidLabel);
            AccessibilityUtil.getAccessibleComponent(fromEffectiveDateField, "searchscreen.fromEffectiveDate");

            toEffectiveDateField = new DateField(false);
            toEffectiveDateField.addFocusListener(SearchNotices.this);
            toEffectiveDateField.addActionListener(SearchNotices.this);
            toEffectiveDateField.setErrorLabel(effectiveDateToInvalidLabel);
            AccessibilityUtil.getAccessibleComponent(toEffectiveDateField, "searchscreen.toEffectiveDate");

            foreNameField = new JTextField();
            foreNameField.addActionListener(SearchNotices.this);
            AccessibilityUtil.getAccessibleComponent(foreNameField, "searchscreen.employeeForeNameText");

            surNameField = new JTextField();
            surNameField.addActionListener(SearchNotices.this);
            AccessibilityUtil.getAccessibleComponent(surNameField, "searchscreen.employeeSurNameText");

            referenceOrNameField = new JTextField();
            // Enter in the employer field also starts a search through the screen's
            // actionPerformed.
            referenceOrNameField.addActionListener(SearchNotices.this);

            employerReferenceOrName = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(employerReferenceOrName, "searchscreen.employerreforname");
            AccessibilityUtil.setLabelFor(employerReferenceOrName, referenceOrNameField);
            AccessibilityUtil.getAccessibleComponent(referenceOrNameField, "searchscreen.employerrefornameField");

            ninoLabel = new FocusLabel();
            ninoField = new JTextField();
            ninoField.addActionListener(SearchNotices.this);
            AccessibilityUtil.getAccessibleComponent(ninoLabel, "searchscreen.ninoLabel");
            AccessibilityUtil.setLabelFor(ninoLabel, ninoField);
            AccessibilityUtil.getAccessibleComponent(ninoField, "searchscreen.ninoField");
            ninoHelpButton = new PDVHelpButton("help.searchscreen.nino", "help.searchscreen.nino.title");

            worksnoLabel = new FocusLabel();
            worksnoField = new JTextField();
            worksnoField.addActionListener(SearchNotices.this);
            AccessibilityUtil.getAccessibleComponent(worksnoLabel, "searchscreen.worksnoLabel");
            AccessibilityUtil.setLabelFor(worksnoLabel, worksnoField);
            AccessibilityUtil.getAccessibleComponent(worksnoField, "searchscreen.worksnoField");
            worksnoHelpButton = new PDVHelpButton("help.searchscreen.worksno", "help.searchscreen.worksno.title");

            // Search button.
            searchButton = new PDVButton();
            AccessibilityUtil.getAccessibleComponent(searchButton, "searchscreen.searchbutton");
            // SEARCH_ACTION routes the click to the search branch of
            // SearchNotices.actionPerformed.
            searchButton.setActionCommand(SEARCH_ACTION);
            searchButton.addActionListener(SearchNotices.this);

            clearButton = new PDVButton();
            AccessibilityUtil.getAccessibleComponent(clearButton, "searchscreen.clearbutton");
            clearButton.setActionCommand(CLEAR_ACTION);
            // The Clear button alone is handled by this panel, since clearing touches only this
            // panel's fields.
            clearButton.addActionListener(this);

            issueDateFromLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(issueDateFromLabel, "searchscreen.issueDateRangeFrom");
            AccessibilityUtil.setLabelFor(issueDateFromLabel, fromIssueDateField);
            issueDateToLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(issueDateToLabel, "searchscreen.issueDateRangeTo");
            effectiveDateFromLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(effectiveDateFromLabel, "searchscreen.effectiveDateRange");
            AccessibilityUtil.setLabelFor(effectiveDateFromLabel, fromEffectiveDateField);
            effectiveDateToLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(effectiveDateToLabel, "searchscreen.effectiveDateRangeTo");
            AccessibilityUtil.setLabelFor(effectiveDateToLabel, toEffectiveDateField);
            employeeForenameLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(employeeForenameLabel, "searchscreen.employeeForeNameLabel");
            AccessibilityUtil.setLabelFor(employeeForenameLabel, foreNameField);
            employeeSurnameLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(employeeSurnameLabel, "searchscreen.employeeSurNameLabel");
            AccessibilityUtil.setLabelFor(employeeSurnameLabel, surNameField);
            effectiveDateFromHelpButton = new PDVHelpButton("help.searchscreen.effectivedate", "help.searchscreen.effectivedate.title");
            effectiveDateToHelpButton = new PDVHelpButton("help.searchscreen.effectivedate", "help.searchscreen.effectivedate.title");
            startStopDateFromLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(startStopDateFromLabel, "searchscreen.startstopfromlabel");
            startStopDateFromField = new DateField(false);
            AccessibilityUtil.setLabelFor(startStopDateFromLabel, startStopDateFromField);
            startStopDateFromField.addFocusListener(SearchNotices.this);
            startStopDateFromField.addActionListener(SearchNotices.this);
            startStopDateFromField.setErrorLabel(startStopDateFromInvalidLabel);
            AccessibilityUtil.getAccessibleComponent(startStopDateFromField, "searchscreen.startstopfromfield");
            startStopDateToLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(startStopDateToLabel, "searchscreen.startstoptolabel");
            startStopDateToField = new DateField(false);
            startStopDateToField.addFocusListener(SearchNotices.this);
            startStopDateToField.addActionListener(SearchNotices.this);
            startStopDateToField.setErrorLabel(startStopDateToInvalidLabel);
            AccessibilityUtil.getAccessibleComponent(startStopDateToField, "searchscreen.startstoptofield");

            ninoProvidedLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(ninoProvidedLabel, "searchscreen.ninoProvidedLabel");
            ninoProvidedField = new JTextField();
            AccessibilityUtil.setLabelFor(ninoProvidedLabel, ninoProvidedField);
            ninoProvidedField.addActionListener(SearchNotices.this);
            AccessibilityUtil.getAccessibleComponent(ninoProvidedField, "searchscreen.ninoProvidedField");

            payrollIdLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(payrollIdLabel, "searchscreen.payrollIdLabel");
            payrollIdField = new JTextField();
            AccessibilityUtil.setLabelFor(payrollIdLabel, payrollIdField);
            payrollIdField.addActionListener(SearchNotices.this);
            AccessibilityUtil.getAccessibleComponent(payrollIdField, "searchscreen.payrollIdField");

            ninoToUseLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(ninoToUseLabel, "searchscreen.ninoToUseLabel");
            ninoToUseField = new JTextField();
            AccessibilityUtil.setLabelFor(ninoToUseLabel, ninoToUseField);
            ninoToUseField.addActionListener(SearchNotices.this);
            AccessibilityUtil.getAccessibleComponent(ninoToUseField, "searchscreen.ninoToUseField");

            correlationIdLabel = new FocusLabel();
            AccessibilityUtil.getAccessibleComponent(correlationIdLabel, "searchscreen.correlationIdLabel");
            correlationIdField = new JTextField();
            AccessibilityUtil.setLabelFor(correlationIdLabel, correlationIdField);
            correlationIdField.addActionListener(SearchNotices.this);
            AccessibilityUtil.getAccessibleComponent(correlationIdField, "searchscreen.correlationIdField");

            // Form type selector, with the search all item first.
            formTypeComboBox = new JComboBox();
            formTypeComboBox.setBackground(ColourScheme.backgroundColour);
            // The 'search all' entry at index 0 shifts every real value along by one, which
            // actionPerformed undoes with getSelectedIndex() - 1.
            formTypeComboBox.addItem(Resources.getString("searchScreen.formType.searchAll"));

            for (SearchFieldList.SearchFieldValueItem toDisplay : displayHelper.getSearchField("formType").getValueList()) {
                formTypeComboBox.addItem(toDisplay.getValueToDisplay());
            }

            // Select the first member.
            formTypeComboBox.setSelectedIndex(0);

            // Add the tax year selector.
            if (!searchType.equals(RTI_NOTICE_SEARCH) && !searchType.equals(RTIGEN_NOTICE_SEARCH)) {
                // RTI and RTIGEN panels get no tax year combo, so this field stays null for them
                // and actionPerformed checks the panel type before reading it.
                taxYearComboBox = new JComboBox();
                taxYearComboBox.setBackground(ColourScheme.backgroundColour);

                // Set the item.
                taxYearComboBox.addItem(Resources.getString("searchScreen.taxYear.searchAll"));

                for (SearchFieldList.SearchFieldValueItem toDisplay : displayHelper.getSearchField("taxYearEnd").getValueList()) {
                    taxYearComboBox.addItem(toDisplay.getValueToDisplay());
                }

                // Select the first member.
                taxYearComboBox.setSelectedIndex(0);
            }

            // RTIGEN.
            if (searchType.equals(RTIGEN_NOTICE_SEARCH)) {
                xmlDataLabel = new FocusLabel();
                AccessibilityUtil.getAccessibleComponent(xmlDataLabel, "searchscreen.xmlDataLabel");
                xmlDataField = new JTextField();
                AccessibilityUtil.setLabelFor(xmlDataLabel, xmlDataField);
                xmlDataField.addActionListener(SearchNotices.this);
                AccessibilityUtil.getAccessibleComponent(xmlDataField, "searchscreen.xmlDataField");
            }

            // dynamic layout based on types
            setLayout(new MigLayout("", "[50%][][growprio 0]", ""));

            // add layout elements
            add(noticeType, "alignx right");
            // The column spec '[50%][][growprio 0]' gives right-aligned labels the first column,
            // fields the second and help buttons the third, which has the lowest grow priority;
            // each 'wrap' ends a row.
            add(noticeTypeChoice, "alignx left, wrap");
            add(filterLabel, "gap para, align right");
            add(actionedChoice, "align left, wrap");
            add(formType, "gap para, align right");
            add(formTypeComboBox, "align left, wrap");
            if (!searchType.equals(RTI_NOTICE_SEARCH) && !searchType.equals(RTIGEN_NOTICE_SEARCH)) {
                add(taxYear, "gap para, align right");
                add(taxYearComboBox, "align left, wrap");
            }
            // Student, like postgraduate below, lays out the issue date and start/stop date
            // ranges, the name rows and the NINO/works number rows, each date row preceded by its
            // error label placed with 'skip' in the field column. The combo selection and help
            // bundle are set before the screen is added as the combo's listener, so they trigger
            // no panel switch.
            if (searchType.equals(STUDENT_NOTICE_SEARCH)) {
                noticeTypeChoice.setSelectedItem(NoticeCategory.NoticeSetName.STUDENT);
                generalHelpButton.setBundle("help.searchscreen.general.student");
                add(issueDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateFromLabel, "align right");
                add(fromIssueDateField, "growx, align left, wrap");
                add(issueDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateToLabel, "align right");
                add(toIssueDateField, "align left, growx, wrap");
                add(startStopDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(startStopDateFromLabel, "align right");
                add(startStopDateFromField, "growx, align left, wrap");
                add(startStopDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(startStopDateToLabel, "align right");
                add(startStopDateToField, "align left, growx, wrap");
                addEmployeeLabelAndField();
                addNinoAndWorksNo();

            } else if (searchType.equals(POSTGRAD_NOTICE_SEARCH)) {
                noticeTypeChoice.setSelectedItem(NoticeCategory.NoticeSetName.POSTGRAD);
                generalHelpButton.setBundle("help.searchscreen.general.postgraduate");
                add(issueDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateFromLabel, "align right");
                add(fromIssueDateField, "growx, align left, wrap");
                add(issueDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateToLabel, "align right");
                add(toIssueDateField, "align left, growx, wrap");
                add(startStopDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(startStopDateFromLabel, "align right");
                add(startStopDateFromField, "growx, align left, wrap");
                add(startStopDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(startStopDateToLabel, "align right");
                add(startStopDateToField, "align left, growx, wrap");
                addEmployeeLabelAndField();
                addNinoAndWorksNo();
            } else if (searchType.equals(EMPLOYER_NOTICE_SEARCH)) {
                // Employer notices get only the issue date range before the shared employer
                // reference row; no name or NINO fields are laid out.
                noticeTypeChoice.setSelectedItem(NoticeCategory.NoticeSetName.EMPLOYER);
                generalHelpButton.setBundle("help.searchscreen.general.employer");
                add(issueDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateFromLabel, "align right");
                add(fromIssueDateField, "growx, align left, wrap");
                add(issueDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateToLabel, "align right");
                add(toIssueDateField, "align left, growx, wrap");
            } else if (searchType.equals(TAX_NOTICE_SEARCH)) {
                // Only the tax panel lays out effective dates, each with its own help button in
                // the third column.
                noticeTypeChoice.setSelectedItem(NoticeCategory.NoticeSetName.TAX);
                generalHelpButton.setBundle("help.searchscreen.general.tax");
                add(issueDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateFromLabel, "align right");
                add(fromIssueDateField, "growx, align left, wrap");
                add(issueDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateToLabel, "align right");
                add(toIssueDateField, "align left, growx, wrap");
                add(effectiveDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(effectiveDateFromLabel, "align right");
                add(fromEffectiveDateField, "align left, growx");
                add(effectiveDateFromHelpButton, "align left, wrap");
                add(effectiveDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(effectiveDateToLabel, "align right");
                add(toEffectiveDateField, "align left, growx");
                add(effectiveDateToHelpButton, "align left, wrap");
                addEmployeeLabelAndField();
                addNinoAndWorksNo();
            } else if (searchType.equals(RTI_NOTICE_SEARCH)) {
                // RTI lays out issue dates, the name rows and four RTI-only fields, but not the
                // NINO/works number rows.
                noticeTypeChoice.setSelectedItem(NoticeCategory.NoticeSetName.RTI);
                generalHelpButton.setBundle("help.searchscreen.general.rti");
                add(issueDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateFromLabel, "align right");
                add(fromIssueDateField, "growx, align left, wrap");
                add(issueDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateToLabel, "align right");
                add(toIssueDateField, "align left, growx, wrap");
                addEmployeeLabelAndField();

                // RTI specific fields.
                // NINO PROVIDED
                add(ninoProvidedLabel, "gap para, align right");
                add(ninoProvidedField, "align left, growx, wrap");

                // PAYROLL ID
                add(payrollIdLabel, "gap para, align right");
                add(payrollIdField, "align left, growx, wrap");

                // NINO TO USE
                add(ninoToUseLabel, "gap para, align right");
                add(ninoToUseField, "align left, growx, wrap");

                // CORRELATION ID
                add(correlationIdLabel, "gap para, align right");
                add(correlationIdField, "align left, growx, wrap");
            } else if (searchType.equals(RTIGEN_NOTICE_SEARCH)) {
                // RTIGEN lays out only issue dates and the XML data field before the shared rows.
                noticeTypeChoice.setSelectedItem(NoticeCategory.NoticeSetName.RTIGEN);
                generalHelpButton.setBundle("help.searchscreen.general.rtigen");
                add(issueDateFromInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateFromLabel, "align right");
                add(fromIssueDateField, "growx, align left, wrap");
                add(issueDateToInvalidLabel, "skip, align left, hidemode 1, wrap");
                add(issueDateToLabel, "align right");
                add(toIssueDateField, "align left, growx, wrap");

                // XML data field.
                add(xmlDataLabel, "gap para, align right");
                add(xmlDataField, "align left, growx, wrap");
            }
            // Every panel ends with the employer reference row and the Clear and Search buttons;
            // updateUserInterface relies on these coming last.
            addEmployerReferenceAndSearchButton();

            // add action listeners
            noticeTypeChoice.addActionListener(SearchNotices.this);
        }

        /**
         * Forename and surname rows, laid out by the student, postgraduate, tax and RTI panels.
         */
        private void addEmployeeLabelAndField() {
            add(employeeForenameLabel, "gap para, align right");
            add(foreNameField, "align left, growx, wrap");
            add(employeeSurnameLabel, "gap para, align right");
            add(surNameField, "align left, growx, wrap");
        }

        /**
         * NINO and works number rows, each with a help button in the third column, laid out by the
         * student, postgraduate and tax panels.
         */
        private void addNinoAndWorksNo() {
            add(ninoLabel, "align right");
            add(ninoField, "align left, growx");
            add(ninoHelpButton, "align left, wrap");
            add(worksnoLabel, "align right");
            add(worksnoField, "align left, growx");
            add(worksnoHelpButton, "align left, wrap");
        }

        /**
         * Adds the employer row, then the two buttons, with 'tag next' marking Search for
         * MigLayout's button ordering. A component already in this panel is moved to the end, not
         * duplicated, when added again, which updateUserInterface relies on when it restores the
         * row.
         */
        private void addEmployerReferenceAndSearchButton() {
            add(employerReferenceOrName, "align right");
            add(referenceOrNameField, "align left, growx, wrap");
            add(clearButton, "align left");
            add(searchButton, "align right, tag next");
        }

        /**
         * Removes only the field and its label; the Clear and Search buttons remain at the end of
         * the layout.
         */
        private void removeEmployerReference() {
            remove(referenceOrNameField);
            remove(employerReferenceOrName);
        }

        /**
         * The combo holds only NoticeSetName values, which this cast relies on.
         */
        private NoticeCategory.NoticeSetName getNoticeTypeChoice() {
            return (NoticeCategory.NoticeSetName)noticeTypeChoice.getSelectedItem();
        }

        /**
         * Setting the selection fires the combo's action event, which reaches
         * SearchNotices.actionPerformed once the screen is registered as the combo's listener.
         */
        private void setNoticeTypeChoice(NoticeCategory.NoticeSetName noticeSetName) {
            noticeTypeChoice.setSelectedItem(noticeSetName);
        }

        /**
         * Resets the notice-type combo to this panel's own set, then removes the employer
         * reference row while the parent has an employer context, or restores it once there is
         * none. It writes through currentSearchPanel rather than this, so callers make this panel
         * current first, as actionPerformed and renderPanel do.
         */
        public void updateUserInterface() {
            // reapply the correct values
            if (searchType.equals(TAX_NOTICE_SEARCH)) {
                SearchNotices.this.currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.TAX);
            } else if (searchType.equals(STUDENT_NOTICE_SEARCH)) {
                SearchNotices.this.currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.STUDENT);
            } else if (searchType.equals(EMPLOYER_NOTICE_SEARCH)) {
                SearchNotices.this.currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.EMPLOYER);
            } else if (searchType.equals(RTI_NOTICE_SEARCH)) {
                SearchNotices.this.currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.RTI);
            } else if (searchType.equals(RTIGEN_NOTICE_SEARCH)) {
                SearchNotices.this.currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.RTIGEN);
            } else if (searchType.equals(POSTGRAD_NOTICE_SEARCH)) {
                SearchNotices.this.currentSearchPanel.setNoticeTypeChoice(NoticeCategory.NoticeSetName.POSTGRAD);
            }
            // In an employer context countCheck adds the employer filter itself, so the row is
            // removed and its text cleared; without clearing, actionPerformed would still read a
            // stale value from the hidden field.
            String employerContext = SearchNotices.this.getParent().getEmployerReferenceContext();
            if (employerContext != null) {
                removedEmployerReference = true;
                removeEmployerReference();
                referenceOrNameField.setText("");
            } else {
                // reapply the employer reference to the panel layout if we have just returned from an employer context
                if (removedEmployerReference) {
                    // Search is removed first so that re-adding the row and buttons puts the
                    // label, field, Clear and Search back at the end in order; the flag stays set,
                    // so this repeats on each render without a context.
                    remove(searchButton);
                    addEmployerReferenceAndSearchButton();
                    // clear the employer reference from the text field for an employer neutral context
                    referenceOrNameField.setText("");
                }
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Only the Clear button is registered with this listener, and the command check keeps
            // any other source out.
            if (e.getActionCommand().equals(CLEAR_ACTION)) {
                clearDataFields();
            }

        }

        /**
         * Empties every text input, including those the panel does not lay out, then revalidates
         * so any shown date error labels match the empty fields; combo selections are kept.
         */
        private void clearDataFields() {
            // clear data fields
            fromIssueDateField.setText("");
            toIssueDateField.setText("");
            fromEffectiveDateField.setText("");
            toEffectiveDateField.setText("");
            startStopDateFromField.setText("");
            startStopDateToField.setText("");
            foreNameField.setText("");
            surNameField.setText("");
            ninoField.setText("");
            worksnoField.setText("");
            referenceOrNameField.setText("");
            ninoProvidedField.setText("");
            payrollIdField.setText("");
            ninoToUseField.setText("");
            correlationIdField.setText("");
            // xmlDataField exists only on RTIGEN panels.
            if (searchType.equals(RTIGEN_NOTICE_SEARCH)) {
                xmlDataField.setText("");
            }
            // validate date fields
            SearchNotices.this.validateSearchForm();
        }

    }

    /**
     * Enum to capture the filter choice for searching on actioned or unactioned notices.
     */
    enum ActionedStatus {
        /**
         * Listed first, so it is the default filter in each panel's combo.
         */
        UNACTIONED("unactioned"),
        ACTIONED("actioned"),
        ALL("all");

        /**
         * Key fragment used to build the resource key for the text shown in the combo.
         */
        private final String sort;

        ActionedStatus(String sort) {
            this.sort = sort;
        }

        public String getSort() {
            return(sort);
        }

        @Override
        public String toString() {
            // JComboBox shows items through toString, so this resource text is what the user sees;
            // for ACTIONED the key is 'searchscreen.actionstatus.actioned.text'.
            return(Resources.getString("searchscreen.actionstatus." + getSort() + ".text"));
        }
    }

}
