/*
 * Shows one notice from screen data on a Swing screen, letting the user mark it actioned, add a
 * comment, print it, go back to the list it came from and, when configuration enables it, step to
 * the next or previous notice in that list. The screen data holds the shown notice under "notice",
 * the list under "noticelist" and the screen the user came from under "grandparentscreen".
 * renderPanel builds the components once through createUserInterface, and later calls only refresh
 * them through updateUserInterface. That refresh reads the notice from the data, rebuilds the
 * detail panel and records the loaded comment. All button and field events arrive at
 * actionPerformed, and each save to the database uses its own short-lived connection.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PrinterException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.config.ApplicationConfigOptions;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.controller.Printing;
import uk.co.privevel.pdv.data.parser.ImportParseException;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.MaxLengthDocument;
import uk.co.privevel.pdv.ui.components.NoticeDetailPanel;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;

/**
 * Acts as its own listener: each control is given an action command from the constants below, and
 * actionPerformed dispatches on that string.
 */
public class NoticeDetail extends AbstractPAYEScreen implements ActionListener {
	
	private final static String COMMENT_ACTION = "Comment";
	/**
	 * Read once from application configuration when the class loads; used both as the comment
	 * field's column width and as the cap enforced by MaxLengthDocument.
	 */
	private final static int MAX_COMMENT_LENGTH = ConfigOption.getInteger(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION, ApplicationConfigOptions.App.max_comment_length);
	private final static String ACTIONED_ACTION = "Actioned";
	private final static String BACK_ACTION = "Back";
	private final static String PRINT_ACTION = "Print";
	private final static String NEXT_ACTION = "Next";
	private final static String PREVIOUS_ACTION = "Previous";
	
	private static Logger logger = Logger.getLogger(NoticeDetail.class);
	
	/**
	 * Also read once at class load; when false, the previous and next buttons and the index label
	 * are never created, and the code that builds or updates them checks this flag first.
	 */
	private static boolean ENABLE_NEXT_PREVIOUS = ConfigOption.getBoolean(ConfigurationLoader.ConfigType.APPLICATION_CONFIGURATION,
			ApplicationConfigOptions.App.detail_next_previous);
	
	protected JPanel noticePanel;
	protected NoticeDetailPanel noticeDetailPanel;
	protected JCheckBox actionedCheckBox;
	protected JPanel parentPanel;
	protected JLabel blankLabel;
	protected PDVDecoratedPanel titlePanel;
	
	/**
	 * The notice on screen, reset from the screen data's "notice" entry by updateUserInterface and
	 * getCurrentNoteIndex; actioned and comment saves write to this object.
	 */
	private Notice currentNotice;
	
	private PDVButton backButton;
	private PDVButton printButton;
	private JPanel buttonPanel;
	private JPanel leftButtonPanel;
	
	private PDVLabel noticeDetailTitleLabel;
	
	private JTextField comment;
	
	private JLabel commentLabel;
	private JLabel actionedLabel;
	
	/**
	 * Comment text as it was when the notice was loaded; saveComment compares the field against it
	 * to decide whether a database write is needed.
	 */
	private String commentOnLoad;
	
	private JPanel changeableControlPanel;
	private JPanel noticeDetailPanelParent;
	
	private JTextArea noticeDetailBusinessText;
	
	private PDVHelpButton actionedMeasle;
	private PDVHelpButton commentMeasle;
	
	private PDVButton previousNoticeButton;
	private PDVButton nextNoticeButton;
	private FocusLabel noticeIndexLabel;
	
	private PDVHelpButton generalHelpButton;

	
	/**
	 * Actioned saves immediately. Next and Previous first save any pending comment for the
	 * outgoing notice, then swap the "notice" entry in the shared screen data and refresh, so the
	 * new notice is read back from that data.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals(ACTIONED_ACTION)) {	
			//toggle the status of the 'actioned' flag
			currentNotice.setActioned(actionedCheckBox.isSelected());
			// Each save opens its own connection and closes it in finally, so a failed save does
			// not leave it open; SQL errors surface as an unchecked RuntimeException.
			Connection connection = null;
			try {
				connection = Database.instance().getConnection();
				currentNotice.save(connection);	
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				Database.closeConnection(connection);
			}
		} else if (ae.getActionCommand().equals(BACK_ACTION)) {
			// A new data object tagged with this screen and with useCached set is handed to the
			// results screen, rather than reusing this screen's data.
			PAYEScreenData data = new PAYEScreenData(PAYEDesktopViewer.Screen.NOTICE_DETAIL);
			data.addData("useCached", true);
			getParent().displaySubScreen(PAYEDesktopViewer.Screen.RESULTS, data);
			
		} else if (ae.getActionCommand().equals(PRINT_ACTION)) {
			try {
				// Printing failures are logged and reported in a dialog rather than propagated.
				if (currentNotice != null){
					Printing.getInstance().printSingleNotice(currentNotice);
				}
			} catch (PrinterException e) {
				logger.error("Error printing a single notice detail", e);
				Messages.showErrorMessage(ErrorCode.PRINTING_SINGLE_NOTICE, 
						PAYEDesktopViewer.Screen.NOTICE_DETAIL, 
						parentPanel, "noticedetail.printingerror", e.getMessage());
			}
		} else if (ae.getActionCommand().equals(COMMENT_ACTION)) {	
			// Reached when the user presses Enter in the comment field, which is how a JTextField
			// fires its action event.
			saveComment();
		} else if (ae.getActionCommand().equals(NEXT_ACTION)) {	
			// Saved first, while currentNotice and the field still belong to the outgoing notice.
			saveComment();
			// Also re-reads currentNotice from the data. The index + 1 lookup relies on
			// updateUserInterface having disabled Next on the last notice; for example, index 2 in
			// a list of 3 gives noteIndex 3, so Next is disabled and this branch is not reached.
			int index = getCurrentNoteIndex();
			PAYEScreenData data = getDataForScreen();
			List<Notice> noticeList = (List<Notice>) data.getData("noticelist");
			Notice nextNotice = noticeList.get(index + 1);
			// The data object is changed in place, so updateUserInterface picks up the new notice
			// from it.
			data.addData("notice", nextNotice);
			try {
				updateUserInterface();
			} catch (ImportParseException e) {
				e.printStackTrace();
			}
		} else if (ae.getActionCommand().equals(PREVIOUS_ACTION)) {	
			saveComment();
			int index = getCurrentNoteIndex();
			PAYEScreenData data = getDataForScreen();
			List<Notice> noticeList = (List<Notice>) data.getData("noticelist");
			// Mirror of Next: Previous is disabled on the first notice, so index - 1 is 0 or more
			// whenever this runs.
			Notice nextNotice = noticeList.get(index - 1);
			data.addData("notice", nextNotice);
			try {
				updateUserInterface();
			} catch (ImportParseException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public void onClose(){
		// Any unsaved comment is written when the screen closes, after the parent's close handling
		// has run.
		super.onClose();
		saveComment();
	}
	
	/**
	 * Writes only when the text differs from commentOnLoad; the notice is saved through its own
	 * connection, in the same way as the actioned flag.
	 */
	private void saveComment(){
		//save the comment if it has changed
		if(!comment.getText().equals(commentOnLoad)) {
			currentNotice.setComment(comment.getText());
			Connection connection = null;
			try {
				connection = Database.instance().getConnection();
				currentNotice.save(connection);	
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} finally {
				Database.closeConnection(connection);
			}
		}
	}

	
	public List<PAYEDesktopViewer.Screen> disableMenuOptions() {
		return null;
	}

	public JPanel messagePanel() {
		return null;
	}

	
	
	/**
	 * The first call builds the whole component tree. Later calls keep that tree and only reload
	 * the notice from the current screen data, so the same screen object can show different
	 * notices.
	 */
	public JPanel renderPanel(){
		if (parentPanel == null)
			return createUserInterface();
		else{
			try {
				updateUserInterface();
			} catch (ImportParseException e) {
				e.printStackTrace();
			}
			return parentPanel;
		}
	}	
		
		/**
		 * Builds every component, wires it to this listener and lays it out, then fills it for the
		 * current notice. It must run before updateUserInterface, which assumes these fields
		 * exist.
		 */
		private JPanel createUserInterface() {
			
			parentPanel = LayoutUtil.screenParentPanel();

			titlePanel = new PDVDecoratedPanel();
			titlePanel.setTitle("noticedetail.title");
	    	
			generalHelpButton = new PDVHelpButton("help.noticedetail.screen.general");
			titlePanel.setGeneralHelpButton(generalHelpButton);
			
			noticeDetailTitleLabel = UIUtil.makeTitleLabel("noticedetail.toptitle");
			
			noticePanel = new JPanel(new MigLayout("fill"));
			noticePanel.setBackground(ColourScheme.backgroundColour); 
					
			// Empty placeholder; updateUserInterface replaces it with a panel built from the
			// notice.
			noticeDetailPanel = new NoticeDetailPanel();
	        
	        noticeDetailBusinessText = new JTextArea();
	        UIUtil.makeLabelStyle(noticeDetailBusinessText);
	        AccessibilityUtil.getAccessibleComponent(noticeDetailBusinessText,
					"noticedetail.businesstext");
	        
			actionedCheckBox = new JCheckBox();
			AccessibilityUtil.getAccessibleComponent(actionedCheckBox, 
					"noticedetail.actioned");
			actionedCheckBox.setActionCommand(ACTIONED_ACTION);
			actionedCheckBox.addActionListener(this);
			actionedCheckBox.setBackground(ColourScheme.backgroundColour);
			actionedCheckBox.setBorder(BorderFactory.createEmptyBorder());
			
			
			actionedLabel = new JLabel();
			AccessibilityUtil.getAccessibleComponent(actionedLabel, 
					"noticedetail.actionedlabel");
			AccessibilityUtil.setLabelFor(actionedLabel, actionedCheckBox);
			
			actionedMeasle = new PDVHelpButton("help.noticedetail.actioned", "help.noticedetail.actioned.title");
			
			commentLabel = new JLabel();
			AccessibilityUtil.getAccessibleComponent(commentLabel, 
					"noticedetail.comment");
			// The column count sets the field's preferred width; MaxLengthDocument limits how many
			// characters can be entered.
			comment = new JTextField(MAX_COMMENT_LENGTH);
			comment.setDocument(new MaxLengthDocument(MAX_COMMENT_LENGTH));
			comment.setActionCommand(COMMENT_ACTION);
			comment.addActionListener(this);
			AccessibilityUtil.setLabelFor(commentLabel, comment);
			
			commentMeasle = new PDVHelpButton("help.noticedetail.comment", "help.noticedetail.comment.title", MAX_COMMENT_LENGTH);
			
			//TODO: factor this up to LayoutUtil 
			changeableControlPanel = new JPanel(new MigLayout("", "[]related[]"));
			changeableControlPanel.setBackground(ColourScheme.backgroundColour);
			changeableControlPanel.add(actionedLabel, "alignx right");
			changeableControlPanel.add(actionedCheckBox, "alignx left, split 2");
			changeableControlPanel.add(actionedMeasle, "wrap");
			changeableControlPanel.add(commentLabel, "alignx right");
			changeableControlPanel.add(comment, "alignx left, split 2");
			changeableControlPanel.add(commentMeasle, "wrap");
			
			backButton = new PDVButton();
			AccessibilityUtil.getAccessibleComponent(backButton, "noticedetail.backnoticeslist");  //updated in updateUserInterface depending on what screen the user came here from
			backButton.setActionCommand(BACK_ACTION);
			backButton.addActionListener(this);

			printButton = new PDVButton();
			AccessibilityUtil.getAccessibleComponent(printButton, "noticedetail.print");
			printButton.addActionListener(this);
			printButton.setActionCommand(PRINT_ACTION);
			
			if(ENABLE_NEXT_PREVIOUS == true){
				previousNoticeButton = new PDVButton();
				// The "0" arguments are placeholders; updateUserInterface replaces the text with
				// the real positions.
				AccessibilityUtil.getAccessibleComponent(previousNoticeButton, "noticedetail.previous", new String[]{"0", "0"});
				previousNoticeButton.setActionCommand(PREVIOUS_ACTION);
				previousNoticeButton.addActionListener(this);
				
				nextNoticeButton = new PDVButton();
				AccessibilityUtil.getAccessibleComponent(nextNoticeButton, "noticedetail.next", new String[]{"0", "0"});
				nextNoticeButton.setActionCommand(NEXT_ACTION);
				nextNoticeButton.addActionListener(this);
				
				noticeIndexLabel = new FocusLabel();
				AccessibilityUtil.getAccessibleComponent(noticeIndexLabel, "noticedetail.noticeindex", new String[]{"0", "0"});
				
				
			}
			//TODO: factor this up to LayoutUtil 
			buttonPanel = new JPanel(new MigLayout("fillx"));
			buttonPanel.setBackground(ColourScheme.backgroundColour);
			// The layout depends on the same flag. With navigation, print, previous and next sit
			// together on the left, the index label follows, and back is pushed to the right.
			// Without it, only print and back are shown, centred.
			if(ENABLE_NEXT_PREVIOUS == true){
				leftButtonPanel = new JPanel(new MigLayout(""));
				leftButtonPanel.setBackground(ColourScheme.backgroundColour);
				leftButtonPanel.add(printButton, "alignx center");
				leftButtonPanel.add(previousNoticeButton, "alignx center");
				leftButtonPanel.add(nextNoticeButton, "alignx center");
				buttonPanel.add(leftButtonPanel, "alignx left");
				buttonPanel.add(noticeIndexLabel, "alignx left");
				buttonPanel.add(backButton, "alignx right");
			} else {
				buttonPanel.add(printButton, "alignx center");
				buttonPanel.add(backButton, "alignx center");
			}
			//finally create the panel to be injected into the top panel
	        noticeDetailPanelParent = new JPanel(new MigLayout("fill"));
	        // The detail panel sits in its own parent so that updateUserInterface can swap it
	        // without disturbing the rest of the layout.
	        noticeDetailPanelParent.add(noticeDetailPanel, "aligny top, alignx left, grow");
	        noticeDetailPanelParent.setBackground(ColourScheme.backgroundColour);
	        
			//now, put everything together
			noticePanel.add(UIUtil.getWellBehavedTextArea(noticeDetailBusinessText), "alignx center, growx,wrap"); //growing this makes the text wrap at the same point as the notice below
			noticePanel.add(noticeDetailPanelParent, "aligny top, alignx left, grow,wrap");
			noticePanel.add(changeableControlPanel, "alignx center, wrap");
			noticePanel.add(buttonPanel, "growx, wrap");
			
			
			titlePanel.add(noticePanel, "span, alignx left, aligny top, grow");
			
			LayoutUtil.addHeaderLabelToParent(parentPanel, noticeDetailTitleLabel);
			LayoutUtil.addDecoratedPanelToParent(parentPanel, titlePanel);
			
		try{
			// Fills the new components straight away, so the first render already shows the
			// notice.
			updateUserInterface();
		} catch(ImportParseException e) {
			e.printStackTrace();
		}
		return parentPanel;
	}
	
	/**
	 * Size of the list being navigated, or -1 when the screen data has no list.
	 */
	private int getCurrentResultSetSize(){
		PAYEScreenData data = getDataForScreen();
		List<Notice> noticeList = (List<Notice>) data.getData("noticelist");
		if(noticeList == null){
			return -1;
		} else {
			return noticeList.size();
		}
	}
	
	/**
	 * Zero-based position of the notice in the list, found with indexOf, or -1 when the notice is
	 * not in the list or there is no list. As a side effect, also refreshes currentNotice from the
	 * data.
	 */
	private int getCurrentNoteIndex(){
		PAYEScreenData data = getDataForScreen();
		currentNotice = (Notice) data.getData("notice");
		List<Notice> noticeList = (List<Notice>) data.getData("noticelist");
		if(noticeList != null){
			return noticeList.indexOf(currentNotice);
		} else {
			return -1;
		}
	}
	
	
	/**
	 * Loads the notice from the screen data into the components already built: navigation state,
	 * back button label, title, detail panel, actioned flag and comment.
	 */
	private void updateUserInterface() throws ImportParseException {
		
		

		PAYEScreenData data = getDataForScreen();
		
		if(ENABLE_NEXT_PREVIOUS == true){
			// Converted to one-based for display, so a missing notice or list gives 0. For
			// example, the third notice of five gives noteIndex 3 and an index label built from 3
			// and 5, with Next enabled using 4 and Previous enabled using 2.
			int noteIndex = getCurrentNoteIndex() + 1;
			int resultSetSize = getCurrentResultSetSize();
			AccessibilityUtil.getAccessibleComponent(noticeIndexLabel, "noticedetail.noticeindex", new String[]{"" + noteIndex, "" + resultSetSize});
			// Next is disabled on the last notice: noteIndex 5 of 5 gives 6 > 5. With no list,
			// noteIndex is 0 and resultSetSize is -1, so 1 > -1 and Next is disabled as well.
			if(noteIndex + 1 > resultSetSize){
				nextNoticeButton.setEnabled(false);
				AccessibilityUtil.getAccessibleComponent(nextNoticeButton, "noticedetail.nextdisabled", new String[]{"" + noteIndex, "" + resultSetSize});
			} else {
				nextNoticeButton.setEnabled(true);
				AccessibilityUtil.getAccessibleComponent(nextNoticeButton, "noticedetail.next", new String[]{"" + (noteIndex + 1), "" + resultSetSize});
			}
			// The first notice disables Previous, as does a noteIndex of 0 (notice not found or no
			// list), since there is nothing before it in the list.
			if(noteIndex <= 1){
				previousNoticeButton.setEnabled(false);
				AccessibilityUtil.getAccessibleComponent(previousNoticeButton, "noticedetail.previousdisabled", new String[]{"" + (noteIndex - 1), "" + resultSetSize});
			} else {
				previousNoticeButton.setEnabled(true);
				AccessibilityUtil.getAccessibleComponent(previousNoticeButton, "noticedetail.previous", new String[]{"" + (noteIndex - 1), "" + resultSetSize});
			}
		}
		
		
		if (data != null) { //TODO: is that null check necessary?
			
			// Labels the back button after the screen the user came from; any other screen leaves
			// the label as it was.
			switch((PAYEDesktopViewer.Screen)data.getData("grandparentscreen")){ //set the label for the back button
				case NOTICE_SUMMARY: 
					AccessibilityUtil.getAccessibleComponent(backButton, "noticedetail.backnoticeslist");
					break;
				case SEARCH_NOTICES: 
					AccessibilityUtil.getAccessibleComponent(backButton, "noticedetail.backresultslist");
					break;
				default:
					break;
			}
			
			currentNotice = (Notice) data.getData("notice");
	
			final String formType = currentNotice.getFormType();
			// If no notice set matches the form type, the title, detail panel, checkbox and
			// comment all keep their previous content.
			NoticeCategory.NoticeSet noticeSet = NoticeCategory.getInstance().getNoticeSetOfFormType(formType);
			if(currentNotice != null && noticeSet != null ){
				titlePanel.setTitle("noticedetail.titleform", Resources.getString("noticedetail.titleset." + noticeSet.getName()), formType);
				// The old panel is removed before the new one is added, so the parent only ever
				// holds one detail panel.
				noticeDetailPanelParent.remove(noticeDetailPanel);
				try {
					noticeDetailPanel = new NoticeDetailPanel(currentNotice);
				} catch (NoticeDetailPanel.XSLTransformException e) {
					logger.error("Error doing XSL transform", e);
					Messages.showErrorMessage(ErrorCode.XSL_TRANSFORM,
							PAYEDesktopViewer.Screen.NOTICE_DETAIL, parentPanel, "noticedetail.xslerror", Messages.errorContactDetails());
					noticeDetailPanel = new NoticeDetailPanel();
				}
				noticeDetailPanelParent.add(noticeDetailPanel, "aligny top, alignx left, grow");
				// setSelected does not fire an action event, so loading the flag does not trigger
				// the save in actionPerformed.
				actionedCheckBox.setSelected(currentNotice.isActioned());
				// Recorded before the field is filled, so an unchanged comment is not written back
				// on the next save.
				commentOnLoad = currentNotice.getComment();
				comment.setText(currentNotice.getComment());
			}
		}	
		
	}
	

	public String uniqueScreenId() {
		return "DTL01";
	}

	public void menuClicked(ActionEvent ae) {
	}

	public void setInitialFocus() {
		// Focus starts on the header label.
		noticeDetailTitleLabel.requestFocus();
	}

}
