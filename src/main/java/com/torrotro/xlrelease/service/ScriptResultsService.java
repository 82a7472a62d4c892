/*
 * Writes the results of a script run back onto its task and release, and returns a Changes object
 * listing what to save, which operations to publish and which actions to run next.
 * resolveScriptTaskResults chooses the path by result type. Custom script task results set the
 * status line, interval and next script path, the transitional and output properties, and the
 * release variables. Plain script task results pass release, folder and global variable changes to
 * ScriptVariables. String output values longer than the script's limit are cut, and the cut can be
 * made to fail the task. Variable mappings for output properties are removed once no further
 * script is queued.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.ReleaseVariablesUpdateOperation;
import com.torrotro.xlrelease.events.TaskStatusLineOperation;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.script.ScriptVariables;
import com.torrotro.xlrelease.utils.PythonScriptCiHelper;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ScriptResultsService {

    /**
     * Placed in front of every truncated output value.
     */
    public static final String OUTPUT_TOO_LONG_MESSAGE = "This value was too long and has been cut off at the end. ";
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private final ScriptVariables scriptVariables;
    private final CiIdService ciIdService;

    @Autowired
    public ScriptResultsService(ScriptVariables scriptVariables, CiIdService ciIdService) {
        this.scriptVariables = scriptVariables;
        this.ciIdService = ciIdService;
    }

    /**
     * Uses the default of clearing variable mappings once the custom script has no next script.
     */
    public Changes resolveScriptTaskResults(Task task, DefaultScriptService.BaseScriptTaskResults baseScriptTaskResults) {
        return resolveScriptTaskResults(task, baseScriptTaskResults, true);
    }

    public Changes resolveScriptTaskResults(Task task, DefaultScriptService.BaseScriptTaskResults baseScriptTaskResults, boolean clearVariableMappings) {
        // Both the task and the result must be the custom kinds to take this branch. A
        // CustomScriptTask with plain ScriptTaskResults falls to the next branch, and any other
        // combination throws.
        if (task instanceof CustomScriptTask customScriptTask && baseScriptTaskResults instanceof DefaultScriptService.CustomScriptTaskResults customScriptTaskResults) {
            Changes changes = customScriptTask(customScriptTask, customScriptTaskResults);
            // The mappings are cleared only after customScriptTask has used them to pick the
            // target variable names.
            if (clearVariableMappings && !customScriptTask.hasNextScriptToExecute()) {
                // This condition ensures that variable mappings are only cleared when no further script execution is planned for this task.
                clearVariableMappings(customScriptTask);
            }
            return changes;
        } else if (baseScriptTaskResults instanceof DefaultScriptService.ScriptTaskResults) {
            return scriptTask(task, (DefaultScriptService.ScriptTaskResults) baseScriptTaskResults);
        } else {
            throw new IllegalArgumentException("oh snap! :(");
        }
    }

    /**
     * For each output property, removes the mapping key "pythonScript." plus the property name;
     * for example, output "result" removes "pythonScript.result".
     */
    private void clearVariableMappings(CustomScriptTask task) {
        logger.debug("Clearing variable mappings for output properties from task: {}", task);
        task.getPythonScript().getOutputProperties().forEach(property -> {
            String propertyName = property.getName();
            String fqPropertyName = "pythonScript." + propertyName;
            task.getVariableMapping().remove(fqPropertyName);
        });
    }

    /**
     * Release, folder and global variable changes are all passed to ScriptVariables. The returned
     * Changes holds only the global operations followed by the folder operations; the release
     * variable operations are not added.
     */
    private Changes scriptTask(Task task, DefaultScriptService.ScriptTaskResults scriptTaskResults) {
        Changes.VariablesChanges releaseVariablesChanges = scriptTaskResults.getReleaseVariablesChanges();
        Changes.VariablesChanges folderVariablesChanges = scriptTaskResults.getFolderVariablesChanges();
        Changes.VariablesChanges globalVariablesChanges = scriptTaskResults.getGlobalVariablesChanges();

        scriptVariables.processReleaseVariablesChanges(task.getRelease(), releaseVariablesChanges);
        scriptVariables.processFolderVariablesChanges(folderVariablesChanges);
        scriptVariables.processGlobalVariablesChanges(globalVariablesChanges);

        List<XLReleaseOperation> allOperationsExceptReleaseVariables = new ArrayList<>();
        allOperationsExceptReleaseVariables.addAll(globalVariablesChanges.getOperations());
        allOperationsExceptReleaseVariables.addAll(folderVariablesChanges.getOperations());

        Changes changes = new Changes();
        changes.addOperations(allOperationsExceptReleaseVariables);
        return changes;
    }

    private Changes customScriptTask(CustomScriptTask task, DefaultScriptService.CustomScriptTaskResults results) {
        // These three are set before the execution check, so they are applied even when the rest
        // of the results are discarded.
        task.setNextScriptPath(results.getNextScriptPath());
        task.setStatusLine(results.getStatusLine());
        task.setInterval(results.getInterval());

        // If isStillExecutingScript returns false for this execution id, an empty Changes is
        // returned. No properties, variables, status line operation or next-script action are
        // recorded.
        if (!task.isStillExecutingScript(results.getScriptExecutionId())) {
            logger.debug("Will not save script results of task: '{}' : it has been aborted.", task.getId());
            return new Changes();
        }

        // Transitional properties are set before output properties, and only the output step
        // produces Changes.
        Changes changes = processCustomScriptTaskResults(task, results.getOutputVariables());

        // register the task as updated
        changes.update(task);

        // A status line operation is added only when the line has non-whitespace text.
        if (StringUtils.hasText(task.getStatusLine())) {
            changes.addOperation(new TaskStatusLineOperation(task, task.getStatusLine()));
        }

        // A next script path queues a post action that runs the next script for this task.
        if (task.getNextScriptPath() != null) {
            changes.addPostAction(new ExecuteNextCustomScriptPath(task));
        }
        return changes;
    }

    private Changes processCustomScriptTaskResults(CustomScriptTask task, Map<String, Object> outputAttributes) {
        setTransitionalProperties(task, outputAttributes);

        return setOutputPropertiesAndVariables(task, outputAttributes);
    }

    /**
     * A missing key and a key mapped to null are treated the same way: the property keeps its
     * current value.
     */
    private void setTransitionalProperties(CustomScriptTask task, Map<String, Object> outputAttributes) {
        // Set the transitional properties returned by the script
        task.getPythonScript().getTransitionalProperties().forEach(propertyDescriptor -> {
            String propertyName = propertyDescriptor.getName();
            Object value = outputAttributes.get(propertyName);

            // Properties for which the script returned no value are left unchanged
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", task.getId(), propertyDescriptor.getName());
            } else {
                task.getPythonScript().setProperty(propertyName, value);
            }
        });
    }

    /**
     * Output properties are applied in several steps. First a target variable name is found for
     * each one. Then its value is taken from the script output, or from the previous value when
     * kept on retry. String values are truncated, and the result is written to the property and
     * collected for the release's plain or password variables, which are all set at the end.
     */
    private Changes setOutputPropertiesAndVariables(CustomScriptTask task, Map<String, Object> outputAttributes) {
        Changes changes = new Changes();
        Release release = task.getRelease();

        Collection<PropertyDescriptor> outputProperties = task.getPythonScript().getOutputProperties();
        Map<String, Object> newVariableValues = new HashMap<>();
        Map<String, Object> newPasswordVariableValues = new HashMap<>();

        String taskId = task.getId();

        for (PropertyDescriptor propertyDescriptor : outputProperties) {
            String propertyName = propertyDescriptor.getName();
            String fqPropertyName = "pythonScript." + propertyName;
            String variableName = null;
            Object propertyValue = task.getPythonScript().getProperty(propertyName);

            // A property whose current value is only a variable reference names its own target
            // variable.
            if (propertyValue instanceof String && VariableHelper.containsOnlyVariable((String) propertyValue)) {
                variableName = (String) propertyValue;
            }

            // An entry in the task's variable mapping overrides the inline reference.
            if (task.getVariableMapping().containsKey(fqPropertyName)) {
                variableName = task.getVariableMapping().get(fqPropertyName);
            }

            Object value = outputAttributes.get(propertyName);

            // When previous outputs are kept on retry and the property already has a non-empty
            // value, that value replaces the script output. String values have the variable syntax
            // removed first.
            if (task.isKeepPreviousOutputPropertiesOnRetry() && !PythonScriptCiHelper.isEmpty(task.getPythonScript().getProperty(propertyName))) {
                value = task.getPythonScript().getProperty(propertyName);
                if (propertyDescriptor.getKind() == PropertyKind.STRING) {
                    value = VariableHelper.withoutVariableSyntax((String) value);
                }
            }

            // A null value changes neither the property nor any variable.
            if (value == null) {
                logger.debug("Python script task {} did not return a value for property {}", taskId, propertyDescriptor.getName());
            } else {
                if (propertyDescriptor.getKind() == PropertyKind.STRING) {
                    // Only STRING-kind properties are truncated, and their value is first turned
                    // into text with toString.
                    value = truncateValue(task, propertyDescriptor.getLabel(), value.toString(), changes);
                }
                task.getPythonScript().setProperty(propertyName, value);

                // Without a target variable name, the value is stored only on the property.
                if (Strings.isNullOrEmpty(variableName)) {
                    logger.debug("Missing output variable on Python script task {} for property {}", taskId, propertyDescriptor.getName());
                } else if (propertyDescriptor.isPassword()) {
                    newPasswordVariableValues.put(variableName, value);
                } else {
                    newVariableValues.put(variableName, value);
                }
            }
        }
        // The snapshot is taken before the new values are set, so the update operation gets both
        // the old and the new variable lists.
        List<Variable> oldVariables = CiCloneHelper.cloneCis(release.getVariables());
        release.setVariableValues(newVariableValues);
        release.setPasswordVariableValues(newPasswordVariableValues);

        // Fixes up the variable ids under the release id after the values are set.
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        changes.addOperation(new ReleaseVariablesUpdateOperation(oldVariables, release.getVariables(), true));

        return changes;
    }

    private String truncateValue(final CustomScriptTask task, final String propertyLabel,
                                 final String value, final Changes changes) {
        // For example, with a limit of 10 and a 25-character value, the result is the prefix
        // followed by the first 10 characters. The stored text is longer than the limit because of
        // the prefix.
        final int maxOutputPropertySize = task.getPythonScript().getMaxOutputPropertySize();
        final int actualSize = value.length();
        String result = value;
        if (actualSize > maxOutputPropertySize) {
            result = OUTPUT_TOO_LONG_MESSAGE.concat(result.substring(0, maxOutputPropertySize));
            logger.warn("The content of the output property '{}' from task '{}' has been truncated to {} characters", propertyLabel, task.getName(), maxOutputPropertySize);
            // A warning comment is added to the Changes for the task, alongside the log line.
            changes.addComment(task, String.format("*Warning*: the value for property '%s' has been truncated because it was too large", propertyLabel));

            // If the script has failOnOutputPropertyTruncation set to true, an
            // IllegalArgumentException is thrown naming the config key
            // taskType.maxOutputPropertySize. The Changes built so far are not returned, but
            // properties already set earlier in the loop stay on the task.
            if (task.getPythonScript().hasProperty("failOnOutputPropertyTruncation") && (boolean) task.getPythonScript().getProperty("failOnOutputPropertyTruncation")) {
                final String maxOutputPropertySizeConfigKey = task.getTaskType() + ".maxOutputPropertySize";
                throw new IllegalArgumentException(
                    String.format(
                        "The content of the output property '%s' is %d characters, which exceeds the maximum allowed size of %d characters. "
                            + "Please update the '%s' configuration property if a larger limit is required.",
                        propertyLabel,
                        actualSize,
                        maxOutputPropertySize,
                        maxOutputPropertySizeConfigKey
                    )
                );
            }
        }
        // A value within the limit is returned unchanged.
        return result;
    }

}
