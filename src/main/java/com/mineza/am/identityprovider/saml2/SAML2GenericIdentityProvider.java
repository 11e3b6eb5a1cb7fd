/*
 * Registers the SAML 2.0 provider by giving its base type two class objects: the authentication
 * provider that does the sign-in work, and the configuration bean that holds its settings.
 */
package com.mineza.am.identityprovider.saml2;

import com.mineza.am.identityprovider.saml2.authentication.SAML2GenericAuthenticationProvider;

import io.gravitee.am.identityprovider.api.social.SocialIdentityProvider;

public class SAML2GenericIdentityProvider extends SocialIdentityProvider<SAML2GenericIdentityProviderConfiguration,
        SAML2GenericAuthenticationProvider> {

    @Override
    public Class<SAML2GenericAuthenticationProvider> provider() {
        return SAML2GenericAuthenticationProvider.class;
    }

    @Override
    public Class<SAML2GenericIdentityProviderConfiguration> configuration() {
        return SAML2GenericIdentityProviderConfiguration.class;
    }
}
