/*
 * Checks that an assertion is inside its validity window by gathering NotBefore and NotOnOrAfter
 * from the assertion's Conditions and from every SubjectConfirmationData into a SamlValidation,
 * then having it evaluate them against the injected clock shifted by a tolerance in seconds. A
 * passing assertion is returned unchanged in a Maybe; a failing one is logged with the collected
 * instants and produces InternalAuthenticationServiceException.
 */
package com.mineza.am.identityprovider.saml2.service.impl;

import io.gravitee.am.common.exception.authentication.InternalAuthenticationServiceException;
import io.reactivex.rxjava3.core.Maybe;

import java.time.Clock;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;

@Slf4j
@AllArgsConstructor
public class SamlResponseValidator {

    /**
     * Source of the current time; both checks read it through an offset clock.
     */
    private final Clock clock;

    public Maybe<Assertion> validate(Assertion assertion, int tolerance) {
        SamlValidation samlValidation = collectData(assertion);
        // The tolerance shifts the clock in opposite directions: with a tolerance of 30, the
        // NotBefore check sees now plus 30 seconds and the NotOnOrAfter check sees now minus 30
        // seconds.
        boolean notBeforeValidation = samlValidation.isNotBefore(Clock.offset(clock, Duration.ofSeconds(tolerance)));
        boolean notAfterValidation = samlValidation.isNotOnOrAfter(Clock.offset(clock, Duration.ofSeconds(-tolerance)));
        if(notAfterValidation && notBeforeValidation) {
            return Maybe.just(assertion);
        } else {
            log.debug("Assertion validation failed. NotBefore: {}, NotOnOrAfter: {}", samlValidation.getNotBeforeInstants(), samlValidation.getNotOnOrAfterInstants());
            return Maybe.error(new InternalAuthenticationServiceException("Assertion validation failed"));
        }
    }

    /**
     * Conditions are collected first, then subject confirmations; with no Conditions and no
     * confirmation data nothing is collected, and the outcome then depends on how SamlValidation
     * treats empty input.
     */
    private SamlValidation collectData(Assertion assertion) {
        SamlValidation validation = new SamlValidation();
        updateConditions(assertion, validation);
        updateSubjectConfirmationData(assertion, validation);
        return validation;
    }

    private void updateSubjectConfirmationData(Assertion assertion, SamlValidation validation) {
        Subject subject = assertion.getSubject();
        if (subject == null) {
            return;
        }

        List<SubjectConfirmation> subjectConfirmations = subject.getSubjectConfirmations();
        if (subjectConfirmations == null || subjectConfirmations.isEmpty()) {
            return;
        }

        // Every confirmation that has data contributes, confirmations without data are skipped,
        // and null instants are passed on as they are.
        for(SubjectConfirmation confirmation : subjectConfirmations) {
            if(confirmation.getSubjectConfirmationData() != null) {
                SubjectConfirmationData data = confirmation.getSubjectConfirmationData();
                validation.addNotBefore(data.getNotBefore())
                        .addNotOnOrAfter(data.getNotOnOrAfter());
            }
        }
    }

    private void updateConditions(Assertion assertion, SamlValidation validation) {
        Optional.ofNullable(assertion.getConditions())
                .ifPresent(conditions ->
                        validation.addNotBefore(conditions.getNotBefore())
                                .addNotOnOrAfter(conditions.getNotOnOrAfter())
                );
    }
}
