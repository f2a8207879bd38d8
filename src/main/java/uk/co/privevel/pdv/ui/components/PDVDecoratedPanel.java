/*
 * Builds a content panel topped by a drawn header strip whose shape depends on the panel type
 * given at construction (normal, menu, sub, parent or overview). The constructor creates exactly
 * one of four inner header panels. setTitle later places a DecoratedLabel title in column 0 of
 * that panel and docks the panel to the north. setGeneralHelpButton puts a help button in column 1
 * of the same panel. The inner classes read the outer panel's type, colours and blankLine at paint
 * time, so changing these changes how every part draws. One GridBagConstraints object is reused
 * across these calls.
 */
package uk.co.privevel.pdv.ui.components;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Polygon;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.util.Util;

/**
 * The Class PDVDecoratedPanel.
 */
public class PDVDecoratedPanel extends JPanel {
	/**
	 * Only the header panel for the current panelType is ever created; the other three stay null.
	 */
	protected HeaderPanel headerPanel;
	protected MenuHeaderPanel menuHeaderPanel;
	protected SubHeaderPanel subHeaderPanel;
	protected OverviewHeaderPanel overviewHeaderPanel;
	protected PDVHelpButton helpButton;

	protected DecoratedLabel decoratedHeader;
	protected JLabel blankLine;

	/**
	 * Filled by setTitle from the label after the accessibility helper has run, so it holds the
	 * label's resulting text, not the raw argument.
	 */
	protected String cachedTitleText;
	protected String cachedShortDescription;
	/**
	 * Shared and mutated by setTitle and setGeneralHelpButton; fields one call sets and the other
	 * does not reset (insets, ipadx, ipady) carry over to later additions.
	 */
	protected GridBagConstraints gridConstraints;

	protected int panelType = NORMAL_PANEL;
	protected boolean blankLineBeforeTitle = true;

	public static final int NORMAL_PANEL = 1;
	public static final int MENU_PANEL = 2;
	public static final int SUB_PANEL = 3;
	public static final int PARENT_PANEL = 4;
	public static final int OVERVIEW_PANEL = 5;

	/**
	 * Read by the inner header panels and DecoratedLabel on every paint; setColourScheme replaces
	 * them.
	 */
	private Color foregroundColor = ColourScheme.foregroundColour;
	private Color backgroundColor = ColourScheme.backgroundColour;
	private Color darkColor = ColourScheme.hmrcColourDark;
	private Color lightColor = ColourScheme.hmrcColourLight;

	/**
	 * Instantiates a new pDV decoarted panel.
	 */
	public PDVDecoratedPanel() {
		// A no-argument panel is a NORMAL_PANEL.
		this(NORMAL_PANEL);
	}

	/**
	 * Instantiates a new pDV decorated panel.
	 */
	public PDVDecoratedPanel(int panelType) {
		super();
		gridConstraints = new GridBagConstraints();
		this.panelType = panelType;
		// "fill" lets the docked header stretch across the panel and content fill the rest.
		MigLayout migLayout = new MigLayout("fill");
		super.setLayout(migLayout);
		super.setBackground(backgroundColor);
		if (panelType == MENU_PANEL) {
			menuHeaderPanel = new MenuHeaderPanel();
			menuHeaderPanel.setLayout(new GridBagLayout());
			menuHeaderPanel.setBackground(backgroundColor);
		}
		else if (panelType == OVERVIEW_PANEL) {
			overviewHeaderPanel = new OverviewHeaderPanel();
			overviewHeaderPanel.setLayout(new GridBagLayout());
			overviewHeaderPanel.setBackground(backgroundColor);
		}
		else if (panelType == SUB_PANEL) {
			subHeaderPanel = new SubHeaderPanel();
			subHeaderPanel.setLayout(new GridBagLayout());
			subHeaderPanel.setBackground(backgroundColor);
		}
		else {
			headerPanel = new HeaderPanel();
			headerPanel.setLayout(new GridBagLayout());
			headerPanel.setBackground(backgroundColor);

			// A hidden placeholder is installed so these types start with a non-null helpButton
			// that a later setGeneralHelpButton call removes before adding the real one.
			PDVHelpButton placeHolderButton = new PDVHelpButton();
			placeHolderButton.setVisible(false);
			setGeneralHelpButton(placeHolderButton);
		}
	}

	/**
	 * Stores the four colours and repaints; later paints of this panel and its inner classes use
	 * the new values.
	 */
	public void setColourScheme(Color foreground, Color background, Color dark, Color light) {
		this.foregroundColor = foreground;
		this.backgroundColor = background;
		this.darkColor = dark;
		this.lightColor = light;

		super.setBackground(backgroundColor);
		if (menuHeaderPanel != null) {
			menuHeaderPanel.setBackground(backgroundColor);
		}
		if (subHeaderPanel != null) {
			subHeaderPanel.setBackground(backgroundColor);
		}
		if (headerPanel != null) {
			headerPanel.setBackground(backgroundColor);
		}
		repaint();

	}

	/**
	 * Sets the title.
	 * 
	 * @param title
	 *            the new title
	 */
	public void setTitle(String title, String... args) {
		// On a second call only the label content is refreshed; the header is already placed and
		// stays where it is.
		if (decoratedHeader != null) {
			AccessibilityUtil.getAccessibleComponent(decoratedHeader, title, args);
		} else {
			decoratedHeader = new DecoratedLabel();
			AccessibilityUtil.getAccessibleComponent(decoratedHeader, title, args);

			// gridx 0, gridy 0 puts the title in the left column of the header row; the help
			// button uses gridx 1 on the same row.
			gridConstraints.weightx = 1.0;
			gridConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridConstraints.gridx = 0;
			gridConstraints.gridy = 0;
			gridConstraints.anchor = GridBagConstraints.WEST;
			if (panelType == MENU_PANEL) {
				decoratedHeader.setFocusable(false);
				// Menu and overview titles are not focusable and are indented 15 pixels.
				gridConstraints.insets = new Insets(0, 15, 0, 0);
				menuHeaderPanel.add(decoratedHeader, gridConstraints);
				add(menuHeaderPanel, "north, growx");
			}
			else if (panelType == OVERVIEW_PANEL) {
				decoratedHeader.setFocusable(false);
				gridConstraints.insets = new Insets(3, 15, 3, 0);
				overviewHeaderPanel.add(decoratedHeader, gridConstraints);
				add(overviewHeaderPanel, "north, grow");
			}
			else if (panelType == SUB_PANEL) {
				subHeaderPanel.add(decoratedHeader, gridConstraints);
				add(subHeaderPanel, "north, growx");
			}
			else {
				// A parent panel with a non-blank title gets a one-space label in row 0, pushing
				// the title to row 1; paint code then uses that label's height as the curved
				// header's height.
				if (panelType == PARENT_PANEL && blankLineBeforeTitle && !decoratedHeader.getText().trim().equals("")) {
					blankLine = new JLabel(" ");
					headerPanel.add(blankLine, gridConstraints);
					gridConstraints.gridy = 1;
				}

				headerPanel.add(decoratedHeader, gridConstraints);
				add(headerPanel, "north, growx");
			}
		}
		cachedTitleText = decoratedHeader.getText();
		cachedShortDescription = decoratedHeader.getAccessibleContext().getAccessibleName();
	}

	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	public String getTitle() {
		return cachedTitleText;
	}

	/**
	 * Checks if is blank line before title.
	 * 
	 * @return true, if is blank line before title
	 */
	public boolean isBlankLineBeforeTitle() {
		return blankLineBeforeTitle;
	}

	/**
	 * Sets the blank line before title.
	 * 
	 * @param blankLineBeforeTitle
	 *            the new blank line before title
	 */
	public void setBlankLineBeforeTitle(boolean blankLineBeforeTitle) {
		// Does nothing unless this is a PARENT_PANEL and the flag actually changes; before
		// setTitle it only records the flag for setTitle to honour.
		if (panelType == PARENT_PANEL && this.blankLineBeforeTitle != blankLineBeforeTitle) {
			this.blankLineBeforeTitle = blankLineBeforeTitle;

			if (decoratedHeader != null) {
				// Fresh constraints rebuild the column 0 layout from scratch, independent of the
				// shared gridConstraints.
				GridBagConstraints constraints = new GridBagConstraints();
				constraints.weightx = 1.0;
				constraints.fill = GridBagConstraints.HORIZONTAL;
				constraints.gridx = 0;
				constraints.gridy = 0;
				constraints.anchor = GridBagConstraints.WEST;
				// Turning on removes the title, inserts a blank row 0 and re-adds the title in row
				// 1; turning off reverses this and clears blankLine so paint falls back to the
				// title height.
				if (blankLineBeforeTitle) {
					headerPanel.remove(decoratedHeader);
					blankLine = new JLabel(" ");
					headerPanel.add(blankLine, constraints);
					constraints.gridy = 1;
					headerPanel.add(decoratedHeader, constraints);
				} else {
					headerPanel.remove(blankLine);
					headerPanel.remove(decoratedHeader);
					blankLine = null;
					headerPanel.add(decoratedHeader, constraints);
				}
				// Re-runs layout so the row change takes effect.
				validate();
			}
		}
	}

	/**
	 * Sets the general help button.
	 * 
	 * @param helpButton
	 *            the new general help button
	 */
	public void setGeneralHelpButton(PDVHelpButton helpButton) {
		// Null removes the current button from whichever header panel this panel type uses.
		if (helpButton == null) {
			if (this.helpButton != null) {
				activeHeaderPanel().remove(this.helpButton);
				this.helpButton = null;
			}
			return;
		}

		// Any previous button is removed first, so the header holds at most one help button.
		if (this.helpButton != null) {
			activeHeaderPanel().remove(this.helpButton);
			this.helpButton = null;
		}
		this.helpButton = helpButton;

		// Column 1, anchored east and not stretched, keeps the button at the right of the title;
		// ipadx and ipady add 16 and 5 pixels to its size.
		gridConstraints.fill = GridBagConstraints.NONE;
		gridConstraints.gridx = 1;
		gridConstraints.gridy = 0;
		gridConstraints.anchor = GridBagConstraints.EAST;
		gridConstraints.ipadx = 16;
		gridConstraints.ipady = 5;
		if (panelType == MENU_PANEL) {
			// Index -1 appends the button after existing children.
			menuHeaderPanel.add(helpButton, gridConstraints, -1);
		} else if (panelType == OVERVIEW_PANEL) {
			overviewHeaderPanel.add(helpButton, gridConstraints, -1);
		} else if (panelType == SUB_PANEL) {
			subHeaderPanel.add(helpButton, gridConstraints, -1);
		} else {
			headerPanel.add(helpButton, gridConstraints, -1);
		}
	}

	/**
	 * Returns the same header panel the constructor created for this panelType.
	 */
	private JPanel activeHeaderPanel() {
		if (panelType == MENU_PANEL) {
			return menuHeaderPanel;
		} else if (panelType == OVERVIEW_PANEL) {
			return overviewHeaderPanel;
		} else if (panelType == SUB_PANEL) {
			return subHeaderPanel;
		}
		return headerPanel;
	}

	/**
	 * Set the base font for the Decoration label (which will be re-derived as
	 * per the style type of the panel - e.g. menu panels add 4pts to the base
	 * font size etc.)
	 */
	public void setDecoratedHeaderBaseFont(Font font) {
		// Sets the base font, then DecoratedLabel.setFont() derives the bold, enlarged style from
		// it: a 12pt base on a sub panel becomes 13pt bold.
		decoratedHeader.setFont(font);
		decoratedHeader.setFont();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see javax.swing.JComponent#paintChildren(java.awt.Graphics)
	 */
	@Override
	protected void paintChildren(Graphics g) {
		super.paintChildren(g);
		// The right-edge line starts below the header: under the blank line for parent panels that
		// have one, otherwise under the title. With a 30-pixel title it runs from y 30 to the
		// bottom at x width-2.
		int adjust = 0;
		if (blankLine != null) {
			adjust = blankLine.getHeight();
		} else if (decoratedHeader != null) {
			adjust = decoratedHeader.getHeight();
		}

		g.setColor(darkColor);
		g.fillRect(getWidth() - 2, 0 + adjust, getWidth(), getHeight());
		// Overview panels also get a 2-pixel line along the bottom edge.
		if (panelType == OVERVIEW_PANEL) {
			g.fillRect(0, getHeight() - 2, getWidth(), 2);
		}
	}

	public void setInitialFocus() {
		// Requires setTitle to have run first, because decoratedHeader is created there.
		decoratedHeader.requestFocus();
	}

	class DecoratedLabel extends JLabel {
		/**
		 * Used while focused: no top or bottom padding, 13-pixel left gap so the text clears the
		 * 10-pixel triangle.
		 */
		private Border insetsBorder = BorderFactory.createEmptyBorder(0, 13, 0, 0);
		/**
		 * Captured during field initialisation, before the constructor sets its padded border, so
		 * an unfocused paint restores the label's initial border rather than the padded one.
		 */
		private Border defaultBorder = getBorder();

		public DecoratedLabel() {
			super();
			setFont();
			setFocus();
			setBorder(BorderFactory.createEmptyBorder(2, 13, 2, 0));
		}

		public DecoratedLabel(String text) {
			super(text);
			setFont();
			setFocus();
			setBorder(BorderFactory.createEmptyBorder(2, 13, 2, 0));
		}

		private void setFocus() {
			setFocusable(true);
			addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}

				public void focusLost(FocusEvent e) {
				}

			});
		}

		@Override
		public boolean isFocusable() {
			// A blank or whitespace-only title is skipped in focus traversal.
			if (getText().trim().equals("")) {
				return false;
			} else {
				return super.isFocusable();
			}
		}

		@Override
		public void processFocusEvent(FocusEvent fe) {
			// Only repaints, so paintComponent can redraw the triangle and border for the new
			// focus state.
			repaint();
		}

		private void setFont() {
			Font currentFont = super.getFont();
			// Bold in every case; the size step depends on panelType: menu and overview +4, sub
			// and parent +1, normal +3. A 12pt font becomes 16pt on a menu panel.
			if (panelType == MENU_PANEL || panelType == OVERVIEW_PANEL) {
				setFont(currentFont.deriveFont(Font.BOLD, currentFont.getSize() + 4));
			} else if (panelType == SUB_PANEL || panelType == PARENT_PANEL) {
				setFont(currentFont.deriveFont(Font.BOLD, currentFont.getSize() + 1));
			} else {
				setFont(currentFont.deriveFont(Font.BOLD, currentFont.getSize() + 3));
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.JLabel#paintComponent(java.awt.Graphics)
		 */
		@Override
		public void paintComponent(Graphics g) {
			int triangleBase = 10;
			int triangleHeight = 10;
			Util.useAntiAlias(g);
			// Centres the triangle vertically: in a 30-pixel label it spans y 10 to 20 with its
			// tip at (10, 15).
			int firstPointY = (getHeight() - triangleBase) / 2;
			// Menu and overview headers paint white text with a black triangle on their dark fill;
			// other types use the dark colour for both.
			if (panelType == MENU_PANEL || panelType == OVERVIEW_PANEL) {
				setForeground(Color.white);
				g.setColor(Color.black);
			} else {
				setForeground(darkColor);
				g.setColor(darkColor);
			}

			if (super.hasFocus()) {
				setBorder(insetsBorder);

				Polygon triangle = new Polygon();
				triangle.addPoint(0, firstPointY);
				triangle.addPoint(0, firstPointY + triangleBase);
				triangle.addPoint(triangleHeight, firstPointY + (triangleBase / 2));
				g.fillPolygon(triangle);
			} else {
				setBorder(defaultBorder);
			}

			// Text is painted after the triangle, using whichever border was just set.
			super.paintComponent(g);
		}
	}

	class HeaderPanel extends JPanel {
		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.JComponent#paintChildren(java.awt.Graphics)
		 */
		@Override
		protected void paintChildren(Graphics g) {
			Util.useAntiAlias(g);
			// Height of the curved header band: the blank line when present, otherwise the whole
			// header panel.
			int height = (blankLine == null) ? getHeight() : blankLine.getHeight();

			// Parent panels get no light fill, so the band shows the panel background; others are
			// filled light up to 12 pixels short of the right edge.
			if (panelType != PARENT_PANEL) {
				g.setColor(lightColor);
				g.fillRect(0, 0, getWidth() - 12, height);
			}
			g.setColor(darkColor);
			g.fillRect(0, 0, getWidth() - 11, 2);
			// Dark quarter arc, 24 wide and twice the band height, forms the rounded top-right
			// corner.
			g.fillArc(getWidth() - 24, 0, 24, height * 2, 0, 90);
			if (blankLine != null) {
				// With a blank line, the right-edge strip continues down from the band.
				g.fillRect(getWidth() - 2, 0 + height, getWidth(), getHeight());
			}

			if (panelType == PARENT_PANEL) {
				g.setColor(backgroundColor);
			} else {
				g.setColor(lightColor);
			}
			// A second arc shifted 2 pixels left and down in the fill colour hollows the first,
			// leaving a 2-pixel dark curved outline.
			g.fillArc(getWidth() - 26, 2, 24, height * 2, 0, 90);
			g.setColor(darkColor);

			super.paintChildren(g);
		}
	}

	class MenuHeaderPanel extends JPanel {

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.JComponent#paintChildren(java.awt.Graphics)
		 */
		@Override
		protected void paintChildren(Graphics g) {
			Util.useAntiAlias(g);
			g.setColor(darkColor);
			// Fills the whole menu header dark and rounds the top-right corner with a
			// 32-pixel-radius quarter arc; from y 32 down it is filled to the full width, so only
			// the top corner is curved.
			g.fillRect(0, 0, getWidth() - 12, getHeight());
			g.fillRect(0, 0, getWidth() - 11, 2);
			g.fillArc(getWidth() - 24, 0, 24, 64, 0, 90);
			g.fillRect(0, 32, getWidth(), getHeight());
			super.paintChildren(g);
		}
	}

	class OverviewHeaderPanel extends JPanel {

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.JComponent#paintChildren(java.awt.Graphics)
		 */
		@Override
		protected void paintChildren(Graphics g) {
			Util.useAntiAlias(g);
			g.setColor(darkColor);
			// Same as the menu header, but with a 54-tall arc, so the corner's vertical radius is
			// 27 while the full-width fill still starts at y 32.
			g.fillRect(0, 0, getWidth() - 12, getHeight());
			g.fillRect(0, 0, getWidth() - 11, 2);
			g.fillArc(getWidth() - 24, 0, 24, 54, 0, 90);
			g.fillRect(0, 32, getWidth(), getHeight());
			super.paintChildren(g);
		}
	}

	class SubHeaderPanel extends JPanel {
		public SubHeaderPanel() {
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see javax.swing.JComponent#paintChildren(java.awt.Graphics)
		 */
		@Override
		protected void paintChildren(Graphics g) {
			Util.useAntiAlias(g);
			g.setColor(darkColor);
			// Sub headers have only a 2-pixel dark right edge and a 1-pixel light grey rule at the
			// top, starting 5 pixels in and ending 15 pixels before the right edge.
			g.fillRect(getWidth() - 2, 0, getWidth(), getHeight());
			g.setColor(Color.lightGray);
			g.fillRect(5, 0, getWidth() - 20, 1);

			super.paintChildren(g);
		}
	}
}
