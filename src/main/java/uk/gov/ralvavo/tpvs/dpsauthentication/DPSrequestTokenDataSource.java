/*
 * Wraps an outgoing DPSrequestToken object from DpsauthenticationStub as an Axis2 data source, so
 * its XML is written only when the writer asks for it, by handing the stored OM factory and writer
 * to the object's own serialize.
 */
package uk.gov.ralvavo.tpvs.dpsauthentication;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBDataSource;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;

class DPSrequestTokenDataSource extends ADBDataSource {
    final DpsauthenticationStub.DPSrequestToken dpsRequestToken;
    private final OMFactory factory;

    DPSrequestTokenDataSource(DpsauthenticationStub.DPSrequestToken token, ADBBean bean, QName qName, OMFactory factory) {
        super(bean, qName);
        this.dpsRequestToken = token;
        this.factory = factory;
    }

    public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
        // The element name comes from the type's MY_QNAME, not the qName given to the superclass
        // constructor, so both should match.
        dpsRequestToken.serialize(DpsauthenticationStub.DPSrequestToken.MY_QNAME, factory, xmlWriter);
    }
}
