/*
 * Stand-in for the maker's REST work directory holder, which cannot be had here.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDirContext;

/**
 * Gives the thread of a REST call a work directory.
 */
public final class WorkdirHolder {
    private WorkdirHolder() {
    }

    /** Creates a new work directory whose name starts with the prefix and makes it the thread's. */
    public static void initWorkdir(String prefix) {
        WorkDirContext.initWorkdir(prefix);
    }
}
