package com.mineza.am.identityprovider.saml2.request.encoder;

import io.gravitee.am.identityprovider.api.common.Request;

import org.opensaml.saml.common.SAMLObject;
import org.opensaml.security.credential.Credential;

/**
 * Creates encoders used to transform a SAML Object into a query string.
 */
public interface RequestEncoder {

    /**
     * Creates an AuthnRequest to be send to the IdP
     * @param message the SAML AuthnRequest
     * @param state helper used to roundtrip some state between request and response (like correlation Id)
     * @return the request to be sent
     */
    Request encode(SAMLObject message, String state) throws Exception;

    /**
     * Creates an AuthnRequest to be send to the IdP
     * @param message the SAML AuthnRequest
     * @param credential the credential used for signing the AuthnRequest
     * @param state helper used to roundtrip some state between request and response (like correlation Id)
     * @return the request to be sent
     */
    Request encode(SAMLObject message, Credential credential, String state) throws Exception;
}
