/*
 * Serves REST endpoints under /dependencies to update, delete and read dependencies between
 * releases. An update first passes a granular permission check. It then checks view access to a
 * fixed target and sends the change to ReleaseActorService, versioned by the client's modifiedAt
 * timestamp when concurrent-modification protection is on. Finally it fills the response with the
 * owning task's last-modified data. Reads return the active incoming gate ids and outgoing target
 * ids, optionally collapsed to release ids and converted into nodes, or the full release tree.
 * Path regexes route ids whose last segment starts with "Dependency" or "Release".
 */
package com.torrotro.xlrelease.api.internal;

import com.torrotro.deployit.plugin.api.udm.CiAttributes;
import com.torrotro.deployit.security.PermissionDeniedException;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.features.TaskUpdateVersioningFeature;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.TaskGranularPermissions;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.service.DependencyService;
import com.torrotro.xlrelease.service.TaskService;
import com.torrotro.xlrelease.views.DependencyNode;
import com.torrotro.xlrelease.views.DependencyView;
import com.torrotro.xlrelease.views.ReleaseDependenciesView;
import com.torrotro.xlrelease.views.ReleaseTree;
import com.torrotro.xlrelease.views.converters.DependencyNodeConverter;
import com.torrotro.xlrelease.views.converters.DependencyViewConverter;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Path("/dependencies")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@Controller
public class DependencyResource {

    /**
     * These fields are non-final because the no-argument constructor below leaves them unset.
     */
    private PermissionChecker permissions;
    private DependencyService dependencyService;
    private DependencyNodeConverter dependencyNodeConverter;
    private ReleaseActorService releaseActorService;
    private TaskGranularPermissions taskPermissionChecker;
    private TaskUpdateVersioningFeature taskUpdateVersioningFeature;
    private TaskService taskService;

    @Autowired
    public DependencyResource(PermissionChecker permissions,
                              DependencyService dependencyService,
                              DependencyNodeConverter dependencyNodeConverter,
                              ReleaseActorService releaseActorService,
                              TaskGranularPermissions taskPermissionChecker,
                              TaskUpdateVersioningFeature taskUpdateVersioningFeature,
                              TaskService taskService
    ) {
        this.permissions = permissions;
        this.dependencyService = dependencyService;
        this.dependencyNodeConverter = dependencyNodeConverter;
        this.releaseActorService = releaseActorService;
        this.taskPermissionChecker = taskPermissionChecker;
        this.taskUpdateVersioningFeature = taskUpdateVersioningFeature;
        this.taskService = taskService;
    }

    /**
     * Leaves every collaborator null; only the autowired constructor assigns them.
     */
    public DependencyResource() {
    }

    /**
     * Updates specified dependency
     *
     * @param dependencyId   Dependency id
     * @param dependencyView Dependency details
     * @return Dependency details
     */
    @PUT
    @Path("{dependencyId:.*Dependency[^/-]*}")
    @Timed
    public DependencyView updateDependency(@IdParam @PathParam("dependencyId") String dependencyId,
                                           @QueryParam("modifiedAt") Long modifiedAt,
                                           DependencyView dependencyView) {
        // The owning release is taken from the dependency id and drives every permission check of
        // the update.
        final String releaseId = Ids.releaseIdFrom(dependencyId);
        Dependency dependency = getDirectivesAndUpdate(releaseId, dependencyId, dependencyView, modifiedAt);
        DependencyView updatedDependencyView = DependencyViewConverter.toDependencyView(dependency);
        // The dependency id's parent is its task. The task is re-read after the update so the view
        // carries the last-modified data that the update itself produced.
        updateModifiedDetails(updatedDependencyView, Ids.getParentId(dependencyId));
        return updatedDependencyView;
    }

    /**
     * The update is allowed when the caller has the directive to update all properties or the
     * granular permission to edit task configuration; otherwise it throws. The new Dependency
     * below is only a placeholder, since each successful branch replaces it with the actor's
     * result.
     */
    private Dependency getDirectivesAndUpdate(final String releaseId, final String dependencyId,
                                              final DependencyView dependencyView, final Long modifiedAt) {
        Dependency dependency = new Dependency();
        if (taskPermissionChecker.hasDirectiveToUpdateAllProperties(releaseId)
                || taskPermissionChecker.hasEditTaskConfigurationGranularPermission(releaseId)) {
            // Checked before the actor call so that a caller cannot point a dependency at a
            // release they cannot view.
            checkViewPermissionIfNecessary(dependencyView);
            if (isTaskConcurrencyCheckEnabled()) {
                // The client's timestamp becomes a DateTime, or null when the modifiedAt query
                // parameter is absent.
                dependency = releaseActorService.updateDependencyVersioned(
                        releaseId, dependencyId, dependencyView.toTargetIdOrVariable(), getModifiedAtDate(modifiedAt));
            } else {
                // Without concurrency protection, the client's modifiedAt is ignored.
                dependency = releaseActorService.updateDependency(
                        releaseId, dependencyId, dependencyView.toTargetIdOrVariable());
            }
        } else {
            throw PermissionDeniedException.withMessage("You are not allowed to edit tasks of this release.");
        }
        return dependency;
    }

    /**
     * Delete specified dependency
     *
     * @param dependencyId Dependency to be deleted
     */
    @DELETE
    @Path("{dependencyId:.*Dependency[^/-]*}")
    @Timed
    public void deleteDependency(@IdParam @PathParam("dependencyId") String dependencyId) {
        final String releaseId = Ids.releaseIdFrom(dependencyId);
        // Deletion uses the plain edit-task check, not the granular directives that the update
        // path accepts.
        permissions.checkEditTask(releaseId);

        releaseActorService.deleteDependency(releaseId, dependencyId);
    }

    /**
     * Get incoming and outgoing dependencies for specified release or gate.
     *
     * @param releaseId Release or gate Id
     * @return Dependency details
     */
    @GET
    @Path("{releaseId:.*Release[^/-]*}")
    @Timed
    public ReleaseDependenciesView getReleaseDependencies(@IdParam @PathParam("releaseId") String releaseId,
                                                          @QueryParam("asReleases") boolean asReleases,
                                                          @QueryParam("properties") List<String> properties,
                                                          @QueryParam("extensions") List<String> extensions
    ) {

        // The caller needs view access only to the requested release, not to the releases on the
        // other end of its dependencies.
        permissions.checkView(releaseId);

        List<String> activeIncomingGateIds = dependencyService.findActiveIncomingGateIds(releaseId);
        List<String> activeOutgoingTargetIds = dependencyService.findActiveOutgoingTargetIds(releaseId);

        // With asReleases, gate and target ids are replaced by their release ids and
        // de-duplicated, so two gates in the same release become one entry.
        if (asReleases) {
            activeIncomingGateIds = toReleaseIds(activeIncomingGateIds);
            activeOutgoingTargetIds = toReleaseIds(activeOutgoingTargetIds);
        }

        // The properties and extensions lists are passed unchanged to the converter for both
        // directions.
        List<DependencyNode> incomingDependenciesView = dependencyNodeConverter.toDependencyNodes(activeIncomingGateIds, properties, extensions);
        List<DependencyNode> outgoingDependenciesView = dependencyNodeConverter.toDependencyNodes(activeOutgoingTargetIds, properties, extensions);
        return new ReleaseDependenciesView(releaseId, incomingDependenciesView, outgoingDependenciesView);
    }

    /**
     * Get all dependencies with dependent releases for specified release.
     *
     * @param releaseId Release or gate Id
     * @return Dependency details
     */
    @GET
    @Path("{releaseId:.*Release[^/-]*}/tree")
    @Timed
    public ReleaseTree getReleaseTree(@IdParam @PathParam("releaseId") String releaseId) {
        permissions.checkView(releaseId);
        return dependencyService.getReleaseTree(releaseId);
    }


    private List<String> toReleaseIds(final List<String> targetIds) {
        // distinct keeps the first occurrence of each release id in the input order.
        return targetIds.stream().map(Ids::releaseIdFrom).distinct().collect(Collectors.toList());
    }

    private void checkViewPermissionIfNecessary(final DependencyView dependencyView) {
        // Only a fixed target has a release to check; a dependency whose target comes from a
        // variable skips this check.
        if(dependencyView.hasFixedTarget()) {
            permissions.checkView(Ids.releaseIdFrom(dependencyView.toTargetId()));
        }
    }

    private boolean isTaskConcurrencyCheckEnabled() {
        return taskUpdateVersioningFeature.concurrentTaskModificationProtectionEnabled();
    }

    private DateTime getModifiedAtDate(Long modifiedAt) {
        if(modifiedAt != null) {
            // The value is read as milliseconds since the epoch and placed in the default time
            // zone.
            return new DateTime(modifiedAt);
        }

        return null;
    }

    // Copies the last-modified details of the owning task into the view
    private void updateModifiedDetails(DependencyView dependencyView, String taskId) {
        // The task is loaded without decorators, since only its CI attributes are read.
        Task updatedTask = taskService.findById(taskId, ResolveOptions.WITHOUT_DECORATORS());
        CiAttributes ciAttributes = updatedTask.get$ciAttributes();
        dependencyView.setLastModifiedBy(ciAttributes.getLastModifiedBy());
        // A missing last-modified time is copied as null instead of calling toDate on it.
        if(updatedTask.get$ciAttributes().getLastModifiedAt() == null) {
            dependencyView.setLastModifiedAt(null);
        } else {
            dependencyView.setLastModifiedAt(ciAttributes.getLastModifiedAt().toDate());
        }
    }
}
