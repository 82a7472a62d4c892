package com.torrotro.xlrelease.script;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import javax.script.SimpleScriptContext;

/**
 * One run of a script: its source and name, the run's execution id, and the bindings in the engine
 * scope. The script's own top-level names are written back into the engine scope after the run,
 * so outputs (such as "result") are read as attributes. Closing stops the run's time-out.
 */
public class XlrScriptContext extends SimpleScriptContext implements AutoCloseable {
    private final String executionId;
    private final String script;
    private final String scriptName;
    private Future<?> timeout;

    public XlrScriptContext(String executionId, String script, String scriptName) {
        this.executionId = executionId;
        this.script = script;
        this.scriptName = scriptName;
    }

    public String getExecutionId() {
        return executionId;
    }

    public String getScript() {
        return script;
    }

    public String getScriptName() {
        return scriptName;
    }

    public void setTimeout(Future<?> timeout) {
        this.timeout = timeout;
    }

    /** The values a value provider script gave in "result": a collection's elements, or the one value. */
    public Collection<Object> getValueProviderResult() {
        Object result = getAttribute(DefaultScriptService.RESULT_ATTRIBUTE);
        List<Object> values = new ArrayList<>();
        if (result instanceof Collection<?> collection) {
            values.addAll(collection);
        } else if (result != null) {
            values.add(result);
        }
        return values;
    }

    @Override
    public void close() {
        if (timeout != null) {
            timeout.cancel(false);
        }
    }
}
