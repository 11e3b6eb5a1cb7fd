/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.certificate.api;

import io.reactivex.rxjava3.core.Single;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * The host's certificates, here those of one PKCS12 keystore: a certificate id is a key alias.
 */
public class CertificateManager {

    private final KeyStore keyStore;
    private final char[] password;

    public CertificateManager(KeyStore keyStore, char[] password) {
        this.keyStore = keyStore;
        this.password = password;
    }

    /**
     * @return the certificate under that alias and its key pair, or null for an unknown id
     */
    public CertificateProvider getCertificate(String certificateId) {
        try {
            if (certificateId == null || !keyStore.isKeyEntry(certificateId)) {
                return null;
            }
            Certificate certificate = keyStore.getCertificate(certificateId);
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(certificateId, password);
            return new CertificateProvider(certificate, Single.just(new Key(new KeyPair(certificate.getPublicKey(), privateKey))));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Unable to read certificate " + certificateId, e);
        }
    }
}
