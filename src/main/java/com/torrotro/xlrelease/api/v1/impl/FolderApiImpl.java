/*
 * Serves the folder API by checking the caller's rights through PermissionChecker and then handing
 * each request to FolderService, FolderVariableService, VariableComponent or TeamFacade. It covers
 * listing and finding folders, searching their templates and releases, creating, moving, renaming
 * and deleting folders, managing folder variables, and building folder paths. Nullable page, size,
 * depth and flag arguments are wrapped in Optional so that Page.parse or a fixed default fills
 * them in. The shorter overloads pass nulls to a fuller variant, which holds the permission
 * checks. The class keeps no state besides the injected collaborators, and its team methods
 * forward to TeamFacade without any check here.
 */
package com.torrotro.xlrelease.api.v1.impl;

import com.torrotro.deployit.booter.local.utils.Strings;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.xlrelease.api.v1.FolderApi;
import com.torrotro.xlrelease.api.v1.TeamFacade;
import com.torrotro.xlrelease.api.v1.VariableComponent;
import com.torrotro.xlrelease.api.v1.forms.CreateTeam;
import com.torrotro.xlrelease.api.v1.forms.ReleasesFilters;
import com.torrotro.xlrelease.api.v1.views.TeamView;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.ReleaseKind;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.TeamPermissionOperations;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.Page;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.ExternalVariableService;
import com.torrotro.xlrelease.service.FolderService;
import com.torrotro.xlrelease.service.FolderVariableService;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.views.TemplateFilters;

import io.micrometer.core.annotation.Timed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

import scala.jdk.javaapi.CollectionConverters;

@Controller
public class FolderApiImpl implements FolderApi {

    /**
     * Gate for the permission checks. Most methods call it before touching a service, so a failed
     * check stops the request before any data is read or changed.
     */
    private final PermissionChecker permissions;
    private final FolderService folderService;
    private final TeamFacade teamFacade;
    private final FolderVariableService folderVariableService;
    private final ExternalVariableService externalVariableService;
    private final VariableComponent variableComponent;

    @Autowired
    public FolderApiImpl(PermissionChecker permissions,
                         FolderService folderService,
                         TeamFacade teamFacade,
                         FolderVariableService folderVariableService,
                         ExternalVariableService externalVariableService,
                         VariableComponent variableComponent) {
        this.permissions = permissions;
        this.folderService = folderService;
        this.teamFacade = teamFacade;
        this.folderVariableService = folderVariableService;
        this.externalVariableService = externalVariableService;
        this.variableComponent = variableComponent;
    }

    @Override
    @Timed
    public List<Folder> listRoot(Long page, Long resultPerPage, Integer depth, Boolean decorateWithPermissions) {
        // Root listing turns permission decoration off when the flag is null, while list() below
        // turns it on. Empty Optionals let Page.parse apply its own page, size and depth defaults.
        return folderService.listViewableFolders(Folder.ROOT_FOLDER_ID, Page.parse(Optional.ofNullable(page), Optional.ofNullable(resultPerPage), Optional.ofNullable(depth)), Optional.ofNullable(decorateWithPermissions).orElse(false), true);
    }

    @Override
    @Timed
    public List<Folder> list(String parentId, Long page, Long resultPerPage, Integer depth, Boolean decorateWithPermissions) {
        return folderService.listViewableFolders(parentId, Page.parse(Optional.ofNullable(page), Optional.ofNullable(resultPerPage), Optional.ofNullable(depth)), Optional.ofNullable(decorateWithPermissions).orElse(true), true);
    }

    @Override
    @Timed
    public Folder find(String path, Integer depth) {
        // The folder is loaded before the check because only the path is known, and VIEW_FOLDER is
        // checked on the resolved id. Holders of the global AUDIT_ALL permission skip the
        // per-folder check.
        Folder byPath = folderService.findByPath(path, Optional.ofNullable(depth).orElse(Page.DEFAULT_DEPTH()));

        if (!permissions.hasGlobalPermission(XLReleasePermissions.AUDIT_ALL)) {
            permissions.check(XLReleasePermissions.VIEW_FOLDER, byPath.getId());
        }

        return byPath;
    }

    @Override
    @Timed
    public Folder getFolder(String folderId, Integer depth) {
        // Here the id is already known, so the check runs before anything is loaded. AUDIT_ALL
        // again bypasses VIEW_FOLDER.
        if (!permissions.hasGlobalPermission(XLReleasePermissions.AUDIT_ALL)) {
            permissions.check(XLReleasePermissions.VIEW_FOLDER, folderId);
        }

        return folderService.findViewableFoldersById(folderId, Optional.ofNullable(depth).orElse(Page.DEFAULT_DEPTH()), true);
    }

    @Override
    @Timed
    public Folder getFolder(String folderId) {
        // A null depth becomes Page.DEFAULT_DEPTH() in the two-argument overload.
        return getFolder(folderId, null);
    }

    @Override
    @Timed
    public List<Release> getTemplates(String folderId, String kind, Long page, Long resultPerPage, Integer depth) {
        // The depth argument is dropped, and title and tags are passed as null to the six-argument
        // search.
        return getTemplates(folderId, null, null, kind, page, resultPerPage);
    }

    @Override
    @Timed
    public List<Release> getTemplates(String folderId, String kind, Long page, Long resultPerPage) {
        return getTemplates(folderId, null, null, kind, page, resultPerPage);
    }

    @Override
    @Timed
    public List<Release> getTemplates(String folderId, String title, List<String> tags, String kind, Long page, Long resultPerPage) {
        // Folder view is checked for every id, including root. The extra VIEW_TEMPLATE check is
        // skipped for the root folder and for AUDIT_ALL holders.
        permissions.checkViewFolder(folderId);
        if (!Ids.isRoot(folderId) && !permissions.hasGlobalPermission(XLReleasePermissions.AUDIT_ALL)) {
            permissions.check(XLReleasePermissions.VIEW_TEMPLATE, folderId);
        }
        // The kind string is parsed into a ReleaseKind, and the filters bundle the folder, title,
        // tags and kind. Template paging ignores depth and passes Optional.empty().
        TemplateFilters filters = new TemplateFilters(folderId, title, tags, ReleaseKind.fromString(kind));

        return folderService.searchTemplates(filters, Page.parse(Optional.ofNullable(page), Optional.ofNullable(resultPerPage), Optional.empty()), true);
    }

    @Override
    @Timed
    public List<Release> getTemplates(String folderId) {
        return getTemplates(folderId, null, null);
    }

    @Override
    @Timed
    public List<Release> searchReleases(String folderId, Long page, Long resultPerPage, Integer depth, ReleasesFilters releasesFilters) {
        // Depth is ignored, and the call forwards to the four-argument search.
        return searchReleases(folderId, page, resultPerPage, releasesFilters);
    }

    @Override
    @Timed
    public List<Release> searchReleases(String folderId, Long page, Long resultPerPage, ReleasesFilters releasesFilters) {
        // The root folder skips both view checks. Any other folder needs folder view and then
        // release view.
        if (!Ids.isRoot(folderId)) {
            permissions.checkViewFolder(folderId);
            permissions.canViewRelease(folderId);
        }

        // A null filter is replaced by an empty ReleasesFilters, so the service always receives a
        // filter object.
        if (null == releasesFilters) {
            releasesFilters = new ReleasesFilters();
        }

        // The service returns a result wrapper, and only its list of releases is returned to the
        // caller.
        return folderService.searchReleases(folderId, releasesFilters, Page.parse(Optional.ofNullable(page), Optional.ofNullable(resultPerPage), Optional.empty())).getReleases();
    }

    @Override
    @Timed
    public List<Release> searchReleases(String folderId, ReleasesFilters releasesFilters) {
        // Page, size and depth are passed as null, so the paging defaults apply.
        return searchReleases(folderId, null, null, null, releasesFilters);
    }

    @Override
    @Timed
    public void moveTemplate(String folderId, String templateId, Boolean mergeTeams) {
        // The caller needs edit rights on the template itself and EDIT_TEMPLATE on the destination
        // folder. Merging teams also requires EDIT_FOLDER_SECURITY on the destination, and a null
        // flag means no merge.
        permissions.checkEdit(templateId);
        permissions.check(XLReleasePermissions.EDIT_TEMPLATE, folderId);

        boolean shouldMergeTeams = Optional.ofNullable(mergeTeams).orElse(false);
        if (shouldMergeTeams) {
            permissions.check(XLReleasePermissions.EDIT_FOLDER_SECURITY, folderId);
        }

        folderService.moveTemplate(folderId, templateId, shouldMergeTeams);
    }

    @Override
    @Timed
    public void moveTemplate(String folderId, String templateId) {
        moveTemplate(folderId, templateId, null);
    }

    @Override
    @Timed
    public Folder addFolder(String parentId, Folder folder) {
        // A folder created under root needs the global CREATE_TOP_LEVEL_FOLDER permission. Any
        // other parent needs EDIT_FOLDER on that parent.
        if (Folder.ROOT_FOLDER_ID.equals(parentId)) {
            permissions.check(XLReleasePermissions.CREATE_TOP_LEVEL_FOLDER);
        } else {
            permissions.check(XLReleasePermissions.EDIT_FOLDER, parentId);
        }
        return folderService.create(parentId, folder);
    }

    @Override
    @Timed
    public void delete(String folderId) {
        // The root guard runs before the permission check, so deleting root fails as a bad
        // argument whatever the caller's rights.
        Checks.checkArgument(!Folder.ROOT_FOLDER_ID.equals(folderId), "Cannot delete root folder");

        permissions.check(XLReleasePermissions.EDIT_FOLDER, folderId);
        folderService.delete(folderId);
    }

    @Override
    @Timed
    public Folder move(String folderId, String newParentId) {
        Checks.checkArgument(!Folder.ROOT_FOLDER_ID.equals(folderId), "Cannot move root folder");

        // Depth 0 loads just the folder, and the checks then use the loaded id.
        Folder folder = folderService.findById(folderId, 0);
        permissions.check(XLReleasePermissions.EDIT_FOLDER, folder.getId());

        // Moving to root needs EDIT_FOLDER on the moved folder plus the global top-level
        // permission, and it returns without loading a parent.
        if (Folder.ROOT_FOLDER_ID.equals(newParentId)) {
            permissions.check(XLReleasePermissions.CREATE_TOP_LEVEL_FOLDER);
            return folderService.move(folder.getId(), Folder.ROOT_FOLDER_ID);
        }

        // For any other target, EDIT_FOLDER is required on both the moved folder and the new
        // parent.
        Folder newParent = folderService.findById(newParentId, 0);
        permissions.check(XLReleasePermissions.EDIT_FOLDER, newParent.getId());

        return folderService.move(folder.getId(), newParent.getId());
    }

    @Override
    @Timed
    public void rename(String folderId, String newName) {
        // As with delete, root is rejected before any permission check.
        Checks.checkArgument(!Folder.ROOT_FOLDER_ID.equals(folderId), "Cannot rename root folder");

        permissions.check(XLReleasePermissions.EDIT_FOLDER, folderId);
        folderService.rename(folderId, newName);
    }

    @Override
    @Timed
    public List<String> getPermissions() {
        // Builds a new list with the folder permissions first and then the template permissions,
        // and no duplicates are removed.
        List<String> folderPermissions = new ArrayList<>();
        folderPermissions.addAll(XLReleasePermissions.getFolderPermissions());
        folderPermissions.addAll(XLReleasePermissions.getTemplatePermissions());
        return folderPermissions;
    }

    @Override
    @Timed
    public List<TeamView> getTeams(String folderId) {
        // No check is done in this class; the team methods rely entirely on TeamFacade.
        return teamFacade.getTeams(folderId);
    }

    @Override
    @Timed
    public List<TeamView> setTeams(String folderId, List<TeamView> teamDtos) {
        return teamFacade.setTeams(folderId, teamDtos);
    }

    @Override
    @Timed
    public boolean isFolderOwner(String folderId) {
        // Any one of the three security or team permissions passes the check. The result is true
        // for an admin, or when any of the caller's teams in the folder is a folder-owner team.
        permissions.checkAny(folderId, XLReleasePermissions.VIEW_FOLDER_SECURITY, XLReleasePermissions.EDIT_FOLDER_SECURITY, XLReleasePermissions.EDIT_FOLDER_TEAMS);
        return permissions.isCurrentUserAdmin() ||
            permissions.getUserFolderTeams(folderId).stream().anyMatch(TeamPermissionOperations::isFolderOwnerTeam);
    }

    @Override
    @Timed
    public List<Variable> listVariables(String folderId, boolean folderOnly) {
        permissions.checkViewFolder(folderId);
        // When folderOnly is true, the folder's own variables are returned from
        // getAllFromImmediateParent. Otherwise they come from getAllFromAncestry.
        if (folderOnly) {
            return folderVariableService.getAllFromImmediateParent(folderId).getVariables();
        } else {
            return folderVariableService.getAllFromAncestry(folderId).getVariables();
        }
    }

    @Override
    @Timed
    public Map<String, String> listVariableValues(String folderId, boolean folderOnly) {
        // Goes through listVariables, so the same folder-view check applies before the values are
        // turned into strings.
        return VariableHelper.getVariableValuesAsStrings(listVariables(folderId, folderOnly));
    }

    @Override
    @Timed
    public Variable createVariable(String folderId, com.torrotro.xlrelease.api.v1.forms.Variable variable) {
        // The external-variable reference is validated before conversion. The path folderId is
        // then set on the new variable, overriding any folder in the form.
        permissions.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId);
        externalVariableService.checkExistsAndCorrectType(variable.getExternalVariableValue());
        Variable releaseVariable = variable.toReleaseVariable();
        releaseVariable.setFolderId(folderId);
        return folderVariableService.createFolderVariable(releaseVariable);
    }

    @Override
    @Timed
    public Variable getVariable(String folderId, String variableId) {
        // The folderId argument is not used. Instead the view check runs on the folder stored on
        // the variable, and a null variable or one with no folder is returned unchecked.
        Variable variable = folderVariableService.findById(variableId);
        if (variable != null && variable.getFolderId() != null) {
            permissions.checkViewFolder(variable.getFolderId());
        }
        return variable;
    }

    @Override
    @Timed
    public Variable updateVariable(String folderId, String variableId, Variable variable) {
        permissions.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId);
        // The id and folder from the path overwrite the ones in the body before the update.
        variable.setId(variableId);
        variable.setFolderId(folderId);
        return folderVariableService.updateFolderVariable(variable);
    }

    @Override
    @Timed
    public Variable updateVariable(String folderId, Variable variable) {
        // Uses the id carried in the body itself.
        return updateVariable(folderId, variable.getId(), variable);
    }

    @Override
    @Timed
    public void deleteVariable(String folderId, String variableId) {
        // Edit rights are checked on the given folder, but the delete is done by variable id
        // alone.
        permissions.check(XLReleasePermissions.EDIT_FOLDER_VARIABLES, folderId);
        folderVariableService.deleteFolderVariable(variableId);
    }

    @Override
    public Collection<Object> getVariablePossibleValues(final String variableId, final String folderId) {
        // A null folderId skips this check, but getVariable still checks the variable's own
        // folder.
        if (folderId != null) {
            permissions.checkViewFolder(folderId);
        }

        // Passing null as the folder is fine because getVariable ignores that argument.
        Variable variable = getVariable(null, variableId);
        return variableComponent.getVariablePossibleValues(variable, folderId);
    }

    @Override
    public Team getTeam(final String folderId, final String teamId) {
        // This and the remaining team methods forward their arguments unchanged to TeamFacade.
        return teamFacade.getTeam(folderId, teamId);
    }

    @Override
    public Team findTeam(final String folderId, final String teamName) {
        return teamFacade.findTeam(folderId, teamName);
    }

    @Override
    public String createTeam(final String folderId, final CreateTeam createTeam) {
        return teamFacade.createTeam(folderId, createTeam);
    }

    @Override
    public void deleteTeamByName(final String folderId, final String teamName) {
        teamFacade.deleteTeamByName(folderId, teamName);
    }

    @Override
    public void deleteTeamById(final String folderId, final String teamId) {
        teamFacade.deleteTeamById(folderId, teamId);
    }

    @Override
    public void addPrincipalsToTeamById(final String folderId, final String teamId, final List<String> principalNames) {
        teamFacade.addPrincipalsToTeamById(folderId, teamId, principalNames);
    }

    @Override
    public void addPrincipalsToTeamByName(final String folderId, final String teamName, final List<String> principalNames) {
        teamFacade.addPrincipalsToTeamByName(folderId, teamName, principalNames);
    }

    @Override
    public void removePrincipalsFromTeamById(final String folderId, final String teamId, final List<String> principalNames) {
        teamFacade.removePrincipalsFromTeamById(folderId, teamId, principalNames);
    }

    @Override
    public void removePrincipalsFromTeamByName(final String folderId, final String teamName, final List<String> principalNames) {
        teamFacade.removePrincipalsFromTeamByName(folderId, teamName, principalNames);
    }

    @Override
    public void addRoleNamesToTeamById(final String folderId, final String teamId, final List<String> roleNames) {
        teamFacade.addRoleNamesToTeamById(folderId, teamId, roleNames);
    }

    @Override
    public void addRoleNamesToTeamByName(final String folderId, final String teamName, final List<String> roleNames) {
        teamFacade.addRoleNamesToTeamByName(folderId, teamName, roleNames);
    }

    @Override
    public void removeRoleNamesFromTeamById(final String folderId, final String teamId, final List<String> roleNames) {
        teamFacade.removeRoleNamesFromTeamById(folderId, teamId, roleNames);
    }

    @Override
    public void removeRoleNamesFromTeamByName(final String folderId, final String teamName, final List<String> roleNames) {
        teamFacade.removeRoleNamesFromTeamByName(folderId, teamName, roleNames);
    }

    @Override
    public void addPermissionsToTeamById(final String folderId, final String teamId, final List<String> permissions) {
        teamFacade.addPermissionsToTeamById(folderId, teamId, permissions);
    }

    @Override
    public void addPermissionsToTeamByName(final String folderId, final String teamName, final List<String> permissions) {
        teamFacade.addPermissionsToTeamByName(folderId, teamName, permissions);
    }

    @Override
    public void removePermissionsFromTeamById(final String folderId, final String teamId, final List<String> permissions) {
        teamFacade.removePermissionsFromTeamById(folderId, teamId, permissions);
    }

    @Override
    public void removePermissionsFromTeamByName(final String folderId, final String teamName, final List<String> permissions) {
        teamFacade.removePermissionsFromTeamByName(folderId, teamName, permissions);
    }

    @Override
    @Timed
    public List<String> getPathSegments(String folderId) {
        // A blank id yields an empty list, root yields the single segment "/", and any other id
        // converts the Scala sequence from FolderService into a Java list.
        if (Strings.isBlank(folderId)) {
            return List.of();
        }

        if (Folder.ROOT_FOLDER_ID.equals(folderId)) {
            return List.of("/");
        }

        return CollectionConverters.asJava(folderService.getPath(folderId));
    }

    @Override
    @Timed
    public String getPath(String folderId) {
        // Drops the first segment and joins the rest with "/" behind a leading "/". For example,
        // segments [s0, "Team", "App"] become "/Team/App". Root's ["/"] and the empty list both
        // become "/".
        return getPathSegments(folderId)
            .stream()
            .skip(1)
            .collect(Collectors.joining("/", "/", ""));
    }

}
