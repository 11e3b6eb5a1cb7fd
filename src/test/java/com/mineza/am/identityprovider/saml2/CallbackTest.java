/*
 * Drives the SAML callback end to end through a Launcher: each test builds an IdP Response with
 * the Saml2TestSupport helpers, hands it to the provider as POST or GET parameters, and checks the
 * User emitted or the refusal. It covers a signature on the response, on the assertion alone and
 * in a Redirect query string, the user, role and group mappers, decryption of an encrypted
 * assertion, InResponseTo matching against the RelayState, and the assertion time window with and
 * without tolerance. Refusals go through assertRefused, which looks for a reason in the exception
 * message or in its cause.
 */
package com.mineza.am.identityprovider.saml2;

import static com.mineza.am.identityprovider.saml2.Saml2TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.am.launcher.Launcher;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.PlainJWT;

import io.gravitee.am.common.exception.authentication.InternalAuthenticationServiceException;
import io.gravitee.am.identityprovider.api.User;
import io.gravitee.common.http.HttpMethod;
import io.reactivex.rxjava3.core.Maybe;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;

class CallbackTest {

    /**
     * Four attributes, one with two values, so the tests can check a list value and a role rule
     * that matches only one of several values.
     */
    private static final Map<String, List<String>> ATTRIBUTES = Map.of(
            "mail", List.of("jane@idp.test"),
            "uid", List.of("jdoe"),
            "memberOf", List.of("users", "admins"),
            "department", List.of("IT"));

    @Test
    void signedPostResponseGivesTheUser() throws Exception {
        try (Launcher launcher = start(config -> { })) {
            // With no mappers configured, id and username come from the NameID and the attributes
            // checked here land in the additional information, with memberOf kept as a list; roles
            // and groups stay empty.
            User user = post(launcher, xml(sign(response(null, assertion("jane", ATTRIBUTES)), "idp"))).blockingGet();
            assertEquals("jane", user.getId());
            assertEquals("jane", user.getUsername());
            assertEquals("jane", user.getAdditionalInformation().get("sub"));
            assertEquals("jane@idp.test", user.getAdditionalInformation().get("mail"));
            assertEquals(List.of("users", "admins"), user.getAdditionalInformation().get("memberOf"));
            assertEquals(List.of(), user.getRoles());
            assertEquals(List.of(), user.getGroups());
        }
    }

    @Test
    void mappersAndUserIdAttributeShapeTheUser() throws Exception {
        ObjectNode settings = settings();
        ((ObjectNode) settings.get("configuration")).put("userIdAttribute", "uid");
        settings.putObject("userMapper").put("email", "mail");
        // The rule memberOf=admins matches because admins is one of the two memberOf values.
        settings.putObject("roleMapper").putArray("admin").add("memberOf=admins");
        ObjectNode groups = settings.putObject("groupMapper");
        // staff has two rules and only department=IT matches, which is enough to give the group;
        // sales matches nothing.
        groups.putArray("staff").add("department=HR").add("department=IT");
        groups.putArray("sales").add("department=Sales");
        try (Launcher launcher = new Launcher(settings)) {
            User user = post(launcher, xml(sign(response(null, assertion("jane", ATTRIBUTES)), "idp"))).blockingGet();
            assertEquals("jdoe", user.getId());
            assertEquals("jdoe", user.getUsername());
            // Once a user mapper is set, the additional information holds only sub,
            // preferred_username and the mapped email; raw attributes such as memberOf no longer
            // appear.
            assertEquals(Map.of("sub", "jdoe", "preferred_username", "jdoe", "email", "jane@idp.test"), user.getAdditionalInformation());
            assertEquals(List.of("admin"), user.getRoles());
            assertEquals(List.of("staff"), user.getGroups());
        }
    }

    @Test
    void acceptsASignatureOnTheAssertionAlone() throws Exception {
        try (Launcher launcher = start(config -> { })) {
            // Only the assertion is signed; the Response around it carries no signature.
            Assertion assertion = sign(assertion("jane", ATTRIBUTES), "idp");
            assertEquals("jane", post(launcher, xml(response(null, assertion))).blockingGet().getId());
        }
    }

    @Test
    void rejectsAnUnsignedOrTamperedResponse() throws Exception {
        try (Launcher launcher = start(config -> { })) {
            // A response with no signature anywhere.
            assertRefused(post(launcher, xml(response(null, assertion("jane", ATTRIBUTES)))), "A signature is expected");
            String signed = xml(sign(response(null, assertion("jane", ATTRIBUTES)), "idp"));
            // Swapping the NameID text after signing leaves the signature in place but no longer
            // matching the content.
            assertRefused(post(launcher, signed.replace(">jane<", ">admin<")), "Invalid SAML message signature");
        }
    }

    @Test
    void checksTheQueryStringSignatureOfAnHttpRedirectResponse() throws Exception {
        // Redirect binding, so the signature is read from the query parameters rather than from
        // the XML.
        try (Launcher launcher = start(config -> config.put("protocolBinding", REDIRECT))) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            // Raw DEFLATE, as the Redirect binding and HTTPRedirectRequestDecoder expect.
            try (DeflaterOutputStream out = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFLATED, true))) {
                out.write(xml(response(null, assertion("jane", ATTRIBUTES))).getBytes(StandardCharsets.UTF_8));
            }
            String message = Base64.getEncoder().encodeToString(deflated.toByteArray());
            // The signed string is built as the IdP would send it: URL-encoded SAMLResponse,
            // RelayState and SigAlg, in that order; "state+1" is the form encoding of "state 1",
            // which is passed decoded below.
            String signed = "SAMLResponse=" + URLEncoder.encode(message, StandardCharsets.UTF_8)
                    + "&RelayState=state+1&SigAlg=" + URLEncoder.encode(RSA_SHA256, StandardCharsets.UTF_8);
            String signature = Base64.getEncoder().encodeToString(
                    XMLSigningUtil.signWithURI(credential("idp"), RSA_SHA256, signed.getBytes(StandardCharsets.UTF_8)));

            // Parameters are passed decoded, so this succeeds only if the provider rebuilds the
            // same encoded string from them before checking the signature.
            assertEquals("jane", callback(launcher, HttpMethod.GET, "SAMLResponse", message, "RelayState", "state 1",
                    "SigAlg", RSA_SHA256, "Signature", signature).blockingGet().getId());
            // The same signature with another RelayState is refused, so RelayState is part of what
            // is checked.
            assertRefused(callback(launcher, HttpMethod.GET, "SAMLResponse", message, "RelayState", "state 2",
                    "SigAlg", RSA_SHA256, "Signature", signature), "Invalid SAML message signature");
        }
    }

    @Test
    void decryptsAnEncryptedAssertionWithTheKeystoreKey() throws Exception {
        try (Launcher launcher = start(config -> config.put("wantAssertionsEncrypted", true))) {
            DataEncryptionParameters data = new DataEncryptionParameters();
            // AES-128-GCM for the data and RSA-OAEP for the key, wrapped with the "sp"
            // certificate, the SP's own alias in the settings.
            data.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128_GCM);
            KeyEncryptionParameters key = new KeyEncryptionParameters();
            key.setEncryptionCredential(credential("sp"));
            key.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
            Encrypter encrypter = new Encrypter(data, key);
            // The encrypted key travels inside the EncryptedData, so the provider needs no
            // separate key reference.
            encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
            EncryptedAssertion encrypted = encrypter.encrypt(assertion("jane", ATTRIBUTES));
            // No plain assertion; the encrypted one is added below and the whole response is
            // signed after it.
            Response response = response(null);
            response.getEncryptedAssertions().add(encrypted);

            User user = post(launcher, xml(sign(response, "idp"))).blockingGet();
            assertEquals("jane", user.getId());
            assertEquals("jane@idp.test", user.getAdditionalInformation().get("mail"));
        }
    }

    @Test
    void rejectsAResponseWithoutAssertionOrForAnotherRequest() throws Exception {
        try (Launcher launcher = start(config -> { })) {
            // Signed correctly but with no assertion at all.
            assertRefused(post(launcher, xml(sign(response(null), "idp"))), "No assertion");

            // The RelayState is an unsigned JWT whose jti is tx-1, while the response says it
            // answers _tx-2, so the InResponseTo check fails.
            String state = new PlainJWT(new JWTClaimsSet.Builder().jwtID("tx-1").build()).serialize();
            String forTx2 = Base64.getEncoder().encodeToString(
                    xml(sign(response("_tx-2", assertion("jane", ATTRIBUTES)), "idp")).getBytes(StandardCharsets.UTF_8));
            assertRefused(callback(launcher, HttpMethod.POST, "SAMLResponse", forTx2, "RelayState", state), "InResponseTo");
        }
    }

    @Test
    void checksTheAssertionTimeWindow() throws Exception {
        Assertion notYet = assertion("jane", ATTRIBUTES);
        // Not valid for another ten minutes.
        notYet.getConditions().setNotBefore(Instant.now().plusSeconds(600));
        Assertion expired = assertion("jane", ATTRIBUTES);
        // Valid from twenty minutes ago and expired ten minutes ago.
        expired.getConditions().setNotBefore(Instant.now().minusSeconds(1200));
        expired.getConditions().setNotOnOrAfter(Instant.now().minusSeconds(600));
        // Built and signed once before either launcher, so both launchers are given the same XML.
        String notYetXml = xml(sign(response(null, notYet), "idp"));
        String expiredXml = xml(sign(response(null, expired), "idp"));
        try (Launcher launcher = start(config -> { })) {
            assertRefused(post(launcher, notYetXml), "Assertion validation failed");
            assertRefused(post(launcher, expiredXml), "Assertion validation failed");
        }
        // Each assertion is 600 seconds outside its window; the tolerance of 900 lets both through
        // where the default refuses them.
        try (Launcher launcher = start(config -> config.put("dateValidationTolerance", 900))) {
            assertEquals("jane", post(launcher, notYetXml).blockingGet().getId());
            assertEquals("jane", post(launcher, expiredXml).blockingGet().getId());
        }
    }

    private static void assertRefused(Maybe<User> user, String reason) {
        // Only InternalAuthenticationServiceException counts; the reason may sit in its message or
        // in its direct cause.
        Exception e = assertThrows(InternalAuthenticationServiceException.class, user::blockingGet);
        String messages = e.getMessage() + " / " + (e.getCause() == null ? "" : e.getCause().getMessage());
        assertTrue(messages.contains(reason), messages);
    }
}
