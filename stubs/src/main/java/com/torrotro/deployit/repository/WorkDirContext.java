/*
 * Stand-in for the maker's work directory context, which cannot be had here.
 */
package com.torrotro.deployit.repository;

/**
 * The work directory of the current thread.
 */
public final class WorkDirContext {
    private static final ThreadLocal<WorkDir> CURRENT = new ThreadLocal<>();

    private WorkDirContext() {
    }

    /** The thread's work directory, or null when it has none. */
    public static WorkDir get() {
        return CURRENT.get();
    }

    public static void initWorkdir() {
        initWorkdir("work");
    }

    /** Creates a new work directory whose name starts with the prefix and makes it the thread's. */
    public static void initWorkdir(String prefix) {
        CURRENT.set(WorkDir.create(prefix));
    }

    public static void setWorkDir(WorkDir workDir) {
        CURRENT.set(workDir);
    }

    /** Forgets the thread's work directory without deleting it. */
    public static void clear() {
        CURRENT.remove();
    }
}
