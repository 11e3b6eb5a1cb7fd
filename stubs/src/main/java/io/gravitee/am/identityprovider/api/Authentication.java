/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api;

/**
 * An authentication attempt handed to a provider.
 */
public interface Authentication {

    AuthenticationContext getContext();
}
