/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.common.utils;

import java.security.SecureRandom;
import java.util.Base64;

public final class SecureRandomString {

    private static final SecureRandom RANDOM = new SecureRandom();

    private SecureRandomString() {
    }

    /**
     * @return 32 secure random bytes, Base64url-encoded without padding
     */
    public static String generate() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
