package example;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Creates a JLabel which updates itself to reflect the item selected in the JList
 */
public class LabeledList extends JPanel {
    private JList list;
    private JLabel label;

    /**
     * Construct a new LabeledList.
     */
    public LabeledList(String[] initialContents) {
        super();

        // Create a border layout
        setLayout(new BorderLayout());

        // Add a list showing the initial contents
        list = new JList(initialContents);
        // The list fills the centre and the label sits below it, so a resize gives extra space to
        // the list.
        add(list, BorderLayout.CENTER);

        // Add a label
        label = new JLabel("Selected: ");
        add(label, BorderLayout.SOUTH);

        // Ask the list to tell us if a selection is made
        list.addListSelectionListener(new ListSelectionListener() {
            // Fires for every selection change, including while the selection is still adjusting;
            // with nothing selected the label reads "Selected: null".
            public void valueChanged(ListSelectionEvent lse) {
                // Put the selected value in the label as text
                label.setText("Selected: " + list.getSelectedValue());
            }
        });
    }
}
