package com.mineza.am.identityprovider.saml2.service.impl;

import static com.mineza.am.identityprovider.saml2.service.SAML2Service.BINDING_HTTP_POST;
import static com.mineza.am.identityprovider.saml2.service.SAML2Service.BINDING_HTTP_REDIRECT;

import java.util.List;
import java.util.Optional;

import lombok.Getter;

import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.Endpoint;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.IDPSSODescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.SingleSignOnService;
import org.opensaml.security.credential.UsageType;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.X509Data;

/**
 * Wrapper around the OpenSAML {@link EntityDescriptor} for SAML2 IdP metadata.
 */
@Getter
class SAML2IdpMetadata {

    private final String entityId;
    private final IDPSSODescriptor idpDescriptor;

    public SAML2IdpMetadata(EntityDescriptor entityDescriptor) {
        this.entityId = entityDescriptor.getEntityID();
        // Null when the entity has no SAML 2.0 IdP role; the parser only builds this wrapper for
        // entities that have one.
        this.idpDescriptor = entityDescriptor.getIDPSSODescriptor(SAMLConstants.SAML20P_NS);
    }

    /**
     * Throws IllegalArgumentException when no POST or Redirect endpoint exists, since sign-in
     * cannot work without one.
     */
    public SingleSignOnService getSingleSignOnService() {
        return findPreferredEndpoint(idpDescriptor.getSingleSignOnServices())
                .map(SingleSignOnService.class::cast)
                .orElseThrow(() -> new IllegalArgumentException("No SingleSignOnService endpoint found in IdP metadata for entity: " + entityId));
    }

    public Optional<SingleLogoutService> getSingleLogoutService() {
        return findPreferredEndpoint(idpDescriptor.getSingleLogoutServices()).map(SingleLogoutService.class::cast);
    }

    /**
     *
     * <p>Selects the SAML2 IdP endpoint with preference : HTTP-POST > HTTP-Redirect.</p>
     *
     * @param endpoints the candidate endpoints
     * @return The selected endpoint, or empty if no endpoint matches the criteria.
     */
    private static Optional<? extends Endpoint> findPreferredEndpoint(
            List<? extends Endpoint> endpoints) {

        // Holds the last Redirect endpoint seen; the first POST endpoint wins immediately, and
        // endpoints with other bindings are ignored.
        Endpoint redirect = null;

        for (Endpoint ep : endpoints) {
            if (BINDING_HTTP_POST.equals(ep.getBinding())) {
                return Optional.of(ep); // POST is the perfect match
            }
            if (BINDING_HTTP_REDIRECT.equals(ep.getBinding())) {
                redirect = ep;
            }
        }

        return Optional.ofNullable(redirect);
    }

    /**
     * Extracts the first SIGNING certificate (key) found in the metadata.
     *
     * @return The PEM certificate as a string, or empty if no certificate is found.
     */
    public Optional<String> getFirstSigningCertificate() {
        for (KeyDescriptor kd : idpDescriptor.getKeyDescriptors()) {
            // We want the certificate used for signing (SIGNING usage)
            // Or without a use specified (which defaults to BOTH)
            if (UsageType.SIGNING.equals(kd.getUse()) || kd.getUse() == null) {
                KeyInfo ki = kd.getKeyInfo();
                if (ki != null && !ki.getX509Datas().isEmpty()) {
                    // Only the first X509Data and its first certificate are read; other
                    // certificates are ignored.
                    X509Data x509Data = ki.getX509Datas().getFirst();
                    if (!x509Data.getX509Certificates().isEmpty()) {
                        String base64Value = x509Data.getX509Certificates().getFirst().getValue();

                        // Reformat into PEM for convenience
                        return Optional.of("-----BEGIN CERTIFICATE-----\n" + base64Value + "\n-----END CERTIFICATE-----");
                    }
                }
                // Stops at the first signing-capable descriptor even if it holds no certificate,
                // so later descriptors are never tried.
                break; // We found the signing KeyDescriptor, but no valid certificate inside
            }
        }
        return Optional.empty();
    }

    public Optional<String> getFirstNameIDFormat() {
        if (!idpDescriptor.getNameIDFormats().isEmpty()) {
            // Only the first advertised NameID format is used.
            return Optional.of(idpDescriptor.getNameIDFormats().getFirst().getURI());
        }
        return Optional.empty();
    }

    /**
     * @return If the IdP expects AuthnRequests to be signed
     */
    public boolean isWantAuthnRequestsSigned() {
        // A missing attribute counts as false.
        return Boolean.TRUE.equals(idpDescriptor.getWantAuthnRequestsSigned());
    }

}
