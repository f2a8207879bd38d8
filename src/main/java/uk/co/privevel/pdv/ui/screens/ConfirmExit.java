/*
 * Builds a confirmation screen shown inside the base frame. It holds a description and two buttons
 * whose action commands lead to actionPerformed. Yes asks the parent to end the program. No asks
 * the parent for the screen to return to and shows it again with that screen's own stored data.
 * While this screen is up, every menu option except this screen's own is disabled.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;

/**
 * Asks, inside the main window, whether to end the program. Yes closes it; no goes back to the
 * screen the exit was chosen from.
 */
public class ConfirmExit extends AbstractPAYEScreen implements ActionListener
{
	/**
	 * Action commands set on the buttons and compared in actionPerformed. They are not the
	 * buttons' visible text.
	 */
	private static final String YES = "YES";
	private static final String NO = "NO";

	protected JPanel parentPanel;
	protected PDVDecoratedPanel decoratedPanel;

	private PDVLabel titleLabel;
	private PDVHelpButton generalHelpButton;
	private JTextArea descriptionTextArea;
	private PDVButton yesButton;
	private PDVButton noButton;

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// A command other than these two is ignored.
		if (e.getActionCommand().equals(YES))
		{
			// Already confirmed here, so no second question
			getParent().closeProgram(true);
		}
		else if (e.getActionCommand().equals(NO))
		{
			// The screen goes back with the data it was last shown with
			Screen returnScreen = getParent().getReturnScreen();
			getParent().displaySubScreen(returnScreen, getParent().getPAYEScreen(returnScreen).getDataForScreen());
		}
	}

	@Override
	public List<Screen> disableMenuOptions()
	{
		// Answer the question (or leave through the exit option again) before going anywhere else
		return Screen.disableListAllBut(Screen.CONFIRM_EXIT);
	}

	@Override
	public JPanel messagePanel()
	{
		// This screen has no message panel.
		return null;
	}

	@Override
	public JPanel renderPanel()
	{
		// Every call builds all components anew and replaces the fields, so the panel from an
		// earlier call is not reused.
		parentPanel = LayoutUtil.screenParentPanel();

		decoratedPanel = new PDVDecoratedPanel();
		decoratedPanel.setTitle("confirmexit.title");
		generalHelpButton = new PDVHelpButton("help.confirmexit.general");
		decoratedPanel.setGeneralHelpButton(generalHelpButton);

		JPanel mainPanel = new JPanel(new MigLayout("fillx"));
		mainPanel.setBackground(ColourScheme.backgroundColour);

		descriptionTextArea = new JTextArea();
		// makeLabelStyle switches focus off and the next call switches it back on, so keyboard
		// users can Tab to the text. If the two calls were reversed, the text would end up
		// unfocusable.
		UIUtil.makeLabelStyle(descriptionTextArea);
		UIUtil.focusableTextComponent(descriptionTextArea);
		// The text and accessible values come from the key, in the same way UIUtil.makeTitleLabel
		// fills its title label.
		AccessibilityUtil.getAccessibleComponent(descriptionTextArea, "confirmexit.businesstext");

		yesButton = new PDVButton();
		yesButton.setActionCommand(YES);
		yesButton.addActionListener(this);
		// No text is set on the buttons here; it comes from these keys.
		AccessibilityUtil.getAccessibleComponent(yesButton, "confirmexit.yesbutton");

		noButton = new PDVButton();
		noButton.setActionCommand(NO);
		noButton.addActionListener(this);
		AccessibilityUtil.getAccessibleComponent(noButton, "confirmexit.nobutton");

		JPanel buttonPanel = new JPanel(new MigLayout());
		buttonPanel.setBackground(ColourScheme.backgroundColour);
		buttonPanel.add(yesButton);
		buttonPanel.add(noButton, "gapleft 10");

		// Wrapped so the text reflows to the panel width instead of holding one long line.
		mainPanel.add(UIUtil.getWellBehavedTextArea(descriptionTextArea), "growx, wrap");
		mainPanel.add(buttonPanel, "alignx center");
		decoratedPanel.add(mainPanel, "aligny top, alignx left, growx");

		titleLabel = UIUtil.makeTitleLabel("confirmexit.toptitle");
		// The header label is added before the decorated panel, so the title sits above the
		// content.
		LayoutUtil.addHeaderLabelToParent(parentPanel, titleLabel);
		LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);

		return parentPanel;
	}

	@Override
	public String uniqueScreenId()
	{
		// Fixed identifier returned for this screen.
		return "EXT01";
	}

	@Override
	public void setInitialFocus()
	{
		// titleLabel is set only in renderPanel, so this must be called after renderPanel has run.
		titleLabel.requestFocus();
	}
}
