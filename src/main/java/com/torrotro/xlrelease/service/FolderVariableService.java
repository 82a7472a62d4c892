package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.variables.FolderVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.repository.sql.ConfigurationReferences;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The variables of folders, seen by the releases of the folder and of the folders below it. A
 * folder variable has an id below its folder and a key no other variable of that folder has.
 * <p>
 * Each is a row of XLR_CONFIGURATIONS: its id, type, folder (FOLDER_ID) and key (TITLE), and the
 * variable as JSON.
 */
@Service
@IsTransactional
public class FolderVariableService {
    private final JdbcTemplate jdbcTemplate;
    private final Sequences sequences;
    private final ConfigurationReferences references;

    public FolderVariableService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate, Sequences sequences,
                                 ConfigurationRepository configurationRepository) {
        this.jdbcTemplate = jdbcTemplate;
        this.sequences = sequences;
        this.references = new ConfigurationReferences(configurationRepository);
    }

    /**
     * The variables of the folder and of the folders above it, those of the top folder first, each
     * folder's in the order they were created; a folder's variable thus wins over an ancestor's of
     * the same key in {@link FolderVariables#getVariablesByKeys()}.
     */
    public FolderVariables getAllFromAncestry(String folderId) {
        List<String> folders = new ArrayList<>();
        for (String id = folderId; id != null && Ids.isFolderId(id); id = Ids.getParentId(id)) {
            folders.add(id);
        }
        Collections.reverse(folders);
        FolderVariables folderVariables = new FolderVariables();
        folders.forEach(folder -> ownVariables(folder).forEach(folderVariables::addVariable));
        return folderVariables;
    }

    /** The variables of the folder itself. */
    public FolderVariables getAllFromImmediateParent(String folderId) {
        FolderVariables folderVariables = new FolderVariables();
        ownVariables(folderId).forEach(folderVariables::addVariable);
        return folderVariables;
    }

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no folder variable with the id */
    public Variable findById(String id) {
        return query(" AND CI_ID = ?", id).stream().findFirst()
                .orElseThrow(() -> new LogFriendlyNotFoundException("Folder variable '%s' does not exist", id));
    }

    /**
     * Stores a new variable of the folder the variable names ({@link Variable#getFolderId()}), with
     * a new id below it.
     *
     * @throws IllegalArgumentException    when it has no folder or no key
     * @throws ItemAlreadyExistsException when a variable of the folder has its key
     */
    public Variable createFolderVariable(Variable variable) {
        String folderId = variable.getFolderId();
        checkArgument(folderId != null && Ids.isFolderId(folderId), "Folder variable '%s' must belong to a folder", variable.getKey());
        checkKey(variable, folderId);
        variable.setId(nextId(folderId));
        if (variable.isPassword()) {
            variable.setUntypedValue(PasswordVerificationUtils.replacePasswordIfNeeded(null, variable.getValue()));
        }
        jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (CI_ID, CI_UID, CI_TYPE, FOLDER_ID, TITLE, CONTENT) VALUES (?, ?, ?, ?, ?, ?)",
                variable.getId(), sequences.next("CI_UID"), variable.getType().toString(), folderId, variable.getKey(), CiJsonStorage.toJson(variable));
        return variable;
    }

    /**
     * Replaces the folder variable of the same id; a password sent back masked keeps its value.
     * The variable stays in its folder.
     *
     * @throws com.torrotro.deployit.exception.NotFoundException when there is none with the id
     * @throws IllegalArgumentException    when it names another folder, or has no key
     * @throws ItemAlreadyExistsException when another variable of the folder has the new key
     */
    public Variable updateFolderVariable(Variable variable) {
        Variable original = findById(variable.getId());
        String folderId = original.getFolderId();
        checkArgument(variable.getFolderId() == null || folderId.equals(variable.getFolderId()),
                "Folder variable '%s' belongs to folder '%s', not to '%s'", variable.getId(), folderId, variable.getFolderId());
        variable.setFolderId(folderId);
        checkKey(variable, folderId);
        if (variable.isPassword()) {
            variable.setUntypedValue(PasswordVerificationUtils.replacePasswordIfNeeded(original.getValue(), variable.getValue()));
        }
        jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET CI_TYPE = ?, TITLE = ?, CONTENT = ? WHERE CI_ID = ?",
                variable.getType().toString(), variable.getKey(), CiJsonStorage.toJson(variable), variable.getId());
        return variable;
    }

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no folder variable with the id */
    public void deleteFolderVariable(String id) {
        findById(id);
        jdbcTemplate.update("DELETE FROM XLR_CONFIGURATIONS WHERE CI_ID = ?", id);
    }

    private void checkKey(Variable variable, String folderId) {
        checkArgument(variable.getKey() != null && !variable.getKey().isBlank(), "Variable must have a 'key' field");
        boolean taken = ownVariables(folderId).stream()
                .anyMatch(other -> other.getKey().equals(variable.getKey()) && !Objects.equals(other.getId(), variable.getId()));
        if (taken) {
            throw new ItemAlreadyExistsException("A variable already exists by key [%s] in folder [%s]", variable.getKey(), folderId);
        }
    }

    private String nextId(String folderId) {
        return folderId + "/" + Type.valueOf(Variable.class).getName() + sequences.next("FOLDER_VARIABLE");
    }

    private List<Variable> ownVariables(String folderId) {
        return query(" AND FOLDER_ID = ? ORDER BY CI_UID", folderId);
    }

    /** The folder variables that match the condition, each with its folder. */
    private List<Variable> query(String condition, String argument) {
        List<Object> args = new ArrayList<>(variableTypes());
        args.add(argument);
        String sql = "SELECT CONTENT, FOLDER_ID FROM XLR_CONFIGURATIONS WHERE CI_TYPE IN ("
                + String.join(", ", Collections.nCopies(args.size() - 1, "?")) + ") AND FOLDER_ID IS NOT NULL" + condition;
        return jdbcTemplate.query(sql, (rs, row) -> {
            Variable variable = CiJsonStorage.fromJson(rs.getString(1), references);
            variable.setFolderId(rs.getString(2));
            return variable;
        }, args.toArray());
    }

    private static List<String> variableTypes() {
        return DescriptorRegistry.getSubtypes(Type.valueOf(Variable.class)).stream().map(Type::toString).toList();
    }
}
