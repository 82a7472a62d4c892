/*
 * Stand-in for the maker's setup console helpers, which cannot be had here: reads the answers of
 * the setup wizard from standard input. An empty answer takes the default; "exitsetup" (or the end
 * of the input) leaves the setup.
 */
package com.torrotro.deployit.setup;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;

public final class SetupHelperMethods {
    public static final String EXITSETUP_KEYWORD = "exitsetup";

    private static InputStream readerSource;
    private static BufferedReader reader;

    private SetupHelperMethods() {
    }

    public static void printEmptyLine() {
        System.out.println();
    }

    public static boolean getBooleanResponse(boolean defaultValue) {
        while (true) {
            String answer = read(defaultValue ? "yes" : "no", false).toLowerCase();
            if (answer.equals("yes") || answer.equals("y")) {
                return true;
            }
            if (answer.equals("no") || answer.equals("n")) {
                return false;
            }
            System.out.println("Illegal value. Options are yes or no.");
        }
    }

    public static String getStringResponse(String defaultValue) {
        return read(defaultValue, false);
    }

    public static int getValidIntegerResponse(int defaultValue) {
        while (true) {
            String answer = read(String.valueOf(defaultValue), false);
            try {
                return Integer.parseInt(answer);
            } catch (NumberFormatException e) {
                System.out.println("Illegal value. Please enter a number.");
            }
        }
    }

    /** Asks for a password twice until both entries match. */
    public static String getConfirmedPassword() {
        while (true) {
            System.out.print("New password: ");
            String password = read(null, true);
            System.out.print("Re-type password: ");
            String confirmation = read(null, true);
            if (password.equals(confirmation)) {
                return password;
            }
            System.out.println("Passwords do not match. Please try again.");
        }
    }

    private static String read(String defaultValue, boolean secret) {
        if (defaultValue != null) {
            System.out.print("[" + defaultValue + "]: ");
        }
        System.out.flush();
        String line;
        Console console = System.console();
        if (secret && console != null) {
            char[] chars = console.readPassword();
            line = chars == null ? null : new String(chars);
        } else {
            line = readLine();
        }
        if (line == null || line.trim().equals(EXITSETUP_KEYWORD)) {
            System.out.println("Exiting setup.");
            System.exit(1);
        }
        line = line.trim();
        return line.isEmpty() && defaultValue != null ? defaultValue : line;
    }

    private static synchronized String readLine() {
        if (reader == null || readerSource != System.in) {
            readerSource = System.in;
            reader = new BufferedReader(new InputStreamReader(System.in, Charset.defaultCharset()));
        }
        try {
            return reader.readLine();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
