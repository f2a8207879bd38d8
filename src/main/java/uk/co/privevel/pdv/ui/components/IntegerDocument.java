package uk.co.privevel.pdv.ui.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that accepts only the digits 0-9; an insertion holding anything else is dropped whole.
 * The field may still be left empty.
 */
public class IntegerDocument extends PlainDocument {

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        // Only the inserted text is checked. A pasted "12a" is dropped entirely; leading zeros and
        // any length pass.
        if (str == null || !str.matches("[0-9]*")) {
            return;
        }
        super.insertString(offset, str, attr);
    }

}
