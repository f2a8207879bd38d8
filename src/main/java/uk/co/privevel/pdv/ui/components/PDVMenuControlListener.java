package uk.co.privevel.pdv.ui.components;

import java.awt.event.ActionEvent;

/**
 * Listens to the event when a particular menu item is clicked.
 */
public interface PDVMenuControlListener {

    /**
     * This interface will be called when a menu button is clicked
     */
    public void menuClicked(ActionEvent event);

}
