/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api;

import java.util.List;
import java.util.Map;

/**
 * Gives the roles whose rules the attributes of an identity provider match.
 */
public interface IdentityProviderRoleMapper {

    List<String> apply(AuthenticationContext context, Map<String, Object> attributes);
}
