/*
 * Checked OpenSAML MessageException for SAML messages that cannot be built; each of the four
 * constructors passes its nullable message and cause straight to the parent.
 */
package com.mineza.am.identityprovider.saml2.exception;

import javax.annotation.Nullable;

import org.opensaml.messaging.MessageException;

public class MessageBuildingException extends MessageException {

    public MessageBuildingException() {
    }

    public MessageBuildingException(@Nullable String message) {
        super(message);
    }

    public MessageBuildingException(@Nullable Exception cause) {
        super(cause);
    }

    public MessageBuildingException(@Nullable String message, @Nullable Exception cause) {
        super(message, cause);
    }

}
