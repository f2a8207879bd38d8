package uk.co.privevel.pdv.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.sql.SQLException;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.controller.Deleting;
import uk.co.privevel.pdv.controller.ProfileSelect;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;

/**
 * Select the user profile.
 */
public class ProfileSwitch extends AbstractPAYEScreen implements ActionListener
{
	private static Logger logger = Logger.getLogger(ProfileSwitch.class);

	protected JPanel profilePanel;

	protected JPanel profileSelectPanel;

	protected JTextArea descriptionLabelTextArea;

	protected JPanel parentPanel;

	protected PDVDecoratedPanel titlePanel;

	private JComponent profileDetailPanel;

	private PDVLabel switchProfileTitleLabel;

	private PDVHelpButton generalHelpButton;

	private FocusLabel profileGroupLabel;

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// User clicked open button
		if (e.getActionCommand().startsWith("open"))
		{
			// The command has the form "open:<profileId>" as set when the buttons are built, so
			// the part after the colon is parsed as the id.
			long profileId = Long.parseLong(e.getActionCommand().split(":")[1]);
			// Refresh caches for selected profile
			Count.getInstance(profileId).refreshCountCache();
			// Counts are refreshed for the chosen profile before it becomes the application
			// context and the start screen is shown.
			getParent().setApplicationProfileContext(profileId);
			getParent().displayStartScreen(true);
		}
		// User clicked delete button
		if (e.getActionCommand().startsWith("delete"))
		{
			// Nothing is deleted unless the user confirms this dialog.
			if (Messages.showOptionMessage(DialogCode.DELETE_PROFILE, Screen.PROFILE, parentPanel, "profile.option.delete"))
			{
				// Same "delete:<profileId>" format as set on the delete button.
				long profileId = Long.parseLong(e.getActionCommand().split(":")[1]);
				Deleting.deleteProfile(profileId);
				// Reload panel if necessary
				getParent().displayStartScreen(false);
			}
		}
	}

	@Override
	public List<Screen> disableMenuOptions()
	{
		// Only the profile and exit options stay enabled while no profile is open.
		return Screen.disableListAllBut(Screen.PROFILE, Screen.CONFIRM_EXIT);
	}

	@Override
	public JPanel messagePanel()
	{
		// This screen has no message panel.
		return null;
	}

	@Override
	public void menuClicked(ActionEvent ae)
	{
		// No specific menu options for this screen
	}

	@Override
	public JPanel renderPanel()
	{
		// The layout is built once; later renders reuse parentPanel and only rebuild the profile
		// list.
		if (parentPanel == null)
		{
			return createUserInterface();
		}
		else
		{
			updateUserInterface();
			return parentPanel;
		}
	}

	/**
	 * Create the initial user interface.
	 *
	 * @return
	 */
	private JPanel createUserInterface()
	{
		// Create panel
		parentPanel = LayoutUtil.screenParentPanel();

		// Create panel that represents the main screen
		titlePanel = new PDVDecoratedPanel();
		titlePanel.setTitle("profilescreen.title");

		// Create panel
		profilePanel = new JPanel();
		profilePanel.setBackground(ColourScheme.backgroundColour);
		profilePanel.setLayout(new MigLayout("fillx"));

		// Intro
		profileSelectPanel = new JPanel();
		profileSelectPanel.setBackground(ColourScheme.backgroundColour);
		profileSelectPanel.setLayout(new MigLayout("fillx"));

		descriptionLabelTextArea = new JTextArea();
		UIUtil.makeLabelStyle(descriptionLabelTextArea);
		UIUtil.focusableTextComponent(descriptionLabelTextArea);
		AccessibilityUtil.getAccessibleComponent(descriptionLabelTextArea, "profile.descriptionlabel");
		profileSelectPanel.add(UIUtil.getWellBehavedTextArea(descriptionLabelTextArea), "growx, alignx center, wrap");
		profilePanel.add(profileSelectPanel, "growx, alignx center,wrap");

		// Label for profile screen
		profileGroupLabel = new FocusLabel();
		AccessibilityUtil.getAccessibleComponent(profileGroupLabel, "profile.grouplabel");

		// Setup general help
		if (!parent.isAssistantMode())
		{
			// No general help button is added in assistant mode.
			generalHelpButton = new PDVHelpButton("help.profile.general");
			titlePanel.setGeneralHelpButton(generalHelpButton);
		}

		// Add the inner panel to the outer border panel
		titlePanel.add(profilePanel, "grow");

		// Profile title
		switchProfileTitleLabel = UIUtil.makeTitleLabel("profile.toptitle");
		LayoutUtil.addHeaderLabelToParent(parentPanel, switchProfileTitleLabel);

		// Add title panel to parent panel
		LayoutUtil.addDecoratedPanelToParent(parentPanel, titlePanel);

		// Now update the screen with the latest content
		updateUserInterface();

		// Return the main panel
		return parentPanel;
	}

	/**
	 * Update the user interface with the latest content.
	 */
	private void updateUserInterface()
	{
		// Take focus!
		titlePanel.requestFocus();

		// No context
		parent.getPDVOverview().setContextVisible(false);

		// Remove the details panel entirely
		if (profileDetailPanel != null)
		{
			// The previous list is removed so repeated renders do not stack duplicate rows.
			profileSelectPanel.remove(profileDetailPanel);
		}
		// Create details panel
		profileDetailPanel = new JPanel();
		profileDetailPanel.setBackground(ColourScheme.backgroundColour);
		profileDetailPanel.setLayout(new MigLayout());

		// Add to select panel
		profileSelectPanel.add(profileDetailPanel, "alignx center");

		// Label for option list
		profileDetailPanel.add(profileGroupLabel, "wrap");

		// Stays null if reading fails, so the loop is skipped and only the group label is shown.
		List<Profile> profiles = null;
		try
		{
			profiles = ProfileSelect.getProfileList();
		}
		catch (SQLException e)
		{
			logger.error("Error reading profiles", e);
			Messages.showErrorMessage(ErrorCode.GET_PROFILES, Screen.PROFILE, parentPanel,
					"profilescreen.readprofileserror", Messages.errorAgainContactDetails());
		}

		// Counter used to identify the first control so it can be
		// attached to the focus label
		int i = 1;
		// With no profiles, the group label is never linked to a control.
		if (profiles != null)
		{
			for (Profile profile : profiles)
			{
				// Create open and delete buttons for the profile
				PDVButton openProfileButton = new PDVButton();
				openProfileButton.addActionListener(this);
				// The profile id is embedded in the command and parsed back in actionPerformed.
				openProfileButton.setActionCommand("open:" + profile.getProfileId());
				PDVButton deleteProfileButton = new PDVButton();
				deleteProfileButton.addActionListener(this);
				deleteProfileButton.setActionCommand("delete:" + profile.getProfileId());

				// Structured as follows:
				// | Profile name | Open profile | Delete profile |
				FocusLabel profileNameLabel = new FocusLabel();

				AccessibilityUtil.getAccessibleComponent(openProfileButton, "profile.openbutton", profile.getAlias());
				AccessibilityUtil.getAccessibleComponent(deleteProfileButton, "profile.deletebutton", profile.getAlias());
				// Reads "alias - source", with " - username" added only when a username is saved.
				AccessibilityUtil.getAccessibleComponent(
						profileNameLabel,
						"value",
						profile.getAlias()
								+ " - "
								+ profile.getDataSource().getSourceText()
								+ (profile.getSavedUsername() != null ? " - "
										+ profile.getSavedUsername() : ""));

				// Place in details panel
				profileDetailPanel.add(profileNameLabel);
				profileDetailPanel.add(openProfileButton);
				profileDetailPanel.add(deleteProfileButton, "wrap");

				// Set first button as the labelled component
				if (i == 1)
				{
					// Only the first profile's open button gets the group label, so the label
					// leads focus to the top of the list.
					profileGroupLabel.setLabelFor(openProfileButton);
				}
				i++;
			}
		}

		// Set the context panel items, even though it will not be visible on this screen
		getParent().getPDVOverview().setContextAndFilter(true, null, null, false);
	}

	@Override
	public String uniqueScreenId()
	{
		return "SWP01";
	}

	@Override
	public void setInitialFocus()
	{
		// This targets the title label, while updateUserInterface requests focus for the title
		// panel.
		switchProfileTitleLabel.requestFocus();
	}
}
