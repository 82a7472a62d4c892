/*
 * Manages the lifecycle of releases and templates: creating them blank, from a template or by
 * import, copying templates, looking them up in the live repository or the archive, updating,
 * deleting and requesting archiving. Most write paths follow one order: validate the input and
 * script permissions, assign an id through CiIdService under the target folder, persist through
 * ReleaseRepository, store teams through TeamService, decorate the returned object with variables,
 * security and server URL, then publish an event on the event bus. Template-based creation clones
 * the stored template, overlays caller metadata, picks the target folder and its teams, and shifts
 * child dates by the gap between template and release start. Script permission checks compare each
 * task's script, precondition and failure-handler text, so an update needs CREATE_EDIT_SCRIPT only
 * when that text changes or a new script-bearing task appears.
 */
package com.torrotro.xlrelease.service;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkDirTemplate;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.security.Permissions;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.security.RoleService;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlplatform.coc.dto.SCMTraceabilityData;
import com.torrotro.xlplatform.coc.service.PersistenceParams;
import com.torrotro.xlrelease.api.internal.DecoratorsCache;
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService;
import com.torrotro.xlrelease.api.internal.ReleaseServerUrlDecorator;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.configuration.ReleasePasswordSettings;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Category;
import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.CustomScriptTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.PreconditionType;
import com.torrotro.xlrelease.domain.PythonScript;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseExtension;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.ResolvableScriptTask;
import com.torrotro.xlrelease.domain.RoleIdExtension;
import com.torrotro.xlrelease.domain.ScriptDataComparable;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.Trigger;
import com.torrotro.xlrelease.domain.blackout.BlackoutMetadata;
import com.torrotro.xlrelease.domain.events.CreatedFromTemplate;
import com.torrotro.xlrelease.domain.events.CreatedFromTemplateByTrigger;
import com.torrotro.xlrelease.domain.events.CreatedWithoutTemplate;
import com.torrotro.xlrelease.domain.events.Imported;
import com.torrotro.xlrelease.domain.events.PermissionsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseArchiveRequestedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.ReleaseOverdueEvent;
import com.torrotro.xlrelease.domain.events.ReleaseUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TeamsUpdatedEvent;
import com.torrotro.xlrelease.domain.events.TemplateDeletingAction;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.FlagStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.exception.LogFriendlyNotFoundException;
import com.torrotro.xlrelease.planner.Planner;
import com.torrotro.xlrelease.planner.PlannerReleaseItem;
import com.torrotro.xlrelease.planner.PlannerReleaseTree;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.ReleaseInformation;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.repository.ReleaseSearchByParams;
import com.torrotro.xlrelease.repository.SecuredCis;
import com.torrotro.xlrelease.repository.TriggerRepository;
import com.torrotro.xlrelease.repository.query.ReleaseBasicDataExt;
import com.torrotro.xlrelease.risk.domain.progress.ReleaseProgress;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.SecuredCi;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import io.micrometer.core.annotation.Timed;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.Seconds;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import scala.Option;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkState;
import static com.torrotro.deployit.booter.local.utils.Strings.isNotEmpty;
import static com.torrotro.xlrelease.api.internal.EffectiveSecurityDecorator.EFFECTIVE_SECURITY;
import static com.torrotro.xlrelease.api.internal.ReleaseGlobalAndFolderVariablesDecorator.GLOBAL_AND_FOLDER_VARIABLES;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.ABORTED;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.ACTIVE_STATUSES;
import static com.torrotro.xlrelease.domain.status.ReleaseStatus.COMPLETED;
import static com.torrotro.xlrelease.repository.ReleaseSearchByParams.byParent;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_EDIT_SCRIPT;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;
import static com.torrotro.xlrelease.utils.Collectors.toMap;
import static com.torrotro.xlrelease.utils.PasswordVerificationUtils.replacePasswordIfNeeded;
import static com.torrotro.xlrelease.utils.PasswordVerificationUtils.replacePasswordPropertiesInCiIfNeededJava;
import static com.torrotro.xlrelease.variable.VariablePersistenceHelper.fixUpVariableIds;
import static java.lang.String.format;
import static java.util.Optional.empty;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.partitioningBy;
import static org.joda.time.Duration.ZERO;
import static scala.jdk.javaapi.OptionConverters.toJava;

@Service
public class ReleaseService implements ReleaseServiceExt {

    /**
     * Property name that scriptOf reads to get a task's script text.
     */
    final static String SCRIPT = "script";

    /**
     * Floor applied by getDurationOf whenever the computed duration is zero or negative, so a
     * release is never planned shorter than eight hours.
     */
    final static org.joda.time.Duration MIN_RELEASE_DURATION = org.joda.time.Duration.standardHours(8);

    private static final Logger logger = LoggerFactory.getLogger(ReleaseService.class);

    /**
     * Lazily filled by resolvableScriptTaskType(); volatile so a value written by one thread is
     * visible to others, and a race only means Type.valueOf runs more than once with the same
     * result.
     */
    private volatile Type resolvableScriptTaskType;

    private ReleaseRepository releaseRepository;

    private TriggerRepository triggerRepository;

    private CiIdService ciIdService;

    private ArchivingService archivingService;

    private VariableService variableService;

    private InternalMetadataDecoratorService decoratorService;

    private XLReleaseEventBus eventBus;

    private ReleaseSearchService releaseSearchService;

    private PhaseService phaseService;

    private TeamService teamService;

    private RoleService roleService;

    private PermissionChecker permissionChecker;

    private SecuredCis securedCis;

    private com.torrotro.xlplatform.coc.service.SCMTraceabilityService scmTraceabilityService;

    private ConfigurationService configurationService;

    /**
     * Spring supplies every collaborator through this constructor; the fields are only assigned
     * here and are never reassigned afterwards.
     */
    @Autowired
    public ReleaseService(ReleaseRepository releaseRepository, TriggerRepository triggerRepository, CiIdService ciIdService, ArchivingService archivingService, VariableService variableService, InternalMetadataDecoratorService decoratorService, XLReleaseEventBus eventBus, ReleaseSearchService releaseSearchService, PhaseService phaseService, TeamService teamService, RoleService roleService, PermissionChecker permissionChecker, SecuredCis securedCis, com.torrotro.xlplatform.coc.service.SCMTraceabilityService scmTraceabilityService, ConfigurationService configurationService) {
        this.releaseRepository = releaseRepository;
        this.triggerRepository = triggerRepository;
        this.ciIdService = ciIdService;
        this.archivingService = archivingService;
        this.variableService = variableService;
        this.decoratorService = decoratorService;
        this.eventBus = eventBus;
        this.releaseSearchService = releaseSearchService;
        this.phaseService = phaseService;
        this.teamService = teamService;
        this.roleService = roleService;
        this.permissionChecker = permissionChecker;
        this.securedCis = securedCis;
        this.scmTraceabilityService = scmTraceabilityService;
        this.configurationService = configurationService;
    }

    /**
     * Checks only the live repository; archived releases report false here, which is why getStatus
     * and findByIdIncludingArchived consult the archive separately.
     */
    @Timed
    public boolean exists(String id) {
        return releaseRepository.exists(id);
    }

    @Timed
    public Release createWithoutTemplate(Release release) {
        // Delegates with a null folder, which places the release in the root folder.
        return createWithoutTemplate(release, null);
    }

    @Timed
    public Release createWithoutTemplate(final Release release, @Nullable final String folderId) {

        // With no original to compare against, the caller needs CREATE_EDIT_SCRIPT as soon as any
        // task carries a script, a Jython precondition or a failure script; the check runs before
        // anything is mutated.
        checkCreateEditScriptPermissionOnTemplate(release, null);

        release.checkDatesValidityForRelease();
        validateCustomArchiveAgeHours(release);
        // A null folderId falls back to the root folder, but a non-null value that is not a folder
        // id is rejected instead of silently falling back.
        String parentId = Ids.ROOT_FOLDER_ID;
        if (folderId != null) {
            if (!Ids.isFolderId(folderId)) {
                throw new IllegalArgumentException("FolderId is not a valid folder id: " + folderId);
            }
            parentId = folderId;
        }

        // The generated id is built under the parent, so the folder is encoded in it;
        // Ids.isInRootFolder below reads that back.
        String releaseId = ciIdService.getUniqueId(release.getType(), parentId);
        release.setId(releaseId);
        release.setStatus(ReleaseStatus.PLANNED);
        release.updateRealFlagStatus();
        // Gives the release a fresh random calendar token and leaves the calendar unpublished.
        initReleaseCalendar(release);
        logger.info("Creating empty release " + releaseId);
        // Builds the release's variables from its own content, using ciIdService to assign ids to
        // the new ones.
        VariablePersistenceHelper.scanAndBuildNewVariables(release, release, ciIdService);
        // Only releases placed directly in the root folder get a default "Release Admin" team
        // here; it receives the release permissions and the owner as member, but not the current
        // user.
        if (Ids.isInRootFolder(release.getId())) {
            addDefaultTeam(release, "Release Admin", XLReleasePermissions.getReleasePermissions(), false, true);
        }

        // Every new release starts with one blank phase, built by phaseService with no title or
        // position arguments.
        addFirstBlankPhase(release);

        // Teams are stored only after the release itself is created; saveTeams does nothing for an
        // empty team list and otherwise publishes a PermissionsUpdatedEvent.
        Release created = releaseRepository.create(release, new CreatedWithoutTemplate());
        saveTeams(release);

        // Decoration is applied to the object returned by the repository, which is also the one
        // returned to the caller and carried by the event.
        teamService.decorateWithEffectiveTeams(created);
        decoratorService.decorate(
                created,
                Arrays.asList(
                        GLOBAL_AND_FOLDER_VARIABLES(),
                        EFFECTIVE_SECURITY(),
                        ReleaseServerUrlDecorator.SERVER_URL()
                )
        );

        // The creation event carries no source, unlike template-based creation which passes
        // CreatedFromTemplate.
        eventBus.publish(new ReleaseCreatedEvent(created, null));

        return created;
    }

    /**
     * @param templateId      the template to base a release on
     * @param releaseMetadata data for the new release used to override properties in the template such as title, owner, etc.
     * @return the new release
     */
    @Timed
    public Release createFromTemplate(final String templateId, Release releaseMetadata) {
        // Passes a null folder, so the target folder is resolved from the template settings.
        return createFromTemplate(templateId, releaseMetadata, null);
    }

    @Timed
    public Release createFromTemplate(final String templateId, Release releaseMetadata, @Nullable final String folderId) {
        // A null triggerId marks the release as manually created: no trigger link is stored and
        // createdFromTrigger stays false.
        return createFromTemplate(templateId, releaseMetadata, null, folderId);
    }

    /**
     * Unpacks the API form; on this path no extra tags are added and no trigger is involved.
     */
    @Timed
    public Release createFromTemplate(final String templateId, CreateRelease createRelease) {
        String releaseTitle = createRelease.getReleaseTitle();
        Map<String, Object> variableValues = createRelease.getVariables();
        Date scheduledStartDate = createRelease.getScheduledStartDate();
        boolean autoStart = createRelease.getAutoStart();
        String folderId = createRelease.getFolderId();

        return createFromTemplate(templateId, folderId, releaseTitle, createRelease.getReleaseOwner(), variableValues, Collections.emptyList(), autoStart, scheduledStartDate, null, createRelease.getStartedFromTaskId());
    }

    /**
     * @param templateId         the template to base a release on
     * @param folderId           the target folder id
     * @param releaseTitle       release title
     * @param releaseOwner       the owner of the release
     * @param variableValues     map of values for individual variables indexed by variable key
     * @param releaseTags        list of tags that will be added to the newly created release
     * @param autoStart          flag used to set the autoStart attribute of the release
     * @param scheduledStartDate scheduled start date of release
     * @return the new release
     */
    public Release createFromTemplate(final String templateId, final String folderId, final String releaseTitle,
                                      final String releaseOwner, Map<String, Object> variableValues, List<String> releaseTags,
                                      boolean autoStart, @Nullable Date scheduledStartDate, @Nullable String triggerId, @Nullable final String startedFromTaskId) {
        // Loads the template with decorators before delegating to the overload that takes the
        // template object.
        Release template = findById(templateId, ResolveOptions.WITH_DECORATORS());
        return createFromTemplate(template, folderId, releaseTitle,
                releaseOwner, variableValues, releaseTags, autoStart, scheduledStartDate, triggerId, startedFromTaskId);
    }

    public Release createFromTemplate(final Release template, final String folderId, final String releaseTitle,
                                      final String releaseOwner, Map<String, Object> variableValues, List<String> releaseTags,
                                      boolean autoStart, @Nullable Date scheduledStartDate, @Nullable String triggerId, @Nullable final String startedFromTaskId) {

        final String templateId = template.getId();
        // Fails with an argument error when the id points to a release rather than a template.
        Checks.checkArgument(template.isTemplate(), String.format("%s is not a template", templateId));

        // A title is mandatory here; null and "" are both rejected before any work is done.
        if (releaseTitle == null || releaseTitle.isEmpty()) {
            throw new IllegalArgumentException(String.format("a release title is required when creating a release from a template. Template ID: %s", templateId));
        }

        Release createdRelease = null;

        // When a trigger fires while concurrent triggered releases are disallowed and at least one
        // is still running, nothing is created and null is returned, so trigger callers must
        // handle null; the running count is queried a second time only for the warning.
        if (triggerId != null && !canTriggerReleases(template)) {
            int runningReleases = getRunningTriggeredReleasesCount(template.getCiUid());
            logger.warn("Trigger tried to create a release from template '{}' while concurrent triggered releases is disabled and {} releases were already running", Ids.getName(templateId), runningReleases);
        } else {
            // The scheduled start defaults to the current time; the metadata object is a modified
            // clone of the template that carries only overrides for the real creation step.
            Release releaseMetadata = getReleaseParams(template, releaseTitle, releaseTags, releaseOwner, variableValues,
                    scheduledStartDate == null ? LocalDateTime.now() : new LocalDateTime(scheduledStartDate), autoStart, startedFromTaskId);
            // The private overload reloads the stored template by id, so the metadata built above
            // only supplies the values it overrides.
            createdRelease = createFromTemplate(templateId, releaseMetadata, triggerId, folderId);
        }
        return createdRelease;
    }

    /**
     * True when the template allows concurrent triggered releases, or when none of its triggered
     * releases is currently running; for example, concurrency disabled with one running release
     * gives false.
     */
    public boolean canTriggerReleases(final Release template) {
        return template.isAllowConcurrentReleasesFromTrigger() ||
                (getRunningTriggeredReleasesCount(template.getCiUid()) == 0);
    }

    public int getRunningTriggeredReleasesCount(final Integer templateCiUId) {
        return triggerRepository.getRunningTriggeredReleasesCount(templateCiUId);
    }

    /**
     * Links the new release to the trigger and the template by their numeric uids; the trigger
     * must still exist, since its uid is read without a null check.
     */
    private void insertTriggeredRelease(final Release template, final Release createdRelease, final String triggerId) {
        Integer templateUid = template.getCiUid();
        Integer triggeredReleaseUid = createdRelease.getReleaseUid();
        Trigger trigger = triggerRepository.find(triggerId);
        Integer triggerUid = trigger.getCiUid();
        triggerRepository.insertTriggeredRelease(templateUid, triggerUid, triggeredReleaseUid);
    }

    /**
     * Works on a clone so the caller's template object is not changed; the id is cleared because
     * the real id is assigned later during creation.
     */
    private Release getReleaseParams(final Release originalTemplate, final String releaseTitle,
                                     final Collection<String> releaseTags, final String releaseOwner,
                                     Map<String, Object> variableValues, LocalDateTime scheduledStartDate,
                                     boolean autostart, final String startedFromTaskId) {
        Release clonedTemplate = CiCloneHelper.cloneCi(originalTemplate);
        clonedTemplate.setId(null);
        clonedTemplate.setTitle(releaseTitle);
        clonedTemplate.setOriginTemplateId(originalTemplate.getId());
        clonedTemplate.getTags().addAll(releaseTags);
        clonedTemplate.setOwner(releaseOwner);
        // A release started from a task records that task and takes the root release id derived
        // from the task id.
        if (startedFromTaskId != null) {
            clonedTemplate.setStartedFromTaskId(startedFromTaskId);
            clonedTemplate.setRootReleaseId(Ids.releaseIdFrom(startedFromTaskId));
        }

        // Caller keys are normalised with VariableHelper.withoutVariableSyntax before lookup; keys
        // with no matching variable on the template are ignored rather than rejected.
        final Map<String, Variable> variablesByKeys = clonedTemplate.getVariablesByKeys();
        variableValues.forEach((k, v) ->
                ofNullable(variablesByKeys.get(VariableHelper.withoutVariableSyntax(k))).ifPresent(
                        variable -> variable.setUntypedValue(v)));

        clonedTemplate.setAutoStart(autostart);

        // The clone serves as both release and template, so its start becomes scheduledStartDate
        // and its due date becomes that start plus the template's duration.
        setDatesFromTemplate(clonedTemplate, clonedTemplate, scheduledStartDate);

        return clonedTemplate;
    }

    private Release createFromTemplate(final String templateId, final Release releaseMetadata, @Nullable final String triggerId, @Nullable String folderId) {
        // Dates and the custom archive age are validated on the metadata before any repository
        // access.
        releaseMetadata.checkDatesValidityForRelease();
        validateCustomArchiveAgeHours(releaseMetadata);

        // The previous work directory is kept so it can be restored; a new "artifact" directory is
        // used while template attachments are copied, cleanOnFinally disposes of it, and the
        // finally block restores the old one only when one existed.
        WorkDir previousWorkDir = WorkDirContext.get();
        WorkDirContext.initWorkdir("artifact");
        try {
            return WorkDirTemplate.cleanOnFinally(workDir -> {
                String targetFolderId = folderId;
                // The stored template is reloaded here instead of reusing the metadata, so the
                // release starts from the persisted phases, tasks and teams.
                Release template = releaseRepository.findById(templateId);
                teamService.decorateWithStoredTeams(template);
                // Attachment files are resolved while the artifact work directory is active.
                resolveAttachmentFiles(template);
                // Captured before copying, because the copy takes the metadata's scheduled start
                // and the template's own start is needed to compute the shift.
                Date templateReferenceDate = template.getScheduledStartDate();

                Release release = copyPropertiesFromMetatadataAndMakeTemplateAnActualRelease(template, releaseMetadata, templateId, triggerId != null);

                // Variables that require a value and are shown on release start must be filled,
                // otherwise creation fails with an argument error.
                checkRequiredOnReleaseStartVariables(release);

                // Empty and root targets are allowed; anything else must be a folder id.
                if (!Strings.isNullOrEmpty(targetFolderId) && !Ids.isFolderId(targetFolderId) && !Ids.isRoot(targetFolderId)) {
                    throw new IllegalArgumentException(String.format("'%s' is not a valid folder id", targetFolderId));
                }
                // When the template forbids overriding the target folder, only the name parts of
                // the two ids are compared, and any mismatch rejects the request.
                if (!template.getAllowTargetFolderOverride()) {
                    String defaultTargetFolderIdName = Ids.getName(template.getDefaultTargetFolderId());
                    String targetFolderIdName = Ids.getName(targetFolderId);
                    if (!defaultTargetFolderIdName.equals(targetFolderIdName)) {
                        throw new IllegalArgumentException(String.format("Folder value does not match default target folder set on the template with title '%s'", template.getTitle()));
                    }
                } else if (Strings.isNullOrEmpty(targetFolderId)) {
                    targetFolderId = template.getDefaultTargetFolderId();
                }

                String releaseId;
                // At this point release.getId() is still the template's id, so the comparison is
                // between the template's effective security and the destination folder's.
                if (!Strings.isNullOrEmpty(targetFolderId) && !Ids.isRoot(targetFolderId)) {
                    // Template teams are dropped when the destination folder has a different effective security
                    SecuredCi source = securedCis.getEffectiveSecuredCi(release.getId());
                    SecuredCi destination = securedCis.getEffectiveSecuredCi(targetFolderId);
                    if (!source.getSecurityUid().equals(destination.getSecurityUid())) {
                        logger.info("Teams from template " + template.getId() + " have been removed from the release. They will be inherited from the folder.");
                        // Tasks assigned to a team that the destination folder does not have lose
                        // their assignment, except team values that contain variables; then the
                        // release's own teams are dropped so it inherits the folder's.
                        release = removeMissingTeamsFromTasks(release, teamService.getEffectiveTeams(targetFolderId));
                        release.setTeams(new ArrayList<>());
                    }
                    // Rewrites the release and its children with a fresh id under the target
                    // folder.
                    releaseId = rewriteWithNewId(release, targetFolderId);
                } else {
                    // Without a target folder, the new id is created under the template's own
                    // parent.
                    releaseId = rewriteWithNewId(release);
                }

                // A release that would land in the root folder but was started from a release that
                // lives in a folder is moved into that root release's folder; a root release that
                // cannot be found counts as not in a folder.
                boolean shouldFolderOfRootReleaseBeUsed = Ids.isInRootFolder(releaseId) && isNotEmpty(release.getRootReleaseId()) && isRootReleaseInFolder(release.getRootReleaseId());
                if (shouldFolderOfRootReleaseBeUsed) {
                    releaseId = rewriteWithNewId(release, Ids.getParentId(releaseRepository.getFullId(release.getRootReleaseId())));
                }

                // A template without its own scheduled start uses the earliest start among its
                // direct children as reference.
                if (templateReferenceDate == null) {
                    templateReferenceDate = findFirstStartDate(release);
                }
                // Children shift by the gap between reference and release start; for example, a
                // reference at 09:00 and a release start two days later at 10:00 gives 49 hours,
                // so 176400 seconds. With no reference at all nothing moves.
                if (templateReferenceDate != null) {
                    int offsetSeconds = Seconds.secondsBetween(new DateTime(templateReferenceDate), new DateTime(release.getScheduledStartDate())).getSeconds();
                    release.moveChildren(offsetSeconds);
                }

                // The "Template Owner" team only applies to templates and is never carried into a
                // release.
                removeTemplateOwnerTeams(release);

                // Adds the owner to the admin team and keeps a copy of the team as it was before,
                // for the update event after creation.
                Optional<Team> teamToBeUpdated = configureAdminTeam(release);

                // clear comments and attributes
                release.clearComments();
                release.clearTaskModificationAttributes();
                release.updateRealFlagStatus();

                // Triggered releases take their tenant id from the trigger.
                if (triggerId != null) {
                    release.setTenantId(triggerRepository.getTenantIdForTrigger(triggerId));
                }

                logger.info("Creating new release " + releaseId + " from template " + templateId);

                Release created = releaseRepository.create(release, new CreatedFromTemplate(templateId));
                // The events carry the admin team as it was before the owner was added and the
                // created release's admin team.
                teamToBeUpdated.ifPresent(team -> {
                    eventBus.publish(TeamUpdatedEvent.apply(created, team, created.getAdminTeam()));
                    eventBus.publish(TeamsUpdatedEvent.apply(created.getId()));
                    }
                );
                // Team ids are cleared so the platform stores new teams for the release instead of
                // overwriting the template's.
                if (!release.getTeams().isEmpty()) {
                    //Reset team ids, so they're new generated.
                    release.getTeams().forEach(team -> team.setId(null));
                    //Save to the new release
                    teamService.saveTeamsToPlatform(release);
                }

                // Decorates the local release object, which is also the value returned below.
                decoratorService.decorate(
                        release,
                        Arrays.asList(
                                GLOBAL_AND_FOLDER_VARIABLES(),
                                EFFECTIVE_SECURITY(),
                                ReleaseServerUrlDecorator.SERVER_URL()
                        )

                );

                // Triggered releases are linked to their trigger and announced with the trigger as
                // source; releases started from a task get no creation event, only a trace log;
                // all others are announced as created from the template.
                if (null != triggerId) {
                    insertTriggeredRelease(template, created, triggerId);
                    eventBus.publish(new ReleaseCreatedEvent(release, new CreatedFromTemplateByTrigger(templateId, triggerId)));
                } else if (null != release.getStartedFromTaskId()) {
                    logger.trace("Release {} was created from task id {}", releaseId, release.getStartedFromTaskId());
                } else {
                    eventBus.publish(new ReleaseCreatedEvent(release, new CreatedFromTemplate(templateId)));
                }

                // Published on every path, including when the team list is empty.
                eventBus.publish(new PermissionsUpdatedEvent(release.getTeams()));

                return release;
            });
        } finally {
            if (null != previousWorkDir) {
                WorkDirContext.setWorkDir(previousWorkDir);
            }
        }
    }

    /**
     * A root release that cannot be found counts as not being in a folder instead of failing
     * creation.
     */
    private boolean isRootReleaseInFolder(final String rootReleaseId) {
        try {
            return Ids.isInFolder(releaseRepository.getFullId(rootReleaseId));
        } catch (LogFriendlyNotFoundException ex) {
            return false;
        }

    }

    /**
     * Changes the release in place and returns the same object.
     */
    private Release removeMissingTeamsFromTasks(Release release, List<Team> destinationTeams) {
        release.getAllTasks().forEach(task -> {
            if (task.getTeam() != null && !VariableHelper.containsVariables(task.getTeam())
                    && destinationTeams.stream().noneMatch(team -> team.getTeamName().equals(task.getTeam()))) {
                task.setTeam(null);
            }
        });

        return release;
    }

    /**
     * getPath is called only for its side effect of resolving each attachment's file while the
     * work directory is active; attachments without a file are skipped.
     */
    private void resolveAttachmentFiles(Release release) {
        if (release.getAttachments() != null) {
            for (Attachment attachment : release.getAttachments()) {
                //Resolve file and initialise File object
                if (attachment.getFile() != null) {
                    attachment.getFile().getPath();
                }
            }
        }
    }

    /**
     * Returns the admin team as it was before the owner was added, for the update event; empty
     * when there is no admin team or no owner, in which case nothing changes.
     */
    private Optional<Team> configureAdminTeam(Release release) {
        Team team = release.getAdminTeam();
        if (team != null && release.getOwner() != null) {
            Team teamToBeUpdated = CiCloneHelper.cloneCi(team);
            team.addMember(release.getOwner());
            return Optional.of(teamToBeUpdated);
        } else {
            return Optional.empty();
        }
    }

    private void removeTemplateOwnerTeams(Release release) {
        // Matches by team name with a null-safe equality, so teams without a name are kept.
        release.getTeams().removeIf(team -> Objects.equal(team.getTeamName(), "Template Owner"));
    }

    private void checkRequiredOnReleaseStartVariables(Release release) {
        for (Variable variable : release.getVariables()) {
            if (variable.getRequiresValue() && variable.getShowOnReleaseStart()) {
                checkArgument(!variable.isValueEmpty(), format("Variable ${%s} is not provided", variable.getKey()));
            }
        }
    }

    /**
     * Returns the earliest non-null start among direct children, or null when there are none or
     * all are null; for [null, 11:00, 09:00] the result goes null, 11:00, then 09:00.
     */
    private Date findFirstStartDate(Release template) {
        Date result = null;
        List<PlanItem> children = template.getChildren();
        for (PlanItem item : children) {
            Date itemStartDate = item.getScheduledStartDate();
            if (result == null || (itemStartDate != null && itemStartDate.before(result))) {
                result = itemStartDate;
            }
        }
        return result;
    }

    @Timed
    public Release createTemplate(final Release templateData) {
        return createTemplate(templateData, null);
    }

    @Timed
    public Release createTemplate(final Release templateData, final String parentId) {
        // Template date rules are checked here, not the release rules.
        templateData.checkDatesValidityForTemplate();
        validateCustomArchiveAgeHours(templateData);

        Release template = templateData;

        // Creating a template that already holds scripts needs CREATE_EDIT_SCRIPT, the same as a
        // new release.
        checkCreateEditScriptPermissionOnTemplate(template, null);

        // A null parent places the template in the root folder.
        template.setId(ciIdService.getUniqueId(template.getType(), parentId != null ? parentId : Ids.ROOT_FOLDER_ID));
        template.setStatus(ReleaseStatus.TEMPLATE);
        addFirstBlankPhase(template);
        // Only root-level templates get default teams: "Release Admin" with view-template, release
        // and trigger permissions and no members, and "Template Owner" with template-only
        // permissions and the current user as member.
        if (parentId == null) {
            List<String> adminTeamPermissions = Lists.newArrayList(XLReleasePermissions.VIEW_TEMPLATE.getPermissionName());
            adminTeamPermissions.addAll(XLReleasePermissions.getReleasePermissions());
            adminTeamPermissions.addAll(XLReleasePermissions.getTriggerPermissions());
            addDefaultTeam(template, "Release Admin", adminTeamPermissions, false, false);
            addDefaultTeam(template, "Template Owner", XLReleasePermissions.getTemplateOnlyPermissions(), true, false);
        }

        VariablePersistenceHelper.scanAndBuildNewVariables(template, template, ciIdService);
        replacePasswordPropertiesInCiIfNeededJava(empty(), template);
        // Category titles are sanitised before storage; the same happens in updateTemplate.
        template.setCategories(Category.sanitizeTitles(template.getCategories()));
        // The creation event is published before teams are stored, unlike createWithoutTemplate
        // where the event comes last.
        template = releaseRepository.create(template, null);
        eventBus.publish(new ReleaseCreatedEvent(template, null));
        saveTeams(template);

        teamService.decorateWithEffectiveTeams(template);
        decoratorService.decorate(
                template,
                Arrays.asList(
                        GLOBAL_AND_FOLDER_VARIABLES(),
                        EFFECTIVE_SECURITY(),
                        ReleaseServerUrlDecorator.SERVER_URL()
                )
        );

        return template;
    }

    @Timed
    public Release copyTemplate(final String templateId, final String title, final String description) {
        // Same work directory handling as template-based creation: a temporary "artifact"
        // directory for attachments, restored to the previous one afterwards when one existed.
        WorkDir previousWorkDir = WorkDirContext.get();
        WorkDirContext.initWorkdir("artifact");
        try {
            return WorkDirTemplate.cleanOnFinally(workDir -> {
                // findById decorates with stored teams and applies the password policy, so the
                // copy starts from the decorated template.
                final Release newTemplate = findById(templateId);
                // Permission is checked against the source template before its id is rewritten.
                final boolean userHasPermissionToEditTemplate = permissionChecker.hasPermission(EDIT_TEMPLATE, newTemplate);

                // The copy gets a new id in the same parent folder as the source.
                rewriteWithNewId(newTemplate);
                newTemplate.setTitle(title);
                newTemplate.setDescription(description);
                VariablePersistenceHelper.scanAndBuildNewVariables(newTemplate, newTemplate, ciIdService);

                // Without edit rights on the source, the copy keeps no passwords: password
                // variables, the script user password, its variable mapping entry and password
                // task fields are all cleared.
                if (!userHasPermissionToEditTemplate) {
                    clearPasswordVariables(newTemplate);
                    newTemplate.setScriptUserPassword(null);
                    if (newTemplate.getVariableMapping() != null && newTemplate.getVariableMapping().containsKey("scriptUserPassword")) {
                        newTemplate.getVariableMapping().remove("scriptUserPassword");
                    }
                    clearPasswordFields(newTemplate);
                }

                // The current user becomes a member of the copy's "Template Owner" team, if one
                // exists.
                newTemplate.getTeams().stream()
                        .filter(team -> team.getTeamName().equals("Template Owner"))
                        .forEach(ownerTeam -> ownerTeam.addMember(Permissions.getAuthenticatedUserName()));

                // Team ids are cleared both before creation and on the saved copy, so saveTeams
                // stores new teams instead of changing the source template's teams.
                newTemplate.getTeams().forEach(t -> t.setId(null));
                Release savedTemplate = releaseRepository.create(newTemplate, new CreatedFromTemplate(templateId));
                savedTemplate.getTeams().forEach(team -> team.setId(null));
                saveTeams(savedTemplate);
                teamService.decorateWithStoredTeams(savedTemplate);

                // The copy is decorated without EFFECTIVE_SECURITY, unlike the creation paths.
                decoratorService.decorate(
                        savedTemplate,
                        Arrays.asList(
                                GLOBAL_AND_FOLDER_VARIABLES(),
                                ReleaseServerUrlDecorator.SERVER_URL()
                        )
                );
                eventBus.publish(new ReleaseDuplicatedEvent(savedTemplate));

                return savedTemplate;
            });
        } finally {
            if (null != previousWorkDir) {
                WorkDirContext.setWorkDir(previousWorkDir);
            }
        }
    }

    private void clearPasswordVariables(final Release release) {
        // The list is copied, but the variable objects are shared, so the release's password
        // variables end up with null values; every password variable is cast to
        // PasswordStringVariable.
        final List<Variable> copiedVariables = new ArrayList<>(release.getVariables());
        copiedVariables.stream().filter(Variable::isPassword).forEach(variable -> ((PasswordStringVariable) variable).setValue(null));
    }

    /**
     * Each password property with a value is set to "" and its task is flagged as needing
     * attention with an explanatory comment.
     */
    private void clearPasswordFields(final Release release) {
        final Changes changes = new Changes();
        final String flagComment = "Password was cleared when this template was copied.";
        release.getAllTasks().forEach(task -> {
            task.getTaskType().getDescriptor().getPropertyDescriptors().stream()
                    .filter(PropertyDescriptor::isPassword)
                    .forEach(pd -> {
                        if (null != pd.get(task)) {
                            task.setProperty(pd.getName(), "");
                            task.setFlagStatus(FlagStatus.ATTENTION_NEEDED);
                            task.setFlagComment(flagComment);
                            changes.update(task);
                        }
                    });

            // Custom script tasks also keep password inputs on their Python script, which are
            // cleared and flagged the same way.
            if (task instanceof CustomScriptTask) {
                final PythonScript pythonScript = ((CustomScriptTask) task).getPythonScript();
                pythonScript.getInputProperties().stream().filter(PropertyDescriptor::isPassword).forEach(pd -> {
                    if (null != pd.get(pythonScript)) {
                        pythonScript.setProperty(pd.getName(), "");
                        task.setFlagStatus(FlagStatus.ATTENTION_NEEDED);
                        task.setFlagComment(flagComment);
                        changes.update(pythonScript);
                        changes.update(task);
                    }
                });
            }
        });
    }

    /**
     * Takes the template's properties and overrides them from the release metadata begin used to create a release.  Then
     * makes this release an actual release. So we can assume that the phases, phase orders, task orders, etc. are the
     * same.
     *
     * @param template    The release template used to create this release.
     * @param metadata    Release metadata used to create the new release.
     * @param templateId  id of the template
     * @return  the new release
     */
    private Release copyPropertiesFromMetatadataAndMakeTemplateAnActualRelease(final Release template, final Release metadata,
                                                                               final String templateId, boolean createdFromTrigger) {
        // Works on a clone so the template object loaded by the caller is not changed.
        Release release = CiCloneHelper.cloneCi(template);

        // Takes the larger limit of metadata and template; for example, metadata 1 and template 3
        // gives 3.
        int maxConcurrentReleases = Math.max(metadata.getMaxConcurrentReleases(), release.getMaxConcurrentReleases());
        release.setMaxConcurrentReleases(maxConcurrentReleases);
        release.setStatus(ReleaseStatus.PLANNED);
        release.setDescription(metadata.getDescription());
        release.setTitle(metadata.getTitle());
        release.setScheduledStartDate(metadata.getScheduledStartDate());
        release.setDueDate(metadata.getDueDate());
        release.setPlannedDuration(metadata.getPlannedDuration());
        // A missing owner falls back to the authenticated user; for workflows the owner is also
        // set on every task.
        String owner = metadata.hasOwner() ? metadata.getOwner() : Permissions.getAuthenticatedUserName();
        release.setOwner(owner);
        if (release.isWorkflow()) {
            release.getAllTasks().forEach(t -> t.setOwner(owner));
        }
        release.setAutoStart(metadata.isAutoStart());
        release.setAbortOnFailure(metadata.isAbortOnFailure());
        release.setArchiveRelease(metadata.isArchiveRelease());
        release.setCustomArchiveAgeHours(metadata.getCustomArchiveAgeHours());
        release.setAllowPasswordsInAllFields(metadata.isAllowPasswordsInAllFields());
        release.setDisableNotifications(metadata.isDisableNotifications());
        // Keeps the template's attachments, resolved earlier in the artifact work directory.
        release.setAttachments(template.getAttachments());
        // Template tags are kept only when the metadata has null tags; an empty list replaces
        // them.
        if (metadata.getTags() != null) {
            release.setTags(metadata.getTags());
        }
        release.setFlagStatus(metadata.getFlagStatus());
        release.setFlagComment(metadata.getFlagComment());
        release.setOriginTemplateId(templateId);
        release.setCreatedFromTrigger(createdFromTrigger);
        release.setScriptUsername(metadata.getScriptUsername());
        release.setScriptUserPassword(replacePasswordIfNeeded(release.getScriptUserPassword(), metadata.getScriptUserPassword()));
        release.setStartedFromTaskId(metadata.getStartedFromTaskId());
        release.setRootReleaseId(metadata.getRootReleaseId());
        release.setVariableMapping(metadata.getVariableMapping());

        // Each release gets its own calendar token rather than the template's.
        initReleaseCalendar(release);
        // Caller variable values are copied first, then scanAndAddNewVariables adds variables
        // referenced in content, and finally ids are fixed up against the template id.
        copyReleaseVariablesFromMetadata(release, metadata);

        release.scanAndAddNewVariables();

        fixUpVariableIds(templateId, release.getVariables(), ciIdService);

        // The risk profile is overridden only when both objects support the property and the
        // metadata value is not null.
        if (metadata.hasProperty("riskProfile") && release.hasProperty("riskProfile") && metadata.getProperty("riskProfile") != null) {
            release.setProperty("riskProfile", metadata.getProperty("riskProfile"));
        }
        return release;
    }

    /**
     * Metadata variables are matched by key; a matching variable must have the same type,
     * otherwise creation fails, and unknown keys are appended as new variables after the existing
     * ones.
     */
    private void copyReleaseVariablesFromMetadata(final Release release, final Release metadata) {
        Map<String, Variable> variableMap = release.getVariablesByKeys();
        List<Variable> newVariables = new ArrayList<>();

        metadata.getVariables().forEach(variable -> {
            String variableKey = variable.getKey();
            if (variableMap.containsKey(variableKey)) {
                    Variable releaseVariable = variableMap.get(variableKey);
                    Checks.checkArgument(releaseVariable.getType().equals(variable.getType()), "Provided variable '%s' has type '%s', but expected type is '%s'.",
                            variable.getKey(), variable.getType(), releaseVariable.getType());
                    if (releaseVariable.isPassword()) {
                        // For triggered releases the metadata password is taken as is; otherwise
                        // replacePasswordIfNeeded decides between the template value and the
                        // metadata value, and any non-null result is stored encrypted.
                        Object passwordValue = (release.isCreatedFromTrigger()) ? variable.getValue() : replacePasswordIfNeeded(releaseVariable.getValue(), variable.getValue());
                        releaseVariable.setUntypedValue(java.util.Objects.isNull(passwordValue) ? null : PasswordEncrypter.getInstance().ensureEncrypted(passwordValue.toString()));
                    } else {
                        releaseVariable.setUntypedValue(variable.getValue());
                    }
                } else {
                    logger.warn("Variable {} not found on a template ${}. It will be added.", variableKey, release.getOriginTemplateId());
                    newVariables.add(variable);
                }
        });

                List<Variable> allVariables = new ArrayList<>(release.getVariables());
                allVariables.addAll(newVariables);
                release.setVariables(allVariables);
    }

    /**
     * Uses the most significant 64 bits of a random UUID as the token, written as a decimal string
     * that can be negative.
     */
    private void initReleaseCalendar(Release newRelease) {
        Long token = UUID.randomUUID().getMostSignificantBits();
        newRelease.setCalendarLinkToken(token.toString());
        newRelease.setCalendarPublished(false);
    }

    @Timed
    public Release findById(final String releaseId) {
        // The repository result goes through decorate, which adds stored teams, blackout data,
        // variables, security and server URL, then applies the password policy.
        Release release = releaseRepository.findById(releaseId);
        return decorate(release);
    }


    @Timed
    public Release findById(final String releaseId, final boolean includeRoleIds) {
        Release release = findById(releaseId);
        // Role ids are added only on request, because they need one role lookup per role name.
        if (includeRoleIds) {
            return decorateWithRoleIdExtension(release);
        }
        return release;
    }

    private Release decorateWithRoleIdExtension(final Release release) {
        // Collects role names across all effective teams, then maps each role's id to its name;
        // Collectors.toMap throws IllegalStateException when two names yield the same id. The
        // extension is appended only when at least one role was found.
        Set<String> roleNames = teamService.getEffectiveTeams(release).stream()
                .flatMap(team -> team.getRoles().stream())
                .collect(Collectors.toSet());
        Map<String, String> idsToNames = roleNames
                .stream()
                .map(name -> roleService.getRoleForRoleName(name))
                .collect(Collectors.toMap(Role::getId, Role::getName));
        if (!idsToNames.isEmpty()) {
            RoleIdExtension roleIdsExtension = new RoleIdExtension(release.getId(), idsToNames);
            List<ReleaseExtension> updatedExtensions = new ArrayList<>(release.getExtensions());
            updatedExtensions.add(roleIdsExtension);
            release.setExtensions(updatedExtensions);
        }
        return release;
    }

    @Timed
    public Release findById(final String releaseId, final ResolveOptions resolveOptions) {
        Release release = releaseRepository.findById(releaseId, resolveOptions);
        // Options without decorators return the raw repository object, with no teams, variables or
        // password policy applied.
        if (resolveOptions.hasDecorators()) {
            return decorate(release);
        } else {
            return release;
        }
    }

    @Timed
    public Release findByIdInArchive(final String releaseId, final boolean includeRoleIds) {
        Release release = findByIdInArchive(releaseId);
        return includeRoleIds ? decorateWithRoleIdExtension(release) : release;
    }

    @Timed
    public Release findByIdInArchive(String releaseId) {
        // Archived releases get only variable, security and server URL decoration, with no stored
        // teams, blackout data or password policy.
        Release release = archivingService.getRelease(releaseId);
        decoratorService.decorate(release, Arrays.asList(
                GLOBAL_AND_FOLDER_VARIABLES(),
                EFFECTIVE_SECURITY(),
                ReleaseServerUrlDecorator.SERVER_URL()
        ));
        return release;
    }

    @Timed
    public Release findByIdIncludingArchived(final String releaseId) {
        return findByIdIncludingArchived(releaseId, ResolveOptions.WITH_DECORATORS());
    }

    @Timed
    public Release findByIdIncludingArchived(final String releaseId, final ResolveOptions resolveOptions) {
        // The live repository is tried first; archived releases are loaded with the fixed archive
        // decoration, so resolveOptions applies only to live releases. A release in neither place
        // raises LogFriendlyNotFoundException.
        if (exists(releaseId)) {
            return findById(releaseId, resolveOptions);
        } else if (archivingService.exists(releaseId)) {
            return findByIdInArchive(releaseId);
        }
        throw new LogFriendlyNotFoundException(format("Release [%s] does not exist in the repository or archive. It may have been moved or deleted", releaseId));
    }

    @Timed
    public Release findByCalendarToken(String calendarToken) {
        // Returns null when no release has this token, and only variables are decorated otherwise.
        Release release = releaseRepository.findByCalendarToken(calendarToken);
        if (release != null) {
            decoratorService.decorate(
                    release,
                    Collections.singletonList(GLOBAL_AND_FOLDER_VARIABLES())
            );
        }
        return release;
    }

    @Timed
    public boolean templateExistsWithTitle(String folderId, String title) {
        // One result per page is enough, since only existence matters.
        Page queryPage = new Page(0, 1, 1, false);
        ReleaseStatus[] statuses = new ReleaseStatus[]{ReleaseStatus.TEMPLATE};
        List<Release> templates = releaseRepository.search(new ReleaseSearchByParams(queryPage, byParent(folderId), statuses, title, null, false));
        return !templates.isEmpty();
    }

    @Timed
    public List<Release> findTemplatesByTitle(String folderId, String templateTitle, int page, int resultsPerPage, int depth) {
        Page queryPage = new Page(page, resultsPerPage, depth, false);
        ReleaseStatus[] templates = new ReleaseStatus[]{ReleaseStatus.TEMPLATE};
        return releaseRepository.search(new ReleaseSearchByParams(queryPage, byParent(folderId), templates, templateTitle, null, false));
    }

    @Timed
    public List<Release> findReleasesByTitle(String folderId, String releaseTitle, int page, int resultsPerPage, int depth) {
        Page queryPage = new Page(page, resultsPerPage, depth, false);
        // Searches planned and active releases only, and decorates the whole list with one shared
        // cache.
        ReleaseStatus[] activeOrPlannedReleases = EnumSet.of(ReleaseStatus.PLANNED, ACTIVE_STATUSES).toArray(new ReleaseStatus[0]);
        List<Release> releases = releaseRepository.search(new ReleaseSearchByParams(queryPage, byParent(folderId), activeOrPlannedReleases, releaseTitle, null, false));
        decoratorService.decorate(
                releases, Arrays.asList(
                GLOBAL_AND_FOLDER_VARIABLES(),
                EFFECTIVE_SECURITY(),
                ReleaseServerUrlDecorator.SERVER_URL()
        ), new DecoratorsCache(new HashMap<>()));
        return releases;
    }

    @Timed
    public List<Release> findSpawnedReleases(final String rootReleaseId, final int maxConcurrency) {
        // Fetches at most maxConcurrency + 2 spawned releases of the root release, in any status
        // except COMPLETED and ABORTED.
        Page queryPage = new Page(0, maxConcurrency + 2, 0, false);
        ReleaseStatus[] unfinishedReleases = EnumSet.complementOf(EnumSet.of(COMPLETED, ABORTED)).toArray(new ReleaseStatus[2]);
        return releaseRepository.search(new ReleaseSearchByParams(queryPage, null, unfinishedReleases, null, rootReleaseId, false));
    }

    @Timed
    public List<ReleaseBasicDataExt> findSubReleases(final String parentReleaseId) {
        // A null parent yields an empty list; any failure while reading live or archived
        // sub-releases is logged and also yields an empty list.
        if (parentReleaseId == null) {
            return new ArrayList<>();
        }
        try {
            List<ReleaseBasicDataExt> allSubReleases = releaseRepository.findSubReleases(parentReleaseId);
            allSubReleases.addAll(archivingService.findSubReleases(parentReleaseId));
            // Live and archived sub-releases are merged and sorted by start date, with undated
            // ones last.
            allSubReleases.sort(Comparator.comparing(ReleaseBasicDataExt::startDate, Comparator.nullsLast(Comparator.<Date>naturalOrder())));
            return allSubReleases;
        } catch (Exception e) {
            logger.error("Error while finding sub-releases for release {}", parentReleaseId, e);
            return new ArrayList<>();
        }
    }

    @Timed
    public void importTemplate(final Release template, final String parentId) {
        // Importing a template that holds scripts needs CREATE_EDIT_SCRIPT.
        checkCreateEditScriptPermissionOnTemplate(template, null);
        // A null-like parent id means the root folder.
        String realParentId = Ids.isNullId(parentId) ? Ids.ROOT_FOLDER_ID : parentId;
        if (canKeepImportedId(template.getId(), realParentId)) {
            logger.debug("Kept imported template ID {} because it does not exist in the repository", template.getId());
        } else {
            final String originalId = template.getId();
            rewriteWithNewId(template, realParentId);
            logger.debug("Rewritten imported template ID {} to {} because the original ID already exists in the repository or was not in the same folder", originalId, template.getId());
        }
        VariablePersistenceHelper.scanAndBuildNewVariables(template, template, ciIdService);
        final Release createdTemplate = releaseRepository.create(template, new Imported());
        // Only templates imported into the root folder get their teams stored, with ids cleared so
        // new teams are created.
        if (Ids.isRoot(realParentId)) {
            //Reset team ids, so they're new generated.
            createdTemplate.getTeams().forEach(team -> team.setId(null));
            teamService.saveTeamsToPlatform(createdTemplate);
        }
        // A failing listener makes the import fail instead of only being logged.
        eventBus.publishAndFailOnError(new ReleaseCreatedEvent(createdTemplate, new Imported()));
    }

    /**
     * The imported id is kept only when it is a release id, its parent equals the target folder,
     * and its name is not used by any live or archived release; any other case leads to a new id.
     */
    @VisibleForTesting
    boolean canKeepImportedId(String templateId, String parentId) {
        if (Ids.isNullId(templateId) || !Ids.isReleaseId(templateId)) {
            return false;
        }
        if (!Ids.getParentId(templateId).equals(parentId)) {
            return false;
        }
        String name = Ids.getName(templateId);
        return !releaseSearchService.existsByName(name) && !archivingService.existsByName(name);
    }

    @Timed
    public void importTemplate(Release template) {
        importTemplate(template, null);
    }

    @Timed
    public void deleteTemplate(String templateId) {
        // The id must look like a release id and the stored object must be a template.
        checkArgument(Ids.isReleaseId(templateId), "You must provide a template id");
        Release template = releaseRepository.findById(templateId);
        checkArgument(template.isTemplate(), "You must provide a template id");

        // Listeners are notified before the delete and can stop it by failing.
        eventBus.publishAndFailOnError(new TemplateDeletingAction(templateId));
        delete(templateId, template);
    }

    @Timed
    public void delete(String releaseId) {
        checkArgument(Ids.isReleaseId(releaseId), "You must provide a release id");
        final Release releaseWithStatus = releaseRepository.findById(releaseId);

        // Only defunct releases may be deleted; a running or planned release is rejected.
        checkArgument(releaseWithStatus.isDefunct(), "Release " + releaseId + " must be in a final state if it needs to be deleted");

        logger.trace("Archiving incoming dependencies for release [{}]", releaseId);
        // Incoming dependencies are archived before the release row is removed.
        archivingService.archiveAllIncomingDependencies(releaseId);
        delete(releaseId, releaseWithStatus);
    }

    private void delete(String id, Release release) {
        // The deleted event carries the release as it was loaded before the delete.
        releaseRepository.delete(id);
        eventBus.publish(new ReleaseDeletedEvent(release));
    }

    @Timed
    public void requestArchive(String releaseId) {
        checkArgument(Ids.isReleaseId(releaseId), "You must provide a release id");
        Release release = releaseRepository.findById(releaseId);
        // Only defunct releases may be archived.
        checkArgument(release.isDefunct(), "Release " + releaseId + " must be in a final state before it can be archived.");

        Date now = new Date();
        Date existingArchiveDate = releaseRepository.getCustomArchiveDate(releaseId).getOrElse(() -> null);

        // A missing archive date, or one still in the future, is moved to now and the custom
        // archive age set to 0; an archive date already in the past is left alone. The event is
        // published in every case.
        if (existingArchiveDate == null || existingArchiveDate.after(now)) {
            releaseRepository.setCustomArchiveDate(releaseId, now);
            Release original = CiCloneHelper.cloneCi(release);
            release.setCustomArchiveAgeHours(0);
            releaseRepository.update(original, release);
        }

        eventBus.publish(new ReleaseArchiveRequestedEvent(release));
    }

    private String rewriteWithNewId(Release release) {
        // The new id stays under the release's current parent folder.
        return rewriteWithNewId(release, Ids.getParentId(release.getId()));
    }

    private String rewriteWithNewId(Release release, String withParentId) {
        String newReleaseId = ciIdService.getUniqueId(release.getType(), withParentId);
        // CiHelper applies the new id to the release and its contained items.
        CiHelper.rewriteWithNewId(release, newReleaseId);
        return newReleaseId;
    }

    @Timed
    public boolean isArchived(final String releaseId) {
        return archivingService.exists(releaseId);
    }

    @Timed
    public ReleaseStatus getStatus(String releaseId) {
        // Live repository first, then the archive; null means the release exists in neither.
        if (exists(releaseId)) {
            return releaseRepository.getStatus(releaseId);
        }

        if (archivingService.exists(releaseId)) {
            return archivingService.getReleaseStatus(releaseId);
        }

        return null;
    }

    @Timed
    public ReleaseKind getReleaseKind(String releaseId) {
        return releaseRepository.getReleaseKind(releaseId);
    }

    @Timed
    public void checkCanBeStarted(String releaseId) {
        final ReleaseStatus releaseStatus = getStatus(releaseId);
        // A release that cannot be found, with null status, passes this check.
        checkState(releaseStatus == null || !releaseStatus.hasBeenStarted(), "Only not started releases may be started. Current release status is: %s", releaseStatus);
    }

    @Timed
    public boolean isTemplate(String releaseId) {
        return releaseRepository.isTemplate(releaseId);
    }

    @Timed
    public boolean isWorkflow(String releaseId) {
        return releaseRepository.isWorkflow(releaseId);
    }

    @Timed
    public String getTitle(String id) {
        // A release missing from the repository is looked up by title in the archive; if it is in
        // neither, a LogFriendlyNotFoundException is raised.
        try {
            return releaseRepository.getTitle(id);
        } catch (NotFoundException ignored) {
            if (archivingService.exists(id)) {
                return archivingService.getReleaseTitle(id);
            } else throw new LogFriendlyNotFoundException(format("Release [%s] does not exist in the repository or archive. It may have been moved or deleted", id));
        }
    }

    @Timed
    public void notifyOverdueRelease(Release release) {

        // The event is published before the notified flag is stored; the clone gives the
        // repository the state before the change.
        eventBus.publish(new ReleaseOverdueEvent(release));
        Release original = CiCloneHelper.cloneCi(release);
        release.setOverdueNotified(true);
        releaseRepository.update(original, release);
    }

    @Timed
    public void updateReleaseProperties(Release original, Release updated) { releaseRepository.update(original, updated); }

    @Timed
    public Release updateRelease(String releaseId, Release toUpdate) {
        // The stored release, loaded with decorators, becomes the target of the changes; toUpdate
        // only supplies values.
        Release updated = findById(releaseId);

        // Comparing against the stored release means only changed script content needs
        // CREATE_EDIT_SCRIPT.
        checkCreateEditScriptPermissionOnTemplate(toUpdate, updated);

        checkArgument(updated.isUpdatable(), "Can't update release '%s' because it is %s.", updated.getTitle(), updated.getStatus());
        // Once a release has started, its scheduled start date and its autoStart setting can no
        // longer change.
        checkArgument(isScheduledStartDateUpdatable(updated, toUpdate), "Can't update scheduled start date on a release '%s' because it has already started.", updated.getTitle());
        checkArgument(isStartAtScheduledStartDateUpdatable(updated, toUpdate), "Can't set start on scheduled start date on release '%s' because it has already started.", updated.getTitle());
        validateCustomArchiveAgeHours(toUpdate);

        // Snapshot of the state before the update, used by the repository and by the update event.
        Release original = CiCloneHelper.cloneCi(updated);

        // A null title keeps the current title, while an empty title is rejected.
        if (toUpdate.getTitle() != null) {
            checkArgument(!toUpdate.getTitle().isEmpty(), "Release title is required.");
            updated.setTitle(toUpdate.getTitle());
        }

        // autoStart is always taken from toUpdate, unlike the nullable fields around it.
        updated.setAutoStart(toUpdate.isAutoStart());

        if (toUpdate.getDescription() != null) {
            updated.setDescription(toUpdate.getDescription());
        }

        // Dates are updated through the release's own rules first; due and scheduled start dates
        // are then set directly only when toUpdate gives them.
        updated.updateDatesForRelease(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());

        if (toUpdate.getDueDate() != null) {
            updated.setDueDate(toUpdate.getDueDate());
        }

        if (toUpdate.getScheduledStartDate() != null) {
            updated.setScheduledStartDate(toUpdate.getScheduledStartDate());
        }

        if (toUpdate.hasOwner()) {
            checkArgument(!toUpdate.getOwner().isEmpty(), "Release owner is required.");
            updated.setOwner(toUpdate.getOwner());
        }

        // Script username and variable mapping are replaced even when toUpdate holds null.
        updated.setScriptUsername(toUpdate.getScriptUsername());
        updated.setScriptUserPassword(replacePasswordIfNeeded(updated.getScriptUserPassword(), toUpdate.getScriptUserPassword()));
        updated.setVariableMapping(toUpdate.getVariableMapping());


        if (toUpdate.getTags() != null) {
            updated.setTags(toUpdate.getTags());
        }
        if (toUpdate.getFlagStatus() != null) {
            updated.setFlagStatus(toUpdate.getFlagStatus());
        }
        if (toUpdate.getFlagComment() != null) {
            updated.setFlagComment(toUpdate.getFlagComment());
        }
        updated.updateRealFlagStatus();
        updated.setCalendarPublished(toUpdate.isCalendarPublished());
        updated.setAbortOnFailure(toUpdate.isAbortOnFailure());
        updated.setArchiveRelease(toUpdate.isArchiveRelease());
        updated.setCustomArchiveAgeHours(toUpdate.getCustomArchiveAgeHours());
        updated.setAllowPasswordsInAllFields(toUpdate.isAllowPasswordsInAllFields());
        updated.setDisableNotifications(toUpdate.isDisableNotifications());
        updated.setAllowConcurrentReleasesFromTrigger(toUpdate.isAllowConcurrentReleasesFromTrigger());

        // Clears the overdue-notified flag when the release was already notified and, after the
        // update, is no longer overdue.
        if (original.getDueDate() != toUpdate.getDueDate() && original.isOverdueNotified() && !updated.isOverdue()) {
            updated.setOverdueNotified(false);
        }

        updateVariables(toUpdate, updated);

        // Unlike template-based creation, the risk profile is copied even when toUpdate's value is
        // null.
        if (updated.hasProperty("riskProfile")) {
            updated.setProperty("riskProfile", toUpdate.getProperty("riskProfile"));
        }

        releaseRepository.update(original, updated);
        // Teams are updated after the release is stored, so the Release Admin team follows an
        // owner change.
        updateReleaseTeams(original, updated);

        eventBus.publish(new ReleaseUpdatedEvent(original, updated));

        return updated;
    }

    private void updateVariables(final Release toUpdate, final Release updated) {
        // New variables referenced in content are added before values are applied.
        updated.scanAndAddNewVariables();
        replacePasswordPropertiesInCiIfNeededJava(Optional.of(updated), toUpdate);

        // Variable values are split by kind: password values go through setPasswordVariableValues
        // and all others through setVariableValues.
        final Map<Boolean, Map<String, Object>> isPasswordPartitioned = toUpdate
                .getVariablesByKeys()
                .entrySet()
                .stream()
                .collect(partitioningBy(e -> e.getValue().isPassword(),
                        toMap(Map.Entry::getKey, r -> r.getValue().getValue())));
        updated.setVariableValues(isPasswordPartitioned.get(false));
        updated.setPasswordVariableValues(isPasswordPartitioned.get(true));

        fixUpVariableIds(updated.getId(), updated.getVariables(), ciIdService);
    }

    private boolean isScheduledStartDateUpdatable(Release original, Release updated) {
        // Allowed before the release starts, or afterwards only when the date is unchanged.
        return !original.hasBeenStarted() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }

    private boolean isStartAtScheduledStartDateUpdatable(Release original, Release updated) {
        // Allowed before the release starts, or afterwards only when autoStart is unchanged.
        return !original.hasBeenStarted() || original.isAutoStart() == updated.isAutoStart();
    }

    @Timed
    public Release updateTemplate(String templateId, Release toUpdate) {
        // Unlike updateRelease there is no updatable check here; only the script permission and
        // title rules apply.
        Release updated = findById(templateId);

        checkCreateEditScriptPermissionOnTemplate(toUpdate, updated);

        Release original = CiCloneHelper.cloneCi(updated);

        if (toUpdate.getTitle() != null) {
            checkArgument(!toUpdate.getTitle().isEmpty(), "Template title is required.");
            updated.setTitle(toUpdate.getTitle());
        }
        if (toUpdate.getDescription() != null) {
            updated.setDescription(toUpdate.getDescription());
        }
        // Tags are replaced unconditionally, so null tags in toUpdate overwrite the template's
        // tags.
        updated.setTags(toUpdate.getTags());
        updated.updateDatesForTemplate(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());
        // Runs after the date update but before anything is stored, so a negative value still
        // aborts the whole update.
        validateCustomArchiveAgeHours(toUpdate);

        updated.setAbortOnFailure(toUpdate.isAbortOnFailure());
        updated.setArchiveRelease(toUpdate.isArchiveRelease());
        updated.setCustomArchiveAgeHours(toUpdate.getCustomArchiveAgeHours());
        updated.setAllowPasswordsInAllFields(toUpdate.isAllowPasswordsInAllFields());
        updated.setDisableNotifications(toUpdate.isDisableNotifications());
        updated.setAllowConcurrentReleasesFromTrigger(toUpdate.isAllowConcurrentReleasesFromTrigger());
        updated.setScriptUsername(toUpdate.getScriptUsername());
        updated.setScriptUserPassword(replacePasswordIfNeeded(updated.getScriptUserPassword(), toUpdate.getScriptUserPassword()));
        updated.setVariableMapping(toUpdate.getVariableMapping());
        updated.setKind(toUpdate.getKind());
        updated.setAuthor(toUpdate.getAuthor());
        updated.setCategories(Category.sanitizeTitles(toUpdate.getCategories()));
        updated.setAllowTargetFolderOverride(toUpdate.getAllowTargetFolderOverride());
        updated.setAllowRestartInExecutionView(toUpdate.getAllowRestartInExecutionView());
        updated.setDefaultTargetFolderId(toUpdate.getDefaultTargetFolderId());

        updated.scanAndAddNewVariables();
        fixUpVariableIds(updated.getId(), updated.getVariables(), ciIdService);
        if (updated.hasProperty("riskProfile")) {
            updated.setProperty("riskProfile", toUpdate.getProperty("riskProfile"));
        }
        releaseRepository.update(original, updated);
        
        eventBus.publish(new ReleaseUpdatedEvent(original, updated));

        return updated;
    }

    @Timed
    public Release updateVariables(String releaseId, List<Variable> variableList) {
        Release release = findById(releaseId);
        // Each given variable must already belong to the release, matched with List.contains, and
        // the list size must equal the release's; for example, a release with 3 variables and a
        // list of 2 is rejected.
        variableList.forEach(v -> checkArgument(release.getVariables().contains(v),
                "Cannot update variable [%s] which doesn't belong to release [%s]", v.getId(), release.getId()));

        checkArgument(variableList.size() == release.getVariables().size(),
                "Cannot remove variables from a release variable list. Please use the DELETE operation to remove variables.");

        checkArgument(release.isUpdatable(), "Can't update release '%s' because it is %s.", release.getTitle(), release.getStatus());

        // Persisting and events are left to variableService.
        return variableService.updateReleaseVariables(release, variableList);
    }

    private void addFirstBlankPhase(Release release) {
        // Builds one phase with no title and no position given.
        phaseService.build(release, null, null);
    }

    /**
     * Planned duration in seconds wins, then due date minus scheduled start, then a planner run on
     * a clone of the release; any result of zero or less becomes eight hours, so a plannedDuration
     * of 0 gives eight hours.
     */
    public Duration getDurationOf(Release release) {
        Duration duration;
        if (release.getPlannedDuration() != null) {
            duration = Duration.standardSeconds(release.getPlannedDuration().longValue());
        } else if (release.getDueDate() != null) {
            // This branch needs a scheduled start date whenever a due date is set without a
            // planned duration.
            duration = Duration.millis(release.getDueDate().getTime() - release.getScheduledStartDate().getTime());
        } else {
            // Planning runs on a clone so the planner's changes do not touch the release itself.
            Release templateRelease = CiCloneHelper.cloneCi(release);
            PlannerReleaseTree releaseTree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(templateRelease));
            Planner.makePlan(releaseTree, new DateTime(release.getScheduledStartDate()));
            duration = releaseTree.root().getDuration();
        }
        if (!duration.isLongerThan(ZERO)) {
            duration = MIN_RELEASE_DURATION;
        }
        return duration;
    }

    public void setDatesFromTemplate(Release release, Release template) {
        setDatesFromTemplate(release, template, LocalDateTime.now());
    }

    public void setDatesFromTemplate(Release release, Release template, LocalDateTime now) {
        // The scheduled start is set to now, and the due date is now plus the template duration in
        // whole minutes in the JVM default time zone; a duration of eight hours gives a due date
        // 480 minutes later, and seconds beyond a full minute are dropped.
        release.setScheduledStartDate(now.toDate());

        TimeZone timeZone = Calendar.getInstance().getTimeZone();
        DateTimeZone dateTimeZone = DateTimeZone.forTimeZone(timeZone);
        DateTime dateTime = now.toDateTime(dateTimeZone);
        int minutes = getDurationOf(template).toStandardMinutes().getMinutes();
        release.setDueDate(dateTime.plusMinutes(minutes).toDate());
    }

    public Set<String> getAllTags(int limitNumber) {
        return releaseRepository.getAllTags(limitNumber);
    }

    public Set<String> getAllArchivedTags(int limitNumber) {
        return archivingService.getAllTags(limitNumber);
    }

    /**
     * Only "Release Admin" reuses an existing admin team; any other name always adds a new team.
     * The permissions replace any existing ones, and the current user and the owner are added when
     * asked.
     */
    @VisibleForTesting
    void addDefaultTeam(Release release, String teamName, List<String> permissions, boolean includeCurrentUser, boolean includeOwner) {
        Team team = null;
        if (teamName.equals("Release Admin")) {
            team = release.getAdminTeam();
        }

        boolean isCreation = team == null;

        if (isCreation) {
            team = Type.valueOf(Team.class).getDescriptor().newInstance(null);
            team.setTeamName(teamName);
            release.addTeam(team);
        }

        team.setPermissions(permissions);

        if (includeCurrentUser) {
            team.addMember(Permissions.getAuthenticatedUserName());
        }

        if (includeOwner) {
            team.addMember(release.getOwner());
        }
    }

    @Timed
    public SCMTraceabilityData createSCMData(final String templateId, final SCMTraceabilityData scmData) {
        // A null scmData changes nothing and is returned as is.
        if (scmData != null) {
            final Release toUpdate = findById(templateId);
            // A template without its own teams takes its effective teams here, so the team cleanup
            // below has names to check against.
            if (toUpdate.getTeams() == null || toUpdate.getTeams().isEmpty()) {
                List<Team> effectiveTeams = teamService.getEffectiveTeams(toUpdate.getId());
                toUpdate.setTeams(effectiveTeams);
            }

            // The data is stored on the platform, and its id, or null when none is returned, is
            // written on the template before the template is updated with no original for
            // comparison.
            Option<Integer> scmId = scmTraceabilityService.persistOrDelete(new PersistenceParams(Option.empty(), Option.apply(scmData)));
            toUpdate.get$ciAttributes().setScmTraceabilityDataId(scmId.getOrElse(null));
            clearMissingTeams(toUpdate);
            releaseRepository.update(null, toUpdate);
        }
        return scmData;
    }

    /**
     * Tasks whose team is not defined on the release lose their team; unlike
     * removeMissingTeamsFromTasks, names containing variables get no exception.
     */
    private void clearMissingTeams(Release release) {
        List<String> definedTeamNames = release.getTeams().stream()
                .map(Team::getTeamName).toList();

        release.getAllTasks().stream()
                .filter(task -> task.getTeam() != null && !definedTeamNames.contains(task.getTeam()))
                .forEach(task -> task.setTeam(null));
    }

    @Timed
    public String getFullId(String releaseId) {
        // Only normalised ids that start with "Release" are expanded through the repository; any
        // other input is returned as given, not normalised.
        String id = Ids.normalizeId(releaseId);
        if (id.startsWith("Release")) {
            return releaseRepository.getFullId(id);
        }
        return releaseId;
    }

    private void saveTeams(Release release) {
        if (!release.getTeams().isEmpty()) {
            teamService.updateTeams(release.getId(), release.getTeams());
            eventBus.publish(new PermissionsUpdatedEvent(release.getTeams()));
        }
    }

    private void updateReleaseTeams(Release original, Release updated) {
        // Runs only when both owners are set and differ and the original has teams; the Release
        // Admin team must exist on both versions, since findFirst().get() throws otherwise.
        if (original.getOwner() != null && updated.getOwner() != null && !original.getOwner().equals(updated.getOwner())) {
            if (!original.getTeams().isEmpty()) {
                Team releaseAdminTeam = original.getTeams().stream().filter(team -> team.getTeamName().equals("Release Admin")).findFirst().get();
                // Members come from the original team: the old owner is removed and the new owner
                // added once; for example, [alice, bob] with owner alice changed to carol becomes
                // [bob, carol].
                List<String> members = new ArrayList<>(releaseAdminTeam.getMembers());
                int idx = members.indexOf(original.getOwner());
                if (idx >= 0) {
                    members.remove(idx);
                }
                if (!members.contains(updated.getOwner())) {
                    members.add(updated.getOwner());
                }
                Team team = updated.getTeams().stream().filter(t -> t.getTeamName().equals("Release Admin")).findFirst().get();
                team.setMembers(members);
                teamService.updateTeam(team.getId(), team);
                eventBus.publish(new PermissionsUpdatedEvent(updated.getTeams()));
            }
        }
    }


    public void decorateRemovingUnnecessaryFields(final Release release) {
        // Clears the traceability data id on this object only; nothing is persisted.
        release.get$ciAttributes().setScmTraceabilityDataId(null);
    }

    private Release decorate(final Release release) {
        // Stored teams are attached before the decorators run, and the password policy comes last
        // so it sees the final object.
        teamService.decorateWithStoredTeams(release);
        decoratorService.decorate(
                release,
                Arrays.asList(
                        BlackoutMetadata.BLACKOUT(),
                        GLOBAL_AND_FOLDER_VARIABLES(),
                        EFFECTIVE_SECURITY(),
                        ReleaseServerUrlDecorator.SERVER_URL()
                )
        );
        applyPasswordInTaskSettingsPolicy(release);
        return release;
    }

    private void applyPasswordInTaskSettingsPolicy(final Release release) {
        try {
            // A missing setting, or one that disables passwords in all fields, forces the release
            // flag off; a read failure also forces it off. The change affects only this object and
            // is not stored.
            final ReleasePasswordSettings releasePasswordSettings = (ReleasePasswordSettings) configurationService.read("Configuration/settings/ReleasePasswordSettings");
            if (releasePasswordSettings == null || !releasePasswordSettings.getEnableAllowPasswordsInAllFields()) {
                if (release.isAllowPasswordsInAllFields()) {
                    logger.info("Overriding allowPasswordsInAllFields to false for release {} due to global Passwords in Tasks setting", release.getId());
                    release.setAllowPasswordsInAllFields(false);
                }
            }
        } catch (final Exception e) {
            release.setAllowPasswordsInAllFields(false);
            logger.error("Failed to read Passwords in Tasks Settings, defaulting allowPasswordsInAllFields to disabled for release {}", release.getId(), e);
        }
    }

    @Timed
    public List<Phase> getPhases(String releaseId) {
        return releaseRepository.getPhases(releaseId);
    }

    @Timed
    public ReleaseProgress getProgress(String releaseId) {
        return releaseRepository.getProgress(releaseId);
    }

    public Optional<ReleaseInformation> getReleaseInformation(String releaseId) {
        // The repository is asked first and the archive only when the repository has no
        // information.
        return toJava(releaseRepository.getReleaseInformation(releaseId)).or(() -> toJava(archivingService.getReleaseInformation(releaseId))).or(Optional::empty);
    }

    @Timed
    public Optional<Release> findByFolderIdAndReleaseTitle(final String folderId, final String releaseTitle) {
        // A null folder id is rejected, while the title is passed on unchecked.
        Checks.checkNotNull(folderId, "missing folderId");
        return toJava(releaseRepository.findByFolderIdAndReleaseTitle(folderId, releaseTitle)).or(Optional::empty);
    }

    private void validateCustomArchiveAgeHours(Release release) {
        Integer hours = release.getCustomArchiveAgeHours();
        // Null and zero are accepted and only negative values fail; for example, -1 is rejected.
        checkArgument(hours == null || hours >= 0, "Custom archive age in hours cannot be negative.");
    }

    public void checkCreateEditScriptPermissionOnTemplate(final Release release, final Release original) {
        // With no original, any script-bearing task requires the permission; with an original,
        // only changed or new script content does.
        final boolean requiresPermission = original == null
                ? (getAllTasks(release).stream().anyMatch(task -> scriptDataOf(task) != null))
                : (hasScriptChanges(original, release));

        if (requiresPermission) {
            permissionChecker.check(CREATE_EDIT_SCRIPT);
        }
    }

    private boolean hasScriptChanges(final Release original, final Release toUpdate) {
        final Map<String, ScriptData> originalScripts = scriptDataByTaskId(original);

        // Only tasks present in the updated release are checked, so removing a script task needs
        // no permission while a script task with no original counterpart does.
        return scriptDataByTaskId(toUpdate).entrySet().stream().anyMatch(entry -> {
            final ScriptData originalTaskData = originalScripts.get(entry.getKey());
            final ScriptData updatedTaskData = entry.getValue();

            return originalTaskData == null
                    || !Objects.equal(originalTaskData.script(), updatedTaskData.script())
                    || !Objects.equal(originalTaskData.precondition(), updatedTaskData.precondition())
                    || !Objects.equal(originalTaskData.failureHandler(), updatedTaskData.failureHandler())
                    || hasExternalScriptChanges(originalTaskData.task(), updatedTaskData.task());
        });
    }

    private Map<String, ScriptData> scriptDataByTaskId(final Release release) {
        final Map<String, ScriptData> scriptData = new HashMap<>();

        for (final Task task : getAllTasks(release)) {
            // Tasks without ids are skipped; keys use the short task id so that ids with different
            // prefixes still match, and putIfAbsent keeps the first task for a duplicate key.
            final ScriptData data = task.getId() == null ? null : scriptDataOf(task);
            if (data != null) {
                scriptData.putIfAbsent(findTaskId(task.getId()), data);
            }
        }

        return scriptData;
    }

    private ScriptData scriptDataOf(final Task task) {
        // Three sources count as script content: tasks whose type is a ResolvableScriptTask,
        // Jython preconditions with a value, and the run-script recovery option.
        final boolean isScriptTask = task.getTaskType() != null && Type.valueOf(task.getTaskType().toString()).instanceOf(resolvableScriptTaskType());
        final boolean hasJythonPrecondition = PreconditionType.JYTHON.equals(task.getPreconditionType()) && task.getPrecondition() != null;
        final boolean hasFailureScript = TaskRecoverOp.RUN_SCRIPT.equals(task.getTaskRecoverOp());

        if (!isScriptTask && !hasJythonPrecondition && !hasFailureScript) {
            return null;
        }

        // Parts that do not apply are null, while applicable but empty parts become "", so a
        // missing script and an empty script compare as equal.
        return new ScriptData(
                task,
                isScriptTask ? valueOrEmpty(scriptOf(task)) : null,
                hasJythonPrecondition ? valueOrEmpty(task.getPrecondition()) : null,
                hasFailureScript ? valueOrEmpty(task.getFailureHandler()) : null
        );
    }

    /**
     * The type lookup is done on first use rather than at construction.
     */
    private Type resolvableScriptTaskType() {
        if (resolvableScriptTaskType == null) {
            resolvableScriptTaskType = Type.valueOf(ResolvableScriptTask.class);
        }
        return resolvableScriptTaskType;
    }

    private String scriptOf(final Task task) {
        return task.hasProperty(SCRIPT) ? (String) task.getProperty(SCRIPT) : null;
    }

    private static String valueOrEmpty(final String value) {
        return value == null ? "" : value;
    }

    private record ScriptData(Task task, String script, String precondition, String failureHandler) {
    }

    private List<Task> getAllTasks(final Release template) {
        // Null phase lists, null phases and null task lists are all treated as empty.
        return Optional.ofNullable(template.getPhases())
                .orElse(Collections.emptyList())
                .stream()
                .filter(java.util.Objects::nonNull)
                .flatMap(p -> Optional.ofNullable(p.getAllTasks())
                        .orElse(Collections.emptyList())
                        .stream())
                .toList();
    }

    public boolean hasExternalScriptChanges(Task original, Task toUpdate) {
        // Only when both tasks implement ScriptDataComparable is the comparison delegated to the
        // original task; every other combination counts as unchanged.
        if (original != null && toUpdate != null) {
            if (original instanceof ScriptDataComparable && toUpdate instanceof ScriptDataComparable) {
                return ((ScriptDataComparable) original).hasScriptDataChanged(toUpdate);
            }
            else {
                return false;
            }
        } else {
            return false;
        }
    }

    private String findTaskId(final String id) {
        // Keeps the last segment that starts with "Task" after a "/" or "-"; for example,
        // "Folder1/Release1/Phase1/Task2" gives "Task2", and an id without such a segment is
        // returned unchanged.
        return id.replaceFirst("^.*[/\\-](Task[^/-]*)$", "$1");
    }
}
