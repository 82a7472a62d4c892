/*
 * Static helpers for running script tasks: they read the release, global and folder variable maps
 * that are stored as attributes on a ScriptContext, and they turn a task's output property values
 * into typed, scrubbed values. They also write a failed run's exception into the execution log
 * writer and then close it. Property values pass through extractPropertyValues and then
 * convertOutputPropertyValue, which routes each value through a Variable of the descriptor's kind.
 * The log writer is closed by getAttachmentIdFromExecutionLog and by addExceptionToExecutionLog,
 * both through closeWriter.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plumbing.ExecutionOutputWriter;
import com.torrotro.platform.script.jython.ThreadLocalWriterDecorator;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.utils.SensitiveValueScrubber;
import com.torrotro.xlrelease.variable.VariableFactory;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.script.ScriptContext;
import javax.script.ScriptException;

import org.python.core.PyException;
import org.python.core.PyType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.jdk.javaapi.OptionConverters;

public class ScriptServiceHelper {

    private static final Logger logger = LoggerFactory.getLogger(ScriptServiceHelper.class);

    /**
     * An absent "_releaseVariables" attribute yields Collections.emptyMap(), which is immutable,
     * so callers cannot add entries to that result; an attribute that is not a Map fails the cast
     * with ClassCastException.
     */
    public static Map<String, Object> extractReleaseVariables(ScriptContext ctx) {
        Object attribute = ctx.getAttribute("_releaseVariables");
        if (attribute != null) {
            return (Map<String, Object>) attribute;
        }
        return Collections.emptyMap();
    }

    /**
     * Same contract as extractReleaseVariables, keyed on "_globalVariables".
     */
    public static Map<String, Object> extractGlobalVariables(ScriptContext ctx) {
        Object attribute = ctx.getAttribute("_globalVariables");
        if (attribute != null) {
            return (Map<String, Object>) attribute;
        }
        return Collections.emptyMap();
    }

    /**
     * Same contract as extractReleaseVariables, keyed on "_folderVariables".
     */
    public static Map<String, Object> extractFolderVariables(ScriptContext ctx) {
        Object attribute = ctx.getAttribute("_folderVariables");
        if (attribute != null) {
            return (Map<String, Object>) attribute;
        }
        return Collections.emptyMap();
    }

    /**
     * Only the properties that the task's script marks as transitional or output are read, each
     * one by its own name from the context.
     */
    public static Map<String, Object> extractTransitionalAndOutputPropertyValues(CustomScriptTask task, ScriptContext scriptContext, SensitiveValueScrubber scrubber) {
        Collection<PropertyDescriptor> transitionalAndOutputProperties = task.getPythonScript().getTransitionalAndOutputProperties();
        return extractPropertyValues(task.getId(), transitionalAndOutputProperties, scriptContext, scrubber);
    }

    /**
     * A property whose context attribute is null is left out of the result rather than mapped to
     * null. For example, if a script set "a" but not "b", the map holds only "a", so a missing key
     * means no value came back.
     */
    private static Map<String, Object> extractPropertyValues(String taskId, Collection<PropertyDescriptor> propertyDescriptors, ScriptContext scriptContext, SensitiveValueScrubber scrubber) {
        Map<String, Object> result = new HashMap<>();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            String propertyName = propertyDescriptor.getName();
            Object found = scriptContext.getAttribute(propertyName);
            if (found == null) {
                logger.debug("Task {} did not return value for property {}", taskId, propertyDescriptor.getName());
            } else {
                Object propertyValue = convertOutputPropertyValue(propertyDescriptor, found, scrubber);
                result.put(propertyName, propertyValue);
            }
        }

        return result;
    }

    /**
     * Same loop as the ScriptContext overload, but it reads from a plain map, so a key mapped to
     * null is skipped just like an absent key.
     */
    public static Map<String, Object> extractPropertyValues(String taskId, Collection<PropertyDescriptor> propertyDescriptors, Map<String, Object> outputAttributes, SensitiveValueScrubber scrubber) {
        Map<String, Object> result = new HashMap<>();
        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            String propertyName = propertyDescriptor.getName();
            Object found = outputAttributes.get(propertyName);
            if (found == null) {
                logger.debug("Task {} did not return value for property {}", taskId, propertyDescriptor.getName());
            } else {
                Object propertyValue = convertOutputPropertyValue(propertyDescriptor, found, scrubber);
                result.put(propertyName, propertyValue);
            }
        }

        return result;
    }

    /**
     * The variable kind comes from the descriptor, and StringVariable is the fallback when the
     * factory yields none. Setting the value performs the type conversion. Text results are
     * scrubbed of sensitive values unless the property is a password. Callers only pass non-null
     * values, so propertyValue.getClass() in the error message is reached with a value.
     */
    private static Object convertOutputPropertyValue(final PropertyDescriptor propertyDescriptor, Object propertyValue, SensitiveValueScrubber scrubber) {
        Variable variable = Optional.ofNullable(
                (Variable) VariableFactory.createVariableByPropertyDescriptor(propertyDescriptor).orNull(null)).orElse(new StringVariable());

        try {
            variable.setUntypedValue(propertyValue);

            Object value = variable.getValue();
            if (value instanceof CharSequence && !propertyDescriptor.isPassword()) {
                value = scrubber.scrubValues(value.toString());
            }

            return value;
        } catch (IllegalArgumentException e) {
            // The rethrown exception carries only this formatted message naming the value, its
            // simple type, the property kind and the name.
            throw new IllegalArgumentException(String.format("Cannot store value '%s' of type %s into %s property '%s'", propertyValue, propertyValue.getClass().getSimpleName(), propertyDescriptor.getKind(), propertyDescriptor.getName()));
        }
    }

    /**
     * The writer is closed before it is unwrapped. The log must be a ThreadLocalWriterDecorator
     * that wraps an ExecutionOutputWriter, which in turn wraps a ScriptTaskOutputWriter, or a cast
     * fails. The result is None when the decorator holds no writer or the attachment id is null.
     */
    public static Option<String> getAttachmentIdFromExecutionLog(Writer executionLog) {
        closeWriter(executionLog);

        ThreadLocalWriterDecorator writerDecorator = (ThreadLocalWriterDecorator) executionLog;
        return OptionConverters.toScala(Optional.ofNullable((ExecutionOutputWriter) writerDecorator.getWriter())
                .map(executionOutputWriter -> (DefaultScriptService.ScriptTaskOutputWriter) executionOutputWriter.getWriter())
                .map(DefaultScriptService.ScriptTaskOutputWriter::getAttachmentId));
    }

    /**
     * A ScriptException caused by a Python KeyboardInterrupt is not logged as a warning, but it is
     * still written to the log. The exception is passed last, so SLF4J prints its stack trace
     * after filling the taskId placeholder.
     */
    public static void addExceptionToExecutionLog(Exception exception, Writer executionLog, String logMessage, String taskId) {
        if (!(exception instanceof ScriptException && isKeyboardInterrupt((ScriptException) exception))) {
            logger.warn(logMessage, taskId, exception);
        }
        String defaultMessage = Objects.toString(sanitizeServerPath(exception.toString()), "");

        // Write, flush or close failures are logged and never propagated to the caller.
        try {
            executionLog.append("Exception during execution:\n");
            executionLog.append(defaultMessage);
            executionLog.flush();
            closeWriter(executionLog);
        } catch (Exception e) {
            logger.warn("Unable to update Digital.ai Release task: '{}'", taskId, e);
        }
    }

    /**
     * Every occurrence of the working-directory path is replaced. For example, with user.dir
     * "/opt/app", "/opt/app/conf/x.py" becomes "{ServerWorkingDirectory}/conf/x.py". A null
     * message returns null.
     */
    protected static String sanitizeServerPath(String message) {
        return message == null ? null : message.replace(System.getProperty("user.dir"), "{ServerWorkingDirectory}");
    }

    /**
     * Returns true only when the cause is a PyException whose type name is "SystemExit" and whose
     * text contains "SystemExit: 0", as produced by sys.exit(0); any other cause gives false.
     */
    public static boolean isSystemExit0(ScriptException exception) {
        if (!(exception.getCause() instanceof PyException)) {
            return false;
        }
        PyException pyException = (PyException) exception.getCause();
        String exceptionText = pyException.toString();
        PyType exceptionType = (PyType) pyException.type;
        String typeName = exceptionType.getName();

        return typeName.equals("SystemExit") && exceptionText.contains("SystemExit: 0");
    }

    /**
     * Matches on the Python type name alone, so any KeyboardInterrupt cause counts, whatever its
     * message.
     */
    public static boolean isKeyboardInterrupt(ScriptException exception) {
        if (!(exception.getCause() instanceof PyException)) {
            return false;
        }
        PyException pyException = (PyException) exception.getCause();
        PyType exceptionType = (PyType) pyException.type;
        String typeName = exceptionType.getName();

        return typeName.equals("KeyboardInterrupt");
    }

    /**
     * An IOException from close is logged and swallowed, so callers continue even if closing
     * fails.
     */
    public static void closeWriter(Writer executionLog) {
        try {
            executionLog.close();
        } catch (IOException e) {
            logger.warn("Error closing script output logger", e);
        }
    }
}
