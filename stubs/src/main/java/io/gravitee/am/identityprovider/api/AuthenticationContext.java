/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api;

import io.gravitee.gateway.api.Request;

/**
 * What the host knows of an authentication attempt: here, the incoming request.
 */
public interface AuthenticationContext {

    Request request();
}
