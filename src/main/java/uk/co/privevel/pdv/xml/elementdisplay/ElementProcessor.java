package uk.co.privevel.pdv.xml.elementdisplay;

import java.util.List;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * Override functionality for formatting specific elements differently or in
 * some cases combining their parents child elements
 */
public abstract class ElementProcessor {


	/**
	 * 
	 * get the element text using a specific processor
	 * 
	 * @param property eement name
	 * @param element specific element
	 * @return object (String) representation of text
	 */
	public Object getElementText(String property, OMElement element) {
		// Subclasses override only the overloads they support; calling any other overload throws
		// at run time instead of returning empty text.
		throw new IllegalStateException("method not implemented for this processor");
	}
	
	/**
	 * Get element text for elements that occur in lists
	 * @param property The name of the element
	 * @param col the elements
	 * @return a text representation of the elements. 
	 */
	public Object getElementText(String property, List<OMElement> col) {
		// The list form is meant for processors that combine several sibling elements into one
		// text.
		throw new IllegalStateException("method not implemented for this processor");
	}
	
	/**
	 * Get element text for tree nodes that are attributes
	 * @param property The name of the element
	 * @param attribute the attribute
	 * @return a text representation of the attribute.
	 */
	public Object getElementText(String property, OMAttribute attribute) {
		// Attribute nodes need their own overload because an attribute is not an OMElement.
		throw new IllegalStateException("method not implemented for this processor");
	}
}
