/*
 * Static helpers that build and show Swing dialogs for errors, information, confirmations,
 * credential entry, date entry, profile naming and file choosing. Dialog text is looked up in
 * Resources by key, with the suffixes ".text" and ".title.text", and each dialog is tagged with a
 * code built by getCode. Error and info messages are wrapped as Runnables and passed to
 * executeInDispatchThread. The input and option dialogs are shown directly on the calling thread
 * and block until closed. On cancel they throw DialogCancelledException, or return null or false.
 * showControllableDialog is the shared path for modal dialogs whose OK button is refused until a
 * DialogCloseCheck accepts the input.
 */
package uk.co.privevel.pdv.ui;

import com.ibm.wac.AccessibleUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.SystemColor;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.sql.Date;
import java.text.ParseException;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.dps.webservice.WebServiceException.DPSError;
import uk.co.privevel.pdv.dps.webservice.WebServiceException.FaultType;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.ui.components.DateField;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.util.FileOptions;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

public class Messages {
	
	/**
	 * Shared by every dialog in this class. Error dialogs log at error level and all others at
	 * info level.
	 */
	private static Logger logger = Logger.getLogger(Messages.class);
	
	/**
	 * Calls the Runnable directly if dispatching the thread, otherwise executes via the Swing EventQueue
	 * @param thread the runnable
	 */
	private static void executeInDispatchThread(Runnable thread) {
		// On the event thread the Runnable runs at once, so a modal dialog blocks the caller until
		// it is dismissed. From any other thread it is queued with invokeLater and this call
		// returns immediately, without waiting for the user.
		if (SwingUtilities.isEventDispatchThread()) {
			thread.run();
		} else {
			SwingUtilities.invokeLater(thread);			
		}
	}
	/**
	 * Captures all arguments so that the dialog can be built later on the event thread. The code
	 * string is computed by the caller before construction, so only the finished code is stored.
	 */
	private static class ErrorMessage implements Runnable {
		private String errorCode;
		private Screen screen;
		private Component component;
		private String messageKey;
		private String[] args;
		ErrorMessage(String errorCode, Screen screen, Component component, String messageKey, String ... args) {
			this.errorCode = errorCode;
			this.screen = screen;
			this.component = component;
			this.messageKey = messageKey;
			this.args = args;
		}
		@Override
		public void run() {
			FocusLabel label = new FocusLabel();
			
			// The body is prefixed with the code and filled from the resource with args. For
			// example, with code "A2E5" the label reads "A2E5: " followed by the resolved message.
			AccessibilityUtil.getAccessibleComponent(label, "value", 
					errorCode+": "+Resources.getString(messageKey+".text", args));
			
			// Called after the text has been set, so it works on the final message string.
			Util.convertLabelToHtml(label);
			// The title carries the same code prefix, but its resource key is resolved without
			// args.
			JOptionPane.showMessageDialog(component, label, errorCode+": "+Resources.getString(messageKey+".title.text"),
					JOptionPane.ERROR_MESSAGE);
			logger.error("displayed message dialog for error code "+errorCode+" screen "+screen);
		}
	}
	
	public static void showErrorMessage(ErrorCode errorCode, Screen screen, Component component, 
			String messageKey, String ... args) {
		// Errors of type ErrorCode are tagged with message type A. The FaultType and
		// DPSError.ErrorCode overloads differ only in using B and C.
		executeInDispatchThread(new ErrorMessage(getCode(errorCode, MessageType.A, screen), screen, 
				component, messageKey, args));
	}
	
	/**
	 * Gets a message code built from the message type, screen and code.
	 */
	private static String getCode(Enum<?> errorCode, MessageType messageType, Screen screen) {
		// Both ordinals are shifted by one so that numbering starts at 1. For example, a type that
		// prints as A, screen ordinal 1 and error ordinal 4 give "A" + 2 + "E" + 5 = "A2E5".
		// Reordering either enum therefore changes the codes users see. A null screen or code
		// fails with a NullPointerException.
		return messageType.toString()+(screen.ordinal()+1)+"E"+(errorCode.ordinal()+1);
	}
	/**
	 * Gets a dialog code with the supplied information. 
	 */
	private static String getCodeDialog(DialogCode dialogCode, Screen screen) {
		// Dialog codes reuse the same format with type D, so they look like "D3E1" and also
		// contain "E".
		return getCode(dialogCode, MessageType.D, screen);
	}
	
	public static void showErrorMessage(FaultType errorCode, Screen screen, Component component, 
			String messageKey, String ... args) {
		// Fault types are tagged with message type B.
		executeInDispatchThread(new ErrorMessage(getCode(errorCode, MessageType.B, screen), 
				screen, component, messageKey, args));
	}

	public static void showErrorMessage(DPSError.ErrorCode errorCode, Screen screen, Component component, 
			String messageKey, String ... args) {
		// DPS error codes are tagged with message type C.
		executeInDispatchThread(new ErrorMessage(getCode(errorCode, MessageType.C, screen), 
				screen, component, messageKey, args));
	}

	/**
	 * Shows a informative dialog
	 */
	public static void showInfoMessage(DialogCode dialogCode, Screen screen, Component component, 
			String messageKey, String ... args) {
		// Goes through the same thread dispatch as the error messages, so callers off the event
		// thread are not blocked.
		executeInDispatchThread(new InfoMessage(dialogCode, screen, component, messageKey, args));
	}
	
	/**
	 * Unlike ErrorMessage, this class keeps the DialogCode enum and computes the code inside
	 * run(). The code appears only in the title, not in the body text.
	 */
	private static class InfoMessage implements Runnable {
		private DialogCode dialogCode;
		private Screen screen;
		private Component component;
		private String messageKey;
		private String[] args;
		
		InfoMessage(DialogCode dialogCode, Screen screen, Component component, 
				String messageKey, String ... args) {
			this.dialogCode = dialogCode;
			this.screen = screen;
			this.component = component;
			this.messageKey = messageKey;
			this.args = args;
		}
		
		@Override
		public void run() {
			FocusLabel label = new FocusLabel();
			
			AccessibilityUtil.getAccessibleComponent(label, "value", 
					Resources.getString(messageKey+".text", args));
			Util.convertLabelToHtml(label);

			JOptionPane.showMessageDialog(component, label, getCodeDialog(dialogCode, screen)+": "+
					Resources.getString(messageKey+".title.text"), JOptionPane.INFORMATION_MESSAGE);
			logger.info("displayed info message dialog for dialog code "+dialogCode+" screen "+screen
					+" "+getCodeDialog(dialogCode, screen));
			
		}
	}

	/**
	 * Shows an input dialog displaying address and user and requesting the password
	 * @return the password entered
	 * @throws DialogCancelledException 
	 */
	public static String showAddressUserPasswordInputDialog(DialogCode dialogCode, Screen screen, Component component, 
			String address, String user, String messageKey, String ... args) throws DialogCancelledException {
		// Builds and shows its components on whatever thread calls it, without going through
		// executeInDispatchThread, and blocks until the modal dialog closes. Only the password is
		// editable. Address and user are shown as plain labels.
		JPanel panel = new JPanel();
		// Fixes the panel width at 300 so that the wrapped explanatory text has a stable width to
		// flow into.
		panel.setLayout(new MigLayout("w 300"));
		
		JTextArea businessText = new JTextArea();
		AccessibilityUtil.getAccessibleComponent(businessText, "passwordinput.businesstext"); 
		UIUtil.makeLabelStyle(businessText);
		// Giving the text area the menu colour makes the explanation read as a label rather than
		// an input box.
		businessText.setBackground(SystemColor.menu);

		JLabel userLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(userLabel, "passwordinput.user");
		JLabel userValueLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(userValueLabel, "value", user);
		
		JLabel addressLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(addressLabel, "passwordinput.address");
		JLabel addressValueLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(addressValueLabel, "value", address);
		
		JLabel passwordLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(passwordLabel, "passwordinput.password");
		JPasswordField passwordBox = new JPasswordField(15);
		// Links the label to the password field, so the field is announced with the label's text.
		AccessibleUtils.setLabelRelationship(passwordLabel, passwordBox);

		// The explanation spans the whole first row. Each later pair puts a right-aligned caption
		// beside its value, and "wrap" ends every row except the last.
		panel.add(UIUtil.getWellBehavedTextArea(businessText),"alignx left, h 40, w 250, spanx, wrap");
		panel.add(addressLabel, "alignx right, gapright 5");
		panel.add(addressValueLabel, "wrap");
		panel.add(userLabel, "alignx right, gapright 5");
		panel.add(userValueLabel, "wrap");
		panel.add(passwordLabel, "alignx right, gapright 5");
		panel.add(passwordBox);
		
		// Only OK counts as acceptance. Cancel and closing the window both make option false.
		boolean option = JOptionPane.showConfirmDialog(component, 
				panel, getCodeDialog(dialogCode, screen)+": "+Resources.getString(messageKey+".title.text", args), 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
		logger.info("displayed confirm message dialog for dialog code "+dialogCode+" screen "+screen
				+" "+getCodeDialog(dialogCode, screen));
		
		if (!option) {
			// Cancellation is signalled by an exception rather than a return value, so it cannot
			// be confused with an empty password.
			throw new DialogCancelledException();
		}
		
		// Copies the password from the field's char array into a String for the caller.
		return new String(passwordBox.getPassword());
	}

	/**
	 * Shows an input dialog displaying the address and requesting user and password
	 * @return the user and password entered
	 * @throws DialogCancelledException 
	 */
	public static String[] showTestUserPasswordInputDialog(DialogCode dialogCode, Screen screen, Component component, 
			String address, String user, String pass, String messageKey, String ... args) throws DialogCancelledException {
		// Same as the address/user/password dialog, except that the user name is an editable text
		// field and the password can be prefilled. It blocks on the calling thread in the same
		// way.
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("w 300"));
		
		JTextArea businessText = new JTextArea();
		
		AccessibilityUtil.getAccessibleComponent(businessText, "passwordinput.businesstextautodetect"); 
		UIUtil.makeLabelStyle(businessText);
		businessText.setBackground(SystemColor.menu);

		JLabel userLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(userLabel, "passwordinput.user");
		JTextField userValueLabel = new JTextField(15);
		AccessibilityUtil.getAccessibleComponent(userValueLabel, "value", user);
		
		JLabel addressLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(addressLabel, "passwordinput.address");
		JLabel addressValueLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(addressValueLabel, "value", address);
		
		JLabel passwordLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(passwordLabel, "passwordinput.password");
		JPasswordField passwordBox = new JPasswordField(15);
		AccessibleUtils.setLabelRelationship(passwordLabel, passwordBox);
		
		// A null, empty or whitespace-only pass leaves the field empty. Any other value is placed
		// in the field exactly as given, untrimmed.
		if (pass != null && !pass.trim().equals("")) {
			passwordBox.setText(pass);
		}

		panel.add(UIUtil.getWellBehavedTextArea(businessText),"alignx left, h 40, w 250, spanx, wrap");
		panel.add(addressLabel, "alignx right, gapright 5");
		panel.add(addressValueLabel, "wrap");
		panel.add(userLabel, "alignx right, gapright 5");
		panel.add(userValueLabel, "wrap");
		panel.add(passwordLabel, "alignx right, gapright 5");
		panel.add(passwordBox);

		boolean option = JOptionPane.showConfirmDialog(component, 
				panel, getCodeDialog(dialogCode, screen)+": "+Resources.getString(messageKey+".title.text", args), 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
		logger.info("displayed confirm message dialog for dialog code "+dialogCode+" screen "+screen
				+" "+getCodeDialog(dialogCode, screen));
		
		if (!option) {
			throw new DialogCancelledException();
		}
		
		// Returns two elements: index 0 is the user name as edited, and index 1 is the password.
		return new String[]{userValueLabel.getText(), new String(passwordBox.getPassword())};
	}
	
	/**
	 * Shows an input dialog displaying the address and requesting user and password
	 * @return the user and password entered
	 * @throws DialogCancelledException 
	 */
	public static String[] showTestUserPasswordInputDialogProblem(DialogCode dialogCode, Screen screen, Component component, 
			String address, String user, String pass, String messageKey, String ... args) throws DialogCancelledException {
		// Differs from showTestUserPasswordInputDialog only in the explanatory text key and a
		// taller text area, 56 rather than 40, which leaves room for the longer explanation.
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("w 300"));
		
		JTextArea businessText = new JTextArea();
		AccessibilityUtil.getAccessibleComponent(businessText, "passwordinput.businesstextproblem");
		UIUtil.makeLabelStyle(businessText);
		businessText.setBackground(SystemColor.menu);

		JLabel userLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(userLabel, "passwordinput.user");
		JTextField userValueLabel = new JTextField(15);
		AccessibilityUtil.getAccessibleComponent(userValueLabel, "value", user);
		
		JLabel addressLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(addressLabel, "passwordinput.address");
		JLabel addressValueLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(addressValueLabel, "value", address);
		
		JLabel passwordLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(passwordLabel, "passwordinput.password");
		JPasswordField passwordBox = new JPasswordField(15);
		AccessibleUtils.setLabelRelationship(passwordLabel, passwordBox);
		
		if (pass != null && !pass.trim().equals("")) {
			passwordBox.setText(pass);
		}

		panel.add(UIUtil.getWellBehavedTextArea(businessText),"alignx left, h 56, w 250, spanx, wrap");
		panel.add(addressLabel, "alignx right, gapright 5");
		panel.add(addressValueLabel, "wrap");
		panel.add(userLabel, "alignx right, gapright 5");
		panel.add(userValueLabel, "wrap");
		panel.add(passwordLabel, "alignx right, gapright 5");
		panel.add(passwordBox);
		
		boolean option = JOptionPane.showConfirmDialog(component, 
				panel, getCodeDialog(dialogCode, screen)+": "+Resources.getString(messageKey+".title.text", args), 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;

		logger.info("displayed confirm message dialog for dialog code "+dialogCode+" screen "+screen
				+" "+getCodeDialog(dialogCode, screen));
		
		if (!option) {
			throw new DialogCancelledException();
		}
		
		return new String[]{userValueLabel.getText(), new String(passwordBox.getPassword())};
	
	}

	/**
	 * A custom panel containing an editable {@link DateField}
	 */
	private static class DateInputDialog implements FocusListener {
		/**
		 * Components are created as field initialisers, so they already exist when the constructor
		 * lays them out and registers listeners.
		 */
		JPanel panel = new JPanel();
		JTextArea businessText = new JTextArea();
		FocusLabel dateLabel = new FocusLabel();
		DateField dateField = new DateField(false);
		FocusLabel dateInvalidLabel = new FocusLabel();
		DateInputDialog(DialogCode dialogCode, Screen screen, Component component, 
				String messageKey) {
			// Fixed size so that the hidden error row does not resize the dialog when it appears.
			panel.setLayout(new MigLayout("w 400, h 180"));
			
			AccessibilityUtil.getAccessibleComponent(businessText, messageKey+".business"); 
			UIUtil.makeLabelStyle(businessText);
			// Matches the panel background so that the explanation reads as a label.
			businessText.setBackground(panel.getBackground());
			
			ImageIcon errorIcon = Resources.getImage("errorIcon.gif");
			AccessibilityUtil.getAccessibleComponent(dateInvalidLabel, messageKey+".invalid");
			dateInvalidLabel.setForeground(Color.red);
			dateInvalidLabel.setIcon(errorIcon);
			// The error label starts hidden. It is passed to the date field through setErrorLabel
			// just below.
			dateInvalidLabel.setVisible(false);
			
			AccessibilityUtil.getAccessibleComponent(dateLabel, messageKey+".label");
			UIUtil.focusableTextComponent(dateLabel);
			// This object listens for focus leaving the field, so that it can react to an invalid
			// entry.
			dateField.addFocusListener(this);
			dateField.setErrorLabel(dateInvalidLabel);
			AccessibilityUtil.getAccessibleComponent(dateField, messageKey+".field");
			
			// Associates the caption with the field, for assistive technologies.
			AccessibilityUtil.setLabelFor(dateLabel, dateField);
			
			panel.add(UIUtil.getWellBehavedTextArea(businessText),"alignx left, h 80, w 350, spanx, wrap 15");

			// "skip" leaves the caption column empty, so the error sits above the field. With
			// hidemode 1 the hidden label takes no space.
			panel.add(dateInvalidLabel,	"skip, align left, hidemode 1, wrap");
			panel.add(dateLabel,	"align right");
			panel.add(dateField,	"growx, align left");
		}
		
		@Override
		public void focusGained(FocusEvent e) {
			
		}
		@Override
		public void focusLost(FocusEvent e) {
			// Reacts only to focus leaving this dialog's DateField.
			if (e.getSource() instanceof DateField && dateField != null) {
				// When the text is not a valid date, asks the field to move focus to its error
				// label, so the problem is brought to the user's attention.
				if (!dateField.isValidDate()) {
					dateField.requestFocusOnErrorLabel();
				}
			}
		}
		
		public DateField getDateField() {
			return dateField;
		}
		
		/**
		 * @return the panel
		 */
		public JPanel getPanel() {
			return panel;
		}
	}
	/**
	 * Shows a date field input dialog requesting the user to fill in (or leave blank) a date 
	 * @return a {@link Date} or null
	 * @throws DialogCancelledException 
	 */
	public static Date showDateInputDialog(DialogCode dialogCode, Screen screen, Component component, 
			String messageKey) throws DialogCancelledException {
		// OK is refused while the date is invalid, and a blank field counts as leaving the date
		// out. Cancel or closing the window throws DialogCancelledException from
		// showControllableDialog before any text is read.
		final DateInputDialog dialog = new DateInputDialog(dialogCode, screen, component, messageKey);
		
		
		// The close check is re-run on each OK press. While it returns false the "closeNotAllowed"
		// message is shown and the dialog stays open. The title is resolved with null args.
		showControllableDialog(dialogCode, screen, component, dialog.getPanel(), new DialogCloseCheck() {	
					@Override
					public boolean closeWindow() {
						return dialog.getDateField().isValidDate();
					}
				}, messageKey+".closeNotAllowed", messageKey, null);

		logger.info("displayed date input dialog for dialog code "+dialogCode+" screen "+screen
				+" "+getCodeDialog(dialogCode, screen));

		// Read only after the modal dialog has returned with OK, so the close check accepted this
		// text.
		String dateString = dialog.getDateField().getText();
		
		// Blank text yields null, meaning no date was entered.
		if (dateString != null & !dateString.isEmpty()) {
			try {
				// Converts the parsed date to java.sql.Date through its millisecond value. A
				// ParseException here also yields null.
				return new java.sql.Date(Util.convertStringToDate(dateString).getTime());
			} catch (ParseException e) {
				return null;
			}
		} else {
			return null;
		}
	}
	
	/**
	 * Shows a dialog for creating a new profile based on an existing profile
	 * The new profile contains the data from the original profile
	 * @return the alias entered in the new profile box
	 * @throws DialogCancelledException 
	 */
	public static String showNewProfileCreateDialog(DialogCode dialogCode, Screen screen, Component component, 
			final Profile existingProfile, String newProfileSuggestedAlias, String newProfileEmployerReference, 
			String messageKey, String ... args) throws DialogCancelledException {
		// The existing-profile rows are added only when a profile is given, so the panel is 250
		// high in that case and 150 high otherwise.
		JPanel panel = new JPanel();
		panel.setLayout(new MigLayout("w 300,"+(existingProfile != null?"h 250":"h 150")));
		
		JTextArea businessText = new JTextArea();
		// The explanation comes from messageKey with args, unlike the fixed keys used for the
		// captions below.
		AccessibilityUtil.getAccessibleComponent(businessText, messageKey+".text", args); 
		UIUtil.makeLabelStyle(businessText);
		businessText.setBackground(panel.getBackground());

		JLabel existingProfileLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(existingProfileLabel, "newprofilefromsingle.existingprofile");

		JLabel exisitingId = new JLabel();
		AccessibilityUtil.getAccessibleComponent(exisitingId, "newprofilefromsingle.existingid");
		// Value labels stay empty unless an existing profile is supplied.
		JLabel exisitingIdValue = new JLabel();

		JLabel exisitingSavedUsername = new JLabel();
		AccessibilityUtil.getAccessibleComponent(exisitingSavedUsername, "newprofilefromsingle.existingsavedusername");
		JLabel exisitingSavedUsernameValue = new JLabel();
		
		JLabel existingSource = new JLabel();
		AccessibilityUtil.getAccessibleComponent(existingSource, "newprofilefromsingle.existingsource");
		JLabel existingSourceValue = new JLabel();
		
		JLabel existingAliasLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(existingAliasLabel, "newprofilefromsingle.existingalias");
		JTextField existingAlias = new JTextField(15);
		AccessibleUtils.setLabelRelationship(existingAliasLabel, existingAlias);
		
		if (existingProfile != null) {			
			AccessibilityUtil.getAccessibleComponent(exisitingSavedUsernameValue, "value", 
					existingProfile.getSavedUsername() != null?existingProfile.getSavedUsername():"not saved");
			AccessibilityUtil.getAccessibleComponent(exisitingIdValue, "value", 
					existingProfile.getProfileId().toString());
			AccessibilityUtil.getAccessibleComponent(existingSourceValue, "value", 
					existingProfile.getDataSource().getSourceText());
			
			// Prefills the existing alias with the saved username only when the profile reports
			// one as saved.
			if (existingProfile.isSavedUsername()) {
				existingAlias.setText(existingProfile.getSavedUsername());
			}
			
			String currentString;
			// Add in the employer reference
			if (existingProfile.getProfileKey().getEmployerReference().length() > 0) {
				currentString = existingAlias.getText();
				currentString = currentString.length() > 0?currentString+" ":currentString;
				existingAlias.setText(currentString+"("+existingProfile.getProfileKey().getEmployerReference()+")");
			}
		}

		JLabel newProfile = new JLabel();
		AccessibilityUtil.getAccessibleComponent(newProfile, "newprofilefromsingle.newprofile");
		
		JLabel newProfileAliasLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(newProfileAliasLabel, "newprofilefromsingle.newprofilealias");
		JTextField newProfileAlias = new JTextField(15);

		// With no suggestion, the new alias starts empty.
		if (newProfileSuggestedAlias != null) {
			newProfileAlias.setText(newProfileSuggestedAlias);
		}
		
		String currentString;
		
		// Add in the employer reference
		if (newProfileEmployerReference.length() > 0) {
			currentString = newProfileAlias.getText();
			currentString = currentString.length() > 0?currentString+" ":currentString;
			newProfileAlias.setText(currentString+"("+newProfileEmployerReference+")");
		}
		
		AccessibleUtils.setLabelRelationship(newProfileAliasLabel, newProfileAlias);

		panel.add(UIUtil.getWellBehavedTextArea(businessText),"alignx left, h 60, w 275, spanx, wrap");
		// Without an existing profile, only the new-profile rows appear.
		if (existingProfile != null) {
			panel.add(existingProfileLabel, "alignx right,gapright 5, wrap");

			panel.add(exisitingId, "alignx right, gapright 5");
			panel.add(exisitingIdValue, "alignx left,wrap");
			
			panel.add(exisitingSavedUsername, "alignx right, gapright 5");
			panel.add(exisitingSavedUsernameValue, "alignx left,wrap");
			
			panel.add(existingSource, "alignx right, gapright 5");
			panel.add(existingSourceValue, "alignx left,wrap");
			
			panel.add(existingAliasLabel, "alignx right, gapright 5");
			panel.add(existingAlias, "wrap");
		}
		panel.add(newProfile, "alignx right,gapright 5, gaptop 15, wrap");
		panel.add(newProfileAliasLabel, "alignx right, gapright 5");
		panel.add(newProfileAlias);

		// OK is refused while any required box is empty.
		showControllableDialog(dialogCode, screen, component, panel, new DialogCloseCheck() {	
					@Override
					public boolean closeWindow() {
						// && binds tighter than ||, so this reads as (profile present and its
						// alias empty) or new alias empty. For example, with no profile, only the
						// new alias is checked.
						if (existingProfile != null && existingAlias.getText().length() == 0 || 
								newProfileAlias.getText().length() == 0) {
							return false;
						} else {
							return true;
						}
					}
				}, existingProfile != null?"newprofilefromsingle.fillinboxes":"newprofilefromsingle.fillinbox", messageKey, args);

		// Update the existing profile's alias from the dialog
		if (existingProfile != null) {
			// Reached only after OK, because cancel throws first, so cancelling never changes the
			// existing profile's alias.
			existingProfile.setAlias(existingAlias.getText());
		}
		
		// Returns the new alias, including any employer-reference suffix that is still in the box.
		return newProfileAlias.getText();
	}

	/**
	 * A dialog close check for use by {@link Messages#showControllableDialog(DialogCode, Screen, Component, Component, DialogCloseCheck, String, String, String[])}
	 */
	private interface DialogCloseCheck {
		/**
		 * Returns true when OK may close the dialog. It can be called more than once per button
		 * press, so implementations should only inspect state.
		 */
		public boolean closeWindow();
	}
	
	/**
	 * Shows a dialog with the supplied component contained within that can be controlled to close
	 * based on parameters within
	 * @param dialogCode the dialog code for the dialog
	 * @param screen the screen to which the dialog belongs
	 * @param parent the parent component (used as a basis for calculating the root component)
	 * @param content the content of the dialog
	 * @param check the dialog close check
	 * @param willNotCloseKey a message to show if the dialog will not close
	 * @param messageKey the message key for the title used for all keys
	 * @param args bundle arguments used in messageKey
	 * @throws DialogCancelledException
	 */
	private static void showControllableDialog(final DialogCode dialogCode, final Screen screen, 
			Component parent, Component content, final DialogCloseCheck check, 
			final String willNotCloseKey, final String messageKey, final String[] args) throws DialogCancelledException {
		// A JOptionPane is built directly, rather than through a static show method, so that its
		// value changes can be intercepted and OK refused.
		final JOptionPane optionPane = new JOptionPane(content, JOptionPane.QUESTION_MESSAGE, 
				JOptionPane.OK_CANCEL_OPTION); 
		
		// The parent's root must be a JFrame, or this cast throws. Because the dialog is modal,
		// setVisible(true) below blocks until it is hidden. The title is formatted as "title -
		// code", not "code: title".
		final JDialog dialog = new JDialog((JFrame) SwingUtilities.getRoot(parent), 
				Resources.getString(messageKey+".title.text", args)+" - "+
				getCodeDialog(dialogCode, screen), true); 

		dialog.setContentPane(optionPane);
		// Window closing is handled manually. It records CANCEL_OPTION before hiding, so closing
		// the window is treated as Cancel in the value check below.
		dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				optionPane.setValue(JOptionPane.CANCEL_OPTION);
				dialog.setVisible(false);
			}
		});
		
		// Centres the dialog over the parent's root window.
		dialog.setLocationRelativeTo(SwingUtilities.getRoot(parent));

		optionPane.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				String prop = e.getPropertyName();

				// Acts only on value changes while the dialog is showing. A value of -1 is
				// skipped, so the reset below does not trigger this handler again.
				if (dialog.isVisible() 
					&& (e.getSource() == optionPane)
					&& (prop.equals(JOptionPane.VALUE_PROPERTY))
					&& ((Integer)optionPane.getValue()).intValue() != -1) {

					// Taken together, this branch is entered only when OK was pressed and the
					// check refuses to close. Cancel, or OK with an accepting check, goes to the
					// else branch and hides the dialog.
					if (((Integer)optionPane.getValue()).intValue() == JOptionPane.OK_OPTION
							&& (((Integer)optionPane.getValue()).intValue() != JOptionPane.OK_OPTION
									|| !check.closeWindow())) {
						if (((Integer)optionPane.getValue()).intValue() == JOptionPane.OK_OPTION
								&& !check.closeWindow()) {
							// The explanation is parented to this dialog and appears on top of it.
							// The listener runs on the event thread, so the message is shown
							// immediately.
							showInfoMessage(dialogCode, screen, dialog, willNotCloseKey);
						}
						// Reset the value so that the next button press fires a change again
						optionPane.setValue(-1);
					} else {
						// Hiding the dialog ends the blocking setVisible call below and lets the
						// method continue.
						dialog.setVisible(false);
					}

				}
			}
		});

		// Sizes the dialog to its content before it is shown. The following call blocks until a
		// button or window close hides the dialog.
		dialog.pack();
		dialog.setVisible(true);

		logger.info("displayed custom dialog for dialog code "+dialogCode+" screen "+screen
				+" "+getCodeDialog(dialogCode, screen));

		// After the dialog closes, the value holds the last button accepted, or CANCEL_OPTION from
		// the window listener.
		int value = ((Integer)optionPane.getValue());

		if (value == JOptionPane.OK_OPTION) {
			// Do nothing - let the OK operation happen
		} else if (value == JOptionPane.CANCEL_OPTION) {
			// Cancel becomes an exception. OK returns normally, so callers then read their input
			// components.
			throw new DialogCancelledException();
		}
	}

	/**
	 * Displays a simple OK/cancel warning option dialog
	 * @return true if the user selects ok
	 */
	public static boolean showOptionMessage(DialogCode dialogCode, Screen screen, Component component, 
			String messageKey, String ... args) {
		// Defaults to OK/Cancel buttons with a warning icon.
		return showOptionMessage(dialogCode, screen, component, messageKey, 
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, args);
	}
	
	/**
	 * Displays a simple option dialog 
	 * @param buttonOptions normally {@link JOptionPane#YES_NO_OPTION} or {@link JOptionPane#OK_CANCEL_OPTION}
	 * @param icon the message type of the dialog
	 * @return true if the user selects yes or ok
	 */
	public static boolean showOptionMessage(DialogCode dialogCode, Screen screen, Component component, 
			String messageKey, int buttonOptions, int icon, String ... args) {
		// The body is built the same way as in InfoMessage, with the text filled from args.
		FocusLabel label = new FocusLabel();
		
		AccessibilityUtil.getAccessibleComponent(label, "value", 
				Resources.getString(messageKey+".text", args));
		Util.convertLabelToHtml(label);

		// Logged before the dialog is shown, unlike the other dialogs in this class, which log
		// after display.
		logger.info("displayed option message dialog for dialog code "+dialogCode+" screen "+screen
				+" "+getCodeDialog(dialogCode, screen));
		// YES_OPTION and OK_OPTION share the value 0, so both Yes and OK return true. No, Cancel
		// and closing the window return false. The title key is resolved without args.
		if (JOptionPane.showConfirmDialog(component, label, getCodeDialog(dialogCode, screen)+": "+
				Resources.getString(messageKey+".title.text"), buttonOptions, icon) == JOptionPane.YES_OPTION) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Displays the import file dialog
	 * @return the {@link File} if chosen or null
	 */
	public static File showImportDialog(DialogCode dialogCode, Screen screen, Component component, 
			String titleKey, String filterKey) {
		// A read dialog: the selected file is returned unchanged and the default directory is not
		// updated.
		return showFileDialog(dialogCode, screen, component, titleKey, filterKey, "dialog.import",
				false, false);
	}
	
	/**
	 * Displays the export file dialog
	 * @return the {@link File} if chosen or null
	 */
	public static File showExportDialog(DialogCode dialogCode, Screen screen, Component component, 
			String titleKey, String filterKey) {
		// A write dialog: extension enforcement, default-directory update and overwrite
		// confirmation apply.
		return showFileDialog(dialogCode, screen, component, titleKey, filterKey, "dialog.export",
				true, false);
	}
	
	/**
	 * Displays the save file dialog
	 * @return the {@link File} if chosen or null
	 */
	public static File showSaveDialog(DialogCode dialogCode, Screen screen, Component component, 
			String titleKey, String filterKey) {
		// Handled as a write dialog, like export.
		return showFileDialog(dialogCode, screen, component, titleKey, filterKey, "dialog.save",
				true, false);
	}

	/**
	 * Displays the backup data file dialog
	 * @return the {@link File} if chosen or null
	 */
	public static File showBackupDialog(DialogCode dialogCode, Screen screen, Component component, 
			String titleKey, String filterKey) {
		// Handled as a write dialog.
		return showFileDialog(dialogCode, screen, component, titleKey, filterKey, "dialog.backup",
				true, false);
	}

	/**
	 * Displays the archive data file dialog
	 * @return the {@link File} if chosen or null
	 */
	public static File showArchiveDialog(DialogCode dialogCode, Screen screen, Component component, 
			String titleKey, String filterKey) {
		// Handled as a write dialog.
		return showFileDialog(dialogCode, screen, component, titleKey, filterKey, "dialog.archive",
				true, false);
	}

	/**
	 * Displays the restore data file dialog
	 * @return the {@link File} if chosen or null
	 */
	public static File showRestoreDialog(DialogCode dialogCode, Screen screen, Component component, 
			String titleKey, String filterKey) {
		// A read dialog, like import.
		return showFileDialog(dialogCode, screen, component, titleKey, filterKey, "dialog.restore",
				false, false);
	}

	/**
	 * Displays a file dialog
	 * @param approveButtonKey the message key for the approve button
	 * @param writeDialog whether the chosen file is written to (extension, default directory and overwrite check)
	 * @param directoriesOnly directories only
	 * @return the {@link File} if chosen or null
	 */
	public static File showFileDialog(DialogCode dialogCode, Screen screen, Component component, 
			String titleKey, String filterKey, String approveButtonKey, boolean writeDialog,
			boolean directoriesOnly) {
		// The filter key supplies both the description shown in the chooser and the single
		// extension it accepts.
		String filterDescription = Resources.getString(filterKey+".text");
		final String filterExtension = Resources.getString(filterKey+".filter");

		JFileChooser fileChooser = new JFileChooser();
		// Starts in the directory that was last remembered by a write dialog.
		fileChooser.setCurrentDirectory(FileOptions.getDefaultDirectory());
		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File f) {
				// Directories are always accepted so that the user can navigate through them.
				if (f.isDirectory()) {
					return true;
				}

				// Files are accepted only when their extension equals the filter extension
				// exactly, using case-sensitive equals. Files without an extension are rejected.
				String extension = Util.getExtension(f);
				if (extension != null) {
					if (extension.equals(filterExtension)) {
						return true;
					} else {
						return false;
					}
				}

				return false;
			}

			@Override
			public String getDescription() {
				return filterDescription;
			}
		});
		
		// The wrappers in this class all pass false, so only direct callers of this method can
		// restrict selection to directories.
		if (directoriesOnly) {
			fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		}

		// The mnemonic is the first character of the resource, so that resource must not be empty.
		fileChooser.setApproveButtonMnemonic((Resources.getString(
				approveButtonKey+".mnemonic")).toCharArray()[0]);
		fileChooser.setApproveButtonToolTipText(Resources.getString(
				approveButtonKey+".tooltip"));
		fileChooser.setDialogTitle(Resources.getString(
				titleKey+".text"));

		// Blocks until the user approves or cancels. The approve button text comes from the same
		// key prefix as the mnemonic and tooltip.
		int result = fileChooser.showDialog(component, 
				Resources.getString(approveButtonKey+".text"));

		logger.info("displayed file dialog for dialog code "+dialogCode+" screen "+screen
				+" "+getCodeDialog(dialogCode, screen));
		if (result == JFileChooser.APPROVE_OPTION) {
			File file = fileChooser.getSelectedFile();
			// Only write dialogs adjust the file, remember its directory and confirm overwrites.
			if (writeDialog) {
				// The file is passed through Util.checkFileExtension with the filter extension
				// before it is used, so the later exists test applies to the returned path.
				file = Util.checkFileExtension(file, filterExtension);
				try {
					// Remembers the parent directory, or the file itself when it has no parent. A
					// ConfigSaveException is only logged, and the dialog result is still returned.
					FileOptions.setDefaultDirectory(file.getParentFile() != null?file.getParentFile():file);
				} catch (ConfigSaveException e) {
					logger.error(e);
				}
				if (file.exists()) {
					// The overwrite prompt is an OK/Cancel warning that shows the file name.
					// Declining returns null, the same result as cancelling the chooser.
					if (showOptionMessage(dialogCode, screen, component, "dialog.overwrite", file.getName())) {
						return file;
					} else {
						return null;
					}
				} else {
					return file;
				}
			} else {
				return file;
			}
		} else {
			return null;
		}
	}
	/**
	 * @return the error message with contact details
	 */
	public static String errorContactDetails() {
		// Substitutes the configured contact number into the error text.
		return Resources.getString("general.error.contactosh.text",
				Resources.getString("general.contactnumber"));
	}
	
	/**
	 * @return the same error message again with added contact details
	 */
	public static String errorAgainContactDetails() {
		// Same substitution as errorContactDetails, but into the repeated-error text.
		return Resources.getString("general.error.againcontactosh.text", 
				Resources.getString("general.contactnumber"));
	}
}
