package com.torrotro.xlrelease.domain.blackout;

/**
 * The blackout decoration of a release: the name of the decorator that adds it, which is also its
 * key in the release's internal metadata.
 */
public final class BlackoutMetadata {
    private static final String BLACKOUT = "blackout";

    private BlackoutMetadata() {
    }

    public static String BLACKOUT() {
        return BLACKOUT;
    }
}
