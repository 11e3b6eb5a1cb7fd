package com.mineza.am.identityprovider.saml2.request.decoder;

import io.gravitee.gateway.api.Request;

import org.opensaml.core.xml.XMLObject;

/**
 * Creates decoders used to translate a serialized SAML message into an OpenSAML {@link XMLObject}
 */
public interface RequestDecoder {
    /**
     * Creates an {@link XMLObject} (most likely a SAML message) from a serialized SAML message.
     * @return an {@link XMLObject} (most likely a SAML message)
     */
    XMLObject decode(Request request) throws Exception;
}
