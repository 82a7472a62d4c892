/*
 * Serves the variable operations of the API layer: reading variables, listing their possible
 * values, and replacing, deleting, creating and updating variables held in releases or in
 * create-release task templates. Mutating methods check permissions and preconditions before
 * handing the change to ReleaseActorService, so nothing is written until every check passes. Most
 * of them derive the release id from the variable id through Ids and load that release to validate
 * against. Value providers are gathered once at wiring time into a map keyed by configuration
 * class, which the possible-values lookup reads.
 */
package com.torrotro.xlrelease.api.v1;

import com.google.common.base.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.domain.CreateReleaseTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.DateVariable;
import com.torrotro.xlrelease.domain.variables.ValueProvider;
import com.torrotro.xlrelease.domain.variables.ValueProviderConfiguration;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.service.ExternalVariableService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.utils.DateVariableUtils;
import com.torrotro.xlrelease.variable.VariableHelper;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Strings.isNullOrEmpty;

@Component
public class VariableComponent {
    private final PermissionChecker permissions;
    private final ReleaseService releaseService;
    private final VariableService variableService;
    private final ReleaseActorService releaseActorService;
    private ExternalVariableService externalVariableService;

    /**
     * Maps each configuration class to the provider registered for it. It is filled by
     * setValueProviders and read by getVariablePossibleValues.
     */
    private Map<Class<? extends ValueProviderConfiguration>, ValueProvider> valueProvidersPerType = new HashMap<>();

    @Autowired
    public VariableComponent(PermissionChecker permissions, ReleaseService releaseService,
                             VariableService variableService,
                             ReleaseActorService releaseActorService, ExternalVariableService externalVariableService) {
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.variableService = variableService;
        this.releaseActorService = releaseActorService;
        this.externalVariableService = externalVariableService;
    }

    /**
     * Spring calls this with the ValueProvider beans after construction. Each provider is keyed by
     * the class it reports, and when two report the same class the later one in the list replaces
     * the earlier.
     */
    @Autowired
    public void setValueProviders(final List<? extends ValueProvider<?, ? extends ValueProviderConfiguration>> valueProviders) {
        valueProviders.forEach(valueProvider ->
                valueProvidersPerType.put(valueProvider.getValueProviderConfigurationClass(), valueProvider));
    }

    /**
     * Archived releases are searched too, and references are resolved so the returned variables
     * are complete. View permission is checked on the loaded release before its variables are
     * handed out.
     */
    public List<Variable> getVariables(String containerId) {
        final Release release = releaseService.findByIdIncludingArchived(containerId, ResolveOptions.WITHOUT_DECORATORS().withReferences());
        permissions.checkView(release);
        return release.getVariables();
    }

    public Variable getVariable(String variableId) {
        // View permission on the owning release is checked before any lookup, for both release and
        // template variables.
        permissions.checkView(Ids.releaseIdFrom(variableId));
        final String releaseId = Ids.releaseIdFrom(variableId);
        final String parentId = Ids.getParentId(variableId);

        // A variable whose parent id equals its release id is a release variable and is served by
        // VariableService. A variable whose parent is a task must be a template variable of a
        // CreateReleaseTask, and any other parent is rejected.
        if (releaseId.equals(parentId)) {
            // release variable
            return variableService.findByIdIncludingArchived(variableId);
        } else if (Ids.isTaskId(parentId)) {
            final Release release = releaseService.findByIdIncludingArchived(releaseId, ResolveOptions.WITHOUT_DECORATORS());
            final Task task = release.getTask(parentId);
            if (task instanceof CreateReleaseTask) {
                // Template variables are matched by exact id; the first match is returned, and no
                // match raises a not-found error that names the id.
                return ((CreateReleaseTask) task).getTemplateVariables().stream()
                        .filter(variable -> variable.getId().equals(variableId)).findFirst().orElseThrow(() ->
                                new LogFriendlyNotFoundException("Variable '%s' does not exist in the repository or archive", variableId));
            } else {
                throw new IllegalArgumentException(String.format("Variable '%s' is not a create release task template variable", variableId));
            }
        } else {
            throw new IllegalArgumentException(String.format("Variable '%s' is neither a release variable nor a create release task template variable", variableId));
        }
    }

    /**
     * The overloads all funnel into the Variable-and-folder form, passing a null folder id when
     * none is given.
     */
    public Collection<Object> getVariablePossibleValues(final String variableId) {
        return getVariablePossibleValues(variableId, null);
    }

    public Collection<Object> getVariablePossibleValues(final String variableId, final String folderId) {
        return getVariablePossibleValues(getVariable(variableId), folderId);
    }

    public Collection<Object> getVariablePossibleValues(final Variable variable) {
        return getVariablePossibleValues(variable, null);
    }

    /**
     * Returns an empty list when the variable has no value provider configuration; otherwise it
     * returns what the matching provider yields for that configuration and folder.
     */
    public Collection<Object> getVariablePossibleValues(final Variable variable, final String folderId) {
        Collection<Object> values = Collections.emptyList();

        final ValueProviderConfiguration valueProviderConfiguration = variable.getValueProvider();

        if (valueProviderConfiguration != null) {
            // A class without a provider of its own takes the one of its nearest super class, so the
            // script value provider serves every concrete type under ScriptValueProviderConfiguration;
            // when none is registered the lookup yields null and the next call then fails.
            ValueProvider valueProvider = null;
            // The walk stops at the first hit, or after Object, where getSuperclass returns null.
            // For example, with only A registered and a configuration of class B extending A, B
            // misses and A then matches.
            for (Class<?> type = valueProviderConfiguration.getClass(); valueProvider == null && type != null; type = type.getSuperclass()) {
                valueProvider = valueProvidersPerType.get(type);
            }

            values = valueProvider.possibleValues(valueProviderConfiguration, folderId);
        }

        return values;
    }

    /**
     * Only the non-archived lookup is used, and the id is normalized before searching the release;
     * an unknown id raises NotFoundException.
     */
    public boolean isVariableUsed(String variableId) {
        String releaseId = Ids.releaseIdFrom(variableId);
        Release release = releaseService.findById(releaseId, ResolveOptions.WITHOUT_DECORATORS());
        Optional<Variable> variable = release.getVariableById(Ids.normalizeId(variableId));
        if (variable.isEmpty()) {
            throw new NotFoundException("Repository entity [%s] not found", variableId);
        }
        return release.isVariableUsed(variable.get());
    }

    /**
     * Shared by replace, delete and update, so a missing variable is reported the same way in all
     * three, using the id as the caller gave it.
     */
    private Variable getVariableFromRelease(Release release, String variableId) {
        return release.getVariableById(Ids.normalizeId(variableId))
                .orElseThrow(() -> new NotFoundException("Repository entity [%s] not found", variableId));
    }

    /**
     * Order matters here: the variable must exist before updatability and permissions are checked.
     * The value is converted before the preconditions run, so a date given as text or as epoch
     * millis can pass the assignability check.
     */
    public void replaceVariable(String variableId, VariableOrValue replacement) {
        Checks.checkNotNull(replacement, "Variable replacement must be defined");
        String releaseId = Ids.releaseIdFrom(variableId);
        Release release = releaseService.findById(releaseId, ResolveOptions.WITHOUT_DECORATORS());
        Variable variable = getVariableFromRelease(release, variableId);
        checkArgument(release.isUpdatable(), "Cannot replace variable in release '%s' because it is %s.", release.getTitle(), release.getStatus());
        permissions.checkEditVariable(release, variable);
        convertValueToAppropriateType(variable, replacement);
        assertReplacementPreconditions(release, variable, replacement);
        releaseActorService.replaceVariable(variable, replacement);
    }

    /**
     * A replacement that names a variable takes precedence over a value. When the variable text is
     * empty and the value is null, nothing is checked.
     */
    private void assertReplacementPreconditions(final Release release, final Variable variable, VariableOrValue replacement) {
        if (!isNullOrEmpty(replacement.getVariable())) {
            // The text must hold exactly one variable reference, so collectVariables yields a
            // single key, which is stripped of variable syntax before it is compared.
            checkArgument(VariableHelper.containsOnlyVariable(replacement.getVariable()),
                    "Variable '%s' in release '%s' can be replaced by only one other variable.",
                    variable.getKey(), release.getTitle());

            final Set<String> replacementVariableKeys = VariableHelper.collectVariables(replacement.getVariable());
            final String replacementVariableKey = VariableHelper.withoutVariableSyntax(replacementVariableKeys.iterator().next());

            checkArgument(!replacementVariableKey.equals(variable.getKey()),
                    "Variable '%s' in release '%s' cannot be replaced by itself.", variable.getKey(), release.getTitle());

            // A key not yet present in the release is accepted without a type check; only an
            // existing target must share the replaced variable's type.
            final Map<String, Variable> existingVariableMap = release.getVariablesByKeys();
            final Variable existingVariable = existingVariableMap.get(replacementVariableKey);
            if (null != existingVariable) {
                checkArgument(variable.getType().equals(existingVariable.getType()),
                        "Cannot replace variable '%s' of type '%s' in release '%s' with an existing variable '%s' of type '%s'. Types must match.",
                        variable.getKey(), variable.getType(), release.getTitle(), existingVariable.getKey(), existingVariable.getType());
            }

        } else if(null != replacement.getValue()) {
            checkArgument(variable.isValueAssignableFrom(replacement.getValue()),
                    "Variable '%s' in release '%s' cannot be replaced by an incompatible value of type '%s'.",
                    variable.getKey(), release.getTitle(), replacement.getValue().getClass().getName());
        }
    }

    /**
     * Checks run in the same order as for replacement. The usage check goes through
     * isVariableUsed, which loads the release again, and a variable the release reports as used
     * blocks the delete.
     */
    public void deleteVariable(String variableId) {
        String releaseId = Ids.releaseIdFrom(variableId);
        Release release = releaseService.findById(releaseId, ResolveOptions.WITHOUT_DECORATORS());
        Variable variable = getVariableFromRelease(release, variableId);
        checkArgument(release.isUpdatable(), "Can't delete variable from release '%s' because it is %s", release.getTitle(), release.getStatus());
        permissions.checkEditVariable(release, variable);
        checkArgument(!isVariableUsed(variableId),
                String.format("Variable '%s' is still used. Replace it before you try to delete it.", variable.getKey()));
        releaseActorService.deleteVariable(variableId);
    }

    /**
     * The form must have a non-empty key and no id, since a variable being created must not carry
     * one. Edit permission is checked on the container id, then any external variable reference is
     * validated before the actor converts and stores the variable.
     */
    public Variable createVariable(String containerId, com.torrotro.xlrelease.api.v1.forms.Variable variable){
        Checks.checkArgument(!Strings.isNullOrEmpty(variable.getKey()) , "Variable must have a 'key' field");
        Checks.checkArgument(variable.getId() == null , "Variable that is about to be created can not have 'id' set");
        permissions.checkEdit(containerId);
        externalVariableService.checkExistsAndCorrectType(variable.getExternalVariableValue());
        return releaseActorService.createVariable(variable.toReleaseVariable(), containerId);
    }

    public Variable updateVariable(String oldVariableId, Variable newVariable) {
        // Check we are actually passed the id of the variable that is supposed to be updated
        VariableHelper.checkVariableIdsAreTheSame(oldVariableId, newVariable.getId());
        //if the variable is the global variable, then error out
        if (VariableHelper.isGlobalVariableId(newVariable.getId())){
            // Global variable ids are refused with a conflict because this path only edits
            // variables that belong to a release.
            throw new ItemConflictException("Variable id [%s] doesn't belong to the release variable", newVariable.getId());
        }
        String releaseId = Ids.releaseIdFrom(newVariable.getId());
        Release release = releaseService.findById(releaseId, ResolveOptions.WITHOUT_DECORATORS());

        Variable oldVariable = getVariableFromRelease(release, newVariable.getId());
        // Permission is checked against the incoming variable, not the stored one.
        permissions.checkEditVariable(release, newVariable);
        Variable updatedVariable;

        // An unchanged key means an in-place update, while a changed key means a rename. For
        // example, renaming key a to key b goes to renameVariable when both types match and fails
        // when they differ.
        if (oldVariable.getKey().equals(newVariable.getKey())) {
            updatedVariable = releaseActorService.updateVariable(newVariable.getId(), newVariable);
        } else {
            Checks.checkArgument(oldVariable.getType().equals(newVariable.getType()),
                    "Variable id [%s] of type [%s] cannot be renamed to a variable [%s] of type [%s].",
                    oldVariable.getKey(), oldVariable.getType(), newVariable.getKey(), newVariable.getType());
            // The rename is addressed by the caller's old id.
            updatedVariable = releaseActorService.renameVariable(oldVariableId, newVariable);
        }
        return updatedVariable;
    }

    /**
     * The whole list is validated up front and edit permission is checked on the release id. The
     * returned variables come from the release the actor hands back, not from the input list.
     */
    public List<Variable> updateVariables(final String releaseId, final List<Variable> variables) {
        VariableHelper.checkVariables(variables);
        permissions.checkEdit(releaseId);

        final Release updatedRelease = releaseActorService.updateVariables(releaseId, variables);

        return updatedRelease.getVariables();
    }

    /**
     * Only date variables are converted. A String is parsed by DateVariableUtils and a Long is
     * read as epoch milliseconds, so 1000 becomes a Date one second after the epoch; any other
     * value type is left as it is.
     */
    private void convertValueToAppropriateType(Variable variable, VariableOrValue replacement) {
        if (variable instanceof DateVariable && replacement.getValue() != null) {
            if (replacement.getValue() instanceof String) {
                replacement.setValue(DateVariableUtils.parseDate((String) replacement.getValue()));
            } else if (replacement.getValue() instanceof Long) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis((Long) replacement.getValue());
                replacement.setValue(calendar.getTime());
            }
        }
    }
}
