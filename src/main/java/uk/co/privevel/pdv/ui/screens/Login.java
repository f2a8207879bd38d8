/*
 * Builds the password login screen and handles its submission. renderPanel hides the overview
 * context, lays out a password label, field and button on a grid inside a decorated panel below a
 * title label, and registers this screen as the action listener of both the field and the button.
 * actionPerformed trims the entered text and shows a no-password error if it is empty, or an
 * invalid-password error if ApplicationLogin.login rejects it. Otherwise it asks the parent to
 * display the start screen. renderPanel must run before actionPerformed or setInitialFocus, since
 * both use the components it creates.
 */
package uk.co.privevel.pdv.ui.screens;

import com.ibm.wac.AccessibleUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.controller.ApplicationLogin;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;

/**
 * Screen for Logging in to the application
 */
@SuppressWarnings("serial")
public class Login extends AbstractPAYEScreen implements ActionListener
{

	protected FocusLabel passwordLabel;
	protected JPasswordField passwordField;
	protected PDVButton loginButton;
	protected JPanel parentPanel;
	protected JPanel loginPanel;
	protected PDVDecoratedPanel decoratedPanel;

	private JTextArea descriptionLabelTextArea;

	private JPanel mainPanel;

	private PDVLabel titleLabel;


	@Override
	public void actionPerformed( ActionEvent e )
	{
		// Pressing Enter in the password field and clicking the button both arrive here, because
		// renderPanel registers this listener on both; events from any other source are ignored.
		if( e.getSource().equals( loginButton ) || e.getSource().equals( passwordField ) )
		{
			// Trimming means input of only spaces counts as empty, and input such as "  abc " is
			// checked as "abc".
			String password = new String( passwordField.getPassword() ).trim();

			if( password.length() == 0 )
			{
				// The error dialog is tied to parentPanel, so this relies on renderPanel having
				// run.
				Messages.showErrorMessage( ErrorCode.NO_PASSWORD, Screen.LOGIN, parentPanel,
						"login.error.noPassword" );
			}
			else if( !ApplicationLogin.login( password ) )
			{
				// display error
				Messages.showErrorMessage( ErrorCode.PASSWORD_INVALID, Screen.LOGIN, parentPanel,
						"login.error.invalidPassword" );
			}
			else
			{
				// Reached only when the password is non-empty and accepted by
				// ApplicationLogin.login.
				getParent().displayStartScreen( false );
			}

		}
	}

	@Override
	public List<Screen> disableMenuOptions()
	{
		// While the login screen is shown, every menu option except login and confirm-exit is
		// disabled.
		return Screen.disableListAllBut( Screen.LOGIN, Screen.CONFIRM_EXIT );
	}

	@Override
	public JPanel messagePanel()
	{
		return null;
	}

	@Override
	public JPanel renderPanel()
	{
		// The overview's context is hidden for as long as this screen is displayed.
		parent.getPDVOverview().setContextVisible( false );

		parentPanel = LayoutUtil.screenParentPanel();
		decoratedPanel = new PDVDecoratedPanel();

		passwordLabel = new FocusLabel();
		passwordField = new JPasswordField();
		passwordField.addActionListener( this );
		loginButton = new PDVButton();
		loginButton.addActionListener( this );

		loginPanel = new JPanel();

		loginPanel.setLayout( new GridBagLayout() );

		loginPanel.setBackground(ColourScheme.backgroundColour);

		// The password label is configured from the "login.password" resource key.
		AccessibilityUtil.getAccessibleComponent( passwordLabel, "login.password" );
		passwordField.setColumns( 16 );
		AccessibleUtils.setLabelRelationship( passwordLabel, passwordField );
		// The accelerator is read from the label's mnemonic, so this must follow the label setup
		// above; Alt plus that key then moves focus into the field.
		passwordField.setFocusAccelerator( (char) passwordLabel.getDisplayedMnemonic() );

		AccessibilityUtil.getAccessibleComponent( loginButton, "login.button" );

		// One constraints object is reused for every cell, so any value not reset, such as anchor,
		// carries over to the components added after it.
		GridBagConstraints grid = new GridBagConstraints();

		// Grid: the label is at column 0 row 0 with 5 extra pixels of internal width, the field is
		// at column 1 row 0, and the button is at column 1 row 1.
		grid.gridx = 0;
		grid.gridy = 0;
		grid.insets = new Insets( 10, 0, 0, 0 );
		grid.ipadx = 5;
		loginPanel.add( passwordLabel, grid );

		grid.gridx = 1;
		grid.insets = new Insets( 10, 0, 0, 2 );
		grid.ipadx = 0;
		loginPanel.add( passwordField, grid );

		// Anchoring east right-aligns the button under the password field.
		grid.anchor = GridBagConstraints.EAST;

		grid.gridy = 1;
		grid.insets = new Insets( 15, 0, 0, 2 );
		loginPanel.add( loginButton, grid );

		// "fillx" lets the instruction text grow across the full width, while the login grid is
		// centred on the row below it.
		mainPanel = new JPanel(new MigLayout("fillx"));
		mainPanel.setBackground(ColourScheme.backgroundColour);

		// Login screen instructions
		descriptionLabelTextArea = new JTextArea();
		UIUtil.makeLabelStyle( descriptionLabelTextArea );

		AccessibilityUtil.getAccessibleComponent( descriptionLabelTextArea, "login.businesstext" );
		mainPanel.add(UIUtil.getWellBehavedTextArea(descriptionLabelTextArea), "growx, wrap");
		mainPanel.add(loginPanel, "spanx, alignx center");

		decoratedPanel.setTitle("login.title");
		decoratedPanel.add(mainPanel, "aligny top, alignx left, growx");

		titleLabel = UIUtil.makeTitleLabel( "login.toptitle" );

		LayoutUtil.addHeaderLabelToParent(parentPanel, titleLabel);
		LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);

		return parentPanel;
	}

	@Override
	public String uniqueScreenId()
	{
		return "LOG01";
	}

	@Override
	public void menuClicked( ActionEvent e )
	{
	}

	@Override
	public void setInitialFocus() {
		// Initial focus goes to the title label, not the password field.
		titleLabel.requestFocus();
	}

}
