/*
 * Builds the variable snapshots a script runs against and writes the script's edits back to
 * storage. Release, folder (taken from the folder's ancestry) and global variables are read,
 * cleared of password variables that carry an external value, cloned, then password-encrypted and
 * null-normalised, and kept in a VariablesHolderForScriptContext. asXlrScriptVariables gives the
 * script plain values per scope, read-only unless the current user may edit that scope. Afterwards
 * the detect methods compare the script's maps with the initial snapshots through processors from
 * ScriptVariableProcessorFactory, and the process methods persist the created, updated and deleted
 * variables.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xlrelease.utils.Collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ScriptVariables {
    private VariableService variableService;
    private FolderVariableService folderVariableService;
    private PasswordEncrypter passwordEncrypter;
    private CiIdService ciIdService;
    private PermissionChecker permissionChecker;

    @Autowired
    public ScriptVariables(VariableService variableService, FolderVariableService folderVariableService, PasswordEncrypter passwordEncrypter, CiIdService ciIdService, PermissionChecker permissionChecker) {
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
        this.passwordEncrypter = passwordEncrypter;
        this.ciIdService = ciIdService;
        this.permissionChecker = permissionChecker;
    }

    /**
     * Snapshots all three scopes once, when the holder is created, and hands the callback to the
     * holder unchanged.
     */
    public VariablesHolderForScriptContext createVariablesHolderForScriptContext(Release release, String folderId,
        Function<DefaultScriptService.VariablesUpdateHolder, DefaultScriptService.ScriptTaskResults> variablesSynchronizationCallback) {
        Map<String, Variable> initialReleaseVariables = initialReleaseVariables(release);
        Map<String, Variable> initialFolderVariables = initialFolderVariables(folderId);
        Map<String, Variable> initialGlobalVariables = initialGlobalVariables();
        return new VariablesHolderForScriptContext(release, folderId, initialReleaseVariables, initialFolderVariables, initialGlobalVariables, variablesSynchronizationCallback);
    }

    /**
     * The no-op callback ignores its input and reports three empty change sets, so nothing is
     * synchronised.
     */
    public VariablesHolderForScriptContext createVariablesHolderForScriptContext(Release release, String folderId) {
        return createVariablesHolderForScriptContext(release, folderId, noVariablesSynchronizationCallback());
    }

    private Function<DefaultScriptService.VariablesUpdateHolder, DefaultScriptService.ScriptTaskResults> noVariablesSynchronizationCallback() {
        //For non-task scripts no variables synchronization
        return v -> new DefaultScriptService.ScriptTaskResults(Changes.VariablesChanges.EMPTY, Changes.VariablesChanges.EMPTY, Changes.VariablesChanges.EMPTY);
    }

    public Map<String, Variable> initialReleaseVariables(Release release) {
        //Clone for creating new values of variables.
        //Encrypt passwords for comparing changes
        //Normalize empty values: take emptyValue if value is empty
        return encryptAndNormalize(cloneReleaseVariables(release));
    }

    public Map<String, Variable> initialGlobalVariables() {
        return encryptAndNormalize(cloneGlobalVariables());
    }

    /**
     * The folder snapshot holds the variables of the folder and its ancestors, as returned by
     * getAllFromAncestry.
     */
    public Map<String, Variable> initialFolderVariables(String folderId) {
        return encryptAndNormalize(cloneFolderVariables(folderId));
    }

    /**
     * Each scope is built from the holder's snapshot, not from live storage, so edits stored after
     * the holder was created are not visible to the script.
     */
    public XlrScriptVariables asXlrScriptVariables(VariablesHolderForScriptContext variablesHolderForScriptContext) {
        Map<String, Object> folderVariables = folderVariables(variablesHolderForScriptContext);
        Map<String, Object> globalVariables = globalVariables(variablesHolderForScriptContext);
        Map<String, Object> releaseVariables = releaseVariables(variablesHolderForScriptContext);
        return new XlrScriptVariables(globalVariables, folderVariables, releaseVariables);
    }

    private Map<String, Object> releaseVariables(VariablesHolderForScriptContext variablesHolderForScriptContext) {
        // toVariableValues runs encryption and normalisation again, which the isEncrypted check
        // makes harmless, and keeps only the raw values, so passwords reach the script as
        // ciphertext.
        Map<String, Object> releaseVariables = toVariableValues(variablesHolderForScriptContext.getPreviousReleaseVariables());
        Release release = variablesHolderForScriptContext.getRelease();
        // Unauthenticated callers and users without EDIT_RELEASE on this release get an
        // unmodifiable view, so a write from the script throws UnsupportedOperationException
        // instead of becoming a change.
        if (
            permissionChecker.isNotAuthenticated() ||
            !permissionChecker.hasPermission(XLReleasePermissions.EDIT_RELEASE, release)
        ) {
            releaseVariables = Collections.unmodifiableMap(releaseVariables);
        }
        return releaseVariables;
    }

    private Map<String, Object> globalVariables(VariablesHolderForScriptContext variablesHolderForScriptContext) {
        Map<String, Object> globalVariables = toVariableValues(variablesHolderForScriptContext.getPreviousGlobalVariables());
        if (
            permissionChecker.isNotAuthenticated() ||
            !permissionChecker.hasGlobalPermission(XLReleasePermissions.EDIT_GLOBAL_VARIABLES)
        ) {
            globalVariables = Collections.unmodifiableMap(globalVariables);
        }
        return globalVariables;
    }

    private Map<String, Object> folderVariables(VariablesHolderForScriptContext variablesHolderForScriptContext) {
        Map<String, Object> folderVariables = toVariableValues(variablesHolderForScriptContext.getPreviousFolderVariables());
        String folderId = variablesHolderForScriptContext.getFolderId();
        // The folder-id check short-circuits before hasPermission, so the permission lookup only
        // runs with an id that Ids.isFolderId accepts; any other id gives a read-only map.
        if (
            permissionChecker.isNotAuthenticated() ||
            !Ids.isFolderId(folderId) ||
            !permissionChecker.hasPermission(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId)
        ) {
            folderVariables = Collections.unmodifiableMap(folderVariables);
        }
        return folderVariables;
    }

    public Changes.VariablesChanges detectReleaseVariablesChanges(Task task, DefaultScriptService.VariablesUpdateHolder variableHolder) {
        Map<String, Object> releaseVariables = variableHolder.getReleaseVariables();
        Map<String, Variable> previousReleaseVariables = variableHolder.getInitialReleaseVariables();
        // The processor for the task's release compares the script's plain values with the initial
        // Variable snapshot and returns the created, updated and deleted variables.
        return ScriptVariableProcessorFactory.releaseVariableProcessor(ciIdService, task.getRelease()).processVariablesAndUpdateInContainer(releaseVariables, previousReleaseVariables);
    }

    public Changes.VariablesChanges detectGlobalVariablesChanges(Task task, DefaultScriptService.VariablesUpdateHolder variableHolder) {
        Map<String, Object> globalVariables = variableHolder.getGlobalVariables();
        Map<String, Variable> previousGlobalVariables = variableHolder.getInitialGlobalVariables();
        // Unlike the snapshot, the stored global variables are fetched again here, at detection
        // time, and passed to the processor together with the task.
        return ScriptVariableProcessorFactory.globalVariablesProcessor(ciIdService, task, variableService.findGlobalVariablesOrEmpty()).processVariablesAndUpdateInContainer(globalVariables, previousGlobalVariables);
    }

    public Changes.VariablesChanges detectFolderVariablesChanges(Task task, DefaultScriptService.VariablesUpdateHolder variableHolder) {
        Map<String, Object> scriptFolderVariables = variableHolder.getFolderVariables();
        Map<String, Variable> previousFolderVariables = variableHolder.getInitialFolderVariables();
        // Folder variables are reloaded from the ancestry of the release's folder, and the
        // processor also receives the permission checker.
        FolderVariables folderVariables = folderVariableService.getAllFromAncestry(task.getRelease().findFolderId());
        return ScriptVariableProcessorFactory.folderVariablesProcessor(permissionChecker, task, folderVariables).processVariablesAndUpdateInContainer(scriptFolderVariables, previousFolderVariables);
    }

    /**
     * Applies the changes to a copy of the release's list and stores it through the variable
     * service. Deletions and replacements match by equals; an updated variable with no equal
     * element is dropped. Example: [a, b, c] with deleted [b], updated [c'] and created [d]
     * becomes [a, c', d].
     */
    public void processReleaseVariablesChanges(final Release release, final Changes.VariablesChanges releaseVariablesChanges) {
        List<Variable> updatedList = new ArrayList<>(release.getVariables());
        boolean variablesUpdated = !releaseVariablesChanges.getUpdatedVariables().isEmpty();
        boolean variablesRemoved = updatedList.removeAll(releaseVariablesChanges.getDeletedVariables());
        releaseVariablesChanges.getUpdatedVariables().forEach(updated -> {
            int index = updatedList.indexOf(updated);
            if (index >= 0) {
                updatedList.set(index, updated);
            }
        });
        boolean variablesAdded = updatedList.addAll(releaseVariablesChanges.getCreatedVariables());
        // Storage is skipped when nothing was deleted, updated or created; a non-empty update set
        // counts even if none of its variables matched.
        if (variablesUpdated || variablesAdded || variablesRemoved) {
            variableService.updateReleaseVariables(release, updatedList);
        }
    }

    /**
     * Each variable is its own service call, in the fixed order deletes, then creates, then
     * updates.
     */
    public void processGlobalVariablesChanges(final Changes.VariablesChanges globalVariablesChanges) {
        globalVariablesChanges.getDeletedVariables().forEach(v -> variableService.deleteGlobalVariable(v.getId()));
        globalVariablesChanges.getCreatedVariables().forEach(variableService::addGlobalVariable);
        globalVariablesChanges.getUpdatedVariables().forEach(variableService::updateGlobalVariable);
    }

    public void processFolderVariablesChanges(final Changes.VariablesChanges folderVariablesChanges) {
        folderVariablesChanges.getDeletedVariables().forEach(variable -> folderVariableService.deleteFolderVariable(variable.getId()));
        folderVariablesChanges.getCreatedVariables().forEach(variable -> folderVariableService.createFolderVariable(variable));
        folderVariablesChanges.getUpdatedVariables().forEach(variable -> folderVariableService.updateFolderVariable(variable));
    }

    /**
     * Accepts null, and matches only password variables whose external value is set.
     */
    private boolean isExternalValueVariable(Variable variable) {
        // Password variables that carry an external value are detected here.
        return variable != null && variable.isPassword() && ((PasswordStringVariable) variable).getExternalVariableValue() != null;
    }

    /**
     * Mutates the given map in place, so such variables are absent from the initial snapshot and
     * never reach the script; a null or empty map is left as it is.
     */
    private void removeExternalValueVariables(Map<String, Variable> variables) {
        if (variables == null || variables.isEmpty()) {
            return;
        }
        variables.entrySet().removeIf(entry -> isExternalValueVariable(entry.getValue()));
    }

    private Map<String, Variable> cloneGlobalVariables() {
        // The returned map is changed in place afterwards by removeIf and setValue, so
        // getVariablesByKeys must return a modifiable map.
        Map<String, Variable> previousGlobalVariables = variableService.findGlobalVariablesOrEmpty().getVariablesByKeys();
        removeExternalValueVariables(previousGlobalVariables);
        cloneVariableValue(previousGlobalVariables);
        return previousGlobalVariables;
    }

    private Map<String, Variable> cloneFolderVariables(String folderId) {
        FolderVariables folderVariables = folderVariableService.getAllFromAncestry(folderId);
        Map<String, Variable> previousFolderVariables = folderVariables.getVariablesByKeys();
        removeExternalValueVariables(previousFolderVariables);
        cloneVariableValue(previousFolderVariables);
        return previousFolderVariables;
    }

    private Map<String, Variable> cloneReleaseVariables(Release release) {
        Map<String, Variable> previousReleaseVariables = release.getVariablesByKeys();
        removeExternalValueVariables(previousReleaseVariables);
        cloneVariableValue(previousReleaseVariables);
        return previousReleaseVariables;
    }

    /**
     * Tokens are erased on the stored variable before cloning, so the clone lacks them as well;
     * replacing each entry with its clone lets later encryption and normalisation change the copy
     * rather than the object the map came from.
     */
    private void cloneVariableValue(final Map<String, Variable> variablesMap) {
        variablesMap.entrySet().forEach(entry -> {
            CiHelper.eraseTokens(entry.getValue());
            entry.setValue(CiCloneHelper.cloneCi(entry.getValue()));
        });
    }

    /**
     * Changes the Variable objects in place and collects them into a new map. Encryption runs
     * first: a password with value "s3cret" is encrypted, while a null value is skipped by
     * encryptPassword and then takes the variable's empty value, which is not encrypted.
     */
    private Map<String, Variable> encryptAndNormalize(Map<String, Variable> variables) {
        return variables.entrySet().stream()
            .map(this::encryptPasswords)
            .map(this::normalizeEmptyValues)
            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Also mutates the Variable objects it is given, then maps each key to that variable's value.
     */
    public Map<String, Object> toVariableValues(Map<String, Variable> variables) {
        return encryptAndNormalize(variables).entrySet().stream()
            .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().getValue()));
    }

    private Map.Entry<String, Variable> encryptPasswords(Map.Entry<String, Variable> entry) {
        entry.setValue(encryptPassword(entry.getValue()));
        return entry;
    }

    private Map.Entry<String, Variable> normalizeEmptyValues(Map.Entry<String, Variable> entry) {
        Variable v = entry.getValue();
        // Only a null value is replaced by getEmptyValue; any non-null value is kept as it is.
        v.setUntypedValue(Optional.ofNullable(v.getValue()).orElse(v.getEmptyValue()));
        return entry;
    }

    private Variable encryptPassword(Variable variable) {
        // Skipping empty and already encrypted values means the snapshot pass and the later
        // toVariableValues pass encrypt a password only once.
        if (variable.isPassword() && !variable.isValueEmpty() && !passwordEncrypter.isEncrypted(variable.getValueAsString())) {
            variable.setUntypedValue(passwordEncrypter.encrypt(variable.getValueAsString()));
        }
        return variable;
    }
}
