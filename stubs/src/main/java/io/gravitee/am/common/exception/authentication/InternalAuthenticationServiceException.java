/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.common.exception.authentication;

/**
 * An authentication that failed for a reason other than the user's credentials.
 */
public class InternalAuthenticationServiceException extends RuntimeException {

    public InternalAuthenticationServiceException(String message) {
        super(message);
    }

    public InternalAuthenticationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
