package uk.co.privevel.pdv.xml.elementdisplay;

import java.util.Iterator;

import org.apache.axiom.om.OMElement;

import uk.co.privevel.util.XMLUtil;

/**
 * Format an Address element
 */
public class Address extends ElementProcessor {
	
	
	/**
	 * Seperator to join elements together
	 */
	private static final String SEPERATOR = ", ";
	
	/**
	 * Line element String constant
	 */
	private static final String LINE = "Line";
	
	/**
	 * Post Code element String constant
	 */
	private static final Object POST_CODE = "PostCode";

	/**
	 * Get the address as a single paragraph of information e.g.
	 * 
	 * 1 Sample Street, Sampletown, SHIRE, AB1 2CD
	 * 
	 * 
	 * @param property
	 *            xml element name e.g. homeAddress
	 * @param element
	 *            xml element contained in a node
	 * @return readable text.
	 */
	@Override
	public Object getElementText(String property, OMElement element) {
		StringBuffer lines = new StringBuffer();
		String postCode = null;
		Iterator<OMElement> i = element.getChildElements();

		
		while (i.hasNext()) {
			OMElement elementToParse = i.next();
			if (elementToParse.getLocalName().equals(LINE)) {
				// The separator goes in only once some text is already present, so "1 Sample
				// Street" then "Sampletown" gives "1 Sample Street, Sampletown".
				lines.append((lines.length() > 0) ? SEPERATOR
						+ XMLUtil.getElementText(elementToParse)
						: XMLUtil.getElementText(elementToParse));
			}
			
			if (elementToParse.getLocalName().equals(POST_CODE)) {
				// If several PostCode children exist, only the last one is kept.
				postCode = XMLUtil.getElementText(elementToParse);
			}
		}
		
		// The post code always comes last, after all Line text, even when it appears earlier among
		// the children. With no lines the result begins with the separator, e.g. ", AB1 2CD".
		return lines.toString()+((postCode != null)? SEPERATOR + postCode : "");
	}


}
