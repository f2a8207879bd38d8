/*
 * Strips a JButton of its border and icons, left-aligns its text and gives it the scheme
 * background so it reads like a text link; both constructors run this setup after the superclass
 * constructor.
 */
package uk.co.privevel.pdv.ui.components;

import javax.swing.JButton;
import javax.swing.SwingConstants;

import uk.co.privevel.pdv.ui.ColourScheme;

public class PDVLinkButton extends JButton {


    public PDVLinkButton() {
        super();
        initUI();
    }

    /**
     * The button starts with the given link text.
     */
    public PDVLinkButton(String linkText) {
        super(linkText);
        initUI();
    }

    private void initUI() {
        super.setBorder(null);
        super.setBorderPainted(false);
        super.setIcon(null);
        super.setSelectedIcon(null);
        super.setPressedIcon(null);
        super.setHorizontalAlignment(SwingConstants.LEFT);
        super.setBackground(ColourScheme.backgroundColour);

    }

}
