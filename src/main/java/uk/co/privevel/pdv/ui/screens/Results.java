/*
 * Shows notice search results in a table and handles the Back, Print, Print Notices and Export
 * buttons. renderPanel goes through createUserInterface, which builds the Swing components once
 * and then calls updateUserInterface. updateUserInterface takes the Query from the screen data,
 * runs Notice.search against the database and builds a display helper that feeds the table, the
 * title and the help text. If the screen is rendered again with no data, or with a "useCached"
 * entry, the earlier screen data and panel are reused and no search runs. actionPerformed reads
 * searchQuery and displayHelper, so Print Notices and Export rely on at least one update having
 * run.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JViewport;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.config.ApplicationMode;
import uk.co.privevel.pdv.controller.Mode;
import uk.co.privevel.pdv.controller.Printing;
import uk.co.privevel.pdv.controller.Query;
import uk.co.privevel.pdv.controller.Search;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.ui.components.PDVTable;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;

/**
 * Screen on which you display results.
 */
public class Results extends AbstractPAYEScreen implements ActionListener {
    /**
     * Action commands set on the buttons and matched exactly, case included, in actionPerformed to
     * decide what a click does.
     */
    private static final String PRINT_NOTICES_ACTION = "PrintNotices";
    private static final String PRINT_ACTION = "Print";
    private static final String BACK_ACTION = "Back";
    private static final String EXPORT_ACTION = "export";
    /**
     * Built once on the first render; a non-null value tells createUserInterface to refresh the
     * existing components instead of building them again.
     */
    protected JPanel parentPanel;
    protected PDVDecoratedPanel decoratedPanel;
    protected JPanel tablePanel;
    protected JScrollPane tableScrollPane;
    protected JViewport viewport;
    protected PDVTable pdvResultsTable;
    protected PDVButton backButton;
    protected PDVButton printButton;
    protected PDVButton printNoticesButton;
    private JPanel buttonPanel;
    /**
     * Screen data from the last update whose data carried a "searchQuery"; it is put back into
     * dataForScreen when a render arrives with no data or with "useCached".
     */
    private PAYEScreenData cachedDataForScreen;
    
    /**
     * Rebuilt on every update from the search results; Print Notices and Export read their results
     * and counts from it.
     */
    private Search.NoticeResultDisplayHelper displayHelper;

    protected PDVLabel noticeResultsTitleLabel;
    /**
     * Query taken from the screen data, with the employer reference appended when there is one;
     * Export passes on a clone of it rather than this object.
     */
    private Query searchQuery;

    private PDVButton exportButton;
    private JTextArea filterTextArea;
    private JTextArea resultsBusinessText;
    private PDVHelpButton generalHelpButton;

    private static Logger logger = Logger.getLogger(Results.class);
    /**
     * Matched against the table model's column names to choose the initial sort column; if no
     * column has this name, no initial sort is set.
     */
    private static final String ISSUE_DATE_HEADER = "tableheader.issueDate";

    @Override
    public void actionPerformed(ActionEvent e) {
        // Back returns to whichever of the two screens opened this one; any other source does
        // nothing, and in that case the button was never made visible.
        if (e.getActionCommand().equals(BACK_ACTION)) {
            switch (dataForScreen.getSourceScreen()) {
                case NOTICE_SUMMARY:
                    getParent().displaySubScreen(Screen.NOTICE_SUMMARY, null);
                    break;
                case SEARCH_NOTICES:
                    getParent().displaySubScreen(Screen.SEARCH_NOTICES, null);
                    break;
                default:
                    break;
            }
        } else if (e.getActionCommand().equals(PRINT_ACTION)) {
            try {
                // The panel title becomes the page header and a resource string the footer; both
                // are MessageFormat patterns, so braces or apostrophes in the texts are read as
                // format syntax.
                Printing.getInstance().printTable(pdvResultsTable, new MessageFormat(decoratedPanel.getTitle()), new MessageFormat(
                        Resources.getString("results.printtable.footer")));
            }
            catch (PrinterException e1) {
                logger.error("Error printing results table", e1);
                Messages.showErrorMessage(ErrorCode.PRINTING_TABLE, Screen.RESULTS, parentPanel, "results.printingtableerror", e1.getMessage());
            }
        } else if (e.getActionCommand().equals(PRINT_NOTICES_ACTION)) {
            try {
                // Notices are passed in the table's current row order, so a sort the user applied
                // carries over to the printout.
                Printing.getInstance().printNotices(displayHelper.getListOfResultsInTableOrder(this.pdvResultsTable),
                        parentPanel);
            }
            catch (PrinterException e1) {
                logger.error("Error printing multiple notice details", e1);
                Messages.showErrorMessage(ErrorCode.PRINTING_MULTIPLE_NOTICES, Screen.RESULTS, parentPanel, "results.printingnoticeserror", e1.getMessage());
            }
        } else if (e.getActionCommand().equals(EXPORT_ACTION)) {
            // New screen data is tagged as coming from RESULTS and records the screen that opened
            // the results as "grandparentscreen", which the import/export screen can use.
            PAYEScreenData screenData = new PAYEScreenData(Screen.RESULTS);
            screenData.addData("grandparentscreen", getDataForScreen().getSourceScreen());
            
            // The clone is given the display helper's actioned and unactioned change counts and
            // its results, so those values travel with the query to the next screen.
            Query passedQuery = searchQuery.clone();
            passedQuery.setActionedSinceQuery(displayHelper.getActionedChangeCount());
            passedQuery.setUnactionedSinceQuery(displayHelper.getUnactionedChangeCount());
            passedQuery.setResults(displayHelper.getResults());
            screenData.addData("searchQuery", passedQuery);
            
            this.parent.displaySubScreen(Screen.IMPORT_EXPORT, screenData);
        }
        
    }

    @Override
    public List<Screen> disableMenuOptions() {
        return null;
    }

    @Override
    public JPanel messagePanel() {
        return null;
    }

    @Override
    public JPanel renderPanel() {
        return createUserInterface();
    }

    /**
     * Create the main User Interface for rendering.
     *
     * @return The user interface {@link JPanel}
     */
    private JPanel createUserInterface() {
        // Without new data, or with a "useCached" flag, no search runs and no component changes:
        // the cached data is restored and the existing panel is returned.
        if (dataForScreen == null || (dataForScreen != null && null != dataForScreen.getData("useCached"))) {
            dataForScreen = cachedDataForScreen;
            return parentPanel;
        }
        // On a later render with new data, only the search and the texts are refreshed on the
        // components already built.
        if(parentPanel != null) {
            updateUserInterface();
        } else {
            
            parentPanel = LayoutUtil.screenParentPanel();

            backButton = new PDVButton();
            // Back stays hidden unless the source screen is NOTICE_SUMMARY or SEARCH_NOTICES; only
            // those two cases also create noticeResultsTitleLabel, which is later added as the
            // header and given focus.
            backButton.setVisible(false);
            backButton.addActionListener(this);
            backButton.setActionCommand(BACK_ACTION);
            
            if (dataForScreen != null) {
                switch (dataForScreen.getSourceScreen()) {
                    case NOTICE_SUMMARY:
                        AccessibilityUtil.getAccessibleComponent(backButton, "results.backsummary");
                        backButton.setVisible(true);
                        noticeResultsTitleLabel = UIUtil.makeTitleLabel("results.fromsummary.toptitle");
                        break;
                    case SEARCH_NOTICES:
                        AccessibilityUtil.getAccessibleComponent(backButton, "results.backsearch");
                        backButton.setVisible(true);
                        noticeResultsTitleLabel = UIUtil.makeTitleLabel("results.fromsearch.toptitle");
                        break;

                    default:
                        break;
                }
            }
            
            printButton = new PDVButton();
            AccessibilityUtil.getAccessibleComponent(printButton, "results.print");
            printButton.addActionListener(this);
            printButton.setActionCommand(PRINT_ACTION);
            
            printNoticesButton = new PDVButton();
            AccessibilityUtil.getAccessibleComponent(printNoticesButton, "results.printnotices");
            printNoticesButton.addActionListener(this);
            printNoticesButton.setActionCommand(PRINT_NOTICES_ACTION);
            
            exportButton = new PDVButton();
            // The resource key for the export button's text depends on whether the parent is in
            // assistant mode.
            String bundlekey = getParent().isAssistantMode() ? "results.exportassistant" : "results.export";
            AccessibilityUtil.getAccessibleComponent(exportButton, bundlekey);
            exportButton.addActionListener(this);
            exportButton.setActionCommand(EXPORT_ACTION);
            
            decoratedPanel = new PDVDecoratedPanel();
            decoratedPanel.setBackground(ColourScheme.backgroundColour);
            
            tablePanel = new JPanel();
            tablePanel.setBackground(ColourScheme.backgroundColour);
            
            tableScrollPane = new JScrollPane();
            tableScrollPane.setBackground(ColourScheme.backgroundColour);
            tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
            
            viewport = tableScrollPane.getViewport();
            viewport.setBackground(ColourScheme.backgroundColour);
            // Sets the table area's preferred size to 650 by 450 pixels; the layout can still
            // stretch it.
            viewport.setPreferredSize(new Dimension(650, 450));
            
            pdvResultsTable = new PDVTable(this);
            
            // Layout the tablePanel
            tablePanel.setLayout(new GridBagLayout());
            // A single grid cell with both weights at 1.0 and fill BOTH makes the scroll pane take
            // all of tablePanel, with a 2-pixel inset on the right.
            GridBagConstraints grid = new GridBagConstraints();
            grid.anchor = GridBagConstraints.NORTHWEST;
            grid.fill = GridBagConstraints.BOTH;
            grid.gridx = 0;
            grid.gridy = 0;
            grid.weightx = 1.0;
            grid.weighty = 1.0;
            grid.insets = new Insets(0, 0, 0, 2);
            tablePanel.add(tableScrollPane, grid);
            // End of tablePanel layout

            viewport.add(pdvResultsTable, null);
            
            resultsBusinessText = new JTextArea();
            UIUtil.makeLabelStyle(resultsBusinessText);
            UIUtil.focusableTextComponent(resultsBusinessText);
            AccessibilityUtil.getAccessibleComponent(resultsBusinessText, "results.businesstext");
            // The business text goes above the table, centred, growing across and ending its row,
            // with 10-pixel gaps above and below.
            decoratedPanel.add(UIUtil.getWellBehavedTextArea(resultsBusinessText), "gaptop 10, gapbottom 10, gapright 2, alignx center, growx, wrap");
            
            // Styled as a label; its accessible text is set to the query's filter text on every
            // update.
            filterTextArea = new JTextArea();
            UIUtil.makeLabelStyle(filterTextArea);
            UIUtil.focusableTextComponent(filterTextArea);
            
            generalHelpButton = new PDVHelpButton();
            decoratedPanel.setGeneralHelpButton(generalHelpButton);

            // The buttons sit at the south edge of the decorated panel, and the table panel grows
            // into the remaining space.
            buttonPanel = new JPanel(new MigLayout("fillx"));
            buttonPanel.setBackground(ColourScheme.backgroundColour);
            decoratedPanel.add(buttonPanel, "south");
            decoratedPanel.add(tablePanel, "grow");
            
            LayoutUtil.addHeaderLabelToParent(parentPanel, noticeResultsTitleLabel);
            LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);
            
            // The first build also runs the update, so the screen is filled in before it is first
            // shown.
            updateUserInterface();
        }
        return parentPanel;

    }
        
    /**
     * Removes each button before adding it back, so repeated updates never add it twice; AWT's
     * remove does nothing for a component that is not yet a child, so the first call is harmless.
     */
    private void setupButtonPanel(JPanel buttonPanel) {

        buttonPanel.remove(exportButton);
        buttonPanel.remove(printButton);
        buttonPanel.remove(printNoticesButton);
        buttonPanel.remove(backButton);
        
        // Export, Print and Print Notices are laid out from the west edge, and Back is anchored to
        // the east.
        buttonPanel.add(exportButton, "west, gapright 10");
        buttonPanel.add(printButton, "west, gapright 10");
        buttonPanel.add(printNoticesButton, "west");
        buttonPanel.add(backButton, "east, gapright 4");
        
    }
    
    private void updateUserInterface() {

        setupButtonPanel(this.buttonPanel);
        
        // Get the screen data
        PAYEScreenData dataForScreen = getDataForScreen();
        
        if (dataForScreen != null) {

            // Only screen data that carries a query replaces searchQuery and the cache; otherwise
            // the query from the previous update is searched again.
            if ((Query)dataForScreen.getData("searchQuery") != null) {
                // concatenate the query with the employer reference
                // in the app state (if there is one) so that the search
                // query contains the full list of parameters
                
                this.searchQuery = (Query)dataForScreen.getData("searchQuery");
                
                // Adds an employerReference search parameter on every update that has an employer
                // context, appending to the Query object's own parameter list.
                if (getParent().getEmployerReferenceContext() != null) {
                    this.searchQuery.getSearchParameters().add(new ColumnValue("employerReference", getParent().getEmployerReferenceContext()));
                }
                
                this.cachedDataForScreen = dataForScreen;
            }

        }
        
        // The notice set name makes the resource keys below, such as "noticeSet." plus the name
        // for the title and "noticeSetHelp." plus the name for the help.
        String noticeSet = this.searchQuery.getNoticeSet().getName();
        
        // With an employer in context, the title also shows the employer's name or reference
        // (taken from the current profile) and the reference itself.
        if (parent.getEmployerReferenceContext() != null) {
            decoratedPanel.setTitle("results.titleemployer", 
                    Resources.getString("noticeSet." + noticeSet),
                    AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerNameOrRef(parent.getEmployerReferenceContext()),
                    parent.getEmployerReferenceContext());
        }
        else {
            decoratedPanel.setTitle("results.title", Resources.getString("noticeSet." + noticeSet));
        }
        
        // Perform the database search
        logger.debug("running search sql " + this.searchQuery);
        
        // The connection is closed in finally whether or not the search fails; on an SQLException
        // the results stay an empty list, so the table shows no rows after the error message.
        Connection connection = null;
        
        List<Notice> searchResults = new ArrayList<Notice>();
        
        try {
            connection = Database.instance().getConnection();
            
            searchResults = Notice.search(ProfileManager.getInstance().getCurrentProfileId(), this.searchQuery.getNoticeSet(),
                    connection, this.searchQuery.getSearchParameters());
        }
        catch (SQLException e) {
            logger.error("error during search", e);
            Messages.showErrorMessage(ErrorCode.SEARCH_SQL, Screen.RESULTS, parentPanel, "results.searcherror",
                    Messages.errorAgainContactDetails());
        }
        finally {
            Database.closeConnection(connection);
        }
        
        AccessibilityUtil.getAccessibleComponent(this.filterTextArea, "results.filtertext", this.searchQuery.toFilterText(false));
        
        String noticeSetBusiness = Resources.getString("noticeSetBusiness." + noticeSet);
        String noticeSetHelp = Resources.getString("noticeSetHelp." + noticeSet);
        String listDescriptionBusiness = "", listDescriptionHelp = "";
        
        // The description texts depend on the source screen; for any other source they stay empty
        // strings, which then reach the accessibility text and the help bundle.
        if (dataForScreen != null) {
            
            switch (dataForScreen.getSourceScreen()) {
                case NOTICE_SUMMARY:
                    AccessibilityUtil.getAccessibleComponent(backButton, "results.backsummary");
                    backButton.setVisible(true);
                    AccessibilityUtil.getAccessibleComponent(noticeResultsTitleLabel, "results.fromsummary.toptitle");
                    
                    listDescriptionBusiness = Resources.getString("results.listsummarybusiness.text", noticeSetBusiness);
                    listDescriptionHelp = Resources.getString("results.listsummaryhelp.text", noticeSetHelp);
                    
                    break;
                case SEARCH_NOTICES:
                    AccessibilityUtil.getAccessibleComponent(backButton, "results.backsearch");
                    backButton.setVisible(true);
                    AccessibilityUtil.getAccessibleComponent(noticeResultsTitleLabel, "results.fromsearch.toptitle");
                    
                    listDescriptionBusiness = Resources.getString("results.listsearchbusiness.text", noticeSetBusiness);
                    listDescriptionHelp = Resources.getString("results.listsearchhelp.text", noticeSetHelp);
                    
                    break;

                default:
                    break;
            }
        }
        
        // Perform some processing on the query results
        String employerReferenceContext = getParent().getEmployerReferenceContext();
        // The final argument is true only when no employer reference is in context.
        this.displayHelper = Search.createNoticeResultDisplayHelper(this.searchQuery.getNoticeSet(), searchResults,
                this.searchQuery.getSearchParameters(), employerReferenceContext == null);
        
        // Update the table
        this.pdvResultsTable.setDisplayHelper(this.displayHelper);

        /*
         * Accesibility - READ Intro text
         */
        AccessibilityUtil.getAccessibleComponent(resultsBusinessText, "results.businesstext." + noticeSet, listDescriptionBusiness);
        
        String exportHelp = "", clearFilterHelp = "";
        
        // The export help text has its own variant for assistant mode.
        if (!this.parent.isAssistantMode()) {
            exportHelp = Resources.getString("results.exporthelp.text");
        }
        else {
            exportHelp = Resources.getString("results.exporthelpassistant.text");
        }
        
        // Clear-filter help is added only when an application mode is set and it is AGENT;
        // otherwise an empty string goes into the help bundle.
        if (Mode.isApplicationModeSet()) {
            if (Mode.getApplicationMode() == ApplicationMode.AGENT) {
                clearFilterHelp = Resources.getString("results.clearfilterhelp.text");
            }
        }
        
        String keyboardHelp = Resources.getString("help.results.keyboard.html");
        
        // The general help is keyed by notice set and combines the list description, export,
        // clear-filter and keyboard help texts.
        this.generalHelpButton.setBundle("help.results.general." + noticeSet, null, listDescriptionHelp, exportHelp, clearFilterHelp, keyboardHelp);
        
        // Finally, attempt to sort the table based on the Issue Date column
        TableModel model = this.pdvResultsTable.getModel();
        
        // Scans the columns in order and takes the first one named ISSUE_DATE_HEADER; for example,
        // if it is column 2, the table's initial sort is set on index 2.
        for (int i = 0; i < model.getColumnCount(); i++) {
            if (model.getColumnName(i).equals(ISSUE_DATE_HEADER)) {
                this.pdvResultsTable.setInitialSortedColumn(i);
                break;
            }
        }
    }

    @Override
    public String uniqueScreenId() {
        // Fixed identifier returned for this screen type.
        return "RES01";
    }

    @Override
    public void menuClicked(ActionEvent ae) {
    }
    
    @Override
    public void setInitialFocus() {
        // Focus goes to the title label, which is only created when the first build's source
        // screen was NOTICE_SUMMARY or SEARCH_NOTICES.
        this.noticeResultsTitleLabel.requestFocus();
    }

}
