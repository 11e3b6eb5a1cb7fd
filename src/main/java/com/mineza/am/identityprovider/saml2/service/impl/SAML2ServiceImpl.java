/*
 * Implements the service-provider side of SAML 2.0 login: building the sign-in request, turning an
 * identity provider's response into a checked assertion, and producing this provider's metadata
 * XML. afterPropertiesSet must run first, because it creates the request factory, builder,
 * encoder, both decoders, the optional signature validator and the XML tools that the public
 * methods rely on. A response passes through these steps in order: decoding, the
 * response-signature check, the assertion presence check, the InResponseTo check against the
 * relay-state JWT id, optional decryption, the assertion-signature check and finally the
 * time-window check in SamlResponseValidator. Sign-in and metadata both take keys and certificates
 * from the certificate manager by the names held in configuration.
 */
package com.mineza.am.identityprovider.saml2.service.impl;

import com.mineza.am.identityprovider.saml2.SAML2GenericIdentityProviderConfiguration;
import com.mineza.am.identityprovider.saml2.exception.MessageBuildingException;
import com.mineza.am.identityprovider.saml2.request.builder.AbstractRequestBuilder;
import com.mineza.am.identityprovider.saml2.request.builder.HTTPPostRequestBuilder;
import com.mineza.am.identityprovider.saml2.request.builder.HTTPRedirectRequestBuilder;
import com.mineza.am.identityprovider.saml2.request.builder.RequestBuilder;
import com.mineza.am.identityprovider.saml2.request.decoder.AbstractRequestDecoder;
import com.mineza.am.identityprovider.saml2.request.decoder.HTTPPostRequestDecoder;
import com.mineza.am.identityprovider.saml2.request.decoder.HTTPRedirectRequestDecoder;
import com.mineza.am.identityprovider.saml2.request.decoder.RequestDecoder;
import com.mineza.am.identityprovider.saml2.request.encoder.AbstractRequestEncoder;
import com.mineza.am.identityprovider.saml2.request.encoder.HTTPPostRequestEncoder;
import com.mineza.am.identityprovider.saml2.request.encoder.HTTPRedirectRequestEncoder;
import com.mineza.am.identityprovider.saml2.request.encoder.RequestEncoder;
import com.mineza.am.identityprovider.saml2.request.factory.AbstractRequestFactory;
import com.mineza.am.identityprovider.saml2.request.factory.AuthnRequestFactory;
import com.mineza.am.identityprovider.saml2.request.factory.RequestFactory;
import com.mineza.am.identityprovider.saml2.request.validator.RequestValidator;
import com.mineza.am.identityprovider.saml2.request.validator.SignatureValidator;
import com.mineza.am.identityprovider.saml2.service.SAML2Service;
import com.mineza.am.identityprovider.saml2.utils.IDGenerator;
import com.mineza.am.identityprovider.saml2.utils.URLBuilder;
import com.mineza.am.identityprovider.saml2.utils.X509CertUtils;
import com.nimbusds.jwt.JWTParser;

import io.gravitee.am.certificate.api.CertificateManager;
import io.gravitee.am.certificate.api.CertificateProvider;
import io.gravitee.am.certificate.api.Key;
import io.gravitee.am.common.exception.authentication.InternalAuthenticationServiceException;
import io.gravitee.common.http.HttpMethod;
import io.gravitee.gateway.api.Request;
import io.reactivex.rxjava3.core.Maybe;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Optional;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import lombok.extern.slf4j.Slf4j;

import net.shibboleth.utilities.java.support.codec.Base64Support;
import net.shibboleth.utilities.java.support.codec.DecodingException;
import net.shibboleth.utilities.java.support.collection.Pair;

import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.io.Marshaller;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.metadata.AssertionConsumerService;
import org.opensaml.saml.saml2.metadata.EntityDescriptor;
import org.opensaml.saml.saml2.metadata.KeyDescriptor;
import org.opensaml.saml.saml2.metadata.NameIDFormat;
import org.opensaml.saml.saml2.metadata.SPSSODescriptor;
import org.opensaml.saml.saml2.metadata.SingleLogoutService;
import org.opensaml.saml.saml2.metadata.impl.EntityDescriptorMarshaller;
import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.UsageType;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.crypto.XMLSigningUtil;
import org.opensaml.xmlsec.encryption.support.Decrypter;
import org.opensaml.xmlsec.encryption.support.DecryptionException;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.KeyInfoGenerator;
import org.opensaml.xmlsec.keyinfo.impl.StaticKeyInfoCredentialResolver;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.KeyInfo;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.ObjectUtils;
import org.w3c.dom.Document;

/**
 * Spring bean whose components are built once from the injected configuration; metadata is
 * synchronized because it shares one DocumentBuilder and one Transformer, which JAXP does not make
 * safe for concurrent use, while the other fields are only read after initialization.
 */
@Slf4j
public class SAML2ServiceImpl implements SAML2Service, InitializingBean {

    /**
     * Sign-in pipeline: the factory creates the AuthnRequest, the builder prepares it (with a
     * credential when requests are signed) and the encoder turns it into the outgoing request;
     * builder and encoder are the POST or Redirect variant chosen once from the configured
     * protocol binding.
     */
    private RequestFactory authnRequestFactory;
    private RequestBuilder requestBuilder;
    private RequestEncoder requestEncoder;
    /**
     * Both decoders exist at once because the one used is picked per incoming request by HTTP
     * method, not by the configured binding.
     */
    private RequestDecoder httpRedirectRequestDecoder;
    private RequestDecoder httpPostRequestDecoder;
    /**
     * Stays null unless a signing certificate is configured; it is created together with
     * signCredential, and every path that calls it first checks that signCredential is set.
     */
    private RequestValidator signatureValidator;
    /**
     * XML tools used only by metadata, created once in initializeComponents.
     */
    private DocumentBuilder documentBuilder;
    private Transformer transformer;
    private Marshaller marshaller;
    /**
     * Identity provider's public certificate for verifying response and assertion signatures; when
     * null, unsigned responses are accepted but any signed response or assertion is rejected.
     */
    private Credential signCredential;

    @Autowired
    private SAML2GenericIdentityProviderConfiguration configuration;

    @Autowired
    private CertificateManager certificateManager;

    /**
     * Performs the final NotBefore/NotOnOrAfter time-window check on the extracted assertion.
     */
    @Autowired
    private SamlResponseValidator assertionValidator;


    /**
     * Runs the whole check chain lazily inside Maybe.defer, so nothing is decoded until
     * subscription; every failure is logged and surfaced as
     * InternalAuthenticationServiceException, either from the catch block or from
     * onErrorResumeNext.
     */
    @Override
    public Maybe<Assertion> parseAndValidateResponse(Request request) {
        return Maybe.defer(() -> {
            try {
                // The decoder must yield a Response; any other SAML object fails the cast and
                // lands in the catch below.
                Response response = (Response) getRequestDecoder(request).decode(request);

                // Records whether the whole response carried a verified signature, which later
                // lets an unsigned assertion pass in checkAssertionSignature.
                boolean responseSignatureValidated = hasValidResponseSignature(request, response);

                // The encryption setting decides which list must be non-empty; with encryption
                // required, plain assertions are ignored, and without it, encrypted ones are
                // ignored.
                if (configuration.isWantAssertionsEncrypted()) {
                    if (response.getEncryptedAssertions() == null || response.getEncryptedAssertions().isEmpty()) {
                        return Maybe.error(new InternalAuthenticationServiceException("No assertion was found in the SAML Response"));
                    }
                } else {
                    if (response.getAssertions() == null || response.getAssertions().isEmpty()) {
                        return Maybe.error(new InternalAuthenticationServiceException("No assertion was found in the SAML Response"));
                    }
                }

                // Rejects a response whose InResponseTo differs from the id derived from the relay
                // state; missing values pass (see checkRequestId).
                if(!checkRequestId(request, response)) {
                    return Maybe.error(new InternalAuthenticationServiceException("InResponseTo doesn't match"));
                }

                Maybe<Assertion> assertionMaybe;
                // Extract the assertion
                if (configuration.isWantAssertionsEncrypted()) {
                    // Only the first assertion is used; for example, a response with two encrypted
                    // assertions yields the decrypted first one. Decryption errors are thrown
                    // rather than returned, so they reach the catch below.
                    assertionMaybe = decryptEncryptedAssertion(response.getEncryptedAssertions().get(0));
                } else {
                    assertionMaybe = Maybe.just(response.getAssertions().get(0));
                }

                // The signature is checked before the time window, and errors from either step are
                // wrapped into the same InternalAuthenticationServiceException.
                return assertionMaybe
                        .flatMap(assertion -> checkAssertionSignature(assertion, responseSignatureValidated))
                        .concatMap(assertion -> assertionValidator.validate(assertion, configuration.getDateValidationTolerance())).onErrorResumeNext(throwable -> {
                            log.error("An error occurs during SAML authentication", throwable);
                            return Maybe.error(new InternalAuthenticationServiceException("Unexpected exception while parsing SAML Response", throwable));
                        });

            } catch (Exception e) {
                log.error("An error occurs during SAML authentication", e);
                return Maybe.error(new InternalAuthenticationServiceException("Unexpected exception while parsing SAML Response", e));
            }
        });
    }

    /**
     * Requires at least one verified signature, on the response or on the assertion, whenever a
     * signing certificate is configured. Example: with signCredential set, an unsigned response
     * and an unsigned assertion give an error, while a signed and verified response returns the
     * assertion even if the assertion itself is unsigned.
     */
    private Maybe<Assertion> checkAssertionSignature(Assertion assertion, boolean responseSignatureValidated) throws Exception{
        boolean assertionSignatureValidated = hasValidAssertionSignature(assertion);
        if (signCredential != null && !assertionSignatureValidated && !responseSignatureValidated) {
            return Maybe.error(new SignatureException("A signature is expected from SAMLResponse"));
        }
        return Maybe.just(assertion);
    }

    /**
     * Compares InResponseTo with the request id that buildSignInUrl derived from the relay state's
     * JWT id. Returns true when either value is missing, or when the relay state is not a JWT
     * carrying a jti, so only a present id that differs fails.
     */
    private boolean checkRequestId(Request request, Response response) throws Exception{
        // The relay state comes back from the identity provider unchanged and carries the state
        // passed to buildSignInUrl.
        String relayState = request.parameters().getFirst(RELAY_STATE);
        String inResponseTo = response.getInResponseTo();
        if (relayState == null || inResponseTo == null) {
            log.debug("InResponseTo cannot be validate due to missing value");
            return true;
        }
        Optional<String> tid = getJwtID(relayState);
        log.debug("compare InResponseTo with relayState id");
        // The same uniformSamlId transform used when the request was built is applied here, so the
        // comparison is against the id actually sent.
        return tid.map(IDGenerator::uniformSamlId).map(value -> value.equals(inResponseTo)).orElse(true);

    }

    /**
     * Returns true only after a signature was checked. A POST response carries its signature
     * inside the XML; for the Redirect binding the signature travels as a query parameter and is
     * verified over the rebuilt query string.
     */
    private boolean hasValidResponseSignature(Request request, Response response) throws Exception {
        boolean validated = false;
        // Also triggers when the Redirect binding is configured and a Signature parameter is
        // present, even if the decoded response has no embedded signature.
        if(response.isSigned() || (SAMLConstants.SAML2_REDIRECT_BINDING_URI.equals(configuration.getProtocolBinding()) && request.parameters().containsKey(SIGNATURE))) {
            if (signCredential == null) {
                throw new SignatureException("A signing public key certificate must be supplied to validate the signature");
            }
            // Any method other than POST is treated as Redirect and verified from query
            // parameters.
            if (request.method() == HttpMethod.POST) {
                signatureValidator.validate(response.getSignature());
            } else {
                validateSignatureFromQueryParameters(request);
            }
            // Reached only if validation did not throw.
            validated = true;
        }
        return validated;
    }

    /**
     * @param assertion Assertion's to validate
     * @return true means the assertion has been signed and validated else false
     * @throws Exception if an error occurs during signature validation
     */
    private boolean hasValidAssertionSignature(Assertion assertion) throws Exception {
        boolean validated = false;
        if (assertion.isSigned()) {
            if(signCredential == null) {
                throw new SignatureException("A signing public key certificate must be supplied to validate the signature");
            }
            signatureValidator.validate(assertion.getSignature());
            validated = true;
        }
        return validated;
    }

    /**
     * Rebuilds the signed string from SAMLResponse, then RelayState and SigAlg when each is
     * non-empty, in the order the Redirect binding signs them; a different order or an extra
     * parameter would make a correct signature fail.
     */
    private void validateSignatureFromQueryParameters(Request request) throws org.opensaml.security.SecurityException, SignatureException {
        final String message = request.parameters().getFirst(SAML_RESPONSE);
        final String state = request.parameters().getFirst(RELAY_STATE);
        final String signature = request.parameters().getFirst(SIGNATURE);
        final String sigAlgURI = request.parameters().getFirst(SIG_ALG);

        URLBuilder urlBuilder = new URLBuilder();
        urlBuilder.addQueryParam(new Pair<>(SAML_RESPONSE, message), true);

        if (!ObjectUtils.isEmpty(state)) {
            urlBuilder.addQueryParam(new Pair<>(RELAY_STATE, state), true);
        }

        if (!ObjectUtils.isEmpty(sigAlgURI)) {
            urlBuilder.addQueryParam(new Pair<>(SIG_ALG, sigAlgURI), true);
        }

        String sigMaterial = urlBuilder.buildQueryString();

        try {
            // The Signature parameter is Base64-decoded and checked against the UTF-8 bytes of the
            // rebuilt string with the algorithm named by SigAlg; a false result and undecodable
            // Base64 both raise SignatureException.
            final boolean verifyWithURI = XMLSigningUtil.verifyWithURI(signCredential, sigAlgURI, Base64Support.decode(signature), sigMaterial.getBytes(StandardCharsets.UTF_8));
            if (!verifyWithURI) {
                throw new SignatureException("Invalid SAML message signature");
            }
        } catch (DecodingException e) {
            log.error("Error while decoding SAML signature", e);
            throw new SignatureException("Invalid SAML message signature");
        }
    }

    /**
     * Uses the key pair named by getCertificate; any failure, including a missing key, is logged
     * and rethrown as MessageBuildingException without the cause attached.
     */
    private Maybe<Assertion> decryptEncryptedAssertion(EncryptedAssertion encryptedAssertion) throws MessageBuildingException {
        try {
            String certificate = getCertificate();
            Credential credential = getCredential(certificate);
            return Maybe.just(decrypt(encryptedAssertion, credential));
        } catch (Exception ex) {
            log.error("An error has occurred when decrypting assertion", ex);
            throw new MessageBuildingException("An error has occurred when decrypting assertion");
        }
    }

    /**
     * No resolver is given for the data key itself; the encrypted key is found inline in the
     * EncryptedData and unwrapped with the static credential, and rooting the result in a new
     * document detaches the decrypted assertion from the response's DOM.
     */
    private Assertion decrypt(EncryptedAssertion assertion, Credential credential) throws DecryptionException {
        StaticKeyInfoCredentialResolver resolver = new StaticKeyInfoCredentialResolver(credential);
        Decrypter decrypter = new Decrypter(null, resolver, new InlineEncryptedKeyResolver());
        decrypter.setRootInNewDocument(true);
        return (Assertion) decrypter.decryptData(assertion.getEncryptedData());
    }

    /**
     * POST gets the form decoder; any other method gets the Redirect decoder.
     */
    private RequestDecoder getRequestDecoder(Request request) {
        switch (request.method()) {
            case POST:
                return httpPostRequestDecoder;
            default:
                return httpRedirectRequestDecoder;
        }
    }

    /**
     * Creates an AuthnRequest for the given callback URL and encodes it with the relay state. When
     * signing is on, the configured certificate must exist in the certificate manager, otherwise
     * the final exception is thrown; key lookup or build errors become MessageBuildingException.
     */
    @Override
    public io.gravitee.am.identityprovider.api.common.Request buildSignInUrl(String assertionConsumerServiceUrl, String state) throws Exception {
        // use the JWT id of the state as request id when the state is a parsable JWT
        SAMLObject samlObject = getJwtID(state)
                .map(transactionId -> authnRequestFactory.create(assertionConsumerServiceUrl, IDGenerator.uniformSamlId(transactionId)))
                .orElseGet(() -> authnRequestFactory.create(assertionConsumerServiceUrl));
        if (!configuration.isRequestSigned()) {
            return requestEncoder.encode(requestBuilder.build(samlObject), state);
        } else {
            // With signing enabled but no certificate manager or no matching certificate, control
            // falls through to the exception at the end.
            if (certificateManager != null && certificateManager.getCertificate(configuration.getGraviteeCertificate()) != null) {
                try {
                    // Signs with the key pair stored under the configured certificate name, the
                    // same certificate published as the SIGNING key in metadata.
                    Credential credential = getCredential(configuration.getGraviteeCertificate());
                    return requestEncoder.encode(requestBuilder.build(samlObject, credential), credential, state);
                } catch (Exception ex) {
                    log.error("An error occurs while getting the request signing key", ex);
                    throw new MessageBuildingException("An error occurs while getting the request signing key");
                }
            }
        }
        throw new MessageBuildingException("Unable to find a suitable certificate to build the Sign In URL");
    }

    /**
     * Get the Id from Jwt if parsable and tid is defined
     * empty is if no Jwt or no tid
     * @param jwt string to get id
     * @return return tid if parsable
     */
    private Optional<String> getJwtID(String jwt) {
        // A relay state that is not a parsable JWT yields empty rather than an error, and so does
        // a JWT without a jti; callers then fall back to a generated id or skip the InResponseTo
        // check.
        try {
            String value = JWTParser.parse(jwt).getJWTClaimsSet().getJWTID();
            return Optional.ofNullable(value);
        } catch (Exception e) {
            log.debug("Parsing exception, returning empty", e);
            return Optional.empty();
        }
    }

    /**
     * Builds the service provider's EntityDescriptor, which holds one SPSSODescriptor with
     * optional signing and encryption certificates, the configured NameID format, one assertion
     * consumer service and a Redirect single logout service, and then serialises it to an XML
     * string.
     */
    @Override
    public synchronized String metadata(String assertionConsumerServiceUrl) throws Exception {
        EntityDescriptor spEntityDescriptor = (EntityDescriptor) XMLObjectSupport.buildXMLObject(EntityDescriptor.DEFAULT_ELEMENT_NAME);
        spEntityDescriptor.setEntityID(configuration.getEntityId());

        SPSSODescriptor spSSODescriptor = (SPSSODescriptor) XMLObjectSupport.buildXMLObject(SPSSODescriptor.DEFAULT_ELEMENT_NAME);
        spSSODescriptor.setAuthnRequestsSigned(configuration.isRequestSigned());
        // Always declares that assertions need not be signed, whatever signCredential holds.
        spSSODescriptor.setWantAssertionsSigned(false);

        // The signing certificate is published only when requests are signed, under the same name
        // used by buildSignInUrl.
        if (configuration.isRequestSigned()) {
            addCertificateToSP(spSSODescriptor, configuration.getGraviteeCertificate(), UsageType.SIGNING);
        }

        // Publishes the same certificate that decryptEncryptedAssertion uses, so the identity
        // provider encrypts for a key this service holds.
        if (configuration.isWantAssertionsEncrypted()) {
            addCertificateToSP(spSSODescriptor, getCertificate(), UsageType.ENCRYPTION);
        }

        NameIDFormat nameIDFormat = (NameIDFormat) XMLObjectSupport.buildXMLObject(NameIDFormat.DEFAULT_ELEMENT_NAME);
        nameIDFormat.setURI(configuration.getNameIdFormat());
        spSSODescriptor.getNameIDFormats().add(nameIDFormat);

        AssertionConsumerService assertionConsumerService = (AssertionConsumerService) XMLObjectSupport.buildXMLObject(AssertionConsumerService.DEFAULT_ELEMENT_NAME);
        assertionConsumerService.setIndex(1);
        assertionConsumerService.setBinding(configuration.getProtocolBinding());
        // Endpoints are derived from the passed base URL; for example, a base of /sp gives
        // /sp/login/callback here and /sp/logout for logout.
        assertionConsumerService.setLocation(assertionConsumerServiceUrl + "/login/callback");
        spSSODescriptor.getAssertionConsumerServices().add(assertionConsumerService);

        SingleLogoutService singleLogoutService = (SingleLogoutService) XMLObjectSupport.buildXMLObject(SingleLogoutService.DEFAULT_ELEMENT_NAME);
        // Logout is always advertised with the Redirect binding, whatever the configured login
        // binding.
        singleLogoutService.setBinding(SAMLConstants.SAML2_REDIRECT_BINDING_URI);
        singleLogoutService.setLocation(assertionConsumerServiceUrl + "/logout");
        spSSODescriptor.getSingleLogoutServices().add(singleLogoutService);

        // add supported protocols
        spSSODescriptor.addSupportedProtocol(SAMLConstants.SAML20P_NS);

        spEntityDescriptor.getRoleDescriptors().add(spSSODescriptor);

        // A fresh document on each call keeps output from earlier calls out of the result.
        Document document = documentBuilder.newDocument();
        marshaller.marshall(spEntityDescriptor, document);

        StringWriter stringWriter = new StringWriter();
        StreamResult streamResult = new StreamResult(stringWriter);
        DOMSource source = new DOMSource(document);
        transformer.transform(source, streamResult);
        stringWriter.close();

        return stringWriter.toString();
    }

    /**
     * Adds a KeyDescriptor that includes the full X.509 certificate for the given use; a null
     * name, an unknown certificate or a provider without a certificate adds nothing, and metadata
     * is still produced.
     */
    private void addCertificateToSP(SPSSODescriptor spSSODescriptor, String certificate, UsageType usage) throws org.opensaml.security.SecurityException {
        if (certificate != null) {
            CertificateProvider certificateProvider = certificateManager.getCertificate(certificate);
            if (certificateProvider != null && certificateProvider.certificate() != null) {
                Credential credential = new BasicX509Credential((X509Certificate) certificateProvider.certificate());
                X509KeyInfoGeneratorFactory keyInfoGeneratorFactory = new X509KeyInfoGeneratorFactory();
                keyInfoGeneratorFactory.setEmitEntityCertificate(true);
                KeyInfoGenerator keyInfoGenerator = keyInfoGeneratorFactory.newInstance();
                KeyInfo keyInfo = keyInfoGenerator.generate(credential);

                KeyDescriptor signKeyDescriptor = (KeyDescriptor) XMLObjectSupport.buildXMLObject(KeyDescriptor.DEFAULT_ELEMENT_NAME);
                signKeyDescriptor.setUse(usage);
                signKeyDescriptor.setKeyInfo(keyInfo);

                spSSODescriptor.getKeyDescriptors().add(signKeyDescriptor);
            }
        }
    }

    /**
     * Chooses the encryption key name: the signing certificate when configured to reuse it,
     * otherwise the dedicated encrypted-assertion certificate; decryption and metadata both call
     * this so they agree.
     */
    private String getCertificate() {
        return configuration.isUseSignCertificateForEncryptedAssertions() ? configuration.getGraviteeCertificate() : configuration.getGraviteeEncryptedAssertionCertificate();
    }

    /**
     * Blocks on the provider's key lookup and expects its value to be a KeyPair; both halves go
     * into the credential so it can be used for signing and for decryption.
     */
    private Credential getCredential(String certificate) {
        CertificateProvider certificateProvider = certificateManager.getCertificate(certificate);
        Key key = certificateProvider.key().blockingGet();
        KeyPair keyPair = (KeyPair) key.getValue();
        return new BasicCredential(keyPair.getPublic(), keyPair.getPrivate());
    }

    /**
     * Spring calls this after injection, so every component exists before any public method runs.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        initializeComponents();
        log.info("SAML2 SP entityId={} initialized", configuration.getEntityId());
    }

    /**
     * Components are fixed from configuration at startup, so a changed binding or signing
     * certificate takes effect only in a new bean. The signature validator exists only when an
     * identity provider signing certificate is configured.
     */
    private void initializeComponents() throws Exception {
        // load signature key
        if (configuration.getSigningCertificate() != null) {
            signCredential = createSignatureCredential();
            signatureValidator = new SignatureValidator();
            ((SignatureValidator) signatureValidator).setCredential(signCredential);
        }

        // create request factory
        authnRequestFactory = new AuthnRequestFactory();
        ((AbstractRequestFactory) authnRequestFactory).setConfiguration(configuration);

        // create request builder
        requestBuilder = SAMLConstants.SAML2_POST_BINDING_URI.equals(configuration.getProtocolBinding())
                ? new HTTPPostRequestBuilder() : new HTTPRedirectRequestBuilder();
        ((AbstractRequestBuilder) requestBuilder).setConfiguration(configuration);

        // create request encoder
        requestEncoder = SAMLConstants.SAML2_POST_BINDING_URI.equals(configuration.getProtocolBinding())
                ? new HTTPPostRequestEncoder() : new HTTPRedirectRequestEncoder();
        ((AbstractRequestEncoder) requestEncoder).setEndpointUrl(configuration.getSignInUrl());
        ((AbstractRequestEncoder) requestEncoder).setSignatureAlgorithmURI(configuration.getRequestSigningAlgorithm());

        // create request decoder
        httpRedirectRequestDecoder = new HTTPRedirectRequestDecoder();
        ((AbstractRequestDecoder) httpRedirectRequestDecoder).setParserPool(XMLObjectProviderRegistrySupport.getParserPool());

        // Both decoders share the parser pool from the OpenSAML registry.
        httpPostRequestDecoder = new HTTPPostRequestDecoder();
        ((AbstractRequestDecoder) httpPostRequestDecoder).setParserPool(XMLObjectProviderRegistrySupport.getParserPool());

        // initialize metadata services
        documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        transformer = TransformerFactory.newInstance().newTransformer();
        // The marshaller serves only EntityDescriptor objects, which is all metadata produces.
        marshaller = new EntityDescriptorMarshaller();
    }

    /**
     * Parses the configured certificate text into an X.509 credential that holds only the public
     * key, enough for verification.
     */
    private Credential createSignatureCredential() {
        return new BasicX509Credential(X509CertUtils.parse(configuration.getSigningCertificate()));
    }

}
