package uk.co.privevel.pdv.ui.components;

import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.resources.Resources;

/**
 * Banner across the top of the main window and the help windows: the program's icon and name on
 * the dark scheme colour.
 */
@SuppressWarnings("serial")
public class HMRCTitleBar extends JPanel {

	private static final String TITLE_IMAGE = "pdv32x32.gif";

	private JLabel titleLabel;

	public HMRCTitleBar() {
		// MigLayout insets in the order top, left, bottom, right: 6 pixels above and below, 10 at
		// the sides.
		super(new MigLayout("fillx, insets 6 10 6 10"));
		setBackground(ColourScheme.hmrcColourDark);

		titleLabel = new JLabel();
		AccessibilityUtil.getAccessibleComponent(titleLabel, "titlebar");
		// A banner, not a stop for keyboard focus
		titleLabel.setFocusable(false);
		titleLabel.setIcon(Resources.getImage(TITLE_IMAGE));
		// Background scheme colour as text, to contrast with the dark bar.
		titleLabel.setForeground(ColourScheme.backgroundColour);
		// Bold and six points larger than the default label font; 12 becomes 18.
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, titleLabel.getFont().getSize() + 6f));
		add(titleLabel, "alignx left");
	}
}
