/*
 * Opens help windows, showing either HTML text from the resource bundle with message arguments
 * filled in, or a page loaded from a URL, and keeps each window for reuse. One shared instance
 * maps a cache key (the bundle key, or the full URL text) to its frame. Each request tries that
 * map first and builds a new frame only when the key is not found. The close button, Escape and
 * the menu shortcut with W all hide a frame rather than dispose it, so a later request for the
 * same key shows the same window again.
 */
package uk.co.privevel.pdv.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.ui.components.HMRCTitleBar;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVHyperlinkListener;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.ResourceNotFoundException;
import uk.co.privevel.resources.Resources;

public class PDVHelpSystem {

	private static final String CLOSE_ACTION = "Close";
	/**
	 * Created on the first call to instance(); the constructor is private, so that call is the
	 * only way to get one.
	 */
	private static PDVHelpSystem instance = null;
	private static Logger logger = Logger.getLogger(PDVHelpSystem.class);
	/**
	 * Keys are the bundle key for bundle help, or link.toString() for URL help, so two requests
	 * for the same URL share one window.
	 */
	private Hashtable<String, PDVHelpFrame> helpScreens = new Hashtable<String, PDVHelpFrame>();

	private PDVHelpSystem() {

	}

	public static PDVHelpSystem instance() {
		if (instance == null) {
			instance = new PDVHelpSystem();
		}
		return instance;
	}

	/**
	 * The button supplies the bundle key and title key. The msgArgs fill the placeholders in the
	 * bundle's .html text on every call, even when the window comes from the cache.
	 */
	public void showHelpFor(PDVHelpButton helpButton, Object... msgArgs) {
		createHelpScreen(helpButton.getBundleKey(), helpButton.getTitleKey(),
				null, msgArgs);
	}

	private void cacheScreen(String key, PDVHelpFrame screen) {
		if (helpScreens == null) {
			helpScreens = new Hashtable<String, PDVHelpFrame>();
		}
		helpScreens.put(key, screen);
	}

	private PDVHelpFrame getCachedScreen(String cacheKey) {
		if (helpScreens == null)
			return null;
		return helpScreens.get(cacheKey);
	}

	/**
	 * bundleKey is always needed, because the screen id and subtitle are read from it even for a
	 * URL. A null titleKey falls back to help.title.
	 */
	private void createHelpScreen(String bundleKey, String titleKey, URL link,
			final Object... msgArgs) {

		final String cacheKey = (link == null ? bundleKey : link.toString());// use
																				// full
																				// URL
																				// if
																				// not
																				// null

		if (!useCachedScreen(cacheKey, bundleKey, link, msgArgs)) {

			// if here then we need to create a new screen
			String screenId = Resources.getString("help.screenTitle") + " "
					+ Resources.getString(bundleKey + ".screenid");
			PDVHelpFrame helpFrame = new PDVHelpFrame(screenId);
			// set the Frame icon
			ImageIcon frameIcon = Resources.getImage("pdv32x32.gif");
			if (frameIcon != null) {
				helpFrame.setIconImage(frameIcon.getImage());
			} else {
				// The exception is thrown before the frame is cached, so a failed icon load leaves
				// nothing in the map and the next request builds the frame again.
				throw new ResourceNotFoundException(
						"pdv32x32.gif could not be loaded via Resouces");
			}

			// This is the floor for bundle help; URL help raises it to 850x700 further down.
			helpFrame.setMinimumSize(new Dimension(650, 500));

			JPanel contentPane = (JPanel) helpFrame.getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.setBackground(ColourScheme.backgroundColour);

			HMRCTitleBar titleBar = new HMRCTitleBar();
			contentPane.add(titleBar, BorderLayout.NORTH);

			// create the inner body panel
			final JPanel centrePanel = new JPanel();

			centrePanel.setLayout(new MigLayout("gap 0, insets 0 0 0 0, fill"));
			centrePanel.setBackground(ColourScheme.backgroundColour);
			contentPane.add(centrePanel, BorderLayout.CENTER);

			// Add title
			PDVLabel titleLabel = null;
			if (titleKey != null) {
				titleLabel = UIUtil.makeTitleLabel(titleKey);
			} else {
				titleLabel = UIUtil.makeTitleLabel("help.title");
			}
			// Alt+1, bound in PDVHelpFrame, moves focus back to this label.
			helpFrame.setFirstFocusableComponent(titleLabel);
			centrePanel.add(titleLabel, "gap 20, wrap");

			// Add inner content panel
			PDVDecoratedPanel decoratedPanel = new PDVDecoratedPanel();
			decoratedPanel.setTitle(bundleKey + ".subtitle");
			centrePanel.add(decoratedPanel, "align center, gap 20 20, grow");

			final JEditorPane editorPane = new JEditorPane();
			editorPane.setContentType("text/html");

			// The pane is kept on the frame so useCachedScreen can refill the same pane later.
			helpFrame.setEditorPane(editorPane);

			if (link == null) {
				editorPane.setText(Resources.getString(bundleKey + ".html",
						msgArgs));
			} else {
				try {
					// setPage may load the page in the background, so the frame is not shown here.
					// The page property listener below shows it once the page has been set.
					editorPane.setPage(link);
				} catch (IOException e) {
					logger.error("Error loading internal html file "
							+ link.toString(), e);
					Messages.showErrorMessage(
							ErrorCode.LOADING_HTML_FILE,
							PAYEDesktopViewer.Screen.HELP,
							helpFrame,
							"helpscreen.htmlfileerror",
							link.toString(),
							Messages.errorAgainContactDetails());
				}
			}

			// Moves back to the start, so long help text opens at its top.
			editorPane.setCaretPosition(0);
			editorPane.setEditable(false);
			editorPane.addHyperlinkListener(new PDVHyperlinkListener(
					PAYEDesktopViewer.Screen.HELP, editorPane));
			UIUtil.focusableTextComponent(editorPane);

			JScrollPane scrollPane = new JScrollPane(editorPane);
			scrollPane.setBorder(BorderFactory.createEmptyBorder());
			decoratedPanel.add(scrollPane, "align center, gap 20 20, grow, wrap");

			PDVButton closeButton = new PDVButton(); // close button
			AccessibilityUtil.getAccessibleComponent(closeButton,
					"helpdialog.close");
			closeButton.setActionCommand(CLOSE_ACTION);
			closeButton.addActionListener(helpFrame);
			decoratedPanel.add(closeButton, "alignx center, gapbottom 4");

			// The frame is cached before it is shown, so a repeated request for a URL still
			// loading finds this frame and calls setVisible on it directly.
			cacheScreen(cacheKey, helpFrame);

			// need to sort out the size of the frame when we're showing html
			// files
			if (link != null) {
				helpFrame.setPreferredSize(new Dimension(850, 700));
				helpFrame.setMinimumSize(new Dimension(850, 700));
				editorPane.addPropertyChangeListener(new PropertyChangeListener() {
					@Override
					public void propertyChange(PropertyChangeEvent event) {
						// This property change fires once the URL's page has been set. Sizing,
						// HTML cleanup, packing, showing and CSS all wait until then.
						if (event.getPropertyName().equals("page")) {
							try {
								scrollPane.getViewport().setPreferredSize(
										new Dimension(750, 500));
								UIUtil.cleanHTML(editorPane);
							} catch (IOException e) {
								e.printStackTrace();
							}
							editorPane.setCaretPosition(0);
							helpFrame.pack();
							helpFrame.setVisible(true);
							UIUtil.setCSS(editorPane);
						}
					}
				});
			} else {
				helpFrame.setPreferredSize(new Dimension(850, 570));
				helpFrame.pack();
				helpFrame.setVisible(true);

				// resize the frame once it has been shown
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// The frame is set one pixel larger than the packed 850x570, after it is
						// on screen, and only then is the CSS applied.
						helpFrame.setSize(new Dimension(851, 571));
						// once the screen size has been set, set the CSS
						UIUtil.setCSS(editorPane);
					}
				});

			}
		}
	}

	private boolean useCachedScreen(String cacheKey, String bundleKey,
			URL link, Object... msgArgs) {
		PDVHelpFrame helpFrame = getCachedScreen(cacheKey);
		if (helpFrame != null) {
			JEditorPane editorPane = helpFrame.getEditorPane();
			// For a URL, the page that is already loaded is kept. Only bundle text is rebuilt, so
			// new msgArgs take effect.
			if (link == null) {
				editorPane.setText(Resources.getString(bundleKey + ".html",
						msgArgs));
			}
			editorPane.setCaretPosition(0);
			helpFrame.setVisible(true);
			// Restores the window if it was left minimised.
			helpFrame.setState(Frame.NORMAL);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * URL help uses the fixed help.htmlfile keys for the screen id, title and subtitle, while the
	 * URL text becomes the cache key.
	 */
	public void showHelpFor(URL link) {
		createHelpScreen("help.htmlfile", "help.htmlfile.title", link);
	}

	/**
	 * Help window that hides itself on close, so the cached instance can be shown again later.
	 */
	class PDVHelpFrame extends JFrame implements ActionListener {

		/**
		 * The component that Alt+1 focuses. It stays null until setFirstFocusableComponent is
		 * called, and until then the action does nothing.
		 */
		protected JComponent firstFocusable;

		private JEditorPane editorPane;

		public PDVHelpFrame() {
			super();
			addInputActions();
		}

		public PDVHelpFrame(String title) {
			super(title);
			addInputActions();
		}

		public void setFirstFocusableComponent(JComponent component) {
			firstFocusable = component;
		}

		private void addInputActions() {
			JComponent rootPane = this.getRootPane();
			rootPane.getInputMap(
					JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "escape");
			// The menu shortcut plus W is bound to the same escape action, so it also hides the
			// frame.
			rootPane.getInputMap(
					JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit
							.getDefaultToolkit().getMenuShortcutKeyMask()),
					"escape");
			rootPane.getActionMap().put("escape",
					new AbstractAction("escape") {

						@Override
						public void actionPerformed(ActionEvent evt) {
							PDVHelpFrame.this.setVisible(false);
						}
					});
			rootPane.getInputMap(
					JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					KeyStroke.getKeyStroke(KeyEvent.VK_1, InputEvent.ALT_MASK),
					"initialFocus");
			rootPane.getActionMap().put("initialFocus",
					new AbstractAction("initialFocus") {

						@Override
						public void actionPerformed(ActionEvent evt) {
							if (PDVHelpFrame.this.firstFocusable != null) {
								PDVHelpFrame.this.firstFocusable.requestFocus();
							}
						}
					});
		}

		public JEditorPane getEditorPane() {
			return editorPane;
		}

		public void setEditorPane(JEditorPane editorPane) {
			this.editorPane = editorPane;
		}

		@Override
		public void actionPerformed(ActionEvent event) {
			// Only the close button's command hides the frame; any other command is ignored.
			if (event.getActionCommand().equals(CLOSE_ACTION)) {
				this.setVisible(false);
			}
		}
	}
}
