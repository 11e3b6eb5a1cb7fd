package com.mineza.am.identityprovider.saml2.request.encoder;

import java.nio.charset.StandardCharsets;

import net.shibboleth.utilities.java.support.codec.Base64Support;
import net.shibboleth.utilities.java.support.codec.EncodingException;
import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.xml.io.MarshallingException;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;

/**
 * Base class for encoders of an outgoing SAML message to the IdP endpoint.
 */
public abstract class AbstractRequestEncoder implements RequestEncoder {

    /**
     * The IdP endpoint the message is sent to.
     */
    private String endpointUrl;

    /**
     * The URI of the algorithm that signs the message.
     */
    private String signatureAlgorithmURI;

    public String getEndpointUrl() {
        return endpointUrl;
    }

    public void setEndpointUrl(String endpointUrl) {
        this.endpointUrl = endpointUrl;
    }

    public String getSignatureAlgorithmURI() {
        return signatureAlgorithmURI;
    }

    public void setSignatureAlgorithmURI(String signatureAlgorithmURI) {
        this.signatureAlgorithmURI = signatureAlgorithmURI;
    }

    /**
     * Serialises the message and Base64-encodes it on one line.
     * @param message the SAML message
     * @return the encoded message
     */
    protected String marshallAndBase64Encode(SAMLObject message) throws MessageEncodingException {
        try {
            // UNCHUNKED keeps the Base64 on one line, so the value can go in a form field or query
            // parameter without line breaks.
            return Base64Support.encode(marshall(message), Base64Support.UNCHUNKED);
        } catch (EncodingException e) {
            // Both failures leave as MessageEncodingException, so callers handle one checked type.
            throw new MessageEncodingException("Unable to Base64-encode SAML message", e);
        }
    }

    /**
     * Serialises the message. A DOM that the message already has is kept, and so is a signature
     * made on it.
     * @param message the SAML message
     * @return the message XML in UTF-8
     */
    protected byte[] marshall(SAMLObject message) throws MessageEncodingException {
        try {
            // UTF-8 bytes are what gets deflated or Base64-encoded, so the XML text reaches the
            // IdP unchanged.
            return SerializeSupport.nodeToString(XMLObjectSupport.marshall(message)).getBytes(StandardCharsets.UTF_8);
        } catch (MarshallingException e) {
            throw new MessageEncodingException("Unable to marshall SAML message", e);
        }
    }
}
