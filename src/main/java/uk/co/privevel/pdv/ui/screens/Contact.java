/*
 * Builds the contact screen anew on every renderPanel call. It is a title label above a decorated
 * panel with a general help button, holding one label-style text area. The text area takes its
 * content and accessible values from a resource key, and the contact number string is passed along
 * with the key. The screen disables no menu options and has no message panel.
 */
package uk.co.privevel.pdv.ui.screens;

import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;

/**
 * Shows how to get in touch with the helpdesk.
 */
public class Contact extends AbstractPAYEScreen
{
	protected JPanel parentPanel;
	protected PDVDecoratedPanel decoratedPanel;

	private PDVLabel titleLabel;
	private PDVHelpButton generalHelpButton;
	private JTextArea contactTextArea;

	@Override
	public List<Screen> disableMenuOptions()
	{
		// Returns null instead of a list built from Screen, as EmployerListUI does.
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
		parentPanel = LayoutUtil.screenParentPanel();

		decoratedPanel = new PDVDecoratedPanel();
		decoratedPanel.setTitle("contact.title");
		generalHelpButton = new PDVHelpButton("help.contact.general");
		decoratedPanel.setGeneralHelpButton(generalHelpButton);

		JPanel mainPanel = new JPanel(new MigLayout("fillx"));
		mainPanel.setBackground(ColourScheme.backgroundColour);

		contactTextArea = new JTextArea();
		UIUtil.makeLabelStyle(contactTextArea);
		// makeLabelStyle turns focus off, and this call turns it back on so the text can be
		// reached with Tab. The order matters.
		UIUtil.focusableTextComponent(contactTextArea);
		// The contact number is read from its own resource and given to AccessibilityUtil as an
		// extra value next to the key.
		AccessibilityUtil.getAccessibleComponent(contactTextArea, "contact.details",
				Resources.getString("general.contactnumber"));

		// The wrapper lets the text wrap and shrink with the panel width.
		mainPanel.add(UIUtil.getWellBehavedTextArea(contactTextArea), "growx");
		decoratedPanel.add(mainPanel, "aligny top, alignx left, growx");

		titleLabel = UIUtil.makeTitleLabel("contact.toptitle");
		LayoutUtil.addHeaderLabelToParent(parentPanel, titleLabel);
		LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);

		return parentPanel;
	}

	@Override
	public String uniqueScreenId()
	{
		// Fixed identifier returned for this screen.
		return "CON01";
	}

	@Override
	public void setInitialFocus()
	{
		// Valid only after renderPanel has created titleLabel.
		titleLabel.requestFocus();
	}
}
