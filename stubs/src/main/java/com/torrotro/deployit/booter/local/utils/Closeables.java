/*
 * Stand-in for the maker's booter close helper, which cannot be had here.
 */
package com.torrotro.deployit.booter.local.utils;

import java.io.Closeable;
import java.io.IOException;

public final class Closeables {
    private Closeables() {
    }

    /** Closes the argument, ignoring null and any IOException. */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
            // quietly
        }
    }
}
