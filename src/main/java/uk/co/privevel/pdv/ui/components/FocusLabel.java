package uk.co.privevel.pdv.ui.components;

import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JLabel;

/**
 * A label that can take keyboard focus (so screen readers reach it) and shows a dashed rectangle
 * while it has it.
 */
public class FocusLabel extends JLabel {

    /**
     * One border shared by every label, since DashBorder keeps no per-component state.
     */
    private static final DashBorder focusBorder = new DashBorder();

    public FocusLabel() {
        super();
        setFocus();
    }

    public FocusLabel(String text) {
        super(text);
        setFocus();
    }

    private void setFocus() {
        super.setFocusable(true);
        // Repaint on both gain and loss, so the dashed rectangle appears and disappears.
        super.addFocusListener(new FocusListener() {

            public void focusGained(FocusEvent e) {
                repaint();
            }

            public void focusLost(FocusEvent e) {
                repaint();
            }
        });
    }

    @Override
    public void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Drawn after the text so the dashes lie on top, around the label's full bounds.
        if (super.hasFocus()) {
            focusBorder.paintBorder(this, g, 0, 0, getWidth(), getHeight());
        }
    }

}
