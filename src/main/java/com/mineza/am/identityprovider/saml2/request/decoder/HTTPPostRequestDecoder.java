package com.mineza.am.identityprovider.saml2.request.decoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * Decodes an incoming HTTP-POST SAML message.
 */
public class HTTPPostRequestDecoder extends AbstractRequestDecoder {

    /**
     * {@inheritDoc}
     * @see AbstractRequestDecoder#fromByteArray(byte[])
     */
    @Override
    protected InputStream fromByteArray(byte[] decodedBytes) {
        // The decoded bytes are read as they are, with no inflation step.
        return new ByteArrayInputStream(decodedBytes);
    }

}
