package edu.stanford.ejalbert.launching.macos;

import edu.stanford.ejalbert.exception.BrowserLaunchingExecutionException;
import edu.stanford.ejalbert.exception.BrowserLaunchingInitializingException;
import edu.stanford.ejalbert.exception.UnsupportedOperatingSystemException;

import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Browser launching for Mac OS X through java.awt.Desktop.
 *
 */
public class MacOsXBrowserLaunching extends MacOsBrowserLaunching {

    /**
     * Both fields are null until initialize() succeeds, and openUrl depends on them being set.
     */
    private Object desktopObject;
    private Method openURL;

    public void initialize() throws BrowserLaunchingInitializingException {
        try {
            Class desktopClass = Class.forName("java.awt.Desktop");
            // getDesktop is static, so it is invoked with a null target and no arguments.
            desktopObject = desktopClass.getMethod("getDesktop", (Class[]) null).invoke(null, (Object[]) null);
            openURL = desktopClass.getDeclaredMethod("browse", new Class[]{URI.class});
        } catch (Exception ex) {
            throw new BrowserLaunchingInitializingException(ex);
        }


    }

    public void openUrl(String url)
            throws UnsupportedOperatingSystemException, BrowserLaunchingExecutionException,
            BrowserLaunchingInitializingException {
        try {
            // A malformed url makes the URI constructor throw, and that is reported as
            // BrowserLaunchingExecutionException like any failure from browse.
            openURL.invoke(desktopObject, new Object[]{new URI(url)});
        } catch (Exception e) {
            throw new BrowserLaunchingExecutionException(e);
        }
    }

    /**
     * Returns a list of supported browsers, though, as far as I can tell,
     * list only contains an entry for "Default".
     *
     * @return a java.util.List of String objects, containing only "Default".
     */
    public java.util.List getBrowserList() {
        // The list always holds exactly one entry.
        java.util.List browserList = new ArrayList(1);

        browserList.add("Default");

        return browserList;
    }

}
