/*
 * Makes a label focusable and, while it has focus, draws a small filled triangle at its left edge
 * with the text shifted right. Focus changes only trigger a repaint; each paint checks hasFocus
 * and swaps between the original border and a left inset.
 */
package uk.co.privevel.pdv.ui.components;

import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.border.Border;

import uk.co.privevel.util.Util;

public class PDVLabel extends JLabel {

    private Border defaultBorder;
    /**
     * The 13-pixel left inset clears the 10-pixel-wide triangle plus a small gap.
     */
    private static final Border insetsBorder = BorderFactory.createEmptyBorder(0, 13, 0, 0);

    public PDVLabel() {
        super();
        // Keeps the starting border so that paintComponent can restore it when focus is lost.
        defaultBorder = getBorder();
        this.setFocus();
    }

    public PDVLabel(String text) {
        super(text);
        defaultBorder = getBorder();
        this.setFocus();
    }

    private void setFocus() {
        super.setFocusable(true);
        super.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
            }

            public void focusLost(FocusEvent e) {
            }

        });

    }

    @Override
    public void processFocusEvent(FocusEvent fe) {
        this.repaint();
    }

    @Override
    public void paintComponent(Graphics g) {

        Util.useAntiAlias(g);
        g.setFont(getFont());


        if (super.hasFocus()) {
            super.setBorder(insetsBorder);
            int triangleBase = 10;
            int triangleHeight = 10;
            // Centres the triangle vertically: with a height of 30, firstPointY is 10 and the
            // points are (0,10), (0,20) and (10,15).
            int firstPointY = (this.getHeight() - triangleBase) / 2;
            Polygon triangle = new Polygon();
            triangle.addPoint(0, firstPointY);
            triangle.addPoint(0, firstPointY + triangleBase);
            triangle.addPoint(triangleHeight, firstPointY + triangleBase / 2);
            g.fillPolygon(triangle);
        } else {
            super.setBorder(defaultBorder);
        }

        super.paintComponent(g);

    }

}
