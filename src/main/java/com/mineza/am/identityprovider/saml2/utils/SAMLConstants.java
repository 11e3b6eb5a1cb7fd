/*
 * Shared SAML 2.0 values: the password-protected-transport authentication context class and the
 * qualified name of the AuthnRequest protocol element.
 */
package com.mineza.am.identityprovider.saml2.utils;

import javax.xml.namespace.QName;

public interface SAMLConstants {

    String SAML2_PASSWORD_PROTECTED_TRANSPORT = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";

    String SAMLP_PREFIX = "samlp";

    /**
     * Takes its prefix from SAMLP_PREFIX, so changing that constant changes this name's prefix
     * too.
     */
    QName AUTHN_REQUEST_ELEMENT_NAME =
            new QName("urn:oasis:names:tc:SAML:2.0:protocol", "AuthnRequest", SAMLP_PREFIX);
}
