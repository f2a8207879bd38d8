/*
 * Paints a section divider. The label first draws its text as usual, then draws a horizontal line
 * in the dark scheme colour at mid-height across the inner width, leaving out the block the text
 * takes. That block is the string width plus GAP on each side, plus the icon and its gap when an
 * icon is set. With no text, the line spans the whole inner width.
 */
package uk.co.privevel.pdv.ui.components;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.SwingConstants;

import uk.co.privevel.pdv.ui.ColourScheme;

/**
 * A focusable label that separates sections: its text is placed by the given horizontal alignment
 * (a SwingConstants value, e.g. 0 = CENTER) and a line in the dark scheme colour fills the space
 * beside it.
 */
public class SeparatorLabel extends FocusLabel {

    /**
     * Pixels of clear space kept on each side of the text, so the line does not touch it.
     */
    private static final int GAP = 4;

    public SeparatorLabel(int horizontalAlignment) {
        super();
        setHorizontalAlignment(horizontalAlignment);
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);

        Insets insets = getInsets();
        int left = insets.left;
        int right = getWidth() - insets.right;
        int lineY = getHeight() / 2;

        String text = getText();
        int textWidth = 0;
        if (text != null && text.length() > 0) {
            FontMetrics metrics = g.getFontMetrics(getFont());
            // For example, text 60 pixels wide with no icon gives a block of 60 + 4 * 2 = 68.
            textWidth = metrics.stringWidth(text) + GAP * 2;
            if (getIcon() != null) {
                textWidth += getIcon().getIconWidth() + getIconTextGap();
            }
        }

        int textStart;
        switch (getHorizontalAlignment()) {
        case SwingConstants.LEFT:
        case SwingConstants.LEADING:
            // The block starts GAP before the left inset, so the text itself begins at the inset.
            // textStart > left is then false, so only the line to the right of the text is drawn.
            textStart = left - GAP;
            break;
        case SwingConstants.RIGHT:
        case SwingConstants.TRAILING:
            textStart = right - textWidth + GAP;
            break;
        default:
            // Centre, and any other alignment value. With left 0, right 200 and a block of 68,
            // textStart is (200 - 68) / 2 = 66, so lines run from 0 to 66 and from 134 to 200.
            textStart = left + (right - left - textWidth) / 2;
        }

        g.setColor(ColourScheme.hmrcColourDark);
        if (textWidth == 0) {
            g.drawLine(left, lineY, right, lineY);
        } else {
            // Each side is drawn only if it has room, so text wider than the label leaves no line
            // at all.
            if (textStart > left) {
                g.drawLine(left, lineY, textStart, lineY);
            }
            if (textStart + textWidth < right) {
                g.drawLine(textStart + textWidth, lineY, right, lineY);
            }
        }
    }

}
