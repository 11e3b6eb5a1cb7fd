/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.gateway.api;

import io.gravitee.common.http.HttpMethod;

import org.springframework.util.MultiValueMap;

/**
 * An incoming request: its method and its decoded query or form parameters.
 */
public interface Request {

    HttpMethod method();

    MultiValueMap<String, String> parameters();
}
