package uk.co.privevel.pdv.ui.components;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.font.FontRenderContext;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.plaf.basic.BasicHTML;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.miginfocom.swing.MigLayout;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.data.parser.ImportParseException;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.DisplayScheme;
import uk.co.privevel.pdv.model.helper.DisplayScheme.HtmlTextRow;
import uk.co.privevel.pdv.model.helper.DisplayScheme.InternalURLRow;
import uk.co.privevel.pdv.model.helper.DisplayScheme.NameValuePairRow;
import uk.co.privevel.pdv.model.helper.DisplayScheme.RowList;
import uk.co.privevel.pdv.model.helper.DisplayScheme.RowSpec;
import uk.co.privevel.pdv.model.helper.DisplayScheme.ShowImageRow;
import uk.co.privevel.pdv.model.helper.DisplayScheme.StylesheetRow;
import uk.co.privevel.pdv.model.helper.DisplayScheme.TextRow;
import uk.co.privevel.pdv.model.helper.DisplayScheme.XmlContentRow;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.util.ConfigUtil;
import uk.co.privevel.pdv.util.Converter;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;
import uk.co.privevel.util.XMLUtil;

/**
 * Shows one notice as the rows of its form type's display scheme: one component across the panel
 * for text, images, HTML and stylesheet output, a name and a value for name/value rows. When
 * printing, rows marked printable="false" are left out.
 */
public class NoticeDetailPanel extends JPanel {

	private static Logger logger = Logger.getLogger(NoticeDetailPanel.class);

	/**
	 * Takes both layout columns and stretches, so the row fills the panel width.
	 */
	private static final String SPAN = "span 2, growx";

	private Notice notice;
	/** The notice XML keyed by pseudo XPath, read on the first row that needs the elements. */
	private HashMap<String, Object> xmlElementMap;

	/**
	 * The stylesheet of a Stylesheet row could not be read or applied to the notice.
	 */
	public static class XSLTransformException extends Exception {
		public XSLTransformException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * An empty panel.
	 */
	public NoticeDetailPanel() {
		// Two columns, the second growing: names left, values right, wrapping after every two
		// cells.
		super(new MigLayout("wrap 2, insets 5", "[][grow]"));
		setBackground(ColourScheme.backgroundColour);
	}

	public NoticeDetailPanel(Notice notice) throws XSLTransformException, ImportParseException {
		this(notice, false);
	}

	public NoticeDetailPanel(Notice notice, boolean printing) throws XSLTransformException, ImportParseException {
		this();
		this.notice = notice;
		List<RowSpec> rowSpecs = DisplayScheme.getDisplayScheme(notice.getFormType()).getRowSpecs();
		// A form type with no rows gives an empty panel, logged as a warning.
		if (rowSpecs == null) {
			logger.warn("No display scheme rows for form type " + notice.getFormType());
			return;
		}
		for (RowSpec rowSpec : rowSpecs) {
			// On screen every row is added; when printing, only rows marked printable.
			if (!printing || rowSpec.isPrintable()) {
				addRow(rowSpec);
			}
		}
	}

	/**
	 * The panel laid out at its preferred size without being shown, so that its width and height
	 * are those of the notice.
	 */
	public JComponent getComponentToPrint() {
		// Text drawn scaled is not rounded to screen pixels as when measured, so it can be wider
		// than its label: the labels are sized from the unrounded width to keep the last letters.
		FontRenderContext unrounded = new FontRenderContext(null, false, true);
		// HTML labels are not measured this way, since getStringBounds would count their tags as
		// text.
		for (Component child : getComponents()) {
			String text = (child instanceof JLabel) ? ((JLabel) child).getText() : null;
			if (text != null && !BasicHTML.isHTMLString(text)) {
				Dimension size = child.getPreferredSize();
				// Never narrows a label. The larger of its preferred width and the unrounded text
				// width wins.
				size.width = Math.max(size.width, (int) Math.ceil(child.getFont().getStringBounds(text, unrounded).getWidth()));
				child.setPreferredSize(size);
			} else if (child instanceof JEditorPane) {
				// HTML text, which wraps to its pane, gets a margin at the right to grow into.
				Insets margin = ((JEditorPane) child).getMargin();
				((JEditorPane) child).setMargin(new Insets(margin.top, margin.left, margin.bottom,
						margin.right + child.getPreferredSize().width / 10));
			}
		}
		// A panel that was never shown has no size, so it takes its preferred size before laying
		// out.
		setSize(getPreferredSize());
		// Each nested container is laid out directly, since the panel is not in a shown window.
		layoutTree(this);
		return this;
	}

	/**
	 * Parent before children, so each child already has its size when its own layout runs.
	 */
	private static void layoutTree(Container container) {
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				layoutTree((Container) child);
			}
		}
	}

	/**
	 * Adds one row's components. Types are tested in order, and anything else gives a blank line.
	 */
	private void addRow(RowSpec rowSpec) throws XSLTransformException, ImportParseException {
		if (rowSpec instanceof TextRow) {
			TextRow textRow = (TextRow) rowSpec;
			FocusLabel label = new FocusLabel();
			// The row's resource text may take one field value as its argument.
			if (textRow.getFieldForArg() != null) {
				AccessibilityUtil.getAccessibleComponent(label, textRow.getResourceKey(),
						fieldValue(textRow.getFieldForArg()));
			} else {
				AccessibilityUtil.getAccessibleComponent(label, textRow.getResourceKey());
			}
			add(label, SPAN);
		} else if (rowSpec instanceof NameValuePairRow) {
			NameValuePairRow pair = (NameValuePairRow) rowSpec;
			String value = fieldValue(pair.getField());
			// An empty value skips the lookup and stays empty rather than looking up "<key>.".
			if (pair.isUseResourceLookup() && value.length() > 0) {
				// The value is a code: its text is under <key>.<code>.
				value = Resources.getStringNoNull(pair.getResourceKey() + "." + value);
			}
			addNameValue(pair.getResourceKey(), value);
		} else if (rowSpec instanceof InternalURLRow) {
			PDVEditorPane pane = htmlPane();
			AccessibilityUtil.getAccessibleComponent(pane, ((InternalURLRow) rowSpec).getResourceKey());
			// Links to files in the configuration open in the help system.
			pane.addHyperlinkListener(new PDVHyperlinkListener(PAYEDesktopViewer.Screen.NOTICE_DETAIL, this, true));
			add(pane, SPAN);
		} else if (rowSpec instanceof StylesheetRow) {
			PDVEditorPane pane = htmlPane();
			// A stylesheet failure propagates and stops the whole panel being built.
			pane.setText(transform(((StylesheetRow) rowSpec).getFileName()));
			add(pane, SPAN);
		} else if (rowSpec instanceof ShowImageRow) {
			add(new JLabel(Resources.getImage(((ShowImageRow) rowSpec).getImageFile())), SPAN);
		} else if (rowSpec instanceof HtmlTextRow) {
			PDVHTMLLabel label = new PDVHTMLLabel();
			AccessibilityUtil.getAccessibleComponent(label, ((HtmlTextRow) rowSpec).getResourceKey());
			label.renderTextAsHTML();
			add(label, SPAN);
		} else if (rowSpec instanceof XmlContentRow) {
			XmlContentRow content = (XmlContentRow) rowSpec;
			List<String> lines = new ArrayList<String>();
			// Every element at the path; the text of every leaf below is gathered, one line each.
			for (OMElement element : elementsAt(content.getResourceKey())) {
				collectText(element, lines);
			}
			FocusLabel label = new FocusLabel();
			AccessibilityUtil.getAccessibleComponent(label, content.getLabel());
			// The name is aligned to the top, as the value may run over several lines.
			add(label, "aligny top");
			JTextArea text = new JTextArea(joinLines(lines, "\n"));
			// A text area keeps the line breaks while looking like a label.
			UIUtil.makeLabelStyle(text);
			add(text, "growx");
		} else if (rowSpec instanceof RowList) {
			addListRows((RowList) rowSpec);
		} else {
			// Empty row: a blank line.
			add(new JLabel(" "), SPAN);
		}
	}

	/**
	 * One name/value row for each child, named in the list, of each element at the list's path.
	 */
	private void addListRows(RowList rowList) throws ImportParseException {
		for (OMElement root : elementsAt(rowList.getResourceKey())) {
			// The list is given each root in turn before that root's children are tested.
			rowList.setRoot(root);
			Iterator<OMElement> children = root.getChildElements();
			while (children.hasNext()) {
				OMElement child = children.next();
				if (rowList.hasNode(child.getLocalName())) {
					List<String> lines = new ArrayList<String>();
					collectText(child, lines);
					// The name key is the list key plus the child's name. A child's leaf texts are
					// joined with commas.
					addNameValue(rowList.getResourceKey() + "." + child.getLocalName(), joinLines(lines, ", "));
				}
			}
		}
	}

	private void addNameValue(String nameKey, String value) {
		FocusLabel name = new FocusLabel();
		AccessibilityUtil.getAccessibleComponent(name, nameKey);
		FocusLabel valueLabel = new FocusLabel();
		// The value is passed as the argument of the "value" resource.
		AccessibilityUtil.getAccessibleComponent(valueLabel, "value", value);
		// Ties name to value for screen readers.
		AccessibilityUtil.setLabelFor(name, valueLabel);
		add(name, "gapright 10");
		add(valueLabel);
	}

	private String fieldValue(String field) {
		String value = Converter.convertObjectToString(notice.getPropertyValue(field), Converter.Mode.NOTICE_DISPLAY);
		// Null becomes empty, so callers can test the length without a null check.
		return (value != null) ? value : "";
	}

	private PDVEditorPane htmlPane() {
		PDVEditorPane pane = new PDVEditorPane();
		pane.setContentType("text/html");
		pane.setEditable(false);
		pane.setBackground(ColourScheme.backgroundColour);
		UIUtil.setCSS(pane);
		return pane;
	}

	/**
	 * Applies the stylesheet, from the display scheme folder, to the notice XML.
	 */
	private String transform(String fileName) throws XSLTransformException {
		String xsl = Util.loadFileToString(ConfigUtil.getConfigJarPath() + DisplayScheme.DISPLAY_SCHEMAS_DIR + "/" + fileName);
		// A missing file is an error with no cause.
		if (xsl == null) {
			throw new XSLTransformException("Stylesheet not found: " + fileName, null);
		}
		try {
			// A new factory and transformer on each call. A Transformer is not thread-safe, and
			// this one is used once.
			Transformer transformer = TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xsl)));
			StringWriter html = new StringWriter();
			transformer.transform(new StreamSource(new StringReader(notice.getXmlData())), new StreamResult(html));
			return html.toString();
		} catch (TransformerException e) {
			throw new XSLTransformException("Error applying stylesheet " + fileName, e);
		}
	}

	/**
	 * The elements of the notice XML at a pseudo XPath (repeated elements give several).
	 */
	@SuppressWarnings("unchecked")
	private List<OMElement> elementsAt(String path) throws ImportParseException {
		// Built once per panel and reused by later rows.
		if (xmlElementMap == null) {
			try {
				xmlElementMap = XMLUtil.convertXMLToHashMapPseudoXPathKeys(notice.getXMLDataOMElement());
			} catch (IllegalArgumentException e) {
				throw new ImportParseException(e);
			} catch (OMException e) {
				throw new ImportParseException(e);
			}
		}
		List<OMElement> elements = new ArrayList<OMElement>();
		// A path maps to one element, or to a List when the element repeats. A path not present
		// gives an empty list.
		Object found = xmlElementMap.get(path);
		if (found instanceof OMElement) {
			elements.add((OMElement) found);
		} else if (found instanceof List) {
			elements.addAll((List<OMElement>) found);
		}
		return elements;
	}

	/**
	 * The text of an element, or of each element below it that holds text.
	 */
	private static void collectText(OMElement element, List<String> lines) {
		// Depth first in document order. A leaf's text is kept unless empty; an element with
		// children gives only its children's text.
		Iterator<OMElement> children = element.getChildElements();
		if (!children.hasNext()) {
			String text = XMLUtil.getElementText(element);
			if (text.length() > 0) {
				lines.add(text);
			}
		}
		while (children.hasNext()) {
			collectText(children.next(), lines);
		}
	}

	private static String joinLines(List<String> lines, String separator) {
		StringBuilder text = new StringBuilder();
		for (String line : lines) {
			// Separator only between lines: "a" and "b" with ", " give "a, b"; no lines give "".
			if (text.length() > 0) {
				text.append(separator);
			}
			text.append(line);
		}
		return text.toString();
	}
}
