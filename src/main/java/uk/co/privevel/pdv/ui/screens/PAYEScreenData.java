/*
 * Carries values passed to a screen when it is displayed: the sending screen, a refresh flag that
 * makes the base frame redisplay an already-current screen, and a string-keyed table of values.
 */
package uk.co.privevel.pdv.ui.screens;

import java.util.Hashtable;

import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;

public class PAYEScreenData {

    private Screen sourceScreen;

    private boolean refresh;

    public boolean isRefresh() {
        return refresh;
    }

    public void setRefresh(boolean refresh) {
        this.refresh = refresh;
    }

    private Hashtable<String, Object> dataTable;

    public PAYEScreenData(Screen sourceScreen) {
        this.sourceScreen = sourceScreen;

        dataTable = new Hashtable<String, Object>();
    }

    /**
     * Hashtable rejects nulls, so a null key or null value makes this throw NullPointerException;
     * a repeated key replaces the earlier value.
     */
    public void addData(String key, Object value) {
        dataTable.put(key, value);
    }

    public Object getData(String key) {
        return dataTable.get(key);
    }

    public Screen getSourceScreen() {
        return sourceScreen;
    }

    public String[] getDataKeys() {
        String[] dataKeys = new String[dataTable.size()];
        dataTable.keySet().toArray(dataKeys);
        return dataKeys;
    }

}
