package uk.co.privevel.pdv.ui.components;

import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.event.HyperlinkEvent;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.PAYEDesktopViewer;

/**
 * A label whose text may hold an HTML link (&lt;a href="..."&gt;). After the text is set,
 * setRenderText shows it as HTML; a click on the label, or Enter or Space while it has the focus,
 * follows the link as PDVHyperlinkListener does for editor panes.
 */
public class EmbeddedLinkLabel extends FocusLabel {

    private static Logger logger = Logger.getLogger(EmbeddedLinkLabel.class);

    /**
     * The first href value, in single or double quotes. The captured value ends at the first quote
     * of either kind.
     */
    private static final Pattern HREF = Pattern.compile("href\\s*=\\s*[\"']([^\"']*)[\"']",
            Pattern.CASE_INSENSITIVE);

    private URL link;

    public EmbeddedLinkLabel() {
        super();
        // Any mouse button and any click count follow the link.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                followLink();
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Keys only arrive while the label has focus, which FocusLabel allows.
                if (e.getKeyCode() == KeyEvent.VK_ENTER || e.getKeyCode() == KeyEvent.VK_SPACE) {
                    followLink();
                }
            }
        });
    }

    /**
     * Renders the current text as HTML and takes the first link in it as the one to follow. A
     * text with no link is shown as it is and the label does nothing when clicked.
     */
    public void setRenderText() {
        String text = getText();
        // With null text nothing changes: the old link and cursor stay.
        if (text == null) {
            return;
        }
        // Cleared first, so new text without a valid link never keeps the previous one.
        link = null;
        Matcher matcher = HREF.matcher(text);
        if (matcher.find()) {
            try {
                // Only an absolute URL parses. A relative href is logged and leaves the label with
                // no link.
                link = new URL(matcher.group(1));
            } catch (MalformedURLException e) {
                logger.error("Invalid link in label text: " + matcher.group(1), e);
            }
        }
        setCursor(link != null ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
        // Text already wrapped in html is left alone, so calling this twice does not nest the
        // tags.
        if (!text.trim().toLowerCase().startsWith("<html>")) {
            setText("<html>" + text + "</html>");
        }
    }

    private void followLink() {
        if (link != null) {
            new PDVHyperlinkListener(PAYEDesktopViewer.Screen.NOOP, this).hyperlinkUpdate(
                    new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, link));
        }
    }

}
