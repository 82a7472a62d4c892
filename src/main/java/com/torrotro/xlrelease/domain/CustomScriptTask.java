package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

/**
 * A task whose script and properties are defined by a plugin: the nested {@link PythonScript}
 * holds them, and its type is the task type the user picked. A script may ask to go on later: it
 * sets the path of the next script to run and the interval to wait before that run.
 */
@Metadata(description = "A task whose script and properties are defined by a plugin.")
public class CustomScriptTask extends BaseScriptTask {
    /** Script type given to a task whose plugin type is no longer registered. */
    public static final Type UNKNOWN_TYPE = Type.valueOf("xlrelease.UnknownScriptType");

    @Property(nested = true, description = "The script of the task, with its input and output properties.")
    private PythonScript pythonScript;

    @Property(hidden = true, description = "The script to run next, when the last run asked to go on later.")
    private String nextScriptPath;

    @Property(hidden = true, description = "Seconds to wait before running the next script.")
    private Integer interval;

    @Property(description = "On retry, keep the values of the output properties of the previous run.")
    private boolean keepPreviousOutputPropertiesOnRetry;

    public CustomScriptTask() {
    }

    /** The script, whose back reference to this task is set when it is missing (read without ids). */
    public PythonScript getPythonScript() {
        if (pythonScript != null && pythonScript.getCustomScriptTask() == null) {
            pythonScript.setCustomScriptTask(this);
        }
        return pythonScript;
    }

    public void setPythonScript(PythonScript pythonScript) {
        this.pythonScript = pythonScript;
        if (pythonScript != null) {
            pythonScript.setCustomScriptTask(this);
        }
    }

    /** The task type the user sees: the type of the script. */
    @Override
    public Type getTaskType() {
        return pythonScript != null ? pythonScript.getType() : getType();
    }

    /** The script type is not known any more (or the task has no script), so it cannot run. */
    public boolean isUnknown() {
        return pythonScript == null || UNKNOWN_TYPE.equals(pythonScript.getType());
    }

    public String getNextScriptPath() {
        return nextScriptPath;
    }

    public void setNextScriptPath(String nextScriptPath) {
        this.nextScriptPath = nextScriptPath;
    }

    public boolean hasNextScriptToExecute() {
        return nextScriptPath != null && !nextScriptPath.isBlank();
    }

    public Integer getInterval() {
        return interval;
    }

    public void setInterval(Integer interval) {
        this.interval = interval;
    }

    /** Forgets the next script and its interval, before that script runs; it may ask again. */
    public void resetSchedule() {
        nextScriptPath = null;
        interval = null;
    }

    /** The run with this execution id is the current one and the task still runs. */
    public boolean isStillExecutingScript(String executionId) {
        return executionId != null && executionId.equals(getExecutionId()) && isInProgress();
    }

    public boolean isKeepPreviousOutputPropertiesOnRetry() {
        return keepPreviousOutputPropertiesOnRetry;
    }

    public void setKeepPreviousOutputPropertiesOnRetry(boolean keepPreviousOutputPropertiesOnRetry) {
        this.keepPreviousOutputPropertiesOnRetry = keepPreviousOutputPropertiesOnRetry;
    }
}
