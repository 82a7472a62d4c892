/*
 * Stand-in for the maker's remote-file library helpers, which cannot be had here: only the
 * stream copy and state check the server calls.
 */
package com.torrotro.overthere.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;

public final class OverthereUtils {
    private OverthereUtils() {
    }

    /** Copies the whole input to the output; an IOException is rethrown unchecked. */
    public static void write(InputStream in, OutputStream out) {
        try {
            in.transferTo(out);
            out.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void checkState(boolean expression, String messageFormat, Object... args) {
        if (!expression) {
            throw new IllegalStateException(String.format(messageFormat, args));
        }
    }
}
