/*
 * Turns IdP metadata XML into a SAML2IdpMetadata for one chosen entity. The root may be a single
 * EntityDescriptor or an EntitiesDescriptor, and only entries with a SAML 2.0 IDPSSODescriptor are
 * kept as candidates. A non-blank configured IdP entityId picks a candidate by exact match;
 * otherwise there must be exactly one candidate. All selection failures throw
 * IllegalArgumentException to the caller.
 */
package com.mineza.am.identityprovider.saml2.service.impl;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntitiesDescriptor;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;

class SAML2IdpMetadataParser {

    private SAML2IdpMetadataParser() {}

    public static SAML2IdpMetadata parse(String metadataXml, String idpEntityId) throws Exception {
        // The string is encoded as UTF-8 bytes and parsed with the parser pool registered with
        // OpenSAML.
        XMLObject root = XMLObjectSupport.unmarshallFromInputStream(
                XMLObjectProviderRegistrySupport.getParserPool(),
                new ByteArrayInputStream(metadataXml.getBytes(StandardCharsets.UTF_8)));

        List<EntityDescriptor> candidates = extractEntityDescriptors(root);
        EntityDescriptor ed = selectEntityDescriptor(candidates, idpEntityId);
        return new SAML2IdpMetadata(ed);

    }

    private static @NonNull List<EntityDescriptor> extractEntityDescriptors(XMLObject root) {
        return switch (root) {
            // A lone EntityDescriptor without an IdP role gives an empty list, which
            // selectEntityDescriptor rejects.
            case EntityDescriptor ed ->
                    ed.getIDPSSODescriptor(SAMLConstants.SAML20P_NS) != null ? List.of(ed) : List.of();
            case EntitiesDescriptor eds ->
                    eds.getEntityDescriptors().stream()
                            .filter(ed -> ed.getIDPSSODescriptor(SAMLConstants.SAML20P_NS) != null)
                            .toList();
            default ->
                    throw new IllegalArgumentException(
                            "Unexpected metadata root element: " + root.getElementQName());
        };
    }

    private static EntityDescriptor selectEntityDescriptor(List<EntityDescriptor> candidates, String entityId) {
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("No EntityDescriptor with IDPSSODescriptor found in metadata");
        }

        // For example, entityId "idp-a" with candidates idp-a and idp-b returns idp-a, while
        // "idp-c" throws even if there is only one candidate.
        if (StringUtils.isNotBlank(entityId)) {
            return candidates.stream()
                    .filter(ed -> entityId.equals(ed.getEntityID()))
                    .findFirst()
                    .orElseThrow(() ->
                            new IllegalArgumentException("No EntityDescriptor with entityID='" + entityId + "' found in metadata"));
        }

        // Blank entityId: one candidate is taken as is, while two or more cannot be chosen between
        // and throw below.
        if (candidates.size() == 1) {
            return candidates.getFirst();
        }

        throw new IllegalArgumentException(
                "Multiple EntityDescriptors found in metadata; entityId (IdP) must be configured to select one");
    }

}
