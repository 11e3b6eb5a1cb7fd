package com.mineza.am.identityprovider.saml2.request.builder;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.security.credential.Credential;

/**
 * Creates builders used to generates valid SAML messages from a {@link SAMLObject}
 */
public interface RequestBuilder {

    /**
     * Builds a SAML message from the AuthnRequest
     * @param message the AuthnRequest
     * @return a SAML message
     */
    SAMLObject build(SAMLObject message) throws Exception;

    /**
     * Builds a SAML message from the AuthnRequest
     * @param message the AuthnRequest
     * @param credential the credential used for signing the AuthnRequest
     * @return a SAML message
     */
    SAMLObject build(SAMLObject message, Credential credential) throws Exception;

}
