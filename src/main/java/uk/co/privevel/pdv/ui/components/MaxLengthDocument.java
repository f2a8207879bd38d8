package uk.co.privevel.pdv.ui.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that holds at most a given number of characters; an insertion that would go past the
 * limit is dropped whole.
 */
public class MaxLengthDocument extends PlainDocument {

    private int maxLength;

    public MaxLengthDocument(int maxLength) {
        this.maxLength = maxLength;
    }

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        // Checks the length after insertion: with a limit of 5 and 3 characters held, a
        // 3-character paste is refused, not cut to 2.
        if (str == null || getLength() + str.length() > maxLength) {
            return;
        }
        super.insertString(offset, str, attr);
    }

}
