/*
 * Applies edits from an updated container task onto the stored original, mutating the original in
 * place. update runs the inherited default update first, then, depending on the directives, copies
 * input and output properties and records the original in the returned Changes. Input properties
 * are copied by kind: nested and plain values directly, CI references after a type check, and
 * password strings through PasswordVerificationUtils.
 */
package com.torrotro.xlrelease.domain.tasks.container;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.ContainerTask;
import com.torrotro.xlrelease.domain.ContainerTaskDefinition;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateDirective;
import com.torrotro.xlrelease.domain.tasks.task.DefaultTaskUpdater;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.Set;

import org.springframework.stereotype.Component;

@Component
public class ContainerTaskUpdater extends DefaultTaskUpdater {

    @Override
    public Class<? extends Task> getTaskClass() {
        return ContainerTask.class;
    }

    @Override
    public Changes update(final Task original, final Task updated, final Set<TaskUpdateDirective> updateDirectives) {
        Changes changes = super.update(original, updated, updateDirectives);
        // The full-update branch also copies the keep-previous-outputs-on-retry flag, while the
        // configuration-only branch copies properties but leaves that flag alone. If neither
        // applies, only the inherited changes are returned.
        if (hasDirectiveToUpdateAllProperties(original, updateDirectives)) {
            updateTaskConfiguration((ContainerTask) original, (ContainerTask) updated);
            ((ContainerTask) original).setKeepPreviousOutputPropertiesOnRetry(((ContainerTask) updated).isKeepPreviousOutputPropertiesOnRetry());
            changes.update(original);
        } else if (updateDirectives.contains(TaskUpdateDirective.UPDATE_TASK_CONFIGURATION)) {
            updateTaskConfiguration((ContainerTask) original, (ContainerTask) updated);
            changes.update(original);
        }
        return changes;
    }

    /**
     * Input properties go first, then transitional and output properties, and only then are the
     * original's last-modified details refreshed.
     */
    private void updateTaskConfiguration(ContainerTask original, ContainerTask updated) {
        updateInputProperties(original, updated);
        updateOutputProperties(original, updated);
        taskConcurrencyService.updateLastModifiedDetails(original);
    }

    private void updateInputProperties(final ContainerTask original, final ContainerTask updated) {
        // Descriptors come from the original's type, so values of the updated copy that this type
        // does not declare are ignored.
        ContainerTaskDefinition containerTaskDefinition = new ContainerTaskDefinition(original.getType());
        for (PropertyDescriptor propertyDescriptor : containerTaskDefinition.getInputProperties()) {
            String name = propertyDescriptor.getName();
            // Nested is checked first, so a nested CI property is copied as is, without the CI
            // type check.
            if (propertyDescriptor.isNested()) {
                original.setProperty(propertyDescriptor.getName(), updated.getProperty(name));
            } else if (propertyDescriptor.getKind() == PropertyKind.CI) {
                Configuration configuration = (Configuration) updated.getProperty(name);
                // A null CI clears the property. A CI whose type is not assignable to the
                // referenced type throws IllegalArgumentException, and properties handled earlier
                // in the loop stay already copied.
                if(configuration != null){
                    Preconditions.checkArgument(configuration.getType().getDescriptor().isAssignableTo(propertyDescriptor.getReferencedType()), "Type of CI must be " + propertyDescriptor.getReferencedType().getName() + " got " + configuration.getType().getName());
                }
                original.setProperty(propertyDescriptor.getName(), configuration);
            } else if (propertyDescriptor.isPassword() && propertyDescriptor.getKind() == PropertyKind.STRING) {
                // The stored password is chosen from both the current and the submitted string,
                // rather than being copied over directly.
                original.setProperty(propertyDescriptor.getName(), PasswordVerificationUtils.replacePasswordIfNeeded((String) original.getProperty(name), (String) updated.getProperty(name)));
            } else {
                original.setProperty(propertyDescriptor.getName(), updated.getProperty(name));
            }
        }
    }

    private void updateOutputProperties(final ContainerTask original, final ContainerTask updated) {
        ContainerTaskDefinition containerTaskDefinition = new ContainerTaskDefinition(original.getType());
        for (PropertyDescriptor propertyDescriptor : containerTaskDefinition.getTransitionalAndOutputProperties()) {
            String name = propertyDescriptor.getName();
            original.setProperty(name, updated.getProperty(name));
        }
    }
}
