/*
 * Serves the JSON REST endpoints under /releases for templates and releases: search, create,
 * update, delete, start, abort, restart and resume, editing phases and tasks, attachments, teams,
 * following and tags. Most handlers first call PermissionChecker with the release, template or
 * folder id, then do the work. Reads go through ReleaseService or ReleaseSearchService. Creation
 * goes through ReleaseService. Changes to existing releases and templates go through
 * ReleaseActorService. Returned domain objects are turned into view objects by the converters.
 * Each full view is built with the task types the authenticated user may use, so the view depends
 * on who calls.
 */
package com.torrotro.xlrelease.api.internal;

import com.google.common.base.Preconditions;
import com.torrotro.deployit.core.rest.api.PermissionResource;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.security.permission.Permission;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.events.EventBus;
import com.torrotro.xlrelease.param.IdParam;
import com.torrotro.xlrelease.repository.IdType;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.query.ReleaseBasicDataExt;
import com.torrotro.xlrelease.risk.domain.progress.ReleaseProgress;
import com.torrotro.xlrelease.search.PlanItemSearchResult;
import com.torrotro.xlrelease.search.ReleaseCountResults;
import com.torrotro.xlrelease.search.ReleaseDateRangeResults;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.service.PhaseService;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.SseService;
import com.torrotro.xlrelease.service.TaskAccessService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.views.AbortReleaseForm;
import com.torrotro.xlrelease.views.BulkActionResultView;
import com.torrotro.xlrelease.views.MovementIndexes;
import com.torrotro.xlrelease.views.PhaseFullView;
import com.torrotro.xlrelease.views.PhaseOverview;
import com.torrotro.xlrelease.views.PlanItemSearchView;
import com.torrotro.xlrelease.views.ReleaseForm;
import com.torrotro.xlrelease.views.ReleaseFullView;
import com.torrotro.xlrelease.views.ReleaseOverviewResultsView;
import com.torrotro.xlrelease.views.ReleaseOverviewSearchView;
import com.torrotro.xlrelease.views.ReleasePermissionsView;
import com.torrotro.xlrelease.views.TaskFullView;
import com.torrotro.xlrelease.views.TemplateFilters;
import com.torrotro.xlrelease.views.TemplateOverviewResultsView;
import com.torrotro.xlrelease.views.converters.PhaseViewConverter;
import com.torrotro.xlrelease.views.converters.PlanItemViewConverter;
import com.torrotro.xlrelease.views.converters.ReleaseFormConverter;
import com.torrotro.xlrelease.views.converters.ReleaseViewConverter;
import com.torrotro.xlrelease.views.converters.TasksViewConverter;
import com.torrotro.xlrelease.views.converters.TeamMemberViewConverter;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.BadRequestException;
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
import jakarta.ws.rs.core.Response;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.joda.time.Duration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.StringUtils;

import scala.jdk.javaapi.OptionConverters;

/**
 * Every method path below is relative to /releases, and request and response bodies are JSON. As a
 * Spring controller the class is a singleton bean, so its fields hold only injected services and
 * no per-request state.
 */
@Path("/releases")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@Controller
public class ReleaseResource {

    private ReleaseService releaseService;

    private PermissionChecker permissions;

    // Runs the search, overview, count and date-range queries, and supplies the default page size
    // used when a client omits numberbypage.
    private ReleaseSearchService releasesSearch;

    // Applies every change to an existing release or template in this class, and returns the
    // updated Release, Phase or Task for the response.
    private ReleaseActorService releaseActorService;

    // Supplies the task types allowed for the current user; every full-view helper at the bottom
    // of the class passes these to its converter.
    private TaskAccessService taskAccessService;

    private ReleaseViewConverter releaseViewConverter;

    private PhaseViewConverter phaseViewConverter;

    private TasksViewConverter tasksViewConverter;

    private PlanItemViewConverter planItemViewConverter;

    private TeamMemberViewConverter teamMemberViewConverter;

    private TeamService teamService;

    private ReleaseFormConverter releaseFormConverter;

    private EventBus eventBus;

    private PhaseService phaseService;

    // Subscribes and unsubscribes the current user to a release topic in followRelease and
    // unfollowRelease.
    private SseService sseService;

    // Spring injects all fifteen collaborators through this constructor, and the fields are only
    // read after construction.
    @Autowired
    public ReleaseResource(ReleaseService releaseService, PermissionChecker permissions, ReleaseSearchService releasesSearch,
            ReleaseActorService releaseActorService, TaskAccessService taskAccessService,
            ReleaseViewConverter releaseViewConverter, PhaseViewConverter phaseViewConverter,
            TasksViewConverter tasksViewConverter, PlanItemViewConverter planItemViewConverter,
            TeamMemberViewConverter teamMemberViewConverter, TeamService teamService,
            ReleaseFormConverter releaseFormConverter,
            EventBus eventBus, PhaseService phaseService, SseService sseService) {
        this.releaseService = releaseService;
        this.permissions = permissions;
        this.releasesSearch = releasesSearch;
        this.releaseActorService = releaseActorService;
        this.taskAccessService = taskAccessService;
        this.planItemViewConverter = planItemViewConverter;
        this.releaseViewConverter = releaseViewConverter;
        this.phaseViewConverter = phaseViewConverter;
        this.tasksViewConverter = tasksViewConverter;
        this.teamMemberViewConverter = teamMemberViewConverter;
        this.teamService = teamService;
        this.releaseFormConverter = releaseFormConverter;
        this.eventBus = eventBus;
        this.phaseService = phaseService;
        this.sseService = sseService;
    }

    // POST on the same path as the GET below; JAX-RS picks the handler by HTTP method. A missing
    // page becomes 0 and a missing numberbypage becomes the service default, so a request with
    // neither returns the first page at the default size.
    @POST
    @Timed
    @Path("/templates/search")
    public TemplateOverviewResultsView searchTemplateOverview(@QueryParam("page") Long page, @QueryParam("numberbypage") Long numberByPage, TemplateFilters templateFilters) {
        return releasesSearch.templatesOverview(templateFilters,
                page != null ? page : 0,
                Optional.ofNullable(numberByPage).orElse(releasesSearch.DEFAULT_NUMBER_OF_RELEASES_PER_PAGE()));
    }

    // Unlike the other search endpoints, numberByPage is passed on as given and may be null.
    // Optional.ofNullable turns a missing folderId or matchTemplate into an empty Scala Option for
    // the search service.
    @GET
    @Timed
    @Path("/templates/search")
    public PlanItemSearchView getAllTemplateIds(@QueryParam("page") Long page, @QueryParam("folderId") String folderId, @QueryParam("numberbypage") Long numberByPage,
                                                @QueryParam("permission") String permissionName, @QueryParam("matchTemplate") String matchTemplate) {
        // The folder checks apply only when folderId has text and is not the root folder. A blank,
        // missing or root folderId skips them.
        if (StringUtils.hasText(folderId) && !Ids.isRoot(folderId)) {
            permissions.checkViewFolder(folderId);
            permissions.canViewRelease(folderId);
        }

        PlanItemSearchResult searchResult;

        // With no permission query parameter the overload without a permission filter is used;
        // otherwise results are narrowed to templates matching that permission.
        if (permissionName == null) {
            searchResult = releasesSearch.findAllTemplateIdsAndTitles(page != null ? page : 0, numberByPage, OptionConverters.toScala(Optional.ofNullable(folderId)), OptionConverters.toScala(Optional.ofNullable(matchTemplate)));
        } else {
            Permission permission = Permission.find(permissionName);
            // Permission.find returns null for a name it does not know, and that becomes
            // UnknownPermissionException instead of an unfiltered search.
            if (permission == null) {
                throw new PermissionResource.UnknownPermissionException(permissionName);
            }
            searchResult = releasesSearch.findAllTemplateIdsAndTitles(page != null ? page : 0, numberByPage, OptionConverters.toScala(Optional.ofNullable(folderId)), permission, OptionConverters.toScala(Optional.ofNullable(matchTemplate)));
        }

        return planItemViewConverter.toSearchView(searchResult);
    }

    @GET
    @Timed
    @Path("/template/search")
    public PlanItemSearchView getTemplateTitleById(@QueryParam("matchTemplate") String templateId) {
        // The matchTemplate query parameter carries the template id here, not a title pattern as
        // in getAllTemplateIds.
        PlanItemSearchResult templateResult = releasesSearch.findTemplateTitleById(templateId);

        return planItemViewConverter.toSearchView(templateResult);
    }

    @POST
    @Timed
    @Path("/templates")
    public ReleaseFullView createTemplate(ReleaseForm releaseForm) {
        // A parent other than the root folder needs EDIT_TEMPLATE on that folder, while a missing
        // or root parent needs the global CREATE_TEMPLATE. Permissions are checked before the form
        // is validated, so an unauthorized caller is rejected even with an invalid form.
        if (releaseForm.getParentId() != null && !Ids.ROOT_FOLDER_ID.equals(releaseForm.getParentId())) {
            permissions.check(XLReleasePermissions.EDIT_TEMPLATE, releaseForm.getParentId());
        } else {
            permissions.check(XLReleasePermissions.CREATE_TEMPLATE);
        }
        // Preconditions.checkArgument throws IllegalArgumentException with the given message when
        // the form has no title or invalid dates.
        Preconditions.checkArgument(releaseForm.hasTitle(), "Template title is mandatory");
        Preconditions.checkArgument(releaseForm.hasValidDates(), "Dates are not valid");

        Release release;

        // Without a templateId the template is built from the form in parentId. With one, the
        // existing template is copied and only the form's title and description are passed to the
        // copy.
        if (releaseForm.getTemplateId() == null) { // create empty template
            release = releaseService.createTemplate(releaseFormConverter.toRelease(releaseForm), releaseForm.getParentId());
        } else { // create template by copying existing one
            release = releaseService.copyTemplate(releaseForm.getTemplateId(), releaseForm.getTitle(), releaseForm.getDescription());
        }

        return this.getReleaseFullView(release);
    }

    // The id pattern must end in "Release" followed by characters other than slash or dash, and .*
    // lets it span folder segments. For example, "Folder1/Release1" matches, but
    // "Folder1/Release1/Phase1" does not. The permission choice mirrors createTemplate, using the
    // folder that holds the template.
    @DELETE
    @Timed
    @Path("/templates/{templateId:.*Release[^/-]*}")
    public Response deleteTemplate(@PathParam("templateId") @IdParam String templateId) {
        if (Ids.isInFolder(templateId)) {
            permissions.check(XLReleasePermissions.EDIT_TEMPLATE, Ids.getParentId(templateId));
        } else {
            permissions.check(XLReleasePermissions.CREATE_TEMPLATE);
        }
        releaseActorService.deleteTemplate(templateId);
        // The reply is an explicit 200 with no body.
        return Response.status(Response.Status.OK).build();
    }

    @PUT
    @Timed
    @Path("/templates/{templateId:.*Release[^/-]*}")
    public ReleaseFullView updateTemplate(@PathParam("templateId") @IdParam String templateId, ReleaseForm releaseForm) {
        // EDIT_TEMPLATE is checked against the template id itself, not its parent folder as in
        // deleteTemplate.
        permissions.check(XLReleasePermissions.EDIT_TEMPLATE, templateId);

        return this.getReleaseFullView(releaseActorService.updateTemplate(templateId, releaseFormConverter.toRelease(releaseForm)));
    }

    @POST
    @Timed
    @Path("/search")
    public ReleaseOverviewSearchView searchReleases(@QueryParam("page") Long page, @QueryParam("numberbypage") Long numberByPage,
            @QueryParam("depth") Integer depth, @QueryParam("properties") List<String> properties, @QueryParam("extensions") List<String> extensions, ReleasesFilters releasesFilters) {
        // Used when no depth query parameter is given; the name says it covers a release with its
        // variables and phases.
        final int RELEASE_WITH_VARIABLES_AND_PHASES_DEPTH = 2;

        Integer loadDepth = Optional.ofNullable(depth).orElse(RELEASE_WITH_VARIABLES_AND_PHASES_DEPTH);

        // JAX-RS injects an empty list for a List query parameter that is absent, so this is false
        // when no extensions are sent. It is true only when "template" is among them.
        boolean includeOriginTemplateData = extensions.contains("template");

        // The two fixed boolean flags and includeOriginTemplateData go to the search service. The
        // properties and extensions lists go to the converter below, which shapes each result.
        ReleaseSearchResult searchResult = releasesSearch.search(releasesFilters,
                page != null ? page : 0,
                Optional.ofNullable(numberByPage).orElse(releasesSearch.DEFAULT_NUMBER_OF_RELEASES_PER_PAGE()),
                false, true, includeOriginTemplateData);

        return releaseViewConverter.toOverviewSearchView(searchResult, properties, loadDepth, extensions);
    }

    @POST
    @Timed
    @Path("/overview")
    public ReleaseOverviewResultsView searchReleaseOverview(@QueryParam("page") Long page, @QueryParam("numberbypage") Long numberByPage,
            ReleasesFilters releasesFilters) {
        // Uses the same page defaults as searchTemplateOverview: page 0 and the service's default
        // page size.
        return releasesSearch.releasesOverview(releasesFilters, page != null ? page : 0,
                Optional.ofNullable(numberByPage).orElse(releasesSearch.DEFAULT_NUMBER_OF_RELEASES_PER_PAGE()));
    }

    @POST
    @Timed
    @Path("/count")
    public ReleaseCountResults countReleases(ReleasesFilters releasesFilters) {
        // Count and date range take only the filters, with no paging.
        return releasesSearch.count(releasesFilters);
    }

    @POST
    @Timed
    @Path("/daterange")
    public ReleaseDateRangeResults getReleaseDateRange(ReleasesFilters releasesFilters) {
        return releasesSearch.getReleaseDateRange(releasesFilters);
    }

    // Plain POST on /releases with no sub-path and no @Timed. A missing title throws
    // IllegalArgumentException, but bad dates are answered with BadRequestException, so the two
    // failures reach the client differently.
    @POST
    public ReleaseFullView createRelease(ReleaseForm releaseForm) {
        Preconditions.checkArgument(releaseForm.hasTitle(), "Release title is mandatory");
        if (!releaseForm.hasValidDates()) {
            throw new BadRequestException("Scheduled start date must be before due date");
        }

        Release release;

        if (releaseForm.isFromTemplate()) {
            String parentId = releaseForm.getParentId();
            // The permission check uses the explicit parentId, or the folder taken from the
            // template id when none is given. createFromTemplate receives the form's parentId as
            // sent, which may be null.
            String targetFolderId = parentId != null ? parentId : Ids.findFolderId(releaseForm.getTemplateId());
            permissions.checkIsAllowedToCreateReleaseFromTemplate(releaseForm.getTemplateId(), targetFolderId);
            release = releaseService.createFromTemplate(releaseForm.getTemplateId(), releaseFormConverter.toRelease(releaseForm), releaseForm.getParentId());
        } else {
            // Without a template only the RELEASE kind is accepted. This check runs before the
            // folder permission check.
            if (releaseForm.getKind() != ReleaseKind.RELEASE) {
                throw new IllegalArgumentException("Kind must be 'RELEASE'");
            }
            permissions.checkIsAllowedToCreateReleaseInFolder(releaseForm.getParentId(), releaseForm.getKind());
            release = releaseService.createWithoutTemplate(releaseFormConverter.toRelease(releaseForm), releaseForm.getParentId());
        }

        return this.getReleaseFullView(release);
    }

    @PUT
    @Timed
    @Path("/{releaseId:((?!templates).)*Release[^/-]*}")
    public ReleaseFullView updateRelease(@PathParam("releaseId") @IdParam String releaseId, ReleaseForm releaseForm) {
        permissions.check(XLReleasePermissions.EDIT_RELEASE, releaseId);

        // The response adds the riskProfile property to the usual full view.
        return this.getReleaseFullViewWithProperties(releaseActorService.updateRelease(releaseId, releaseFormConverter.toRelease(releaseForm)),
                Collections.singletonList("riskProfile"));
    }

    @GET
    @Timed
    @Path("/templates/{templateId:.*Release[^/-]*}/duration")
    public Integer getTemplateDuration(@PathParam("templateId") @IdParam String templateId) {
        // The lookup includes archived items. The view permission is checked only after loading,
        // because checkView takes the loaded Release.
        Release template = releaseService.findByIdIncludingArchived(templateId);

        if (!template.isTemplate()) {
            throw new BadRequestException("templateId does not belong to a template");
        }

        permissions.checkView(template);

        Duration duration = releaseService.getDurationOf(template);

        // The Joda duration is returned in whole seconds; for example, a template lasting 90
        // minutes returns 5400.
        return duration.toStandardSeconds().getSeconds();
    }

    @POST
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/start")
    public ReleaseFullView startRelease(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.check(XLReleasePermissions.START_RELEASE, releaseId);
        // After the permission check, ReleaseService checks that the release is in a state that
        // can start, before the actor starts it on behalf of the authenticated user.
        releaseService.checkCanBeStarted(releaseId);

        return this.getReleaseFullView(releaseActorService.startRelease(releaseId, User.AUTHENTICATED_USER));
    }

    @POST
    @Path("/start")
    public BulkActionResultView startReleases(List<String> releaseIds) {
        // Only ids the caller may start go on. For example, with three ids of which one is not
        // allowed, two are passed to the actor. If none remain, the result is an empty list and
        // the actor is not called.
        List<String> allowedReleaseIds = permissions.filterStartableReleases(releaseIds);
        if (allowedReleaseIds.isEmpty()) {
            return new BulkActionResultView(allowedReleaseIds);
        }
        List<Release> startedReleases = releaseActorService.startReleases(allowedReleaseIds, User.AUTHENTICATED_USER);
        // The reply lists the ids of releases that actually started, converted from domain form to
        // view form, so it may be shorter than the request.
        List<String> startedReleaseIds = startedReleases.stream().map(BaseConfigurationItem::getId).map(IdType.DOMAIN::convertToViewId).collect(Collectors.toList());
        return new BulkActionResultView(startedReleaseIds);
    }

    @POST
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/abort")
    public ReleaseFullView abortRelease(@PathParam("releaseId") @IdParam String releaseId, AbortReleaseForm abortReleaseForm) {
        // Single abort uses checkAbort on the id; the comment from the form is passed to the
        // actor.
        permissions.checkAbort(releaseId);

        return this.getReleaseFullView(releaseActorService.abortRelease(releaseId, abortReleaseForm.getAbortComment()));
    }

    @POST
    @Path("/abort")
    public BulkActionResultView abortReleases(AbortReleaseForm abortReleaseForm) {

        // The ids come from the form body rather than a plain list, and empty or successful
        // results follow the same pattern as startReleases.
        List<String> allowedReleaseIds = permissions.filterAbortableReleases(abortReleaseForm.getReleasesIds());
        if (allowedReleaseIds.isEmpty()) {
            return new BulkActionResultView(allowedReleaseIds);
        }
        List<Release> abortedReleases = releaseActorService.abortReleases(allowedReleaseIds, abortReleaseForm.getAbortComment());
        List<String> abortedReleaseIds = abortedReleases.stream().map(BaseConfigurationItem::getId).map(IdType.DOMAIN::convertToViewId).collect(Collectors.toList());
        return new BulkActionResultView(abortedReleaseIds);
    }

    @GET
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}")
    public ReleaseFullView getRelease(@PathParam("releaseId") @IdParam String releaseId) {
        // As in getTemplateDuration, the release is loaded, archived ones included, before
        // checkView.
        Release release = releaseService.findByIdIncludingArchived(releaseId);
        permissions.checkView(release);
        // Sub-releases of this release are looked up separately and added to the full view
        // together with riskProfile.
        return this.getReleaseFullViewWithProperties(release, Collections.singletonList("riskProfile"), releaseService.findSubReleases(releaseId));
    }

    @GET
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/status")
    public ReleaseStatus getReleaseStatus(@PathParam("releaseId") @IdParam String releaseId) {
        // Returns only the status enum of the release.
        return releaseService.getStatus(releaseId);
    }

    @POST
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/phases/move")
    public PhaseFullView movePhase(@PathParam("releaseId") @IdParam String releaseId, MovementIndexes movementIndexes) {
        // Each structural edit below needs checkEdit on the release and returns a view of the
        // moved, added or duplicated phase or task, not of the whole release.
        permissions.checkEdit(releaseId);
        return this.getPhaseFullView(releaseActorService.movePhase(releaseId, movementIndexes));
    }

    @POST
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/tasks/move")
    public TaskFullView moveTask(@PathParam("releaseId") @IdParam String releaseId, MovementIndexes movementIndexes) {
        permissions.checkEdit(releaseId);
        return this.getTaskFullView(releaseActorService.moveTask(releaseId, movementIndexes));
    }

    @POST
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/phases/add")
    public PhaseFullView addPhase(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.checkEdit(releaseId);
        final Phase phase = releaseActorService.addPhase(releaseId);
        return this.getPhaseFullView(phase);
    }

    @PUT
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/tasks/duplicate/{taskId:.*Task[^/-]*}")
    public TaskFullView duplicateTask(@PathParam("releaseId") @IdParam String releaseId, @PathParam("taskId") @IdParam String originTaskId) {
        permissions.checkEdit(releaseId);
        return this.getTaskFullView(releaseActorService.duplicateTask(releaseId, originTaskId));
    }

    @PUT
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/phases/duplicate/{phaseId:.*Phase[^/-]*}")
    public PhaseFullView duplicatePhase(@PathParam("releaseId") @IdParam String releaseId, @PathParam("phaseId") @IdParam String originPhaseId) {
        permissions.checkEdit(releaseId);
        return this.getPhaseFullView(releaseActorService.duplicatePhase(releaseId, originPhaseId));
    }

    @GET
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/permissions")
    public ReleasePermissionsView getPermissions(@PathParam("releaseId") @IdParam String releaseId) {
        // Checked before the release is loaded. The local list named permissions shadows the
        // checker field for the rest of this method.
        permissions.checkEditSecurity(releaseId);

        Release release = releaseService.findByIdIncludingArchived(releaseId);

        // Templates and releases each have their own list of grantable permissions, chosen by
        // release.isTemplate().
        List<String> permissions = release.isTemplate() ?
                XLReleasePermissions.getTemplatePermissions() :
                XLReleasePermissions.getReleasePermissions();

        return new ReleasePermissionsView(permissions, release, teamMemberViewConverter);
    }

    @POST
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/restartPhases")
    public ReleaseFullView restartPhases(@PathParam("releaseId") @IdParam String releaseId, @QueryParam("fromPhaseId") @IdParam String phaseId,
                                                 @QueryParam("fromTaskId") @IdParam String taskId, @QueryParam("phaseVersion") PhaseVersion phaseVersion) {
        // The start phase, start task and phase version all come from query parameters and go
        // straight to the actor.
        permissions.check(XLReleasePermissions.RESTART_PHASE, releaseId);
        return this.getReleaseFullView(releaseActorService.restartPhase(releaseId, phaseId, taskId, phaseVersion));
    }

    @POST
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/resume")
    public ReleaseFullView resume(@PathParam("releaseId") @IdParam String releaseId) {
        // checkAny passes when the caller holds either RESTART_PHASE or EDIT_RELEASE on the
        // release.
        permissions.checkAny(releaseId, XLReleasePermissions.RESTART_PHASE, XLReleasePermissions.EDIT_RELEASE);
        return this.getReleaseFullView(releaseActorService.resume(releaseId));
    }

    @DELETE
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/attachments/{attachmentId:.*Attachment[^/-]*}")
    public void deleteAttachment(@PathParam("releaseId") @IdParam String releaseId, @PathParam("attachmentId") @IdParam String attachmentId) {
        permissions.check(XLReleasePermissions.EDIT_RELEASE, releaseId);
        releaseActorService.deleteAttachment(releaseId, attachmentId);
    }

    @DELETE
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/{taskId:.*Task[^/-]*}/attachments/{attachmentId:.*Attachment[^/-]*}")
    public void deleteAttachmentFromTask(@PathParam("releaseId") @IdParam String releaseId, @PathParam("taskId") @IdParam String taskId,
            @PathParam("attachmentId") @IdParam String attachmentId) {
        // The permission check uses only the task id, while the deletion uses all three path ids.
        permissions.checkIsAllowedToEditAttachmentsOnTask(taskId);
        releaseActorService.deleteAttachmentFromTask(releaseId, taskId, attachmentId);
    }

    @GET
    @Timed
    @Path("/{releaseId:.*Release[^/-]*}/teams/assignable")
    public Collection<Team> getAssignableTeams(@PathParam("releaseId") @IdParam String releaseId) {
        permissions.checkReassignTaskPermission(releaseId);
        List<Team> teamsIncludingInherited = teamService.getEffectiveTeams(releaseId);
        // The comparison is exact and case-sensitive, so only a team named exactly "Template
        // Owner" is left out of the effective teams, including inherited ones.
        Predicate<Team> withoutTemplateOwner = team -> !team.getTeamName().equals("Template Owner");
        return teamsIncludingInherited.stream().filter(withoutTemplateOwner).collect(Collectors.toList());
    }

    @POST
    @Path("/{releaseId:.*Release[^/-]*}/follow")
    public void followRelease(@PathParam("releaseId") @IdParam String releaseId) {
        // Loads the release without decorators only to check view permission and get its stored
        // id, which becomes the SSE topic.
        Release release = releaseService.findById(releaseId, ResolveOptions.WITHOUT_DECORATORS());
        permissions.checkView(release);
        sseService.subscribeTopicToUser(release.getId());
    }

    @DELETE
    @Path("/{releaseId:.*Release[^/-]*}/follow")
    public void unfollowRelease(@PathParam("releaseId") @IdParam String releaseId) {
        // Unsubscribes from the topic named by the stored release id, the same topic followRelease
        // subscribed to.
        Release release = releaseService.findById(releaseId, ResolveOptions.WITHOUT_DECORATORS());
        sseService.unsubscribeTopicToUser(release.getId());
    }

    @GET
    @Path("/tags")
    public Set<String> getAllTags() {
        // Active and archived tags are fetched by separate service calls with the same fixed
        // argument.
        return releaseService.getAllTags(500);
    }

    @GET
    @Path("/tags/archived")
    public Set<String> getAllArchivedTags() {
        return releaseService.getAllArchivedTags(500);
    }

    private ReleaseFullView getReleaseFullView(final Release release) {
        // Adds no extra properties. Every full view below always includes the "progress" extension
        // and passes Integer.MAX_VALUE as the last converter argument.
        return getReleaseFullViewWithProperties(release, Collections.emptyList());
    }

    private ReleaseFullView getReleaseFullViewWithProperties(final Release release, final List<String> properties) {
        return releaseViewConverter.toFullView(release, taskAccessService.getAllowedTaskTypesForAuthenticatedUser(), properties, Collections.singletonList("progress"), Integer.MAX_VALUE);
    }

    private ReleaseFullView getReleaseFullViewWithProperties(final Release release, final List<String> properties, final List<ReleaseBasicDataExt> subreleases) {
        // Same as the two-argument overload, with the sub-releases added to the view.
        return releaseViewConverter.toFullView(release, taskAccessService.getAllowedTaskTypesForAuthenticatedUser(), properties, Collections.singletonList("progress"), subreleases, Integer.MAX_VALUE);
    }

    // Phase and task views are built with the current user's allowed task types, just like release
    // views.
    private PhaseFullView getPhaseFullView(final Phase phase) {
        return phaseViewConverter.toFullView(phase, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    private TaskFullView getTaskFullView(final Task task) {
        return tasksViewConverter.toFullView(task, taskAccessService.getAllowedTaskTypesForAuthenticatedUser());
    }

    @GET
    @Path("/{releaseId:.*Release[^/-]*}/phases")
    public List<PhaseOverview> getPhases(@PathParam("releaseId") @IdParam String releaseId) {
        // Permission is checked by id here, before anything is loaded, unlike getRelease.
        permissions.checkView(releaseId);
        List<Phase> phases = releaseService.getPhases(releaseId);
        ReleaseProgress releaseProgress = releaseService.getProgress(releaseId);
        return phases.stream().map((p) -> {
            PhaseOverview overview = new PhaseOverview();
            String justPhaseId = Ids.getReleaselessChildId(p.getId());
            // The phase id is rebuilt from the path's releaseId plus the phase part without its
            // release prefix. This must match the keys in the progress map, since it is used for
            // the lookup below.
            String fullPhaseId = releaseId + "/" + justPhaseId;
            overview.setId(fullPhaseId);
            overview.setColor(p.getColor());
            overview.setTitle(p.getTitle());
            overview.setStatus(p.getStatus());
            // Tasks default to 0 total and 0 done when there is no progress data or no entry for
            // this phase.
            long totalTasks = 0, doneTasks = 0;
            if (releaseProgress != null) {
                String phaseProgress = releaseProgress.getPhasesProgress().get(overview.getId());
                if (null != phaseProgress) {
                    // An entry is "total;done". For example, "12;5" gives 12 total tasks and 5
                    // completed.
                    String[] vals = phaseProgress.split(";");
                    totalTasks = Long.parseLong(vals[0]);
                    doneTasks = Long.parseLong(vals[1]);
                }
            }
            overview.setTotalTasks(totalTasks);
            overview.setTasksCompleted(doneTasks);

            return overview;
        }).collect(Collectors.toList());
    }
}
