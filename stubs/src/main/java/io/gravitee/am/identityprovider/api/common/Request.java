/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api.common;

import io.gravitee.common.http.HttpMethod;

import lombok.Getter;
import lombok.Setter;

/**
 * An outgoing request that the host sends the user agent on: a redirect, or a form post of the body.
 */
@Getter
@Setter
public class Request {

    private HttpMethod method;
    private String uri;
    private String body;
}
