/*
 * Loads a display layout for each form type from an XML file and turns each Row element into a
 * typed row description. getDisplayScheme is the entry point. It returns a cached instance or
 * builds one, and the constructor gets the form's scheme file name from NoticeCategory, reads the
 * file and parses it into RowSpec subclasses. Parsing walks the root's Row children and picks a
 * subclass from the local name of each row's first child element. It then applies the row's
 * printable attribute to the result. Instances are shared through the static cache, so each form
 * type's row list is built once.
 */
package uk.co.privevel.pdv.model.helper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

import uk.co.privevel.pdv.util.ConfigUtil;
import uk.co.privevel.util.Util;

public class DisplayScheme
{
	private final static String PRINTABLE = "printable";
	private final static String HTML_TEXT = "HtmlText";
	private final static String SHOW_IMAGE = "ShowImage";
	private final static String STYLESHEET = "Stylesheet";
	private final static String INTERNAL_URL = "InternalURL";
	private final static String NAME_VALUE_PAIR = "NameValuePair";
	private final static String FIELD = "Field";
	private final static String ARG = "Arg";
	private final static String KEY = "key";
	private final static String TEXT = "Text";
	private final static String ROW = "Row";
	private final static String CONTENT = "Content";
	private final static String LISTROW = "List";
	private static final String RESOURCE_LOOKUP = "resourceLookup";
	public static final String DISPLAY_SCHEMAS_DIR = "display_schemas";

	/**
	 * Cache keyed by form type; a plain HashMap, guarded by the class lock in getDisplayScheme.
	 */
	private static HashMap<String, DisplayScheme> displaySchemeMap = new HashMap<String, DisplayScheme>();
	/**
	 * Stays null when the form has no scheme file name or the file loader returns null; otherwise
	 * holds the parsed rows in document order.
	 */
	private List<RowSpec> rowSpecs = null;

	public List<RowSpec> getRowSpecs() {
		return rowSpecs;
	}

	public void setRowSpecs(List<RowSpec> rowSpecs) {
		this.rowSpecs = rowSpecs;
	}

	public DisplayScheme(String formType) {
		String fileName = NoticeCategory.getInstance().getNoticeForm(formType).getDisplayScheme();
		if (fileName != null && fileName.length() != 0) {
			// The config jar path is joined directly to display_schemas with no separator added,
			// so for file name a.xml the path is that prefix followed by display_schemas/a.xml.
			String displaySchemeXML = Util.loadFileToString(ConfigUtil.getConfigJarPath() + DISPLAY_SCHEMAS_DIR + "/" + fileName);
			if (displaySchemeXML != null) {
				setRowSpecs(parseDisplaySchemeXML(displaySchemeXML));
			}
		}
	}

	/**
	 * Any exception from parsing, including one thrown while building a single row, is rethrown as
	 * IllegalArgumentException. The constructor and getDisplayScheme then fail, and nothing is
	 * cached for that form type.
	 */
	private static List<RowSpec> parseDisplaySchemeXML(String xml) {
		List<RowSpec> rowSpecs = new ArrayList<RowSpec>();
		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// external entities are never resolved
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			XMLStreamReader parser = factory.createXMLStreamReader(new StringReader(xml));
			StAXOMBuilder builder = new StAXOMBuilder(OMAbstractFactory.getOMFactory(), parser);
			OMElement documentElement = builder.getDocumentElement();
			// Only direct children of the root are read. Elements not named Row are skipped, and
			// rows of an unrecognised type come back null and are left out.
			Iterator<OMElement> i = documentElement.getChildElements();
			while (i.hasNext()) {
				OMElement elementToParse = i.next();
				if (elementToParse.getLocalName().equals(ROW)) {
					RowSpec row = parseRowSpecXML(elementToParse);
					if (row != null) {
						rowSpecs.add(row);
					}
				}
			}
			return rowSpecs;
		}
		catch (Exception e) {
			throw new IllegalArgumentException("Unable to parse the xml for display scheme.", e);
		}
	}

	/**
	 * Chooses the subclass from the local name of the row's first child element only. A Row with
	 * no child element becomes an EmptyRow, and an unrecognised name yields null.
	 */
	private static RowSpec parseRowSpecXML(OMElement elementToParse) {
		OMElement rowSpecChild = elementToParse.getFirstElement();
		RowSpec rowSpec = null;
		if (rowSpecChild == null) {
			rowSpec = new EmptyRow();
		} else {
			String rowSpecType = rowSpecChild.getLocalName();
			if (rowSpecType.equals(TEXT)) {
				TextRow textRow = new TextRow(rowSpecChild.getAttributeValue(new QName(KEY)));
				// Each Arg whose first child is a Field overwrites the stored field, so with
				// several such Args only the last Field's text is kept.
				Iterator<OMElement> i = rowSpecChild.getChildElements();
				while (i.hasNext()) {
					OMElement element = i.next();
					if (element.getLocalName().equals(ARG)) {
						OMElement argChild = element.getFirstElement();
						if (argChild.getLocalName().equals(FIELD)) {
							textRow.setFieldForArg(argChild.getText());
						}
					}
				}
				rowSpec = textRow;
			} else if (rowSpecType.equals(NAME_VALUE_PAIR)) {
				// The flag is true only when the attribute reads true in any letter case; a
				// missing attribute gives null, which parseBoolean turns into false.
				String useResourceLookup = rowSpecChild.getAttributeValue(new QName(RESOURCE_LOOKUP));
				// The resource key comes from the key attribute of the first Text child, and the
				// field comes from the text of the first Field child.
				String key = rowSpecChild.getFirstChildWithName(new QName((TEXT))).getAttributeValue(new QName(KEY));
				String field = rowSpecChild.getFirstChildWithName(new QName((FIELD))).getText();
				rowSpec = new NameValuePairRow(key, field, Boolean.parseBoolean(useResourceLookup));
			} else if (rowSpecType.equals(INTERNAL_URL)) {
				String key = rowSpecChild.getAttributeValue(new QName(KEY));
				rowSpec = new InternalURLRow(key);
			} else if (rowSpecType.equals(STYLESHEET)) {
				rowSpec = new StylesheetRow(rowSpecChild.getText());
			} else if (rowSpecType.equals(SHOW_IMAGE)) {
				rowSpec = new ShowImageRow(rowSpecChild.getText());
			} else if (rowSpecType.equals(HTML_TEXT)) {
				rowSpec = new HtmlTextRow(rowSpecChild.getAttributeValue(new QName(KEY)));
			} else if (rowSpecType.equals(CONTENT)) {
				// The element's text is passed in as the resource key, and its key attribute
				// becomes the label.
				rowSpec = new XmlContentRow(rowSpecChild.getText());
				String s = rowSpecChild.getAttributeValue(new QName("key"));
				((XmlContentRow) rowSpec).setLabel(s);
			} else if (rowSpecType.equals(LISTROW)) {
				String s = rowSpecChild.getAttributeValue(new QName("key"));
				// Here the key attribute is the resource key, and the element's text is a
				// comma-separated list that setNodes splits.
				rowSpec = new RowList(s);
				((RowList) rowSpec).setNodes(rowSpecChild.getText());
			}
		}
		if (rowSpec != null) {
			String printableAtt = elementToParse.getAttributeValue(new QName(PRINTABLE));
			// A missing printable attribute means printable; otherwise only a case-insensitive
			// true counts, so printable="TRUE" gives true and printable="no" gives false.
			boolean printable = printableAtt == null || Boolean.parseBoolean(printableAtt);
			rowSpec.setPrintable(printable);
		}
		return rowSpec;
	}

	/**
	 * Synchronized on the class so the lookup and insert on the shared HashMap happen as one step.
	 * A scheme whose row list is null is cached like a parsed one, so its file is not reread for
	 * that form type.
	 */
	public static synchronized DisplayScheme getDisplayScheme(String formType) {
		DisplayScheme displayScheme = displaySchemeMap.get(formType);
		if (displayScheme == null) {
			displayScheme = new DisplayScheme(formType);
			displaySchemeMap.put(formType, displayScheme);
		}
		return displayScheme;
	}

	/**
	 * Base type for all rows; the instance initializer makes every row printable until
	 * setPrintable says otherwise.
	 */
	public static class RowSpec{
		private boolean printable;

		{
			printable = true;
		}


		public boolean isPrintable()
		{
			return printable;
		}

		public void setPrintable(boolean printable)
		{
			this.printable = printable;
		}
	}
	/**
	 * Stands for a Row element that has no child elements.
	 */
	public static class EmptyRow extends RowSpec{

	}

	public static class TextRow extends RowSpec
	{
		private String resourceKey;
		private String fieldForArg;

		public TextRow(String key)
		{
			setResourceKey(key);
		}

		public String getResourceKey()
		{
			return resourceKey;
		}

		public void setResourceKey(String resourceKey)
		{
			this.resourceKey = resourceKey;
		}

		public String getFieldForArg()
		{
			return fieldForArg;
		}

		public void setFieldForArg(String fieldForArg)
		{
			this.fieldForArg = fieldForArg;
		}
	}

	public static class NameValuePairRow extends RowSpec
	{
		private String resourceKey,  field;
		private boolean useResourceLookup;

		public NameValuePairRow(String key, String field, boolean useResourceLookup)
		{
			setResourceKey(key);
			setField(field);
			setUseResourceLookup(useResourceLookup);
		}

		public String getResourceKey()
		{
			return resourceKey;
		}

		public void setResourceKey(String resourceKey)
		{
			this.resourceKey = resourceKey;
		}

		public String getField()
		{
			return field;
		}

		public void setField(String field)
		{
			this.field = field;
		}

		public void setUseResourceLookup(boolean useResourceLookup)
		{
			this.useResourceLookup = useResourceLookup;
		}

		public boolean isUseResourceLookup()
		{
			return useResourceLookup;
		}
	}

	public static class InternalURLRow extends RowSpec
	{
		private String resourceKey;

		public InternalURLRow(String key)
		{
			setResourceKey(key);
		}

		public String getResourceKey()
		{
			return resourceKey;
		}

		public void setResourceKey(String resourceKey)
		{
			this.resourceKey = resourceKey;
		}
	}

	public static class StylesheetRow extends RowSpec
	{
		private String fileName;

		public StylesheetRow(String fileName)
		{
			setFileName(fileName);
		}

		public String getFileName()
		{
			return fileName;
		}

		public void setFileName(String fileName)
		{
			this.fileName = fileName;
		}
	}
	public static class ShowImageRow extends RowSpec
	{
		private String imageFile;

		public ShowImageRow(String imageFile)
		{
			setImageFile(imageFile);
		}

		public String getImageFile()
		{
			return imageFile;
		}

		public void setImageFile(String imageFile)
		{
			this.imageFile = imageFile;
		}
	}
	public static class HtmlTextRow extends RowSpec
	{
		private String resourceKey;
		
		public HtmlTextRow(String key) {
			setResourceKey(key);
		}
		
		public void setResourceKey(String resourceKey)
		{
			this.resourceKey = resourceKey;
		}
		
		public String getResourceKey()
		{
			return resourceKey;
		}
		
	}
	public static class XmlContentRow extends RowSpec
	{
		private String label;
		private String resourceKey;
		
		public XmlContentRow(String key) {
			setResourceKey(key);
		}

		public void setLabel(String label)
		{
			this.label = label;
		}
		
		public String getLabel()
		{
			return label;
		}
		
		public void setResourceKey(String resourceKey)
		{
			this.resourceKey = resourceKey;
		}
		
		public String getResourceKey()
		{
			return resourceKey;
		}
		
	}
	public static class RowList extends RowSpec
	{
		private OMElement root;
		private String nodeKey;
		/**
		 * Has ten fixed slots that setNodes fills from index 0. Unused slots stay null, and
		 * hasNode treats the first null as the end of the list.
		 */
		private String[] nodes = new String[10];

		public RowList(String key) {
			setResourceKey(key);
		}
		public void setResourceKey(String nodeKey)
		{
			this.nodeKey = nodeKey;
		}

		public String getResourceKey()
		{
			return nodeKey;
		}

		public OMElement getRoot() {
			return root;
		}
		public void setRoot(OMElement root) {
			this.root = root;
		}
		
		public String[] getNodes() {
			return nodes;
		}
		/**
		 * Splits on commas and trims each piece, so " a, b ,c" fills slots 0 to 2 with a, b and c.
		 * An empty string stores one empty entry.
		 */
		public void setNodes(String nodelist) {
			int i = 0;
			int j;
			while ((j = nodelist.indexOf(',')) >= 0) {
				nodes[i++] = nodelist.substring(0, j).trim();
				nodelist = nodelist.substring(j+1);
			}
			nodes[i] = nodelist.trim();
		}
		/**
		 * Stops at the first null slot, so with nodes a, b, c, hasNode("d") returns false on
		 * reaching slot 3; matching is exact and case-sensitive.
		 */
		public boolean hasNode(String s) {
			for (int i = 0 ; i < nodes.length ; i++) {
				if (nodes[i] == null) {
					return false;
				}
				if (nodes[i].equals(s)) {
					return true;
				}
			}
			return false;
		}
		
		
	}
}
