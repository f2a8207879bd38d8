/*
 * Contract for each screen the base frame hosts: it supplies its panel, an id for the title and
 * menu options to disable, and accepts data, its parent frame, focus requests and a close notice
 * before being replaced.
 */
package uk.co.privevel.pdv.ui.screens;

import java.util.List;

import javax.swing.JPanel;

import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.ui.components.PDVMenuControlListener;

public interface PAYEScreen extends PDVMenuControlListener {
    public String uniqueScreenId();

    public List<Screen> disableMenuOptions();

    public JPanel renderPanel();

    public JPanel messagePanel();

    public void setDataForScreen(PAYEScreenData data);

    public PAYEScreenData getDataForScreen();

    public void setParent(PAYEBaseScreen parent);

    public PAYEBaseScreen getParent();

    public void setInitialFocus();

    public void onClose();
}
