/*
 * Wraps a Phase created by its type descriptor with a null id. Each with-method writes one
 * property into that instance and returns the builder, and build returns the same instance. Calls
 * can therefore come in any order, and properties never set keep what the descriptor gave them.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.Date;

/**
 * Builds a {@link Phase} with its type's property defaults and the values given.
 */
public class PhaseBuilder {
    private final Phase phase;

    private PhaseBuilder() {
        // No id is given at creation; without withId the phase has only what newInstance(null)
        // set.
        this.phase = Type.valueOf(Phase.class).getDescriptor().newInstance(null);
    }

    public static PhaseBuilder newPhase() {
        return new PhaseBuilder();
    }

    public PhaseBuilder withId(String id) {
        phase.setId(id);
        return this;
    }

    public PhaseBuilder withTitle(String title) {
        phase.setTitle(title);
        return this;
    }

    public PhaseBuilder withStatus(PhaseStatus status) {
        phase.setStatus(status);
        return this;
    }

    public PhaseBuilder withColor(String color) {
        phase.setColor(color);
        return this;
    }

    public PhaseBuilder withDescription(String description) {
        phase.setDescription(description);
        return this;
    }

    public PhaseBuilder withDueDate(Date dueDate) {
        phase.setDueDate(dueDate);
        return this;
    }

    /**
     * Boxed, so null can be passed through to the phase as it is.
     */
    public PhaseBuilder withPlannedDuration(Integer plannedDuration) {
        phase.setPlannedDuration(plannedDuration);
        return this;
    }

    public PhaseBuilder withScheduledStartDate(Date scheduledStartDate) {
        phase.setScheduledStartDate(scheduledStartDate);
        return this;
    }

    /**
     * Only the phase side is set here: this builder changes nothing on the release.
     */
    public PhaseBuilder withRelease(Release release) {
        phase.setRelease(release);
        return this;
    }

    /**
     * Replaces the phase's CI attributes object as a whole through set$ciAttributes.
     */
    public PhaseBuilder withCiAttributes(CiAttributes ciAttributes) {
        phase.set$ciAttributes(ciAttributes);
        return this;
    }

    public Phase build() {
        return phase;
    }
}
