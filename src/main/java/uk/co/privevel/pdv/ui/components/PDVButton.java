package uk.co.privevel.pdv.ui.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.ButtonModel;
import javax.swing.JButton;

import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.util.Util;

/**
 * Button drawn in the application colours: a rounded face in the button's background colour
 * (light scheme colour to start with), a dark edge of borderSize pixels, the selected colour while
 * pressed, the disabled colour while disabled, and a dashed line inside the edge while it has the
 * focus.
 */
public class PDVButton extends JButton {

    /**
     * Corner arc diameter in pixels, used only when there is an edge.
     */
    private static final int ARC = 10;
    /**
     * One pixel on, two off.
     */
    private static final BasicStroke FOCUS_STROKE = new BasicStroke(1, BasicStroke.CAP_BUTT,
            BasicStroke.JOIN_MITER, 1, new float[] {1, 2}, 0);

    private int borderSize = 2;

    /** Colour of the panel behind the button, painted in the rounded-off corners. */
    private Color backgroundColour = ColourScheme.backgroundColour;
    private Color foregroundColour = ColourScheme.foregroundColour;
    private Color darkColour = ColourScheme.hmrcColourDark;
    private Color selectedColour = ColourScheme.pdvButtonSelected;
    private Color disabledColour = ColourScheme.pdvButtonDisabled;

    public PDVButton() {
        super();
        initUI();
    }

    public PDVButton(String text) {
        super(text);
        initUI();
    }

    private void initUI() {
        // All default painting is off; paintComponent draws face, edge and focus itself.
        super.setContentAreaFilled(false);
        super.setBorderPainted(false);
        super.setFocusPainted(false);
        // Not opaque, since the rounded face leaves the corners to paintComponent.
        super.setOpaque(false);
        super.setBackground(ColourScheme.hmrcColourLight);
        super.setForeground(foregroundColour);
        setBorderSize(borderSize);
    }

    /**
     * Width in pixels of the dark edge; 0 draws no edge and leaves a plain block of the background
     * colour (used for colour swatches).
     */
    public void setBorderSize(int borderSize) {
        this.borderSize = borderSize;
        // Padding grows with the edge: the default 2 gives 5 pixels above and below and 12 at the
        // sides.
        super.setBorder(BorderFactory.createEmptyBorder(borderSize + 3, borderSize + 10, borderSize + 3,
                borderSize + 10));
        repaint();
    }

    /**
     * Draws the button in another colour scheme (the settings preview).
     */
    public void setColours(Color background, Color foreground, Color dark, Color light, Color selected,
            Color disabled) {
        this.backgroundColour = background;
        this.foregroundColour = foreground;
        this.darkColour = dark;
        this.selectedColour = selected;
        this.disabledColour = disabled;
        super.setBackground(light);
        super.setForeground(foreground);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        Util.useAntiAlias(g2);
        int width = getWidth();
        int height = getHeight();
        // No edge means square corners, so the face fills the whole rectangle.
        int arc = borderSize > 0 ? ARC : 0;

        // Fills the corners the rounded face leaves uncovered.
        if (arc > 0 && backgroundColour != null) {
            g2.setColor(backgroundColour);
            g2.fillRect(0, 0, width, height);
        }

        ButtonModel model = getModel();
        Color face = getBackground();
        if (!isEnabled()) {
            face = disabledColour;
        } else if (model.isArmed() && model.isPressed()) {
            face = selectedColour;
        }
        g2.setColor(face);
        g2.fillRoundRect(0, 0, width, height, arc, arc);

        if (borderSize > 0) {
            g2.setColor(darkColour);
            g2.setStroke(new BasicStroke(borderSize));
            // The stroke is centred on the outline, so it is set in by half its width: borderSize
            // 2 draws from 1 to width - 1.
            int half = borderSize / 2;
            g2.drawRoundRect(half, half, width - borderSize, height - borderSize, arc, arc);
        }

        if (hasFocus()) {
            g2.setColor(foregroundColour);
            g2.setStroke(FOCUS_STROKE);
            int inset = borderSize + 2;
            // Dashed rectangle two pixels inside the edge. The minus one is because drawRect
            // covers one pixel more than its size.
            g2.drawRect(inset, inset, width - inset * 2 - 1, height - inset * 2 - 1);
        }
        g2.dispose();

        // Text and icon drawn last, over the face. With content filling off this paints no
        // background.
        super.paintComponent(g);
    }

}
