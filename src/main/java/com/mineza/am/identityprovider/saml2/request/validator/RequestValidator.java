package com.mineza.am.identityprovider.saml2.request.validator;

import org.opensaml.core.xml.XMLObject;

/**
 * Implementations signal an invalid request only by throwing; returning normally means it passed.
 */
public interface RequestValidator {
    /**
     * Check if the request is valid.
     *
     * @param request the request to validate
     * @throws Exception if the request is not valid
     */
    void validate(XMLObject request) throws Exception;
}
