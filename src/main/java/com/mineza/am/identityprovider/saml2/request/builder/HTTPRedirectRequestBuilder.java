/*
 * Request builder for the HTTP-Redirect binding that hands back the message unchanged. Both
 * overloads go to build0, which only logs, so the credential is ignored and no signature is added
 * here.
 */
package com.mineza.am.identityprovider.saml2.request.builder;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.security.credential.Credential;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds HTTP-REDIRECT binding a {@link SAMLObject}.
 */
public class HTTPRedirectRequestBuilder extends AbstractRequestBuilder {

    private static final Logger log = LoggerFactory.getLogger(HTTPRedirectRequestBuilder.class);

    /**
     * {@inheritDoc}
     * @see RequestBuilder#build(SAMLObject)
     */
    @Override
    public SAMLObject build(SAMLObject message) throws Exception {
        return build0(message, null);
    }

    /**
     * {@inheritDoc}
     * @see RequestBuilder#build(SAMLObject, Credential)
     */
    @Override
    public SAMLObject build(SAMLObject message, Credential credential) throws Exception {
        return build0(message, credential);
    }

    /**
     * Unlike the POST builder it never reads the configuration, so it works even if
     * setConfiguration was never called.
     */
    private SAMLObject build0(SAMLObject message, Credential credential) throws Exception {
        log.debug("Building HTTP Redirect Binding SAML Request");
        return message;
    }
}
