/*
 * Downloads IdP metadata from the configured URL and parses it with the configured IdP entityId. A
 * status other than 200 and any parse error end the Maybe with an error. Only HttpTimeoutException
 * errors are retried, through RetryWithDelay, up to four times with waits of 1, 2, 4 and 8
 * seconds. Every other error reaches the subscriber at once.
 */
package com.mineza.am.identityprovider.saml2.service.impl;

import com.mineza.am.identityprovider.saml2.SAML2GenericIdentityProviderConfiguration;

import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;
import io.vertx.rxjava3.ext.web.client.WebClient;

import java.net.http.HttpTimeoutException;
import java.util.AbstractMap;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

import org.reactivestreams.Publisher;

/**
 * Resolves and parses SAML2 IdP metadata from a Metadata URL endpoint (with a simple retry on connection timeout)
 * <p>
 *     Used for METADATA_URL configuration
 * </p>
 */
@Slf4j
class SAML2IdpMetadataUrlResolver {

    private final SAML2GenericIdentityProviderConfiguration configuration;
    private final WebClient webClient;

    public SAML2IdpMetadataUrlResolver(SAML2GenericIdentityProviderConfiguration configuration, WebClient webClient) {
        this.configuration = configuration;
        this.webClient = webClient;
    }

    public Maybe<SAML2IdpMetadata> resolve() {
        log.info("Resolve IdP metadata for SAML2 SP entityId={} from url: {}", configuration.getEntityId(), configuration.getIdpMetadataUrl());

        return webClient.getAbs(configuration.getIdpMetadataUrl())
                .rxSend()
                .flatMapMaybe(response -> {
                    if (response.statusCode() != 200) {
                        // For example, a 404 fails straight away and is not retried, because it is
                        // not a timeout.
                        return Maybe.error(new IllegalStateException("Metadata URL returned HTTP " + response.statusCode()));
                    }
                    try {
                        // A parse failure becomes an error signal instead of a thrown exception,
                        // so it reaches retryWhen like any other error.
                        return Maybe.just(SAML2IdpMetadataParser.parse(response.bodyAsString(), configuration.getIdpEntityId()));
                    } catch (Exception e) {
                        return Maybe.error(e);
                    }
                })
                .retryWhen(new RetryWithDelay(RetryWithDelay::isConnectionTimeout));
    }

    /**
     * Handler for retryWhen: every error emitted upstream is answered with either a delay, which
     * triggers a new attempt, or an error, which ends the whole sequence.
     */
    private static class RetryWithDelay implements Function<Flowable<Throwable>, Publisher<?>> {

        private static final int MAX_RETRIES = 4;
        private static final long MAX_DELAY_SEC = 8;
        /**
         * Decides which errors may be retried at all.
         */
        private final Predicate<Throwable> retryPredicate;

        public RetryWithDelay(Predicate<Throwable> retryPredicate) {
            this.retryPredicate = retryPredicate;
        }

        @Override
        public Publisher<?> apply(Flowable<Throwable> errors) {
            // Pairs each error with a running attempt number 1, 2, 3, … that counts across the
            // whole subscription.
            return errors
                    .zipWith(Flowable.range(1, Integer.MAX_VALUE),
                            (err, attempt) -> new AbstractMap.SimpleImmutableEntry<>(err, attempt))
                    .flatMap(entry -> {
                        Throwable error = entry.getKey();
                        // Errors the predicate rejects are passed on unchanged and end the
                        // sequence at once.
                        if (!retryPredicate.test(error)) {
                            return Flowable.error(error);
                        }
                        int attempt = entry.getValue();
                        // The fifth matching error (attempt 5) is passed on, so there are at most
                        // five requests in total.
                        if (attempt > MAX_RETRIES) {
                            return Flowable.error(error);
                        }
                        // The delay doubles per attempt up to the cap: attempt 1 waits 1s, 2 waits
                        // 2s, 3 waits 4s, 4 waits 8s.
                        long delay = Math.min(1L << (attempt - 1), MAX_DELAY_SEC);
                        log.warn("Retry attempt {}/{} in {}s. Cause: {}", attempt, MAX_RETRIES, delay, error.getMessage(), error);
                        // When the timer emits, retryWhen subscribes to the source again.
                        return Flowable.timer(delay, TimeUnit.SECONDS);
                    });
        }

        /**
         * Checks if the error is an HTTP client timeout.
         *
         * @return true if the throwable is an {@link HttpTimeoutException}, false otherwise
         */
        public static boolean isConnectionTimeout(Throwable throwable) {
            // Subclasses of HttpTimeoutException also match.
            return throwable instanceof HttpTimeoutException;
        }
    }

}
