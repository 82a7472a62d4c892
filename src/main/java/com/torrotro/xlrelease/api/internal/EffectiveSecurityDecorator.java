package com.torrotro.xlrelease.api.internal;

/**
 * Names the decoration that puts the current user's effective security on a release (its permissions and
 * teams, inherited ones included) into the release's metadata, under this name.
 */
public final class EffectiveSecurityDecorator {
    private static final String NAME = "security";

    private EffectiveSecurityDecorator() {
    }

    public static String EFFECTIVE_SECURITY() {
        return NAME;
    }
}
