/*
 * Holds the identity provider configuration that request builders share; subclasses read it
 * through getConfiguration, which returns null until setConfiguration has been called.
 */
package com.mineza.am.identityprovider.saml2.request.builder;

import com.mineza.am.identityprovider.saml2.SAML2GenericIdentityProviderConfiguration;

/**
 * Base class for SAMLObject builders.
 */
public abstract class AbstractRequestBuilder implements RequestBuilder {

    /**
     * Set only through setConfiguration, since no constructor takes it.
     */
    private SAML2GenericIdentityProviderConfiguration configuration;

    /**
     * @return configuration
     */
    protected SAML2GenericIdentityProviderConfiguration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(SAML2GenericIdentityProviderConfiguration configuration) {
        this.configuration = configuration;
    }

}
