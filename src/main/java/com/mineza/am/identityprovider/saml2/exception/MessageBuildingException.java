package com.mineza.am.identityprovider.saml2.exception;

import javax.annotation.Nullable;

import org.opensaml.messaging.MessageException;

/**
 * Raised when an outgoing SAML message cannot be built or signed; every argument may be null.
 */
public class MessageBuildingException extends MessageException {

    public MessageBuildingException() {
    }

    public MessageBuildingException(@Nullable String string) {
        super(string);
    }

    public MessageBuildingException(@Nullable Exception exception) {
        super(exception);
    }

    public MessageBuildingException(@Nullable String string, @Nullable Exception exception) {
        super(string, exception);
    }

}
