package com.mineza.am.identityprovider.saml2.request.decoder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Decodes an incoming HTTP-Redirect SAML message.
 */
public class HTTPRedirectRequestDecoder extends AbstractRequestDecoder {

    /**
     * {@inheritDoc}
     * @see AbstractRequestDecoder#fromByteArray(byte[])
     */
    @Override
    protected InputStream fromByteArray(byte[] decodedBytes) {
        // The binding compresses the message with raw DEFLATE, without the zlib header.
        return new InflaterInputStream(new ByteArrayInputStream(decodedBytes), new Inflater(true));
    }

}
