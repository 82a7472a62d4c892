package com.torrotro.xlrelease.service;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ItemAlreadyExistsException;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.variables.GlobalVariables;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.ConfigurationRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.sql.CiJsonStorage;
import com.torrotro.xlrelease.repository.sql.ConfigurationReferences;
import com.torrotro.xlrelease.repository.sql.Sequences;
import com.torrotro.xlrelease.utils.PasswordVerificationUtils;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;

/**
 * The global variables, and the variables of releases and templates.
 * <p>
 * The global variables are one document among the configuration items (XLR_CONFIGURATIONS), under
 * {@link GlobalVariables#GLOBAL_VARIABLES_ID}; each has an id below it and a key no other global
 * variable has. Release variables are stored with their release.
 */
@Service
@IsTransactional
public class VariableService {
    private final JdbcTemplate jdbcTemplate;
    private final Sequences sequences;
    private final ConfigurationReferences references;
    private final ReleaseRepository releaseRepository;
    private final ArchivingService archivingService;
    private final CiIdService ciIdService;
    private final XLReleaseEventBus eventBus;

    public VariableService(@Qualifier("xlrRepositoryJdbcTemplate") JdbcTemplate jdbcTemplate, Sequences sequences,
                           ConfigurationRepository configurationRepository, ReleaseRepository releaseRepository,
                           ArchivingService archivingService, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.jdbcTemplate = jdbcTemplate;
        this.sequences = sequences;
        this.references = new ConfigurationReferences(configurationRepository);
        this.releaseRepository = releaseRepository;
        this.archivingService = archivingService;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    /** The global variables; none stored gives an empty list. */
    public GlobalVariables findGlobalVariablesOrEmpty() {
        return readGlobalVariables(false).orElseGet(GlobalVariables::new);
    }

    /**
     * A global variable, or a variable of a live release or template.
     *
     * @throws com.torrotro.deployit.exception.NotFoundException when there is none with the id
     */
    public Variable findById(String id) {
        if (VariableHelper.isGlobalVariableId(id)) {
            return globalVariable(findGlobalVariablesOrEmpty(), id);
        }
        return releaseVariable(releaseRepository.findById(releaseIdOf(id)), id);
    }

    /** As {@link #findById(String)}, also among the variables of archived releases. */
    public Variable findByIdIncludingArchived(String id) {
        if (VariableHelper.isGlobalVariableId(id)) {
            return globalVariable(findGlobalVariablesOrEmpty(), id);
        }
        String releaseId = releaseIdOf(id);
        if (!releaseRepository.exists(releaseId) && archivingService.exists(releaseId)) {
            return releaseVariable(archivingService.getRelease(releaseId), id);
        }
        return releaseVariable(releaseRepository.findById(releaseId), id);
    }

    /**
     * Adds a global variable, with an id below the global variables (its own when it has one there
     * that is free, else a new one).
     *
     * @throws IllegalArgumentException    when it has no key
     * @throws ItemAlreadyExistsException when a global variable has its key
     */
    public Variable addGlobalVariable(Variable variable) {
        checkArgument(variable.getKey() != null && !variable.getKey().isBlank(), "Variable must have a 'key' field");
        Optional<GlobalVariables> stored = readGlobalVariables(true);
        GlobalVariables globalVariables = stored.orElseGet(GlobalVariables::new);
        if (globalVariables.getVariablesByKeys().containsKey(variable.getKey())) {
            throw new ItemAlreadyExistsException("A global variable already exists by key [%s]", variable.getKey());
        }
        if (variable.getId() != null && globalVariables.getVariables().contains(variable)) {
            variable.setId(null);
        }
        variable.setFolderId(null);
        if (variable.isPassword()) {
            variable.setUntypedValue(PasswordVerificationUtils.replacePasswordIfNeeded(null, variable.getValue()));
        }
        globalVariables.addVariable(variable);
        VariablePersistenceHelper.fixUpVariableIds(GlobalVariables.GLOBAL_VARIABLES_ID, globalVariables.getVariables(), ciIdService);
        writeGlobalVariables(globalVariables, stored.isPresent());
        return variable;
    }

    /**
     * Replaces the global variable of the same id; a password sent back masked keeps its value.
     *
     * @throws com.torrotro.deployit.exception.NotFoundException when there is none with the id
     * @throws ItemAlreadyExistsException when another global variable has the new key
     */
    public Variable updateGlobalVariable(Variable variable) {
        checkArgument(variable.getKey() != null && !variable.getKey().isBlank(), "Variable must have a 'key' field");
        GlobalVariables globalVariables = readGlobalVariables(true).orElseGet(GlobalVariables::new);
        Variable original = globalVariable(globalVariables, variable.getId());
        Variable sameKey = globalVariables.getVariablesByKeys().get(variable.getKey());
        if (sameKey != null && !sameKey.equals(original)) {
            throw new ItemAlreadyExistsException("A global variable already exists by key [%s]", variable.getKey());
        }
        if (variable.isPassword()) {
            variable.setUntypedValue(PasswordVerificationUtils.replacePasswordIfNeeded(original.getValue(), variable.getValue()));
        }
        variable.setFolderId(null);
        List<Variable> variables = globalVariables.getVariables();
        variables.set(variables.indexOf(original), variable);
        writeGlobalVariables(globalVariables, true);
        return variable;
    }

    /** @throws com.torrotro.deployit.exception.NotFoundException when there is no global variable with the id */
    public void deleteGlobalVariable(String id) {
        GlobalVariables globalVariables = readGlobalVariables(true).orElseGet(GlobalVariables::new);
        globalVariables.getVariables().remove(globalVariable(globalVariables, id));
        writeGlobalVariables(globalVariables, true);
    }

    /**
     * Makes the list the variables of the release and stores the release: the variables are
     * checked (a key each, no key twice), a password sent back masked keeps its value, and
     * variables without an id of the release get one.
     *
     * @return the release, updated
     */
    public Release updateReleaseVariables(Release release, List<Variable> variables) {
        VariableHelper.checkVariables(variables);
        Release original = CiCloneHelper.cloneCi(release);
        for (Variable variable : variables) {
            if (variable.isPassword()) {
                Object stored = release.getVariableById(variable.getId()).map(Variable::getValue).orElse(null);
                variable.setUntypedValue(PasswordVerificationUtils.replacePasswordIfNeeded(stored, variable.getValue()));
            }
        }
        release.setVariables(variables);
        VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        releaseRepository.update(original, release);
        eventBus.publish(new ReleaseUpdatedEvent(original, release));
        return release;
    }

    /**
     * Adds the variable to the release, with a new id below it, and stores the release.
     *
     * @throws IllegalArgumentException when it has no key, or the release has a variable with its key
     */
    public Variable addVariable(Release release, Variable variable) {
        release.checkVariableCanBeAdded(variable);
        Release original = CiCloneHelper.cloneCi(release);
        variable.setId(ciIdService.getUniqueId(Type.valueOf(Variable.class), release.getId()));
        variable.setFolderId(null);
        release.getVariables().add(variable);
        releaseRepository.update(original, release);
        return variable;
    }

    private static String releaseIdOf(String variableId) {
        try {
            return Ids.releaseIdFrom(variableId);
        } catch (IllegalArgumentException notInARelease) {
            throw new LogFriendlyNotFoundException("Variable '%s' does not exist", variableId);
        }
    }

    private static Variable globalVariable(GlobalVariables globalVariables, String id) {
        return globalVariables.getVariables().stream().filter(variable -> variable.getId() != null && variable.getId().equals(id)).findFirst()
                .orElseThrow(() -> new LogFriendlyNotFoundException("Global variable '%s' does not exist", id));
    }

    private static Variable releaseVariable(Release release, String id) {
        return release.getVariableById(id)
                .orElseThrow(() -> new LogFriendlyNotFoundException("Variable '%s' does not exist in release '%s'", id, release.getId()));
    }

    /** The stored global variables; locked until the end of the transaction when they are to be changed. */
    private Optional<GlobalVariables> readGlobalVariables(boolean forUpdate) {
        List<String> stored = jdbcTemplate.queryForList("SELECT CONTENT FROM XLR_CONFIGURATIONS WHERE CI_ID = ?" + (forUpdate ? " FOR UPDATE" : ""),
                String.class, GlobalVariables.GLOBAL_VARIABLES_ID);
        return stored.stream().findFirst().map(content -> CiJsonStorage.<GlobalVariables>fromJson(content, references));
    }

    private void writeGlobalVariables(GlobalVariables globalVariables, boolean exists) {
        String content = CiJsonStorage.toJson(globalVariables);
        if (exists) {
            jdbcTemplate.update("UPDATE XLR_CONFIGURATIONS SET CONTENT = ? WHERE CI_ID = ?", content, GlobalVariables.GLOBAL_VARIABLES_ID);
        } else {
            jdbcTemplate.update("INSERT INTO XLR_CONFIGURATIONS (CI_ID, CI_UID, CI_TYPE, FOLDER_ID, TITLE, CONTENT) VALUES (?, ?, ?, NULL, NULL, ?)",
                    GlobalVariables.GLOBAL_VARIABLES_ID, sequences.next("CI_UID"), Type.valueOf(GlobalVariables.class).toString(), content);
        }
    }
}
