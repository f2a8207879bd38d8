/*
 * Shows, for each notice set from NoticeCategory, its counts of unactioned, actioned and total
 * notices with view, search and export buttons, plus a closing row of totals across all sets. The
 * first renderPanel call builds every component once and stores each set's labels and buttons in
 * two maps keyed by "kind:setName". Later calls only rebuild the grid from those maps and refresh
 * the title, counts and agent-mode back button. Counts come from Count for the current profile and
 * are narrowed to the parent's employer reference context when one is set. actionPerformed reads
 * each button's "Prefix:setName" command to build PAYEScreenData and open the results,
 * import/export, search or employer list screen.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.config.ApplicationMode;
import uk.co.privevel.pdv.controller.Mode;
import uk.co.privevel.pdv.controller.Query;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeSet;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;

/**
 * Defines the Summary details of notices. Contains counts of 'Actioned' and 'Unactioned' notices for
 * each different type of notice, with buttons to view, search and export them. This
 * screen is the entry point for most filtering or searching of notices, this screen informs the
 * search screen of the notice type to use.
 * 
 */
@SuppressWarnings("serial")
public class NoticeSummary extends AbstractPAYEScreen implements ActionListener
{
	/**
	 * Each button's action command is one of these prefixes followed by a set name, for example
	 * VIEW_ACTION plus the name. split(":")[1] reads only the text between the first and second
	 * colon, so set names must not contain a colon.
	 */
	private static final String EXPORT_ACTION = "Export:";
	private static final String SEARCH_ACTION = "Search:";
	private static final String VIEW_ACTION = "View:";
	/**
	 * Matched with equals, not as a prefix, and used only by the back-to-employer-list button.
	 */
	private static final String BACK_TO_EMPLOYER_LIST = "BACK_TO_EMPLOYER_LIST";


	protected JPanel summaryPanel;
	protected JPanel summaryDetailPanel;
	protected JPanel summaryTopPanel;
	protected FocusLabel allNoticesLabel;
	protected FocusLabel totalUnactionedItems;
	protected JPanel taxNoticesPanel;
	protected FocusLabel unactionedHeaderLabel;
	protected JPanel parentPanel;
	protected FocusLabel blankLabel;
	protected PDVDecoratedPanel titlePanel;
	protected PDVLabel noticeSummaryTitleLabel;
	protected JTextArea noticeBusinessText;
	protected PDVHelpButton generalHelpButton;

	private JPanel mainPanel;

	private FocusLabel totalHeaderLabel;

	private FocusLabel actionedHeaderLabel;

	private JComponent totalActionedItems;

	private FocusLabel totalItems;

	public void actionPerformed( ActionEvent e )
	{
		// View and export build the same unactioned-notices query and differ only in the screen
		// they open.
		if( e.getActionCommand().startsWith( VIEW_ACTION )
				|| e.getActionCommand().startsWith( EXPORT_ACTION ) )
		{
			PAYEScreenData screenData = new PAYEScreenData( Screen.NOTICE_SUMMARY );
			List<ColumnValue> columnValueList = new ArrayList<ColumnValue>();

			// Description:View/Export/... etc : are the search keyword and the screen to navigate
			// to
			String noticeTableToQuery = e.getActionCommand().split( ":" )[1];

			// 0 represents unactioned
			columnValueList.add( new ColumnValue( "actioned", 0 ) );
			// With no employer context the query carries only the actioned = 0 condition; with
			// one, it also filters on employerReference.
			if( getParent().getEmployerReferenceContext() != null )
			{
				columnValueList.add( new ColumnValue( "employerReference", getParent()
						.getEmployerReferenceContext() ) );
			}
			// The set name from the command is turned back into its NoticeSet to build the query,
			// which the target screen receives under "searchQuery".
			screenData.addData( "searchQuery", new Query( NoticeCategory.getInstance().getNoticeSet(
					noticeTableToQuery ), columnValueList ) );

			if( e.getActionCommand().startsWith( VIEW_ACTION ) )
			{
				getParent().displaySubScreen( Screen.RESULTS, screenData );
			}
			else
			{
				getParent().displaySubScreen( Screen.IMPORT_EXPORT, screenData );
			}
		}
		else if( e.getActionCommand().startsWith( SEARCH_ACTION ) )
		{
			PAYEScreenData screenData = new PAYEScreenData( Screen.NOTICE_SUMMARY );

			// pass in the notice type to search on
			screenData.addData( "passedInSearchType", e.getActionCommand().split( ":" )[1] );

			// Only the set name is passed here, under "passedInSearchType"; the search screen
			// builds its own query.
			getParent().displaySubScreen( Screen.SEARCH_NOTICES, screenData );
		}
		else
		{
			// Any other command is ignored.
			if( e.getActionCommand().equals( BACK_TO_EMPLOYER_LIST ) )
			{
				PAYEScreenData screenData = new PAYEScreenData( Screen.NOTICE_SUMMARY );
				getParent().displaySubScreen( Screen.EMPLOYER_LIST, screenData );
			}
		}
	}

	@Override
	public List<Screen> disableMenuOptions()
	{
		// nothing to disable
		return null;
	}

	@Override
	public JPanel messagePanel()
	{
		return null;
	}

	@Override
	public JPanel renderPanel()
	{
		// Components are created on the first call only. Every later call reuses parentPanel and
		// refreshes it, so each display shows the current counts, mode and employer context.
		if(parentPanel==null){
			return createUserInterface();
		}
		updateUserInterface();
		return parentPanel;
	}

	/**
	 * These caches are filled once in createUserInterface, under keys such as "unactioned:" + set
	 * name and "view:" + set name. buildTaxNoticesPanel and updateUserInterface look entries up
	 * using the names returned by getNoticeSets, so they rely on that call returning the same
	 * names as when the caches were filled.
	 */
	HashMap<String, JLabel> labelCache = new HashMap<String, JLabel>();
	HashMap<String, PDVButton> buttonCache = new HashMap<String, PDVButton>();
	private PDVButton backToEmployerListButton;

	private JPanel createUserInterface()
	{
		parentPanel = LayoutUtil.screenParentPanel();

		// Screen title
		noticeSummaryTitleLabel = UIUtil.makeTitleLabel( "summaryscreen.toptitle" );

		titlePanel = new PDVDecoratedPanel();

		// Screen instructions
		noticeBusinessText = new JTextArea();

		UIUtil.makeLabelStyle(noticeBusinessText);
		UIUtil.focusableTextComponent( noticeBusinessText );
		
		String bundlekey;
		// In assistant mode both the instruction text and the general help text use separate
		// assistant resource keys.
		if (parent.isAssistantMode()) {
			bundlekey = "summaryscreen.assistantbusinesstext";
		}
		else {
			bundlekey = "summaryscreen.businesstext";
		}
		AccessibilityUtil.getAccessibleComponent( noticeBusinessText, bundlekey);
		
		
		//general help text
		if (parent.isAssistantMode()) {
			bundlekey = "help.summaryscreenassistant.general";
		}
		else {
			bundlekey = "help.summaryscreen.general";
		}
		generalHelpButton = new PDVHelpButton(bundlekey);

		summaryPanel = new JPanel();
		summaryPanel.setBackground( ColourScheme.backgroundColour );

		mainPanel = new JPanel();
		mainPanel.setBackground( ColourScheme.backgroundColour );
		
		summaryDetailPanel = new JPanel();
		summaryDetailPanel.setBackground( ColourScheme.backgroundColour );
		
		summaryTopPanel = new JPanel();
		summaryTopPanel.setBackground( ColourScheme.backgroundColour );

		allNoticesLabel = new FocusLabel();

		totalUnactionedItems = new FocusLabel();
		totalActionedItems = new FocusLabel();
		totalItems = new FocusLabel();

		unactionedHeaderLabel = new FocusLabel();
		actionedHeaderLabel = new FocusLabel();
		totalHeaderLabel  = new FocusLabel();

		mainPanel.setLayout( new MigLayout("fillx") );
		summaryPanel.setLayout( new MigLayout() );
		summaryDetailPanel.setLayout( new MigLayout() );
		summaryTopPanel.setLayout( new MigLayout() );


		AccessibilityUtil.getAccessibleComponent( allNoticesLabel,
				"summaryscreen.allnoticelabel" );
		// This placeholder is overwritten with the real all-sets count by updateUserInterface.
		totalUnactionedItems.setText( "0" );

		AccessibilityUtil.getAccessibleComponent( unactionedHeaderLabel,
				"summaryscreen.unactionedheader" );
		unactionedHeaderLabel.setHorizontalAlignment( SwingConstants.RIGHT );

		AccessibilityUtil.getAccessibleComponent( actionedHeaderLabel,
				"summaryscreen.actionedheader" );
		actionedHeaderLabel.setHorizontalAlignment( SwingConstants.RIGHT );

		AccessibilityUtil.getAccessibleComponent( totalHeaderLabel,
				"summaryscreen.totalheader" );
		totalHeaderLabel.setHorizontalAlignment( SwingConstants.RIGHT );

		titlePanel.setGeneralHelpButton(generalHelpButton);
		// Nesting: titlePanel holds mainPanel, mainPanel holds the instruction text and
		// summaryPanel, summaryPanel holds summaryDetailPanel, and summaryDetailPanel holds
		// taxNoticesPanel, which is the grid that gets rebuilt.
		summaryPanel.add( summaryDetailPanel, "growx, alignx center" );

		taxNoticesPanel = new JPanel();

		taxNoticesPanel.setBackground( ColourScheme.backgroundColour );
		taxNoticesPanel.setLayout( new MigLayout() );
		
		summaryDetailPanel.add( taxNoticesPanel, "growx" );

		titlePanel.add(mainPanel,"aligny top, alignx left,growx");
		mainPanel
				.add( UIUtil.getWellBehavedTextArea( noticeBusinessText ), "growx, alignx left, wrap" );

		mainPanel.add(summaryPanel, "alignx center, wrap");
		
        // Created on every build, but updateUserInterface adds it to mainPanel only in agent mode.
        backToEmployerListButton = new PDVButton();
        backToEmployerListButton.addActionListener( this );
        backToEmployerListButton.setActionCommand( BACK_TO_EMPLOYER_LIST );
        AccessibilityUtil.getAccessibleComponent( backToEmployerListButton, "summaryscreen.backtoemployerlist" );
        
		LayoutUtil.addHeaderLabelToParent(parentPanel, noticeSummaryTitleLabel);
		LayoutUtil.addDecoratedPanelToParent(parentPanel, titlePanel);

		// for each row of the summary table, display the header, the totals
		// and three buttons to view, search and export
		for( NoticeSet noticeSet : NoticeCategory.getInstance().getNoticeSets() )
		{
			// Tax Notice header ( label )
			FocusLabel label = new FocusLabel();
			// The label's resource key comes from the lower-cased set name; a set named "Abc" uses
			// "summaryscreen.abcnoticelabel".
			AccessibilityUtil.getAccessibleComponent( label, "summaryscreen." + noticeSet.getName().toLowerCase() + "noticelabel");
			
			// Unactioned total
			FocusLabel unactioned = new FocusLabel();
			// All three count labels start at "0" until updateUserInterface fills in the real
			// counts.
			AccessibilityUtil.getAccessibleComponent( unactioned, "value", "0" );
			
			// Actioned total
			FocusLabel actioned = new FocusLabel();
			AccessibilityUtil.getAccessibleComponent( actioned, "value", "0" );
			
			// Total
			FocusLabel total = new FocusLabel();
			AccessibilityUtil.getAccessibleComponent( total, "value", "0" );
			
			// View
			
			PDVButton view = new PDVButton();
			view.setActionCommand(VIEW_ACTION + noticeSet.getName());
			
			// The view, search and export buttons each take the set's display name from
			// "summaryscreen.noticeset." + name, inserted into their own texts.
			AccessibilityUtil.getAccessibleComponent(view, "summaryscreen.view", Resources.getString("summaryscreen.noticeset." + noticeSet.getName()));
			// Ties the row label to its view button.
			label.setLabelFor(view);
			view.addActionListener(this);
			
			// Search
	
			PDVButton search = new PDVButton();
			search.setActionCommand(SEARCH_ACTION + noticeSet.getName());
			
			AccessibilityUtil.getAccessibleComponent(search, "summaryscreen.search", Resources.getString("summaryscreen.noticeset." + noticeSet.getName()));
			search.addActionListener(this);
			
			// Import/Export

			PDVButton export = new PDVButton();
			export.setActionCommand(EXPORT_ACTION + noticeSet.getName());
			
			if (parent.isAssistantMode()) {
				bundlekey = "summaryscreen.exportassistant";
			}
			else {
				bundlekey = "summaryscreen.export";
			}
			// Export uses a different text key in assistant mode, like the screen's instruction
			// and help texts.
			AccessibilityUtil.getAccessibleComponent(export, bundlekey, Resources.getString("summaryscreen.noticeset." + noticeSet.getName()));
			export.addActionListener(this);
			

			labelCache.put("label:"+noticeSet.getName(), label);
			labelCache.put("unactioned:"+noticeSet.getName(), unactioned);
			labelCache.put("actioned:"+noticeSet.getName(), actioned);
			labelCache.put("total:"+noticeSet.getName(), total);
			
			buttonCache.put("view:"+noticeSet.getName(), view);
			buttonCache.put("search:"+noticeSet.getName(), search);
			buttonCache.put("export:"+noticeSet.getName(), export);
			
		}
		// Lays out the grid and loads the counts for the first time; later renders call this
		// directly.
		updateUserInterface();


		return parentPanel;
	}

	private void buildTaxNoticesPanel()
	{
		// Clearing first stops repeated renders from adding duplicate rows; the same cached
		// components are re-added each time.
		taxNoticesPanel.removeAll();

		//header labels
		taxNoticesPanel.add(unactionedHeaderLabel, "skip, alignx right, sg header");
		taxNoticesPanel.add(actionedHeaderLabel, "alignx right, sg header");
		taxNoticesPanel.add(totalHeaderLabel, "alignx right, sg header, wrap");

		for( NoticeSet noticeSet : NoticeCategory.getInstance().getNoticeSets() )
		{
			// Each set fills one seven-cell row: its name, three counts, then view, search and
			// export, with "wrap" after export starting the next row.
			taxNoticesPanel.add( labelCache.get("label:" + noticeSet.getName()), "" );
			taxNoticesPanel.add(labelCache.get("unactioned:" + noticeSet.getName()), "alignx right");
			taxNoticesPanel.add(labelCache.get("actioned:" + noticeSet.getName()), "alignx right");
			taxNoticesPanel.add(labelCache.get("total:" + noticeSet.getName()), "alignx right" );
			taxNoticesPanel.add( buttonCache.get("view:" + noticeSet.getName()), "gapleft 10" );
			taxNoticesPanel.add(buttonCache.get("search:" + noticeSet.getName()), "" );
			taxNoticesPanel.add(buttonCache.get("export:" + noticeSet.getName()), "wrap" );
		}
		
		
		// 'ALL' row
		taxNoticesPanel.add( allNoticesLabel, "gaptop 16" );
		
		taxNoticesPanel.add( totalUnactionedItems, "right, gaptop 16" );
		taxNoticesPanel.add( totalActionedItems, "right, gaptop 16" );
		taxNoticesPanel.add( totalItems, "right, gaptop 16" );
		
	}

	
	
	private void updateUserInterface()
	{
		buildTaxNoticesPanel();

        // The button is removed first so repeated renders never add it twice; removing it when
        // absent does nothing, and it is re-added only in agent mode.
        mainPanel.remove(backToEmployerListButton);
        if(Mode.getApplicationMode()==ApplicationMode.AGENT){
                mainPanel.add(backToEmployerListButton,"gaptop 30, alignx center");
        }

		if( parent.getEmployerReferenceContext() != null )
		{
			// The title shows the employer's name or reference along with the reference from the
			// context.
			String employerName = AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerNameOrRef(parent.getEmployerReferenceContext() );
			titlePanel.setTitle("summaryscreen.titleemployer",employerName,this.parent.getEmployerReferenceContext());
		} 
		else
		{
			titlePanel.setTitle("summaryscreen.title");
		}
		
		titlePanel.requestFocus();

		// Update the total and unactioned totals for each of the notice tables
		String total = null;
		String totalUnactioned = null;
		String totalActioned = null;
		// The context is read once, so every count in this refresh uses the same employer filter.
		String employerContext = getParent().getEmployerReferenceContext();

		// Get the total count for each notice type
		for( NoticeSet noticeSet : NoticeCategory.getInstance().getNoticeSets() )
		{
			// Each set needs three separate Count calls, one each for unactioned, actioned and
			// total, with or without the employer filter.
			if( employerContext != null )
			{
				// Each count is shown as its decimal string; for example 42 is displayed as "42".
				totalUnactioned = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
						.getTotalCountOfUnActionedNotices( noticeSet, employerContext ) ).toString();
				totalActioned = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
						.getTotalCountOfActionedNotices( noticeSet, employerContext ) ).toString();
				total = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
						.getTotalCountOfNotices( noticeSet, employerContext ) ).toString();
			}
			else
			{
				totalUnactioned = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
						.getTotalCountOfUnActionedNotices( noticeSet ) ).toString();
				totalActioned = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
						.getTotalCountOfActionedNotices( noticeSet ) ).toString();
				total = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
						.getTotalCountOfNotices( noticeSet ) ).toString();
			}

			// Update the value in the appropriate label
			// Unactioned
			AccessibilityUtil.getAccessibleComponent( labelCache.get("unactioned:"+noticeSet.getName()), "value", totalUnactioned );
			// Actioned
			AccessibilityUtil.getAccessibleComponent( labelCache.get("actioned:"+noticeSet.getName()), "value", totalActioned);
			// All 
			AccessibilityUtil.getAccessibleComponent( labelCache.get("total:"+noticeSet.getName()), "value", total );

		}
		
		// Get the total count for the All row
		if( employerContext != null )
		{
			// The totals row uses the Count methods that take no notice set, so its values come
			// from Count directly and are not sums of the per-set rows.
			totalUnactioned = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
					.getTotalCountOfUnActionedNotices( employerContext ) ).toString();
			totalActioned = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
					.getTotalCountOfActionedNotices( employerContext ) ).toString();
			total = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
					.getTotalCountOfNotices( employerContext ) ).toString();
		}
		else
		{
			totalUnactioned = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
					.getTotalCountOfUnActionedNotices() ).toString();
			totalActioned = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
					.getTotalCountOfActionedNotices() ).toString();
			total = new Long( Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
					.getTotalCountOfNotices() ).toString();
		}
			
			// Unactioned
			AccessibilityUtil.getAccessibleComponent( totalUnactionedItems, "value",
					totalUnactioned );
			// Actioned
			AccessibilityUtil.getAccessibleComponent( totalActionedItems, "value",
					totalActioned );
			// All 
			AccessibilityUtil.getAccessibleComponent( totalItems, "value",
					total );
	}

	@Override
	public String uniqueScreenId()
	{
		return "SUM01";
	}


	@Override
	public void menuClicked( ActionEvent ae )
	{
	}

	@Override
	public void setInitialFocus() {
		// Initial focus goes to the screen's title label.
		noticeSummaryTitleLabel.requestFocus();
	}
	
}
