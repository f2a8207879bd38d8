package uk.co.privevel.pdv.ui.screens;

import java.awt.event.ActionEvent;

/**
 * Base of the screens hosted by PAYEBaseScreen: keeps the hosting frame and the data the screen
 * was displayed with. Closing does nothing and menu clicks are ignored unless a screen overrides
 * them.
 */
public abstract class AbstractPAYEScreen implements PAYEScreen {

    /**
     * Both fields stay null until the hosting frame sets them.
     */
    protected PAYEBaseScreen parent;

    protected PAYEScreenData dataForScreen;

    public void setDataForScreen(PAYEScreenData data) {
        this.dataForScreen = data;
    }

    public PAYEScreenData getDataForScreen() {
        return dataForScreen;
    }

    public void setParent(PAYEBaseScreen parent) {
        this.parent = parent;
    }

    public PAYEBaseScreen getParent() {
        return parent;
    }

    public void onClose() {
    }

    public void menuClicked(ActionEvent ae) {
    }
}
