/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api.social;

import io.gravitee.am.identityprovider.api.IdentityProviderConfiguration;

/**
 * The class that a plug-in descriptor names: it tells the host the configuration and provider classes.
 */
public abstract class SocialIdentityProvider<C extends IdentityProviderConfiguration, P extends SocialAuthenticationProvider> {

    public abstract Class<P> provider();

    public abstract Class<C> configuration();
}
