/*
 * Merges an edited custom-script task into the stored one after the parent updater has handled the
 * common task fields. Depending on the update directives, it copies the Python script's input and
 * output property values from the updated task onto the original's script, changing the original
 * in place. Input properties are handled by kind: nested values are copied as they are, CI
 * references are type-checked, password strings go through PasswordVerificationUtils, and the rest
 * are copied directly. Whenever either merge runs, the variable mapping and last-modified details
 * are refreshed afterwards, and the parent's Changes object, extended with what was updated here,
 * is returned.
 */
package com.torrotro.xlrelease.domain.tasks.customscript;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class CustomScriptTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return CustomScriptTask.class;
    }

    @Override
    public Changes update(final Task original, final Task updated, final Set<TaskUpdateDirective> updateDirectives) {
        // The parent update runs first and creates the Changes object; this method only adds
        // entries to it.
        Changes changes = super.update(original, updated, updateDirectives);
        boolean taskUpdated = false;
        // The all-properties branch wins; UPDATE_TASK_CONFIGURATION is only checked when it does
        // not apply, so the script merge never runs twice in one call.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            // Both casts assume CustomScriptTask, the class this updater declares; any other task
            // type would throw ClassCastException here.
            CustomScriptTask updatedCustomScriptTask = (CustomScriptTask) updated;
            PythonScript updatedPythonScript = updatedCustomScriptTask.getPythonScript();

            CustomScriptTask originalCustomScriptTask = (CustomScriptTask) original;
            PythonScript originalPythonScript = originalCustomScriptTask.getPythonScript();
            updateCustomScriptTaskConfiguration(originalPythonScript, updatedPythonScript);
            originalCustomScriptTask.setKeepPreviousOutputPropertiesOnRetry(updatedCustomScriptTask.isKeepPreviousOutputPropertiesOnRetry());
            // This branch records the changed script, whereas the configuration-only branch
            // records the task itself before merging.
            changes.update(originalPythonScript);

            taskUpdated = true;
        } else if (updateDirectives.contains(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION)) {
            changes.update(original);

            CustomScriptTask updatedCustomScriptTask = (CustomScriptTask) updated;
            PythonScript updatedPythonScript = updatedCustomScriptTask.getPythonScript();

            CustomScriptTask originalCustomScriptTask = (CustomScriptTask) original;
            PythonScript originalPythonScript = originalCustomScriptTask.getPythonScript();

            updateCustomScriptTaskConfiguration(originalPythonScript, updatedPythonScript);

            taskUpdated = true;
        }
        // Reached with false when the directives match neither branch, in which case mapping and
        // modification details are left untouched.
        if (taskUpdated) {
            this.updateVariableMapping(original, updated);
            taskConcurrencyService.updateLastModifiedDetails(original);
        }
        return changes;
    }

    private void updateCustomScriptTaskConfiguration(final PythonScript original, final PythonScript updatedPythonScript) {
        updateInputProperties(original, updatedPythonScript);
        updateOutputProperties(original, updatedPythonScript);
    }

    /**
     * Only the original script's input descriptors are visited, so a property known only to the
     * updated script is ignored, while each visited property is overwritten with whatever the
     * updated script holds, including null.
     */
    private void updateInputProperties(final PythonScript original, final PythonScript updated) {
        //Perform a merge of original values and updated values.
        for (PropertyDescriptor propertyDescriptor : original.getInputProperties()) {
            final String name = propertyDescriptor.getName();
            if (propertyDescriptor.isNested()) {
                //update Nested Object Without check for differences
                original.setProperty(propertyDescriptor.getName(), updated.getProperty(name));
            } else if (propertyDescriptor.getKind() == PropertyKind.CI) {
                Configuration configuration = (Configuration) updated.getProperty(name);
                if (configuration != null) {
                    // A non-null CI must be assignable to the descriptor's referenced type,
                    // otherwise IllegalArgumentException names both types; properties earlier in
                    // this loop are already overwritten by then. A null CI skips the check and
                    // clears the reference.
                    Preconditions.checkArgument(configuration.getType().getDescriptor().isAssignableTo(propertyDescriptor.getReferencedType()), "Type of CI must be " + propertyDescriptor.getReferencedType().getName() + " got " + configuration.getType().getName());
                }
                original.setProperty(propertyDescriptor.getName(), configuration);
            } else if (propertyDescriptor.isPassword() && propertyDescriptor.getKind() == PropertyKind.STRING) {
                // Both the stored and the submitted password strings are passed to
                // replacePasswordIfNeeded, and its result is stored instead of the submitted
                // string.
                original.setProperty(propertyDescriptor.getName(), PasswordVerificationUtils.replacePasswordIfNeeded((String) original.getProperty(name), ((String) updated.getProperty(name))));
            } else {
                original.setProperty(propertyDescriptor.getName(), updated.getProperty(name));
            }
        }

    }

    /**
     * Transitional and output properties are copied verbatim, with no kind, type or password
     * handling, so null in the updated script clears the stored value.
     */
    private void updateOutputProperties(final PythonScript original, final PythonScript updated) {
        //Perform a merge of original values and updated values.
        for (PropertyDescriptor propertyDescriptor : original.getTransitionalAndOutputProperties()) {
            final String name = propertyDescriptor.getName();
            original.setProperty(name, updated.getProperty(name));
        }
    }

}
