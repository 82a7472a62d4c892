package com.torrotro.xlrelease;

/**
 * Where the server runs: development mode is switched on with the system property
 * {@value #DEVELOPMENT_PROPERTY}=true.
 */
public final class Environment {
    static final String DEVELOPMENT_PROPERTY = "xl.development";

    private Environment() {
    }

    public static boolean isDevelopment() {
        return Boolean.getBoolean(DEVELOPMENT_PROPERTY);
    }
}
