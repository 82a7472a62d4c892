package com.torrotro.xlrelease.api.internal;

/**
 * Names the decoration that puts the server's URL into a release's metadata, under this name.
 */
public final class ReleaseServerUrlDecorator {
    private static final String NAME = "serverUrl";

    private ReleaseServerUrlDecorator() {
    }

    public static String SERVER_URL() {
        return NAME;
    }
}
