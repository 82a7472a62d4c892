package com.torrotro.deployit.plumbing;

import com.torrotro.deployit.ReleaseInfo;

/**
 * The version of the running server, from its release information.
 */
public final class CurrentVersion {
    private static final String VERSION = new ReleaseInfo("com/torrotro/deployit/release.properties").getVersion();

    private CurrentVersion() {
    }

    public static String get() {
        return VERSION;
    }
}
