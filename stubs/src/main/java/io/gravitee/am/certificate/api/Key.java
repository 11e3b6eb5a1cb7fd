/*
 * Stand-in for the host gateway's API, which the host provides at run time: written from the calls in src/ and the launcher.
 */
package io.gravitee.am.certificate.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The key of a certificate: for the keystore certificates, a KeyPair.
 */
@Getter
@AllArgsConstructor
public class Key {

    private final Object value;
}
