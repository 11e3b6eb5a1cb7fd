/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api.social;

import io.gravitee.am.identityprovider.api.Authentication;
import io.gravitee.am.identityprovider.api.Metadata;
import io.gravitee.am.identityprovider.api.User;
import io.gravitee.am.identityprovider.api.common.Request;
import io.reactivex.rxjava3.core.Maybe;

/**
 * An identity provider that signs users in at an outside party.
 */
public interface SocialAuthenticationProvider {

    Request signInUrl(String redirectUri, String state);

    Metadata metadata(String idpUrl);

    Maybe<User> loadUserByUsername(Authentication authentication);

    Maybe<User> loadUserByUsername(String username);
}
