package uk.co.privevel.pdv.ui;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVLabel;

/**
 * Helper methods for UI layouts
 * 
 *
 */
public class LayoutUtil {

    /**
     * Standardized screen parent panel to use for all screens
     * 
     * @return Standard Parent container panel
     */
    public static JPanel screenParentPanel() {
        // Standard parent panel to use for all screens
        JPanel screenPanel = new JPanel();
        // The background is read when the panel is created, so later colour changes do not affect
        // existing panels.
        screenPanel.setBackground(ColourScheme.backgroundColour);
        // Insets are in top, left, bottom, right order, which leaves only a 10-pixel bottom
        // margin.
        screenPanel.setLayout(new MigLayout("fill, insets 0 0 10 0"));
        return screenPanel;
    }
    
    public static void addDecoratedPanelToParent(JPanel parentPanel, PDVDecoratedPanel decoratedPanel) {
        parentPanel.add(decoratedPanel, "aligny top, alignx left, grow");
    }

    public static void addHeaderLabelToParent(JPanel parentPanel, PDVLabel headerTitleLabel) {
        parentPanel.add(headerTitleLabel, "aligny top, alignx left, wrap");
    }

    public static void addBlankHeaderLabelToParent(JPanel parentPanel) {
        // A single space keeps the label's height, so the layout is the same as with a real
        // header.
        addHeaderLabelToParent(parentPanel, new PDVLabel(" "));
    }
}
