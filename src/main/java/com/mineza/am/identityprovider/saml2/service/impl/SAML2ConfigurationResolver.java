/*
 * Fills in an SP configuration from IdP metadata when the configured provider type asks for it.
 * METADATA_URL fetches the XML with the given WebClient and METADATA_FILE parses the XML already
 * held in the configuration. On success the parsed metadata is written into the same configuration
 * object this resolver was built with, so that object is only complete once the returned
 * Completable finishes.
 */
package com.mineza.am.identityprovider.saml2.service.impl;

import com.mineza.am.identityprovider.saml2.SAML2GenericIdentityProviderConfiguration;

import io.reactivex.rxjava3.core.Completable;
import io.vertx.rxjava3.ext.web.client.WebClient;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.opensaml.saml.saml2.metadata.Endpoint;

/**
 * @see com.mineza.am.identityprovider.saml2.IdpMetadataProviderType
 */
@RequiredArgsConstructor
@Slf4j
public class SAML2ConfigurationResolver {

    private final SAML2GenericIdentityProviderConfiguration configuration;
    private final WebClient metadataWebClient;

    /**
     * Asynchronous resolution and application of the final configuration.
     */
    public Completable resolveAndApply() {
        log.info(
                "Resolving final SAML2 configuration for SP: [entityId={}, idpMetadataProviderType={}]",
                configuration.getEntityId(),
                configuration.getIdpMetadataProvider());

        var type = configuration.getIdpMetadataProvider();
        // With no provider type set, as with MANUAL, the configuration is left exactly as entered.
        if (type == null) {
            return Completable.complete();
        }

        return switch (type) {
            case MANUAL -> Completable.complete();
            case METADATA_URL -> new SAML2IdpMetadataUrlResolver(configuration, metadataWebClient)
                    .resolve()
                    .doOnSuccess(this::applyToConfiguration)
                    .ignoreElement();
            case METADATA_FILE -> new SAML2IdpMetadataFileResolver(configuration)
                    .resolve()
                    .doOnSuccess(this::applyToConfiguration)
                    .ignoreElement();
        };
    }

    /**
     * getSingleSignOnService throws when the metadata has no HTTP-POST or HTTP-Redirect SSO
     * endpoint; thrown inside doOnSuccess, this ends the Completable with that error.
     */
    private void applyToConfiguration(SAML2IdpMetadata model) {
        configuration.setIdpEntityId(model.getEntityId());
        var sso = model.getSingleSignOnService();
        configuration.setSignInUrl(sso.getLocation());
        configuration.setProtocolBinding(sso.getBinding());

        // Certificate, logout URL and NameID format are only overwritten when the metadata has
        // them, so values entered by hand stay otherwise.
        model.getFirstSigningCertificate().ifPresent(configuration::setSigningCertificate);
        model.getSingleLogoutService().map(Endpoint::getLocation).ifPresent(configuration::setSignOutUrl);

        model.getFirstNameIDFormat().ifPresent(configuration::setNameIdFormat);

        // Always overwritten; if the metadata does not say true, this becomes false.
        configuration.setRequestSigned(model.isWantAuthnRequestsSigned());
    }
}
