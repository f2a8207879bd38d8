package uk.co.privevel.pdv.ui.components;

import edu.stanford.ejalbert.BrowserLauncher;
import edu.stanford.ejalbert.exception.BrowserLaunchingInitializingException;
import edu.stanford.ejalbert.exception.UnsupportedOperatingSystemException;

import java.awt.Component;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.PDVHelpSystem;

/**
 * Listen for hyperlink events, and act by showing the help system or launching the browser.
 */
public class PDVHyperlinkListener implements HyperlinkListener {
    private static Logger logger = Logger.getLogger(PDVHyperlinkListener.class);

    /**
     * Created lazily on the first link that needs the browser and then shared by every listener
     * instance; a failed construction leaves it null so the next click tries again.
     */
    private static BrowserLauncher launcher = null;
    private PAYEDesktopViewer.Screen screen;
    private Component component;
    private boolean useHelpSystem = false;

    public PDVHyperlinkListener(PAYEDesktopViewer.Screen screen, Component component) {
        this(screen, component, false);
    }


    /**
     * @param useHelpSystem whether to use the built-in help system (if <code>true</code> file and jar
     * URLs are shown in the help system rather than the browser)
     * @see uk.co.privevel.pdv.ui.PDVHelpSystem
     */
    public PDVHyperlinkListener(PAYEDesktopViewer.Screen screen, Component component,
                                boolean useHelpSystem) {
        this.screen = screen;
        this.component = component;
        this.useHelpSystem = useHelpSystem;
    }

    /**
     * Only ACTIVATED events act; ENTERED and EXITED hover events are ignored.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED)) {
            URL link = e.getURL();
            if (link == null) {
                // if no link supplied, try creating file URL anyway (for links like #bookmark)
                try {
                    // Links with no resolvable URL, such as "#bookmark", are retried as a file URL
                    // built from the raw description; if that is malformed the click is dropped
                    // silently.
                    link = new URL("file://" + e.getDescription());
                } catch (MalformedURLException ignored) {
                }
            }
            if (link == null) {
                // hmm, who knows what they tried to link to?
                return;
            }

            String protocol = link.getProtocol();

            // the help system handles only file and jar links
            if (useHelpSystem && protocol != null
                    && (protocol.equals("file") || protocol.equals("jar"))) {
                PDVHelpSystem.instance().showHelpFor(link);
            } else {
                // link cannot be followed internally
                try {
                    if (launcher == null) {
                        launcher = new BrowserLauncher();
                    }
                    launcher.openURLinBrowser(link.toString());
                } catch (BrowserLaunchingInitializingException e1) {
                    logger.error("Error launching browser", e1);
                    Messages.showErrorMessage(ErrorCode.LAUNCHING_BROWSER, screen, component, "hyperlink.launchbrowsererror", Messages.errorAgainContactDetails());
                } catch (UnsupportedOperatingSystemException e1) {
                    logger.error("OS not supported for browser launching", e1);
                    Messages.showErrorMessage(ErrorCode.BROWSER_UNSUPPORTED_OS, screen, component, "hyperlink.browserunsupportedoserror", Messages.errorAgainContactDetails());
                }


            }
        }
    }
}
