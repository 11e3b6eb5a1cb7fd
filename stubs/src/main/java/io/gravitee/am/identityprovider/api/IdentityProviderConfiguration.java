/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api;

/**
 * Marks the settings bean of an identity provider.
 */
public interface IdentityProviderConfiguration {
}
