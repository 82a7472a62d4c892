/*
 * Serves the template REST operations. It checks permissions itself and then delegates to release,
 * search, import/export, team, variable and metadata services. Templates are searched with a
 * page-size cap, and they are created, copied, updated or deleted only after a folder-scoped or
 * global template permission check. Releases are created from templates and optionally started in
 * one call. Templates are exported as a zip stream built in a temporary work directory, and logos
 * are served with one-day private caching.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.api.internal.UploadResource;
import com.torrotro.xlrelease.api.v1.TeamFacade;
import com.torrotro.xlrelease.api.v1.TemplateApi;
import com.torrotro.xlrelease.api.v1.VariableComponent;
import com.torrotro.xlrelease.api.v1.forms.CopyTemplate;
import com.torrotro.xlrelease.api.v1.forms.CreateRelease;
import com.torrotro.xlrelease.api.v1.forms.StartRelease;
import com.torrotro.xlrelease.api.v1.forms.VariableOrValue;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.export.TemplateExporter;
import com.torrotro.xlrelease.export.TemplateImporter;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.search.ReleaseSearchResult;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.serialization.json.repository.ResolveOptions;
import com.torrotro.xlrelease.service.ReleaseSearchService;
import com.torrotro.xlrelease.service.ReleaseService;
import com.torrotro.xlrelease.service.TeamService;
import com.torrotro.xlrelease.service.TemplateMetadataService;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.utils.CiHelper;
import com.torrotro.xlrelease.views.ImportResult;
import com.torrotro.xlrelease.views.TemplateFilters;

import io.micrometer.core.annotation.Timed;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.deployit.repository.WorkDirContext.clear;
import static com.torrotro.deployit.repository.WorkDirContext.get;
import static com.torrotro.deployit.repository.WorkDirContext.initWorkdir;
import static com.torrotro.xlrelease.api.utils.ResponseHelper.streamFile;
import static com.torrotro.xlrelease.domain.ReleaseKind.RELEASE;
import static com.torrotro.xlrelease.export.ImportType.Json;
import static com.torrotro.xlrelease.security.XLReleasePermissions.CREATE_TEMPLATE;
import static com.torrotro.xlrelease.security.XLReleasePermissions.EDIT_TEMPLATE;

@Controller
public class TemplateApiImpl implements TemplateApi {

    /**
     * This is the file extension for exported templates, which are streamed with the zip media
     * type below.
     */
    private static final String XLR_EXTENSION = ".xlr";
    private static final String APPLICATION_ZIP_MEDIA_TYPE = "application/zip";

    private final ReleaseActorService releaseActorService;
    private final PermissionChecker permissions;
    private final ReleaseService releaseService;
    private final ReleaseSearchService releaseSearchService;
    private final TemplateImporter templateImporter;
    private final UploadResource uploadResource;
    private final VariableComponent variableComponent;
    private final TeamFacade teamFacade;
    private final TeamService teamService;
    private final TemplateExporter templateExporter;
    private final TemplateMetadataService templateMetadataService;


    @Autowired
    public TemplateApiImpl(ReleaseActorService releaseActorService,
                           PermissionChecker permissions,
                           ReleaseService releaseService,
                           ReleaseSearchService releaseSearchService,
                           TemplateImporter templateImporter,
                           UploadResource uploadResource,
                           VariableComponent variableComponent,
                           TeamFacade teamFacade,
                           TeamService teamService,
                           TemplateExporter templateExporter,
                           TemplateMetadataService templateMetadataService) {
        this.releaseActorService = releaseActorService;
        this.permissions = permissions;
        this.releaseService = releaseService;
        this.releaseSearchService = releaseSearchService;
        this.templateImporter = templateImporter;
        this.uploadResource = uploadResource;
        this.variableComponent = variableComponent;
        this.teamFacade = teamFacade;
        this.teamService = teamService;
        this.templateExporter = templateExporter;
        this.templateMetadataService = templateMetadataService;
    }

    @Override
    @Timed
    public List<Release> getTemplates(final String title, final List<String> tags, final String kind, final Long page, final Long resultsPerPage, final Integer depth) {
        return getTemplates(title, tags, kind, page, resultsPerPage);
    }

    @Override
    @Timed
    public List<Release> getTemplates(final String title, final List<String> tags, final String kind, final Long page, final Long resultsPerPage) {
        // The page size is validated before any search runs; for example, 100 passes and 101 is
        // rejected with the given message.
        checkArgument(resultsPerPage <= 100, "Number of results per page cannot be more than 100");
        final TemplateFilters templateFilters = new TemplateFilters();
        templateFilters.setTitle(title);
        templateFilters.setTags(tags);
        // The textual kind from the request is converted into the enum that the search filters
        // use.
        templateFilters.setKind(ReleaseKind.fromString(kind));
        final ReleaseSearchResult searchResult = releaseSearchService.searchTemplates(templateFilters, page, resultsPerPage, true);
        return searchResult.getReleases();
    }

    @Override
    @Timed
    public List<Release> getTemplates(final String filter) {
        // The single filter is used as the title match, with no tag filter, the release kind, the
        // first page (0) and the maximum page size of 100.
        return getTemplates(filter, null, RELEASE.value(), 0L, 100L);
    }

    @Override
    @Timed
    public Release updateTemplate(final String templateId, final Release template) {
        // Edit permission on the template id is checked before the update is sent to the release
        // actor.
        permissions.checkEdit(templateId);
        return releaseActorService.updateTemplate(templateId, template);
    }

    @Override
    @Timed
    public Release createTemplate(final Release template, final String folderId) {
        // The permission check runs first, so a caller without rights gets a permission failure
        // even for an invalid template.
        checkTemplatePermissions(folderId);
        // Child configuration items are removed before validation and creation, so only the
        // template's own fields are validated and persisted.
        CiHelper.stripChildrenCis(template);
        checkArgument(template.hasTitle(), "Template title is mandatory");
        checkArgument(template.hasValidStartDates(), "Dates are not valid");
        checkArgument(template.isTemplate(), "Only templates can be created");
        return releaseService.createTemplate(template, folderId);
    }

    @Override
    @Timed
    public List<ImportResult> importTemplate(final String json, final String folderId, final String version) {
        // The JSON text is turned into bytes with the platform default charset. Nothing is read
        // from the stream until the importer runs, after the permission check.
        InputStream stream = new ByteArrayInputStream(json.getBytes());
        checkTemplatePermissions(folderId);
        return templateImporter.importReleaseStream(stream, Json(), folderId, version);
    }

    @Override
    @Timed
    public List<ImportResult> importTemplate(final String json, final String folderId) {
        // Passes a null version to the three-argument overload.
        return importTemplate(json, folderId, null);
    }

    @Override
    @Timed
    public List<ImportResult> importTemplateAsXlr(final HttpServletRequest request, final String folderId) throws IOException {
        return uploadResource.importTemplates(request, folderId);
    }

    @Timed
    @Override
    public Release getTemplate(String templateId) {
        // The template is loaded first and the view check runs on the loaded object, so a missing
        // id is reported by the lookup before any permission check.
        Release template = releaseService.findById(templateId);
        permissions.checkView(template);
        return template;
    }

    @Timed
    @Override
    public void deleteTemplate(final String templateId) {
        // A template in the root folder has no folder id, so this falls through to the global
        // create-template check; otherwise edit-template rights on its folder are required.
        checkTemplatePermissions(Ids.isInRootFolder(templateId) ? null : Ids.findFolderId(templateId));
        releaseActorService.deleteTemplate(templateId);
    }

    @Timed
    @Override
    public Release create(String templateId, CreateRelease createRelease) {
        String createReleaseFolder = createRelease.getFolderId();
        // The given id may be short, so it is resolved to the full id, which is needed both for
        // the folder lookup and for creation.
        String fullTemplateId = releaseService.getFullId(templateId);
        // The target folder defaults to the template's own folder when the request names none.
        String targetFolderId = createReleaseFolder != null ? createReleaseFolder : Ids.findFolderId(fullTemplateId);
        // The permission check runs before the title check, so unauthorized callers are rejected
        // regardless of the request body.
        permissions.checkIsAllowedToCreateReleaseFromTemplate(fullTemplateId, targetFolderId);

        checkArgument(createRelease.getReleaseTitle() != null, "Release title is mandatory");
        return releaseService.createFromTemplate(fullTemplateId, createRelease);
    }

    @Timed
    @Override
    public Release start(String templateId, StartRelease startRelease) {
        // Creation goes through create, so it is subject to the same permission and title checks.
        // The new release is then started as the authenticated user.
        Release release = create(templateId, startRelease);
        return releaseActorService.startRelease(release.getId(), User.AUTHENTICATED_USER, true);
    }

    @Timed
    @Override
    public List<Variable> getVariables(String templateId) {
        return variableComponent.getVariables(templateId);
    }

    @Timed
    @Override
    public Variable getVariable(String variableId) {
        return variableComponent.getVariable(variableId);
    }

    @Timed
    @Override
    public Collection<Object> getVariablePossibleValues(String variableId, String folderId) {
        // The folder view check applies only when a folder is given; with a null folder,
        // permission handling is left to the variable component.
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
    public Variable createVariable(String templateId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        return variableComponent.createVariable(templateId, variable);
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
    public List<String> getPermissions() {
        return XLReleasePermissions.getTemplatePermissions();
    }

    @Timed
    @Override
    public List<TeamView> getTeams(String templateId) {
        return teamFacade.getTeams(templateId);
    }

    @Timed
    @Override
    public List<TeamView> setTeams(String templateId, List<TeamView> teamDtos) {
        return teamFacade.setTeams(templateId, teamDtos);
    }

    @Timed
    @Override
    public Response exportTemplateToZip(String templateId) {
        // Permission is checked on the raw id before the release is loaded.
        permissions.checkView(templateId);

        final Release release = releaseService.findById(templateId);
        // A non-template release is rejected with an IllegalArgumentException before any
        // decoration or streaming.
        Preconditions.checkArgument(release.isTemplate(), "Only templates can be exported.");

        // Effective teams are added and unnecessary fields are removed eagerly here, before the
        // response is returned, so the streaming lambda exports an already prepared release.
        teamService.decorateWithEffectiveTeams(release);
        releaseService.decorateRemovingUnnecessaryFields(release);

        // This body runs only when the response is written. Each write gets its own export work
        // directory, which the finally block deletes and clears from the context even when the
        // export throws.
        StreamingOutput output = outputStream -> {
            initWorkdir("export");
            try {
                templateExporter.exportTemplate(release, outputStream);
            } finally {
                get().delete();
                clear();
            }
        };

        // The download name is the template title plus .xlr; for example, a template titled
        // "Deploy" is offered as "Deploy.xlr".
        final String fileName = release.getTitle() + XLR_EXTENSION;
        return streamFile(fileName, output, APPLICATION_ZIP_MEDIA_TYPE);
    }

    @Override
    @Timed
    public Release copyTemplate(final String templateId, final CopyTemplate copyTemplate) {
        Preconditions.checkArgument(copyTemplate.hasTitle(), "Template title is mandatory");
        // The template is loaded with decorators, and the folder permission is derived from the
        // loaded template's id rather than the id that was passed in.
        Release template = releaseService.findById(templateId, ResolveOptions.WITH_DECORATORS());
        checkTemplatePermissions(Ids.isInRootFolder(template.getId()) ? null : Ids.findFolderId(template.getId()));
        return releaseService.copyTemplate(template.getId(), copyTemplate.getTitle(), copyTemplate.getDescription());
    }

    @Override
    @Timed
    public Response downloadTemplateLogo(final String logoId) throws IOException {
        final File logoFile = templateMetadataService.getLogo(logoId);
        StreamingOutput output = stream -> {
            // The file stream is closed by try-with-resources, and the response stream is flushed
            // in finally even if copying fails.
            try (InputStream is = new FileInputStream(logoFile)) {
                ByteStreams.copy(is, stream);
            } finally {
                stream.flush();
            }
        };

        // The content type is guessed from the logo file's path.
        String contentType = Files.probeContentType(logoFile.toPath());
        // One day is 86400 seconds, which fits in the int that CacheControl expects.
        int maxAge = Long.valueOf(Duration.ofDays(1).toSeconds()).intValue();
        final CacheControl cacheControl = new CacheControl();
        cacheControl.setMaxAge(maxAge);
        // The logo is marked private, so only the client's own cache may keep it, for up to one
        // day.
        cacheControl.setPrivate(true);

        // The file's modification time in epoch milliseconds becomes the Last-Modified header.
        final Instant lastModifiedInstant = Instant.ofEpochMilli(logoFile.lastModified());
        final Date lastModifiedDate = Date.from(lastModifiedInstant);

        return Response.ok(output, contentType)
                .cacheControl(cacheControl)
                .lastModified(lastModifiedDate)
                .build();
    }

    private void checkTemplatePermissions(final String folderId) {
        // A null folder id means the root, which requires the global create-template permission;
        // any other folder requires edit-template permission on that folder.
        if (Ids.isNullId(folderId)) {
            permissions.check(CREATE_TEMPLATE);
        } else {
            permissions.check(EDIT_TEMPLATE, folderId);
        }
    }
}
