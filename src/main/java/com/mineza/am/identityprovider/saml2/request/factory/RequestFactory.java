package com.mineza.am.identityprovider.saml2.request.factory;

import org.opensaml.saml.common.SAMLObject;

/**
 * Creates {@link SAMLObject} used to represent a SAML message.
 */
public interface RequestFactory {

    /**
     * Creates a {@link SAMLObject} with a generated unique identifier.
     * @param assertionConsumerServiceUrl the SAMLResponse endpoint url.
     */
    SAMLObject create(String assertionConsumerServiceUrl);

    /**
     * Creates a {@link SAMLObject} from an existing identifier.
     * @param assertionConsumerServiceUrl the SAMLResponse endpoint url.
     * @param requestId the request unique identifier.
     */
    SAMLObject create(String assertionConsumerServiceUrl, String requestId);
}
