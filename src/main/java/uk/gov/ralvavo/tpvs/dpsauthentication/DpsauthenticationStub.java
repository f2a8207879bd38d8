package uk.gov.ralvavo.tpvs.dpsauthentication;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.databinding.utils.ConverterUtil;
import org.apache.axis2.databinding.utils.writer.MTOMAwareXMLStreamWriter;

import uk.gov.ralvavo.tpvs.AdbStub;

/**
 * Axis2 ADB client stub for the authentication service: DPSrequestToken trades the WS-Security
 * user name and password in the header for a token. A SOAP fault, DPSerror detail included,
 * reaches the caller as the AxisFault Axis2 builds from it.
 */
public class DpsauthenticationStub extends AdbStub {
    /**
     * Namespace of every element the authentication service reads and writes.
     */
    static final String NAMESPACE = "http://tpvs.ralvavo.gov.uk/dpsauthentication";

    /**
     * Fault detail QName to exception, exception class and message class. The service declares no
     * typed faults, so they stay empty and every fault is passed on as it came.
     */
    private HashMap faultExceptionNameMap = new HashMap();
    private HashMap faultExceptionClassNameMap = new HashMap();
    private HashMap faultMessageMap = new HashMap();

    /**
     * A null configuration context makes Axis2 load its default configuration.
     */
    public DpsauthenticationStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        // The last argument names the service's only operation, which DPSrequestToken below sends
        // as _operations[0].
        super(configurationContext, targetEndpoint, "Dpsauthentication", NAMESPACE, "DPSrequestToken");
    }

    public DpsauthenticationStub(String targetEndpoint) throws AxisFault {
        this(null, targetEndpoint);
    }

    public DPSrequestTokenResponse DPSrequestToken(DPSrequestToken dPSrequestToken) throws RemoteException {
        // The response body element is read by DPSrequestTokenResponse.Factory.parse.
        return send(_operations[0], dPSrequestToken, DPSrequestTokenResponse.Factory::parse);
    }

    // ---- helpers for the asynchronous callback ----

    static Object fromOM(DpsauthenticationStub stub, OMElement param, Class type, Map extraNamespaces) throws AxisFault {
        try {
            // The response bean is the only type this stub can build; any other type gives null,
            // not an error.
            if (DPSrequestTokenResponse.class.equals(type)) {
                // Axiom hands out the element's events without building its tree, so the element
                // can be read this way only once.
                return DPSrequestTokenResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());
            }
        } catch (Exception e) {
            // Any parse exception reaches the callback wrapped as an AxisFault.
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
            // Only declarations on the envelope element itself are collected; prefixes declared
            // deeper in the message are not.
            returnMap.put(ns.getPrefix(), ns.getNamespaceURI());
        }
        return returnMap;
    }

    /**
     * These three return the stub's own maps, not copies, and they stay empty.
     */
    static Map getExceptionNameMap(DpsauthenticationStub stub) {
        return stub.faultExceptionNameMap;
    }

    static Map getExceptionClassNameMap(DpsauthenticationStub stub) {
        return stub.faultExceptionClassNameMap;
    }

    static Map getMessageClassNameMap(DpsauthenticationStub stub) {
        return stub.faultMessageMap;
    }

    // ---- beans ----

    public static class DPSrequestToken extends AdbBean {
        /**
         * ns1 is only the preferred prefix; the namespace URI is what identifies the element.
         */
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSrequestToken", "ns1");

        /**
         * An int field, so an unset version is 0; an unset vendor ID stays null.
         */
        protected int localVersion;
        protected String localVendorID;

        protected QName typeName() {
            return MY_QNAME;
        }

        public void setVersion(int param) {
            localVersion = param;
        }

        public void setVendorID(String param) {
            localVendorID = param;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            // The data source writes the bean when the element is serialized, not now.
            OMDataSource dataSource = new DPSrequestTokenDataSource(this, this, MY_QNAME, factory);
            return factory.createOMElement(dataSource, MY_QNAME);
        }

        protected void writeContent(OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            // Version is always written, as 0 when setVersion was never called; e.g. 3 is written
            // as "3".
            writeElement("Version", ConverterUtil.convertToString(localVersion), xmlWriter);
            writeElement("VendorID", localVendorID, xmlWriter);
        }
    }

    /**
     * The token comes back as text holding one XML element.
     */
    public static class DPSrequestTokenResponse extends AdbBean {
        public static final QName MY_QNAME = new QName(NAMESPACE, "DPSrequestTokenResponse", "ns1");

        protected String localDPSrequestTokenResult;

        protected QName typeName() {
            return MY_QNAME;
        }

        public String getDPSrequestTokenResult() {
            return localDPSrequestTokenResult;
        }

        public OMElement getOMElement(QName parentQName, OMFactory factory) {
            return factory.createOMElement(new DPSrequestTokenResponseDataSource(this, this, MY_QNAME, factory), MY_QNAME);
        }

        protected void writeContent(OMFactory factory, MTOMAwareXMLStreamWriter xmlWriter) throws XMLStreamException {
            writeElement("DPSrequestTokenResult", localDPSrequestTokenResult, xmlWriter);
        }

        public static class Factory {
            public static DPSrequestTokenResponse parse(XMLStreamReader reader) throws Exception {
                DPSrequestTokenResponse object = new DPSrequestTokenResponse();
                enter(reader);
                // The token's XML stays the string it arrived as; nothing here parses it.
                object.localDPSrequestTokenResult = readElement(reader, new QName(NAMESPACE, "DPSrequestTokenResult"));
                leave(reader);
                return object;
            }
        }
    }
}
