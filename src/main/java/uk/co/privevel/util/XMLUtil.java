package uk.co.privevel.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

/**
 * Utility methods for manipulating XML using <code>Axiom</code>.
 */
public class XMLUtil
{

	/**
	 * Produces a map of the xml with the pseudo xPath as the key, and the element as the value.
	 * This doesn't use namespaces.
	 * @param element root element of the xml to convert
	 * @return a map for quick access to the elements
	 */
	@SuppressWarnings({ "unchecked", "boxing" })
	public static HashMap<String, Object> convertXMLToHashMapPseudoXPathKeys(OMElement element)
	{
		final HashMap<String, Object> hashMap = new HashMap<String, Object>();
		// A null parent marks the root; the root itself is never stored as a key.
		parseElement(null, element, hashMap);

		return hashMap;
	}

	@SuppressWarnings("unchecked")
	private static void parseElement(ArrayList<OMElement> parent, OMElement element, HashMap<String, Object> hashMap) {
		final boolean parentRoot;
		if (parent != null) {
			// Keys are slash-joined local names from below the root, e.g. "a/b" for
			// <root><a><b/></a></root>; namespaces are dropped.
			final String path = extractPath(parent, element.getLocalName());
			final Object value = hashMap.get(path);
			if (value != null) {
				// Repeated siblings turn a single OMElement value into a List, so callers must
				// handle both types.
				if (value instanceof List) {
					((List<OMElement>)value).add(element);
				} else {
					final List<OMElement> newValue = new ArrayList<OMElement>();
					newValue.add((OMElement)value);
					newValue.add(element);
					hashMap.put(path, newValue);
				}
			} else {
				hashMap.put(extractPath(parent, element.getLocalName()), element);
			}
		}

		if (parent == null) {
			parentRoot = true;
			// The root name is not added, so paths start at the root's children.
			parent = new ArrayList<OMElement>();
		} else {
			parent.add(element);
			parentRoot = false;
		}

		// add attributes to this level:
		final Iterator<OMAttribute> attributes = element.getAllAttributes();
		while (attributes.hasNext()) {
			// Each child gets its own copy of the path so siblings do not see each other's
			// segments.
			parseAttribute((ArrayList<OMElement>)parent.clone(), attributes.next(), hashMap);
		}

		// go through each element and see if we have to parse it:
		for (Iterator<OMElement> childElements = element.getChildElements(); childElements.hasNext();) {

			parseElement((ArrayList<OMElement>)parent.clone(), childElements.next(), hashMap);
		}
	}

	private static String extractPath(ArrayList<OMElement> parent, String elementName) {
		StringBuffer pathString = new StringBuffer();
		if (parent != null && parent.size() > 0) {
			for (OMElement element : parent) {
				pathString.append(element.getLocalName() + "/");
			}
		}

		pathString.append(elementName);

		return pathString.toString();
	}

	private static void parseAttribute(ArrayList<OMElement> parent, OMAttribute element, HashMap<String, Object> hashMap) {
		// Attributes use "@name" as the last step; a duplicate attribute path overwrites rather
		// than becoming a list.
		hashMap.put(extractPath(parent, "@" + element.getLocalName()), element);
	}

	/** Returns the text inside the element */
	public static String getElementText(OMElement element) {
		// Trimming drops leading and trailing whitespace, so whitespace-only text becomes empty.
		return element.getText().trim();
	}
	/** Returns the text of the attribute */
	public static Object getElementText(OMAttribute element) {
		return element.getAttributeValue().trim();
	}


	/**
	 * Creates a document from the specified string.
	 * @param xml the string to build from
	 * @return the document
	 * @throws XMLStreamException
	 * @throws FactoryConfigurationError
	 */
	public static OMDocument createDocumentFromString(String xml) throws XMLStreamException, FactoryConfigurationError {

		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are switched off so parsing cannot pull in outside files or URLs.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		XMLStreamReader parser = factory.createXMLStreamReader(new StringReader(xml));
		// The document is built lazily from the parser, so parse errors can surface later, when
		// nodes are read.
		StAXOMBuilder builder = new StAXOMBuilder(OMAbstractFactory.getOMFactory(), parser);
		
		return builder.getDocument();
	}

	/**
	 * Creates a document from the specified file.
	 * @param file the file to read the XML from
	 * @return the document
	 * @throws FileNotFoundException 
	 * @throws FactoryConfigurationError 
	 * @throws XMLStreamException 
	 */
	public static OMDocument createDocumentFromFile(File file) throws XMLStreamException, FactoryConfigurationError, FileNotFoundException {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		FileInputStream in = new FileInputStream(file);
		try {
			XMLStreamReader parser = factory.createXMLStreamReader(
					new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8"))));
			StAXOMBuilder builder = new StAXOMBuilder(OMAbstractFactory.getOMFactory(), parser);
			OMDocument document = builder.getDocument();
			// Build the whole document now so the file can be closed before returning.
			document.build();
			
			return document;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more can be done here
			}
		}
	}
}
