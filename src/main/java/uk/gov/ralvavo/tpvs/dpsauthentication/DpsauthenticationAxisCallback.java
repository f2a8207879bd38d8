/*
 * Receives the asynchronous outcome of a DPSrequestToken call and reports it to a
 * DpsauthenticationCallbackHandler. A reply is bound to a DPSrequestTokenResponse through the
 * stub's fromOM, while faults and exceptions all pass through onError, which tries to rebuild a
 * typed exception from the fault detail using the stub's name maps. onComplete then asks the
 * outgoing transport sender to clean up the request's message context.
 */
package uk.gov.ralvavo.tpvs.dpsauthentication;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.rmi.RemoteException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.Utils;

class DpsauthenticationAxisCallback implements AxisCallback {
    final DpsauthenticationStub stub;
    private final DpsauthenticationCallbackHandler callback;
    /**
     * The outgoing request's context, kept only so onComplete can reach its transport sender.
     */
    private final MessageContext messageContext;

    DpsauthenticationAxisCallback(DpsauthenticationStub stub,
                                  DpsauthenticationCallbackHandler callback, MessageContext messageContext) {
        this.stub = stub;
        this.callback = callback;
        this.messageContext = messageContext;
    }

    public void onMessage(MessageContext resultContext) {
        try {
            SOAPEnvelope resultEnv = resultContext.getEnvelope();
            // Only the first child of the SOAP body is bound; the envelope's namespaces are passed
            // along to the binding.
            Object object = DpsauthenticationStub
                    .fromOM(stub,
                            resultEnv.getBody().getFirstElement(),
                            DpsauthenticationStub.DPSrequestTokenResponse.class,
                            DpsauthenticationStub.getEnvelopeNamespaces(stub, resultEnv));
            callback.receiveResultDPSrequestToken((DpsauthenticationStub.DPSrequestTokenResponse) object);
        } catch (AxisFault e) {
            // A failure to bind the reply goes to the error callback instead of the result
            // callback.
            callback.receiveErrorDPSrequestToken(e);
        }
    }

    public void onError(Exception error) {
        // Only an AxisFault can carry a detail element; any other exception is handed on unchanged
        // at the end.
        if (error instanceof AxisFault) {
            AxisFault f = (AxisFault) error;
            OMElement faultElt = f.getDetail();
            if (faultElt != null) {
                // The detail's qualified name is the key into all three stub maps; a name not in
                // the exception map skips reflection and reports the raw fault.
                if (DpsauthenticationStub.getExceptionNameMap(stub).containsKey(faultElt.getQName())) {
                    try {

                        //make the fault by reflection
                        String exceptionClassName = (String) DpsauthenticationStub.getExceptionClassNameMap(stub).get(faultElt.getQName());
                        // Class.forName fails if the mapped class is not on the classpath, and
                        // newInstance needs an accessible no-argument constructor; such failures
                        // land in the catches below.
                        Class exceptionClass = Class.forName(exceptionClassName);
                        Exception ex = (Exception) exceptionClass.newInstance();
                        //message class
                        String messageClassName = (String) DpsauthenticationStub.getMessageClassNameMap(stub).get(faultElt.getQName());
                        Class messageClass = Class.forName(messageClassName);
                        // The detail element itself is bound to the message class, with no
                        // envelope namespaces.
                        Object messageObject = DpsauthenticationStub.fromOM(stub, faultElt, messageClass, null);
                        Method m = exceptionClass.getMethod("setFaultMessage",
                                new Class[]{messageClass});
                        // Attaches the bound detail object to the new exception through its
                        // setFaultMessage method, looked up by the message class as parameter
                        // type.
                        m.invoke(ex, new Object[]{messageObject});

                        // Wrapping keeps the typed exception as the cause, so the handler can
                        // unwrap it.
                        callback.receiveErrorDPSrequestToken(new RemoteException(ex.getMessage(), ex));
                    } catch (ClassCastException e) {
                        // fall back to the original Axis fault
                        callback.receiveErrorDPSrequestToken(f);
                    } catch (ClassNotFoundException e) {
                        // fall back to the original Axis fault
                        callback.receiveErrorDPSrequestToken(f);
                    } catch (NoSuchMethodException e) {
                        // fall back to the original Axis fault
                        callback.receiveErrorDPSrequestToken(f);
                    } catch (InvocationTargetException e) {
                        // fall back to the original Axis fault
                        callback.receiveErrorDPSrequestToken(f);
                    } catch (IllegalAccessException e) {
                        // fall back to the original Axis fault
                        callback.receiveErrorDPSrequestToken(f);
                    } catch (InstantiationException e) {
                        // fall back to the original Axis fault
                        callback.receiveErrorDPSrequestToken(f);
                    } catch (AxisFault e) {
                        // fall back to the original Axis fault
                        callback.receiveErrorDPSrequestToken(f);
                    }
                } else {
                    callback.receiveErrorDPSrequestToken(f);
                }
            } else {
                // Without a detail element there is nothing to map, so the fault goes on as
                // received.
                callback.receiveErrorDPSrequestToken(f);
            }
        } else {
            callback.receiveErrorDPSrequestToken(error);
        }
    }

    public void onFault(MessageContext faultContext) {
        AxisFault fault = Utils.getInboundFaultFromMessageContext(faultContext);
        // Converting the inbound fault to an AxisFault lets faults share the detail-mapping path
        // in onError.
        onError(fault);
    }

    public void onComplete() {
        try {
            messageContext.getTransportOut().getSender().cleanup(messageContext);
        } catch (AxisFault axisFault) {
            // A cleanup failure is reported as another error, so the handler can see an error even
            // after a result.
            callback.receiveErrorDPSrequestToken(axisFault);
        }
    }
}
