/*
 * Turns a SAML message into an HTTP POST Request addressed to the endpoint URL from the base
 * class. The body is a form-style query string carrying SAMLRequest and, when present, the relay
 * state. Both encode overloads go to encode0, which encodes the message, builds the parameters
 * with URLBuilder, then sets method, URI and body.
 */
package com.mineza.am.identityprovider.saml2.request.encoder;

import com.mineza.am.identityprovider.saml2.service.SAML2Service;
import com.mineza.am.identityprovider.saml2.utils.URLBuilder;

import io.gravitee.am.identityprovider.api.common.Request;
import io.gravitee.common.http.HttpMethod;

import java.net.MalformedURLException;
import java.util.List;

import net.shibboleth.utilities.java.support.collection.Pair;

import org.opensaml.messaging.encoder.MessageEncodingException;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.security.credential.Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Encodes a {@link SAMLObject} into an HTTP-POST binding message.
 */
public class HTTPPostRequestEncoder extends AbstractRequestEncoder {

    private static final Logger log = LoggerFactory.getLogger(HTTPPostRequestEncoder.class);

    /**
     * {@inheritDoc}
     * @see RequestEncoder#encode(SAMLObject, String)
     */
    @Override
    public Request encode(SAMLObject message, String state) throws Exception {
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

    private Request encode0(SAMLObject message, Credential credential, String state) throws Exception {
        final String encodedMessage = marshallAndBase64Encode(message);
        // getEndpointUrl is read twice: here to seed the URLBuilder, and again below for the
        // request URI.
        final URLBuilder formParameters = buildFormParameters(getEndpointUrl(), encodedMessage, state);

        Request request = new Request();
        request.setMethod(HttpMethod.POST);
        request.setUri(getEndpointUrl());
        // Only the query part of the URLBuilder becomes the body, because the endpoint's host and
        // path already go in the URI.
        request.setBody(formParameters.buildQueryString());

        return request;
    }

    private URLBuilder buildFormParameters(String endpoint, String message, String state) throws MessageEncodingException  {
        log.debug("Building URL to redirect client to");

        URLBuilder urlBuilder = null;

        try {
            // A malformed endpoint is rethrown as MessageEncodingException with the URL in its
            // message.
            urlBuilder = new URLBuilder(endpoint);
        } catch (MalformedURLException e) {
            throw new MessageEncodingException("Endpoint URL " + endpoint + " is not a valid URL", e);
        }

        final List<Pair<String, String>> queryParams = urlBuilder.getQueryParams();
        // Query parameters already on the endpoint are dropped, so an endpoint ending in ?x=1
        // still yields a body of only SAMLRequest and, optionally, RelayState.
        queryParams.clear();
        queryParams.add(new Pair<>("SAMLRequest", message));

        // A null or empty state adds no relay state parameter; its key comes from
        // SAML2Service.RELAY_STATE.
        if (!StringUtils.isEmpty(state)) {
            queryParams.add(new Pair<>(SAML2Service.RELAY_STATE, state));
        }

        return urlBuilder;
    }

}
