/*
 * Shared fixtures for the SAML tests: loads OpenSAML and the PKCS12 test keystore once, builds the
 * plug-in settings and starts a Launcher after a test changes the configuration object. It builds
 * IdP messages as an IdP would send them, namely an Assertion with a NameID, a time window and
 * string attributes and a Response around it, signs them with a keystore key, serialises and
 * parses them, and feeds callback parameters to the provider's loadUserByUsername. The POST helper
 * sends plain Base64 XML; Redirect tests compress and sign on their own.
 */
package com.mineza.am.identityprovider.saml2;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.mineza.am.launcher.Launcher;

import io.gravitee.am.identityprovider.api.User;
import io.gravitee.common.http.HttpMethod;
import io.reactivex.rxjava3.core.Maybe;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.xml.namespace.QName;

import net.shibboleth.utilities.java.support.xml.SerializeSupport;

import org.opensaml.core.config.InitializationService;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.Signer;
import org.springframework.util.LinkedMultiValueMap;

/**
 * Starts the plug-in as the launcher does, with the keys of the test keystore: "sp" for the
 * service provider, "idp" for the identity provider; and builds the IdP's messages.
 */
final class Saml2TestSupport {

    static final String POST = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST";
    static final String REDIRECT = "urn:oasis:names:tc:SAML:2.0:bindings:HTTP-Redirect";
    static final String RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    static final String EMAIL = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress";
    /**
     * A relative path, resolved against the working directory, so tests must run from the module
     * directory.
     */
    static final String KEYSTORE = "src/test/resources/saml2.p12";
    static final ObjectMapper JSON = new ObjectMapper();

    private static final KeyStore KEYS;

    static {
        try {
            // OpenSAML must be initialised before any builder, marshaller or parser pool below is
            // used; the static block does it once when the class loads.
            InitializationService.initialize();
            KEYS = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(KEYSTORE)) {
                // The same password opens the store and each private key, as credential() relies
                // on.
                KEYS.load(in, "changeit".toCharArray());
            }
        } catch (Exception e) {
            // Any failure here makes every test that touches this class fail at class loading.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Saml2TestSupport() {
    }

    /**
     * Settings of an SP whose IdP signs with the "idp" key; the configuration object is left to change.
     */
    static ObjectNode settings() {
        ObjectNode settings = JSON.createObjectNode();
        // entityId is the SP's own id; signingCertificate is the IdP's certificate as PEM, used to
        // check responses; graviteeCertificate names the keystore alias the SP signs with.
        settings.putObject("configuration")
                .put("entityId", "urn:test:sp")
                .put("signInUrl", "https://idp.test/sso")
                .put("protocolBinding", POST)
                .put("nameIdFormat", EMAIL)
                .put("signingCertificate", pem("idp"))
                .put("requestSigningAlgorithm", RSA_SHA256)
                .put("graviteeCertificate", "sp")
                .put("useSignCertificateForEncryptedAssertions", true);
        settings.putObject("keystore").put("path", KEYSTORE).put("password", "changeit");
        return settings;
    }

    static Launcher start(Consumer<ObjectNode> configuration) throws Exception {
        ObjectNode settings = settings();
        // Only the configuration object reaches the consumer; tests that need mapper sections call
        // settings() and build the Launcher themselves.
        configuration.accept((ObjectNode) settings.get("configuration"));
        return new Launcher(settings);
    }

    static X509Certificate certificate(String alias) throws Exception {
        // KeyStore returns null for an unknown alias, which then shows up as a failure further on.
        return (X509Certificate) KEYS.getCertificate(alias);
    }

    static BasicX509Credential credential(String alias) throws Exception {
        // The cast expects the alias to hold a private key entry.
        return new BasicX509Credential(certificate(alias), (PrivateKey) KEYS.getKey(alias, "changeit".toCharArray()));
    }

    static String pem(String alias) {
        try {
            // The MIME encoder breaks the Base64 every 76 characters, so the PEM spans several
            // lines.
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder().encodeToString(certificate(alias).getEncoded())
                    + "\n-----END CERTIFICATE-----";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T build(QName name) {
        // The cast is unchecked; a T that does not match the element name fails with
        // ClassCastException where the result is used.
        return (T) XMLObjectSupport.buildXMLObject(name);
    }

    /**
     * An assertion for that NameID, valid from a minute ago for five minutes, with these attributes.
     */
    static Assertion assertion(String nameId, Map<String, List<String>> attributes) {
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        // Fixed IDs, so signatures refer to the same element ID every time.
        assertion.setID("_assertion");
        assertion.setIssueInstant(Instant.now());
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue("urn:test:idp");
        assertion.setIssuer(issuer);
        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID name = build(NameID.DEFAULT_ELEMENT_NAME);
        name.setValue(nameId);
        subject.setNameID(name);
        assertion.setSubject(subject);
        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        // Valid from a minute before creation to five minutes after; CallbackTest moves these
        // bounds to test the window.
        conditions.setNotBefore(Instant.now().minusSeconds(60));
        conditions.setNotOnOrAfter(Instant.now().plusSeconds(300));
        assertion.setConditions(conditions);
        AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
        attributes.forEach((key, values) -> {
            Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
            attribute.setName(key);
            for (String value : values) {
                // Values are typed as xs:string, so they serialise with an xsi:type and read back
                // as plain text.
                XSString xs = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory().getBuilder(XSString.TYPE_NAME)
                        .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                xs.setValue(value);
                attribute.getAttributeValues().add(xs);
            }
            statement.getAttributes().add(attribute);
        });
        assertion.getAttributeStatements().add(statement);
        return assertion;
    }

    static Response response(String inResponseTo, Assertion... assertions) {
        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_response");
        response.setIssueInstant(Instant.now());
        // A null value leaves InResponseTo unset, for responses that answer no particular request.
        response.setInResponseTo(inResponseTo);
        // Calling with no assertions gives a response with none, as the no-assertion test needs.
        response.getAssertions().addAll(List.of(assertions));
        return response;
    }

    static <T extends SignableSAMLObject> T sign(T object, String alias) throws Exception {
        Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
        signature.setSigningCredential(credential(alias));
        signature.setSignatureAlgorithm(RSA_SHA256);
        // Exclusive canonicalisation, so the signed form of an assertion does not change when it
        // is placed inside a Response.
        signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
        object.setSignature(signature);
        // Marshalling first creates the DOM that Signer.signObject signs; xml() later marshals
        // again and keeps this DOM, so the signature stays valid, even for an assertion signed
        // before it was placed in a Response.
        XMLObjectSupport.marshall(object);
        Signer.signObject(signature);
        return object;
    }

    static String xml(XMLObject object) throws Exception {
        return SerializeSupport.nodeToString(XMLObjectSupport.marshall(object));
    }

    @SuppressWarnings("unchecked")
    static <T extends XMLObject> T parse(byte[] xml) throws Exception {
        // Uses the parser pool that OpenSAML initialisation registered globally.
        return (T) XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(), new ByteArrayInputStream(xml));
    }

    /**
     * The IdP's answer posted back to the SP with these parameters.
     */
    static Maybe<User> callback(Launcher launcher, HttpMethod method, String... parameters) {
        LinkedMultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        // Parameters come in name and value pairs; an odd count makes the last name read past the
        // end of the array and throw.
        for (int i = 0; i < parameters.length; i += 2) {
            map.add(parameters[i], parameters[i + 1]);
        }
        // The map becomes an incoming request of that method, handed to the provider like a real
        // callback.
        return launcher.provider().loadUserByUsername(Launcher.incoming(method, map));
    }

    static Maybe<User> post(Launcher launcher, String responseXml) {
        // The POST binding carries the XML as plain Base64, with no compression.
        return callback(launcher, HttpMethod.POST, "SAMLResponse",
                Base64.getEncoder().encodeToString(responseXml.getBytes(StandardCharsets.UTF_8)));
    }
}
