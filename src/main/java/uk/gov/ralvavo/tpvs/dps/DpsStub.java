package uk.gov.ralvavo.tpvs.dps;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.OperationClient;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.client.Stub;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.databinding.ADBBean;
import org.apache.axis2.databinding.ADBDataSource;
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.types.NonNegativeInteger;
import org.apache.axis2.databinding.utils.BeanUtil;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.apache.axis2.databinding.utils.NamedStaxOMBuilder;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLSerializer;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutInAxisOperation;
import org.apache.axis2.util.StreamWrapper;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * Axis2 ADB client stub for the notice service: DPSquery (count after a mark), DPSdate2Index (mark
 * for a date) and DPSretrieve (a page of notices). Calls are synchronous; a SOAP fault, DPSerror
 * detail included, reaches the caller as the AxisFault Axis2 builds from it.
 */
public class DpsStub extends Stub {
    /**
     * Namespace of every element the notice service reads and writes.
     */
    static final String NAMESPACE = "http://tpvs.ralvavo.gov.uk/dps";
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    protected AxisOperation[] _operations;

    private static int counter = 0;

    private static synchronized String getUniqueSuffix() {
        // reset the counter if it is greater than 99999
        if (counter > 99999) {
            counter = 0;
        }
        counter = counter + 1;
        return Long.toString(System.currentTimeMillis()) + "_" + counter;
    }

    private void populateAxisService() throws AxisFault {
        // Each stub gets its own service name, so several stubs can share a configuration context.
        _service = new AxisService("Dps" + getUniqueSuffix());
        addAnonymousOperations();

        String[] names = {"DPSdate2Index", "DPSquery", "DPSretrieve"};
        _operations = new AxisOperation[names.length];
        for (int i = 0; i < names.length; i++) {
            AxisOperation operation = new OutInAxisOperation();
            operation.setName(new QName(NAMESPACE, names[i]));
            _service.addOperation(operation);
            _operations[i] = operation;
        }
    }

    /**
     * A null configuration context makes Axis2 load its default configuration.
     */
    public DpsStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        populateAxisService();
        _serviceClient = new ServiceClient(configurationContext, _service);
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
        _serviceClient.getOptions().setUseSeparateListener(false);
    }

    public DpsStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    public DPSdate2IndexResponse DPSdate2Index(DPSdate2Index dPSdate2Index) throws RemoteException {
        SOAPFactory factory = getFactory(_serviceClient.getOptions().getSoapVersionURI());
        return (DPSdate2IndexResponse) send(_operations[0],
                dPSdate2Index.getOMElement(DPSdate2Index.MY_QNAME, factory), factory, DPSdate2IndexResponse.class);
    }

    public DPSqueryResponse DPSquery(DPSquery dPSquery) throws RemoteException {
        SOAPFactory factory = getFactory(_serviceClient.getOptions().getSoapVersionURI());
        return (DPSqueryResponse) send(_operations[1],
                dPSquery.getOMElement(DPSquery.MY_QNAME, factory), factory, DPSqueryResponse.class);
    }

    public DPSretrieveResponse DPSretrieve(DPSretrieve dPSretrieve) throws RemoteException {
        SOAPFactory factory = getFactory(_serviceClient.getOptions().getSoapVersionURI());
        return (DPSretrieveResponse) send(_operations[2],
                dPSretrieve.getOMElement(DPSretrieve.MY_QNAME, factory), factory, DPSretrieveResponse.class);
    }

    /**
     * Sends the request with the service client's headers (the authentication token) and binds
     * the first element of the response body to the given type. The transport is released in
     * every case; the response is fully read by then.
     */
    private Object send(AxisOperation operation, OMElement request, SOAPFactory factory, Class type)
            throws RemoteException {
        MessageContext _messageContext = null;
        try {
            OperationClient _operationClient = _serviceClient.createClient(operation.getName());
            _operationClient.getOptions().setAction(NAMESPACE + "/" + operation.getName().getLocalPart());
            _operationClient.getOptions().setExceptionToBeThrownOnSOAPFault(true);

            _messageContext = new MessageContext();
            SOAPEnvelope env = factory.getDefaultEnvelope();
            env.getBody().addChild(request);
            _serviceClient.addHeadersToEnvelope(env);
            _messageContext.setEnvelope(env);
            _operationClient.addMessageContext(_messageContext);

            _operationClient.execute(true);

            MessageContext _returnMessageContext = _operationClient.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
            SOAPEnvelope _returnEnv = _returnMessageContext.getEnvelope();
            return fromOM(_returnEnv.getBody().getFirstElement(), type);
        } finally {
            if (_messageContext != null && _messageContext.getTransportOut() != null) {
                _messageContext.getTransportOut().getSender().cleanup(_messageContext);
            }
        }
    }

    private Object fromOM(OMElement param, Class type) throws AxisFault {
        try {
            XMLStreamReader reader = param.getXMLStreamReaderWithoutCaching();
            if (DPSdate2IndexResponse.class.equals(type)) {
                return DPSdate2IndexResponse.Factory.parse(reader);
            }
            if (DPSqueryResponse.class.equals(type)) {
                return DPSqueryResponse.Factory.parse(reader);
            }
            if (DPSretrieveResponse.class.equals(type)) {
                return DPSretrieveResponse.Factory.parse(reader);
            }
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
        return null;
    }

    // ---- serialization helpers shared by the beans ----

    private static String generatePrefix(String namespace) {
        if (NAMESPACE.equals(namespace)) {
            return "ns1";
        }
        return BeanUtil.getUniquePrefix();
    }

    /**
     * Writes a start tag, declaring its namespace when the writer has no prefix for it yet.
     */
    static void writeStartElement(QName name, XMLStreamWriter xmlWriter) throws XMLStreamException {
        String namespace = name.getNamespaceURI();
        if (namespace == null || namespace.length() == 0) {
            xmlWriter.writeStartElement(name.getLocalPart());
            return;
        }
        if (xmlWriter.getPrefix(namespace) != null) {
            xmlWriter.writeStartElement(namespace, name.getLocalPart());
        } else {
            String prefix = generatePrefix(namespace);
            xmlWriter.writeStartElement(prefix, name.getLocalPart(), namespace);
            xmlWriter.writeNamespace(prefix, namespace);
            xmlWriter.setPrefix(prefix, namespace);
        }
    }

    /**
     * Writes xsi:type for the named type of this service.
     */
    static void writeType(String typeName, XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (xmlWriter.getPrefix(XSI_NAMESPACE) == null) {
            xmlWriter.writeNamespace("xsi", XSI_NAMESPACE);
            xmlWriter.setPrefix("xsi", XSI_NAMESPACE);
        }
        xmlWriter.writeAttribute(XSI_NAMESPACE, "type", xmlWriter.getPrefix(NAMESPACE) + ":" + typeName);
    }

    /**
     * Writes one child element holding text; a required value that was never set is an error.
     */
    static void writeElement(String localName, String value, XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (value == null) {
            throw new ADBException(localName + " cannot be null!!");
        }
        writeStartElement(new QName(NAMESPACE, localName), xmlWriter);
        xmlWriter.writeCharacters(value);
        xmlWriter.writeEndElement();
    }

    /**
     * A pull parser over the bean's own serialized form.
     */
    static XMLStreamReader pullParser(ADBBean bean, QName qName) throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = StAXUtils.createXMLStreamWriter(out);
        bean.serialize(qName, OMAbstractFactory.getOMFactory(), new MTOMAwareXMLSerializer(writer));
        writer.flush();
        return StAXUtils.createXMLStreamReader(new StringReader(out.toString()));
    }

    // ---- parsing helpers: each Factory.parse ends on the END_ELEMENT of its element ----

    static void nextTag(XMLStreamReader reader) throws XMLStreamException {
        while (!reader.isStartElement() && !reader.isEndElement()) {
            reader.next();
        }
    }

    static boolean isAt(XMLStreamReader reader, String localName) {
        return reader.isStartElement() && new QName(NAMESPACE, localName).equals(reader.getName());
    }

    static void expect(XMLStreamReader reader, String localName) throws XMLStreamException {
        nextTag(reader);
        if (!isAt(reader, localName)) {
            throw new ADBException("Unexpected subelement " + reader.getName());
        }
    }

    /**
     * Moves from before the element's start tag to its first child (or its end).
     */
    static void enter(XMLStreamReader reader) throws XMLStreamException {
        nextTag(reader);
        reader.next();
    }

    /**
     * Reads the text of the named child, which must come next, and moves past it.
     */
    static String readElement(XMLStreamReader reader, String localName) throws XMLStreamException {
        expect(reader, localName);
        String text = reader.getElementText();
        reader.next();
        return text;
    }

    /**
     * Checks that nothing but the end tag of the current element is left.
     */
    static void leave(XMLStreamReader reader) throws XMLStreamException {
        nextTag(reader);
        if (reader.isStartElement()) {
            throw new ADBException("Unexpected subelement " + reader.getName());
        }
    }

    // ---- simple types ----

    /**
     * Base of the restricted string types: the value is written as the text of the element.
     */
    abstract static class SimpleValue implements ADBBean {
        protected String value;

        abstract QName typeName();

        public String toString() {
            return value;
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            serialize(parentQName, factory, xmlWriter, false);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter,
                              boolean serializeType) throws XMLStreamException {
            if (value == null) {
                throw new ADBException(typeName().getLocalPart() + " cannot be null!!");
            }
            writeStartElement(parentQName, xmlWriter);
            if (serializeType) {
                writeType(typeName().getLocalPart(), xmlWriter);
            }
            xmlWriter.writeCharacters(value);
            xmlWriter.writeEndElement();
        }

        public XMLStreamReader getPullParser(QName qName) throws XMLStreamException {
            return pullParser(this, qName);
        }
    }

    public static class VendorID_type0 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "VendorID_type0", "ns1");

        QName typeName() {
            return MY_QNAME;
        }

        public void setVendorID_type0(String param) {
            value = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            OMDataSource dataSource = new VendorIDType0DataSource(this, this, MY_QNAME, factory);
            return factory.createOMElement(dataSource, MY_QNAME);
        }
    }

    public static class VendorID_type1 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "VendorID_type1", "ns1");

        QName typeName() {
            return MY_QNAME;
        }

        public void setVendorID_type1(String param) {
            value = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            OMDataSource dataSource = new VendorIDType1DataSource(this, this, MY_QNAME, factory);
            return factory.createOMElement(dataSource, MY_QNAME);
        }
    }

    public static class VendorID_type2 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "VendorID_type2", "ns1");

        QName typeName() {
            return MY_QNAME;
        }

        public void setVendorID_type2(String param) {
            value = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            OMDataSource dataSource = new VendorIDType2DataSource(this, this, MY_QNAME, factory);
            return factory.createOMElement(dataSource, MY_QNAME);
        }
    }

    /**
     * The vendor id the service echoes in the header of a retrieve response.
     */
    public static class VendorID_type3 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "VendorID_type3", "ns1");

        QName typeName() {
            return MY_QNAME;
        }

        public String getVendorID_type3() {
            return value;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            OMDataSource dataSource = new VendorIDType3DataSource(this, this, MY_QNAME, factory);
            return factory.createOMElement(dataSource, MY_QNAME);
        }

        public static class Factory {
            public static VendorID_type3 parse(XMLStreamReader reader) throws Exception {
                VendorID_type3 object = new VendorID_type3();
                nextTag(reader);
                object.value = reader.getElementText();
                return object;
            }
        }
    }

    /**
     * The service the service echoes in the header of a retrieve response.
     */
    public static class Service_type3 extends SimpleValue {
        public static final QName MY_QNAME = new QName(NAMESPACE, "Service_type3", "ns1");

        QName typeName() {
            return MY_QNAME;
        }

        public String getService_type3() {
            return value;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            OMDataSource dataSource = new ServiceType3DataSource(this, this, MY_QNAME, factory);
            return factory.createOMElement(dataSource, MY_QNAME);
        }

        public static class Factory {
            public static Service_type3 parse(XMLStreamReader reader) throws Exception {
                Service_type3 object = new Service_type3();
                nextTag(reader);
                object.value = reader.getElementText();
                return object;
            }
        }
    }

    /**
     * Count of notices in a retrieve response.
     */
    public static class NItemsReturned_type1 {
        protected NonNegativeInteger localNItemsReturned_type2;

        public NonNegativeInteger getNItemsReturned_type2() {
            return localNItemsReturned_type2;
        }

        public static class Factory {
            public static NItemsReturned_type1 parse(XMLStreamReader reader) throws Exception {
                NItemsReturned_type1 object = new NItemsReturned_type1();
                nextTag(reader);
                object.localNItemsReturned_type2 = ConverterUtil.convertToNonNegativeInteger(reader.getElementText());
                return object;
            }
        }
    }

    /**
     * Sequence number of the last notice in a retrieve response: the mark to ask from next.
     */
    public static class HighWaterMark_type1 {
        protected NonNegativeInteger localHighWaterMark_type2;

        public NonNegativeInteger getHighWaterMark_type2() {
            return localHighWaterMark_type2;
        }

        public static class Factory {
            public static HighWaterMark_type1 parse(XMLStreamReader reader) throws Exception {
                HighWaterMark_type1 object = new HighWaterMark_type1();
                nextTag(reader);
                object.localHighWaterMark_type2 = ConverterUtil.convertToNonNegativeInteger(reader.getElementText());
                return object;
            }
        }
    }

    // ---- requests ----

    /**
     * Count of the notices of a type after the mark in Got.
     */
    public static class DPSquery implements ADBBean {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSquery", "ns1");

        protected int localVersion;
        protected VendorID_type1 localVendorID;
        protected String localService;
        protected String localEntityType;
        protected String localEntity;
        protected String localDataType;
        protected long localGot;

        public void setVersion(int param) {
            localVersion = param;
        }

        public void setVendorID(String param) {
            localVendorID = new VendorID_type1();
            localVendorID.setVendorID_type1(param);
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

        public void setGot(long param) {
            localGot = param;
        }

        public OMElement getOMElement(final QName parentQName, final OMFactory factory) {
            OMDataSource dataSource = new ADBDataSource(this, MY_QNAME) {
                public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
                    DPSquery.this.serialize(MY_QNAME, factory, xmlWriter);
                }
            };
            return factory.createOMElement(dataSource, MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            serialize(parentQName, factory, xmlWriter, false);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter,
                              boolean serializeType) throws XMLStreamException {
            writeStartElement(parentQName, xmlWriter);
            if (serializeType) {
                writeType("DPSquery", xmlWriter);
            }
            writeElement("Version", ConverterUtil.convertToString(localVersion), xmlWriter);
            if (localVendorID == null) {
                throw new ADBException("VendorID cannot be null!!");
            }
            localVendorID.serialize(new QName(NAMESPACE, "VendorID"), factory, xmlWriter);
            writeElement("Service", localService, xmlWriter);
            writeElement("EntityType", localEntityType, xmlWriter);
            if (localEntity != null) {
                writeElement("Entity", localEntity, xmlWriter);
            }
            writeElement("DataType", localDataType, xmlWriter);
            writeElement("Got", ConverterUtil.convertToString(localGot), xmlWriter);
            xmlWriter.writeEndElement();
        }

        public XMLStreamReader getPullParser(QName qName) throws XMLStreamException {
            return pullParser(this, qName);
        }
    }

    /**
     * The mark (sequence number) the service reached before a date.
     */
    public static class DPSdate2Index implements ADBBean {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSdate2Index", "ns1");

        protected int localVersion;
        protected VendorID_type0 localVendorID;
        protected String localService;
        protected String localEntityType;
        protected String localEntity;
        protected String localDataType;
        protected Calendar localDate;

        public void setVersion(int param) {
            localVersion = param;
        }

        public void setVendorID(String param) {
            localVendorID = new VendorID_type0();
            localVendorID.setVendorID_type0(param);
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

        public void setDate(Calendar param) {
            localDate = param;
        }

        public OMElement getOMElement(final QName parentQName, final OMFactory factory) {
            OMDataSource dataSource = new ADBDataSource(this, MY_QNAME) {
                public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
                    DPSdate2Index.this.serialize(MY_QNAME, factory, xmlWriter);
                }
            };
            return factory.createOMElement(dataSource, MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            serialize(parentQName, factory, xmlWriter, false);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter,
                              boolean serializeType) throws XMLStreamException {
            writeStartElement(parentQName, xmlWriter);
            if (serializeType) {
                writeType("DPSdate2Index", xmlWriter);
            }
            writeElement("Version", ConverterUtil.convertToString(localVersion), xmlWriter);
            if (localVendorID == null) {
                throw new ADBException("VendorID cannot be null!!");
            }
            localVendorID.serialize(new QName(NAMESPACE, "VendorID"), factory, xmlWriter);
            writeElement("Service", localService, xmlWriter);
            writeElement("EntityType", localEntityType, xmlWriter);
            if (localEntity != null) {
                writeElement("Entity", localEntity, xmlWriter);
            }
            writeElement("DataType", localDataType, xmlWriter);
            if (localDate == null) {
                throw new ADBException("Date cannot be null!!");
            }
            writeElement("Date", ConverterUtil.convertToString(localDate), xmlWriter);
            xmlWriter.writeEndElement();
        }

        public XMLStreamReader getPullParser(QName qName) throws XMLStreamException {
            return pullParser(this, qName);
        }
    }

    /**
     * At most NItems notices of a type after the mark in Got.
     */
    public static class DPSretrieve implements ADBBean {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSretrieve", "ns1");

        protected int localVersion;
        protected VendorID_type2 localVendorID;
        protected String localService;
        protected String localEntityType;
        protected String localEntity;
        protected String localDataType;
        protected long localGot;
        protected int localNItems;

        public void setVersion(int param) {
            localVersion = param;
        }

        public void setVendorID(String param) {
            localVendorID = new VendorID_type2();
            localVendorID.setVendorID_type2(param);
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

        public void setGot(long param) {
            localGot = param;
        }

        public void setNItems(int param) {
            localNItems = param;
        }

        public OMElement getOMElement(final QName parentQName, final OMFactory factory) {
            OMDataSource dataSource = new ADBDataSource(this, MY_QNAME) {
                public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
                    DPSretrieve.this.serialize(MY_QNAME, factory, xmlWriter);
                }
            };
            return factory.createOMElement(dataSource, MY_QNAME);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            serialize(parentQName, factory, xmlWriter, false);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter,
                              boolean serializeType) throws XMLStreamException {
            writeStartElement(parentQName, xmlWriter);
            if (serializeType) {
                writeType("DPSretrieve", xmlWriter);
            }
            writeElement("Version", ConverterUtil.convertToString(localVersion), xmlWriter);
            if (localVendorID == null) {
                throw new ADBException("VendorID cannot be null!!");
            }
            localVendorID.serialize(new QName(NAMESPACE, "VendorID"), factory, xmlWriter);
            writeElement("Service", localService, xmlWriter);
            writeElement("EntityType", localEntityType, xmlWriter);
            if (localEntity != null) {
                writeElement("Entity", localEntity, xmlWriter);
            }
            writeElement("DataType", localDataType, xmlWriter);
            writeElement("Got", ConverterUtil.convertToString(localGot), xmlWriter);
            writeElement("NItems", ConverterUtil.convertToString(localNItems), xmlWriter);
            xmlWriter.writeEndElement();
        }

        public XMLStreamReader getPullParser(QName qName) throws XMLStreamException {
            return pullParser(this, qName);
        }
    }

    // ---- responses ----

    public static class DPSqueryResponse {
        protected long localDPSqueryResult;

        public long getDPSqueryResult() {
            return localDPSqueryResult;
        }

        public static class Factory {
            public static DPSqueryResponse parse(XMLStreamReader reader) throws Exception {
                DPSqueryResponse object = new DPSqueryResponse();
                enter(reader);
                object.localDPSqueryResult = ConverterUtil.convertToLong(readElement(reader, "DPSqueryResult"));
                leave(reader);
                return object;
            }
        }
    }

    public static class DPSdate2IndexResponse {
        protected long localDPSdate2IndexResult;

        public long getDPSdate2IndexResult() {
            return localDPSdate2IndexResult;
        }

        public static class Factory {
            public static DPSdate2IndexResponse parse(XMLStreamReader reader) throws Exception {
                DPSdate2IndexResponse object = new DPSdate2IndexResponse();
                enter(reader);
                object.localDPSdate2IndexResult = ConverterUtil.convertToLong(readElement(reader, "DPSdate2IndexResult"));
                leave(reader);
                return object;
            }
        }
    }

    public static class DPSretrieveResponse {
        protected DPSdata_type0 localDPSdata;

        public DPSdata_type0 getDPSdata() {
            return localDPSdata;
        }

        public static class Factory {
            public static DPSretrieveResponse parse(XMLStreamReader reader) throws Exception {
                DPSretrieveResponse object = new DPSretrieveResponse();
                enter(reader);
                expect(reader, "DPSdata");
                object.localDPSdata = DPSdata_type0.Factory.parse(reader);
                reader.next();
                leave(reader);
                return object;
            }
        }
    }

    /**
     * The retrieve result: a header with the paging values, then the notices themselves, each
     * kept as the element the service sent.
     */
    public static class DPSdata_type0 {
        protected DPSheader_type1 localDPSheader;
        protected OMElement[] localExtraElement;

        public DPSheader_type1 getDPSheader() {
            return localDPSheader;
        }

        public OMElement[] getExtraElement() {
            return localExtraElement;
        }

        public static class Factory {
            public static DPSdata_type0 parse(XMLStreamReader reader) throws Exception {
                DPSdata_type0 object = new DPSdata_type0();
                enter(reader);
                expect(reader, "DPSheader");
                object.localDPSheader = DPSheader_type1.Factory.parse(reader);
                reader.next();

                // Any element after the header is a notice; each is built whole, so it outlives
                // the response stream.
                List<OMElement> notices = new ArrayList<OMElement>();
                nextTag(reader);
                while (reader.isStartElement()) {
                    NamedStaxOMBuilder builder = new NamedStaxOMBuilder(new StreamWrapper(reader), reader.getName());
                    notices.add(builder.getOMElement());
                    reader.next();
                    nextTag(reader);
                }
                object.localExtraElement = notices.toArray(new OMElement[notices.size()]);
                return object;
            }
        }
    }

    public static class DPSheader_type1 {
        protected Service_type3 localService;
        protected VendorID_type3 localVendorID;
        protected boolean localMoreData;
        protected NItemsReturned_type1 localNItemsReturned;
        protected HighWaterMark_type1 localHighWaterMark;

        public Service_type3 getService() {
            return localService;
        }

        public VendorID_type3 getVendorID() {
            return localVendorID;
        }

        public boolean getMoreData() {
            return localMoreData;
        }

        public NItemsReturned_type1 getNItemsReturned() {
            return localNItemsReturned;
        }

        public HighWaterMark_type1 getHighWaterMark() {
            return localHighWaterMark;
        }

        public static class Factory {
            public static DPSheader_type1 parse(XMLStreamReader reader) throws Exception {
                DPSheader_type1 object = new DPSheader_type1();
                enter(reader);
                // Service and VendorID echo the request and may be left out.
                nextTag(reader);
                if (isAt(reader, "Service")) {
                    object.localService = Service_type3.Factory.parse(reader);
                    reader.next();
                    nextTag(reader);
                }
                if (isAt(reader, "VendorID")) {
                    object.localVendorID = VendorID_type3.Factory.parse(reader);
                    reader.next();
                }
                object.localMoreData = ConverterUtil.convertToBoolean(readElement(reader, "MoreData"));
                expect(reader, "NItemsReturned");
                object.localNItemsReturned = NItemsReturned_type1.Factory.parse(reader);
                reader.next();
                expect(reader, "HighWaterMark");
                object.localHighWaterMark = HighWaterMark_type1.Factory.parse(reader);
                reader.next();
                leave(reader);
                return object;
            }
        }
    }
}
