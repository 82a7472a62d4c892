/*
 * A task type that adds one user-written Jython script text to the inherited task state, read and
 * written through a plain getter and setter.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A task that runs the Jython script it holds.
 */
@Metadata(label = "Jython Script", description = "Runs the Jython script it holds.")
public class ScriptTask extends ResolvableScriptTask {
    /**
     * As a visible string property, its `${key}` references count among the task's referenced
     * variable keys.
     */
    @Property(size = Property.Size.LARGE, description = "The Jython script to run.")
    private String script;

    public ScriptTask() {
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }
}
