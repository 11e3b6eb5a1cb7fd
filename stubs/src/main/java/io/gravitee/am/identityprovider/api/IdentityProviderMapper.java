/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api;

import java.util.Map;

/**
 * Maps the attributes of an identity provider to the user's claims.
 */
public interface IdentityProviderMapper {

    Map<String, Object> apply(AuthenticationContext context, Map<String, Object> attributes);
}
