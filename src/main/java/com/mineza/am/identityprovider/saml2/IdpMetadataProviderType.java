/*
 * Lists the three ways the identity provider's SAML metadata can be supplied.
 */
package com.mineza.am.identityprovider.saml2;

public enum IdpMetadataProviderType {
    MANUAL, METADATA_URL, METADATA_FILE
}
