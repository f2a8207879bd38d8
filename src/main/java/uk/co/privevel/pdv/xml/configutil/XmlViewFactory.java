package uk.co.privevel.pdv.xml.configutil;

import javax.swing.text.Element;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

/**
 * This class implements the factory interface for creating views on elements.
 */
public class XmlViewFactory implements ViewFactory {

    /**
     * Creates a view from an element.
     *
     * @param elem The data model element
     * @return the view
     */
    @Override
    public View create(Element elem) {
        // Every element gets the same XmlView type, whatever its kind, and a new view is created
        // on each call.
        return new XmlView(elem);
    }

}
