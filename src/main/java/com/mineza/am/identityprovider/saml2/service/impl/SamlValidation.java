package com.mineza.am.identityprovider.saml2.service.impl;

import java.time.Clock;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public final class SamlValidation {
    private final List<Instant> notBeforeInstants = new ArrayList<>();
    private final List<Instant> notOnOrAfterInstants = new ArrayList<>();

    public SamlValidation addNotBefore(Instant notBefore) {
        this.notBeforeInstants.add(notBefore);
        return this;
    }

    public SamlValidation addNotOnOrAfter(Instant notAfter) {
        this.notOnOrAfterInstants.add(notAfter);
        return this;
    }

    /**
     * Assert that notOnOrAfter parameters and clock validate that no assertion have expired.
     *
     * @param clock the clock.
     * @return TRUE if the constraints is valid.
     */
    public boolean isNotOnOrAfter(Clock clock) {
        // Nulls are skipped and an empty list passes; now must be strictly before every bound, so
        // an instant equal to notOnOrAfter already counts as expired.
        return notOnOrAfterInstants.stream().filter(Objects::nonNull).allMatch(notOnOrAfter -> clock.instant().isBefore(notOnOrAfter));
    }

    /**
     * Assert that notBefore parameters and clock validate that no assertion is used before its validity start.
     *
     * @param clock the clock.
     * @return TRUE if the constraints is valid.
     */
    public boolean isNotBefore(Clock clock) {
        // Passes when now is at or after every non-null notBefore, an equal instant included; an
        // empty list also passes.
        return notBeforeInstants.stream().filter(Objects::nonNull).noneMatch(notBefore -> clock.instant().isBefore(notBefore));
    }
}
