/*
 * Extends the precondition and engine contracts with methods that run a script context, script
 * tasks, custom script tasks, facet checks, failure handlers and script value providers, each
 * returning its own result type. accepts returns a boolean for a given string.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;

import java.util.Collection;

public interface ScriptService extends PreconditionService, ScriptEngineService {

    public Object executeScript(XlrScriptContext context) throws Exception;

    public <T extends ResolvableScriptTask> ScriptTaskResult executeScriptTask(T scriptTask);

    public <T extends CustomScriptTask> CustomScriptTaskResult executeCustomScriptTask(T customScriptTask);

    public FacetCheckResult executeFacetCheck(Task facetCheckTask);

    public FailureHandlerResult executeFailureHandler(Task failureHandlerTask);

    public Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration scriptValueProvider, String variable);

    public boolean accepts(String value);

}
