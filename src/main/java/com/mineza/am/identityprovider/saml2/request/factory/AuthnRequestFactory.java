/*
 * Builds an unsigned SAML 2.0 AuthnRequest from the configuration set on the base class. The
 * one-argument create generates an ID with IDGenerator and delegates to the two-argument form.
 * That form sets the ID, version, protocol binding, the ForceAuthn and IsPassive flags, issue
 * time, consumer URL, destination, Issuer and NameID policy, then adds a requested authentication
 * context unless the configuration turns it off.
 */
package com.mineza.am.identityprovider.saml2.request.factory;

import com.mineza.am.identityprovider.saml2.utils.IDGenerator;
import com.mineza.am.identityprovider.saml2.utils.SAMLConstants;

import java.time.Instant;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SAMLVersion;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.opensaml.saml.saml2.core.RequestedAuthnContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates a {@link SAMLObject} being an AuthnRequest.
 */
public class AuthnRequestFactory extends AbstractRequestFactory {

    private static final Logger log = LoggerFactory.getLogger(AuthnRequestFactory.class);

    /**
     * {@inheritDoc}
     * @see RequestFactory#create(String, String)
     */
    @Override
    public SAMLObject create(String assertionConsumerServiceUrl, String requestId) {

        log.debug("Creating SAML AuthnRequest for the SP : {}", assertionConsumerServiceUrl);

        // init
        AuthnRequest authnRequest = (AuthnRequest) XMLObjectSupport.buildXMLObject(SAMLConstants.AUTHN_REQUEST_ELEMENT_NAME);

        // requestId is used exactly as passed, without checks, so reusing an ID gives two requests
        // with the same ID.
        authnRequest.setID(requestId);
        authnRequest.setVersion(SAMLVersion.VERSION_20);
        authnRequest.setProtocolBinding(getConfiguration().getProtocolBinding());
        // Neither forced re-authentication nor passive mode is requested; both flags are fixed
        // rather than read from configuration.
        authnRequest.setForceAuthn(false);
        authnRequest.setIsPassive(false);
        // The issue instant is taken from the system clock when the request is created, not when
        // it is sent.
        authnRequest.setIssueInstant(Instant.now());
        authnRequest.setAssertionConsumerServiceURL(assertionConsumerServiceUrl); // AssertionConsumerService
        authnRequest.setDestination(getConfiguration().getSignInUrl()); // signon url of the saml identity provider

        // Configure Issuer
        Issuer issuer = (Issuer) XMLObjectSupport.buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
        // The configured entity ID is sent as the Issuer value.
        issuer.setValue(getConfiguration().getEntityId());
        authnRequest.setIssuer(issuer);

        // NameID policy
        NameIDPolicy nameIDPolicy = (NameIDPolicy) XMLObjectSupport.buildXMLObject(NameIDPolicy.DEFAULT_ELEMENT_NAME);
        // AllowCreate lets the IdP create a new identifier for the user, in the configured NameID
        // format.
        nameIDPolicy.setAllowCreate(true);
        nameIDPolicy.setFormat(getConfiguration().getNameIdFormat());
        authnRequest.setNameIDPolicy(nameIDPolicy);

        // Specify how we would like the authentication context required of the response to be specified
        if (!getConfiguration().isDoNotSendRequestedAuthnContext()) {
            AuthnContextClassRef authnContextClassRef = (AuthnContextClassRef) XMLObjectSupport.buildXMLObject(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
            authnContextClassRef.setURI(getConfiguration().getAuthnContextClassRef());

            RequestedAuthnContext requestedAuthnContext = (RequestedAuthnContext) XMLObjectSupport.buildXMLObject(RequestedAuthnContext.DEFAULT_ELEMENT_NAME);
            requestedAuthnContext.setComparison(getConfiguration().getAuthnContextComparisonTypeEnumeration());
            requestedAuthnContext.getAuthnContextClassRefs().add(authnContextClassRef);

            authnRequest.setRequestedAuthnContext(requestedAuthnContext);
        }

        return authnRequest;
    }

    /**
     * {@inheritDoc}
     * @see RequestFactory#create(String)
     */
    @Override
    public SAMLObject create(String assertionConsumerServiceUrl) {
        // Each call gets a freshly generated ID from IDGenerator.
        return create(assertionConsumerServiceUrl, IDGenerator.generate());
    }
}
