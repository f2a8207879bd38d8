package uk.co.privevel.pdv.util;

import java.awt.AWTKeyStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.plaf.UIResource;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.StyleSheet;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.components.DashBorder;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.util.FontUtil;

/**
 * Static helpers that give the screens' components their common look and keyboard behaviour.
 */
public class UIUtil {

    /** Size added to the label font for screen titles. */
    private static final int TITLE_FONT_INCREASE = 4;

    private static PAYEBaseScreen baseScreen;

    /**
     * Registers the main frame of the application.
     */
    public static void setBaseScreen(PAYEBaseScreen screen) {
        // Kept in a static field, so there is a single main frame for the whole application.
        baseScreen = screen;
    }

    /**
     * Makes a text area look and behave like a label: read only, wrapping at word boundaries, in
     * the label font on the application background, with no border and no keyboard focus (see
     * focusableTextComponent). A font or foreground the caller has already set is kept.
     */
    public static void makeLabelStyle(JTextArea textArea) {
        textArea.setEditable(false);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        // Call focusableTextComponent after this method: it makes the area focusable again, and
        // this call would undo it.
        textArea.setFocusable(false);
        textArea.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
        textArea.setBackground(ColourScheme.backgroundColour);
        // Look-and-feel defaults are UIResource instances; any other font or colour was set by the
        // caller and is kept.
        if (textArea.getFont() == null || textArea.getFont() instanceof UIResource) {
            textArea.setFont(FontUtil.getPlainLabelFont());
        }
        if (textArea.getForeground() == null || textArea.getForeground() instanceof UIResource) {
            textArea.setForeground(ColourScheme.foregroundColour);
        }
    }

    /**
     * Wraps a wrapping text area so that it can shrink with its container and takes the height of
     * its text at the width it is given, which a bare JTextArea does not do in a layout.
     */
    public static Component getWellBehavedTextArea(final JTextArea textArea) {
        final JPanel panel = new JPanel(new BorderLayout()) {
            @Override
            public Dimension getMinimumSize() {
                // A width of 10 lets the container narrow the area below the width of its text,
                // which then wraps; the height stays that of the wrapped text.
                return new Dimension(10, getPreferredSize().height);
            }
        };
        panel.setOpaque(false);
        panel.add(textArea, BorderLayout.CENTER);
        panel.addComponentListener(new ComponentAdapter() {
            // Only a change of width gives a new text height. Skipping equal widths stops the
            // revalidate below from setting off another relayout each time.
            private int lastWidth = -1;

            @Override
            public void componentResized(ComponentEvent e) {
                // The text height depends on the width just given, so lay out once more with it
                if (panel.getWidth() != lastWidth) {
                    lastWidth = panel.getWidth();
                    // Deferred, so the relayout runs after the current resize has finished.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            panel.revalidate();
                            panel.repaint();
                        }
                    });
                }
            }
        });
        return panel;
    }

    /**
     * Lets a text component (or label) take the keyboard focus: Tab and Shift+Tab move the focus
     * on and back instead of being typed, and a text component shows a dashed border while it has
     * the focus.
     */
    public static void focusableTextComponent(JComponent component) {
        component.setFocusable(true);
        if (component instanceof JTextComponent) {
            // Ctrl+Tab also moves on, as it does in other Swing components.
            Set<AWTKeyStroke> forward = new HashSet<AWTKeyStroke>();
            forward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, 0));
            forward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.CTRL_DOWN_MASK));
            Set<AWTKeyStroke> backward = new HashSet<AWTKeyStroke>();
            backward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK));
            backward.add(KeyStroke.getKeyStroke(KeyEvent.VK_TAB, InputEvent.SHIFT_DOWN_MASK
                    | InputEvent.CTRL_DOWN_MASK));
            component.setFocusTraversalKeys(KeyboardFocusManager.FORWARD_TRAVERSAL_KEYS, forward);
            component.setFocusTraversalKeys(KeyboardFocusManager.BACKWARD_TRAVERSAL_KEYS, backward);

            final JComponent focusComponent = component;
            component.addFocusListener(new FocusListener() {
                private final Border focusBorder = new DashBorder();
                private Border unfocusedBorder;

                public void focusGained(FocusEvent e) {
                    // When focus is gained twice in a row, the dashed border would otherwise be
                    // kept as the border to restore.
                    if (focusComponent.getBorder() != focusBorder) {
                        unfocusedBorder = focusComponent.getBorder();
                        focusComponent.setBorder(focusBorder);
                    }
                }

                public void focusLost(FocusEvent e) {
                    // A border set by other code while the component had the focus is kept.
                    if (focusComponent.getBorder() == focusBorder) {
                        focusComponent.setBorder(unfocusedBorder);
                    }
                }
            });
        }
    }

    /**
     * Creates the title shown at the top of a screen: a focusable label, bold and larger than the
     * label font, with its text and accessible values read from the bundle key.
     */
    public static PDVLabel makeTitleLabel(String key) {
        PDVLabel titleLabel = new PDVLabel();
        Font font = FontUtil.getPlainLabelFont();
        // For example, a 12 point label font gives a 16 point bold title.
        titleLabel.setFont(font.deriveFont(Font.BOLD, font.getSize() + TITLE_FONT_INCREASE));
        titleLabel.setForeground(ColourScheme.foregroundColour);
        AccessibilityUtil.getAccessibleComponent(titleLabel, key);
        return titleLabel;
    }

    /**
     * Styles the HTML shown in an editor pane with the application font and colours. The rules go
     * into the pane's current document, so call it again after a page has been loaded into a new
     * document (setPage).
     */
    public static void setCSS(JEditorPane editorPane) {
        editorPane.setBackground(ColourScheme.backgroundColour);
        if (!(editorPane.getDocument() instanceof HTMLDocument)) {
            // Only the background applies to a document that is not HTML.
            return;
        }
        Font font = FontUtil.getPlainLabelFont();
        StyleSheet styleSheet = ((HTMLDocument) editorPane.getDocument()).getStyleSheet();
        // Rules are added to the document's style sheet, after any rules it already has.
        styleSheet.addRule("body { font-family: " + font.getFamily() + "; font-size: " + font.getSize() + "pt;"
                + " color: " + toCSSColour(ColourScheme.foregroundColour) + ";"
                + " background-color: " + toCSSColour(ColourScheme.backgroundColour) + "; }");
        styleSheet.addRule("a { color: " + toCSSColour(ColourScheme.businessLinkPurple) + "; }");
        editorPane.repaint();
    }

    /**
     * Rewrites the HTML loaded in an editor pane without its scripts, style sheets (style and link
     * elements, style attributes) and meta elements, into a fresh document with the same base, so
     * that only the rules of setCSS style it.
     */
    public static void cleanHTML(JEditorPane editorPane) throws IOException {
        Document oldDocument = editorPane.getDocument();
        StringWriter writer = new StringWriter();
        try {
            // The current document is written out through the pane's editor kit, so the markup is
            // that of the loaded document.
            editorPane.getEditorKit().write(writer, oldDocument, 0, oldDocument.getLength());
        } catch (BadLocationException e) {
            // Cannot be raised for the range 0 to the document length; it is passed on as an
            // IOException to keep a single checked exception.
            throw new IOException(e);
        }
        String html = writer.toString();
        // (?is) makes the match case-insensitive and lets "." span lines; the lazy ".*?" removes
        // each script element on its own, not everything from the first to the last.
        html = html.replaceAll("(?is)<script\\b.*?</script\\s*>", "");
        html = html.replaceAll("(?is)<style\\b.*?</style\\s*>", "");
        // Tags only: link and meta elements have no content to remove.
        html = html.replaceAll("(?is)<(link|meta)\\b[^>]*>", "");
        // Only quoted style values are removed; an unquoted value is left in place.
        html = html.replaceAll("(?is)\\sstyle\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");

        Document newDocument = editorPane.getEditorKit().createDefaultDocument();
        if (oldDocument instanceof HTMLDocument && newDocument instanceof HTMLDocument) {
            ((HTMLDocument) newDocument).setBase(((HTMLDocument) oldDocument).getBase());
        }
        newDocument.putProperty(Document.StreamDescriptionProperty,
                oldDocument.getProperty(Document.StreamDescriptionProperty));
        // The new document must be in place before setText, so the cleaned HTML goes into it and
        // not into the old one.
        editorPane.setDocument(newDocument);
        editorPane.setText(html);
    }

    private static String toCSSColour(Color colour) {
        // Alpha is dropped, e.g. Color(0, 110, 0) gives "#006e00".
        return String.format("#%02x%02x%02x", colour.getRed(), colour.getGreen(), colour.getBlue());
    }

}
