package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.tasks.gate.TargetIdResolutionFailedException;
import com.torrotro.xlrelease.repository.sql.ReleaseDocuments;

import org.springframework.stereotype.Component;

/**
 * Sets on a dependency the release, phase or task its target id names, read from the live
 * releases. A dependency whose target was archived keeps what it recorded then.
 */
@Component
public class DependencyTargetResolver {
    private final ReleaseDocuments documents;

    public DependencyTargetResolver(ReleaseDocuments documents) {
        this.documents = documents;
    }

    /** @throws TargetIdResolutionFailedException when the target id is a variable without value or names nothing live */
    public void resolveTarget(Dependency dependency) {
        if (dependency.isArchived()) {
            return;
        }
        String targetId = dependency.getTargetId();
        if (dependency.hasVariableTarget()) {
            throw new TargetIdResolutionFailedException(String.format("The target '%s' of dependency %s is a variable without value", targetId, dependency.getId()));
        }
        dependency.setTarget(documents.findPlanItem(targetId).orElseThrow(() -> new TargetIdResolutionFailedException(
                String.format("The target '%s' of dependency %s does not exist", targetId, dependency.getId()))));
    }
}
