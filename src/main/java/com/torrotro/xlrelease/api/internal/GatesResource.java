/*
 * Serves the REST endpoints under /gates for reading and changing the conditions and dependencies
 * of gate tasks. Each mutating endpoint checks permissions first and then hands the change to
 * ReleaseActorService. After creating or updating a condition or dependency, the gate task is
 * reloaded so that the response carries its current last-modified user and time. Condition updates
 * go through the versioned or the plain actor call depending on the concurrency feature flag, with
 * the optional modifiedAt query value converted to a Joda DateTime for the versioned path.
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.features.TaskUpdateVersioningFeature;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.service.GateConditionService;
import com.torrotro.xlrelease.service.IdAndStatus;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.views.DependencyTargetView;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.GateConditionView;
import com.torrotro.xlrelease.views.PlanItemView;
import com.torrotro.xlrelease.views.ReleaseView;
import com.torrotro.xlrelease.views.converters.DependencyViewConverter;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_RELEASE_TASK;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;

/**
 * CI gates API.
 */
@Path("/gates")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller

public class GatesResource {

    private ReleaseActorService releaseActorService;
    private GateConditionService conditions;
    private ReleaseService releaseService;
    private PermissionChecker permissions;
    private DependencyService dependencyService;
    private TaskService taskService;
    private TaskGranularPermissions taskPermissionChecker;
    private TaskUpdateVersioningFeature taskUpdateVersioningFeature;

    @Autowired
    public GatesResource(ReleaseActorService releaseActorService,
                         GateConditionService conditions,
                         ReleaseService releaseService,
                         PermissionChecker permissions,
                         DependencyService dependencyService,
                         TaskService taskService,
                         TaskGranularPermissions taskPermissionChecker,
                         TaskUpdateVersioningFeature taskUpdateVersioningFeature) {
        this.releaseActorService = releaseActorService;
        this.conditions = conditions;
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.dependencyService = dependencyService;
        this.taskService = taskService;
        this.taskPermissionChecker = taskPermissionChecker;
        this.taskUpdateVersioningFeature = taskUpdateVersioningFeature;
    }

    /**
     * The path pattern matches ids containing "Condition" where the text after the last
     * "Condition" has no slash or dash. A template release needs only EDIT_TEMPLATE. Otherwise the
     * caller must be allowed to work on the parent task and hold EDIT_RELEASE_TASK if the title
     * changes, or must hold the granular edit-configuration permission.
     */
    @PUT
    @Timed
    @Path("conditions/{conditionId:.*Condition[^/-]*}")
    public GateConditionView updateCondition(@PathParam("conditionId") @IdParam String conditionId, @QueryParam("modifiedAt") Long modifiedAt, GateConditionView conditionView) {
        GateCondition gateCondition;
        String releaseId = Ids.releaseIdFrom(conditionId);
        boolean isTemplate = releaseService.isTemplate(releaseId);
        // Null when the client sends no modifiedAt, and that null is passed as is to the versioned
        // update.
        DateTime modifiedAtDate = getModifiedAtDate(modifiedAt);
        // For templates the title-change rule is not applied. A template user without
        // EDIT_TEMPLATE is not rejected here but falls through to the task-level checks below.
        if (isTemplate && permissions.hasPermission(EDIT_TEMPLATE, releaseId)) {
            // With the flag on, the client's modifiedAt goes to the actor so it can compare it
            // against the stored version; with it off, the condition is written unconditionally.
            if (isTaskConcurrencyCheckEnabled()) {
                gateCondition = releaseActorService.updateGateConditionVersioned(conditionId, conditionView.toCondition(), modifiedAtDate);
            } else {
                gateCondition = releaseActorService.updateGateCondition(conditionId, conditionView.toCondition());
            }
        } else if ((permissions.isAllowedToWorkOnTask(Ids.getParentId(conditionId)) && checkHasEditTaskPermissionIfConditionTitleChanged(conditionId, conditionView, releaseId)) ||
            taskPermissionChecker.hasEditTaskConfigurationGranularPermission(releaseId)) {
            //this can be done by user that is allowed to edit task content, or by user that is allowed to change content
            // with special granular permission
            if (isTaskConcurrencyCheckEnabled()) {
                gateCondition = releaseActorService.updateGateConditionVersioned(conditionId, conditionView.toCondition(), modifiedAtDate);
            } else {
                gateCondition = releaseActorService.updateGateCondition(conditionId, conditionView.toCondition());
            }
        } else {
            // The permission named in the error depends only on whether the release is a template,
            // not on which check failed.
            throw PermissionDeniedException.forPermission(isTemplate ? EDIT_TEMPLATE : EDIT_RELEASE_TASK, releaseId);
        }
        // The parent of the returned condition's id is the gate task. It is read after the update,
        // so its attributes reflect this change.
        CiAttributes ciAttributes = getCiAttributes(Ids.getParentId(gateCondition.getId()));
        return new GateConditionView(gateCondition, ciAttributes.getLastModifiedBy(), getLastModifiedDate(ciAttributes));
    }

    @POST
    @Timed
    @Path("{gateId:.*Task[^/-]*}/conditions")
    public GateConditionView createCondition(@PathParam("gateId") @IdParam String gateId) {
        // Throws unless the caller may edit the task or its configuration in the gate's release;
        // nothing is created in that case.
        taskPermissionChecker.checkHasEditTaskOrEditTaskConfiguration(Ids.releaseIdFrom(gateId));
        GateCondition gateCondition = releaseActorService.createGateCondition(gateId);
        // Reloaded after creation so the last-modified fields include the new condition.
        CiAttributes ciAttributes = getCiAttributes(gateId);
        return new GateConditionView(gateCondition, ciAttributes.getLastModifiedBy(), getLastModifiedDate(ciAttributes));
    }

    @DELETE
    @Timed
    @Path("conditions/{conditionId:.*Condition[^/-]*}")
    public void deleteCondition(@PathParam("conditionId") @IdParam String conditionId) {
        // Uses the same edit check as creation. Nothing is returned, and the gate is not reloaded.
        taskPermissionChecker.checkHasEditTaskOrEditTaskConfiguration(Ids.releaseIdFrom(conditionId));
        releaseActorService.deleteGateCondition(conditionId);
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependencies")
    public List<DependencyView> getDependencies(@PathParam("gateId") @IdParam String gateId) {
        // the gate task is looked up including archived tasks
        GateTask gateTask = (GateTask) taskService.findByIdIncludingArchived(gateId);
        // The cast throws ClassCastException if the id names a task that is not a GateTask. View
        // permission is checked on the loaded task, after the lookup.
        permissions.checkViewTask(gateTask);
        // Each dependency becomes one view in stored order; a gate with no dependencies yields an
        // empty list.
        return gateTask.getDependencies().stream().map(DependencyViewConverter::toDependencyView).collect(Collectors.toList());
    }

    @POST
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependencies")
    public DependencyView addDependency(@PathParam("gateId") @IdParam String gateId, DependencyView dependencyView) {
        // Editing the gate is always required. Read access to the target release is checked only
        // for a fixed target, so a target given as a variable is not checked here.
        taskPermissionChecker.checkHasEditTaskOrEditTaskConfiguration(Ids.releaseIdFrom(gateId));
        if (dependencyView.hasFixedTarget()) {
            permissions.checkView(Ids.releaseIdFrom(dependencyView.toTargetId()));
        }
        // The actor receives either the fixed target id or the variable reference, whichever the
        // view holds.
        Dependency dependency = releaseActorService.createDependency(gateId, dependencyView.toTargetIdOrVariable());
        final CiAttributes ciAttributes = getCiAttributes(gateId);
        // Converted from the created dependency, then stamped with the gate's last-modified data
        // read just above.
        DependencyView updatedDependencyView = DependencyViewConverter.toDependencyView(dependency);
        updatedDependencyView.setLastModifiedBy(ciAttributes.getLastModifiedBy());
        updatedDependencyView.setLastModifiedAt(getLastModifiedDate(ciAttributes));
        return updatedDependencyView;
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-candidates")
    public List<PlanItemView> getDependencyTargetCandidates(@PathParam("gateId") @IdParam String gateId) {
        // Candidates come from DependencyService; each release is wrapped in a PlanItemView.
        List<Release> dependencyTargetCandidates = dependencyService.findAllDependencyCandidates(gateId);
        return dependencyTargetCandidates.stream().map(PlanItemView::new).collect(Collectors.toList());
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-candidates/{releaseId:.*Release[^/-]*}")
    public ReleaseView loadDependencyTargetCandidate(@PathParam("gateId") @IdParam String gateId, @PathParam("releaseId") @IdParam String releaseId) {
        // Throws before loading if the caller cannot view the candidate release.
        permissions.checkView(releaseId);
        return new ReleaseView(dependencyService.getDependencyCandidate(gateId, releaseId));
    }

    @GET
    @Timed
    @Path("{gateId:.*Task[^/-]*}/dependency-target-statuses")
    public List<DependencyTargetView> getDependenciesStatuses(@PathParam("gateId") @IdParam String gateId) {
        // Loaded with decorators, unlike getCiAttributes, and including archived tasks.
        GateTask gateTask = (GateTask) taskService.findByIdIncludingArchived(gateId,  ResolveOptions.WITH_DECORATORS() );
        permissions.checkViewTask(gateTask);
        return gateTask.getDependencies()
                .stream()
                .map(dependency -> {
                    String targetId = dependency.getTargetId();

                    // A NotFoundException from the lookup becomes an entry with the raw target id
                    // and status "not_found", so one missing target does not fail the whole list.
                    // For example, two dependencies where the second target was deleted give one
                    // resolved entry and one "not_found" entry.
                    try {
                        IdAndStatus idAndStatus = dependencyService.findDependencyTargetByTargetId(targetId);
                        return new DependencyTargetView(idAndStatus.id(), idAndStatus.status());
                    } catch (NotFoundException ex) {
                        return new DependencyTargetView(targetId, "not_found");
                    }
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Compares the stored title with the requested one using Guava's null-safe equality, so two
     * null titles count as unchanged. If the title is unchanged it returns true with no further
     * check. If it changes, for example from "Approve" to "Sign off", EDIT_RELEASE_TASK on the
     * release is required.
     */
    private boolean checkHasEditTaskPermissionIfConditionTitleChanged(final String conditionId, final GateConditionView conditionView, final String releaseId) {
        if (!com.google.common.base.Objects.equal(conditions.findById(conditionId).getTitle(), conditionView.toCondition().getTitle())) {
            return permissions.hasPermission(XLReleasePermissions.EDIT_RELEASE_TASK, releaseId);
        }
        return true;
    }

    private boolean isTaskConcurrencyCheckEnabled() {
        // Reads the feature flag on every call, so toggling it affects the next request.
        return taskUpdateVersioningFeature.concurrentTaskModificationProtectionEnabled();
    }

    /**
     * Interprets modifiedAt as epoch milliseconds and maps null to null instead of the current
     * time.
     */
    private DateTime getModifiedAtDate(Long modifiedAt) {
        if (modifiedAt != null) {
            return new DateTime(modifiedAt);
        }

        return null;
    }

    /**
     * Loads without decorators and returns the task's CI attributes. It is called with a gate id
     * or with a condition's parent id.
     */
    private CiAttributes getCiAttributes(String gateId) {
        Task updatedTask = taskService.findById(gateId, ResolveOptions.WITHOUT_DECORATORS());
        return updatedTask.get$ciAttributes();
    }

    /**
     * Null when no modification time is recorded; otherwise converts the Joda DateTime to
     * java.util.Date for the views.
     */
    private Date getLastModifiedDate(CiAttributes ciAttributes) {
        if (ciAttributes.getLastModifiedAt() != null) {
            return ciAttributes.getLastModifiedAt().toDate();
        }
        return null;
    }

}
