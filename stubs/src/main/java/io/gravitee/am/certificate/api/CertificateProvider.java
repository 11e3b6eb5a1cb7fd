/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.certificate.api;

import io.reactivex.rxjava3.core.Single;

import java.security.cert.Certificate;

/**
 * One certificate of the host and its key.
 */
public record CertificateProvider(Certificate certificate, Single<Key> key) {
}
