/*
 * Shows a window that tries a decorated tab-style label above a panel with a line on its right
 * edge, laid out with MigLayout. The label is bold and 8 points larger than its default font. It
 * paints a light body with a dark top rule and a curved right corner, centres its text, and draws
 * a small triangle on its left while it has focus. Focus changes only trigger a repaint, which
 * paintComponent uses to show or hide the triangle.
 */
package uk.co.privevel.pdv.layout.test;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.pdv.ui.ColourScheme;

public class LayoutTest {

	public LayoutTest() {
		JFrame frame = new JFrame("Layout Test");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		JPanel contentPane = (JPanel) frame.getContentPane();
		// The debug constraint makes MigLayout outline its cells and components.
		contentPane.setLayout(new MigLayout("debug", "", ""));
		DecoratedLabel label = new DecoratedLabel("TEST LABEL");
		contentPane.add(label, "north");
		LinePanel linePanel = new LinePanel();
		contentPane.add(linePanel, "center, growx");
		frame.pack();
		frame.setVisible(true);
	}

	class LinePanel extends JPanel {
		/**
		 * Painting after the children keeps the strip on top of anything the panel holds.
		 */
		protected void paintChildren(Graphics g) {
			super.paintChildren(g);
			int adjust = 0;
			g.setColor(ColourScheme.hmrcColourDark);
			// Starts 2 pixels from the right edge; the width past the edge is clipped, leaving a
			// 2-pixel dark strip.
			g.fillRect(getWidth() - 2, 0 + adjust, getWidth(), getHeight());
		}
	}

	class DecoratedLabel extends JLabel {

		public DecoratedLabel() {
			super();
			setFont();
			setFocus();
		}

		public DecoratedLabel(String text) {
			super(text);
			setFont();
			setFocus();
		}

		private void setFocus() {
			this.setFocusable(true);
			this.addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
				}
				public void focusLost(FocusEvent e) {
				}
			});
		}

		/**
		 * Replaces the default handling with a repaint, so the focus triangle is drawn or cleared.
		 */
		public void processFocusEvent(FocusEvent fe) {
			repaint();
		}

		private void setFont() {
			Font currentFont = super.getFont();
			this.setFont(currentFont.deriveFont(Font.BOLD, currentFont.getSize() + 8));
		}

		public void paintComponent(Graphics g) {
			((Graphics2D) g).setRenderingHint(
					RenderingHints.KEY_ANTIALIASING,
					RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(ColourScheme.hmrcColourLight);
			// Leaves 12 pixels on the right for the curved corner drawn below.
			g.fillRect(0, 0, getWidth() - 12, getHeight());
			g.setColor(ColourScheme.hmrcColourDark);
			g.fillRect(0, 0, getWidth() - 11, 2);
			// A quarter of an ellipse twice the label's height, so its 0 to 90 degree sweep curves
			// from the top down to the right edge.
			g.fillArc(getWidth() - 24, 0, 24, getHeight() * 2, 0, 90);
			g.setColor(ColourScheme.hmrcColourLight);
			// The same arc in the light colour, shifted 2 left and 2 down, leaves a 2-pixel dark
			// rim along the curve.
			g.fillArc(getWidth() - 26, 2, 24, getHeight() * 2, 0, 90);
			g.setColor(ColourScheme.hmrcColourDark);

			int stringWidth = this.getFontMetrics(this.getFont()).stringWidth(super.getText());
			int fontHeight = this.getFontMetrics(this.getFont()).getHeight();
			// Centres the text across the full width, with its baseline 5 pixels above the font
			// height.
			g.drawString(super.getText(), (getWidth() - stringWidth) / 2, fontHeight - 5);
			if (super.hasFocus()) {
				int triangleBase = 10;
				int triangleHeight = 10;
				// Centres a 10 by 10 right-pointing triangle vertically; at height 30 its points
				// are (0,10), (0,20) and (10,15).
				int firstPointY = ((getHeight() - triangleBase) / 2);
				Polygon triangle = new Polygon();
				triangle.addPoint(0, firstPointY);
				triangle.addPoint(0, firstPointY + triangleBase);
				triangle.addPoint(triangleHeight, firstPointY + (triangleBase / 2));
				g.fillPolygon(triangle);
			}

		}
	}

	public static void main(String[] args) {
		new LayoutTest();
	}

}
