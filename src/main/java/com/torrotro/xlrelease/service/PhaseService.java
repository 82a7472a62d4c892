/*
 * Adds, edits, removes, copies, duplicates, moves and restarts the phases of a release, and reads
 * single phases. Most changing methods run in the same order: get the release, check rules with
 * Guava Preconditions (a failed check throws IllegalArgumentException), change the in-memory
 * Release, save through PhaseRepository, and then publish the matching phase event. New, copied
 * and duplicated phases get an id from CiIdService built under the release id, and their status is
 * set to planned. Restarting is handed to PhaseRestart inside one transaction, and the release it
 * returns is then decorated.
 */
package com.torrotro.xlrelease.service;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator;
import com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator;
import com.torrotro.xlrelease.builder.PhaseBuilder;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.xlrelease.db.sql.transaction.IsTransactional;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.PhaseCopiedEvent;
import com.torrotro.xlrelease.domain.events.PhaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseMovedEvent;
import com.torrotro.xlrelease.domain.events.PhaseUpdatedEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.PhaseRepository;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import io.micrometer.core.annotation.Timed;

import java.util.Arrays;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class PhaseService {

    /**
     * Default titles, picked by getDefaultPhaseTitle: a workflow release gets the second one and
     * every other release gets the first.
     */
    public static final String DEFAULT_RELEASE_PHASE_TITLE = "New Phase";
    public static final String DEFAULT_WORKFLOW_PHASE_TITLE = "Workflow tasks";

    private CiIdService ciIdService;
    private ReleaseRepository releaseRepository;
    private PhaseRepository phaseRepository;
    private XLReleaseEventBus eventBus;
    private PhaseRestart phaseRestart;
    private InternalMetadataDecoratorService decoratorService;
    private ReleaseActorService releaseActorService;
    private XlrConfig xlrConfig;

    /**
     * Every collaborator is injected through this constructor, and the fields are never reassigned
     * afterwards.
     */
    @Autowired
    public PhaseService(CiIdService ciIdService,
                        ReleaseRepository releaseRepository,
                        PhaseRepository phaseRepository,
                        XLReleaseEventBus eventBus,
                        PhaseRestart phaseRestart,
                        InternalMetadataDecoratorService decoratorService,
                        ReleaseActorService releaseActorService,
                        XlrConfig xlrConfig) {
        this.ciIdService = ciIdService;
        this.releaseRepository = releaseRepository;
        this.phaseRepository = phaseRepository;
        this.eventBus = eventBus;
        this.phaseRestart = phaseRestart;
        this.decoratorService = decoratorService;
        this.releaseActorService = releaseActorService;
        this.xlrConfig = xlrConfig;
    }

    /**
     * Create a new phase with the default title at the end of the list of phases.
     *
     * @param parentId
     * @return the new phase
     */
    @Timed
    public Phase create(String parentId) {
        Release release = releaseRepository.findById(parentId);
        // A template carrying only the default title is built here, and buildInPosition then
        // copies it. The null position means the phase is appended, so the position check the
        // other overload runs has nothing to do.
        final Phase newPhase = buildInPosition(release, PhaseBuilder.newPhase().withTitle(getDefaultPhaseTitle(release)).build(), null);

        return create(release, newPhase);
    }

    /**
     * Create a phase at the right position given by phase index, otherwise append to the list of phases.
     *
     * @param parentId ID of the release
     * @param phaseTemplate
     * @param position
     * @return the new phase
     */
    @Timed
    public Phase create(String parentId, Phase phaseTemplate, Integer position) {
        Release release = releaseRepository.findById(parentId);
        // Validation runs before buildInPosition changes the release. A bad index therefore fails
        // before any phase is added to the in-memory list.
        checkPosition(release, position);
        final Phase newPhase = buildInPosition(release, phaseTemplate, position);

        return create(release, newPhase);
    }

    /**
     * Runs the same checks and the same in-memory insertion as create, but does not save or
     * publish an event. The caller must persist the release itself.
     */
    public Phase build(Release release, Phase phaseTemplate, Integer position) {
        checkPosition(release, position);
        return buildInPosition(release, phaseTemplate, position);
    }

    /**
     * A null position means append and is not checked. Otherwise the index may run from 0 to size
     * inclusive. For example, with 3 phases, 0 to 3 are accepted. Index 3 appends without any
     * further check. Index 1 requires the phase now at index 1 to be planned, because inserting
     * there pushes that phase to the right.
     */
    private void checkPosition(Release release, Integer position) {
        if (position != null) {
            Preconditions.checkArgument(position >= 0 && position <= release.getPhases().size(), "Phase index out of bounds");

            if (position < release.getPhases().size()) {
                Phase phaseAfterPosition = release.getPhases().get(position);
                Preconditions.checkArgument(phaseAfterPosition.isPlanned(), "Can't add a phase before a phase that is active or done");
            }
        }
    }

    /**
     * A null template, or a template with a null title, falls back to the default title. Only the
     * listed fields and the CI attributes are taken from the template. The id, the planned status
     * and the owning release are always set fresh. The updatable check comes before the release is
     * changed, so a finished release is left untouched.
     */
    private Phase buildInPosition(Release release, Phase phaseTemplate, Integer position) {
        String phaseTitle = getDefaultPhaseTitle(release);
        Phase releasePhase = phaseTemplate != null ? phaseTemplate : PhaseBuilder.newPhase()
                .withTitle(phaseTitle)
                .build();

        Preconditions.checkArgument(release.isUpdatable(), "You can't add a phase to finished release");

        final Phase newPhase = PhaseBuilder.newPhase()
                .withId(getUniqueId(release.getId()))
                .withTitle(Optional.ofNullable(releasePhase.getTitle()).orElse(phaseTitle))
                .withStatus(PhaseStatus.PLANNED)
                .withColor(releasePhase.getColor())
                .withDescription(releasePhase.getDescription())
                .withDueDate(releasePhase.getDueDate())
                .withPlannedDuration(releasePhase.getPlannedDuration())
                .withScheduledStartDate(releasePhase.getScheduledStartDate())
                .withRelease(release)
                .withCiAttributes(releasePhase.get$ciAttributes())
                .build();

        // A null position places the new phase at index size, which is the end of the list.
        release.addPhase(newPhase, position != null ? position : release.getPhases().size());
        // Scans the new phase's content for variable references to create in the release, using
        // ciIdService for their ids.
        VariablePersistenceHelper.scanAndBuildNewVariables(release, newPhase, ciIdService);

        return newPhase;
    }

    /**
     * Saves first and publishes afterwards, so the event carries the phase the repository
     * returned, not the unsaved one.
     */
    private Phase create(Release release, Phase newPhase) {
        final Phase createdPhase = phaseRepository.create(release, newPhase);
        eventBus.publish(new PhaseCreatedEvent(createdPhase));
        return createdPhase;
    }

    private String getUniqueId(String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Phase.class), parentId);
    }

    /**
     * Find an existing phase by ID.
     *
     * @param phaseId
     * @return the phase
     */
    @Timed
    public Phase findById(String phaseId) {
        return phaseRepository.findById(phaseId);
    }

    /**
     * The changing methods in this class load through this variant rather than through findById.
     */
    public Phase findByIdWithoutDecorators(String phaseId) {
        return phaseRepository.findByIdWithoutDecorators(phaseId);
    }

    /**
     * Delete an existing non-active phase.
     *
     * @param phaseId
     */
    @Timed
    public void delete(String phaseId) {
        final Phase phase = findByIdWithoutDecorators(phaseId);
        // && binds tighter than ||, so a phase may be deleted if it is planned, or if it is
        // defunct and the configuration allows defunct phases to be deleted. An active phase is
        // always rejected.
        Preconditions.checkArgument(phase.isPlanned() || xlrConfig.isDefunctPhaseDeleteAllowed() && phase.isDefunct(), "Only non-active phases can be deleted");

        Release release = phase.getRelease();
        // The phase is removed from the in-memory release before the repository delete, which
        // receives that changed release.
        release.deletePhase(phase);
        phaseRepository.delete(release, phase);
        eventBus.publish(new PhaseDeletedEvent(phase));
    }

    /**
     * Update the phase with the information in toUpdate.
     *
     * @param phaseId
     * @param toUpdate
     * @return the updated phase
     */
    @Timed
    public Phase update(String phaseId, Phase toUpdate) {
        final Phase updated = findByIdWithoutDecorators(phaseId);
        Preconditions.checkArgument(updated.isUpdatable(), "The phase '%s' can't be updated because it has finished.", updated.getTitle());
        // A phase that has left planned status can still be updated, but only if its scheduled
        // start date stays the same; see isScheduledStartDateUpdatable.
        Preconditions.checkArgument(isScheduledStartDateUpdatable(updated, toUpdate), "The start date of '%s' can't be updated because this phase has already started.", updated.getTitle());

        // Takes a snapshot before any change. The repository and PhaseUpdatedEvent get it as the
        // old state next to the changed phase.
        final Phase original = CiCloneHelper.cloneCi(updated);

        // Only update title if provided
        if (toUpdate.getTitle() != null) {
            // A null title leaves the current title in place, while an empty string is rejected.
            Preconditions.checkArgument(!toUpdate.getTitle().isEmpty(), "Phase title is required.");
            updated.setTitle(toUpdate.getTitle());
        }

        // Update everything else
        updated.setDescription(toUpdate.getDescription());
        // The color, like the description just set, is copied even when null, so a caller that
        // leaves it out clears it. Only the title is optional.
        updated.setColor(toUpdate.getColor());
        // The scheduled start date, the due date and the planned duration are passed together in
        // one updateDates call.
        updated.updateDates(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());

        // The new text may refer to variables the release does not have yet, so the phase is
        // scanned again before it is saved.
        VariablePersistenceHelper.scanAndBuildNewVariables(updated.getRelease(), updated, ciIdService);
        final Phase savedPhase = phaseRepository.update(updated.getRelease(), original, updated);
        eventBus.publish(new PhaseUpdatedEvent(original, savedPhase));
        return savedPhase;
    }

    /**
     * Copy an existing phase of the release to the given position.
     *
     * @param originPhaseId phase to copy
     * @param targetPosition position to copy next to
     * @return the new copied phase
     */
    @Timed
    public Phase copyPhase(Release release, String originPhaseId, int targetPosition) {
        // The target may run from 0 to size inclusive. With 4 phases, 4 appends the copy and 5 is
        // rejected.
        Preconditions.checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");
        Preconditions.checkArgument(targetPosition <= release.getPhases().size(), "Target position must be between 0 and %s.", release.getPhases().size());
        // The origin is looked up in the release passed in, not in the repository. If it is not
        // found, a NotFoundException is thrown with its id.
        final Phase originPhase = release.getPhase(originPhaseId);

        if (originPhase == null) {
            throw new NotFoundException("Repository entity [%s] not found", originPhaseId);
        }

        Preconditions.checkArgument(originPhase.isUpdatable(), "Cannot copy phase '%s' because it is %s.", originPhase.getTitle(), originPhase.getStatus());

        // Inserting before an existing phase pushes it right, so that phase must be updatable and
        // not active. For example, with phases [active, planned], target 0 is rejected, target 1
        // puts the copy before the planned phase and target 2 appends it.
        if (targetPosition < release.getPhases().size()) {
            final Phase phaseAtPosition = release.getPhase(targetPosition);
            Preconditions.checkArgument(phaseAtPosition.isUpdatable(),
                "Can't copy '%s' to targetPosition %s because it will move a phase with status %s to the right. A copied phase must be positioned after an ACTIVE phase.",
                originPhase.getTitle(), targetPosition, phaseAtPosition.getStatus());

            Preconditions.checkArgument(!phaseAtPosition.isActive(),
                "Can't copy '%s' to targetPosition %s because it will move an ACTIVE phase to the right.", originPhase.getTitle(), targetPosition);
        }

        String newPhaseId = getUniqueId(release.getId());

        // The clone is reset to planned, its tokens are erased and it is rewritten with the fresh
        // id, so it shares no identity or run state with the origin.
        final Phase newPhase = CiCloneHelper.cloneCi(originPhase);

        newPhase.resetToPlanned();
        CiHelper.eraseTokens(newPhase);
        CiHelper.rewriteWithNewId(newPhase, newPhaseId);

        // The title gets a suffix, so "Deploy" becomes "Deploy (copy)".
        newPhase.setTitle(newPhase.getTitle() + " (copy)");
        newPhase.setRelease(release);

        // The copy goes straight into the phase list at the checked index, before the repository
        // saves it.
        release.getPhases().add(targetPosition, newPhase);
        final Phase savedPhase = phaseRepository.create(release, newPhase);
        eventBus.publish(new PhaseCopiedEvent(savedPhase));

        return savedPhase;
    }

    /**
     * Duplicate a phase by ID.
     *
     * @param originPhaseId of the phase to duplicate
     * @return the new copied phase
     */
    @Timed
    public Phase duplicatePhase(String originPhaseId) {
        // Unlike copyPhase, this loads the phase from the repository, keeps the title unchanged
        // and places the new phase right below the origin. It also has no target-position checks.
        final Phase originPhase = findByIdWithoutDecorators(originPhaseId);
        final Release release = originPhase.getRelease();
        Preconditions.checkArgument(originPhase.isUpdatable(), "Can't duplicate phase '%s' because it is %s.", originPhase.getTitle(), originPhase.getStatus());
        String newPhaseId = getUniqueId(release.getId());

        final Phase duplicatedPhase = CiCloneHelper.cloneCi(originPhase);

        duplicatedPhase.resetToPlanned();
        CiHelper.eraseTokens(duplicatedPhase);
        CiHelper.rewriteWithNewId(duplicatedPhase, newPhaseId);

        // Duplicated phase is not a clone of a template
        duplicatedPhase.setOriginId(null);

        // The insert position is taken from where the origin sits in the release.
        release.addBelow(originPhaseId, duplicatedPhase);

        Phase savedDuplicatedPhase = phaseRepository.create(release, duplicatedPhase);
        eventBus.publish(new PhaseDuplicatedEvent(savedDuplicatedPhase));

        return savedDuplicatedPhase;
    }

    /**
     * Move a phase of the release from the origin index to the target index.
     *
     * @param release
     * @param movementIndexes
     * @return the moved phase
     */
    @Timed
    public Phase movePhase(Release release, MovementIndexes movementIndexes) {
        // Set the new phase order in memory
        final Phase movedPhase = release.movePhase(movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex());
        // This method checks neither indexes nor statuses. Release.movePhase reorders the list in
        // memory, and the repository then saves the moved phase.
        final Phase savedPhase = phaseRepository.move(release, movedPhase);
        eventBus.publish(new PhaseMovedEvent(savedPhase, movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex()));
        return savedPhase;
    }

    /**
     * The restart and the update of gates that refer to the phases share one transaction. The
     * result gives the restarted release and the phase ids to restore and already restored.
     */
    @Timed
    @IsTransactional
    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease, Release release) {
        var restartPhaseResult = phaseRestart.restartPhases(releaseId, phaseId, taskId, phaseVersion, resumeRelease, release);
        var restartedRelease = restartPhaseResult.release();
        // Update gates only after restartPhases completes successfully,
        // so that gates are not updated if restartPhases fails
        phaseRestart.updateGatesReferencingPhases(restartedRelease, restartPhaseResult.phaseIdsToRestore(), restartPhaseResult.restoredPhaseIds());
        // The restarted release is decorated with global and folder variables and the server URL
        // before it is returned.
        decoratorService.decorate(restartedRelease, Arrays.asList(ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES(), ReleaseServerUrlDecorator.SERVER_URL()));

        return restartedRelease;
    }

    @Timed
    public String getTitle(final String id) {
        return phaseRepository.getTitle(id);
    }

    /**
     * A planned phase may change its start date freely. A started phase passes only if the new
     * date equals the old one, and Objects.equal treats two nulls as equal.
     */
    private boolean isScheduledStartDateUpdatable(Phase original, Phase updated) {
        return original.isPlanned() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

    /**
     * A workflow release yields "Workflow tasks", any other release "New Phase".
     */
    private String getDefaultPhaseTitle(Release release) {
        return release.isWorkflow() ? DEFAULT_WORKFLOW_PHASE_TITLE : DEFAULT_RELEASE_PHASE_TITLE;
    }

}
