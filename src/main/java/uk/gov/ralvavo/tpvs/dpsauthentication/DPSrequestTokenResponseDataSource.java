/*
 * Wraps a DPSrequestTokenResponse object from DpsauthenticationStub as an Axis2 data source, so
 * its XML is written only when the writer asks for it, by handing the stored OM factory and writer
 * to the object's own serialize method.
 */
package uk.gov.ralvavo.tpvs.dpsauthentication;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBDataSource;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;

class DPSrequestTokenResponseDataSource extends ADBDataSource {
    final DpsauthenticationStub.DPSrequestTokenResponse dpsRequestTokenResponse;
    private final OMFactory factory;

    DPSrequestTokenResponseDataSource(DpsauthenticationStub.DPSrequestTokenResponse response, ADBBean bean, QName qName, OMFactory factory) {
        super(bean, qName);
        this.dpsRequestTokenResponse = response;
        this.factory = factory;
    }

    public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
        // The element name comes from the response type's MY_QNAME, not the qName given to the
        // superclass constructor, so the two should agree.
        dpsRequestTokenResponse.serialize(DpsauthenticationStub.DPSrequestTokenResponse.MY_QNAME, factory, xmlWriter);
    }
}
