/*
 * Draws the dashed rectangle inside the given bounds on a private copy of the graphics context,
 * and reserves one pixel on each side for it.
 */
package uk.co.privevel.pdv.ui.components;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.border.Border;

import uk.co.privevel.pdv.ui.ColourScheme;

/**
 * A one-pixel dashed rectangle in the foreground colour, used to show keyboard focus.
 */
public class DashBorder implements Border {

    /**
     * Two pixels drawn, two skipped.
     */
    private static final BasicStroke DASH = new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1,
            new float[] {2, 2}, 0);

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Using a copy keeps this stroke and colour off the caller's graphics.
        Graphics2D g2 = (Graphics2D) g.create();
        g2.setColor(ColourScheme.foregroundColour);
        g2.setStroke(DASH);
        // Drawing at width minus one keeps the right edge inside: width 50 from x 0 ends at x 49.
        g2.drawRect(x, y, width - 1, height - 1);
        g2.dispose();
    }

    public Insets getBorderInsets(Component c) {
        return new Insets(1, 1, 1, 1);
    }

    public boolean isBorderOpaque() {
        // The gaps between dashes let what is behind show through.
        return false;
    }

}
