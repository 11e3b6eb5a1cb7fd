package com.mineza.am.identityprovider.saml2.request.factory;

import com.mineza.am.identityprovider.saml2.SAML2GenericIdentityProviderConfiguration;

/**
 * Base class for SAMLObject creation.
 */
public abstract class AbstractRequestFactory implements RequestFactory {

    /**
     * Set after construction; getConfiguration returns null until setConfiguration is called.
     */
    private SAML2GenericIdentityProviderConfiguration configuration;

    /**
     * Return the SAML configuration
     * @return the SAML configuration
     */
    protected SAML2GenericIdentityProviderConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Set the SAML configuration
     * @param configuration the SAML configuration
     */
    public void setConfiguration(SAML2GenericIdentityProviderConfiguration configuration) {
        // No check is made, so null may be stored.
        this.configuration = configuration;
    }
}
