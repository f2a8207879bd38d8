package uk.co.privevel.pdv.ui.components;

import java.awt.Graphics;

import javax.swing.SwingConstants;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.ui.ColourScheme;

/**
 * One entry of the menu (PDVMenuControl): a flat, left-aligned button that opens a screen. Its
 * action command is the screen's name. The buttons are stacked with a thin line between them,
 * and the bottom one closes the stack with a dark line.
 */
@SuppressWarnings("serial")
public class MenuButton extends PDVButton {

	private String bundleKey;
	private Screen screen;
	private boolean selectedOption = false;
	private boolean topButton = false;
	private boolean bottomButton = false;

	public MenuButton(String bundleKey, Screen screen) {
		super();
		this.bundleKey = bundleKey;
		this.screen = screen;
		// Listeners tell the screens apart by this command, the Screen constant's name.
		setActionCommand(screen.name());
		setHorizontalAlignment(SwingConstants.LEFT);
		// No dark edge, so stacked buttons meet as flat blocks.
		setBorderSize(0);
		AccessibilityUtil.getAccessibleComponent(this, bundleKey);
	}

	public String getBundleKey() {
		return bundleKey;
	}

	public Screen getScreen() {
		return screen;
	}

	/**
	 * Marks the button of the screen being shown.
	 */
	public void setSelectedOption(boolean selectedOption) {
		this.selectedOption = selectedOption;
		// The selected colour marks the current screen; otherwise the normal light face.
		setBackground(selectedOption ? ColourScheme.pdvButtonSelected : ColourScheme.hmrcColourLight);
	}

	public void setTopButton(boolean topButton) {
		this.topButton = topButton;
		repaint();
	}

	public void setBottomButton(boolean bottomButton) {
		this.bottomButton = bottomButton;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// A one-pixel line in the background colour separates each button from the one above; the
		// top button has none.
		if (!topButton) {
			g.setColor(ColourScheme.backgroundColour);
			g.fillRect(0, 0, getWidth(), 1);
		}
		if (bottomButton) {
			g.setColor(ColourScheme.hmrcColourDark);
			// A two-pixel dark line along the bottom edge closes the stack.
			g.fillRect(0, getHeight() - 2, getWidth(), 2);
		}
	}
}
