/*
 * Checks a SAML signature in two steps: the request object is cast to a Signature and checked
 * against the SAML signature profile, then verified cryptographically against the credential given
 * through setCredential. During validation the thread context class loader is switched to the
 * loader of SAML2ServiceImpl and restored in the finally block. Any failure is rethrown as a
 * SignatureException with the original cause, including a failed cast.
 */
package com.mineza.am.identityprovider.saml2.request.validator;

import com.mineza.am.identityprovider.saml2.service.impl.SAML2ServiceImpl;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.signature.Signature;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SignatureValidator implements RequestValidator {

    private static final Logger log = LoggerFactory.getLogger(SignatureValidator.class);

    private SAMLSignatureProfileValidator samlSignatureProfileValidator = new SAMLSignatureProfileValidator();
    /**
     * Set through setCredential before validate is called; this is the key that the signature is
     * verified against.
     */
    private Credential credential;

    @Override
    public void validate(XMLObject request) throws SignatureException {
        log.debug("Validating SAML message signature ");
        var originalClassLoader = Thread.currentThread().getContextClassLoader();
        // Code run during validation that loads classes through the context class loader then uses
        // the loader that holds SAML2ServiceImpl.
        Thread.currentThread().setContextClassLoader(SAML2ServiceImpl.class.getClassLoader());

        try {
            // A request that is not a Signature fails here with ClassCastException, which the
            // catch below wraps.
            Signature sig = (Signature) request;
            samlSignatureProfileValidator.validate(sig);
            org.opensaml.xmlsec.signature.support.SignatureValidator.validate(sig, credential);
        } catch (Exception e) {
            throw new SignatureException("Invalid SAML message signature", e);
        } finally {
            // Runs on success and on failure, so the caller's thread always gets its own class
            // loader back.
            Thread.currentThread().setContextClassLoader(originalClassLoader);
        }
    }

    public void setCredential(Credential credential) {
        this.credential = credential;
    }
}
