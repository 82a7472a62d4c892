/*
 * Runs user scripts for automated tasks (script tasks, custom script tasks, preconditions, facet
 * checks, failure handlers and variable value providers) and turns each outcome into a typed
 * result object. Every task entry point follows the same sequence: register the execution id with
 * the lifecycle, attach a scrubbing output writer to the shared executionLog, log in the script
 * user, build a context through ScriptContextBuilder, evaluate it, then map the return value or
 * exception to a result. Each such entry point's finally block closes the writer, logs the user
 * out, unregisters the execution and closes the context. Script output is split between a bounded
 * in-memory tail, periodic comment updates and a work-directory file that becomes a release
 * attachment on close. Value providers instead run on a separate executor and are waited on with a
 * timeout.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.deployit.plumbing.PollingExecutionOutputHandler;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.platform.script.jython.JythonSupport$;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.configuration.ReleasePasswordSettings;
import com.torrotro.xlrelease.configuration.TaskTimeoutSettings;
import com.torrotro.xlrelease.domain.BaseScriptTask;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.ScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.features.settings.CustomScriptTaskSettings;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.script.builder.ScriptContextBuilder;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.authentication.AuthenticationService;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.ConfigurationService;
import com.torrotro.xlrelease.service.ConfigurationVariableService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.RestartPhasesException;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;
import com.torrotro.xlrelease.variable.ValueWithInterpolation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.apache.commons.io.output.DeferredFileOutputStream;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;

import scala.Option;
import scala.jdk.javaapi.CollectionConverters;
import scala.jdk.javaapi.OptionConverters;

import static com.torrotro.xlrelease.script.ScriptServiceHelper.addExceptionToExecutionLog;
import static com.torrotro.xlrelease.script.ScriptServiceHelper.extractTransitionalAndOutputPropertyValues;
import static com.torrotro.xlrelease.script.ScriptServiceHelper.getAttachmentIdFromExecutionLog;
import static com.torrotro.xlrelease.script.ScriptServiceHelper.isSystemExit0;

public abstract class DefaultScriptService implements ScriptService, GenericTaskScriptLogic {

    /**
     * Name of the context attribute a script may set to report its outcome; precondition and facet
     * checks accept either this attribute or the script's own return value.
     */
    public final static String RESULT_ATTRIBUTE = "result";

    protected ScriptLifeCycle scriptLifeCycle;
    protected ScriptExecutor scriptExecutor;
    private final ScriptVariables scriptVariables;

    protected PermissionChecker permissions;
    protected CommentService commentService;
    protected XlrConfig xlrConfig;
    private AttachmentService attachmentService;
    private ConfigurationVariableService configurationVariableService;

    /**
     * Passed to every context that takes TaskTimeoutSettings, so task scripts can be bounded in
     * time; the value provider and facet check contexts are built without it.
     */
    private final ScheduledExecutorService timeoutExecutor;
    /**
     * Runs value provider scripts off the caller's thread so the caller can give up after the
     * configured response timeout.
     */
    private final ScheduledExecutorService auxiliaryExecutor;
    /**
     * Drives the periodic handler built in registerWriterForTask that pushes accumulated script
     * output into task comments while a script is still running.
     */
    private final ScheduledExecutorService pollingExecutor;
    private final ReleaseService releaseService;

    private final ConfigurationService configurationService;
    /**
     * One decorator is shared by every call on this service. Each run registers its own writer on
     * it and finishScript removes it again. Its toString is the log text copied into results, and
     * getAttachmentIdFromExecutionLog reads the attachment id from it.
     */
    public final ThreadLocalWriterDecorator executionLog = JythonSupport$.MODULE$.outWriterDecorator();
    public final AuthenticationService authenticationService;
    private final Logger logger = LoggerFactory.getLogger(getClass());

    protected DefaultScriptService(final ScriptLifeCycle scriptLifeCycle,
                                   final ScriptExecutor scriptExecutor,
                                   final AuthenticationService authenticationService,
                                   final ReleaseService releaseService,
                                   final ScriptVariables scriptVariables,
                                   final PermissionChecker permissions,
                                   final CommentService commentService,
                                   final XlrConfig xlrConfig,
                                   final AttachmentService attachmentService,
                                   final ConfigurationVariableService configurationVariableService,
                                   final ConfigurationService configurationService,
                                   final ScheduledExecutorService timeoutExecutor,
                                   final ScheduledExecutorService auxiliaryExecutor,
                                   final ScheduledExecutorService pollingExecutor) {
        this.scriptLifeCycle = scriptLifeCycle;
        this.scriptExecutor = scriptExecutor;
        this.authenticationService = authenticationService;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.commentService = commentService;
        this.xlrConfig = xlrConfig;
        this.scriptVariables = scriptVariables;
        this.attachmentService = attachmentService;
        this.configurationVariableService = configurationVariableService;
        this.configurationService = configurationService;
        this.timeoutExecutor = timeoutExecutor;
        this.auxiliaryExecutor = auxiliaryExecutor;
        this.pollingExecutor = pollingExecutor;
    }


    @Override
    public Object executeScript(XlrScriptContext scriptContext) throws Exception {
        return scriptExecutor.evalScript(scriptContext);
    }

    /**
     * Brackets evaluation with lifecycle start and end for the context's execution id. The end
     * call is in finally, so it runs even when the script throws, and the exception still reaches
     * the caller. Task entry points call registerScriptExecution before reaching here.
     */
    public Object executeScriptWithLifecycle(XlrScriptContext scriptContext) throws Exception {
        try {
            scriptLifeCycle.start(scriptContext.getExecutionId());
            return executeScript(scriptContext);
        } finally {
            scriptLifeCycle.end(scriptContext.getExecutionId());
        }
    }

    /**
     * Rejects a null execution id before it reaches the lifecycle; the CI id is used only in the
     * error message.
     */
    public void registerScriptExecution(String ciId, String executionId) {
        if (executionId == null) {
            throw new IllegalStateException(String.format("executionId was not provided for %s", ciId));
        }
        scriptLifeCycle.register(executionId);
    }

    /**
     * Builds the scrubber that masks secrets in script output. Unless passwords are allowed in all
     * fields, it returns a disabled scrubber. Otherwise the release's password variable values are
     * decrypted in place in the returned map. Each is wrapped as an interpolated value, and for
     * BaseScriptTask instances the task's custom fields are frozen against them, which records in
     * Changes which variables were used. The scrubber then receives those used variable names and
     * the decrypted values. For other task types Changes stays empty, so no variable names are
     * passed.
     */
    private SensitiveValueScrubber makeScrubber(final Release release, final Task task) {
        SensitiveValueScrubber scrubber;

        // Read by fixed configuration id and cast; a null result is allowed and treated as
        // disabled by shouldDisablePasswordsInAllFields.
        ReleasePasswordSettings releasePasswordSettings = (ReleasePasswordSettings) configurationService.read("Configuration/settings/ReleasePasswordSettings");
        if (shouldDisablePasswordsInAllFields(release, releasePasswordSettings)) {
            scrubber = SensitiveValueScrubber.disabled();
        } else {
            Map<String, String> passwordVariables = release.getPasswordVariableValues();
            passwordVariables.forEach((k, v) -> {
                String decryptedValue = PasswordEncrypter.getInstance().ensureDecrypted(v);
                passwordVariables.put(k, decryptedValue);
            });

            Map<String, ValueWithInterpolation> passwordVariablesWithInterpolationInfo = passwordVariables.entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> new ValueWithInterpolation(entry.getValue(), true)));
            Changes changes = new Changes();
            if (task instanceof BaseScriptTask) {
                task.freezeVariablesInCustomFields(passwordVariablesWithInterpolationInfo, passwordVariables, changes, true);
            }
            scrubber = new SensitiveValueScrubber(changes.getVariablesUsed(), passwordVariables);
        }
        return scrubber;
    }

    /**
     * Disables scrubbing if any one of four holds: no release, the release does not allow
     * passwords in all fields, the settings object is missing, or the settings flag is off. For
     * example, a release that allows them while the global settings are absent still gets a
     * disabled scrubber.
     */
    private boolean shouldDisablePasswordsInAllFields(final Release release, final ReleasePasswordSettings releasePasswordSettings) {
        return release == null ||
                !release.isAllowPasswordsInAllFields() ||
                releasePasswordSettings == null ||
                !releasePasswordSettings.getEnableAllowPasswordsInAllFields();
    }

    @Override
    public <T extends ResolvableScriptTask> ScriptTaskResult executeScriptTask(T task) {
        Release release = task.getRelease();
        String executionId = task.getExecutionId();
        String taskId = task.getId();
        String folderId = release.findFolderId();
        XlrScriptContext scriptContext = null;
        // Created before the try so that the ScriptException handler can still collect variable
        // changes after a failed run; the callback turns a VariablesUpdateHolder into
        // ScriptTaskResults.
        VariablesHolderForScriptContext variablesHolderForScriptContext = scriptVariables.createVariablesHolderForScriptContext(release, folderId, variablesSynchronizationCallback(task));
        // Captured before the context is built, so that the script text can be put back unchanged
        // on the task object the context exposes.
        String originalScript = (task instanceof ScriptTask) ? ((ScriptTask) task).getScript() : null;
        try {
            // The scrubber is built before the writer is registered, so masking applies from the
            // first byte of output; any failure here lands in the generic catch with no results.
            SensitiveValueScrubber scrubber = makeScrubber(release, task);
            registerScriptExecution(taskId, executionId);
            registerWriterForTask(task, scrubber);

            // This login takes the variables holder, unlike the precondition and facet check
            // logins, which take only the task.
            authenticationService.loginScriptUser(task, variablesHolderForScriptContext);

            boolean decryptPasswords = xlrConfig.isScriptSandboxDecryptPasswords();
            XlrScriptVariables xlrScriptVariables = scriptVariables.asXlrScriptVariables(variablesHolderForScriptContext);
            TaskTimeoutSettings taskTimeoutSettings = (TaskTimeoutSettings) configurationService.read("Configuration/settings/TaskTimeoutSettings");
            scriptContext = ScriptContextBuilder.scriptTaskContext(executionLog, task, xlrScriptVariables, decryptPasswords, timeoutExecutor, taskTimeoutSettings);
            // Restores the captured script text on the task object stored under "task" in engine
            // scope, so the script sees the text as it stood on entry.
            if (task instanceof ScriptTask && originalScript != null) {
                ScriptTask taskFromContext = (ScriptTask) scriptContext.getAttribute("task", ScriptContext.ENGINE_SCOPE);
                taskFromContext.setScript(originalScript);
            }
            // Links the holder to this run's context before evaluation, ahead of the later
            // createScriptTaskResults calls.
            variablesHolderForScriptContext.setScriptContext(scriptContext);

            executeScriptWithLifecycle(scriptContext);

            // Variable changes are collected only after evaluation returns; the log text and
            // attachment id are snapshots taken at this point.
            ScriptTaskResults scriptTaskResults = variablesHolderForScriptContext.createScriptTaskResults();
            return new SuccessScriptTaskResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), scriptTaskResults, getCurrentAuthentication());
        } catch (ScriptException exception) {
            ScriptTaskResults scriptTaskResults = null;
            try {
                scriptTaskResults = variablesHolderForScriptContext.createScriptTaskResults();
                // A script that exits with status 0 has not failed, so it is reported exactly like
                // a normal completion.
                if (isSystemExit0(exception)) {
                    return new SuccessScriptTaskResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), scriptTaskResults, getCurrentAuthentication());
                }
                if (isRestartPhasesException(exception)) {
                    // The cast matches the root-cause type that isRestartPhasesException has just
                    // checked.
                    return onRestartPhasesException((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, task, scriptTaskResults);
                } else {
                    return onScriptTaskException(exception.getMessage(), exception, executionId, executionLog, scriptTaskResults, taskId);
                }
            } catch (Exception resultsException) {
                // If collecting results or handling the restart fails, the task fails with the
                // script results collected so far, if any.
                return onScriptTaskException("Exception saving script results of script task '{}':", resultsException, executionId, executionLog, scriptTaskResults, taskId);
            }
        } catch (Exception exception) {
            // Covers failures before or outside evaluation, such as configuration reads, login or
            // context building; no variable results are attached.
            return onScriptTaskException("Unexpected exception during execution of script task '{}':", exception, executionId, executionLog, null, taskId);
        } finally {
            // Closes the writer, unregisters the execution (which also removes the writer and
            // clears MDC), logs out, then closes the context. The context may still be null if
            // setup failed.
            closeWriter();
            finishScript(executionId);
            authenticationService.logoutScriptUser();
            closeQuietly(scriptContext);
        }
    }

    @Override
    public <T extends CustomScriptTask> CustomScriptTaskResult executeCustomScriptTask(T task) {
        final String executionId = task.getExecutionId();
        final String taskId = task.getId();

        XlrScriptContext scriptContext = null;
        try {
            registerScriptExecution(taskId, executionId);
            Release release = task.getRelease();
            SensitiveValueScrubber scrubber = makeScrubber(release, task);

            ExecutionOutputWriter executionOutputWriter = registerWriterForTask(task, scrubber);

            authenticationService.loginScriptUser(task);

            // The function tells the resolver which properties to resolve: here the Python
            // script's input properties, converted to a Scala collection for the resolver.
            configurationVariableService.resolveFromCi(task.getPythonScript(), task.getRelease().getGlobalVariables(), (pythonScript) -> CollectionConverters.asScala(((PythonScript) pythonScript).getInputProperties()));


            TaskTimeoutSettings taskTimeoutSettings = (TaskTimeoutSettings) configurationService.read("Configuration/settings/TaskTimeoutSettings");
            // Whether results survive a failure is read from feature settings at build time and
            // passed to the context.
            scriptContext = ScriptContextBuilder.customScriptContext(executionLog, executionOutputWriter, task, preserveCustomScriptTaskResultsOnFailure(), timeoutExecutor, taskTimeoutSettings);
            // A pending next script means this run continues a scheduled sequence, so the task's
            // schedule is reset before evaluation.
            if (task.hasNextScriptToExecute()) {
                task.resetSchedule();
            }
            // The inner catch keeps scriptContext in scope so that output properties can still be
            // extracted after a script failure; non-script exceptions fall to the outer catch.
            try {
                executeScriptWithLifecycle(scriptContext);
            } catch (ScriptException exception) {
                try {
                    CustomScriptTaskResults customScriptTaskResults = createCustomScriptTaskResults(task, scrubber, scriptContext);
                    if (isSystemExit0(exception)) {
                        return new SuccessCustomScriptTaskResult(taskId, executionId, executionLog.toString(),
                                getAttachmentIdFromExecutionLog(executionLog), customScriptTaskResults, getCurrentAuthentication());
                    }
                    if (isRestartPhasesException(exception)) {
                        return onRestartPhasesExceptionCustomScript((RestartPhasesException) ExceptionUtils.getRootCause(exception), executionLog, task, customScriptTaskResults);
                    }
                    return onCustomScriptException(exception.getMessage(), exception, executionId, executionLog, taskId, customScriptTaskResults);
                } catch (Exception resultsException) {
                    // If extracting results fails, the failure is reported with no results at all.
                    return onCustomScriptException("Exception saving script results of custom script task '{}':", resultsException, executionId, executionLog, taskId, null);
                }
            }

            // Output properties are read from the context only after a normal return; they are
            // scrubbed with the same scrubber as the log.
            CustomScriptTaskResults customScriptTaskResults = createCustomScriptTaskResults(task, scrubber, scriptContext);
            return new SuccessCustomScriptTaskResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), customScriptTaskResults, getCurrentAuthentication());
        } catch (Exception exception) {
            return onCustomScriptException("Unexpected exception during execution of task '{}':", exception, executionId, executionLog, taskId, null);
        } finally {
            closeWriter();
            authenticationService.logoutScriptUser();
            finishScript(executionId);
            closeQuietly(scriptContext);
        }
    }

    /**
     * Accepts null because a context is never built when setup fails early. A close failure is
     * only logged, so it cannot replace the result already chosen in try or catch.
     */
    private void closeQuietly(final XlrScriptContext scriptContext) {
        if (scriptContext != null) {
            try {
                scriptContext.close();
            } catch (Exception e) {
                logger.error("Failed to close script context", e);
            }
        }
    }

    /**
     * Combines the scrubbed output property values from the context with the task's execution id,
     * status line, next script path and interval as they stand after the run.
     */
    private CustomScriptTaskResults createCustomScriptTaskResults(final CustomScriptTask task, final SensitiveValueScrubber scrubber, final XlrScriptContext scriptContext) {
        return new CustomScriptTaskResults(
                extractTransitionalAndOutputPropertyValues(task, scriptContext, scrubber),
                task.getExecutionId(), task.getStatusLine(), task.getNextScriptPath(),
                task.getInterval());
    }

    /**
     * Unregisters from the lifecycle, then removeWriter closes the writer, detaches it from
     * executionLog and clears both MDC keys; the precondition, facet check and failure handler
     * methods also call this from finally.
     */
    public void finishScript(final String executionId) {
        scriptLifeCycle.unregister(executionId);
        removeWriter();
    }

    @Override
    public PreconditionResult executePrecondition(Task task) {
        String executionId = task.getExecutionId();
        String taskId = task.getId();
        XlrScriptContext scriptContext = null;
        try {
            registerScriptExecution(taskId, executionId);
            registerWriterForTask(task, SensitiveValueScrubber.disabled());

            authenticationService.loginScriptUser(task);
            Release release = task.getRelease();
            String folderId = release.findFolderId();
            VariablesHolderForScriptContext variablesHolderForScriptContext = scriptVariables.createVariablesHolderForScriptContext(release, folderId);
            XlrScriptVariables xlrScriptVariables = scriptVariables.asXlrScriptVariables(variablesHolderForScriptContext);
            boolean decryptPasswords = xlrConfig.isScriptSandboxDecryptPasswords();
            TaskTimeoutSettings taskTimeoutSettings = (TaskTimeoutSettings) configurationService.read("Configuration/settings/TaskTimeoutSettings");
            scriptContext = ScriptContextBuilder.preconditionScriptContext(executionLog, task, xlrScriptVariables, decryptPasswords, timeoutExecutor, taskTimeoutSettings);
            Object statementResult = executeScriptWithLifecycle(scriptContext);
            Object resultVariable = scriptContext.getAttribute(RESULT_ATTRIBUTE);
            if (statementResult == null && resultVariable == null) {
                executionLog.append("Precondition did not return anything\n");
                return new ExceptionPreconditionResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
            }
            if (isTrue(statementResult) || isTrue(resultVariable)) {
                executionLog.append("Precondition is valid (returned True)\n");
                return new ValidPreconditionResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
            } else {
                executionLog.append("Precondition is invalid (returned a value that is not True)\n");
                return new InvalidPreconditionResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
            }
        } catch (Exception exception) {
            addExceptionToExecutionLog(exception, executionLog, "Unexpected exception during precondition check of script task '{}':", taskId);
            return new ExceptionPreconditionResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), getCurrentAuthentication());
        } finally {
            closeWriter();
            authenticationService.logoutScriptUser();
            finishScript(executionId);
            closeQuietly(scriptContext);
        }
    }

    @Override
    public FacetCheckResult executeFacetCheck(Task task) {
        String executionId = task.getExecutionId();
        String taskId = task.getId();
        XlrScriptContext scriptContext = null;
        try {
            registerScriptExecution(taskId, executionId);

            registerWriterForTask(task, SensitiveValueScrubber.disabled());
            List<Facet> facetsWithScript = task.getFacets().stream().filter(f -> f.hasProperty("scriptLocation")).collect(Collectors.toList());

            boolean executeSuccessful = false;

            Date nextDate = null;
            boolean needLifecycleReset = false;
            // The user is logged in again for each facet, with no logout between iterations; the
            // single logout is in finally.
            for (Facet facetWithScript : facetsWithScript) {
                authenticationService.loginScriptUser(task);
                // From the second facet on, the lifecycle is reset for the same execution id
                // before evaluating again.
                if (needLifecycleReset) {
                    scriptLifeCycle.reset(executionId);
                }
                Release release = task.getRelease();
                String folderId = release.findFolderId();
                VariablesHolderForScriptContext variablesHolderForScriptContext = scriptVariables.createVariablesHolderForScriptContext(release, folderId);
                XlrScriptVariables xlrScriptVariables = scriptVariables.asXlrScriptVariables(variablesHolderForScriptContext);
                // The context of the previous facet is closed before the next is built; the last
                // one is closed in finally.
                closeQuietly(scriptContext);
                scriptContext = ScriptContextBuilder.facetCheckScriptContext(executionLog, task, facetWithScript, xlrScriptVariables, xlrConfig.isScriptSandboxDecryptPasswords());
                Object statementResult = executeScriptWithLifecycle(scriptContext);
                Object resultVariable = scriptContext.getAttribute(RESULT_ATTRIBUTE);
                if (statementResult == null && resultVariable == null) {
                    executionLog.append("Environment is not available: script did not return anything\n");
                    executeSuccessful = false;
                    break;
                } else if (isTrue(statementResult) || isTrue(resultVariable)) {
                    executeSuccessful = true;
                } else if (isDate(statementResult) || isDate(resultVariable)) {
                    executeSuccessful = true;
                    // Keeps the latest of the running date and both candidates. For example, facet
                    // one returns a date in an hour and facet two a date in two hours, so the
                    // check awaits two hours from now. A later facet returning True leaves the
                    // kept date unchanged.
                    nextDate = pickLatestDate(nextDate, statementResult, resultVariable);
                } else {
                    executionLog.append("Environment is not available: script returned a value that is not True\n");
                    executeSuccessful = false;
                    break;
                }
                needLifecycleReset = true;
            }

            if (executeSuccessful) {
                // A null or past date means available now; a future date yields an await result
                // carrying that date.
                if (nextDate == null || nextDate.before(new Date())) {
                    executionLog.append("Environment is available: script is valid (returned True or date that is in the past)\n");
                    return new SuccessFacetCheckResult(taskId, executionId, executionLog.toString(), Option.empty(), getCurrentAuthentication());
                } else {
                    executionLog.append(String.format("Environment(s) are going to be available at %s%n", nextDate));
                    return new AwaitFacetCheckResult(taskId, executionId, executionLog.toString(), Option.empty(), nextDate, getCurrentAuthentication());
                }
            } else {
                return new FailureFacetCheckResult(taskId, executionId, executionLog.toString(), Option.<String>empty(), getCurrentAuthentication());
            }

        } catch (Exception exception) {
            addExceptionToExecutionLog(exception, executionLog, "Unexpected exception during attribute check of task '{}':", taskId);
            return new FailureFacetCheckResult(taskId, executionId, executionLog.toString(), Option.<String>empty(), getCurrentAuthentication());
        } finally {
            closeWriter();
            authenticationService.logoutScriptUser();
            finishScript(executionId);
            closeQuietly(scriptContext);
        }
    }

    @Override
    public Collection<Object> executeScriptValueProvider(ScriptValueProviderConfiguration valueProviderConfiguration, String contextFolderId) {
        Variable variable = valueProviderConfiguration.getVariable();
        String releaseId = Ids.releaseIdFrom(variable.getId());
        Release release = releaseService.findById(releaseId);

        CompletableFuture<Collection<Object>> future = new CompletableFuture<>();
        auxiliaryExecutor.submit(() -> {
            XlrScriptContext scriptContext = null;
            try {
                // Login, writer registration and logout all happen on the executor thread, since
                // that is where the script runs.
                authenticationService.loginScriptUser(release);
                configurationVariableService.resolveFromCi(valueProviderConfiguration, release.getGlobalVariables(),
                        (providerConfiguration) -> CollectionConverters.asScala(providerConfiguration.getType().getDescriptor().getPropertyDescriptors()));
                String folderId = release.findFolderId();

                VariablesHolderForScriptContext variablesHolderForScriptContext = scriptVariables.createVariablesHolderForScriptContext(release, folderId);
                XlrScriptVariables xlrScriptVariables = scriptVariables.asXlrScriptVariables(variablesHolderForScriptContext);

                scriptContext = ScriptContextBuilder.valueProviderScriptContext(release, valueProviderConfiguration, xlrScriptVariables, contextFolderId);

                // Output goes to a throwaway StringWriter and to the info log with scrubbing
                // disabled; no comments or attachments are produced for value providers.
                OutputHandler logHandler = OutputHandler.info(logger);
                Writer executionWriter = new ExecutionOutputWriter(SensitiveValueScrubber.disabled(), new StringWriter(), logHandler);
                executionLog.registerWriter(executionWriter);
                scriptContext.setWriter(executionLog);

                executeScript(scriptContext);
                // Completing with the context's provider result lets the waiting caller proceed
                // before the finally cleanup on this thread has finished.
                future.complete(scriptContext.getValueProviderResult());
            } catch (Exception e) {
                logger.error("unknown exception: ", e);
                future.complete(null);
            } finally {
                authenticationService.logoutScriptUser();
                closeWriter();
                closeQuietly(scriptContext);
            }
        });

        // The wait bound comes from the releaseActionResponse duration, truncated to whole seconds
        // by toSeconds.
        long releaseActionTimeoutSeconds = xlrConfig.timeoutSettings().releaseActionResponse().toSeconds();
        try {
            return future.get(releaseActionTimeoutSeconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            future.cancel(true);
            String message = String.format("Execution of value provider for variable [%s] with release id [%s] was terminated due to timeout of [%s] seconds. Consider to increase 'xl.timeouts.releaseActionResponse' property",
                    variable.getKey(), release.getId(), releaseActionTimeoutSeconds);
            logger.warn(message);
            return Collections.emptyList();
        }
    }

    @Override
    public FailureHandlerResult executeFailureHandler(Task task) {
        final String executionId = task.getExecutionId();
        final String taskId = task.getId();
        // Built before the try with the synchronization callback, so the ScriptException handler
        // can still collect changes.
        VariablesHolderForScriptContext variablesHolderForScriptContext = scriptVariables.createVariablesHolderForScriptContext(task.getRelease(), task.getRelease().findFolderId(), variablesSynchronizationCallback(task));

        XlrScriptContext scriptContext = null;

        try {
            registerScriptExecution(taskId, executionId);
            registerWriterForTask(task, SensitiveValueScrubber.disabled());

            authenticationService.loginScriptUser(task, variablesHolderForScriptContext);

            XlrScriptVariables xlrScriptVariables = scriptVariables.asXlrScriptVariables(variablesHolderForScriptContext);
            boolean decryptPasswords = xlrConfig.isScriptSandboxDecryptPasswords();
            TaskTimeoutSettings taskTimeoutSettings = (TaskTimeoutSettings) configurationService.read("Configuration/settings/TaskTimeoutSettings");
            scriptContext = ScriptContextBuilder.failureHandlerScriptContext(executionLog, task, xlrScriptVariables, decryptPasswords, timeoutExecutor, taskTimeoutSettings);
            variablesHolderForScriptContext.setScriptContext(scriptContext);

            String failureHandlerScript = task.getFailureHandler();
            if (isFailureHandlerScriptRunnable(task, failureHandlerScript)) {
                executeScriptWithLifecycle(scriptContext);
            }

            if (task.isFailureHandlerEnabled()) {
                return new SuccessFailureHandlerResult(taskId, variablesHolderForScriptContext.createScriptTaskResults());
            } else {
                throw new IllegalStateException(String.format("task failure for task [%s] is not enabled", taskId));
            }
        } catch (AuthenticationException exception) {
            logger.warn("AuthenticationException: ", exception);
            return new FailureFailureHandlerResult(taskId, null, exception);
        } catch (ScriptException exception) {
            logger.warn("ScriptException: ", exception);
            try {
                ScriptTaskResults scriptTasksResults = variablesHolderForScriptContext.createScriptTaskResults();
                if (isSystemExit0(exception)) {
                    return new SuccessFailureHandlerResult(taskId, scriptTasksResults);
                } else {
                    return new FailureFailureHandlerResult(taskId, scriptTasksResults, exception);
                }
            } catch (Exception resultsException) {
                return new FailureFailureHandlerResult(taskId, null, exception);
            }
        } catch (Exception exception) {
            logger.warn("unknown exception: ", exception);
            return new FailureFailureHandlerResult(taskId, null, exception);
        } finally {
            closeWriter();
            authenticationService.logoutScriptUser();
            finishScript(executionId);
            closeQuietly(scriptContext);
        }
    }

    /**
     * All four must hold: non-blank script text, both failure handler flags enabled, and the
     * recover operation set to RUN_SCRIPT. For example, a non-blank script with a different
     * recover operation is skipped.
     */
    private boolean isFailureHandlerScriptRunnable(final Task task, final String script) {
        return Strings.isNotBlank(script) && task.isTaskFailureHandlerEnabled() && task.isFailureHandlerEnabled() && (TaskRecoverOp.RUN_SCRIPT == task.getTaskRecoverOp());
    }

    /**
     * Attaches the task's output pipeline to executionLog and tags log lines with the task id and
     * title in MDC. Output passes through the scrubber and then to three places: the
     * attachment-backed ScriptTaskOutputWriter, the debug log, and a polling handler that writes
     * comments truncated to the task's max comment size. The writer is returned because custom
     * script contexts need it directly.
     */
    public ExecutionOutputWriter registerWriterForTask(final Task task, SensitiveValueScrubber scrubber) {
        String taskId = task.getId();
        MDC.put(MDC_KEY_TASK, taskId);
        MDC.put(MDC_KEY_TASK_NAME, task.getTitle());
        int maxCommentSize = task.getMaxCommentSize();
        TruncatingCommentUpdater commentUpdater = new TruncatingCommentUpdater(commentService, task, maxCommentSize);
        long pollingInterval = xlrConfig.durations_scriptOutputPollingInterval().toMillis();
        // The configured polling interval in milliseconds is passed twice to the polling handler
        // factory.
        PollingExecutionOutputHandler pollingHandler = PollingExecutionOutputHandler.pollingHandler(pollingExecutor, commentUpdater, true, pollingInterval, pollingInterval);
        ScriptTaskOutputWriter scriptOutputWriter = new ScriptTaskOutputWriter(attachmentService, task, commentService, logger);
        ExecutionOutputWriter executionOutputWriter = new ExecutionOutputWriter(scrubber, scriptOutputWriter, OutputHandler.debug(logger), pollingHandler);
        executionLog.registerWriter(executionOutputWriter);
        return executionOutputWriter;
    }

    public void closeWriter() {
        ScriptServiceHelper.closeWriter(executionLog);
    }

    /**
     * Order matters: the writer is closed before it is detached, and the MDC keys are cleared last
     * so that closing can still log with task context.
     */
    private void removeWriter() {
        closeWriter();
        executionLog.removeWriter();
        MDC.remove(MDC_KEY_TASK);
        MDC.remove(MDC_KEY_TASK_NAME);
    }

    /**
     * The root cause is checked because the restart exception raised inside a script arrives
     * wrapped in the ScriptException.
     */
    private boolean isRestartPhasesException(ScriptException exception) {
        return ExceptionUtils.getRootCause(exception) instanceof RestartPhasesException;
    }

    /**
     * Allows a phase restart only when the current task is the sole running automated task of the
     * release named in the exception. With active automated tasks [A] and current task A, it
     * restarts. With [A, B], it fails as others are running. With [B] while A runs, it fails as
     * another release. A restart result carries empty log text and no attachment.
     */
    private ScriptTaskResult onRestartPhasesException(RestartPhasesException ex, ThreadLocalWriterDecorator executionLog, BaseScriptTask task, ScriptTaskResults scriptTaskResults) {
        List<String> runningAutomatedTaskIds = getRunningAutomatedTasks(ex);
        String executionId = task.getExecutionId();
        String taskId = task.getId();

        if (!runningAutomatedTaskIds.contains(taskId)) {
            return onScriptTaskException(
                    "You can not restart phases in another release when an automated task is running",
                    ex, executionId, executionLog, scriptTaskResults, taskId);
        } else if (runningAutomatedTaskIds.size() > 1) {
            return onScriptTaskException(
                    "You can not restart phases when there are other automated task running",
                    ex, executionId, executionLog, scriptTaskResults, taskId);
        }
        return new RestartScriptTaskResult(taskId, executionId, "", Option.<String>empty(), scriptTaskResults, ex, getCurrentAuthentication());
    }

    /**
     * Appends the exception to the log before taking the log snapshot, so the failure result
     * includes the error text.
     */
    private FailureScriptTaskResult onScriptTaskException(String message, Exception ex, String executionId, ThreadLocalWriterDecorator executionLog, ScriptTaskResults scriptTaskResults, String taskId) {
        ScriptServiceHelper.addExceptionToExecutionLog(ex, executionLog, message, taskId);
        return new FailureScriptTaskResult(taskId, executionId, executionLog.toString(), getAttachmentIdFromExecutionLog(executionLog), scriptTaskResults, getCurrentAuthentication());
    }

    /**
     * Same restart rules as onRestartPhasesException, but custom script results are attached only
     * when the preserve-on-failure setting is on.
     */
    private CustomScriptTaskResult onRestartPhasesExceptionCustomScript(RestartPhasesException ex, ThreadLocalWriterDecorator executionLog, BaseScriptTask task, CustomScriptTaskResults results) {
        List<String> runningAutomatedTaskIds = getRunningAutomatedTasks(ex);
        String executionId = task.getExecutionId();
        String taskId = task.getId();

        if (!runningAutomatedTaskIds.contains(taskId)) {
            return onCustomScriptException(
                    "You can not restart phases in another release when an automated task is running",
                    ex, executionId, executionLog, taskId, results);
        } else if (runningAutomatedTaskIds.size() > 1) {
            return onCustomScriptException(
                    "You can not restart phases when there are other automated task running",
                    ex, executionId, executionLog, taskId, results);
        }
        return new RestartCustomScriptTaskResult(
                taskId, executionId, "",
                Option.<String>empty(), ex,
                getCurrentAuthentication(),
                OptionConverters.toScala(getCustomScriptTaskResultsOnFailure(results)));
    }

    /**
     * Looks up the release named by the exception, not the task's own release, and lists the ids
     * of its active automated tasks.
     */
    private List<String> getRunningAutomatedTasks(RestartPhasesException ex) {
        Release release = releaseService.findById(ex.getReleaseId());
        return release.getActiveTasks().stream().filter(Task::isAutomated).map(Task::getId).collect(Collectors.toList());
    }

    private FailureCustomScriptTaskResult onCustomScriptException(String message, Exception ex, String executionId, ThreadLocalWriterDecorator executionLog, String taskId, CustomScriptTaskResults results) {
        ScriptServiceHelper.addExceptionToExecutionLog(ex, executionLog, message, taskId);
        return new FailureCustomScriptTaskResult(taskId, executionId, executionLog.toString(),
                getAttachmentIdFromExecutionLog(executionLog),
                getCurrentAuthentication(),
                OptionConverters.toScala(getCustomScriptTaskResultsOnFailure(results)));
    }

    /**
     * The returned function is handed to the variables holder. When invoked with a
     * VariablesUpdateHolder, it computes release, global and folder variable changes against the
     * task.
     */
    private Function<VariablesUpdateHolder, ScriptTaskResults> variablesSynchronizationCallback(Task task) {
        return v -> {
            logger.debug("Synchronizing variables from script execution of task '{}'", task.getTitle());
            return new ScriptTaskResults(
                    scriptVariables.detectReleaseVariablesChanges(task, v),
                    scriptVariables.detectGlobalVariablesChanges(task, v),
                    scriptVariables.detectFolderVariablesChanges(task, v));
        };
    }

    private Authentication getCurrentAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }

    /**
     * Only a Boolean true counts: the string "true" or the number 1 do not.
     */
    private boolean isTrue(Object result) {
        return result instanceof Boolean && (Boolean) result;
    }

    private boolean isDate(Object result) {
        return result instanceof Date;
    }

    /**
     * Ignores nulls and non-Date values and returns the latest Date, or null if none. Because
     * before is strict, equal dates keep the earlier argument; for example, (null, D, D) returns
     * the first D.
     */
    private Date pickLatestDate(Object... dates) {
        Date result = null;
        for (int i = 0; i < dates.length; i++) {
            if (dates[i] != null && (dates[i] instanceof Date) && (result == null || result.before((Date) dates[i]))) {
                result = (Date) dates[i];
            }
        }
        return result;
    }

    /**
     * Uses ofNullable, so a null results object stays empty even when preserving is enabled.
     */
    private Optional<CustomScriptTaskResults> getCustomScriptTaskResultsOnFailure(CustomScriptTaskResults results) {
        if (preserveCustomScriptTaskResultsOnFailure()) {
            return Optional.ofNullable(results);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Read from feature settings each time it is called, so a settings change affects the next
     * execution.
     */
    private Boolean preserveCustomScriptTaskResultsOnFailure() {
        CustomScriptTaskSettings customScriptTaskSettings = (CustomScriptTaskSettings) configurationService.getFeatureSettings(TYPE_CUSTOM_SCRIPT_TASK);
        return customScriptTaskSettings.preserveOutputVariables();
    }

    /**
     * Carries a script's final variable values (release, global, folder) alongside the Variable
     * objects they started from, so the synchronization callback can compare the two and detect
     * changes.
     */
    public static class VariablesUpdateHolder {
        private Map<String, Object> releaseVariables;
        private Map<String, Object> globalVariables;
        private Map<String, Object> folderVariables;
        private Map<String, Variable> initialReleaseVariables;
        private Map<String, Variable> initialGlobalVariables;
        private Map<String, Variable> initialFolderVariables;

        public VariablesUpdateHolder(Map<String, Object> releaseVariables, Map<String, Object> globalVariables, Map<String, Object> folderVariables, Map<String, Variable> initialReleaseVariables, Map<String, Variable> initialGlobalVariables, Map<String, Variable> initialFolderVariables) {
            this.releaseVariables = releaseVariables;
            this.globalVariables = globalVariables;
            this.folderVariables = folderVariables;
            this.initialReleaseVariables = initialReleaseVariables;
            this.initialGlobalVariables = initialGlobalVariables;
            this.initialFolderVariables = initialFolderVariables;
        }

        public Map<String, Object> getReleaseVariables() {
            return releaseVariables;
        }

        public Map<String, Object> getGlobalVariables() {
            return globalVariables;
        }

        public Map<String, Variable> getInitialReleaseVariables() {
            return initialReleaseVariables;
        }

        public Map<String, Variable> getInitialGlobalVariables() {
            return initialGlobalVariables;
        }

        public Map<String, Object> getFolderVariables() {
            return folderVariables;
        }

        public Map<String, Variable> getInitialFolderVariables() {
            return initialFolderVariables;
        }
    }

    /**
     * Records full script output for a task. Each write goes both to a deferred stream and to a
     * ring writer sized to the task's max comment size; toString returns the ring writer's text.
     * The deferred stream keeps output in memory up to the threshold and then moves it to a file
     * in a fresh work directory. On close, non-empty output is stored as a release attachment and
     * the previous work directory is restored.
     */
    public static class ScriptTaskOutputWriter extends Writer {
        /**
         * Set by the first close so that later closes do not save the attachment again.
         */
        boolean closed = false;
        private final AttachmentService attachmentService;
        private final DeferredFileOutputStream dfos;
        private final OutputStreamWriter writer;
        private final RingWriter ringWriter;
        private final Task task;
        private final WorkDir workDir;
        private String attachmentId;
        private final CommentService commentService;
        private final Logger logger;
        private WorkDir previousWorkdir;

        public ScriptTaskOutputWriter(AttachmentService attachmentService, Task task, CommentService commentService, Logger logger) {
            this.attachmentService = attachmentService;
            int maxCommentSize = task.getMaxCommentSize();
            this.task = task;
            this.ringWriter = new RingWriter(maxCommentSize);
            // The constructor swaps in a new work directory and remembers the previous one so that
            // close can put it back.
            previousWorkdir = WorkDirContext.get();
            WorkDirContext.initWorkdir();
            this.workDir = WorkDirContext.get();
            File workDirFile = new File(workDir.getPath());
            // The threshold is in bytes and set to the max comment size; beyond it, output moves
            // to a temp file named with the task name as prefix and .log as suffix.
            this.dfos = DeferredFileOutputStream.builder().setThreshold(maxCommentSize).setPrefix(task.getName()).setSuffix(".log").setDirectory(workDirFile).get();
            // Characters are encoded as UTF-8 before counting, so multi-byte characters reach the
            // byte threshold sooner than their character count suggests.
            this.writer = new OutputStreamWriter(dfos, StandardCharsets.UTF_8);
            this.commentService = commentService;
            this.logger = logger;
        }

        @Override
        public void write(final char[] cbuf, final int off, final int len) throws IOException {
            writer.write(cbuf, off, len);
            ringWriter.write(cbuf, off, len);
        }

        @Override
        public void flush() throws IOException {
            writer.flush();
        }

        /**
         * Closing the writer flushes into the deferred stream and closes it, so the byte count and
         * content are final before saving. The attachment is saved before the work directory is
         * deleted, because spilled output lives in that directory.
         */
        @Override
        public void close() throws IOException {
            writer.close();
            if (!closed) {
                saveArtifact();
            }
            workDir.delete();
            WorkDirContext.clear();
            if (null != previousWorkdir) {
                WorkDirContext.setWorkDir(previousWorkdir);
            }
            closed = true;
        }

        private void saveArtifact() {
            // Empty output creates no attachment, and attachmentId stays null.
            if (contentLength() > 0) {
                try {
                    InputStream content = getContent();
                    // The artifact name embeds the current local time to the second.
                    String artifactName = new SimpleDateFormat("'script_output_'yyyyMMddHHmmss'.log'").format(new Date());
                    attachmentId = attachmentService.insertArtifact(task.getRelease(), artifactName, content);
                } catch (FileNotFoundException e) {
                    String msg = String.format("Unable to fetch script log file of a task '%s'", task.getId());
                    logger.warn(msg, e);
                    commentService.appendComment(task, null, msg);
                } catch (Exception e) {
                    logger.error("Unable to save attachment of a task '{}'.", task.getId(), e);
                    commentService.appendComment(task, null, "Unable to save attachment. Please check `xl-release.log`");
                }
            }
        }

        private long contentLength() {
            return dfos.getByteCount();
        }

        private InputStream getContent() throws FileNotFoundException {
            InputStream content;
            // Reads from the memory buffer if the threshold was never crossed, otherwise from the
            // spill file.
            if (dfos.isInMemory()) {
                content = new ByteArrayInputStream(dfos.getData());
            } else {
                content = new FileInputStream(dfos.getFile());
            }
            return content;
        }

        /**
         * Returns only what the ring writer holds, not the full output that goes to the
         * attachment.
         */
        @Override
        public String toString() {
            return ringWriter.toString();
        }

        public String getAttachmentId() {
            return this.attachmentId;
        }
    }

    /**
     * Variable changes a script made, split into release, global and folder scopes, as produced by
     * the synchronization callback.
     */
    public static class ScriptTaskResults implements BaseScriptTaskResults {
        private Changes.VariablesChanges releaseVariablesChanges;
        private Changes.VariablesChanges globalVariablesChanges;
        private Changes.VariablesChanges folderVariablesChanges;

        public ScriptTaskResults(Changes.VariablesChanges releaseVariablesChanges, Changes.VariablesChanges globalVariablesChanges, Changes.VariablesChanges folderVariablesChanges) {
            this.releaseVariablesChanges = releaseVariablesChanges;
            this.globalVariablesChanges = globalVariablesChanges;
            this.folderVariablesChanges = folderVariablesChanges;
        }

        public Changes.VariablesChanges getReleaseVariablesChanges() {
            return releaseVariablesChanges;
        }

        public Changes.VariablesChanges getGlobalVariablesChanges() {
            return globalVariablesChanges;
        }

        public Changes.VariablesChanges getFolderVariablesChanges() {
            return folderVariablesChanges;
        }
    }

    /**
     * Output of a custom script run. The given output map is copied into this object's own
     * HashMap, and a null map yields an empty one.
     */
    public static class CustomScriptTaskResults implements BaseScriptTaskResults {

        private HashMap<String, Object> outputVariables = new HashMap<>();
        private String scriptExecutionId;
        private String statusLine;
        private String nextScriptPath;
        private Integer interval;

        public CustomScriptTaskResults(final Map<String, Object> outputVariables, final String scriptExecutionId,
                                       final String statusLine, final String nextScriptPath, final Integer interval) {
            if (null != outputVariables) {
                this.outputVariables.putAll(outputVariables);
            }
            this.scriptExecutionId = scriptExecutionId;
            this.statusLine = statusLine;
            this.nextScriptPath = nextScriptPath;
            this.interval = interval;
        }

        public Map<String, Object> getOutputVariables() {
            return outputVariables;
        }

        public String getScriptExecutionId() {
            return scriptExecutionId;
        }

        public String getStatusLine() {
            return statusLine;
        }

        public String getNextScriptPath() {
            return nextScriptPath;
        }

        public Integer getInterval() {
            return interval;
        }
    }

    /**
     * Common serializable type for both result kinds, so they can be carried inside result
     * objects.
     */
    public interface BaseScriptTaskResults extends Serializable {
    }

    /**
     * MDC keys set in registerWriterForTask and removed in removeWriter.
     */
    public static final String MDC_KEY_TASK = "task";
    public static final String MDC_KEY_TASK_NAME = "taskName";
    public static final String MATCHED_EVENT_MSG = "Task completed by matching event";
    /**
     * Feature settings id read by preserveCustomScriptTaskResultsOnFailure.
     */
    public static final String TYPE_CUSTOM_SCRIPT_TASK = "xlrelease.CustomScriptTaskSettings";
}
