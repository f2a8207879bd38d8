package uk.co.privevel.pdv.ui.components;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import javax.swing.JTextField;

/**
 * Text field for a date typed as dd/MM/yyyy. isValidDate checks the text and shows or hides the
 * error label given with setErrorLabel.
 */
public class DateField extends JTextField {

    public static final String DATE_FORMAT = "dd/MM/yyyy";

    /** When true an empty field is not a valid date; otherwise empty means no date. */
    private boolean mandatory;

    private FocusLabel errorLabel;

    public DateField(boolean mandatory) {
        // Ten columns, room for dd/MM/yyyy.
        super(10);
        this.mandatory = mandatory;
    }

    public void setErrorLabel(FocusLabel errorLabel) {
        this.errorLabel = errorLabel;
    }

    /**
     * True for an empty optional field or a real date in the form dd/MM/yyyy (31/02/2010 is
     * refused). The error label, if any, is shown when false and hidden when true.
     */
    public boolean isValidDate() {
        String text = getText().trim();
        boolean valid;
        if (text.length() == 0) {
            valid = !mandatory;
        } else if (!text.matches("\\d{1,2}/\\d{1,2}/\\d{4}")) {
            valid = false;
        } else {
            // A new format on each call, since SimpleDateFormat holds parse state and is not
            // thread-safe.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            // Otherwise day and month roll over, so an impossible day becomes a date in the next
            // month.
            format.setLenient(false);
            try {
                format.parse(text);
                valid = true;
            } catch (ParseException e) {
                valid = false;
            }
        }
        // Only a change of validity touches the label, so repeated checks cause no relayout.
        if (errorLabel != null && errorLabel.isVisible() == valid) {
            errorLabel.setVisible(!valid);
            if (errorLabel.getParent() != null) {
                // Showing or hiding the label changes the space it takes, so the parent is laid
                // out again.
                errorLabel.getParent().revalidate();
                errorLabel.getParent().repaint();
            }
        }
        return valid;
    }

    /**
     * Moves the focus to the error label, so the error is read out.
     */
    public void requestFocusOnErrorLabel() {
        if (errorLabel != null) {
            errorLabel.requestFocusInWindow();
        }
    }

}
