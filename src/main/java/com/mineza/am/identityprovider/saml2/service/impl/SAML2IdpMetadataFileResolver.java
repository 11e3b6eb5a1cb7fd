package com.mineza.am.identityprovider.saml2.service.impl;

import com.mineza.am.identityprovider.saml2.SAML2GenericIdentityProviderConfiguration;

import io.reactivex.rxjava3.core.Maybe;

/**
 * Resolves and parses SAML2 IdP metadata from a Metadata in a File (inline XML)
 * <p>
 *     Used for METADATA_FILE configuration
 * </p>
 */
class SAML2IdpMetadataFileResolver {

    private final SAML2GenericIdentityProviderConfiguration configuration;

    public SAML2IdpMetadataFileResolver(SAML2GenericIdentityProviderConfiguration configuration) {
        this.configuration = configuration;
    }


    /**
     * Parsing is deferred until subscription; any parse error becomes a Maybe error rather than
     * being thrown here.
     */
    public Maybe<SAML2IdpMetadata> resolve() {
        return Maybe.fromCallable(() ->
            SAML2IdpMetadataParser.parse(configuration.getIdpMetadataFile(), configuration.getIdpEntityId())
        );
    }


}
