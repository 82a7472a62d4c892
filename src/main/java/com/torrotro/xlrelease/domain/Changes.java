package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseOperation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What an update changed: the configuration items to save, the comments to add to tasks, the
 * operations whose events are published once saved, the actions to take once saved (such as
 * running the next script of a custom script task) and the keys of the variables a script used.
 */
public class Changes {
    private final List<ConfigurationItem> updatedItems = new ArrayList<>();
    private final List<TaskComment> comments = new ArrayList<>();
    private final List<XLReleaseOperation> operations = new ArrayList<>();
    private final List<Object> postActions = new ArrayList<>();
    private final Set<String> variablesUsed = new LinkedHashSet<>();

    /** Registers the item as changed; an item registered before is kept once. */
    public void update(ConfigurationItem item) {
        if (updatedItems.stream().noneMatch(updated -> updated == item)) {
            updatedItems.add(item);
        }
    }

    /** The changed items, in the order they were first registered. */
    public List<ConfigurationItem> getUpdatedItems() {
        return Collections.unmodifiableList(updatedItems);
    }

    public void addComment(Task task, String text) {
        comments.add(new TaskComment(task, text));
    }

    /** The comments to add, in the order they were added. */
    public List<TaskComment> getComments() {
        return Collections.unmodifiableList(comments);
    }

    public void addOperation(XLReleaseOperation operation) {
        operations.add(operation);
    }

    public void addOperations(Collection<? extends XLReleaseOperation> operations) {
        this.operations.addAll(operations);
    }

    public List<XLReleaseOperation> getOperations() {
        return operations;
    }

    public void addPostAction(Object action) {
        postActions.add(action);
    }

    public List<Object> getPostActions() {
        return Collections.unmodifiableList(postActions);
    }

    /** The keys of the variables used; callers add to it. */
    public Set<String> getVariablesUsed() {
        return variablesUsed;
    }

    /** A comment to add to a task. */
    public record TaskComment(Task task, String text) {
    }

    /**
     * The variables a script created, updated and deleted in one container (a release, a folder
     * or the global variables), with the operations that tell of them.
     */
    public static class VariablesChanges {
        /** No change; it cannot be added to. */
        public static final VariablesChanges EMPTY = new VariablesChanges(List.of(), List.of(), List.of(), List.of());

        private final List<XLReleaseOperation> operations;
        private final List<Variable> createdVariables;
        private final List<Variable> updatedVariables;
        private final List<Variable> deletedVariables;

        public VariablesChanges() {
            this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        }

        private VariablesChanges(List<XLReleaseOperation> operations, List<Variable> createdVariables,
                                 List<Variable> updatedVariables, List<Variable> deletedVariables) {
            this.operations = operations;
            this.createdVariables = createdVariables;
            this.updatedVariables = updatedVariables;
            this.deletedVariables = deletedVariables;
        }

        public List<XLReleaseOperation> getOperations() {
            return operations;
        }

        public List<Variable> getCreatedVariables() {
            return createdVariables;
        }

        public List<Variable> getUpdatedVariables() {
            return updatedVariables;
        }

        public List<Variable> getDeletedVariables() {
            return deletedVariables;
        }
    }
}
