package uk.co.privevel.pdv.ui.components;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.JButton;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.PDVHelpSystem;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

public class PDVHelpButton extends JButton implements ActionListener {

	private String bundleKey;

	private String titleKey;

	private Object[] msgArgs;

	private int measleWidth = 16;

	private int measleHeight = 16;

	private static final String questionMark = "?";

	/**
	 * Instantiates a new pDV help button.
	 */
	public PDVHelpButton() {
		msgArgs = new Object[0];
		initUI();
	}

	/**
	 * Instantiates a new pDV help button.
	 * 
	 * @param bundleKey
	 *            the bundle key
	 */
	public PDVHelpButton(String bundleKey) {
		// The varargs parameter then gets an empty array, not null.
		this(bundleKey, null);
	}

	/**
	 * Instantiates a new pDV help button.
	 * 
	 * @param bundleKey
	 *            the bundle key
	 * @param titleKey
	 *            the title key
	 * @param msgArgs
	 *            the msg args
	 */
	public PDVHelpButton(String bundleKey, String titleKey, Object... msgArgs) {
		this.msgArgs = msgArgs;
		initUI();
		setBundle(bundleKey, titleKey);
	}

	private void initUI() {
		// The preferred size is fixed at the 16x16 measle.
		setPreferredSize(new Dimension(measleWidth, measleHeight));
		super.setBorder(null);
		super.setBorderPainted(false);
		super.setSelectedIcon(null);
		super.setPressedIcon(null);
		super.setContentAreaFilled(false);
		super.setFont(new Font("sansserif",Font.BOLD,10));
		addActionListener(this);
	}

	/**
	 * Sets the bundle.
	 * 
	 * @param bundleKey
	 *            the new bundle
	 */
	public void setBundle(String bundleKey) {
		setBundle(bundleKey, null);
	}

	/**
	 * Sets the bundle.
	 * 
	 * @param bundleKey
	 *            the bundle key
	 * @param titleKey
	 *            the title key
	 */
	public void setBundle(String bundleKey, String titleKey) {
		this.bundleKey = bundleKey;
		this.titleKey = titleKey;
		loadAccessibilityProperties();
	}

	/**
	 * Sets the bundle.
	 * 
	 * @param bundleKey
	 *            the new bundle
	 */
	public void setBundle(String bundleKey, String titleKey, Object... msgArgs) {
		this.msgArgs = msgArgs;
		setBundle(bundleKey, titleKey);
	}

	/**
	 * Gets the title key.
	 * 
	 * @return the title key
	 */
	public String getTitleKey() {
		return titleKey;
	}

	/**
	 * Gets the bundle key.
	 * 
	 * @return the bundle key
	 */
	public String getBundleKey() {
		return bundleKey;
	}

	/**
	 * Load accessibility properties.
	 */
	protected void loadAccessibilityProperties() {
		AccessibilityUtil.getAccessibleComponent(this, bundleKey, true, "pdvhelpbutton.additionaltooltip",
				new String[0]);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
	 */
	@Override
	protected void paintComponent(Graphics g) {
		Util.useAntiAlias(g);
		int x = (getWidth() - measleWidth) / 2;
		int y = (getHeight() - measleHeight) / 2;
		// A focus ring: the full oval in the foreground colour shows as a 1px rim around the dark
		// disc.
		if (super.hasFocus()) {
			g.setColor(ColourScheme.foregroundColour);
			g.fillOval(x, y, measleWidth, measleHeight);
		}
		g.setColor(ColourScheme.hmrcColourDark);
		// The rings are 1px dark and 2px background; for a 16px button that is 14px and 10px
		// ovals, with the '?' drawn at offset (6,12).
		g.fillOval(x + 1, y + 1, measleWidth - 2, measleHeight - 2);
		g.setColor(ColourScheme.backgroundColour);
		g.fillOval(x + 3, y + 3, measleWidth - 6, measleHeight - 6);
		g.setColor(ColourScheme.hmrcColourDark);
		g.drawString(questionMark, x + 6, y + 12);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(this)) {
			// With no .shorthelp resource the full help system opens instead.
			String shorthelp = Resources.getString(bundleKey + ".shorthelp", msgArgs);
			if (shorthelp == null) {
				PDVHelpSystem.instance().showHelpFor(this, msgArgs);
			} else {
				String oldtooltip = getToolTipText();
				// The text is shown through the tooltip's "postTip" action, then the old tooltip
				// is restored straight away, so hovering later still shows the usual tip.
				setToolTipText("Help\n" + shorthelp);
				Action showAction = getActionMap().get("postTip");
				if (showAction != null) {
					showAction.actionPerformed(new ActionEvent(this, 0, (String) showAction
							.getValue(Action.NAME)));
				}
				setToolTipText(oldtooltip);
			}
		}
	}
}
