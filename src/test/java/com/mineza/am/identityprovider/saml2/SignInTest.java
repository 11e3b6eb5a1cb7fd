/*
 * Checks the SAML sign-in requests that the plug-in builds once it is loaded through the Launcher.
 * Each test calls the statically imported start with a lambda that edits the configuration, then
 * closes the launcher with try-with-resources, which closes its Spring context and Vert.x
 * instance. The tests cover the provider class, an unsigned HTTP-Redirect request, a signed
 * Redirect request and a signed POST request, the null result for an unknown certificate, and how
 * the requested authentication context follows the settings. The helpers query and inflate undo
 * the URL encoding, Base64 and DEFLATE layers of a Redirect URI.
 */
package com.mineza.am.identityprovider.saml2;

import static com.mineza.am.identityprovider.saml2.Saml2TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.mineza.am.identityprovider.saml2.authentication.SAML2GenericAuthenticationProvider;
import com.mineza.am.launcher.Launcher;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import io.gravitee.am.identityprovider.api.common.Request;
import io.gravitee.common.http.HttpMethod;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.AuthnContextComparisonTypeEnumeration;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.signature.support.SignatureValidator;

class SignInTest {

    @Test
    void startsTheProviderThatTheDescriptorNames() throws Exception {
        try (Launcher launcher = start(config -> { })) {
            // provider() returns the bean of the class that plugin.properties names, so this
            // checks that the descriptor leads to this provider.
            assertInstanceOf(SAML2GenericAuthenticationProvider.class, launcher.provider());
        }
    }

    @Test
    void buildsAnHttpRedirectAuthnRequest() throws Exception {
        try (Launcher launcher = start(config -> config.put("protocolBinding", REDIRECT))) {
            // The second argument becomes RelayState; with the Redirect binding the whole request
            // travels in the query of a GET URI.
            Request request = launcher.provider().signInUrl("https://sp.test/login/callback", "state-1");
            assertEquals(HttpMethod.GET, request.getMethod());
            Map<String, String> query = query(request.getUri());
            assertEquals("state-1", query.get("RelayState"));
            AuthnRequest authnRequest = inflate(query.get("SAMLRequest"));
            assertEquals("https://sp.test/login/callback", authnRequest.getAssertionConsumerServiceURL());
            assertEquals("urn:test:sp", authnRequest.getIssuer().getValue());
            assertEquals("https://idp.test/sso", authnRequest.getDestination());
            assertEquals(EMAIL, authnRequest.getNameIDPolicy().getFormat());
            // No setting here concerns the authentication context, so this class reference comes
            // from the configuration that start builds.
            assertEquals("urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport",
                    authnRequest.getRequestedAuthnContext().getAuthnContextClassRefs().getFirst().getURI());

            // An unsigned JWT as the state, with jti "tx-42"; the provider uses that jti, prefixed
            // with an underscore, as the AuthnRequest ID, so "tx-42" becomes "_tx-42".
            String jwt = new PlainJWT(new JWTClaimsSet.Builder().jwtID("tx-42").build()).serialize();
            Request withJwt = launcher.provider().signInUrl("https://sp.test/login/callback", jwt);
            assertEquals("_tx-42", inflate(query(withJwt.getUri()).get("SAMLRequest")).getID());
        }
    }

    @Test
    void signsTheRequestWithTheConfiguredCertificate() throws Exception {
        try (Launcher launcher = start(config -> config.put("protocolBinding", REDIRECT).put("requestSigned", true))) {
            String uri = launcher.provider().signInUrl("https://sp.test/login/callback", "s").getUri();
            // The raw query is kept because the Redirect signature covers the still-encoded
            // "SAMLRequest=…&RelayState=…&SigAlg=…" prefix; if "&Signature=" were absent, indexOf
            // would give -1 and substring would throw.
            String rawQuery = URI.create(uri).getRawQuery();
            Map<String, String> query = query(uri);
            assertEquals(RSA_SHA256, query.get("SigAlg"));
            assertTrue(XMLSigningUtil.verifyWithURI(credential("sp"), RSA_SHA256,
                    Base64.getDecoder().decode(query.get("Signature")),
                    rawQuery.substring(0, rawQuery.indexOf("&Signature=")).getBytes(StandardCharsets.UTF_8)));
        }
        // Without protocolBinding the request is a form POST to the IdP SSO URL, and the signature
        // is embedded in the XML.
        try (Launcher launcher = start(config -> config.put("requestSigned", true))) {
            Request request = launcher.provider().signInUrl("https://sp.test/login/callback", "s");
            assertEquals(HttpMethod.POST, request.getMethod());
            assertEquals("https://idp.test/sso", request.getUri());
            // Assumes SAMLRequest is the first form field; the value is URL-decoded and then
            // Base64-decoded, and it is parsed without inflating.
            String message = URLDecoder.decode(request.getBody().split("&")[0].substring("SAMLRequest=".length()), StandardCharsets.UTF_8);
            AuthnRequest authnRequest = parse(Base64.getDecoder().decode(message));
            // The profile check of the signature's structure runs before the cryptographic check;
            // either one throws on failure, which fails the test.
            new SAMLSignatureProfileValidator().validate(authnRequest.getSignature());
            SignatureValidator.validate(authnRequest.getSignature(), credential("sp"));
        }
        // The keystore has no key entry under that alias, so getCertificate gives null, and
        // signInUrl returns null instead of throwing.
        try (Launcher launcher = start(config -> config.put("requestSigned", true).put("graviteeCertificate", "unknown"))) {
            assertNull(launcher.provider().signInUrl("https://sp.test/login/callback", "s"));
        }
    }

    @Test
    void requestedAuthnContextFollowsTheSettings() throws Exception {
        try (Launcher launcher = start(config -> config.put("protocolBinding", REDIRECT).put("doNotSendRequestedAuthnContext", true))) {
            // A null state must leave RelayState out of the URI entirely.
            Request request = launcher.provider().signInUrl("https://sp.test/login/callback", null);
            AuthnRequest authnRequest = inflate(query(request.getUri()).get("SAMLRequest"));
            assertNull(authnRequest.getRequestedAuthnContext());
            assertFalse(request.getUri().contains("RelayState"));
        }
        // Comparison names are checked on a bare configuration object, with no launcher.
        SAML2GenericIdentityProviderConfiguration configuration = new SAML2GenericIdentityProviderConfiguration();
        Map<String, AuthnContextComparisonTypeEnumeration> names = Map.of(
                "minimum", AuthnContextComparisonTypeEnumeration.MINIMUM,
                "maximum", AuthnContextComparisonTypeEnumeration.MAXIMUM,
                "better", AuthnContextComparisonTypeEnumeration.BETTER,
                "exact", AuthnContextComparisonTypeEnumeration.EXACT,
                "MINIMUM", AuthnContextComparisonTypeEnumeration.EXACT);
        names.forEach((name, expected) -> {
            configuration.setAuthnContextComparison(name);
            // The name passed as the message shows which entry failed.
            assertEquals(expected, configuration.getAuthnContextComparisonTypeEnumeration(), name);
        });
    }

    /**
     * Splits on the raw query before decoding, so encoded '&' or '=' inside values cannot break a
     * pair; a pair without '=' throws, and a repeated name keeps its last value.
     */
    static Map<String, String> query(String uri) {
        Map<String, String> query = new LinkedHashMap<>();
        for (String pair : URI.create(uri).getRawQuery().split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return query;
    }

    private static AuthnRequest inflate(String message) throws Exception {
        ByteArrayOutputStream xml = new ByteArrayOutputStream();
        // Inflater(true) reads raw DEFLATE with no zlib header, as the Redirect binding sends it;
        // the stream is closed before toByteArray so the last bytes are flushed.
        try (InflaterOutputStream out = new InflaterOutputStream(xml, new Inflater(true))) {
            out.write(Base64.getDecoder().decode(message));
        }
        return parse(xml.toByteArray());
    }
}
