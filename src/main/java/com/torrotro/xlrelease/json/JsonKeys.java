package com.torrotro.xlrelease.json;

/**
 * Names of keys in the JSON of releases and templates.
 */
public final class JsonKeys {
    private JsonKeys() {
    }

    public static String extensions() {
        return "extensions";
    }

    public static String tiles() {
        return "tiles";
    }
}
