/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.common.http;

import org.springframework.util.LinkedMultiValueMap;

/**
 * HTTP headers: a name may carry several values.
 */
public class HttpHeaders extends LinkedMultiValueMap<String, String> {

    public HttpHeaders(int expectedSize) {
        super(expectedSize);
    }
}
