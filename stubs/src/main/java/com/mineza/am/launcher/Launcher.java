/*
 * Stand-in for the host gateway: it loads the plug-in as the host does and runs one of its jobs.
 */
package com.mineza.am.launcher;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.gravitee.am.certificate.api.CertificateManager;
import io.gravitee.am.identityprovider.api.Authentication;
import io.gravitee.am.identityprovider.api.AuthenticationContext;
import io.gravitee.am.identityprovider.api.IdentityProviderGroupMapper;
import io.gravitee.am.identityprovider.api.IdentityProviderMapper;
import io.gravitee.am.identityprovider.api.IdentityProviderRoleMapper;
import io.gravitee.am.identityprovider.api.Metadata;
import io.gravitee.am.identityprovider.api.User;
import io.gravitee.am.identityprovider.api.common.Request;
import io.gravitee.am.identityprovider.api.social.SocialAuthenticationProvider;
import io.gravitee.am.identityprovider.api.social.SocialIdentityProvider;
import io.gravitee.common.http.HttpMethod;
import io.vertx.rxjava3.core.Vertx;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.springframework.beans.TypeConverter;
import org.springframework.beans.factory.config.DependencyDescriptor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Reads the plug-in's descriptor, builds its Spring context from a settings file and runs one
 * command:
 * <pre>
 * Launcher &lt;settings.json&gt; sign-in &lt;redirectUri&gt; [state]
 * Launcher &lt;settings.json&gt; metadata &lt;url&gt;
 * Launcher &lt;settings.json&gt; callback &lt;GET|POST&gt; [name=value ...]
 * </pre>
 * Settings: {"configuration": {...}, "keystore": {"path": "...", "password": "..."},
 * "userMapper": {claim: attribute}, "roleMapper": {role: ["attribute=value", ...]},
 * "groupMapper": {group: ["attribute=value", ...]}}; all but configuration may be left out.
 */
public final class Launcher implements AutoCloseable {

    private static final ObjectMapper JSON = new ObjectMapper();

    private static final Set<Class<?>> MAPPERS =
            Set.of(IdentityProviderMapper.class, IdentityProviderRoleMapper.class, IdentityProviderGroupMapper.class);

    private final Vertx vertx = Vertx.vertx();

    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(new DefaultListableBeanFactory() {
        @Override
        public Object doResolveDependency(DependencyDescriptor descriptor, String beanName,
                                          Set<String> autowiredBeanNames, TypeConverter typeConverter) {
            // The host hands a mapper that the settings don't name as null.
            Class<?> type = descriptor.getDependencyType();
            if (MAPPERS.contains(type) && getBeanNamesForType(type).length == 0) {
                return null;
            }
            return super.doResolveDependency(descriptor, beanName, autowiredBeanNames, typeConverter);
        }
    });

    private final SocialAuthenticationProvider provider;

    /**
     * Loads the plug-in and starts its context; on failure, all that was started is closed.
     */
    public Launcher(JsonNode settings) throws Exception {
        try {
            Properties descriptor = new Properties();
            try (InputStream in = Launcher.class.getResourceAsStream("/plugin.properties")) {
                descriptor.load(in);
            }
            SocialIdentityProvider<?, ?> plugin = (SocialIdentityProvider<?, ?>) Class.forName(descriptor.getProperty("class"))
                    .getDeclaredConstructor().newInstance();

            var beans = context.getBeanFactory();
            beans.registerSingleton("configuration", JSON.treeToValue(settings.path("configuration"), plugin.configuration()));
            beans.registerSingleton("vertx", vertx);
            beans.registerSingleton("certificateManager", certificateManager(settings.path("keystore")));
            Map<String, String> claims = JSON.convertValue(settings.get("userMapper"), new TypeReference<>() { });
            if (claims != null) {
                beans.registerSingleton("mapper", (IdentityProviderMapper) (ctx, attributes) -> mapClaims(claims, attributes));
            }
            Map<String, List<String>> roles = JSON.convertValue(settings.get("roleMapper"), new TypeReference<>() { });
            if (roles != null) {
                beans.registerSingleton("roleMapper", (IdentityProviderRoleMapper) (ctx, attributes) -> matchRules(roles, attributes));
            }
            Map<String, List<String>> groups = JSON.convertValue(settings.get("groupMapper"), new TypeReference<>() { });
            if (groups != null) {
                beans.registerSingleton("groupMapper", (IdentityProviderGroupMapper) (ctx, attributes) -> matchRules(groups, attributes));
            }
            context.register(plugin.provider());
            context.refresh();
            provider = context.getBean(plugin.provider());
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    public SocialAuthenticationProvider provider() {
        return provider;
    }

    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /**
     * @return the authentication that an incoming request with that method and those decoded
     * parameters starts
     */
    public static Authentication incoming(HttpMethod method, MultiValueMap<String, String> parameters) {
        io.gravitee.gateway.api.Request request = new io.gravitee.gateway.api.Request() {
            public HttpMethod method() {
                return method;
            }

            public MultiValueMap<String, String> parameters() {
                return parameters;
            }
        };
        AuthenticationContext context = () -> request;
        return () -> context;
    }

    @Override
    public void close() {
        context.close();
        vertx.rxClose().blockingAwait();
    }

    private static CertificateManager certificateManager(JsonNode keystore) throws Exception {
        char[] password = keystore.path("password").asText("").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        if (keystore.has("path")) {
            try (InputStream in = Files.newInputStream(Path.of(keystore.get("path").asText()))) {
                keyStore.load(in, password);
            }
        } else {
            keyStore.load(null, password);
        }
        return new CertificateManager(keyStore, password);
    }

    /**
     * @return each claim with the value of its attribute, when the attributes have it
     */
    private static Map<String, Object> mapClaims(Map<String, String> claims, Map<String, Object> attributes) {
        Map<String, Object> mapped = new HashMap<>();
        claims.forEach((claim, attribute) -> {
            if (attributes.containsKey(attribute)) {
                mapped.put(claim, attributes.get(attribute));
            }
        });
        return mapped;
    }

    /**
     * @return the names with a rule "attribute=value" that a value of the attribute matches
     */
    private static List<String> matchRules(Map<String, List<String>> rules, Map<String, Object> attributes) {
        return rules.entrySet().stream()
                .filter(entry -> entry.getValue().stream().anyMatch(rule -> {
                    String[] pair = rule.split("=", 2);
                    Object value = attributes.get(pair[0]);
                    return value instanceof List<?> values ? values.contains(pair[1]) : pair[1].equals(value);
                }))
                .map(Map.Entry::getKey)
                .toList();
    }

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("Usage: Launcher <settings.json> sign-in <redirectUri> [state] | metadata <url> | callback <GET|POST> [name=value ...]");
            System.exit(2);
        }
        int status;
        try (Launcher launcher = new Launcher(JSON.readTree(new File(args[0])))) {
            status = run(launcher.provider(), args[1], Arrays.asList(args).subList(2, args.length));
        } catch (Exception e) {
            System.err.println("Failed: " + NestedExceptionUtils.getMostSpecificCause(e));
            status = 1;
        }
        System.exit(status);
    }

    private static int run(SocialAuthenticationProvider provider, String command, List<String> args) {
        switch (command) {
            case "sign-in" -> {
                Request request = provider.signInUrl(args.getFirst(), args.size() > 1 ? args.get(1) : null);
                if (request == null) {
                    System.err.println("No sign-in request could be built: see the log");
                    return 1;
                }
                System.out.println(request.getMethod() + " " + request.getUri());
                if (request.getBody() != null) {
                    System.out.println(request.getBody());
                }
            }
            case "metadata" -> {
                Metadata metadata = provider.metadata(args.getFirst());
                if (metadata == null) {
                    System.err.println("No metadata could be built: see the log");
                    return 1;
                }
                System.out.println("Content-Type: " + metadata.getHeaders().getFirst("Content-Type"));
                System.out.println(metadata.getBody());
            }
            case "callback" -> {
                HttpMethod method = HttpMethod.valueOf(args.getFirst());
                MultiValueMap<String, String> parameters = new LinkedMultiValueMap<>();
                args.subList(1, args.size()).forEach(parameter -> {
                    String[] pair = parameter.split("=", 2);
                    parameters.add(pair[0], pair[1]);
                });
                User user;
                try {
                    user = provider.loadUserByUsername(incoming(method, parameters)).blockingGet();
                } catch (RuntimeException e) {
                    System.err.println("Sign-in refused: " + e.getMessage()
                            + (e.getCause() != null ? " (" + NestedExceptionUtils.getMostSpecificCause(e) + ")" : ""));
                    return 1;
                }
                if (user == null) {
                    System.err.println("No user");
                    return 1;
                }
                System.out.println("id: " + user.getId());
                System.out.println("username: " + user.getUsername());
                System.out.println("additional information: " + user.getAdditionalInformation());
                System.out.println("roles: " + user.getRoles());
                System.out.println("groups: " + user.getGroups());
            }
            default -> {
                System.err.println("Unknown command: " + command);
                return 2;
            }
        }
        return 0;
    }
}
