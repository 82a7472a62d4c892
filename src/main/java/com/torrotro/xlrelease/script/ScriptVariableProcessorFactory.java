/*
 * Diffs the variables a script left in its context against the variables held before the run, then
 * records the created, deleted and updated ones as operations in a Changes.VariablesChanges. The
 * shared diff lives in processVariablesAndUpdateInContainer. Three private subclasses, chosen by
 * the static factory methods, supply the container-specific hooks: how a new variable is built and
 * attached, and which operation objects describe each change. The folder subclass also checks the
 * EDIT_FOLDER_VARIABLES permission.
 */
package com.torrotro.xlrelease.script;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.FolderVariableCreateOperation;
import com.torrotro.xlrelease.events.FolderVariableDeleteOperation;
import com.torrotro.xlrelease.events.FolderVariableUpdateOperation;
import com.torrotro.xlrelease.events.GlobalVariableCreateOperation;
import com.torrotro.xlrelease.events.GlobalVariableDeleteOperation;
import com.torrotro.xlrelease.events.GlobalVariableUpdateOperation;
import com.torrotro.xlrelease.events.ReleaseVariableCreateOperation;
import com.torrotro.xlrelease.events.ReleaseVariableDeleteOperation;
import com.torrotro.xlrelease.events.ReleaseVariableUpdateOperation;
import com.torrotro.xlrelease.events.VariableCreateOperation;
import com.torrotro.xlrelease.events.VariableDeleteOperation;
import com.torrotro.xlrelease.events.VariableUpdateOperation;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.utils.Collectors;
import com.torrotro.xlrelease.variable.VariableFactory;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

abstract class ScriptVariableProcessorFactory {

    static ScriptVariableProcessorFactory globalVariablesProcessor(CiIdService ciIdService, Task task, GlobalVariables globals) {
        return new GlobalVariablesProcessor(ciIdService, task, globals);
    }

    static ScriptVariableProcessorFactory folderVariablesProcessor(PermissionChecker permissionChecker, Task task, FolderVariables folderVariables) {
        return new FolderVariablesProcessor(permissionChecker, task, folderVariables);
    }

    static ScriptVariableProcessorFactory releaseVariableProcessor(CiIdService ciIdService, Release release) {
        return new ReleaseVariablesProcessor(ciIdService, release);
    }

    /*
     * Password values are compared in decrypted form, since the initial variables may hold
     * encrypted values. The operations still carry the values taken from the context.
     */
    Changes.VariablesChanges processVariablesAndUpdateInContainer(
            Map<String, Object> contextVariables,
            Map<String, Variable> initialVariables) {

        // Operations are appended in this order: creations, then deletions, then updates.
        Changes.VariablesChanges changes = new Changes.VariablesChanges();

        // A context value is decrypted only when it is a non-null String whose key already exists
        // as a password variable. New keys and non-password values pass through unchanged.
        Map<String, Object> decryptedContextVariables = contextVariables.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        entry -> {
                            if ((null != entry.getValue() && initialVariables.containsKey(entry.getKey())) && entry.getValue() instanceof String) {
                                if (initialVariables.get(entry.getKey()).isPassword()) {
                                    return PasswordEncrypter.getInstance().ensureDecrypted(entry.getValue());
                                }
                            }
                            return entry.getValue();
                        }));

        // A variable with no value compares as its empty value, so a context entry holding that
        // same empty value counts as unchanged rather than updated.
        Map<String, Object> decryptedInitialVariableValues = initialVariables.entrySet()
                .stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> {
                            Object value = Optional.ofNullable(e.getValue().getValue()).orElse(e.getValue().getEmptyValue());
                            if (value instanceof String && e.getValue().isPassword()) {
                                return PasswordEncrypter.getInstance().ensureDecrypted((String) value);
                            }
                            return value;
                        }));

        // Maps.difference compares with equals and splits the keys into three groups: only in
        // context, only in initial, and differing. Keys with equal values produce no operation.
        MapDifference<String, Object> decryptedDifference =
                Maps.difference(decryptedContextVariables, decryptedInitialVariableValues);

        // Variables not in initialVariables are new
        for (Map.Entry<String, Object> createdVariable : decryptedDifference.entriesOnlyOnLeft().entrySet()) {
            // The original context value is used, not the decrypted copy that was only needed for
            // comparison.
            Variable addedVariable = newVariable(createdVariable.getKey(), contextVariables.get(createdVariable.getKey()));
            changes.getOperations().add(createOperation(addedVariable));
            changes.getCreatedVariables().add(addedVariable);
        }

        // Variables not in contextVariables are now deleted
        for (Map.Entry<String, Object> deletedVariable : decryptedDifference.entriesOnlyOnRight().entrySet()) {
            // The lookup key goes through VariableHelper.withoutVariableSyntax, so it must still
            // match the key under which initialVariables stores the variable.
            Variable variable = initialVariables.get(VariableHelper.withoutVariableSyntax(deletedVariable.getKey()));
            changes.getOperations().add(deleteOperation(variable));
            changes.getDeletedVariables().add(variable);
        }

        // Variables with differing values are updated
        for (Map.Entry<String, MapDifference.ValueDifference<Object>> updatedVariable : decryptedDifference.entriesDiffering().entrySet()) {
            Variable variable = initialVariables.get(VariableHelper.withoutVariableSyntax(updatedVariable.getKey()));
            // The clone keeps the pre-update state, so the update operation carries both the
            // before and after versions. Without it, both arguments would be the same mutated
            // object. The Variable from initialVariables is changed in place on the next line.
            Variable original = CiCloneHelper.cloneCi(variable);
            variable.setUntypedValue(contextVariables.get(updatedVariable.getKey()));

            changes.getOperations().add(updateOperation(original, variable));
            changes.getUpdatedVariables().add(variable);
        }
        return changes;
    }

    /**
     * Called once for each created key, before createOperation receives its result, so subclasses
     * may attach the variable to their container here.
     */
    abstract Variable newVariable(String key, Object value);

    abstract VariableUpdateOperation updateOperation(Variable original, Variable updated);

    abstract VariableCreateOperation createOperation(Variable newVariable);

    abstract VariableDeleteOperation deleteOperation(Variable deletedVariable);

    /**
     * Adds new variables straight into the GlobalVariables container and stamps every operation
     * with the id of the running task.
     */
    private static class GlobalVariablesProcessor extends ScriptVariableProcessorFactory {

        private CiIdService ciIdService;
        private String taskId;
        private GlobalVariables globalVariables;

        GlobalVariablesProcessor(CiIdService ciIdService, Task task, GlobalVariables globalVariables) {
            this.ciIdService = ciIdService;
            this.globalVariables = globalVariables;
            this.taskId = task.getId();
        }

        @Override
        Variable newVariable(String key, Object value) {
            // After adding, ids are fixed up across the whole global variable list, not only for
            // the new variable.
            Variable variable = globalVariables.addVariable(VariableFactory.createVariableByValueType(key, value, false, true));
            VariablePersistenceHelper.fixUpVariableIds(this.globalVariables.getId(), this.globalVariables.getVariables(), ciIdService);
            return variable;
        }

        @Override
        VariableUpdateOperation updateOperation(Variable original, Variable updated) {
            return new GlobalVariableUpdateOperation(original, updated, taskId);
        }

        @Override
        VariableCreateOperation createOperation(Variable newVariable) {
            return new GlobalVariableCreateOperation(newVariable, taskId);
        }

        @Override
        VariableDeleteOperation deleteOperation(Variable deletedVariable) {
            return new GlobalVariableDeleteOperation(deletedVariable, taskId);
        }
    }

    /**
     * Checks EDIT_FOLDER_VARIABLES before creating, updating or deleting. createOperation does no
     * check because newVariable has already checked the same folder for that variable.
     */
    private static class FolderVariablesProcessor extends ScriptVariableProcessorFactory {

        private PermissionChecker permissionChecker;
        private Task task;
        private FolderVariables folderVariables;

        public FolderVariablesProcessor(PermissionChecker permissionChecker, Task task,
                final FolderVariables folderVariables) {
            this.permissionChecker = permissionChecker;
            this.task = task;
            this.folderVariables = folderVariables;
        }

        @Override
        Variable newVariable(final String key, final Object value) {
            // A new variable belongs to the folder of the task's release, and its folder id is set
            // before it is added to the container.
            final String folderId = this.task.getRelease().findFolderId();
            permissionChecker.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId);
            Variable variable = VariableFactory.createVariableByValueType(key, value, false, true);
            variable.setFolderId(folderId);
            variable = this.folderVariables.addVariable(variable);
            return variable;
        }

        @Override
        VariableUpdateOperation updateOperation(final Variable original, final Variable updated) {
            // For updates and deletes, the permission is checked against the folder id stored on
            // the variable itself.
            permissionChecker.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, updated.getFolderId());
            return new FolderVariableUpdateOperation(original, updated, this.task.getId());
        }

        @Override
        VariableCreateOperation createOperation(final Variable newVariable) {
            return new FolderVariableCreateOperation(newVariable, this.task.getId());
        }

        @Override
        VariableDeleteOperation deleteOperation(final Variable deletedVariable) {
            permissionChecker.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, deletedVariable.getFolderId());
            return new FolderVariableDeleteOperation(deletedVariable, this.task.getId());
        }
    }

    /**
     * Does not add new variables to the release. newVariable only validates the variable with
     * checkVariableCanBeAdded and assigns its id, and the operations carry no task id.
     */
    private static class ReleaseVariablesProcessor extends ScriptVariableProcessorFactory {

        private CiIdService ciIdService;
        private Release release;

        ReleaseVariablesProcessor(CiIdService ciIdService, Release release) {
            this.ciIdService = ciIdService;
            this.release = release;
        }

        @Override
        Variable newVariable(String key, Object value) {
            Variable variable = VariableFactory.createVariableByValueType(key, value, false, false);
            // Validation runs before the id fix-up, so a rejected variable never receives an id.
            this.release.checkVariableCanBeAdded(variable);
            VariablePersistenceHelper.fixUpVariableIds(release.getId(), Collections.singletonList(variable), ciIdService);
            return variable;
        }

        @Override
        VariableUpdateOperation updateOperation(Variable origin, Variable updated) {
            return new ReleaseVariableUpdateOperation(origin, updated);
        }

        @Override
        VariableCreateOperation createOperation(Variable newVariable) {
            return new ReleaseVariableCreateOperation(newVariable);
        }

        @Override
        VariableDeleteOperation deleteOperation(Variable deletedVariable) {
            return new ReleaseVariableDeleteOperation(deletedVariable);
        }
    }
}
