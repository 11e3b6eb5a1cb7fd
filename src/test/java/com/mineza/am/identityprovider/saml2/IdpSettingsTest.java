/*
 * Checks that the IdP settings can come from SAML metadata, given inline or fetched over HTTP from
 * a local server, and that startup fails with a telling message when the metadata is unusable. The
 * inline and the served metadata are the same idp() document, so assertAppliedFrom expects the
 * same values from both sources. The server is started once for the class and stopped after all
 * tests. Start failures are matched against the most specific cause of the exception thrown while
 * starting or closing the Launcher.
 */
package com.mineza.am.identityprovider.saml2;

import static com.mineza.am.identityprovider.saml2.Saml2TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.am.identityprovider.saml2.utils.X509CertUtils;
import com.mineza.am.launcher.Launcher;
import com.sun.net.httpserver.HttpServer;

import io.gravitee.am.identityprovider.api.common.Request;
import io.gravitee.common.http.HttpMethod;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.core.NestedExceptionUtils;

class IdpSettingsTest {

    private static final String PERSISTENT = "urn:oasis:names:tc:SAML:2.0:nameid-format:persistent";

    private static HttpServer server;

    @BeforeAll
    static void serveMetadata() throws Exception {
        // Loopback on port 0, so the system picks a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The context also catches paths under /metadata; only the exact path answers 200, so
        // /metadata/missing gets a 404 with the same body.
        server.createContext("/metadata", exchange -> {
            byte[] body = idp("urn:test:idp").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/metadata") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // This handler neither answers nor closes the exchange, so a client keeps waiting until
        // its own time limit runs out.
        server.createContext("/silent", exchange -> { });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void metadataFileGivesTheIdpSettings() throws Exception {
        assertAppliedFrom(config -> config.put("idpMetadataProvider", "METADATA_FILE").put("idpMetadataFile", idp("urn:test:idp")));
    }

    @Test
    void metadataUrlGivesTheIdpSettings() throws Exception {
        assertAppliedFrom(config -> config.put("idpMetadataProvider", "METADATA_URL").put("idpMetadataUrl", url("/metadata")));
    }

    @Test
    void startFailsUnlessTheMetadataGivesOneIdp() throws Exception {
        // Two IdPs and one SP-only entity, so the IdP must be picked by idpEntityId.
        String entities = "<md:EntitiesDescriptor xmlns:md=\"urn:oasis:names:tc:SAML:2.0:metadata\">"
                + idp("urn:test:idp1") + idp("urn:test:idp2") + spOnly() + "</md:EntitiesDescriptor>";
        try (Launcher launcher = start(config -> config.put("idpMetadataProvider", "METADATA_FILE")
                .put("idpMetadataFile", entities).put("idpEntityId", "urn:test:idp2"))) {
            assertEquals("urn:test:idp2", launcher.bean(SAML2GenericIdentityProviderConfiguration.class).getIdpEntityId());
        }
        // Without idpEntityId the two IdPs are ambiguous.
        assertStartFails("Multiple EntityDescriptors", config -> config.put("idpMetadataProvider", "METADATA_FILE")
                .put("idpMetadataFile", entities));
        // An entity id matching none of the IdPs.
        assertStartFails("entityID='urn:test:unknown'", config -> config.put("idpMetadataProvider", "METADATA_FILE")
                .put("idpMetadataFile", entities).put("idpEntityId", "urn:test:unknown"));
        // The only entity describes an SP, not an IdP.
        assertStartFails("No EntityDescriptor with IDPSSODescriptor", config -> config.put("idpMetadataProvider", "METADATA_FILE")
                .put("idpMetadataFile", spOnly()));
        assertStartFails("HTTP 404", config -> config.put("idpMetadataProvider", "METADATA_URL")
                .put("idpMetadataUrl", url("/metadata/missing")));
    }

    @Test
    void startFailsWhenTheMetadataUrlDoesNotAnswerInTime() {
        // The silent context never answers, so startup can only end through a time limit, reported
        // as 20 seconds.
        assertStartFails("within 20 seconds", config -> config.put("idpMetadataProvider", "METADATA_URL")
                .put("idpMetadataUrl", url("/silent")).put("idpMetadataUrlIdleTimeout", 60_000));
    }

    private static void assertAppliedFrom(Consumer<ObjectNode> source) throws Exception {
        // The binding is set to REDIRECT and the signing certificate is removed, so the asserts
        // below show that the metadata overrides the one and fills in the other.
        try (Launcher launcher = start(source.andThen(config -> config.put("protocolBinding", REDIRECT).remove("signingCertificate")))) {
            SAML2GenericIdentityProviderConfiguration configuration = launcher.bean(SAML2GenericIdentityProviderConfiguration.class);
            assertEquals("urn:test:idp", configuration.getIdpEntityId());
            // The metadata lists the Redirect SSO endpoint first, yet the POST location and
            // binding are the ones kept.
            assertEquals("https://idp.test/sso/post", configuration.getSignInUrl());
            assertEquals(POST, configuration.getProtocolBinding());
            assertEquals("https://idp.test/slo", configuration.getSignOutUrl());
            // Compared as parsed certificates because the metadata breaks the Base64 over several
            // lines.
            assertEquals(certificate("idp"), X509CertUtils.parse(configuration.getSigningCertificate()));
            assertEquals(PERSISTENT, configuration.getNameIdFormat());
            // Comes from WantAuthnRequestsSigned="true" in the metadata.
            assertTrue(configuration.isRequestSigned());

            // With the POST binding the sign-in request is a POST to the bare SSO location, with
            // nothing in its query string.
            Request request = launcher.provider().signInUrl("https://sp.test/login/callback", "s");
            assertEquals(HttpMethod.POST, request.getMethod());
            assertEquals("https://idp.test/sso/post", request.getUri());
        }
    }

    private static void assertStartFails(String reason, Consumer<ObjectNode> configuration) {
        // close is called too, so a launcher that does start is not left open when assertThrows
        // then fails.
        Exception e = assertThrows(Exception.class, () -> start(configuration).close());
        assertTrue(NestedExceptionUtils.getMostSpecificCause(e).getMessage().contains(reason), e::toString);
    }

    private static String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    /**
     * IdP metadata whose signing certificate is the "idp" one, broken over several lines.
     */
    private static String idp(String entityId) {
        try {
            // %3$s reuses the third argument, REDIRECT, so the Redirect SSO endpoint comes before
            // the POST one, while the certificate is MIME-encoded and thus split over lines.
            return """
                <md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" xmlns:ds="http://www.w3.org/2000/09/xmldsig#" entityID="%s">
                  <md:IDPSSODescriptor WantAuthnRequestsSigned="true" protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
                    <md:KeyDescriptor use="signing"><ds:KeyInfo><ds:X509Data><ds:X509Certificate>
                      %s
                    </ds:X509Certificate></ds:X509Data></ds:KeyInfo></md:KeyDescriptor>
                    <md:SingleLogoutService Binding="%s" Location="https://idp.test/slo"/>
                    <md:NameIDFormat>%s</md:NameIDFormat>
                    <md:SingleSignOnService Binding="%3$s" Location="https://idp.test/sso/redirect"/>
                    <md:SingleSignOnService Binding="%s" Location="https://idp.test/sso/post"/>
                  </md:IDPSSODescriptor>
                </md:EntityDescriptor>
                """.formatted(entityId, Base64.getMimeEncoder().encodeToString(certificate("idp").getEncoded()),
                    REDIRECT, PERSISTENT, POST);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String spOnly() {
        // Carries only an SPSSODescriptor, so it offers no IdP.
        return """
            <md:EntityDescriptor xmlns:md="urn:oasis:names:tc:SAML:2.0:metadata" entityID="urn:test:sp-only">
              <md:SPSSODescriptor protocolSupportEnumeration="urn:oasis:names:tc:SAML:2.0:protocol">
                <md:AssertionConsumerService Binding="%s" Location="https://sp.test/acs" index="1"/>
              </md:SPSSODescriptor>
            </md:EntityDescriptor>
            """.formatted(POST);
    }
}
