/*
 * Prepares an outgoing SAML request for the HTTP-POST binding: it signs the message in place when
 * the configuration asks for signed requests, and otherwise returns it unchanged. Both build
 * overloads go through build0, and the one-argument form passes a null credential. Signing builds
 * an XML Signature and attaches it to the message, marshalls the message, then computes the
 * signature, all under the class loader of SAML2ServiceImpl.
 */
package com.mineza.am.identityprovider.saml2.request.builder;

import com.mineza.am.identityprovider.saml2.exception.MessageBuildingException;
import com.mineza.am.identityprovider.saml2.service.impl.SAML2ServiceImpl;

import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SAMLObject;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds HTTP-POST binding a {@link SAMLObject}.
 */
public class HTTPPostRequestBuilder extends AbstractRequestBuilder {

    private static final Logger log = LoggerFactory.getLogger(HTTPRedirectRequestBuilder.class);

    /**
     * {@inheritDoc}
     * @see RequestBuilder#build(SAMLObject)
     */
    @Override
    public SAMLObject build(SAMLObject message) throws Exception {
        // With no credential, an enabled signing configuration builds the signature with a null
        // signing credential.
        return build0(message, null);
    }

    /**
     * {@inheritDoc}
     * @see RequestBuilder#build(SAMLObject, Credential)
     */
    @Override
    public SAMLObject build(SAMLObject message, Credential credential) throws Exception {
        return build0(message, credential);
    }

    private SAMLObject build0(SAMLObject message, Credential credential) throws Exception {
        log.debug("Building HTTP POST Binding SAML Request");
        // Needs setConfiguration to have been called; the same message instance is returned
        // whether or not it was signed.
        if (getConfiguration().isRequestSigned()) {
            signRequest(message, credential);
        }
        return message;
    }

    private void signRequest(SAMLObject obj, Credential credential) throws MessageBuildingException {
        log.debug("Signing HTTP POST Binding SAML Request for SP");

        // The thread context class loader is switched to the one that loaded SAML2ServiceImpl for
        // the OpenSAML calls, and the finally block restores it even when signing fails.
        final ClassLoader originalClassLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(SAML2ServiceImpl.class.getClassLoader());

        try {
            Signature signature = (Signature) XMLObjectSupport.buildXMLObject(Signature.DEFAULT_ELEMENT_NAME);

            signature.setSigningCredential(credential);
            signature.setCanonicalizationAlgorithm("http://www.w3.org/2001/10/xml-exc-c14n#");
            signature.setSignatureAlgorithm(getConfiguration().getRequestSigningAlgorithm());
            ((SignableSAMLObject)obj).setSignature(signature);
            // Marshalling has to come before Signer.signObject, which signs the DOM that
            // marshalling produces.
            XMLObjectSupport.marshall(obj);
            Signer.signObject(signature);

        } catch (Exception e) {
            log.error("Unable to sign SAML message", e);
            // The cause is only logged; the thrown exception carries just this message.
            throw new MessageBuildingException("Unable to sign SAML message");
        } finally {
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

}
