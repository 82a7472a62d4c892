package com.torrotro.xlrelease.script.security;

/**
 * What the JVM offers the script sandbox: whether a SecurityManager can still be installed, and
 * whether one is installed.
 */
public final class ScriptSandboxRuntime {
    private ScriptSandboxRuntime() {
    }

    /**
     * JVMs before 18 allow a SecurityManager unless -Djava.security.manager=disallow; 18 to 23 only
     * with -Djava.security.manager=allow (or one given at launch); from 24 on it cannot be used.
     */
    public static boolean isSecurityManagerAvailable() {
        int feature = Runtime.version().feature();
        String option = System.getProperty("java.security.manager");
        if (feature >= 24 || "disallow".equals(option)) {
            return false;
        }
        return feature < 18 || option != null;
    }

    @SuppressWarnings("removal")
    public static boolean isSandboxActive() {
        return isSecurityManagerAvailable() && System.getSecurityManager() != null;
    }
}
