package uk.gov.ralvavo.tpvs;

import java.io.StringReader;
import java.io.StringWriter;
import java.rmi.RemoteException;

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
import org.apache.axis2.databinding.utils.BeanUtil;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLSerializer;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.OutInAxisOperation;
import org.apache.axis2.wsdl.WSDLConstants;

/**
 * What the Axis2 ADB client stubs of the notice and authentication services share: the service
 * with its operations, the synchronous call, and writing and reading the elements of a service's
 * own namespace.
 */
public abstract class AdbStub extends Stub {
    private static final String XSI_NAMESPACE = "http://www.w3.org/2001/XMLSchema-instance";

    protected AxisOperation[] _operations;

    private static int counter = 0;

    /**
     * The suffix is the time in milliseconds, an underscore, then the counter (1..100000). The
     * counter keeps stubs made in the same millisecond apart. The method is synchronized because
     * every stub shares the counter.
     */
    private static synchronized String getUniqueSuffix() {
        // reset the counter if it is greater than 99999
        if (counter > 99999) {
            counter = 0;
        }
        counter = counter + 1;
        return Long.toString(System.currentTimeMillis()) + "_" + counter;
    }

    /**
     * A null configuration context makes Axis2 load its default configuration. Each stub gets its
     * own service name, so several stubs can share a configuration context.
     */
    protected AdbStub(ConfigurationContext configurationContext, String targetEndpoint, String serviceName,
                      String namespace, String... operationNames) throws AxisFault {
        // The suffix keeps the name unique within a configuration context, as in Dps<millis>_3.
        _service = new AxisService(serviceName + getUniqueSuffix());
        addAnonymousOperations();
        // Operations are kept in the order of operationNames. Subclasses pick an operation by its
        // index in that order.
        _operations = new AxisOperation[operationNames.length];
        for (int i = 0; i < operationNames.length; i++) {
            AxisOperation operation = new OutInAxisOperation();
            operation.setName(new QName(namespace, operationNames[i]));
            _service.addOperation(operation);
            _operations[i] = operation;
        }

        // The service must hold all its operations before the client is made from it.
        _serviceClient = new ServiceClient(configurationContext, _service);
        _serviceClient.getOptions().setTo(new EndpointReference(targetEndpoint));
        // The response comes back on the request's own connection.
        _serviceClient.getOptions().setUseSeparateListener(false);
    }

    /**
     * Binds a response element, read from before its start tag to its END_ELEMENT.
     */
    protected interface Parser<T> {
        T parse(XMLStreamReader reader) throws Exception;
    }

    /**
     * Sends the request with the service client's headers (an authentication token or the
     * WS-Security user name token) and binds the first element of the response body. The transport
     * is released in every case; the response is fully read by then.
     */
    protected <T> T send(AxisOperation operation, AdbBean request, Parser<T> parser) throws RemoteException {
        MessageContext _messageContext = null;
        try {
            QName name = operation.getName();
            OperationClient _operationClient = _serviceClient.createClient(name);
            // The SOAP action is <namespace>/<operation>, for example <namespace>/DPSquery.
            _operationClient.getOptions().setAction(name.getNamespaceURI() + "/" + name.getLocalPart());
            // With this set, a SOAP fault is thrown from execute as an AxisFault instead of
            // arriving as a response body.
            _operationClient.getOptions().setExceptionToBeThrownOnSOAPFault(true);

            _messageContext = new MessageContext();
            SOAPFactory factory = getFactory(_operationClient.getOptions().getSoapVersionURI());
            SOAPEnvelope env = factory.getDefaultEnvelope();
            env.getBody().addChild(request.getOMElement(request.typeName(), factory));
            // Headers go in once the envelope with its body exists.
            _serviceClient.addHeadersToEnvelope(env);
            _messageContext.setEnvelope(env);
            _operationClient.addMessageContext(_messageContext);

            // This blocks until the response has arrived.
            _operationClient.execute(true);

            MessageContext _returnMessageContext = _operationClient.getMessageContext(WSDLConstants.MESSAGE_LABEL_IN_VALUE);
            SOAPEnvelope _returnEnv = _returnMessageContext.getEnvelope();
            try {
                // The reader streams without building a tree. The body can therefore be read only
                // once, and it must be read before the finally releases the transport. An empty
                // body also fails here and is wrapped like a parse error.
                return parser.parse(_returnEnv.getBody().getFirstElement().getXMLStreamReaderWithoutCaching());
            } catch (Exception e) {
                // Any binding error reaches the caller as an AxisFault, which is a
                // RemoteException.
                throw AxisFault.makeFault(e);
            }
        } finally {
            // The context is null when createClient failed. It has no transport out when the
            // message was never sent.
            if (_messageContext != null && _messageContext.getTransportOut() != null) {
                _messageContext.getTransportOut().getSender().cleanup(_messageContext);
            }
        }
    }

    /**
     * Base of the beans: an element named by the bean's type, its children in the same namespace.
     */
    public abstract static class AdbBean implements ADBBean {
        /**
         * The bean's MY_QNAME: the element it is sent as, and its xsi:type.
         */
        protected abstract QName typeName();

        protected abstract void writeContent(OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException;

        public OMElement getOMElement(QName parentQName, final OMFactory factory) {
            // parentQName is ignored, and the element is always named by typeName. The data source
            // writes the bean only when Axiom serializes the element, so the bean's fields are
            // read then, not here.
            OMDataSource dataSource = new ADBDataSource(this, typeName()) {
                public void serialize(MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
                    AdbBean.this.serialize(typeName(), factory, xmlWriter);
                }
            };
            return factory.createOMElement(dataSource, typeName());
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter)
                throws XMLStreamException {
            serialize(parentQName, factory, xmlWriter, false);
        }

        public void serialize(QName parentQName, OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter,
                              boolean serializeType) throws XMLStreamException {
            writeStartElement(parentQName, xmlWriter);
            if (serializeType) {
                String namespace = typeName().getNamespaceURI();
                // xsi is declared only when the writer has no prefix for it yet.
                if (xmlWriter.getPrefix(XSI_NAMESPACE) == null) {
                    xmlWriter.writeNamespace("xsi", XSI_NAMESPACE);
                    xmlWriter.setPrefix("xsi", XSI_NAMESPACE);
                }
                // The type uses the prefix already bound for its namespace, as writeStartElement
                // binds it when parentQName shares that namespace.
                xmlWriter.writeAttribute(XSI_NAMESPACE, "type",
                        xmlWriter.getPrefix(namespace) + ":" + typeName().getLocalPart());
            }
            writeContent(factory, xmlWriter);
            xmlWriter.writeEndElement();
        }

        /**
         * A pull parser over the bean's own serialized form.
         */
        public XMLStreamReader getPullParser(QName qName) throws XMLStreamException {
            StringWriter out = new StringWriter();
            XMLStreamWriter writer = StAXUtils.createXMLStreamWriter(out);
            serialize(qName, OMAbstractFactory.getOMFactory(), new MTOMAwareXMLSerializer(writer));
            // The writer must be flushed before the buffer is read, or the tail of the document
            // may be missing.
            writer.flush();
            return StAXUtils.createXMLStreamReader(new StringReader(out.toString()));
        }

        /**
         * Writes a start tag, declaring its namespace when the writer has no prefix for it yet.
         */
        private void writeStartElement(QName name, XMLStreamWriter xmlWriter) throws XMLStreamException {
            String namespace = name.getNamespaceURI();
            // With no namespace, the element is written unqualified.
            if (namespace == null || namespace.length() == 0) {
                xmlWriter.writeStartElement(name.getLocalPart());
                return;
            }
            if (xmlWriter.getPrefix(namespace) != null) {
                xmlWriter.writeStartElement(namespace, name.getLocalPart());
            } else {
                // The bean's own namespace takes ns1, the prefix given in the MY_QNAME constants.
                // Any other namespace gets a generated prefix.
                String prefix = namespace.equals(typeName().getNamespaceURI()) ? "ns1" : BeanUtil.getUniquePrefix();
                xmlWriter.writeStartElement(prefix, name.getLocalPart(), namespace);
                xmlWriter.writeNamespace(prefix, namespace);
                // Recording the prefix lets child elements in the same namespace reuse it instead
                // of declaring it again.
                xmlWriter.setPrefix(prefix, namespace);
            }
        }

        /**
         * Writes one child element holding text; a required value that was never set is an error.
         */
        protected void writeElement(String localName, String value, XMLStreamWriter xmlWriter)
                throws XMLStreamException {
            if (value == null) {
                // A missing value surfaces while the element is being serialized, failing the
                // call.
                throw new ADBException(localName + " cannot be null!!");
            }
            // Children are qualified by the bean's own namespace.
            writeStartElement(new QName(typeName().getNamespaceURI(), localName), xmlWriter);
            xmlWriter.writeCharacters(value);
            xmlWriter.writeEndElement();
        }
    }

    // ---- parsing helpers: each parse ends on the END_ELEMENT of its element ----

    protected static void nextTag(XMLStreamReader reader) throws XMLStreamException {
        // This skips text, white space and comments. Unlike XMLStreamReader.nextTag, it stays put
        // when already on a tag and does not reject text. Callers step past a tag with next().
        while (!reader.isStartElement() && !reader.isEndElement()) {
            reader.next();
        }
    }

    protected static boolean isAt(XMLStreamReader reader, QName name) {
        return reader.isStartElement() && name.equals(reader.getName());
    }

    protected static void expect(XMLStreamReader reader, QName name) throws XMLStreamException {
        nextTag(reader);
        if (!isAt(reader, name)) {
            // On a match, the reader is left on the start tag.
            throw new ADBException("Unexpected subelement " + reader.getName());
        }
    }

    /**
     * Moves from before the element's start tag to its first child (or its end).
     */
    protected static void enter(XMLStreamReader reader) throws XMLStreamException {
        nextTag(reader);
        // From the start tag, next moves inside the element. For an empty element that is its end
        // tag.
        reader.next();
    }

    /**
     * Reads the text of the named child, which must come next, and moves past it.
     */
    protected static String readElement(XMLStreamReader reader, QName name) throws XMLStreamException {
        expect(reader, name);
        // getElementText fails on a child element. It leaves the reader on the end tag, which next
        // steps past.
        String text = reader.getElementText();
        reader.next();
        return text;
    }

    /**
     * Checks that nothing but the end tag of the current element is left.
     */
    protected static void leave(XMLStreamReader reader) throws XMLStreamException {
        nextTag(reader);
        // The reader stays on the end tag, and the caller steps past it.
        if (reader.isStartElement()) {
            throw new ADBException("Unexpected subelement " + reader.getName());
        }
    }
}
