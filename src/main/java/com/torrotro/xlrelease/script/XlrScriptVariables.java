package com.torrotro.xlrelease.script;

import java.util.Map;

/**
 * The global, folder and release variable values handed to a script, by key; a map the user may
 * not edit is read-only.
 */
public class XlrScriptVariables {
    private final Map<String, Object> globalVariables;
    private final Map<String, Object> folderVariables;
    private final Map<String, Object> releaseVariables;

    public XlrScriptVariables(Map<String, Object> globalVariables, Map<String, Object> folderVariables, Map<String, Object> releaseVariables) {
        this.globalVariables = globalVariables;
        this.folderVariables = folderVariables;
        this.releaseVariables = releaseVariables;
    }

    public Map<String, Object> getGlobalVariables() {
        return globalVariables;
    }

    public Map<String, Object> getFolderVariables() {
        return folderVariables;
    }

    public Map<String, Object> getReleaseVariables() {
        return releaseVariables;
    }
}
