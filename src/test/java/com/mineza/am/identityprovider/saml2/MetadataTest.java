/*
 * Checks the SP metadata the provider publishes for a base URL: its entity id, the callback and
 * logout locations derived from that URL, the binding and NameID format, and which certificates
 * appear. With the default settings no KeyDescriptor is published; with request signing and
 * assertion encryption on, the signing key is "sp" and the encryption key the separately named
 * "idp" certificate.
 */
package com.mineza.am.identityprovider.saml2;

import static com.mineza.am.identityprovider.saml2.Saml2TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mineza.am.launcher.Launcher;

import io.gravitee.am.identityprovider.api.Metadata;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.security.credential.UsageType;

class MetadataTest {

    @Test
    void describesTheServiceProvider() throws Exception {
        try (Launcher launcher = start(config -> { })) {
            Metadata metadata = launcher.provider().metadata("https://sp.test");
            assertEquals("application/xml", metadata.getHeaders().getFirst("Content-Type"));
            EntityDescriptor entity = parse(metadata.getBody().getBytes(StandardCharsets.UTF_8));
            assertEquals("urn:test:sp", entity.getEntityID());
            SPSSODescriptor sp = entity.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
            // The assertion consumer location is the base URL plus /login/callback, and the logout
            // location the base URL plus /logout.
            assertEquals("https://sp.test/login/callback", sp.getAssertionConsumerServices().getFirst().getLocation());
            assertEquals(POST, sp.getAssertionConsumerServices().getFirst().getBinding());
            assertEquals("https://sp.test/logout", sp.getSingleLogoutServices().getFirst().getLocation());
            assertEquals(EMAIL, sp.getNameIDFormats().getFirst().getURI());
            // requestSigned and wantAssertionsEncrypted are left unset, so no key is published
            // even though graviteeCertificate names "sp".
            assertTrue(sp.getKeyDescriptors().isEmpty());
        }
    }

    @Test
    void publishesTheSigningAndEncryptionCertificates() throws Exception {
        // useSignCertificateForEncryptedAssertions is false, so the encryption certificate is the
        // one named by graviteeEncryptedAssertionCertificate, here "idp".
        try (Launcher launcher = start(config -> config.put("requestSigned", true).put("wantAssertionsEncrypted", true)
                .put("useSignCertificateForEncryptedAssertions", false).put("graviteeEncryptedAssertionCertificate", "idp"))) {
            EntityDescriptor entity = parse(launcher.provider().metadata("https://sp.test").getBody().getBytes(StandardCharsets.UTF_8));
            SPSSODescriptor sp = entity.getSPSSODescriptor(SAMLConstants.SAML20P_NS);
            assertTrue(sp.isAuthnRequestsSigned());
            // Signing comes first, then encryption; the two indexes below rely on that order.
            assertEquals(2, sp.getKeyDescriptors().size());
            assertCertificate(sp.getKeyDescriptors().get(0), UsageType.SIGNING, "sp");
            assertCertificate(sp.getKeyDescriptors().get(1), UsageType.ENCRYPTION, "idp");
        }
    }

    private static void assertCertificate(KeyDescriptor descriptor, UsageType use, String alias) throws Exception {
        assertEquals(use, descriptor.getUse());
        String value = descriptor.getKeyInfo().getX509Datas().getFirst().getX509Certificates().getFirst().getValue();
        // Compares DER bytes; the MIME decoder accepts line breaks in the element text.
        assertArrayEquals(certificate(alias).getEncoded(), Base64.getMimeDecoder().decode(value));
    }
}
