package uk.co.privevel.pdv.ui.components;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * Document that accepts only the characters of a host name or IP address: letters, digits, '.'
 * and '-'. An insertion holding anything else is dropped whole.
 */
public class HostnameDocument extends PlainDocument {

    @Override
    public void insertString(int offset, String str, AttributeSet attr) throws BadLocationException {
        // Only the inserted text is checked, not the result. An empty insertion passes, and a
        // paste with one bad character is refused whole.
        if (str == null || !str.matches("[A-Za-z0-9.\\-]*")) {
            return;
        }
        super.insertString(offset, str, attr);
    }

}
