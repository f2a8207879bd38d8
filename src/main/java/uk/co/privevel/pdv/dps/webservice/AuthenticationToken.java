package uk.co.privevel.pdv.dps.webservice;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;

import uk.co.privevel.util.XMLUtil;

/**
 * The token the authentication service hands out: one XML element, sent as a SOAP header on each
 * notice service call.
 */
public class AuthenticationToken
{
    /**
     * The parsed root element. The getter always returns this same instance, so every caller
     * shares it.
     */
    private OMElement authenticationToken;

    /**
     * @param xml the token element as text
     * @throws XMLStreamException if the text is not well-formed XML
     */
    public AuthenticationToken(String xml) throws XMLStreamException
    {
        // Only the document's root element is kept, since it is what goes in the header.
        authenticationToken = XMLUtil.createDocumentFromString(xml).getOMDocumentElement();
        // Built now, so a parse error shows here and not in a later call.
        authenticationToken.build();
    }

    public OMElement getAuthenticationToken()
    {
        return authenticationToken;
    }
}
