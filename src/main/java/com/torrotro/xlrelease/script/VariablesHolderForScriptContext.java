/*
 * Pairs a script's starting release, folder and global variables with a callback that turns them
 * and the current context values into changes. The context is attached later through
 * setScriptContext, so createScriptTaskResults gives empty changes before that and a fresh diff
 * after. The holder compares nothing itself; the callback does all the diffing, and the starting
 * maps are handed over as stored.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.Map;
import java.util.function.Function;

/**
 * The variables a running script started with, held per thread by AuthenticationService, and the
 * callback that turns the values the script holds now into variable changes.
 */
public class VariablesHolderForScriptContext {
    private final Release release;
    private final String folderId;
    private final Map<String, Variable> previousReleaseVariables;
    private final Map<String, Variable> previousFolderVariables;
    private final Map<String, Variable> previousGlobalVariables;
    /**
     * Takes current and starting variables and returns the changes; the comparison rules belong to
     * whoever supplies this function.
     */
    private final Function<DefaultScriptService.VariablesUpdateHolder, DefaultScriptService.ScriptTaskResults> synchronizationCallback;
    /**
     * volatile so that a context set on one thread is seen by createScriptTaskResults when it is
     * called from another.
     */
    private volatile XlrScriptContext scriptContext;

    public VariablesHolderForScriptContext(Release release, String folderId, Map<String, Variable> previousReleaseVariables,
                                           Map<String, Variable> previousFolderVariables, Map<String, Variable> previousGlobalVariables,
                                           Function<DefaultScriptService.VariablesUpdateHolder, DefaultScriptService.ScriptTaskResults> synchronizationCallback) {
        this.release = release;
        this.folderId = folderId;
        this.previousReleaseVariables = previousReleaseVariables;
        this.previousFolderVariables = previousFolderVariables;
        this.previousGlobalVariables = previousGlobalVariables;
        this.synchronizationCallback = synchronizationCallback;
    }

    public Release getRelease() {
        return release;
    }

    public String getFolderId() {
        return folderId;
    }

    public Map<String, Variable> getPreviousReleaseVariables() {
        return previousReleaseVariables;
    }

    public Map<String, Variable> getPreviousFolderVariables() {
        return previousFolderVariables;
    }

    public Map<String, Variable> getPreviousGlobalVariables() {
        return previousGlobalVariables;
    }

    public void setScriptContext(XlrScriptContext scriptContext) {
        this.scriptContext = scriptContext;
    }

    /**
     * The changes between the variables the script started with and the values it holds now; none
     * before the script has a context. May be called again while the script runs.
     */
    public DefaultScriptService.ScriptTaskResults createScriptTaskResults() {
        // The volatile field is read once, so the null check and the extraction below use the same
        // context.
        XlrScriptContext context = scriptContext;
        if (context == null) {
            return new DefaultScriptService.ScriptTaskResults(Changes.VariablesChanges.EMPTY, Changes.VariablesChanges.EMPTY, Changes.VariablesChanges.EMPTY);
        }
        // Order matters here: the current values are passed as release, global, then folder, and
        // the starting maps follow in that same order, which differs from the release, folder,
        // global order of the fields.
        return synchronizationCallback.apply(new DefaultScriptService.VariablesUpdateHolder(
                ScriptServiceHelper.extractReleaseVariables(context), ScriptServiceHelper.extractGlobalVariables(context),
                ScriptServiceHelper.extractFolderVariables(context), previousReleaseVariables, previousGlobalVariables, previousFolderVariables));
    }
}
