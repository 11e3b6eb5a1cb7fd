package com.mineza.am.identityprovider.saml2.utils;

import io.gravitee.am.common.utils.SecureRandomString;

/**
 * SAML IDs must not start with a number, so this implementation prepends a '_' to generated IDs.
 *
 */
public final class IDGenerator {

    private static final String UNDERSCORE = "_";

    /**
     * Generate a random Id prefixed with '_' to be valid as Saml Id
     */
    public static String generate() {
        return UNDERSCORE + SecureRandomString.generate();
    }

    /**
     * An id already starting with '_' is returned unchanged, so repeated calls never yield a
     * double prefix; a null id throws.
     */
    public static String uniformSamlId(String id) {
        if (id.startsWith(UNDERSCORE)) {
            return id;
        } else {
            return UNDERSCORE + id;
        }
    }
}
