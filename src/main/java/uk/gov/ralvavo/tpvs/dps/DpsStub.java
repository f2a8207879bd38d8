package uk.gov.ralvavo.tpvs.dps;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.types.NonNegativeInteger;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.apache.axis2.databinding.utils.NamedStaxOMBuilder;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.apache.axis2.util.StreamWrapper;

import uk.gov.ralvavo.tpvs.AdbStub;

/**
 * Axis2 ADB client stub for the notice service: DPSquery (count after a mark), DPSdate2Index (mark
 * for a date) and DPSretrieve (a page of notices). Calls are synchronous; a SOAP fault, DPSerror
 * detail included, reaches the caller as the AxisFault Axis2 builds from it.
 */
public class DpsStub extends AdbStub {
    /**
     * Namespace of every element the notice service reads and writes.
     */
    static final String NAMESPACE = "http://tpvs.ralvavo.gov.uk/dps";

    /**
     * A null configuration context makes Axis2 load its default configuration.
     */
    public DpsStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        // The order of these names fixes _operations: 0 is DPSdate2Index, 1 is DPSquery and 2 is
        // DPSretrieve. The call methods below rely on those indexes.
        super(configurationContext, targetEndpoint, "Dps", NAMESPACE, "DPSdate2Index", "DPSquery", "DPSretrieve");
    }

    public DpsStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    public DPSdate2IndexResponse DPSdate2Index(DPSdate2Index dPSdate2Index) throws RemoteException {
        DPSdate2IndexResponse response = new DPSdate2IndexResponse();
        // The response is filled only when send returns. A fault or an unreadable result throws
        // instead.
        response.localDPSdate2IndexResult = send(_operations[0], dPSdate2Index,
                reader -> readResult(reader, "DPSdate2IndexResult"));
        return response;
    }

    public DPSqueryResponse DPSquery(DPSquery dPSquery) throws RemoteException {
        DPSqueryResponse response = new DPSqueryResponse();
        response.localDPSqueryResult = send(_operations[1], dPSquery, reader -> readResult(reader, "DPSqueryResult"));
        return response;
    }

    public DPSretrieveResponse DPSretrieve(DPSretrieve dPSretrieve) throws RemoteException {
        return send(_operations[2], dPSretrieve, DPSretrieveResponse::parse);
    }

    private static QName name(String localName) {
        return new QName(NAMESPACE, localName);
    }

    /**
     * Reads a response holding one number.
     */
    private static long readResult(XMLStreamReader reader, String localName) throws XMLStreamException {
        // The reader starts before the response wrapper, for example DPSqueryResponse holding
        // DPSqueryResult. The number is the wrapper's only child.
        enter(reader);
        // A result that is not a whole number throws, and send turns that into an AxisFault.
        long result = ConverterUtil.convertToLong(readElement(reader, name(localName)));
        leave(reader);
        return result;
    }

    // ---- simple types ----

    /**
     * Base of the restricted string types: the value is written as the text of the element.
     */
    abstract static class SimpleValue extends AdbBean {
        /**
         * This is set through Request.setVendorID. It is null until then, and writing fails while
         * it is null.
         */
        protected String value;

        public String toString() {
            // Returns null when no value was set.
            return value;
        }

        protected void writeContent(OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            if (value == null) {
                throw new ADBException(typeName().getLocalPart() + " cannot be null!!");
            }
            xmlWriter.writeCharacters(value);
        }
    }

    /**
     * Each request type carries its own VendorID type: type0 in DPSdate2Index, type1 in DPSquery
     * and type2 in DPSretrieve.
     */
    public static class VendorID_type0 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "VendorID_type0", "ns1");

        protected QName typeName() {
            return MY_QNAME;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new VendorIDType0DataSource(this, this, MY_QNAME, factory), MY_QNAME);
        }
    }

    public static class VendorID_type1 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "VendorID_type1", "ns1");

        protected QName typeName() {
            return MY_QNAME;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new VendorIDType1DataSource(this, this, MY_QNAME, factory), MY_QNAME);
        }
    }

    public static class VendorID_type2 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "VendorID_type2", "ns1");

        protected QName typeName() {
            return MY_QNAME;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new VendorIDType2DataSource(this, this, MY_QNAME, factory), MY_QNAME);
        }
    }

    /**
     * The vendor id the service echoes in the header of a retrieve response.
     */
    public static class VendorID_type3 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "VendorID_type3", "ns1");

        protected QName typeName() {
            return MY_QNAME;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new VendorIDType3DataSource(this, this, MY_QNAME, factory), MY_QNAME);
        }
    }

    /**
     * The service the service echoes in the header of a retrieve response.
     */
    public static class Service_type3 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "Service_type3", "ns1");

        protected QName typeName() {
            return MY_QNAME;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new ServiceType3DataSource(this, this, MY_QNAME, factory), MY_QNAME);
        }
    }

    /**
     * Count of notices in a retrieve response.
     */
    public static class NItemsReturned_type1 {
        private final NonNegativeInteger value;

        NItemsReturned_type1(NonNegativeInteger value) {
            this.value = value;
        }

        public NonNegativeInteger getNItemsReturned_type2() {
            return value;
        }
    }

    /**
     * Sequence number of the last notice in a retrieve response: the mark to ask from next.
     */
    public static class HighWaterMark_type1 {
        private final NonNegativeInteger value;

        HighWaterMark_type1(NonNegativeInteger value) {
            this.value = value;
        }

        public NonNegativeInteger getHighWaterMark_type2() {
            return value;
        }
    }

    // ---- requests ----

    /**
     * What every request holds: who asks, for which service, and which notices. VendorID is sent
     * as the request's own vendor id type.
     */
    public abstract static class Request extends AdbBean {
        protected int localVersion;
        /**
         * setVendorID fills the value of the typed bean the subclass passed in here.
         */
        protected final SimpleValue localVendorID;
        protected String localService;
        protected String localEntityType;
        protected String localEntity;
        protected String localDataType;

        Request(SimpleValue vendorID) {
            localVendorID = vendorID;
        }

        /**
         * Version is a primitive, so an unset version is sent as 0.
         */
        public void setVersion(int param) {
            localVersion = param;
        }

        public void setVendorID(String param) {
            localVendorID.value = param;
        }

        public void setService(String param) {
            localService = param;
        }

        public void setEntityType(String param) {
            localEntityType = param;
        }

        /**
         * Optional: a null entity is left out of the request.
         */
        public void setEntity(String param) {
            localEntity = param;
        }

        public void setDataType(String param) {
            localDataType = param;
        }

        /**
         * The elements are written in the sequence the service expects, and subclasses append
         * theirs after DataType. A null Service, EntityType or DataType throws ADBException.
         */
        protected void writeContent(OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            writeElement("Version", ConverterUtil.convertToString(localVersion), xmlWriter);
            // Whichever VendorID type this is, it is written as an element named VendorID, without
            // xsi:type.
            localVendorID.serialize(name("VendorID"), factory, xmlWriter);
            writeElement("Service", localService, xmlWriter);
            writeElement("EntityType", localEntityType, xmlWriter);
            if (localEntity != null) {
                writeElement("Entity", localEntity, xmlWriter);
            }
            writeElement("DataType", localDataType, xmlWriter);
        }
    }

    /**
     * Count of the notices of a type after the mark in Got.
     */
    public static class DPSquery extends Request {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSquery", "ns1");

        /**
         * Got is a primitive, so an unset Got is sent as 0.
         */
        protected long localGot;

        public DPSquery() {
            super(new VendorID_type1());
        }

        protected QName typeName() {
            return MY_QNAME;
        }

        public void setGot(long param) {
            localGot = param;
        }

        protected void writeContent(OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            // The common fields come first, so Got follows DataType.
            super.writeContent(factory, xmlWriter);
            writeElement("Got", ConverterUtil.convertToString(localGot), xmlWriter);
        }
    }

    /**
     * The mark (sequence number) the service reached before a date.
     */
    public static class DPSdate2Index extends Request {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSdate2Index", "ns1");

        protected Calendar localDate;

        public DPSdate2Index() {
            super(new VendorID_type0());
        }

        protected QName typeName() {
            return MY_QNAME;
        }

        public void setDate(Calendar param) {
            localDate = param;
        }

        protected void writeContent(OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            super.writeContent(factory, xmlWriter);
            // The date is checked before conversion, so a missing date fails with the same kind of
            // message as the other required fields.
            if (localDate == null) {
                throw new ADBException("Date cannot be null!!");
            }
            // The date is written after the common fields, following DataType.
            writeElement("Date", ConverterUtil.convertToString(localDate), xmlWriter);
        }
    }

    /**
     * At most NItems notices of a type after the mark in Got.
     */
    public static class DPSretrieve extends Request {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSretrieve", "ns1");

        protected long localGot;
        /**
         * NItems is an upper bound on the page. The header's NItemsReturned gives how many notices
         * actually came.
         */
        protected int localNItems;

        public DPSretrieve() {
            super(new VendorID_type2());
        }

        protected QName typeName() {
            return MY_QNAME;
        }

        public void setGot(long param) {
            localGot = param;
        }

        public void setNItems(int param) {
            localNItems = param;
        }

        protected void writeContent(OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            super.writeContent(factory, xmlWriter);
            writeElement("Got", ConverterUtil.convertToString(localGot), xmlWriter);
            writeElement("NItems", ConverterUtil.convertToString(localNItems), xmlWriter);
        }
    }

    // ---- responses ----

    public static class DPSqueryResponse {
        protected long localDPSqueryResult;

        public long getDPSqueryResult() {
            return localDPSqueryResult;
        }
    }

    public static class DPSdate2IndexResponse {
        protected long localDPSdate2IndexResult;

        public long getDPSdate2IndexResult() {
            return localDPSdate2IndexResult;
        }
    }

    /**
     * The retrieve result: a header with the paging values, then the notices themselves, each
     * kept as the element the service sent.
     */
    public static class DPSretrieveResponse {
        protected DPSdata_type0 localDPSdata;

        public DPSdata_type0 getDPSdata() {
            return localDPSdata;
        }

        /**
         * The reader starts before DPSretrieveResponse, and the parse ends on its END_ELEMENT,
         * like the other parsers.
         */
        static DPSretrieveResponse parse(XMLStreamReader reader) throws Exception {
            DPSretrieveResponse object = new DPSretrieveResponse();
            DPSdata_type0 data = new DPSdata_type0();
            object.localDPSdata = data;
            enter(reader);
            expect(reader, name("DPSdata"));
            enter(reader);
            expect(reader, name("DPSheader"));
            // The header parse ends on DPSheader's end tag, which next steps past.
            data.localDPSheader = DPSheader_type1.parse(reader);
            reader.next();

            // Any element after the header is a notice; each is built whole, so it outlives
            // the response stream.
            List<OMElement> notices = new ArrayList<OMElement>();
            nextTag(reader);
            while (reader.isStartElement()) {
                // The builder consumes the notice up to its end tag, so next then moves past that
                // tag.
                NamedStaxOMBuilder builder = new NamedStaxOMBuilder(new StreamWrapper(reader), reader.getName());
                notices.add(builder.getOMElement());
                reader.next();
                nextTag(reader);
            }
            // With no notices this is an empty array, never null.
            data.localExtraElement = notices.toArray(new OMElement[notices.size()]);
            // The loop stopped on DPSdata's end tag. This steps past it, and leave then checks
            // that only the response's end tag remains.
            reader.next();
            leave(reader);
            return object;
        }
    }

    public static class DPSdata_type0 {
        protected DPSheader_type1 localDPSheader;
        protected OMElement[] localExtraElement;

        public DPSheader_type1 getDPSheader() {
            return localDPSheader;
        }

        public OMElement[] getExtraElement() {
            return localExtraElement;
        }
    }

    public static class DPSheader_type1 {
        protected boolean localMoreData;
        protected NItemsReturned_type1 localNItemsReturned;
        protected HighWaterMark_type1 localHighWaterMark;

        public boolean getMoreData() {
            return localMoreData;
        }

        public NItemsReturned_type1 getNItemsReturned() {
            return localNItemsReturned;
        }

        public HighWaterMark_type1 getHighWaterMark() {
            return localHighWaterMark;
        }

        static DPSheader_type1 parse(XMLStreamReader reader) throws Exception {
            DPSheader_type1 object = new DPSheader_type1();
            // expect left the reader on DPSheader's start tag, so enter moves to its first child.
            enter(reader);
            // Service and VendorID echo the request and may be left out; nothing reads them.
            nextTag(reader);
            // The order matters: Service is looked for first, then VendorID. The two are skipped
            // only when they come in that order.
            for (String echoed : new String[] {"Service", "VendorID"}) {
                if (isAt(reader, name(echoed))) {
                    reader.getElementText();
                    reader.next();
                    nextTag(reader);
                }
            }
            // The three paging values are required, in this order. Any other element here throws
            // ADBException.
            object.localMoreData = ConverterUtil.convertToBoolean(readElement(reader, name("MoreData")));
            object.localNItemsReturned = new NItemsReturned_type1(
                    ConverterUtil.convertToNonNegativeInteger(readElement(reader, name("NItemsReturned"))));
            object.localHighWaterMark = new HighWaterMark_type1(
                    ConverterUtil.convertToNonNegativeInteger(readElement(reader, name("HighWaterMark"))));
            leave(reader);
            return object;
        }
    }
}
