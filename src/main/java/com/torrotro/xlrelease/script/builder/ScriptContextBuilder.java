/*
 * Assembles an XlrScriptContext for each kind of script. Each builder first calls newContext,
 * which sets the writer and binds the shared script APIs, and then binds its own objects,
 * variables and properties; a later bind of the same name replaces an earlier one. Task, custom,
 * precondition and failure handler contexts also schedule an interrupt of the calling thread,
 * which the context's close cancels. Plugin scripts are read from the class path as UTF-8.
 */
package com.torrotro.xlrelease.script.builder;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlplatform.spring.JythonBindingsHolder;
import com.torrotro.xlrelease.configuration.TaskTimeoutSettings;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.variables.ScriptValueProviderConfiguration;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.script.EncryptionHelper;
import com.torrotro.xlrelease.script.XlrScriptContext;
import com.torrotro.xlrelease.script.XlrScriptVariables;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptContext;

/**
 * Builds the context of each kind of script. Every script sees the script APIs of
 * JythonBindingsHolder (releaseApi, taskApi, ..., securityApi) by name; task scripts also see
 * {@code task} and {@code release}, and the variable maps {@code releaseVariables},
 * {@code folderVariables} and {@code globalVariables}. Scripts of plugin types are read from the
 * class path: the item's {@code scriptLocation}, else {@code <prefix>/<Name>.py} of its type.
 */
public final class ScriptContextBuilder {
    /**
     * Property looked up on a configuration item to override its default script path.
     */
    private static final String SCRIPT_LOCATION = "scriptLocation";

    private ScriptContextBuilder() {
    }

    public static XlrScriptContext scriptTaskContext(ThreadLocalWriterDecorator log, ResolvableScriptTask task, XlrScriptVariables variables,
                                                     boolean decryptPasswords, ScheduledExecutorService timeoutExecutor, TaskTimeoutSettings timeouts) {
        // The source is the task's own "script" property, and the task id becomes the script name
        // that Jython reports as the file name.
        XlrScriptContext context = taskContext(log, task, task.getProperty("script"), task.getId(), variables, decryptPasswords);
        // The time-out is scheduled against the current thread, so this must run on the thread
        // that will execute the script.
        return withTimeout(context, timeoutExecutor, timeouts);
    }

    /** The task itself is bound, so the script may set its status line, next script path and interval. */
    public static XlrScriptContext customScriptContext(ThreadLocalWriterDecorator log, ExecutionOutputWriter executionOutputWriter, CustomScriptTask task,
                                                       Boolean preserveOutputs, ScheduledExecutorService timeoutExecutor, TaskTimeoutSettings timeouts) {
        PythonScript pythonScript = task.getPythonScript();
        // When the task has a next script to run, that path replaces the python script's own
        // location, both for reading the source and as the script name.
        String location = task.hasNextScriptToExecute() ? task.getNextScriptPath() : scriptLocation(pythonScript);
        XlrScriptContext context = newContext(task.getExecutionId(), readScript(location), location, log);
        bind(context, "task", task);
        bind(context, "release", task.getRelease());
        bind(context, "executionOutputWriter", executionOutputWriter);
        // Input properties are bound first and transitional ones after, both on top of task,
        // release and executionOutputWriter; a property with one of those names replaces the
        // earlier binding.
        bindProperties(context, pythonScript, pythonScript.getInputProperties());
        bindProperties(context, pythonScript, pythonScript.getTransitionalProperties());
        return withTimeout(context, timeoutExecutor, timeouts);
    }

    public static XlrScriptContext preconditionScriptContext(ThreadLocalWriterDecorator log, Task task, XlrScriptVariables variables,
                                                             boolean decryptPasswords, ScheduledExecutorService timeoutExecutor, TaskTimeoutSettings timeouts) {
        // The "/precondition" suffix keeps this script's name apart from the task's main script in
        // Python errors.
        XlrScriptContext context = taskContext(log, task, task.getPrecondition(), task.getId() + "/precondition", variables, decryptPasswords);
        return withTimeout(context, timeoutExecutor, timeouts);
    }

    public static XlrScriptContext failureHandlerScriptContext(ThreadLocalWriterDecorator log, Task task, XlrScriptVariables variables,
                                                               boolean decryptPasswords, ScheduledExecutorService timeoutExecutor, TaskTimeoutSettings timeouts) {
        // The "/failureHandler" suffix gives the handler its own script name in errors.
        XlrScriptContext context = taskContext(log, task, task.getFailureHandler(), task.getId() + "/failureHandler", variables, decryptPasswords);
        return withTimeout(context, timeoutExecutor, timeouts);
    }

    public static XlrScriptContext facetCheckScriptContext(ThreadLocalWriterDecorator log, Task task, Facet facet, XlrScriptVariables variables,
                                                           boolean decryptPasswords) {
        String location = scriptLocation(facet);
        // The facet's script is read from the class path and the task is still bound as task, with
        // the facet added; unlike the other task scripts, no time-out is scheduled.
        XlrScriptContext context = taskContext(log, task, readScript(location), location, variables, decryptPasswords);
        bind(context, "facet", facet);
        return context;
    }

    /** The provider's properties are bound by name; the script gives its values in {@code result}. */
    public static XlrScriptContext valueProviderScriptContext(Release release, ScriptValueProviderConfiguration configuration,
                                                              XlrScriptVariables variables, String contextFolderId) {
        String location = scriptLocation(configuration);
        // With no execution id and no writer, the caller must set the writer before the script
        // runs.
        XlrScriptContext context = newContext(null, readScript(location), location, null);
        bind(context, "release", release);
        bind(context, "folderId", contextFolderId);
        bindProperties(context, configuration, configuration.getType().getDescriptor().getPropertyDescriptors());
        // Variables are bound without decrypting, so password values stay as stored.
        bindVariables(context, variables, false);
        return context;
    }

    /** A connection test: the configuration is bound as {@code configuration} and its properties by name. */
    public static XlrScriptContext connectionTestScriptContext(Configuration configuration) {
        String location = scriptLocation(configuration);
        // Output goes to a new StringWriter, so the test's printed text can be read back from the
        // context's writer.
        XlrScriptContext context = newContext(null, readScript(location), location, new StringWriter());
        bind(context, "configuration", configuration);
        bindProperties(context, configuration, configuration.getType().getDescriptor().getPropertyDescriptors());
        return context;
    }

    private static XlrScriptContext taskContext(Writer log, Task task, String script, String name, XlrScriptVariables variables, boolean decryptPasswords) {
        XlrScriptContext context = newContext(task.getExecutionId(), script, name, log);
        bind(context, "task", task);
        bind(context, "release", task.getRelease());
        bindVariables(context, variables, decryptPasswords);
        return context;
    }

    /** Without a log, the caller sets the writer. */
    private static XlrScriptContext newContext(String executionId, String script, String name, Writer log) {
        XlrScriptContext context = new XlrScriptContext(executionId, script, name);
        if (log != null) {
            context.setWriter(log);
            context.setErrorWriter(log);
        }
        // Every script API is bound before any kind-specific name, so a later bind with the same
        // name overrides the API.
        JythonBindingsHolder.getBindings().forEach((key, value) -> bind(context, key, value));
        return context;
    }

    /** Each map is bound under its name and, for reading back the changes, under "_" + its name. */
    private static void bindVariables(XlrScriptContext context, XlrScriptVariables variables, boolean decryptPasswords) {
        bindMap(context, "releaseVariables", variables.getReleaseVariables(), decryptPasswords);
        bindMap(context, "folderVariables", variables.getFolderVariables(), decryptPasswords);
        bindMap(context, "globalVariables", variables.getGlobalVariables(), decryptPasswords);
    }

    private static void bindMap(XlrScriptContext context, String name, Map<String, Object> values, boolean decryptPasswords) {
        Map<String, Object> bound = values;
        if (decryptPasswords) {
            // Decryption works on a copy, so the caller's map keeps its stored values.
            Map<String, Object> decrypted = new HashMap<>(values);
            // Only String values are passed to ensureDecrypted; all other values are kept as they
            // are.
            decrypted.replaceAll((key, value) -> value instanceof String text ? PasswordEncrypter.getInstance().ensureDecrypted(text) : value);
            // Read-only is detected by comparing the input's class with the class that
            // Collections.unmodifiableMap returns. Only a map wrapped that way is wrapped again;
            // any other map type is bound as an editable HashMap.
            boolean readOnly = values.getClass() == Collections.unmodifiableMap(decrypted).getClass();
            bound = readOnly ? Collections.unmodifiableMap(decrypted) : decrypted;
        }
        bind(context, name, bound);
        // Both names are bound to the same map instance, which without decryption is the caller's
        // own map.
        bind(context, "_" + name, bound);
    }

    /** Password values are given in clear; configuration items are given as decrypted copies. */
    private static void bindProperties(XlrScriptContext context, ConfigurationItem item, Collection<PropertyDescriptor> properties) {
        for (PropertyDescriptor property : properties) {
            Object value = property.get(item);
            if (property.isPassword() && value instanceof String text) {
                value = PasswordEncrypter.getInstance().ensureDecrypted(text);
            } else if (value instanceof ConfigurationItem ci) {
                // The referenced item is cloned first, so decrypt works on the copy and not on the
                // item the property points at.
                ConfigurationItem copy = CiCloneHelper.cloneCi(ci);
                EncryptionHelper.decrypt(copy);
                value = copy;
            }
            bind(context, property.getName(), value);
        }
    }

    private static void bind(XlrScriptContext context, String name, Object value) {
        context.setAttribute(name, value, ScriptContext.ENGINE_SCOPE);
    }

    /** With a script time-out set, the thread running the script is interrupted when it passes. */
    private static XlrScriptContext withTimeout(XlrScriptContext context, ScheduledExecutorService timeoutExecutor, TaskTimeoutSettings timeouts) {
        // A null settings object, or a time-out of zero or less, means no time-out is scheduled.
        if (timeouts != null && timeouts.getScriptTimeoutSeconds() > 0) {
            Thread thread = Thread.currentThread();
            // The interrupt only stops code that reacts to interruption; closing the context
            // cancels it with cancel(false) if it has not fired yet.
            context.setTimeout(timeoutExecutor.schedule(thread::interrupt, timeouts.getScriptTimeoutSeconds(), TimeUnit.SECONDS));
        }
        return context;
    }

    private static String scriptLocation(ConfigurationItem item) {
        if (item.hasProperty(SCRIPT_LOCATION)) {
            Object location = item.getProperty(SCRIPT_LOCATION);
            // A missing, non-String or blank scriptLocation falls back to the type path. For
            // example, prefix "myplugin" and name "Check" give "myplugin/Check.py".
            if (location instanceof String text && !text.isBlank()) {
                return text;
            }
        }
        return item.getType().getPrefix() + "/" + item.getType().getName() + ".py";
    }

    private static String readScript(String location) {
        // The path is resolved by this class's class loader, so it is relative to the class path
        // root and has no leading slash.
        try (InputStream in = ScriptContextBuilder.class.getClassLoader().getResourceAsStream(location)) {
            if (in == null) {
                // A missing resource fails here with the path in the message instead of yielding a
                // null script.
                throw new IllegalStateException("Script " + location + " not found");
            }
            // Sources are always decoded as UTF-8, whatever the platform default.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Read failures are rethrown unchecked, so the builder methods declare no IOException.
            throw new UncheckedIOException(e);
        }
    }
}
