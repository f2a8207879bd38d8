package uk.co.privevel.pdv.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.pdv.Version;
import uk.co.privevel.resources.Resources;

/**
 * Small undecorated window shown while the application starts. It reads no configuration, since
 * it is shown before the configuration folder exists.
 */
@SuppressWarnings("serial")
public class SplashScreen extends JWindow {

	/**
	 * Loaded through Resources; when it is not found the name is shown without an icon.
	 */
	private static final String SPLASH_IMAGE = "pdv32x32.gif";

	private JPanel contentPanel;

	public SplashScreen() {
		super();
	}

	/**
	 * Shows the window and returns at once; the window stays until hideSplash is called.
	 */
	public void showSplash() {
		// All window work runs on the event thread: directly when already on it, otherwise through
		// invokeAndWait, which may not be called from the event thread itself.
		Runnable show = new Runnable() {
			public void run() {
				contentPanel = (JPanel) getContentPane();
				contentPanel.setLayout(new MigLayout("insets 20 30 20 30"));
				contentPanel.setBackground(Color.white);
				contentPanel.setBorder(new LineBorder(Color.darkGray, 1));

				JLabel nameLabel = new JLabel("PDV");
				ImageIcon image = Resources.getImage(SPLASH_IMAGE);
				if (image != null) {
					nameLabel.setIcon(image);
				}
				nameLabel.setFont(nameLabel.getFont().deriveFont(Font.BOLD, 18f));
				contentPanel.add(nameLabel, "align center, wrap");
				contentPanel.add(new JLabel("Version " + Version.versionString), "align center");

				pack();
				Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
				// Centred on the screen, e.g. a 200 by 100 window on a 1920 by 1080 screen is
				// placed at (860, 490).
				setLocation((screen.width - getWidth()) / 2, (screen.height - getHeight()) / 2);
				setVisible(true);
				// Painted now, because the event thread is busy with start-up work right after
				contentPanel.paintImmediately(0, 0, contentPanel.getWidth(), contentPanel.getHeight());
			}
		};
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(show);
			} catch (InterruptedException e) {
				// The interrupt flag is restored and the method returns, possibly before the
				// window has been shown.
				Thread.currentThread().interrupt();
			} catch (InvocationTargetException e) {
				// Failures inside the window set-up reach the caller as an unchecked exception
				// carrying the original cause.
				throw new RuntimeException(e.getCause());
			}
		}
	}

	public void hideSplash() {
		setVisible(false);
		// After dispose the window is not shown again by this class; a new splash needs a new
		// instance.
		dispose();
	}
}
