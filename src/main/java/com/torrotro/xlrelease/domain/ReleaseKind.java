package com.torrotro.xlrelease.domain;

import java.util.Locale;

/**
 * What a release or a template runs as: a release, or a workflow.
 */
public enum ReleaseKind {
    RELEASE, WORKFLOW;

    /** The kind as text, as the REST "kind" parameter gives it. */
    public String value() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The kind named by the text, in any case; null or blank text gives null. */
    public static ReleaseKind fromString(String kind) {
        if (kind == null || kind.isBlank()) {
            return null;
        }
        for (ReleaseKind candidate : values()) {
            if (candidate.name().equalsIgnoreCase(kind.trim())) {
                return candidate;
            }
        }
        throw new IllegalArgumentException("Unknown release kind: " + kind);
    }
}
