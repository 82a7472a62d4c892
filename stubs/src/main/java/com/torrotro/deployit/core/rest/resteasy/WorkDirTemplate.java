/*
 * Stand-in for the maker's REST work directory template, which cannot be had here.
 */
package com.torrotro.deployit.core.rest.resteasy;

import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;

import java.util.function.Function;

/**
 * Runs work in the thread's work directory and removes that directory afterwards.
 */
public final class WorkDirTemplate {
    private WorkDirTemplate() {
    }

    /**
     * Gives the callback the thread's work directory (see {@link WorkDirContext#initWorkdir(String)}) and returns
     * its result; whatever happens, the directory is deleted and the thread forgets it.
     */
    public static <T> T cleanOnFinally(Function<WorkDir, T> callback) {
        WorkDir workDir = WorkDirContext.get();
        try {
            return callback.apply(workDir);
        } finally {
            if (workDir != null) {
                workDir.delete();
            }
            WorkDirContext.clear();
        }
    }
}
