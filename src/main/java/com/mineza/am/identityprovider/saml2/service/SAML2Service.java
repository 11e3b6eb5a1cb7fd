/*
 * Contract for the SAML2 service provider side: turn an incoming request into a validated
 * Assertion, build the sign-in request sent to the IdP, and produce metadata for an assertion
 * consumer URL, plus shared binding URIs and HTTP parameter names.
 */
package com.mineza.am.identityprovider.saml2.service;

import io.gravitee.gateway.api.Request;
import io.reactivex.rxjava3.core.Maybe;

import org.opensaml.saml.saml2.core.Assertion;

public interface SAML2Service {

    String BINDING_HTTP_REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    String BINDING_HTTP_POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";

    String SAML_RESPONSE = "SAMLResponse";
    String RELAY_STATE = "RelayState";
    String SIG_ALG = "SigAlg";
    String SIGNATURE = "Signature";

    /**
     * The Maybe carries the Assertion, or an error when parsing or validation fails.
     */
    Maybe<Assertion> parseAndValidateResponse(Request request);

    io.gravitee.am.identityprovider.api.common.Request buildSignInUrl(String assertionConsumerServiceUrl, String state) throws Exception;

    String metadata(String assertionConsumerServiceUrl) throws Exception;
}
