package com.mineza.am.identityprovider.saml2.utils;

import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import net.shibboleth.utilities.java.support.collection.Pair;

/**
 * Builds URLs and query strings. The query parameters are held decoded and the query string
 * URL-encodes every name and value, so a string signed over it can be rebuilt from the decoded
 * parameters of a request.
 */
public class URLBuilder extends net.shibboleth.utilities.java.support.net.URLBuilder {

    public URLBuilder() {
        super();
    }

    /**
     * @param baseURL the URL to start from; its query parameters are decoded
     */
    public URLBuilder(String baseURL) throws MalformedURLException {
        super(baseURL);
    }

    /**
     * Adds a query parameter after the others.
     * @param param the parameter's name and value
     * @param encode true when they are given decoded and are to be URL-encoded in the query string,
     *               false when they are already URL-encoded
     */
    public void addQueryParam(Pair<String, String> param, boolean encode) {
        // Already-encoded values are decoded before being stored, so the list only holds decoded
        // pairs and the query string encodes them once.
        getQueryParams().add(encode ? param : new Pair<>(
                URLDecoder.decode(param.getFirst(), StandardCharsets.UTF_8),
                URLDecoder.decode(param.getSecond(), StandardCharsets.UTF_8)));
    }
}
