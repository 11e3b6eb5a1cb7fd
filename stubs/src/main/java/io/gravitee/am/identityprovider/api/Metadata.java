/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.identityprovider.api;

import io.gravitee.common.http.HttpHeaders;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * A metadata document and the headers it is served with.
 */
@Getter
@AllArgsConstructor
public class Metadata {

    private final HttpHeaders headers;
    private final String body;
}
