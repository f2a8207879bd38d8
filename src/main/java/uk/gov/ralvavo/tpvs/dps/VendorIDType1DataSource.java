/*
 * Wraps a VendorID_type1 object from DpsStub as an Axis2 data source, so its XML is produced only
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

class VendorIDType1DataSource extends ADBDataSource {
    final DpsStub.VendorID_type1 vendorIDType1;
    private final OMFactory factory;

    VendorIDType1DataSource(DpsStub.VendorID_type1 idType, ADBBean bean, QName qName, OMFactory factory) {
        super(bean, qName);
        this.vendorIDType1 = idType;
        this.factory = factory;
    }

    public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
        // The element name comes from the type's MY_QNAME, not the qName given to the superclass
        // constructor.
        vendorIDType1.serialize(DpsStub.VendorID_type1.MY_QNAME, factory, xmlWriter);
    }
}
