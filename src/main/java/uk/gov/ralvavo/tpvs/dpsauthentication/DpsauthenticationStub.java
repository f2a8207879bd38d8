package uk.gov.ralvavo.tpvs.dpsauthentication;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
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
import org.apache.axis2.databinding.ADBException;
import org.apache.axis2.databinding.utils.BeanUtil;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLSerializer;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutInAxisOperation;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * Axis2 ADB client stub for the authentication service: DPSrequestToken trades the WS-Security
 * user name and password in the header for a token. A SOAP fault, DPSerror detail included,
 * reaches the caller as the AxisFault Axis2 builds from it.
 */
public class DpsauthenticationStub extends Stub {
    /**
     * Namespace of every element the authentication service reads and writes.
     */
    static final String NAMESPACE = "http://tpvs.ralvavo.gov.uk/dpsauthentication";
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    protected AxisOperation[] _operations;

    /**
     * Fault detail QName to exception, exception class and message class. The service declares no
     * typed faults, so they stay empty and every fault is passed on as it came.
     */
    private HashMap faultExceptionNameMap = new HashMap();
    private HashMap faultExceptionClassNameMap = new HashMap();
    private HashMap faultMessageMap = new HashMap();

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
        _service = new AxisService("Dpsauthentication" + getUniqueSuffix());
        addAnonymousOperations();

        _operations = new AxisOperation[1];
        AxisOperation operation = new OutInAxisOperation();
        operation.setName(new QName(NAMESPACE, "DPSrequestToken"));
        _service.addOperation(operation);
        _operations[0] = operation;
    }

    /**
     * A null configuration context makes Axis2 load its default configuration.
     */
    public DpsauthenticationStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        populateAxisService();
        _serviceClient = new ServiceClient(configurationContext, _service);
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
        _serviceClient.getOptions().setUseSeparateListener(false);
    }

    public DpsauthenticationStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    /**
     * Sends the request with the service client's headers (the WS-Security user name token). The
     * transport is released in every case; the response is fully read by then.
     */
    public DPSrequestTokenResponse DPSrequestToken(DPSrequestToken dPSrequestToken) throws RemoteException {
        MessageContext _messageContext = null;
        try {
            OperationClient _operationClient = _serviceClient.createClient(_operations[0].getName());
            _operationClient.getOptions().setAction(NAMESPACE + "/DPSrequestToken");
            _operationClient.getOptions().setExceptionToBeThrownOnSOAPFault(true);

            _messageContext = new MessageContext();
            SOAPFactory factory = getFactory(_operationClient.getOptions().getSoapVersionURI());
            SOAPEnvelope env = factory.getDefaultEnvelope();
            env.getBody().addChild(dPSrequestToken.getOMElement(DPSrequestToken.MY_QNAME, factory));
            _serviceClient.addHeadersToEnvelope(env);
            _messageContext.setEnvelope(env);
            _operationClient.addMessageContext(_messageContext);

            _operationClient.execute(true);

            MessageContext _returnMessageContext = _operationClient.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
            SOAPEnvelope _returnEnv = _returnMessageContext.getEnvelope();
            return (DPSrequestTokenResponse) fromOM(this, _returnEnv.getBody().getFirstElement(),
                    DPSrequestTokenResponse.class, getEnvelopeNamespaces(this, _returnEnv));
        } finally {
            if (_messageContext != null && _messageContext.getTransportOut() != null) {
                _messageContext.getTransportOut().getSender().cleanup(_messageContext);
            }
        }
    }

    // ---- helpers the asynchronous callback shares with the call above ----

    static Object fromOM(DpsauthenticationStub stub, OMElement param, Class type, Map extraNamespaces) throws AxisFault {
        try {
            if (DPSrequestTokenResponse.class.equals(type)) {
                return DPSrequestTokenResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());
            }
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
        return null;
    }

    /**
     * The prefixes declared on the envelope element, prefix to namespace.
     */
    static Map getEnvelopeNamespaces(DpsauthenticationStub stub, SOAPEnvelope env) {
        Map returnMap = new HashMap();
        Iterator namespaceIterator = env.getAllDeclaredNamespaces();
        while (namespaceIterator.hasNext()) {
            OMNamespace ns = (OMNamespace) namespaceIterator.next();
            returnMap.put(ns.getPrefix(), ns.getNamespaceURI());
        }
        return returnMap;
    }

    static Map getExceptionNameMap(DpsauthenticationStub stub) {
        return stub.faultExceptionNameMap;
    }

    static Map getExceptionClassNameMap(DpsauthenticationStub stub) {
        return stub.faultExceptionClassNameMap;
    }

    static Map getMessageClassNameMap(DpsauthenticationStub stub) {
        return stub.faultMessageMap;
    }

    // ---- serialization helpers ----

    private static String generatePrefix(String namespace) {
        if (NAMESPACE.equals(namespace)) {
            return "ns1";
        }
        return BeanUtil.getUniquePrefix();
    }

    private static void writeStartElement(QName name, XMLStreamWriter xmlWriter) throws XMLStreamException {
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

    private static void writeType(String typeName, XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (xmlWriter.getPrefix(XSI_NAMESPACE) == null) {
            xmlWriter.writeNamespace("xsi", XSI_NAMESPACE);
            xmlWriter.setPrefix("xsi", XSI_NAMESPACE);
        }
        xmlWriter.writeAttribute(XSI_NAMESPACE, "type", xmlWriter.getPrefix(NAMESPACE) + ":" + typeName);
    }

    private static void writeElement(String localName, String value, XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (value == null) {
            throw new ADBException(localName + " cannot be null!!");
        }
        writeStartElement(new QName(NAMESPACE, localName), xmlWriter);
        xmlWriter.writeCharacters(value);
        xmlWriter.writeEndElement();
    }

    private static XMLStreamReader pullParser(ADBBean bean, QName qName) throws XMLStreamException {
        StringWriter out = new StringWriter();
        XMLStreamWriter writer = StAXUtils.createXMLStreamWriter(out);
        bean.serialize(qName, OMAbstractFactory.getOMFactory(), new MTOMAwareXMLSerializer(writer));
        writer.flush();
        return StAXUtils.createXMLStreamReader(new StringReader(out.toString()));
    }

    // ---- beans ----

    public static class DPSrequestToken implements ADBBean {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSrequestToken", "ns1");

        protected int localVersion;
        protected String localVendorID;

        public void setVersion(int param) {
            localVersion = param;
        }

        public void setVendorID(String param) {
            localVendorID = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            OMDataSource dataSource = new DPSrequestTokenDataSource(this, this, MY_QNAME, factory);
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
                writeType("DPSrequestToken", xmlWriter);
            }
            writeElement("Version", ConverterUtil.convertToString(localVersion), xmlWriter);
            writeElement("VendorID", localVendorID, xmlWriter);
            xmlWriter.writeEndElement();
        }

        public XMLStreamReader getPullParser(QName qName) throws XMLStreamException {
            return pullParser(this, qName);
        }
    }

    /**
     * The token comes back as text holding one XML element.
     */
    public static class DPSrequestTokenResponse implements ADBBean {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSrequestTokenResponse", "ns1");

        protected String localDPSrequestTokenResult;

        public String getDPSrequestTokenResult() {
            return localDPSrequestTokenResult;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            OMDataSource dataSource = new DPSrequestTokenResponseDataSource(this, this, MY_QNAME, factory);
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
                writeType("DPSrequestTokenResponse", xmlWriter);
            }
            writeElement("DPSrequestTokenResult", localDPSrequestTokenResult, xmlWriter);
            xmlWriter.writeEndElement();
        }

        public XMLStreamReader getPullParser(QName qName) throws XMLStreamException {
            return pullParser(this, qName);
        }

        public static class Factory {
            public static DPSrequestTokenResponse parse(XMLStreamReader reader) throws Exception {
                DPSrequestTokenResponse object = new DPSrequestTokenResponse();
                QName resultName = new QName(NAMESPACE, "DPSrequestTokenResult");
                while (!reader.isStartElement() && !reader.isEndElement()) {
                    reader.next();
                }
                reader.next();
                while (!reader.isStartElement() && !reader.isEndElement()) {
                    reader.next();
                }
                if (!reader.isStartElement() || !resultName.equals(reader.getName())) {
                    throw new ADBException("Unexpected subelement " + reader.getName());
                }
                object.localDPSrequestTokenResult = reader.getElementText();
                reader.next();
                while (!reader.isStartElement() && !reader.isEndElement()) {
                    reader.next();
                }
                if (reader.isStartElement()) {
                    throw new ADBException("Unexpected subelement " + reader.getName());
                }
                return object;
            }
        }
    }
}
