/*
 * Turns an outgoing SAML message into a GET request for the HTTP-Redirect binding. The message is
 * marshalled, compressed with raw DEFLATE and Base64-encoded into a SAMLRequest query parameter,
 * followed by RelayState when a state is given. With a credential, SigAlg is added, the query
 * string built so far is signed with the configured algorithm, and the Base64 signature is
 * appended last. The SAML parameters then follow the endpoint URL's own parameters. The endpoint
 * URL and the signature algorithm URI come from the base class setters and must be set before
 * encode is called.
 */
package com.mineza.am.identityprovider.saml2.request.encoder;

import com.mineza.am.identityprovider.saml2.service.SAML2Service;
import com.mineza.am.identityprovider.saml2.utils.URLBuilder;

import io.gravitee.am.identityprovider.api.common.Request;
import io.gravitee.common.http.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.shibboleth.utilities.java.support.codec.Base64Support;
import net.shibboleth.utilities.java.support.collection.Pair;

import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Encodes a {@link SAMLObject} into an HTTP-Redirect binding message.
 */
public class HTTPRedirectRequestEncoder extends AbstractRequestEncoder {

    private static final Logger log = LoggerFactory.getLogger(HTTPRedirectRequestEncoder.class);

    /**
     * {@inheritDoc}
     * @see RequestEncoder#encode(SAMLObject, String)
     */
    @Override
    public Request encode(SAMLObject message, String state) throws Exception {
        // With no credential, the URL carries neither SigAlg nor Signature.
        return encode0(message, null, state);
    }

    /**
     * {@inheritDoc}
     * @see RequestEncoder#encode(SAMLObject, Credential, String)
     */
    @Override
    public Request encode(SAMLObject message, Credential credential, String state) throws Exception {
        return encode0(message, credential, state);
    }

    /**
     * The message is signed in the query string: SigAlg and Signature are added when a credential
     * is given.
     */
    private Request encode0(SAMLObject message, Credential credential, String state) throws Exception {
        log.debug("Building URL to redirect client to");

        final URLBuilder samlParameters = new URLBuilder();
        // Added first and URL-encoded by the builder; the signed string below depends on
        // SAMLRequest, RelayState and SigAlg keeping this order.
        samlParameters.addQueryParam(new Pair<>("SAMLRequest", deflateAndBase64Encode(message)), true);
        // A null or empty state adds no RelayState, so the signed string is then just SAMLRequest
        // followed by SigAlg.
        if (!StringUtils.isEmpty(state)) {
            samlParameters.addQueryParam(new Pair<>(SAML2Service.RELAY_STATE, state), true);
        }
        if (credential != null) {
            // SigAlg goes in before signing, because the signed string must include it.
            samlParameters.addQueryParam(new Pair<>(SAML2Service.SIG_ALG, getSignatureAlgorithmURI()), true);
            // The signature covers exactly the URL-encoded parameters added so far, in this order.
            final byte[] signature = XMLSigningUtil.signWithURI(credential, getSignatureAlgorithmURI(),
                    samlParameters.buildQueryString().getBytes(StandardCharsets.UTF_8));
            // Added after signing, so the signature is not part of the bytes it covers; it is
            // Base64 on one line and then URL-encoded like the other values.
            samlParameters.addQueryParam(new Pair<>(SAML2Service.SIGNATURE, Base64Support.encode(signature, Base64Support.UNCHUNKED)), true);
        }

        final URLBuilder redirectURL;
        try {
            redirectURL = new URLBuilder(getEndpointUrl());
        } catch (MalformedURLException e) {
            throw new MessageEncodingException("Endpoint URL " + getEndpointUrl() + " is not a valid URL", e);
        }
        // Parameters already in the endpoint URL are kept in front of the SAML ones.
        redirectURL.getQueryParams().addAll(samlParameters.getQueryParams());

        Request request = new Request();
        request.setMethod(HttpMethod.GET);
        // buildURL URL-encodes every name and value held decoded, so the signed part of the query
        // matches the bytes that were signed.
        request.setUri(redirectURL.buildURL());
        return request;
    }

    private String deflateAndBase64Encode(SAMLObject message) throws Exception {
        // nowrap true gives raw DEFLATE with no zlib header or checksum, which is what
        // HTTPRedirectRequestDecoder inflates.
        final Deflater deflater = new Deflater(Deflater.DEFLATED, true);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream finishes the compression and flushes the last block before bytes is
        // read; the stream does not end a deflater passed in, so the finally block frees its
        // native memory.
        try (DeflaterOutputStream out = new DeflaterOutputStream(bytes, deflater)) {
            out.write(marshall(message));
        } finally {
            deflater.end();
        }
        return Base64Support.encode(bytes.toByteArray(), Base64Support.UNCHUNKED);
    }

}
