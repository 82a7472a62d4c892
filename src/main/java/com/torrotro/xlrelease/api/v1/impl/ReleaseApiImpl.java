/*
 * Exposes release operations behind the ReleaseApi interface: attachment download, release search
 * and lookup, lifecycle actions (start, abort, resume, restart, archive, delete), variables and
 * teams. Each method checks permissions or arguments and then hands the work to an injected
 * service: ReleaseService or ReleaseSearchService for reads, ReleaseActorService for state
 * changes, VariableComponent and TeamFacade for variables and teams. The class keeps no mutable
 * state of its own. Overloads fill in defaults and funnel into one fuller variant, so checks
 * written there apply to every entry point. Lifecycle calls that fail with IllegalStateException
 * are logged and rethrown as Checks.IncorrectArgumentException with the same message.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.core.rest.resteasy.WorkdirHolder;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.deployit.repository.WorkDirContext;
import com.torrotro.deployit.security.permission.PlatformPermissions;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.utils.ResponseHelper;
import com.torrotro.xlrelease.api.v1.ReleaseApi;
import com.torrotro.xlrelease.api.v1.TeamFacade;
import com.torrotro.xlrelease.api.v1.VariableComponent;
import com.torrotro.xlrelease.api.v1.forms.AbortRelease;
import com.torrotro.xlrelease.api.v1.forms.ReleaseOrderMode;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.BasicReleaseView;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Attachment;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.search.ReleaseCountResults;
import com.torrotro.xlrelease.search.ReleaseFullSearchResult;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.ReleaseOverview;
import com.torrotro.xlrelease.views.ReleaseOverviewResultsView;
import com.torrotro.xlrelease.views.converters.BasicReleaseViewConverter;

import io.micrometer.core.annotation.Timed;

import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class ReleaseApiImpl implements ReleaseApi {

    /**
     * Used only to log start, resume and restart failures before they are rethrown as argument
     * errors.
     */
    private static final Logger logger = LoggerFactory.getLogger(ReleaseApiImpl.class);

    /**
     * Spring injects every collaborator here; the fields are final, so they are set once per
     * instance.
     */
    @Autowired
    public ReleaseApiImpl(PermissionChecker permissions,
                          ReleaseService releaseService,
                          ReleaseSearchService releaseSearchService,
                          VariableComponent variableComponent,
                          ReleaseActorService releaseActorService,
                          TeamFacade teamFacade,
                          AttachmentService attachmentService,
                          VariableService variableService,
                          FolderVariableService folderVariableService) {
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.releaseActorService = releaseActorService;
        this.variableComponent = variableComponent;
        this.teamFacade = teamFacade;
        this.attachmentService = attachmentService;
        this.variableService = variableService;
        this.folderVariableService = folderVariableService;
    }

    private final PermissionChecker permissions;
    private final ReleaseService releaseService;
    private final ReleaseSearchService releaseSearchService;
    private final ReleaseActorService releaseActorService;
    private final VariableComponent variableComponent;
    private final TeamFacade teamFacade;
    private final AttachmentService attachmentService;
    private final VariableService variableService;
    private final FolderVariableService folderVariableService;

    /**
     * The permission check works on the release id derived from the attachment id, so the caller
     * must be able to view the owning release.
     */
    @Timed
    @Override
    public Response downloadAttachment(String attachmentId) {
        // The check runs before the attachment is loaded, so a caller without view rights never
        // triggers the lookup.
        permissions.checkView(Ids.releaseIdFrom(attachmentId));

        Attachment attachment = attachmentService.findByIdIncludingArchived(attachmentId);
        // The lambda runs later, when the response body is written. Its work directory is set up
        // there, on the writing thread, rather than in this method.
        StreamingOutput output = (outputStream -> {
            WorkDirContext.initWorkdir("download");
            try (final InputStream inputStream = attachment.getFile().getInputStream()) {
                ByteStreams.copy(inputStream, outputStream);
            } finally {
                // The finally block flushes, deletes the work directory and clears the context
                // even if the copy throws, so a failed download leaves no per-request directory
                // behind.
                outputStream.flush();
                WorkDirContext.get().delete();
                WorkDirContext.clear();
            }
        });
        // The file name and content type are read now, while the response headers are built, not
        // inside the streaming lambda.
        String fileName = attachment.getFile().getName();

        return ResponseHelper.streamFile(fileName, output, attachment.getContentType());
    }

    /**
     * Unlike downloadAttachment, the whole file is read into memory before returning, and the work
     * directory lives on the calling thread.
     */
    @Timed
    @Override
    public byte[] getAttachment(String attachmentId) throws IOException {
        permissions.checkView(Ids.releaseIdFrom(attachmentId));

        WorkdirHolder.initWorkdir("download");
        Attachment attachment = attachmentService.findByIdIncludingArchived(attachmentId);
        // The work directory is taken from the context right after initialization, so the finally
        // block can delete it after the stream is closed.
        final WorkDir workDir = WorkDirContext.get();

        try (final InputStream inputStream = attachment.getFile().getInputStream()) {
            return ByteStreams.toByteArray(inputStream);
        } finally {
            workDir.delete();
        }
    }

    @Timed
    @Override
    public ReleaseCountResults countReleases(ReleasesFilters releasesFilters) {
        // A null filter is replaced by a default ReleasesFilters instance, so a request without a
        // body is counted with default filters.
        if (null == releasesFilters) {
            releasesFilters = new ReleasesFilters();
        }
        return releaseSearchService.count(releasesFilters);

    }


    @Timed
    @Override
    public List<Release> searchReleases(ReleasesFilters releasesFilters, Long page, Long resultsPerPage, Boolean pageIsOffset) {
        // The page size is capped at 100: a request for 150 fails here, before any search runs.
        Checks.checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");
        if (null == releasesFilters) {
            releasesFilters = new ReleasesFilters();
        }
        ReleaseSearchResult releases = releaseSearchService.search(releasesFilters, page, resultsPerPage, pageIsOffset);
        return releases.getReleases();
    }

    @Timed
    @Override
    public List<Release> searchReleases(ReleasesFilters releasesFilters, Long page, Long resultsPerPage) {
        // Page numbers are passed without offset mode.
        return searchReleases(releasesFilters, page, resultsPerPage, false);
    }

    @Timed
    @Override
    public List<Release> searchReleases(ReleasesFilters releasesFilters) {
        // Asks for the first page with 100 results, the largest size the cap allows.
        return searchReleases(releasesFilters, 0l, 100l);
    }

    @Timed
    @Override
    public List<BasicReleaseView> searchReleasesOverview(ReleasesFilters releasesFilters, Long page, Long resultsPerPage) {
        // A null page becomes 0 and a null page size becomes the search service's default. Because
        // Optional.orElse is used, the default is computed even when a size is given.
        ReleaseOverviewResultsView searchResult = releaseSearchService.releasesOverview(releasesFilters, page != null ? page : 0L, Optional.ofNullable(resultsPerPage).orElse(releaseSearchService.DEFAULT_NUMBER_OF_RELEASES_PER_PAGE()));
        List<ReleaseOverview> overviews = searchResult.getCis();
        // Each ReleaseOverview is converted to a BasicReleaseView, keeping the order the search
        // service returned.
        return overviews.stream()
                .map(BasicReleaseViewConverter::fromReleaseOverview)
                .collect(Collectors.toList());
    }

    @Timed
    @Override
    public ReleaseFullSearchResult fullSearchReleases(Long page, Long archivePage, Long resultsPerPage, Long archiveResultsPerPage, ReleasesFilters releasesFilters) {
        // The requested size stays optional, so Page.parse decides what a missing size means.
        Optional<Object> size = Optional.ofNullable(resultsPerPage);
        final Page pageForCurrent = Page.parse(Optional.ofNullable(page), size, Optional.empty());
        // The archive side falls back to the current side's values. For example, page=2 and
        // resultsPerPage=20 with both archive values null gives the archive search page 2 of size
        // 20 as well.
        Optional<Object> archiveSize = Optional.ofNullable(archiveResultsPerPage).<Optional<Object>>map(Optional::of).orElse(size);
        // The archive page falls back to the current page only when archivePage is null. An
        // explicit archivePage is kept even if page differs.
        Optional<Object> archiveOrCurrentPage = Optional.ofNullable(archivePage).<Optional<Object>>map(Optional::of).orElse(Optional.ofNullable(page));
        final Page pageForArchive = Page.parse(archiveOrCurrentPage, archiveSize, Optional.empty());
        return releaseSearchService.fullSearch(releasesFilters, pageForCurrent, pageForArchive);
    }

    /**
     * Forwards to the two-argument overload with the same page and size, so the same 100-result
     * cap applies.
     */
    @Timed
    @Override
    public List<Release> getReleases(Long page, Long resultsPerPage, Integer depth) {
        return getReleases(page, resultsPerPage);
    }

    @Timed
    @Override
    public List<Release> getReleases(Long page, Long resultsPerPage) {
        // Same 100-result cap as searchReleases.
        Checks.checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");
        ReleasesFilters filters = new ReleasesFilters();
        // The fixed filter selects planned and active releases, ordered by start date. Callers
        // cannot pass their own filters through this method.
        filters.setPlanned(true);
        filters.setActive(true);
        filters.setOrderBy(ReleaseOrderMode.start_date);
        ReleaseSearchResult searchResult = releaseSearchService.search(filters, page, resultsPerPage);
        return searchResult.getReleases();
    }

    @Timed
    @Override
    public List<Release> getReleases() {
        // First page, 100 results: the largest page the cap accepts.
        return getReleases(0l, 100l);
    }

    @Timed
    @Override
    public Release getRelease(String releaseId, boolean withRoleIds) {
        // The release is loaded first and the view check is made on the loaded object, so the
        // lookup happens before permission is known.
        Release release = releaseService.findById(releaseId, withRoleIds);
        permissions.checkView(release);
        return release;
    }

    @Timed
    @Override
    public Release getRelease(String releaseId) {
        // Role ids are left out by default.
        return getRelease(releaseId, false);
    }

    @Timed
    @Override
    public Release getArchivedRelease(String releaseId, boolean withRoleIds) {
        // Same as getRelease, but reads from the archive, and the view check again uses the loaded
        // release.
        Release release = releaseService.findByIdInArchive(releaseId, withRoleIds);
        permissions.checkView(release);
        return release;
    }
    @Timed
    @Override
    public Release getArchivedRelease(String releaseId) {
        return getArchivedRelease(releaseId, false);
    }

    @Timed
    @Override
    public List<Task> getActiveTasks(String releaseId) {
        // Active tasks come straight from the loaded release, after the same view check used by
        // getRelease.
        Release release = releaseService.findById(releaseId);
        permissions.checkView(release);
        return release.getActiveTasks();
    }

    @Timed
    @Override
    public Release start(String releaseId) {
        // Checks are ordered: first permission, then that the id is not a template, then the
        // service's start-precondition check. Only after all pass is the actor asked to start the
        // release.
        permissions.check(XLReleasePermissions.START_RELEASE, releaseId);
        Checks.checkArgument(!releaseService.isTemplate(releaseId), String.format("Could not start %s because it is a template.", releaseId));
        final Release release;
        try {
            releaseService.checkCanBeStarted(releaseId);
            // The release is started on behalf of User.AUTHENTICATED_USER, not a user named in the
            // request.
            release = releaseActorService.startRelease(releaseId, User.AUTHENTICATED_USER);
        } catch (IllegalStateException e) {
            // An IllegalStateException from the precondition check or the actor is logged with the
            // release id. It is then rethrown as an argument error with the original message, so
            // the API reports it as a bad request rather than a server fault.
            logger.error("Could not start release " + releaseId, e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
        return release;
    }

    @Timed
    @Override
    public Release updateRelease(String releaseId, Release release) {
        // Only edit permission on the given id is checked. The body is passed to the actor
        // together with that id.
        permissions.checkEdit(releaseId);
        return releaseActorService.updateRelease(releaseId, release);
    }

    @Timed
    @Override
    public Release updateRelease(Release release) {
        // The release's own id is used as the target, so its id field must be set.
        return updateRelease(release.getId(), release);
    }

    @Timed
    @Override
    public void delete(String releaseId) {
        // Deletion needs the platform-wide ADMIN permission, not a release-level permission.
        permissions.check(PlatformPermissions.ADMIN);
        releaseActorService.deleteRelease(releaseId);
    }

    @Timed
    @Override
    public void archive(String releaseId) {
        // Archiving needs the same ADMIN permission, and it goes through ReleaseService as a
        // request rather than through the actor service.
        permissions.check(PlatformPermissions.ADMIN);
        releaseService.requestArchive(releaseId);
    }

    @Timed
    @Override
    public Release abort(String releaseId, AbortRelease abortRelease) {
        permissions.checkAbort(releaseId);
        // Forwards the form's comment to the string overload, which runs the same abort check and
        // then calls the actor.
        return abort(releaseId, abortRelease.getAbortComment());
    }

    @Timed
    @Override
    public Release abort(String releaseId, String abortComment) {
        permissions.checkAbort(releaseId);
        return releaseActorService.abortRelease(releaseId, abortComment);
    }

    /**
     * Searches releases by title
     *
     * @param releaseTitle the title to search for
     * @return list of releases matching by title
     */
    @Timed
    @Override
    public List<Release> searchReleasesByTitle(String releaseTitle) {
        // A null or empty title is rejected before searching.
        Checks.checkArgument(!Strings.isNullOrEmpty(releaseTitle), "Query parameter releaseTitle must be provided");
        // The search is limited to ReleaseKind.RELEASE, and the remaining arguments are fixed
        // values rather than caller input.
        return releaseSearchService.searchReleasesByTitle(releaseTitle,ReleaseKind.RELEASE,0L,Integer.MAX_VALUE,Integer.MAX_VALUE);
    }

    @Timed
    @Override
    public List<Variable> getVariables(String releaseId) {
        return variableComponent.getVariables(releaseId);
    }

    @Timed
    @Override
    public Map<String, String> getVariableValues(String releaseId) {
        // Variables are gathered in this order: global, then those of the folder ancestry derived
        // from the release id, then the release's own. The merged list is what gets converted to
        // strings.
        final List<Variable> variables = variableService.findGlobalVariablesOrEmpty().getVariables();
        final List<Variable> folderVariables = folderVariableService.getAllFromAncestry(Ids.findFolderId(releaseId)).getVariables();
        variables.addAll(folderVariables);
        variables.addAll(variableComponent.getVariables(releaseId));
        // Each variable's value becomes a string keyed as VariableHelper decides.
        return VariableHelper.getVariableValuesAsStrings(variables);
    }

    @Timed
    @Override
    public Variable getVariable(String variableId) {
        return variableComponent.getVariable(variableId);
    }

    @Timed
    @Override
    public Collection<Object> getVariablePossibleValues(String variableId, String folderId) {
        // Folder view permission is checked only when a folder id is given. With no folder id, the
        // call goes straight to the component.
        if (folderId != null) {
            permissions.checkViewFolder(folderId);
        }
        return variableComponent.getVariablePossibleValues(variableId, folderId);
    }

    @Timed
    @Override
    public Boolean isVariableUsed(String variableId) {
        return variableComponent.isVariableUsed(variableId);
    }

    @Timed
    @Override
    public void replaceVariable(String variableId, VariableOrValue variableOrValue) {
        variableComponent.replaceVariable(variableId, variableOrValue);
    }

    @Timed
    @Override
    public void deleteVariable(String variableId) {
        variableComponent.deleteVariable(variableId);
    }

    @Timed
    @Override
    public Variable createVariable(String releaseId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        return variableComponent.createVariable(releaseId, variable);
    }

    @Timed
    @Override
    public List<Variable> updateVariables(String releaseId, List<Variable> variables) {
        return variableComponent.updateVariables(releaseId, variables);
    }

    @Timed
    @Override
    public Variable updateVariable(String variableId, Variable variable) {
        return variableComponent.updateVariable(variableId, variable);
    }

    @Timed
    @Override
    public Variable updateVariable(Variable variable) {
        // The variable's own id selects the target, so the two-argument overload must receive the
        // same object id.
        return variableComponent.updateVariable(variable.getId(), variable);
    }

    @Timed
    @Override
    public List<String> getPermissions() {
        // Returns the release permission names from XLReleasePermissions, independent of any
        // release or caller.
        return XLReleasePermissions.getReleasePermissions();
    }

    @Timed
    @Override
    public List<TeamView> getTeams(String releaseId) {
        return teamFacade.getTeams(releaseId);
    }

    @Timed
    @Override
    public List<TeamView> setTeams(String releaseId, List<TeamView> teams) {
        return teamFacade.setTeams(releaseId, teams);
    }

    @Timed
    @Override
    public Release resume(String releaseId) {
        // Resuming is allowed with either RESTART_PHASE or EDIT_RELEASE on the release.
        permissions.checkAny(releaseId, XLReleasePermissions.RESTART_PHASE, XLReleasePermissions.EDIT_RELEASE);
        Release release;
        try {
            release = releaseActorService.resume(releaseId);
        } catch (IllegalStateException e) {
            // Failures are mapped the same way as in start: logged, then rethrown with the
            // original message as an argument error.
            logger.error("Could not resume release " + releaseId, e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
        return release;
    }

    @Timed
    @Override
    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        // Null checks run before the permission check. The labels name the phase and task as the
        // point the restart begins from.
        Checks.checkNotNull(releaseId, "releaseId");
        Checks.checkNotNull(phaseId, "fromPhaseId");
        Checks.checkNotNull(taskId, "fromTaskId");
        Checks.checkNotNull(phaseVersion, "phaseVersion");

        // Restarting needs RESTART_PHASE specifically; unlike resume, edit rights are not enough.
        permissions.check(XLReleasePermissions.RESTART_PHASE, releaseId);
        Release release;
        try {
            // Every restartPhase overload ends up here, so these checks and the exception mapping
            // apply to all of them.
            release = releaseActorService.restartPhase(releaseId, phaseId, taskId, phaseVersion, resumeRelease);
        } catch (IllegalStateException e) {
            logger.error("Could not restart phases of release " + releaseId, e);
            throw new Checks.IncorrectArgumentException(e.getMessage());
        }
        return release;
    }

    @Override
    public Release restartPhase(Release release) {
        // Restarts without resuming the release.
        return restartPhase(release, false);
    }

    @Override
    public Release restartPhase(Release release, boolean resumeRelease) {
        Checks.checkNotNull(release, "given release");
        // The release must have a current phase, and that phase must hold at least one task.
        // Otherwise getTask(0) below would have nothing to return.
        Checks.checkArgument(release.hasCurrentPhase(), "Release '%s' must have a current phase in order to restart phases", release.getTitle());
        Checks.checkArgument(!release.getCurrentPhase().getTasks().isEmpty(), "The given release does not have any task");
        // The restart begins at the first task of the current phase and covers PhaseVersion.ALL.
        return restartPhase(release, release.getCurrentPhase(), release.getCurrentPhase().getTask(0), PhaseVersion.ALL, resumeRelease);
    }

    @Override
    public Release restartPhase(Release release, Phase phase) {
        // PhaseVersion.ALL is the default when no version is given.
        return restartPhase(release, phase, PhaseVersion.ALL);
    }

    @Override
    public Release restartPhase(Release release, Phase phase, PhaseVersion phaseVersion) {
        Checks.checkNotNull(release, "given release");
        Checks.checkNotNull(phase, "given phase");
        // An empty phase is rejected because the restart point is taken as the phase's first task.
        Checks.checkArgument(!phase.getTasks().isEmpty(), "The release with given phase does not have any task");
        // These overloads pass resumeRelease as false, so the release is not resumed after the
        // restart.
        return restartPhases(release.getId(), phase.getId(), phase.getTask(0).getId(), phaseVersion, false);
    }

    @Override
    public Release restartPhase(Release release, Phase phase, Task task) {
        // PhaseVersion.ALL is the default when the caller names a task but no version.
        return restartPhase(release, phase, task, PhaseVersion.ALL);
    }

    @Override
    public Release restartPhase(Release release, Phase phase, Task task, PhaseVersion phaseVersion) {
        Checks.checkNotNull(release, "given release");
        Checks.checkNotNull(phase, "given phase");
        Checks.checkNotNull(task, "given task");
        // The task's phase membership is not checked here; the ids are passed as given to
        // restartPhases.
        return restartPhases(release.getId(), phase.getId(), task.getId(), phaseVersion, false);
    }

    @Override
    public Release restartPhase(Release release, Phase phase, Task task, PhaseVersion phaseVersion, boolean resumeRelease) {
        Checks.checkNotNull(release, "given release");
        Checks.checkNotNull(phase, "given phase");
        Checks.checkNotNull(task, "given task");
        // The only object-based overload that lets the caller choose whether the release resumes.
        return restartPhases(release.getId(), phase.getId(), task.getId(), phaseVersion, resumeRelease);
    }
}
