/*
 * Label in the scheme's colours; renderTextAsHTML wraps the current text in html/body tags so
 * Swing renders it as HTML, and each call wraps again.
 */
package uk.co.privevel.pdv.ui.components;

import javax.swing.JLabel;

import uk.co.privevel.pdv.ui.ColourScheme;

public class PDVHTMLLabel extends JLabel {

	private static final String HTML_START = "<html><body>";
	private static final String HTML_END = "</body></html>";

	public PDVHTMLLabel() {
		init();
	}

	private void init() {
		setBackground(ColourScheme.backgroundColour);
		setForeground(ColourScheme.foregroundColour);
	}

	public void renderTextAsHTML(){
		StringBuilder buf=new StringBuilder(HTML_START);
		buf.append(getText());
		buf.append(HTML_END);
		setText(buf.toString());
	}

}
