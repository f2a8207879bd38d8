/*
 * Builds the employer list interface once and keeps it. Later renderPanel calls reload the table
 * model and tell the table its data changed, then return the same panel. The model gets no display
 * helper, so by the rules of PDVTableModel it supplies its own rows, columns and headers. The
 * table receives this screen as its owner. Focus goes to the title label, and menu clicks are
 * ignored.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVEmployerListTableModel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.ui.components.PDVTable;
import uk.co.privevel.pdv.util.UIUtil;

/**
 * Agent mode: the employers of the profile with their notice counts. Opening a row sets the
 * employer context and shows the notice summary for that employer.
 */
public class EmployerListUI extends AbstractPAYEScreen {

	private JPanel parentPanel;
	private PDVDecoratedPanel titlePanel;
	private PDVLabel employerListTitleLabel;
	private JTextArea employerListBusinessText;
	private PDVTable employerTable;
	private PDVEmployerListTableModel tableModel;

	public JPanel renderPanel() {
		// parentPanel being null marks the first call. createUserInterface sets it together with
		// tableModel, so the refresh path below can rely on both.
		if (parentPanel == null) {
			return createUserInterface();
		}
		// The employers and their counts change with downloads, imports and actioned notices.
		tableModel.updateModel();
		// Makes the table read every row again after the reload, so counts that changed are shown.
		tableModel.fireTableDataChanged();
		return parentPanel;
	}

	private JPanel createUserInterface() {
		parentPanel = LayoutUtil.screenParentPanel();

		employerListTitleLabel = UIUtil.makeTitleLabel("employerlist.toptitle");

		titlePanel = new PDVDecoratedPanel();
		titlePanel.setTitle("employerlist.title");
		titlePanel.setGeneralHelpButton(new PDVHelpButton("help.employerlist.general"));

		employerListBusinessText = new JTextArea();
		UIUtil.makeLabelStyle(employerListBusinessText);
		// Focus is turned back on after makeLabelStyle turned it off, so the text can be reached
		// with Tab.
		UIUtil.focusableTextComponent(employerListBusinessText);
		AccessibilityUtil.getAccessibleComponent(employerListBusinessText, "employerlist.businesstext");

		// The helper is null, so the model must override the row, column and value methods that
		// dereference displayHelper, and its headers take the bundle branch of
		// getHeaderStringToDisplay.
		tableModel = new PDVEmployerListTableModel(null, this);
		employerTable = new PDVTable(this);
		// The model is set before the sort column, so column 0 refers to a column of this model.
		employerTable.setModel(tableModel);
		// Sorted by employer name until the user picks another column.
		employerTable.setInitialSortedColumn(0);
		AccessibilityUtil.getAccessibleComponent(employerTable, "employerlist.table");

		JScrollPane tableScrollPane = new JScrollPane(employerTable);
		tableScrollPane.setBackground(ColourScheme.backgroundColour);
		tableScrollPane.setBorder(BorderFactory.createEmptyBorder());
		tableScrollPane.getViewport().setBackground(ColourScheme.backgroundColour);
		// Gives the table an initial visible area of 650 by 450. The fill and grow constraints
		// below let it expand beyond that.
		tableScrollPane.getViewport().setPreferredSize(new Dimension(650, 450));

		JPanel mainPanel = new JPanel(new MigLayout("fill"));
		mainPanel.setBackground(ColourScheme.backgroundColour);
		mainPanel.add(UIUtil.getWellBehavedTextArea(employerListBusinessText), "growx, alignx left, wrap");
		// The table takes the remaining space under the text.
		mainPanel.add(tableScrollPane, "grow");

		titlePanel.add(mainPanel, "aligny top, alignx left, grow");

		LayoutUtil.addHeaderLabelToParent(parentPanel, employerListTitleLabel);
		LayoutUtil.addDecoratedPanelToParent(parentPanel, titlePanel);
		return parentPanel;
	}

	public List<Screen> disableMenuOptions() {
		// Returns null instead of a list built from Screen.
		return null;
	}

	public JPanel messagePanel() {
		return null;
	}

	public String uniqueScreenId() {
		// Fixed identifier returned for this screen.
		return "EMP01";
	}

	/**
	 * Ignores menu clicks, the same as the inherited default.
	 */
	@Override
	public void menuClicked(ActionEvent ae) {
	}

	public void setInitialFocus() {
		// Valid only after the first renderPanel call has created the label.
		employerListTitleLabel.requestFocus();
	}
}
