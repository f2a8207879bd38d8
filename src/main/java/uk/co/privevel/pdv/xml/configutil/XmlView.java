/*
 * Colours each line with a three-state scan: outside a tag, inside a tag, and inside a quoted
 * value. Neighbouring characters of the same colour are drawn together as one run, and x advances
 * by each run's width. The state restarts on every call, so a tag that continues onto the next
 * line is coloured as content there.
 */
package uk.co.privevel.pdv.xml.configutil;

import java.awt.Color;
import java.awt.Graphics2D;

import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainView;
import javax.swing.text.Segment;
import javax.swing.text.Utilities;

/**
 * Plain text view of XML that colours the markup: tags in one colour, quoted attribute values in
 * another, content in the component's foreground. Each line is coloured on its own.
 */
public class XmlView extends PlainView {

	private static final Color TAG_COLOUR = new Color(0, 0, 150);
	private static final Color VALUE_COLOUR = new Color(0, 110, 0);

	public XmlView(Element elem) {
		super(elem);
	}

	@Override
	protected float drawUnselectedText(Graphics2D g, float x, float y, int p0, int p1) throws BadLocationException {
		String text = getDocument().getText(p0, p1 - p0);
		Color textColour = getContainer().getForeground();
		boolean inTag = false;
		boolean inValue = false;
		int runStart = 0;
		Color runColour = null;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			Color colour;
			if (inValue) {
				colour = VALUE_COLOUR;
				// The closing quote still takes the value colour. After it, inTag is still true,
				// so the scan returns to tag colouring.
				inValue = c != '"';
			} else if (inTag) {
				colour = (c == '"') ? VALUE_COLOUR : TAG_COLOUR;
				// For <a x="1">b the runs are <a x= in the tag colour, "1" in the value colour, >
				// in the tag colour, and b in the foreground colour.
				inValue = c == '"';
				inTag = c != '>';
			} else if (c == '<') {
				colour = TAG_COLOUR;
				inTag = true;
			} else {
				colour = textColour;
			}
			// The run so far is drawn only when the colour changes.
			if (runColour != null && !colour.equals(runColour)) {
				x = drawRun(g, x, y, p0 + runStart, i - runStart, runColour);
				runStart = i;
			}
			runColour = colour;
		}
		// runColour stays null only for empty text, and then nothing is drawn.
		if (runColour != null) {
			x = drawRun(g, x, y, p0 + runStart, text.length() - runStart, runColour);
		}
		return x;
	}

	private float drawRun(Graphics2D g, float x, float y, int offset, int length, Color colour)
			throws BadLocationException {
		Segment segment = getLineBuffer();
		getDocument().getText(offset, length, segment);
		g.setColor(colour);
		// Tabs are expanded relative to this view, with the run's document offset as the starting
		// position.
		return Utilities.drawTabbedText(segment, x, y, g, this, offset);
	}
}
