package com.mineza.am.identityprovider.saml2.authentication.spring;

import com.mineza.am.identityprovider.saml2.SAML2GenericIdentityProviderConfiguration;
import com.mineza.am.identityprovider.saml2.service.impl.SAML2ConfigurationResolver;
import com.mineza.am.identityprovider.saml2.service.impl.SAML2ServiceImpl;
import com.mineza.am.identityprovider.saml2.service.impl.SamlResponseValidator;

import io.reactivex.rxjava3.schedulers.Schedulers;
import io.vertx.ext.web.client.WebClientOptions;
import io.vertx.rxjava3.core.Vertx;
import io.vertx.rxjava3.ext.web.client.WebClient;

import java.time.Clock;
import java.util.concurrent.TimeUnit;

import org.opensaml.core.config.InitializationService;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
public class SAML2GenericAuthenticationProviderConfiguration {

    private static final String DEFAULT_USER_AGENT = "Gravitee.io-AM";

    /**
     * Unit applied to the configured metadata idle timeout.
     */
    private static final TimeUnit DEFAULT_IDLE_TIMEOUT_UNIT = TimeUnit.MILLISECONDS;

    /**
     * Bean required in order to initialize the OpenSAML library.
     * This bean must be called in the first place.
     */
    @Bean
    public static InitializingBean openSamlInitializer() {
        // Returned as a method reference so Spring calls InitializationService.initialize once the
        // bean is set up; static so it is registered before the other beans of this configuration.
        return InitializationService::initialize;
    }

    /**
     * Resolves the SAML configuration and applies it, waiting at most 20 seconds.
     */
    @Bean
    @DependsOn("openSamlInitializer")
    public SAML2ConfigurationResolver saml2ConfigurationResolver(SAML2GenericIdentityProviderConfiguration configuration,
                                                                 @Qualifier("samlMetadataWebClient") WebClient metadataWebClient) {
        final SAML2ConfigurationResolver resolver = new SAML2ConfigurationResolver(configuration, metadataWebClient);
        // Runs on the io scheduler and blocks this bean's creation; if resolution takes longer
        // than 20 seconds, blockingAwait returns false and the bean is not created.
        if (!resolver.resolveAndApply()
                .subscribeOn(Schedulers.io())
                .blockingAwait(20L, TimeUnit.SECONDS)) {
            throw new IllegalStateException("SAML2 configuration was not resolved within 20 seconds");
        }

        return resolver;
    }

    /**
     * Must be created only after OpenSAML is initialized and the configuration has been resolved
     * and applied.
     */
    @Bean
    @DependsOn({"openSamlInitializer", "saml2ConfigurationResolver"})
    public SAML2ServiceImpl saml2AuthService() {
        return new SAML2ServiceImpl();
    }

    /**
     * Used to validate the SAML response
     */
    @Bean
    public SamlResponseValidator assertionValidator() {
        // The clock is taken from the system default zone, so response time checks follow the host
        // clock.
        return new SamlResponseValidator(Clock.systemDefaultZone());
    }

    /**
     * {@link WebClient} instance dedicated to SAML metadata retrieval.
     */
    @Bean
    public WebClient samlMetadataWebClient(Vertx vertx, SAML2GenericIdentityProviderConfiguration configuration) {
        // The idle timeout is always read in milliseconds, whatever the configured value means.
        WebClientOptions options = new WebClientOptions()
                .setUserAgent(DEFAULT_USER_AGENT)
                .setConnectTimeout(configuration.getIdpMetadataUrlConnectTimeout())
                .setIdleTimeout(configuration.getIdpMetadataUrlIdleTimeout())
                .setIdleTimeoutUnit(DEFAULT_IDLE_TIMEOUT_UNIT);
        return WebClient.create(vertx, options);
    }
}
