/*
 * Turns a validated SAML 2.0 response into a platform user, and also serves the sign-in redirect
 * and the service provider metadata. SAML2Service does the protocol work: it builds the sign-in
 * request, produces the metadata XML, and parses and validates the response into an Assertion.
 * createUser starts from the NameID and may override it from a configured attribute. It then
 * flattens the attribute statements into a name-to-value map through convert and passes that map
 * to the user, role and group mappers. Failures while building the sign-in URL or metadata are
 * logged and returned as null rather than thrown.
 */
package com.mineza.am.identityprovider.saml2.authentication;

import com.mineza.am.identityprovider.saml2.SAML2GenericIdentityProviderConfiguration;
import com.mineza.am.identityprovider.saml2.authentication.spring.SAML2GenericAuthenticationProviderConfiguration;
import com.mineza.am.identityprovider.saml2.service.SAML2Service;

import io.gravitee.am.identityprovider.api.Authentication;
import io.gravitee.am.identityprovider.api.AuthenticationContext;
import io.gravitee.am.identityprovider.api.DefaultUser;
import io.gravitee.am.identityprovider.api.IdentityProviderGroupMapper;
import io.gravitee.am.identityprovider.api.IdentityProviderMapper;
import io.gravitee.am.identityprovider.api.IdentityProviderRoleMapper;
import io.gravitee.am.identityprovider.api.Metadata;
import io.gravitee.am.identityprovider.api.User;
import io.gravitee.am.identityprovider.api.common.Request;
import io.gravitee.am.identityprovider.api.social.SocialAuthenticationProvider;
import io.gravitee.common.http.HttpHeaders;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Import;

@Import(SAML2GenericAuthenticationProviderConfiguration.class)
public class SAML2GenericAuthenticationProvider implements SocialAuthenticationProvider {

    private static final Logger LOGGER = LoggerFactory.getLogger(SAML2GenericAuthenticationProvider.class);

    /**
     * These fields are injected. The three mappers are checked for null before use; the service
     * and configuration are not.
     */
    @Autowired
    private SAML2Service saml2Service;

    @Autowired
    private IdentityProviderMapper mapper;

    @Autowired
    private IdentityProviderRoleMapper roleMapper;

    @Autowired
    private IdentityProviderGroupMapper groupMapper;

    @Autowired
    private SAML2GenericIdentityProviderConfiguration configuration;

    @Override
    public Request signInUrl(String redirectUri, String state) {
        // Any exception is logged and turned into a null Request, so callers must test for null
        // rather than catch.
        try {
            return saml2Service.buildSignInUrl(redirectUri, state);
        } catch (Exception e) {
            LOGGER.error("An error occurs while building SAML 2.0 IdP Sign In URL", e);
            return null;
        }
    }

    @Override
    public Metadata metadata(String idpUrl) {
        try {
            // The capacity of one matches the single Content-Type header sent with the XML body.
            HttpHeaders httpHeaders = new HttpHeaders(1);
            httpHeaders.add("Content-Type", "application/xml");
            return new Metadata(httpHeaders, saml2Service.metadata(idpUrl));
        } catch (Exception e) {
            LOGGER.error("An error has occurred when generation SAML 2.0 SP metadata", e);
            return null;
        }
    }

    /**
     * Errors or an empty result from parseAndValidateResponse pass through unchanged, because map
     * only runs on a successful Assertion.
     */
    @Override
    public Maybe<User> loadUserByUsername(Authentication authentication) {
        // build user profile
        return saml2Service.parseAndValidateResponse(authentication.getContext().request())
                .map(result -> createUser(authentication.getContext(), result));
    }

    /**
     * Always completes empty: users come only from a validated response.
     */
    @Override
    public Maybe<User> loadUserByUsername(String username) {
        return Maybe.empty();
    }

    /**
     * Create a user object based on SAML assertion and User Mapping feature (attributes to claims mappers)
     *
     * @param assertion
     * @return user profile
     */
    private User createUser(AuthenticationContext authContext, Assertion assertion) {
        // The NameID value becomes the initial id, sub and preferred_username. A missing Subject
        // or NameID throws NullPointerException here.
        String userId = assertion.getSubject().getNameID().getValue();
        DefaultUser user = new DefaultUser(userId);
        user.setId(userId);
        Map<String, Object> additionalInformation = new HashMap<>();
        additionalInformation.put("sub", userId);
        additionalInformation.put("preferred_username", userId);
        // A null statement list skips everything below, so additional information, roles and
        // groups are left unset. An empty list still runs the block with an empty attribute map.
        if (assertion.getAttributeStatements() != null) {
            final Map<String, Object> attributes = convert(assertion.getAttributeStatements());
            // apply user id claim
            String userIdAttribute = configuration.getUserIdAttribute();
            // The override needs the name to be set, non-empty and present in the map. The cast
            // also needs a single-valued attribute, because convert stores a String only for
            // exactly one value.
            if (userIdAttribute != null && !userIdAttribute.isEmpty() && attributes.containsKey(userIdAttribute)) {
                final String id = (String) attributes.get(userIdAttribute);
                user.setId(id);
                additionalInformation.put("sub", id);
                additionalInformation.put("preferred_username", id);
            }
            // apply user mapping
            additionalInformation.putAll(applyUserMapping(authContext, attributes));
            // if user mapping has been customized map the username attribute to the user profile
            if (additionalInformation.containsKey("preferred_username")) {
                // Mapped entries are merged after sub and preferred_username were written, so a
                // mapped value replaces them. With mapping off, a raw attribute of the same name
                // does the same. For example, NameID "u1" with a mapped preferred_username "alice"
                // gives username "alice" while the id stays "u1".
                user.setUsername((String) additionalInformation.get("preferred_username"));
            }
            // generate additional user claims from SAML assertion
            user.setAdditionalInformation(additionalInformation);
            // apply roles
            user.setRoles(applyRoleMapping(authContext, attributes));
            // apply groups
            user.setGroups(applyGroupMapping(authContext, attributes));
        }
        return user;
    }

    /**
     * Transform an AttributeStatements object (list of AttributeStatement)
     * into user's attributes to be mapped
     *
     * @param attributeStatementList
     * @return converted user's attributes to be mapped
     */
    private Map<String, Object> convert(List<AttributeStatement> attributeStatementList) {
        // Every attribute from every statement goes into one HashMap by name, so a later attribute
        // with a repeated name replaces the earlier one.
        final Map<String, Object> attributes = new HashMap<>();
        for (AttributeStatement statement: attributeStatementList) {
            List<Attribute> attributesList = statement.getAttributes();
            for (Attribute attribute: attributesList) {
                List<String> valueList = new ArrayList<>();
                for (XMLObject xmlObject : attribute.getAttributeValues()) {
                    // Each value is read as the text content of its DOM node, so any nested markup
                    // is flattened to its text.
                    valueList.add(xmlObject.getDOM().getTextContent());
                }
                String name = attribute.getName();
                // Exactly one value is stored as a String; zero or several are stored as a List.
                // For example, email with "a@x" gives "a@x", and groups with g1 and g2 gives [g1,
                // g2].
                Object value = (valueList.size() == 1) ? valueList.get(0) : valueList;
                attributes.put(name, value);
            }
        }
        return attributes;
    }

    private Map<String, Object> applyUserMapping(AuthenticationContext authContext, Map<String, Object> attributes) {

        // With no user mapper, the raw attribute map is merged as is, so every SAML attribute name
        // becomes an entry in the additional information.
        if (!mappingEnabled()) {
            return attributes;
        }

        return mapper.apply(authContext, attributes);
    }

    private List<String> applyRoleMapping(AuthenticationContext authContext, Map<String, Object> attributes) {

        // Without a role mapper here, or a group mapper below, the user gets an immutable empty
        // list.
        if (roleMappingEnabled()) {
            return roleMapper.apply(authContext, attributes);
        }

        return Collections.emptyList();
    }

    private List<String> applyGroupMapping(AuthenticationContext authContext, Map<String, Object> attributes) {

        if (groupMappingEnabled()) {
            return groupMapper.apply(authContext, attributes);
        }

        return Collections.emptyList();
    }

    private boolean mappingEnabled() {
        return mapper != null;
    }

    private boolean roleMappingEnabled() {
        return roleMapper != null;
    }

    private boolean groupMappingEnabled() {
        return groupMapper != null;
    }

}
