/*
 * Shows a standalone window reporting a fatal startup failure: a fixed heading, the given message,
 * the exception's message when one is passed, and the error number. Its button ends the process.
 * The constructor builds and packs the window, then calls the overridden setVisible, which centres
 * it on the screen before showing it. Closing the window or pressing the button both terminate the
 * JVM.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.pdv.ui.components.PDVButton;

/**
 * Separate class for relaying errors during application startup.
 */
public class StartupErrorScreen extends JFrame implements ActionListener
{
	// Always appearing HTML component
	private final static String TOP_HTML = "<html><font color=blue><b>A <u>Serious</u> problem has occured while initialising the PDV. " +
			"Details of this error should be described below:<br></html>";

	private PDVButton exitButton;

	/**
	 * Set by the constructor and reused as the process exit status when the button is pressed.
	 */
	private int errorNumber = -1;

	/**
	 * Constructor.
	 *
	 * @param errorNumber
	 * @param message
	 * @param e
	 */
	public StartupErrorScreen(int errorNumber, String message, Exception e)
	{
		super("PDV Serious Startup Error");
		this.errorNumber = errorNumber;

		// Setup content panel
		JPanel contentPanel = (JPanel) getContentPane();
		contentPanel.setLayout(new MigLayout());
		contentPanel.setBorder(new LineBorder(Color.red, 15));
		contentPanel.setBackground(Color.white);

		// Create top html text
		JLabel errorTop = new JLabel(TOP_HTML);
		// Closing the frame calls System.exit, so the process ends rather than just hiding the
		// window.
		setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		contentPanel.add(errorTop, "dock north");

		JLabel messageLabel = new JLabel(message);
		contentPanel.add(messageLabel, "align center, wrap");

		if (e != null)
		{
			JLabel exceptionMessage = new JLabel(e.getMessage());
			contentPanel.add(exceptionMessage, "align center, wrap");
		}

		JLabel errorId = new JLabel("<html><font color=blue>ERROR ID:</font> <font color=red><b>" +
				errorNumber + "</b></font></html>");
		contentPanel.add(errorId, "align center, wrap");

		exitButton = new PDVButton("Close Window And Exit Application");
		exitButton.addActionListener(this);
		contentPanel.add(exitButton, "dock south");

		// Pack window and display
		pack();

		// Render
		setVisible(true);
	}

	/**
	 * Centring reads the current size, so it only gives the right result after pack(). For
	 * example, a 400x300 window on a 1920x1080 screen is placed at (760, 390).
	 */
	@Override
	public void setVisible(boolean yesno)
	{
		// Setup proper bounds
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (screen.width - getWidth()) / 2;
		int y = (screen.height - getHeight()) / 2;

		setBounds(x, y, getWidth(), getHeight());

		super.setVisible(yesno);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		System.exit(errorNumber);
	}
}
