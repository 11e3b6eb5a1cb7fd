package com.mineza.am.identityprovider.saml2.request.decoder;

import com.mineza.am.identityprovider.saml2.service.SAML2Service;

import io.gravitee.gateway.api.Request;

import java.io.InputStream;

import net.shibboleth.utilities.java.support.codec.Base64Support;
import net.shibboleth.utilities.java.support.xml.ParserPool;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.decoder.MessageDecodingException;

/**
 * Base class for decoders of the SAMLResponse parameter of an incoming request.
 */
public abstract class AbstractRequestDecoder implements RequestDecoder {

    /**
     * Set after construction; it must be set before decode is called.
     */
    private ParserPool parserPool;

    public void setParserPool(ParserPool parserPool) {
        this.parserPool = parserPool;
    }

    /**
     * Opens the Base64-decoded message as the stream of its XML, as the binding carries it.
     * @param decodedBytes the Base64-decoded message
     * @return the message XML
     */
    protected abstract InputStream fromByteArray(byte[] decodedBytes);

    /**
     * {@inheritDoc}
     * @see RequestDecoder#decode(Request)
     */
    @Override
    public XMLObject decode(Request request) throws Exception {
        // Only the first SAMLResponse value is read; any later value with the same name is
        // ignored.
        final String message = request.parameters().getFirst(SAML2Service.SAML_RESPONSE);
        if (message == null) {
            throw new MessageDecodingException("No " + SAML2Service.SAML_RESPONSE + " parameter in the request");
        }
        // The order is fixed: Base64 first, then the binding's stream (raw inflate for
        // HTTP-Redirect), then parsing with the pool, which must have been set by then.
        return XMLObjectSupport.unmarshallFromInputStream(parserPool, fromByteArray(Base64Support.decode(message)));
    }

}
