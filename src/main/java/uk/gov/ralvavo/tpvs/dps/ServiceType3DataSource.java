/*
 * Wraps a Service_type3 object from DpsStub as an Axis2 data source, so its XML is produced only
 * when the writer asks for it, by handing the stored OM factory and writer to the object's own
 * serialize.
 */
package uk.gov.ralvavo.tpvs.dps;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBDataSource;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;

class ServiceType3DataSource extends ADBDataSource {
    final DpsStub.Service_type3 serviceType3;
    private final OMFactory factory;

    ServiceType3DataSource(DpsStub.Service_type3 serviceType, ADBBean bean, QName qName, OMFactory factory) {
        super(bean, qName);
        this.serviceType3 = serviceType;
        this.factory = factory;
    }

    public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
        // The element name comes from the type's MY_QNAME, not the qName given to the superclass
        // constructor.
        serviceType3.serialize(DpsStub.Service_type3.MY_QNAME, factory, xmlWriter);
    }
}
