package com.mineza.am.identityprovider.saml2.utils;

import java.security.cert.X509Certificate;

/**
 * X.509 certificate helpers.
 */
public final class X509CertUtils {

    /**
     * Only the static helper is meant to be used; the private constructor stops instances.
     */
    private X509CertUtils() {
    }

    /**
     * Parses a PEM certificate; whitespace and line breaks inside the Base64 are allowed.
     * @param pemEncodedCert the certificate between its BEGIN and END CERTIFICATE lines
     * @return the certificate, or null when the text holds none
     */
    public static X509Certificate parse(String pemEncodedCert) {
        // The full name is needed because the Nimbus helper has the same simple name as this
        // class.
        return com.nimbusds.jose.util.X509CertUtils.parse(pemEncodedCert);
    }
}
