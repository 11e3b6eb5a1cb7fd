/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api;

import java.util.List;
import java.util.Map;

/**
 * A user built by an identity provider.
 */
public interface User {

    String getId();

    String getUsername();

    Map<String, Object> getAdditionalInformation();

    List<String> getRoles();

    List<String> getGroups();
}
